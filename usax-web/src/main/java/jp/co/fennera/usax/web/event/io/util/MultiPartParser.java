/*
 * Walks the parts of a multipart request body one by one and hands each named part out as an
 * ItemStream. The constructor checks the content type and an optional size limit from
 * configuration, then finds the first part, so hasNext and next only return what was already found
 * and move ahead one part at a time. A multipart/mixed part is not returned itself; its field name
 * is remembered and its inner parts that carry a file name are returned under that name. File
 * parts are copied to a temporary file and text parts are held in memory. close releases the
 * stream of every item handed out.
 */
package jp.co.fennera.usax.web.event.io.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileIO;
import jp.co.fennera.usax.util.text.Crypt;
import jp.co.fennera.usax.web.WebException;

/**
 * マルチパートパーサ
 */
public class MultiPartParser {

    /**
     * Compared against the lowercased content type by isMultipartContent and the constructor.
     */
    public static final String MULTIPART = "multipart/";

    public static final String MULTIPART_MIXED = "multipart/mixed";

    public static final String MULTIPART_FORMDATA = "multipart/form-data";

    /**
     * Message of the WebException thrown when the declared request length is over the configured
     * limit.
     */
    public static final String REQUEST_SIZE_OVER = "[ERROR]request size over.";

	public static final String EXTS_FILE_DATA = "_file";

	/**
     * a file item headers.<br>
     * <br>
     */
    public static class FileItemHeaders implements Serializable {

		private static final long serialVersionUID = 2015L;

		private static final String CONTENT_TYPE = "Content-type";
        /**
         * Also searched for, case-insensitively, inside text part bodies by ItemStream.
         */
        private static final String CONTENT_DISPOSITION = "Content-disposition";

        /**
         * get the header name.<br>
         * 
         * @return name Iterator
         */
        public Iterator<String> getHeaderNames() {
            return _header.keySet().iterator();
        }

        /**
         * get the contentType.<br>
         * 
         * @return contentType
         */
        public String getContentType() {
            return getHeader(CONTENT_TYPE);
        }

        /**
         * get the dispositon.<br>
         * 
         * @return dispositon
         */
        public String getDisposition() {
            return getHeader(CONTENT_DISPOSITION);
        }

        /**
         * get the headerdata.<br>
         * 
         * @param pmName name
         * @return header data
         */
        public String getHeader(String pmName) {
            // Only the first value of a repeated header is returned; an absent header gives null.
            List<String> vals = _header.get(pmName);
            return vals != null ? vals.get(0) : null;
        }

        /**
         * set the header.<br>
         * 
         * @param pmName name
         * @param pmData headerData
         */
        public void addHeader(String pmName, String pmData) {
            // Repeated header names collect their values in arrival order.
            List<String> vals = _header.get(pmName);
            if (vals == null) {
                _header.put(pmName, vals = new ArrayList<String>());
            }
            vals.add(pmData);
        }

        private final Map<String, List<String>> _header = new DataMap.UnSynchronizeDataMap<String, List<String>>();
    }

    /**
     * a item stream.<br>
     * <br>
     */
    public class ItemStream {

		private final String _type;
        private final String _name;
        private InputStream _input;
		private String _pKey;
		private String _file;
		private File _temp;

        /**
         * getInputStream.<br>
         * 
         * @return InputStream
         * @throws IOException 
         */
        public InputStream getInputStream() throws IOException {
			// Text parts return the same in-memory stream each time; file parts open a new stream
			// from the start of the temp file on each call and keep it in _input for close().
			if (isStringContent()) {
				return _input;
			} else {
				_input = new FileInputStream(_temp);
			}
         return _input;
		}

		public boolean isStringContent() {
			// A part counts as a file only while its temp file is set; after close() every part
			// reports as string content.
			if (_temp == null) {
				return true;
			}
			return false;
		}

		/**
         * get the UniqueKey.<br>
         * 
         * @return UniqueKey
         */
        public String getUniqueKey() {
            return _pKey;
        }

        /**
         * get the contentType.<br>
         * 
         * @return contentType
         */
        public String getContentType() {
            return _type;
        }

        /**
         * get the FieldName.<br>
         * <br>
         * 
         * @return FieldName
         */
        public String getFieldName() {
            return _name;
        }

        /**
         * get FileName.<br>
         * <br>
         * 
         * @return FileName
         */
        public String getFileName() {
			return _file;
		}

		/**
		 * @return file
		 */
		public File getFile() {
			return _temp;
		}

		/**
		 * 内容を出力先へ書き出し
		 * 
		 * @param pmOut 書き出し先
		 * @return 書き出し先
		 * @throws IOException
		 */
		public OutputStream write(OutputStream pmOut) throws IOException {
			// For file parts this reads a fresh stream from the temp file, so it can be called
			// more than once.
			FileIO.copyStream(pmOut, getInputStream());
			return pmOut;
		}

		/**
         * 
         * <br>
         * 
         * @param pmIn InputStream
         * @param pmType ContentType
         * @param pmName Fieldname
         * @param pmFile Filename
         * @throws WebException 例外
         */
		protected ItemStream(InputStream pmIn, String pmType, String pmName, String pmFile) throws WebException {
			_type = pmType;
			_name = pmName;
			_file = pmFile;
			ResourceIF conf;
			String base, conv;
			try {
				// Both encodings come from configuration; a failure to read them is wrapped as a
				// WebException.
				conf = ResourceFactory.get();
				base = conf.get("servlet.character.code");
				conv = conf.get("program.character.code");
			} catch (Exception ex) {
				throw new WebException(ex, "エンコーディング設定の読込みに失敗");
			}
			// A non-empty file name decides the storage: a temp file on disk, otherwise an
			// in-memory buffer.
			if (pmFile != null && pmFile.length() != 0) {
				// ファイルデータは一時ファイルへ保存
				_pKey = Crypt.createUniquePhrase("_BLOB");
				// The temp file sits in security.temporary.path when that is set, else in the
				// working directory, named by the key that getUniqueKey returns.
				if (conf.get("security.temporary.path") != null && conf.get("security.temporary.path").length() != 0) {
					_temp = new File(conf.get("security.temporary.path"), _pKey);
				} else {
					_temp = new File("./", _pKey);
				}
				try {
					// The file name's bytes in the servlet encoding are decoded again with the
					// program encoding.
					_file = new String(pmFile.getBytes(base), conv);
					OutputStream out = new FileOutputStream(_temp);
					try {
						FileIO.copyStream(out, pmIn);
					} finally {
						// Closed in finally so the temp file handle is released even when copying
						// fails; pmIn is left open.
						out.close();
					}
				} catch (Exception ex) {
					throw new WebException(ex, "ファイルの読込みに失敗");
				}
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					FileIO.copyStream(out, pmIn);
					// If the body contains "Content-disposition" in any case, everything up to the
					// next newline is dropped and the rest trimmed, e.g. "Content-Disposition:
					// x\nabc " becomes "abc"; with no later newline the text stays whole.
					String text = out.toString(conv);
					int indx = out.toString(conv).toLowerCase().indexOf(FileItemHeaders.CONTENT_DISPOSITION.toLowerCase());
					if (-1 < indx) {
						indx = text.indexOf("\n", indx + 1);
						if (-1 < indx) {
							text = text.substring(indx).trim();
						}
					}
					// The kept text is turned back into bytes with the platform default charset.
					_input = new ByteArrayInputStream(text.getBytes());
				} catch (Exception ex) {
					throw new WebException(ex, "文字データの読込みに失敗");
				}
			}
		}

		protected void close() {
			// Errors while closing are only logged as a warning; _temp is cleared even when
			// closing fails.
			try {
				if (_input != null) {
					_input.close();
				}
			} catch (Exception ex) {
				DebuggerFactory.get().warning("切断時にエラーを検出");
			} finally {
				_temp = null;
			}
		}
	}

	/**
	 * POSTのマルチパートリクエストか判定
	 * 
	 * @param pmReq リクエスト
	 * @return true=マルチパート
	 */
	public static boolean isMultipartContent(HttpServletRequest pmReq) {
		// True only for a POST, in any letter case, whose content type starts with "multipart/".
		String type = pmReq.getContentType();
		if (type != null) {
			if ("post".equals(pmReq.getMethod().toLowerCase())) {
				if (type.toLowerCase().startsWith(MultiPartParser.MULTIPART)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 次データの有無
	 * 
	 * @return true=次データあり
	 * @throws WebException
	 */
	public boolean hasNext() throws WebException {
		// _itemValid holds an item already found, so repeated hasNext calls do not move past it.
		if (_eof) {
			return false;
		}
		if (!_itemValid) {
			_itemValid = findNextItem();
		}
		return _itemValid;
	}

	/**
	 * 次データの取得から次のデータの取得準備
	 * 
	 * @return ItemStream
	 * @throws WebException
	 */
	public ItemStream next() throws WebException {
		if (!hasNext()) {
			throw new NoSuchElementException("次行のデータはありません");
		}
		// Clearing the flag makes the next hasNext look for the following part.
		_itemValid = false;
		return _currentStream;
	}

	/**
	 * 解放
	 */
	public void close() {
		// Releases every item created, including ones the caller never read.
		for (ItemStream item : _cacheStreamList) {
			item.close();
		}
	}

	/**
	 * 次のデータの準備
	 * 
	 * @return boolean
	 * @throws WebException 例外
	 */
	private boolean findNextItem() throws WebException {
		if (_eof) {
			return false;
		}
		_currentStream = null;
		while (true) {
			boolean nextPart;
			// _skip picks skip() over readBoundary() to reach the next part; a false result means
			// no further part at the current level.
			if (_skip) {
				nextPart = _multiStream.skip();
			} else {
				nextPart = _multiStream.readBoundary();
			}
			if (!nextPart) {
				// At the top level this ends parsing for good; inside a mixed part it leaves that
				// part and goes on with the outer stream.
				if (_currentField == null) {
					_eof = true;
					return false;
				}
				_currentField = null;
				continue;
			}
			FileItemHeaders header = MultipartStream.ParameterParser.parseHeader(_multiStream.readHeaders());
			String type = header.getContentType();
			String file = getFileName(header);
			// Inside a multipart/mixed part, inner parts take the enclosing part's field name.
			String name = _currentField;
			if (name == null) {
				name = getFieldName(header);
				if (name != null) {
					// The mixed part becomes no item itself; its name is kept so its inner file
					// parts can be returned under it.
					if (type != null && type.toLowerCase().startsWith(MULTIPART_MIXED)) {
						_currentField = name;
						_skip = true;
						continue;
					}
					_currentStream = new ItemStream(_multiStream.getSubStream(), type, name, file);
					_cacheStreamList.add(_currentStream);
					return true;
				}
			} else if (file != null) {
				_currentStream = new ItemStream(_multiStream.getSubStream(), type, name, file);
				_cacheStreamList.add(_currentStream);
				return true;
			}
			// Reached for top-level parts with no field name and inner parts with no file name;
			// their bodies are thrown away.
			_multiStream.discardBodyData();
		}
	}

	/**
	 * フィールド名取得
	 * 
	 * @param pmHeader ヘッダデータ
	 */
	private String getFieldName(FileItemHeaders pmHeader) {
		return MultipartStream.ParameterParser.getFieldName(pmHeader.getDisposition());
	}

	/**
	 * ファイル名取得
	 * 
	 * @param pmHeader ヘッダデータ
	 */
	private String getFileName(FileItemHeaders pmHeader) {
		return MultipartStream.ParameterParser.getFileName(pmHeader.getDisposition());
	}

    /**
     * Holds every ItemStream created, so close() can release each one; it grows by one per
     * returned part.
     */
    private final List<ItemStream> _cacheStreamList = new ArrayList<ItemStream>();

	/**
     * constructor MultiPartParser.<br>
     * <br>
     * 
     * @param pmReq HttpServletRequest
     * @throws WebException 例外
     */
	public MultiPartParser(HttpServletRequest pmReq) throws WebException {
		String type = pmReq.getContentType();
		// Unlike isMultipartContent, the request method is not checked here.
		if (type == null || !type.toLowerCase().startsWith(MultiPartParser.MULTIPART)) {
			throw new WebException("このリクエストはマルチパートではありません");
		}
		ResourceIF conf = ResourceFactory.get();
		try {
			// The limit is set only when the property is non-empty; a non-numeric value ends in a
			// WebException.
			if (conf.get("security.limit.size.request") != null && conf.get("security.limit.size.request").length() > 0) {
				_limitSize = Long.parseLong(conf.get("security.limit.size.request"));
			}
		} catch (Exception ex) {
			String eTxt = "[実装の問題]最大リクエストサイズの取得に失敗しました";
			String help = "(common.propertiesのsecurity.limit.size.requestを確認してください)";
			throw new WebException(ex, eTxt + help);
		}
		// Example: with a limit of 1000 and a Content-Length of 1500 the request is rejected; a
		// limit of 0 disables the check, and an unknown length (-1) always passes.
		if (0 < _limitSize && _limitSize < pmReq.getContentLength()) {
			throw new WebException(REQUEST_SIZE_OVER);
		}
		_multiStream = new MultipartStream(pmReq);
		_skip = true;
		// The first part is found here, so parsing errors in it are thrown from the constructor.
		_itemValid = findNextItem();
	}

	private MultipartStream _multiStream;
	private ItemStream _currentStream;
	/**
	 * Field name of the enclosing multipart/mixed part while inside it; null at the top level.
	 */
	private String _currentField;
	private boolean _itemValid;
	private boolean _skip;
	private boolean _eof;
	/**
	 * Zero means no limit.
	 */
	private long _limitSize;

}
