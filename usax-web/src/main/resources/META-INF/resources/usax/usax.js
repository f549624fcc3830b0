/*
 * Client script called by the HTML that the usax tags write.
 * The form is the one that holds the hidden fields ContentsTag writes (USAX_PROCESS_ID ...),
 * its action is the event servlet (~/event).
 */
var USAX, Commons, ChankFileUploader, Format;

(function () {

	/* hidden fields written by ContentsTag */
	var SYSTEM = ['USAX_PROCESS_ID', 'USAX_IS_UPDATED', 'USAX_FRAME_NAME', 'USAX_EVENT_NAME',
			'USAX_EVENT_PAGE', 'USAX_SECURITY_HASH'];

	/* size of one part of a chunked upload */
	var CHANK_SIZE = 1024 * 1024;

	function getForm() {
		return document.getElementById('USAX_PROCESS_ID').form;
	}

	/* client id of an address, as USAXCustomTagUtil.conversionClientID */
	function toClientID(pmCode) {
		return String(pmCode).replace(/[$@]/g, '-');
	}

	/* sets the value of a list control field and re-renders the list block */
	function listEvent(pmCode, pmField, pmValue) {
		var id = toClientID(pmCode);
		document.getElementById(id + '-' + pmField).value = pmValue;
		USAX.callEvent('REWRITE:BLOCK_' + id);
	}

	/*
	 * Posts a multipart request to the screen's own page (USAX_EVENT_PAGE), where ContentsTag
	 * handles RESUMEDATA / REMOVEDATA. Text values are URL-encoded (UserIO decodes them).
	 * The answer is the rendered page: its new USAX_PROCESS_ID / USAX_SECURITY_HASH are copied
	 * into this page. pmDone(true) when the page came back without ERROR.
	 */
	function sendPart(pmFields, pmDone) {
		var form = getForm();
		var data = new FormData();
		var xhr = new XMLHttpRequest();
		var i, item;
		for (i = 0; i < SYSTEM.length; i++) {
			item = document.getElementById(SYSTEM[i]);
			if (item) {
				data.append(SYSTEM[i], encodeURIComponent(item.value));
			}
		}
		for (i = 0; i < pmFields.length; i++) {
			if (pmFields[i].length === 3) {
				data.append(pmFields[i][0], pmFields[i][1], pmFields[i][2]);
			} else {
				data.append(pmFields[i][0], encodeURIComponent(pmFields[i][1]));
			}
		}
		xhr.open('POST', form.action.replace(/\/event(?=[;?#]|$)/,
				document.getElementById('USAX_EVENT_PAGE').value));
		xhr.responseType = 'document';
		xhr.onload = function () {
			var doc = xhr.response;
			var ok = xhr.status === 200 && doc != null && doc.getElementById('USAX_PROCESS_ID') != null;
			var i, item, result;
			if (ok) {
				for (i = 0; i < SYSTEM.length; i++) {
					item = doc.getElementById(SYSTEM[i]);
					if (item && document.getElementById(SYSTEM[i])) {
						document.getElementById(SYSTEM[i]).value = item.value;
					}
				}
				result = doc.getElementById('USAX_MESSAGE_RESULT');
				if (result && String(result.value || result.textContent).indexOf('ERROR') === 0) {
					ok = false;
				}
			}
			pmDone(ok);
		};
		xhr.onerror = function () {
			pmDone(false);
		};
		xhr.send(data);
	}

	USAX = {

		/* posts the form to the event servlet with USAX_EVENT_EXEC = pmExec */
		callEvent: function (pmExec) {
			var form = getForm();
			var exec = document.getElementById('USAX_EVENT_EXEC');
			var saved = [];
			var added = [];
			var i, j, item;
			if (exec == null) {
				exec = document.createElement('input');
				exec.type = 'hidden';
				exec.id = 'USAX_EVENT_EXEC';
				exec.name = 'USAX_EVENT_EXEC';
				form.appendChild(exec);
			}
			exec.value = pmExec;
			// a check box that is not checked is posted empty, so that its SELECTED is cleared
			for (i = 0; i < form.elements.length; i++) {
				item = form.elements[i];
				if (item.type === 'checkbox' && item.name && !item.checked && !item.disabled) {
					added.push(document.createElement('input'));
					added[added.length - 1].type = 'hidden';
					added[added.length - 1].name = item.name;
				}
			}
			for (i = 0; i < added.length; i++) {
				form.appendChild(added[i]);
			}
			// multipart: UserIO URL-decodes every text part, so the values are sent encoded
			for (i = 0; String(form.enctype).toLowerCase() === 'multipart/form-data' && i < form.elements.length; i++) {
				item = form.elements[i];
				if (!item.name || item.type === 'file') {
					continue;
				}
				if (item.options) {
					for (j = 0; j < item.options.length; j++) {
						saved.push([item.options[j], item.options[j].value]);
						item.options[j].value = encodeURIComponent(item.options[j].value);
					}
				} else {
					saved.push([item, item.value]);
					item.value = encodeURIComponent(item.value);
				}
			}
			form.submit();
			for (i = saved.length - 1; i >= 0; i--) {
				saved[i][0].value = saved[i][1];
			}
			for (i = 0; i < added.length; i++) {
				form.removeChild(added[i]);
			}
		},

		/* list paging: pmCode = list client id, pmPage = page number */
		movePage: function (pmCode, pmPage) {
			listEvent(pmCode, 'USAX_PAGE', pmPage);
		},

		/* list rows per page: pmCode = list client id, pmRows = rows */
		rows: function (pmCode, pmRows) {
			listEvent(pmCode, 'USAX_ROWS', pmRows);
		},

		/* list sort: pmCode = list address, pmSort = sort keys (the same keys again reverse the order) */
		sort: function (pmCode, pmSort) {
			listEvent(pmCode, 'USAX_SORT', pmSort);
		},

		/* a text field gets the focus: class "focus" while it has it */
		setFocus: function (pmItem) {
			pmItem.classList.add('focus');
		},

		/* a text field loses the focus */
		setBlur: function (pmItem) {
			pmItem.classList.remove('focus');
		}
	};

	Commons = {

		/* clicks the element pmId in the window pmFrame ('self', 'parent', 'top' or a frame name) */
		clickButton: function (pmFrame, pmId) {
			window[pmFrame].document.getElementById(pmId).click();
		},

		/* sets the value of the element pmId in the window pmFrame */
		setFormValue: function (pmFrame, pmId, pmValue) {
			window[pmFrame].document.getElementById(pmId).value = pmValue;
		}
	};

	ChankFileUploader = {

		/*
		 * A file was chosen in the hidden file input pmId: shows its name in pmId_PATH and
		 * uploads it in parts (RESUMEDATA); the last part has USAX_TEMPORARY_APPEND=false, and the
		 * server keeps the file as <field>_file and its name as <field>_path (the file name of the
	 * USAX_TEMPORARY_FILE part itself is not used).
		 * pmOnLoad (script text) runs when the upload is done.
		 */
		setFileName: function (pmId, pmValue, pmOnLoad) {
			var input = document.getElementById(pmId);
			var path = document.getElementById(pmId + '_PATH');
			var file = input.files[0];
			var name = String(pmValue).replace(/^.*[\\\/]/, '');
			var pos = 0;
			if (!file) {
				return;
			}
			path.value = name;
			(function next() {
				var end = Math.min(pos + CHANK_SIZE, file.size);
				sendPart([['USAX_EVENT_EXEC', 'RESUMEDATA'], ['USAX_TEMPORARY_FIELD', input.name],
						['USAX_TEMPORARY_NAME', name], ['USAX_TEMPORARY_APPEND', String(end < file.size)],
						['USAX_TEMPORARY_FILE', file.slice(pos, end), 'chank']], function (pmOk) {
					if (!pmOk) {
						input.value = '';
						path.value = '';
						return;
					}
					pos = end;
					if (pos < file.size) {
						next();
						return;
					}
					// the file is on the server: the form post must not send it again
					input.value = '';
					if (pmOnLoad) {
						new Function(pmOnLoad)();
					}
				});
			}());
		},

		/*
		 * The clear button of the file tag pmId: drops the uploaded file on the server
		 * (REMOVEDATA) and empties the fields. pmOnClear (script text) runs afterwards.
		 */
		clear: function (pmId, pmOnClear) {
			var input = document.getElementById(pmId);
			sendPart([['USAX_EVENT_EXEC', 'REMOVEDATA'], ['USAX_TEMPORARY_FIELD', input.name]], function (pmOk) {
				if (!pmOk) {
					return;
				}
				input.value = '';
				document.getElementById(pmId + '_PATH').value = '';
				if (pmOnClear) {
					new Function(pmOnClear)();
				}
			});
		}
	};

	Format = {

		/*
		 * Puts the digits typed into pmItem into the date pattern pmPattern (numeric fields only),
		 * e.g. 20240105 or 2024/1/5 with yyyy/MM/dd gives 2024/01/05. Other input is left as it is.
		 */
		inputHelpDateTime: function (pmItem, pmPattern, pmLang) {
			var parts = String(pmPattern).match(/([A-Za-z])\1*|[^A-Za-z]+/g);
			var nums = String(pmItem.value).match(/\d+/g);
			var widths = [];
			var total = 0;
			var text = '';
			var i, n;
			if (parts == null || nums == null) {
				return;
			}
			for (i = 0; i < parts.length; i++) {
				if (/^[A-Za-z]/.test(parts[i])) {
					if (!/^[yMdHhKkmsS]/.test(parts[i])) {
						return;
					}
					widths.push(parts[i].length);
					total += parts[i].length;
				}
			}
			if (nums.length === 1 && nums[0].length === total && widths.length > 1) {
				text = nums[0];
				nums = [];
				for (i = 0, n = 0; i < widths.length; i++) {
					nums.push(text.substr(n, widths[i]));
					n += widths[i];
				}
				text = '';
			} else if (nums.length !== widths.length) {
				return;
			}
			for (i = 0, n = 0; i < parts.length; i++) {
				if (/^[A-Za-z]/.test(parts[i])) {
					while (nums[n].length < parts[i].length) {
						nums[n] = '0' + nums[n];
					}
					text += nums[n++];
				} else {
					text += parts[i];
				}
			}
			pmItem.value = text;
		},

		/*
		 * Writes the number typed into pmItem in the number pattern pmPattern (decimal places,
		 * grouping, text before and after), e.g. 1234.5 with #,##0.00 gives 1,234.50.
		 * Other input is left as it is.
		 */
		inputHelpNumber: function (pmItem, pmPattern, pmLang) {
			var pattern = String(pmPattern).split(';')[0];
			var body = /[#0,.]+/.exec(pattern);
			var head, tail, text, dec, num;
			if (body == null) {
				return;
			}
			head = pattern.substring(0, body.index);
			tail = pattern.substring(body.index + body[0].length);
			text = String(pmItem.value).replace(head, '').replace(tail, '').replace(/[,\s]/g, '');
			if (!/^-?(\d+\.?\d*|\.\d+)$/.test(text)) {
				return;
			}
			dec = body[0].indexOf('.') < 0 ? 0 : body[0].length - body[0].indexOf('.') - 1;
			num = Number(text).toFixed(dec).split('.');
			if (body[0].indexOf(',') >= 0) {
				num[0] = num[0].replace(/\B(?=(\d{3})+(?!\d))/g, ',');
			}
			pmItem.value = head + num.join('.') + tail;
		}
	};
}());
