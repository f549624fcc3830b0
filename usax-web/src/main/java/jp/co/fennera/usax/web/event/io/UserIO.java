/*
 * Wraps one servlet request, its response and its session. preInput clears the shared staging map
 * _tmp and fills it from plain or multipart parameters; addInput then checks a hash and a process
 * ID, copies user values and control values into an event bean, and empties _tmp as it goes, so
 * the two must be called in that order. The class also keeps maps of data in request and session
 * attributes, stores events in the session, and hands out FileOutput objects. A FileOutput buffers
 * writes and sets the response headers only when it first opens the output stream.
 */
package jp.co.fennera.usax.web.event.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.io.FileIO;
import jp.co.fennera.usax.util.text.Crypt;
import jp.co.fennera.usax.util.text.TextUtil;
import jp.co.fennera.usax.web.WebAnnotations;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.util.MultiPartParser;

/**
 * ユーザーリクエスト・レスポンス管理
 */
public class UserIO {

	/* Session領域にデータを格子する場合のキー */
	public static final String SAVEKEY_SESSION = "SAVEKEY:SESSION";
	/* Request領域にデータを格子する場合のキー */
	public static final String SAVEKEY_REQUEST = "SAVEKEY:REQUEST";

	/* プロセスID(入力) */
	public static final String PROCESS_ID = "USAX_PROCESS_ID";
	/* 画面フレーム指定 */
	public static final String FRAME_NAME = "USAX_FRAME_NAME";
	/* イベント指定 */
	public static final String EVENT_NAME = "USAX_EVENT_NAME";
	/* イベントページ指定 */
	public static final String EVENT_PAGE = "USAX_EVENT_PAGE";
	/* イベント実行指定 */
	public static final String EVENT_EXEC = "USAX_EVENT_EXEC";
	/* 画面更新指定 */
	public static final String IS_UPDATED = "USAX_IS_UPDATED";
	/* セキュリティ検知Hash */
	public static final String SECURITY_HASH = "USAX_SECURITY_HASH";

	/* DIALOG マージ用にイベント引数を保持 */
	public static final String EVENT_RESUMEDATA = "RESUMEDATA";
	/* DIALOG マージ用にイベント引数を破棄 */
	public static final String EVENT_REMOVEDATA = "REMOVEDATA";

	/* テンポラリファイルフィールド名 */
	public static final String TEMPORARY_FIELD = "USAX_TEMPORARY_FIELD";
	/* テンポラリファイル */
	public static final String TEMPORARY_FILE = "USAX_TEMPORARY_FILE";
	/* テンポラリ名称(ファイル名) */
	public static final String TEMPORARY_NAME = "USAX_TEMPORARY_NAME";
	/* テンポラリ追加指定 */
	public static final String TEMPORARY_APPEND = "USAX_TEMPORARY_APPEND";
	/* テンポラリ復旧指定 */
	public static final String TEMPORARY_RESUMEDATA = "USAX_TEMPORARY_RESUME";

	/* 拡張ID */
	public static final String EXTS_FILE_DATA = "_file";

	/* デバック信号 */
	public static final String EVENT_SCREENDEBUG = "SCREEN DEBUG";

	/**
	 * 制御情報パラメータかチェック
	 * 
	 * @param pmCode チェック対処コード
	 * @return 判定結果
	 */
	public static boolean isSystemControlValue(final String pmCode) {

		// Returns true only for the seven keys checked below; the TEMPORARY_* keys, other USAX_
		// keys and null all give false.
		if (PROCESS_ID.equals(pmCode))
			return true;
		if (FRAME_NAME.equals(pmCode))
			return true;
		if (EVENT_NAME.equals(pmCode))
			return true;

		if (EVENT_PAGE.equals(pmCode))
			return true;
		if (EVENT_EXEC.equals(pmCode))
			return true;
		if (IS_UPDATED.equals(pmCode))
			return true;
		if (SECURITY_HASH.equals(pmCode))
			return true;

		return false;
	}

	/**
	 * Parses the query string on the first call and caches the map in _get, so later calls return
	 * that same instance, including any changes callers made to it.
	 */
	public Map<String, String> getQueryStringMap() {
		if (_get == null)
			_get = readQueryString();
		return _get;
	}

	/**
	 * Builds a new map on each call; if two cookies share a name, the later one wins. With no
	 * cookies the map is empty.
	 */
	public Map<String, String> getCookieDataMap() {
		final Map<String, String> data = new DataMap.UnSynchronizeDataMap();
		final Cookie[] cookie = _request.getCookies();
		if (cookie == null)
			return data;
		// データ展開
		for (final Cookie tmp : cookie)
			data.put(tmp.getName(), tmp.getValue());
		return data;
	}

	/**
	 * Cookie領域にデータを格納する
	 * 
	 * @param pmData 展開した値
	 */
	public void setCookieDataMap(final Map<String, String> pmData) {
		// NOTE - 指定に無いCookieは空の値で上書き
		final Cookie[] cookie = _request.getCookies();
		// pmData is changed in place: entries whose value matches the request cookie are removed.
		// For example, if the request has a=1 and b=2 and pmData is {a=1, c=3}, then b is sent
		// with an empty value, a is not resent, and c=3 is sent.
		if (cookie != null) {
			for (final Cookie tmp : cookie) {
				final String key = tmp.getName();
				if (pmData.containsKey(key)) {
					// 値が同じなら再送しない
					if (pmData.get(key).equals(tmp.getValue()))
						pmData.remove(key);
					// A key in pmData with a changed value skips the blanking below and is sent by
					// the final loop.
					continue;
				}

				// 値無し
				_response.addCookie(new Cookie(tmp.getName(), ""));
			}
		}
		for (final String tmp : pmData.keySet())
			_response.addCookie(new Cookie(tmp, pmData.get(tmp)));
	}

	public HttpServletRequest getRequest() {
		return this._request;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getRequestAttributeDataMap() {
		Map<String, Object> data;
		// The map is stored by reference under SAVEKEY_REQUEST; when it is missing, a new one is
		// stored, so later calls in the same request return the same instance and changes made to
		// it need no save call.
		data = (Map<String, Object>) _request.getAttribute(SAVEKEY_REQUEST);
		if (data == null) {
			data = new DataMap.SynchronizeDataMap();
			setRequestAttributeDataMap(data);
		}
		log.debug("[request attribute load]");
		log.debug("**************************************************");
		for (final String key : data.keySet())
			log.debug(key, data.get(key));
		log.debug("**************************************************");
		return data;
	}

	/**
	 * Logs each entry, then stores the reference itself under SAVEKEY_REQUEST, replacing any
	 * earlier map.
	 */
	public void setRequestAttributeDataMap(final Map<String, Object> pmData) {
		log.debug("[request attribute save]");
		log.debug("**************************************************");
		for (final String key : pmData.keySet())
			log.debug(key, pmData.get(key));
		log.debug("**************************************************");
		_request.setAttribute(SAVEKEY_REQUEST, pmData);
	}

	/**
	 * Also removes the SAVEKEY_REQUEST map, so the next getRequestAttributeDataMap starts with an
	 * empty one.
	 */
	public void removeAllRequestAttribute() {
		final Enumeration<String> keys = _request.getAttributeNames();
		while (keys.hasMoreElements())
			_request.removeAttribute(keys.nextElement());
	}

	public HttpSession getSession() {
		return this._session;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getSessionAttributeDataMap() {
		Map<String, Object> data;
		// Works like the request version, but the map lives in the session and so lasts across
		// requests of that session.
		data = (Map<String, Object>) _session.getAttribute(SAVEKEY_SESSION);
		if (data == null) {
			data = new DataMap.SynchronizeDataMap();
			setSessionAttributeDataMap(data);
		}
		log.debug("[session attribute load]");
		log.debug("**************************************************");
		for (final String key : data.keySet())
			log.debug(key, data.get(key));
		log.debug("**************************************************");
		return data;
	}

	public void setSessionAttributeDataMap(final Map<String, Object> pmData) {
		log.debug("[session attribute save]");
		log.debug("**************************************************");
		for (final String key : pmData.keySet())
			log.debug(key, pmData.get(key));
		log.debug("**************************************************");
		_session.setAttribute(SAVEKEY_SESSION, pmData);
	}

	/**
	 * Also drops the SAVEKEY_SESSION map and every event stored by save under its "USAX:" key.
	 */
	public void removeAllSessionAttribute() {
		final Enumeration<String> keys = _session.getAttributeNames();
		while (keys.hasMoreElements())
			_session.removeAttribute(keys.nextElement());
	}

	public HttpServletResponse getResponse() {
		return this._response;
	}

	/**
	 * バイナリ―出力用オブジェクトを取得する
	 * 
	 * @return バイナリ―出力用オブジェクト
	 */
	public FileOutput getResponseOutput() {
		// Returns a new FileOutput on each call; no header is set until its stream is first
		// opened.
		return new FileOutput(_response);
	}

	/**
	 * ファイル出力用オブジェクトを取得する
	 * 
	 * @param pmHead Content Type
	 * @param pmName 出力ファイル名
	 * @param pmFlag 添付ファイル指定
	 *
	 * @return ファイル出力用オブジェクト
	 */
	public FileOutput getResponseOutput(final String pmHead, final String pmName, final boolean pmFlag) {
		// The order of these setters does not matter, because getOutputStream reads the values
		// only when it first runs.
		final UserIO.FileOutput output = getResponseOutput();
		output.setContentType(pmHead);
		output.setAttachment(pmFlag);
		output.setFileName(pmName);
		return output;
	}

	/**
	 * ファイル出力用オブジェクトを取得する
	 * 
	 * @param pmHead Content Type
	 * @param pmName 出力ファイル名(ファイルダウンロード)
	 * 
	 * @return ファイル出力用オブジェクト
	 */
	public FileOutput getResponseOutput(final String pmHead, final String pmName) {
		// Passing false produces an inline Content-Disposition with no "attachment" part.
		return getResponseOutput(pmHead, pmName, false);
	}

	/**
	 * プロセスチェック
	 * 
	 * @param pmBean イベント
	 * @param pmCode プロセスID
	 * @return 正当性
	 */
	public boolean verifyProcess(final EventIF pmBean, final String pmCode) {
		// An event marked ProcessCheck(false) skips the check. Otherwise, if both codes are null
		// the check passes; if not, both are parsed as Long, so "0012" equals "12", and a null on
		// one side or a non-numeric value makes the parse fail and returns false.
		final WebAnnotations.ProcessCheck check = pmBean.getClass().getAnnotation(WebAnnotations.ProcessCheck.class);
		if (check != null)
			if (!check.value())
				return true;

		try {
			if (pmCode == null && pmBean.getProcessCode() == null)
				return true;
			if (Long.valueOf(pmBean.getProcessCode()).compareTo(Long.valueOf(pmCode)) != 0)
				return false;
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * ユーザー入力情報を注入する
	 * 
	 * @param pmBean イベント
	 * @throws WebException 入力注入に失敗
	 */
	@SuppressWarnings("unchecked")
	public void addInput(final EventIF pmBean) throws WebException {

		final String security = (String) _tmp.get(SECURITY_HASH);
		final String process = (String) _tmp.get(PROCESS_ID);
		// 画面(イベント、ページ)を指定する要求はHASHがなくても検証する(初回表示のURLはHASHを持たない)
		if (security != null || _tmp.get(EVENT_NAME) != null || _tmp.get(EVENT_PAGE) != null) {
			final StringBuilder hash = new StringBuilder();
			hash.append(_tmp.get(FRAME_NAME));
			hash.append("@");
			hash.append(_tmp.get(EVENT_NAME));
			hash.append("(").append(_tmp.get(EVENT_PAGE)).append(")");
			hash.append(process);
			if (!Crypt.toHash(hash.toString()).equals(security))
				throw new WebException("[Security])(SE9999)不正なアクセスを検知しました");
		}
		// Thrown as UnsupportedOperationException rather than WebException, so callers can tell a
		// stale screen apart from a parse failure.
		if (process != null)
			if (!verifyProcess(pmBean, process))
				throw new UnsupportedOperationException("画面のプロセスIDが異なる(古い画面の操作など)");

		// Keys are copied into an array so that entries can be removed from _tmp inside the loop
		// without a ConcurrentModificationException.
		String[] keys = _tmp.keySet().toArray(new String[0]);

		// 入力マッピング
		try {
			// setLoading stays true only while user values are copied; the finally block resets it
			// even when a copy fails.
			pmBean.setLoading(true);
			for (final String key : keys) {
				// Keys starting with USAX_ or containing $USAX_ stay in _tmp and are handled by
				// the later passes.
				if (key.startsWith("USAX_"))
					continue;
				if (key.contains("$USAX_"))
					continue;

				final Object val = _tmp.remove(key);
				// 既存のファイルデータを解放
				final Values.BValue tmp;
				// When an uploaded File replaces a blob the bean already holds under the same key,
				// the old blob is closed first.
				if (val instanceof File && (tmp = pmBean.getBlob(key)) != null)
					tmp.close();
				pmBean.setObject(key, val);
			}

			// リレーションデータ用にデータを共有
			final String[] keys2 = _tmp.keySet().toArray(new String[0]);
			for (final String key : keys2) {
				if (!key.startsWith("USAX_JOIN_"))
					continue;
				final Object val = _tmp.remove(key);
				pmBean.setObject(key.substring("USAX_JOIN_".length()), pmBean.getObject((String) val));
			}
		} catch (final Exception ex) {
			throw new WebException(ex, "リクエスト情報の解析に失敗しました");
		} finally {
			pmBean.setLoading(false);
		}

		// What is left now is the control keys, $USAX_ keys and other USAX_ keys, such as the
		// TEMPORARY_* ones, that the passes above did not take.
		keys = _tmp.keySet().toArray(new String[0]);
		// 制御情報のマッピング
		try {
			for (final String key : keys) {
				final Object val = _tmp.remove(key);
				// PROCESS_ID, EVENT_NAME and SECURITY_HASH are dropped because the checks above
				// have already used them. IS_UPDATED, the TEMPORARY_* keys and $USAX_ keys fall to
				// default and are passed to setObject.
				switch (key) {
				case PROCESS_ID:
					break;
				case EVENT_EXEC:
					// Only the part before the first "@" is kept; "save@row3" becomes "save".
					String exe = (String) val;
					if (exe.contains("@"))
						exe = exe.substring(0, exe.indexOf("@"));
					pmBean.setEvent(exe);
					break;
				case FRAME_NAME:
					pmBean.setFrame((String) val);
					break;
				case EVENT_NAME:
					break;
				case EVENT_PAGE:
					// A page must start with "/" and contain no ".."; a null page passes both
					// checks and reaches setPage as null.
					final String page = (String) val;
					if (page != null) {
						if (!page.startsWith("/"))
							throw new WebException("[Security](SE0000)不正なアクセスを検知しました - "
									+ page);
						if (page.contains(".."))
							throw new WebException("[Security](SE0001)不正なアクセスを検知しました - "
									+ page);
					}
					pmBean.setPage(page);
					break;
				case SECURITY_HASH:
					break;
				default:
					pmBean.setObject(key, val);
				}
			}
		} catch (final UnsupportedOperationException e) {
			throw e;
		} catch (final Exception ex) {
			throw new WebException(ex, "リクエスト情報(制御情報)の解析に失敗しました");
		}
	}

	/**
	 * 入力された値をMapに当てはめる
	 * 
	 * @return リクエスト内データ
	 * @throws WebException 前処理に失敗
	 */
	public Map<String, Object> preInput() throws WebException {
		// Returns _tmp itself, not a copy; addInput later consumes it.
		_tmp.clear();
		if (!MultiPartParser.isMultipartContent(_request)) {
			final Enumeration<String> keys = getRequest().getParameterNames();
			final String base;
			final String conv;
			try {
				final ResourceIF conf = ResourceFactory.get();
				base = conf.get("servlet.character.code");
				conv = conf.get("program.character.code");
				// Each value is turned back into bytes in the servlet charset and decoded again in
				// the program charset. A null parameter value is stored as "".
				_request.setCharacterEncoding(conv);
			} catch (final Exception ex) {
				throw new WebException(ex, "エンコーディング設定の読込みに失敗");
			}
			try {
				while (keys.hasMoreElements()) {
					final String key = keys.nextElement();
					final String val = _request.getParameter(key);
					if (val == null) {
						_tmp.put(key, "");
						continue;
					}
					_tmp.put(key, new String(val.getBytes(base), conv));
				}
			} catch (final Exception ex) {
				throw new WebException(ex, "リクエスト情報の解析に失敗しました");
			}
		} else {
			MultiPartParser parser = null;
			try {
				parser = new MultiPartParser(_request);
				while (parser.hasNext()) {
					final MultiPartParser.ItemStream dat = parser.next();
					final String key = dat.getFieldName();
					if (dat.isStringContent()) {
						// Text parts are read whole, turned into a string with the platform
						// default charset, then URL-decoded as UTF-8; an empty part is stored as
						// "".
						final String val = dat.write(new ByteArrayOutputStream()).toString();
						if (val == null || val.length() == 0)
							_tmp.put(key, "");
						else
							_tmp.put(key, URLDecoder.decode(val, StandardCharsets.UTF_8));
						continue;
					}

					// キー判定
					if (TEMPORARY_FILE.equals(key))
						_tmp.put(key, dat.getFile());
					else {
						// For a field "doc" with upload "a.pdf", doc holds "a.pdf" and doc_file
						// holds the File. A TEMPORARY_FILE part stores only the File.
						_tmp.put(key, dat.getFileName());
						_tmp.put(key + EXTS_FILE_DATA, dat.getFile());
					}
				}
			} catch (final Exception ex) {
				throw new WebException(ex, "リクエスト情報(マルチパート)の解析に失敗しました");
			} finally {
				// The parser is closed on both success and failure.
				if (parser != null)
					parser.close();
			}
		}
		return _tmp;
	}

	/**
	 * イベントを読み込む<br>
	 * 同一画面(フレーム)かつ同一イベントの物を読込む<br>
	 * 保存されていない場合は null
	 * 
	 * @param pmFrame 画面指定
	 * @param pmEvent イベント指定
	 * @return 読み込んだイベント
	 */
	public EventIF load(final String pmFrame, final String pmEvent) {
		// The key matches save's key only when pmEvent is the fully qualified class name of the
		// saved event. Returns null when nothing is stored.
		return (EventIF) _session.getAttribute("USAX:" + pmFrame + "@" + pmEvent);
	}

	/**
	 * イベントをセッションに保存する
	 * 
	 * @param pmEvent イベント
	 */
	public void save(final EventIF pmEvent) {
		// A second event with the same frame and class overwrites the first.
		_session.setAttribute("USAX:" + pmEvent.getFrame() + "@" + pmEvent.getClass().getName(), pmEvent);
	}

	public UserIO(final HttpServletRequest pmReq, final HttpServletResponse pmRes) {
		_response = pmRes;
		_request = pmReq;
		// getSession() with no argument creates a session if none exists, so _session is never
		// null here.
		_session = pmReq.getSession();
	}

	/**
	 * クエリ文字列の解析<br>
	 * NOTE - GetMethodのパラメータ取得<br>
	 * MAPTYPE - UnSynchronizeDataMap
	 * 
	 * @return Get入力データ
	 */
	private Map<String, String> readQueryString() {
		final Map<String, String> ret = new DataMap.UnSynchronizeDataMap();
		final String q = _request.getQueryString();
		if (q != null) {
			// Keys are trimmed but not decoded; values are trimmed and URL-decoded as UTF-8. "a"
			// and "a=" both give "". "a=b=c" splits into three parts and throws. For a repeated
			// key, the last value wins.
			final String[] temp = q.split("&");
			for (final String query : temp) {
				final String[] keyVal = query.split("=");
				if (keyVal.length == 1) {
					keyVal[0] = keyVal[0].trim();
					ret.put(keyVal[0], "");
				} else if (keyVal.length == 2) {
					keyVal[0] = keyVal[0].trim();
					keyVal[1] = keyVal[1].trim();
					ret.put(keyVal[0], URLDecoder.decode(keyVal[1], StandardCharsets.UTF_8));
				} else
					throw new IllegalArgumentException("Get type parameter - " + q);
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Staging map shared by preInput and addInput; addInput removes each entry once it has been
	 * handled.
	 */
	protected final Map<String, Object> _tmp = new DataMap.UnSynchronizeDataMap();
	/**
	 * Stays null until getQueryStringMap first runs.
	 */
	protected Map<String, String> _get;
	private final DebuggerIF log = DebuggerFactory.get();
	protected final HttpSession _session;
	protected final HttpServletRequest _request;
	protected final HttpServletResponse _response;

	/**
	 * ファイルとして画面描画<br>
	 * レスポンスをファイル出力として書き出す
	 */
	public static class FileOutput {
		/**
		 * Ready-made Content-Type values for setContentType; the text types name their charset,
		 * and write(String) encodes text as Windows-31J.
		 */
		public static final String CONTENTTYPE_TXT = "text/plain;charset=Windows-31J";
		public static final String CONTENTTYPE_CSV = "text/csv;charset=Windows-31J";
		public static final String CONTENTTYPE_PDF = "application/pdf";
		public static final String CONTENTTYPE_XLS = "application/vnd.ms-excel";
		public static final String CONTENTTYPE_TOOLS_XML = "text/xml;charset=UTF-8";

		public ServletOutputStream getOutputStream() {
			try {
				// Only the first call sets Content-Disposition and Content-Type and opens the
				// stream; later changes to the name, type or flag have no effect. CR and LF in the
				// name become spaces, and its Windows-31J bytes are read as ISO-8859-1 so each
				// byte goes into the header as one character. A null or empty name gives
				// filename="".
				if (out == null) {
					log.debug("file output", _contentType); // NOTE - ダウンロード処理を開始
					// ファイル名編集
					final String name;
					if (_fileName == null || _fileName.length() == 0)
						name = "";
					else {
						// NOTE - 文字置換の後、Windows-31JのバイトをISO-8859-1として再解釈
						name = new String(_fileName.replace(new String(new char[] { '\r' }), " ")
								.replace(new String(new char[] { '\n' }), " ").getBytes("Windows-31J"),
								StandardCharsets.ISO_8859_1);
					}
					// With the flag set, the header starts with "attachment;"; otherwise only the
					// filename parameter is sent.
					if (_attachment)
						res.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\";");
					else
						res.setHeader("Content-Disposition", "filename=\"" + name + "\";");
					res.setContentType(_contentType);
					out = res.getOutputStream();

				}
			} catch (final IOException ex) {
				throw new IllegalArgumentException("[実装バグ]レスポンス情報からOutputStreamが取得できません(既に取得済みでは？)",
						ex);
			}
			return out;
		}

		/**
		 * 設定値を取得
		 *
		 * @return Response設定値 ContentType
		 */
		public String getContentType() {
			return _contentType;
		}

		/**
		 * Content Type指定
		 *
		 * @param pmConf 設定値
		 */
		public void setContentType(final String pmConf) {
			this._contentType = pmConf;
		}

		/**
		 * 設定値を取得
		 *
		 * @return Response設定値 ファイル名
		 */
		public String getFileName() {
			return _fileName;
		}

		/**
		 * ファイル名指定
		 *
		 * @param pmConf 設定値
		 */
		public void setFileName(final String pmConf) {
			this._fileName = pmConf;
		}

		/**
		 * 設定値を取得
		 *
		 * @return Response設定値 添付ファイル
		 */
		public boolean isAttachment() {
			return _attachment;
		}

		/**
		 * 添付ファイルフラグ
		 *
		 * @param pmConf 設定値
		 */
		public void setAttachment(final boolean pmConf) {
			this._attachment = pmConf;
		}

		/**
		 * バッファサイズ指定
		 *
		 * @param pmConf 設定値 (バッファサイズ)
		 */
		public void setBufferSize(final int pmConf) {
			// Writes are held until more than this many bytes are pending. With the default of 0,
			// any non-empty write is flushed at once; with 8192, a flush happens once the pending
			// total passes 8192 bytes.
			_buffSize = pmConf;
		}

		/**
		 * 指定したStreamをResponseにそのまま出力
		 * 
		 * @param pmFile 出力内容
		 * @throws WebException 入出力に失敗
		 */
		public void writeStream(final InputStream pmFile) throws WebException {
			// Writes straight to the stream without draining tmp, so bytes still buffered by write
			// calls are sent after this content, at the next flash or close.
			final ServletOutputStream out = getOutputStream();
			try {
				FileIO.copyStream(out, pmFile);
			} catch (final IOException ex) {
				throw new WebException(ex, "[予期しない例外]出力に失敗しました");
			}
		}

		/**
		 * 指定したFileをResponseにそのまま出力
		 * 
		 * @param pmFile 出力内容
		 * @throws WebException 入出力に失敗
		 */
		public void writeStream(final File pmFile) throws WebException {
			// The file is closed by try-with-resources; the response stream stays open.
			try (FileInputStream in = new FileInputStream(pmFile)) {
				writeStream(in);
			} catch (final IOException ex) {
				throw new WebException(ex, "[予期しない例外]出力に失敗しました");
			}
		}

		/**
		 * 文字列として出力<br>
		 * デフォルト型(windows-31J)に変換されないコードは?に置き換えられます<br>
		 * 
		 * @param pmConf 設定値
		 * @throws WebException 入出力に失敗
		 */
		public void writeLine(final String pmConf) throws WebException {
			// Appends CRLF and encodes the text as Windows-31J.
			write(pmConf + new String(new char[] { '\r', '\n' }));
		}

		/**
		 * 文字列として出力<br>
		 * 指定した型に変換されないコードは?に置き換えられます<br>
		 * 
		 * @param pmConf 設定値
		 * @param pmCode 文字コード
		 * @throws WebException 入出力に失敗
		 */
		public void write(final String pmConf, final String pmCode) throws WebException {
			try {
				// A null result from encode adds nothing; size counts encoded bytes, not
				// characters.
				final byte[] buff = TextUtil.encode(pmConf, pmCode);
				if (buff != null) {
					size += buff.length;
					tmp.add(buff);
				}
			} catch (final Exception ex) {
				throw new WebException(ex, "文字エンコードの変換に失敗");
			}
			if (_buffSize < size)
				flash();
		}

		/**
		 * 文字列として出力<br>
		 * デフォルト型(windows-31J)に変換されないコードは?に置き換えられます<br>
		 * 
		 * @param pmConf 設定値
		 * @throws WebException 入出力に失敗
		 */
		public void write(final String pmConf) throws WebException {
			write(pmConf, "Windows-31J");
		}

		/**
		 * データをそのものを出力
		 * 
		 * @param pmConf 設定値
		 * @throws WebException 入出力に失敗
		 */
		public void write(final byte[] pmConf) throws WebException {
			size += pmConf.length;
			// The array is cloned so that later changes by the caller do not alter buffered data.
			tmp.add(pmConf.clone());
			if (_buffSize < size)
				flash();
		}

		/**
		 * データをそのものを出力
		 * 
		 * @param pmConf 設定値
		 * @throws WebException 入出力に失敗
		 */
		public void write(final int pmConf) throws WebException {
			// A single value is stored as an Integer, and flash writes it with
			// OutputStream.write(int), which sends the low 8 bits.
			tmp.add(Integer.valueOf(pmConf));
			size++;
			if (_buffSize < size)
				flash();
		}

		/**
		 * データをレスポンス領域に書き出す
		 * 
		 * @throws WebException 出力に失敗
		 */
		public void flash() throws WebException {
			// Opening the stream here means the headers are committed at the first flash even if
			// nothing is buffered. Items are written in the order they were added; if a write
			// fails, the unsent items stay in tmp and size keeps its old value.
			final ServletOutputStream out = getOutputStream();
			try {
				while (tmp.size() > 0) {
					final Object tmp = this.tmp.remove(0);
					if (tmp instanceof byte[])
						out.write((byte[]) tmp);
					else if (tmp instanceof Integer)
						out.write((int) tmp);
					else
						throw new IOException("未対応のデータ型 - " + tmp.getClass().getName());
				}
				out.flush();
			} catch (final IOException ex) {
				throw new WebException(ex, "[予期しない例外]出力に失敗しました");
			}
			size = 0;
		}

		/**
		 * 出力したレスポンスを送信<br>
		 * 以降はレスポンス領域に手を加えない
		 * 
		 * @throws WebException 出力に失敗
		 */
		public void close() throws WebException {
			log.debug("response output", "close");
			try {
				// If flash throws, the stream is still closed and the WebException then
				// propagates; an IOException from close is only logged as a warning.
				flash();
			} finally {
				try {
					out.close();
				} catch (final IOException e) {
					DebuggerFactory.get().warning("切断時にエラーを検出");
				}
			}
		}

		/**
		 * Settings read once by getOutputStream; the buffer size defaults to 0.
		 */
		private boolean _attachment;
		private String _contentType;
		private String _fileName;
		private int _buffSize;

		/**
		 * コンストラクタ<br>
		 * FileOutput利用の場合は本コンストラクタによりオブジェクトを取得してください<br>
		 * 
		 * @param pmRes レスポンス領域
		 */
		protected FileOutput(final HttpServletResponse pmRes) {
			res = pmRes;
		}

		private final HttpServletResponse res;
		/**
		 * tmp holds byte[] and Integer items in write order; size is the count of pending bytes,
		 * reset by flash.
		 */
		private final List<Object> tmp = new ArrayList<Object>();
		private final DebuggerIF log = DebuggerFactory.get();
		private ServletOutputStream out;
		private int size;
	}

}
