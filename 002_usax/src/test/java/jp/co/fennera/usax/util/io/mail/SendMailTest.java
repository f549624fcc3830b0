package jp.co.fennera.usax.util.io.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
 * C8 添付ファイル付きメールの送信(ローカルの SMTP サーバへ)
 */
class SendMailTest {

	@Test
	void sendsWithAttachment(@TempDir Path pmDir) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		try {
			File file = Files.writeString(pmDir.resolve("明細.csv"), "a,b\n1,2\n").toFile();

			SendMail mail = new SendMail("127.0.0.1", String.valueOf(smtp.getSmtp().getPort()), "usax@example.jp");
			mail.addTO("user@example.jp");
			mail.setSubject("ご注文の明細");
			mail.setBody("明細を添付します。");
			mail.setAppended(file);
			mail.send();

			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("ご注文の明細", got[0].getSubject());
			assertEquals("user@example.jp", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
			MimeMultipart parts = (MimeMultipart)got[0].getContent();
			assertEquals("明細を添付します。", parts.getBodyPart(0).getContent());
			assertEquals("明細.csv", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
			assertEquals("a,b\n1,2\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		finally {
			smtp.stop();
		}
	}
}
