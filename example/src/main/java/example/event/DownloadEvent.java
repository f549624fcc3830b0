package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;
import jp.co.fennera.usax.web.event.io.UserIO;

/**
 * ダウンロードの画面(/download.jsp)のイベント<br>
 * 入力されたメモをCSVファイルとして返します。
 */
public class DownloadEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「ダウンロード」ボタン(DOWNLOAD)の処理<br>
	 * レスポンスにCSV(Windows-31J、改行CRLF)を添付ファイル「メモ.csv」として書き出します。
	 *
	 * @return true=正常
	 * @throws RuleException 値の取得・出力に失敗
	 */
	public boolean download_event() throws RuleException {
		final UserIO.FileOutput out = getUserIO().getResponseOutput(UserIO.FileOutput.CONTENTTYPE_CSV, "メモ.csv", true);
		// Each writeLine ends in CRLF; DownloadTest compares the exact bytes.
		out.writeLine("番号,メモ");
		// A null memo gives the line "1,". For example, a,"b is written as "a,""b".
		final String memo = getString("MEMO");
		// A memo holding a comma, a double quote or a line break is quoted, its quotes doubled.
		out.writeLine("1," + (memo == null ? "" : memo.matches("(?s).*[,\"\r\n].*") ? "\"" + memo.replace("\"", "\"\"") + "\"" : memo));
		out.close();
		return true;
	}
}
