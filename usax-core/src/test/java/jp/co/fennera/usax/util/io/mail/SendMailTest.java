/*
 * Starts a GreenMail SMTP server on a free local port and sends one mail with To, Cc, Bcc and a
 * file attachment. The received copies are read back to check headers, body and attachment. A
 * login is then set on the server, and the test checks that a wrong password fails while the right
 * one delivers exactly one message. The server is stopped in finally so a failed assertion does
 * not leave it running.
 */
package jp.co.fennera.usax.util.io.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 添付ファイル付きメールの送信(ローカルの SMTP サーバへ、認証なしと認証あり)
 */
class SendMailTest {

	@Test
	void sendsWithAttachment(@TempDir Path pmDir) throws Exception {
		// Port 0 with dynamicPort lets the server pick a free port; it is read back when each
		// SendMail is built.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		try {
			// The Japanese file name checks that the attachment name survives header encoding; it
			// is decoded with MimeUtility below.
			File file = Files.writeString(pmDir.resolve("明細.csv"), "a,b\n1,2\n").toFile();

			SendMail mail = new SendMail("127.0.0.1", String.valueOf(smtp.getSmtp().getPort()), "usax@example.jp");
			mail.addTO("user@example.jp");
			mail.addCC("boss@example.jp");
			mail.addBCC("audit@example.jp");
			mail.setSubject("ご注文の明細");
			mail.setBody("明細を添付します。");
			mail.setAppended(file);
			mail.send();

			// 宛先ごとに1通(Bccはヘッダに出ない)
			MimeMessage[] got = smtp.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so To, Cc and Bcc give three.
			assertEquals(3, got.length);
			assertEquals("ご注文の明細", got[0].getSubject());
			assertEquals("user@example.jp", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("boss@example.jp", got[0].getRecipients(Message.RecipientType.CC)[0].toString());
			// Bcc addresses are delivered to but never written as a header.
			assertNull(got[0].getRecipients(Message.RecipientType.BCC));
			MimeMultipart parts = (MimeMultipart)got[0].getContent();
			assertEquals("明細を添付します。", parts.getBodyPart(0).getContent());
			assertEquals("明細.csv", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
			assertEquals("a,b\n1,2\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			// 認証あり: 同じプログラムの次の送信でも使われ、誤ったパスワードは拒まれる
			smtp.setUser("usax@example.jp", "usax", "secret");
			SendMail signed = new SendMail("127.0.0.1", String.valueOf(smtp.getSmtp().getPort()), "usax@example.jp");
			signed.addTO("user@example.jp");
			signed.setSubject("認証");
			signed.setBody("本文");
			signed.setSign("usax", "wrong");
			// A rejected login surfaces from send as IOException, and the same SendMail is then
			// reused with the right password.
			assertThrows(IOException.class, signed::send);
			signed.setSign("usax", "secret");
			signed.send();
			// Counts by subject because the server still holds the three earlier copies; exactly
			// one "認証" shows that the failed attempt delivered nothing.
			int signedCount = 0;
			for(MimeMessage msg : smtp.getReceivedMessages()) {
				signedCount += "認証".equals(msg.getSubject()) ? 1 : 0;
			}
			assertEquals(1, signedCount);
		}
		finally {
			smtp.stop();
		}
	}
}
