package jp.co.fennera.usax.util.io.mail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
* メールを送信するクラス
*/
public class SendMail
{
	/**
	* メール送信
	* @throws IOException 入出力例外
	*/
	public void send() throws IOException
	{
		MimeMultipart mime = new MimeMultipart();

		Session session = null;
		// A session per send, so each SendMail's server and authenticator are the ones used.
		if(_auth == null)
		{
			// 認証なしセッション
			session = Session.getInstance(_conf, null);
		}
		else
		{
			// 認証ありセッション
			_conf.put("mail.smtp.auth", "true");
			session = Session.getInstance(_conf, _auth);
		}

		try
		{
			// A recipient type is set only when its list is non-empty, so unused headers are not
			// written.
			MimeMessage msg = new MimeMessage(session);

			// 送信先の設定
			if(_bcc.size() > 0)
				msg.setRecipients(Message.RecipientType.BCC, _bcc.toArray(new InternetAddress[0]));
			if(_cc.size() > 0)
				msg.setRecipients(Message.RecipientType.CC, _cc.toArray(new InternetAddress[0]));
			if(_to.size() > 0)
				msg.setRecipients(Message.RecipientType.TO, _to.toArray(new InternetAddress[0]));

			// 送信元の設定
			msg.setFrom(new InternetAddress(_from));

			// タイトルの設定
			msg.setSubject(_subject, "UTF-8");

			// 送信日付の設定
			msg.setSentDate(new Date());

			// 本文の設定
			MimeBodyPart body = new MimeBodyPart();
			body.setText(_body, "UTF-8");
			mime.addBodyPart(body);

			// ファイルを添付
			if(_file != null)
			{
				// The attachment name is encoded with MimeUtility so non-ASCII file names survive
				// in the MIME header.
				FileDataSource fds = new FileDataSource(_file);

				MimeBodyPart fil = new MimeBodyPart();
				fil.setDataHandler(new DataHandler(fds));
				// base64 keeps the file's bytes: as 7bit, SMTP turns its line ends into CRLF
				fil.setHeader("Content-Transfer-Encoding", "base64");
				fil.setFileName(MimeUtility.encodeWord(fds.getName()));
				mime.addBodyPart(fil);
			}

			// 本文+ファイルの設定
			msg.setContent(mime);

			// メール送信
			Transport.send(msg);
		}
		catch(MessagingException ex)
		{
			// MessagingException is rethrown as IOException carrying only its message text.
			throw new IOException("メール送信に失敗 - " + ex.getMessage());
		}
	}

	/**
	* 添付ファイルを設定
	* @param pmFile 添付ファイル
	*/
	public void setAppended(final File pmFile)
	{
		_file = pmFile;
	}

	/**
	* 送信先のクリア
	*/
	public void clear()
	{
		// Only recipients are cleared; subject, body, attachment and credentials carry over to the
		// next send.
		_bcc.clear();
		_cc.clear();
		_to.clear();
	}

	/**
	* 送信する認証データを設定
	* @param pmUser 送信ユーザ
	* @param pmPass 送信パスワード
	*/
	public void setSign(final String pmUser, final String pmPass)
	{
		// Once set, authentication is used on every later send, because send() switches on _auth
		// being non-null.
		_auth = new ServerAuthority(pmUser, pmPass);
	}

	/**
	* Bcc先を追加
	* @param pmMail メールアドレス
	* @throws AddressException アドレス逸脱例外
	*/
	public void addBCC(final String pmMail) throws AddressException
	{
		// InternetAddress parses the address here, so a malformed address fails at add time rather
		// than at send time.
		_bcc.add(new InternetAddress(pmMail));
	}

	/**
	* Cc先を追加
	* @param pmMail メールアドレス
	* @throws AddressException アドレス逸脱例外
	*/
	public void addCC(final String pmMail) throws AddressException
	{
		_cc.add(new InternetAddress(pmMail));
	}

	/**
	* To先を追加
	* @param pmMail メールアドレス
	* @throws AddressException アドレス逸脱例外
	*/
	public void addTO(final String pmMail) throws AddressException
	{
		_to.add(new InternetAddress(pmMail));
	}

	/**
	* メールのタイトルを設定
	* @param pmText メールのタイトル
	*/
	public void setSubject(final String pmText)
	{
		_subject = pmText;
	}

	/**
	* メールの本文を設定
	* @param pmText メールの本文
	*/
	public void setBody(final String pmText)
	{
		_body = pmText;
	}

	/**
	* 設定クラス
	*/
	private final Properties _conf = new Properties();

	/**
	* Bcc先リスト
	*/
	private final List<InternetAddress> _bcc = new ArrayList<>();

	/**
	* Cc先リスト
	*/
	private final List<InternetAddress> _cc = new ArrayList<>();

	/**
	* To先リスト
	*/
	private final List<InternetAddress> _to = new ArrayList<>();

	/**
	* メールのタイトル
	*/
	private String _subject;

	/**
	* メールの本文
	*/
	private String _body;

	/**
	* 添付ファイル
	*/
	private File _file;

	/**
	* 送信元のメールアドレス
	*/
	private final String _from;

	/**
	* サーバ認証設定
	*/
	private ServerAuthority _auth;

	/**
	* 送信サーバ認証
	*/
	private class ServerAuthority extends Authenticator
	{
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			// JavaMail calls this when the SMTP server asks for credentials.
			return new PasswordAuthentication(_user, _pass);
		}

		/**
		* コンストラクタ
		* @param pmUser 送信サーバへのユーザID
		* @param pmPass 送信サーバへのパスワード
		*/
		protected ServerAuthority(final String pmUser, final String pmPass)
		{
			_user = pmUser;
			_pass = pmPass;
		}

		private final String _user;
		private final String _pass;
	}

	/**
	* コンストラクタ
	* @param pmSmtp 送信サーバ
	* @param pmPort 送信先ポート
	* @param pmFrom 送信元アドレス
	*/
	public SendMail(final String pmSmtp, final String pmPort, final String pmFrom)
	{
		// No mail.host is set through this constructor.
		this(pmSmtp, pmPort, null, pmFrom);
	}

	/**
	* コンストラクタ
	* @param pmSmtp 送信サーバ
	* @param pmPort 送信サーバポート
	* @param pmHost メールサーバ
	* @param pmFrom 送信元アドレス
	*/
	public SendMail(final String pmSmtp, final String pmPort, final String pmHost, final String pmFrom)
	{
		// SMTPサーバの設定
		if(pmSmtp == null || pmSmtp.length() == 0) _conf.put("mail.smtp.host", "127.0.0.1");
		else _conf.put("mail.smtp.host", pmSmtp);

		// SMTPポートの設定
		if(pmPort != null && pmPort.length() > 0)
			_conf.put("mail.smtp.port", pmPort);

		// メールサーバの設定
		if(pmHost != null && pmHost.length() > 0)
			_conf.put("mail.host", pmHost);

		_from = pmFrom;
	}
}
