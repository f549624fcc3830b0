/*
 * Runtime exception that records the creating thread and an optional message, and reports a
 * formatted error text to the debugger when it is created. toString builds that text in three
 * parts. It starts with a timestamped header holding the padded thread id and the current user,
 * then lists each message down a chain of nested USAXExceptions, and ends with the first
 * non-USAXException cause and its stack trace. A per-object lock stops toString from recursing
 * when the printed trace calls toString again.
 */
package jp.co.fennera.usax;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;

/**
 * アプリケーションスローエラー<br>
 * <br>
 * Universal Frameworkのサービス提供側はこのExceptionを利用して自作のオブジェクトをスローする<br>
 * <br>
 * このオブジェクトのスローにより自動的にデバッガへのメッセージ送信を行う<br>
 * <br>
 */
public class USAXException extends RuntimeException {

	public static final String ERROR_SYMBOL = "[ERROR]";
	private static final long serialVersionUID = 2016L;
	/**
	 * Thread id captured at construction and printed in the header of toString.
	 */
	private final long _id;
	private final String _text;
	private boolean _traceLockFlag;
	/**
	 * Returns false when the lock already has the requested state, so a second acquire inside
	 * toString is seen as reentry.
	 */
	private boolean setTraceLock(boolean pmFlag){
		if(_traceLockFlag == pmFlag) {
			return false;
		}
		_traceLockFlag = pmFlag;
		return true;
	}
	/**
	 * 上位例外をラップ用<br>
	 * <br>
	 *@param pmCore Throwable
	 * @param pmText String
	 */
	public USAXException(Throwable pmCore, String pmText){
		super(pmCore);
		// _id and _text are assigned before toString runs below, because the report text reads
		// both.
		_id = Thread.currentThread().getId();
		_text = pmText;
		Throwable core = pmCore;
		// A cause thrown through reflection arrives wrapped, so the wrapped cause is checked
		// instead.
		if(pmCore instanceof InvocationTargetException) {
			core = pmCore.getCause();
		}
		// A USAXException cause already reported itself when it was built, so only the first wrap
		// of another error, or a message-only exception, sends a report.
		if(!(core instanceof USAXException)) {
			DebuggerFactory.get().exception(toString());
		}
	}

	/**
	 * 上位例外をラップする<br>
	 * <br>
	 *@param pmCore Throwable 	*/
	public USAXException(Throwable pmCore){
		this(pmCore, null);
	}

	/**
	 * エラーメッセージのみ設定する<br>
	 * <br>
	 *@param pmText String
	 */
	public USAXException(String pmText){
		this(null, pmText);
	}

	/**
	 * エラーメッセージを返却する
	 * @return String
	 */
	public String getErrorMessage(){
		return _text;
	}


	public String toString() {
		String LINE = "------------------------------------------------------------";
		String LINE_SEPARATOR = System.getProperty("line.separator");
		StringBuilder info = new StringBuilder();
		String date = new Date().toString();
		info.append(LINE_SEPARATOR);
		info.append(LINE_SEPARATOR);
		info.append(ERROR_SYMBOL);
		info.append("(" + date + ")");
		info.append(LINE_SEPARATOR);
		String id = String.valueOf(_id);
		// Left-pads to ten digits, so id 42 becomes "0000000042"; ids of ten or more digits stay
		// unchanged.
		if(id.length() < 10) {
			id = "0000000000" + id;
			id = id.substring(id.length() - 10);
		}
		info.append(id);
		UserInfo user = UserInfo.getUserInfo();
		if("guest".equals(user.getUserCode())) {
			info.append(":");
			info.append("guest");
		}else {
			info.append(":" + user.getCorporateCode());
			info.append("-" + user.getUserCode());
		}
		// Either part may be null and then prints as "null".
		if(user.getLanguage() != null || user.getCountry() != null) {
			info.append("(");
			info.append(user.getLanguage());
			info.append("/");
			info.append(user.getCountry());
			info.append(")");
		}
		info.append(LINE_SEPARATOR);
		info.append(LINE);
		info.append(LINE_SEPARATOR);
		USAXException group = this;
		if(setTraceLock(true)) {
			try {
				while(group != null) {
					info.append(group.getClass().getName());
					info.append(LINE_SEPARATOR);
					info.append(" -> ");
					if(group.getErrorMessage() == null) {
						info.append("no message");
					}else {
						info.append(group.getErrorMessage());
					}
					info.append(LINE_SEPARATOR);
					// The loop follows causes while they are USAXExceptions and stops at the first
					// other cause, whose text and stack trace close the report.
					Throwable temp = group.getCause();
					if(temp instanceof USAXException){
						group = (USAXException)temp;
					}else{
						if(temp == null){
							// With no cause, the last USAXException itself supplies the trace.
							temp = group;
						}
						group = null;
						info.append(temp.toString());
						info.append(LINE_SEPARATOR);
						info.append(LINE);
						info.append(LINE_SEPARATOR);
						info.append(LINE_SEPARATOR);
						StringWriter sw = new StringWriter();
						try(PrintWriter pw = new PrintWriter(sw, true)) {
							// printStackTrace calls toString on the throwable; if that throwable
							// is this object, the held lock makes it return only the header.
							temp.printStackTrace(pw);
							pw.flush();
							info.append("[TRACE]");
							info.append(LINE_SEPARATOR);
							info.append(sw.toString());
							info.append(LINE_SEPARATOR);
						}catch(Exception wr) {
							info.append("エラー情報の収集中にエラーが発生");
							info.append(LINE_SEPARATOR);
							info.append(LINE);
							info.append(LINE_SEPARATOR);
							info.append(wr.toString());
							info.append(LINE_SEPARATOR);
							info.append(LINE);
							info.append(LINE_SEPARATOR);
						}
					}
				}
			}catch(ClassCastException cex) {
				//収集を打ち切る
			}finally {
				// Releasing the lock in finally lets later toString calls print the full report.
				setTraceLock(false);
			}
		}else {
			//出力中の再入時はトレースを付けずに返却する
			return info.toString();
		}
		info.append(LINE_SEPARATOR);
		return info.toString();
	}

}
