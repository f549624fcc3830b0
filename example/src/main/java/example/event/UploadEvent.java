/*
 * save_event passes two name/content field pairs to receive. For each file present, receive
 * reports the name, the size in bytes and the first line through message EX2001, then closes the
 * blob and clears both fields.
 */
package example.event;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * アップロードの画面(/upload.jsp)のイベント<br>
 * マルチパートで送信されたファイル(PLAIN: ファイル名、PLAIN_file: 内容)と、
 * fileタグの分割アップロードで送信済みのファイル(CHUNK_PATH: ファイル名、CHUNK_file: 内容)を受け取ります。
 */
public class UploadEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「受け取る」ボタン(SAVE)の処理<br>
	 * 受け取ったファイルごとに、名前・大きさ・先頭行をメッセージに表示し、一時ファイルを削除します。
	 *
	 * @return true=正常
	 * @throws RuleException ファイルの読込みに失敗
	 */
	public boolean save_event() throws RuleException {
		receive("PLAIN", "PLAIN_file");
		receive("CHUNK_PATH", "CHUNK_file");
		return true;
	}

	private void receive(final String pmName, final String pmFile) throws RuleException {
		final Values.BValue file = getBlob(pmFile);
		// An empty content field means there is nothing to report, so a post carrying only one of
		// the two files still succeeds.
		if (file == null) {
			return;
		}
		final String name = getString(pmName);
		final String text;
		try {
			text = new String(file.getBytes(), StandardCharsets.UTF_8);
		} catch (final IOException ex) {
			throw new RuleException(ex, "アップロードされたファイルの読込みに失敗 - " + name);
		}
		final MessageIF msg = getMessage();
		msg.addMessage(msg.getMessageResource().get("EX2001",
				new String[] { name, String.valueOf(file.length()), text.split("\r?\n", 2)[0] }));
		file.close();
		setBlob(pmFile, null);
		setString(pmName, null);
	}
}
