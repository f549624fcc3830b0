/*
 * Issues and checks host-bound license codes, and sets the trial period when no matching full
 * license is stored. The command-line entry builds a code of the form prefix, bar, host name, bar,
 * semicolon. It Base64-encodes that code, stores it through SystemRegistry under LICENSE_CODE and
 * verifies it against the host name. checkLicenseCode reads the stored code back and returns true
 * only for a universal code naming the given host. Otherwise it sets a Trial on the shared
 * instance from the days since the install date held in the same registry.
 */
package jp.co.fennera.usax;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.Date;

import jp.co.fennera.usax.util.io.SystemRegistry;

/**
 * プログラムライセンスマネージャ<br>
 */
public class LicenseManager {

	/**
	 * アプリケーションの実行パラメータとライセンスコード取得／画面へ出力する<br>
	 * <br>
	 *@param args Stringの配列
	 * <blockquote>
	 *  ライセンスコード発行(有効期間<u>なし</u>)<br>
	 *  <code>java jp.co.fennera.usax.LicenseManager -l|-license 「ホスト名」</code>
	 *     <br>
	 *  ライセンスコード発行(有効期間<u>365日</u>)<br>
	 *  <code>java jp.co.fennera.usax.LicenseManager -d|-developer 「ホスト名」</code>
	 *     <br>
	 *  ホスト名確認<br>
	 *  <code>java jp.co.fennera.usax.LicenseManager -n|-net</code>
	 * </blockquote>
	 */
	public static void main(String[] args) {
		// A missing or blank first argument is mapped to "-h", which matches no case and so prints
		// the usage text.
		if(args == null || args.length == 0 || args[0].trim().length() == 0){
			args = new String[]{"-h"};
		}
		String code;
		switch(args[0].trim()) {
		// Any unknown option, including "-h", prints the usage listing.
		default:
			System.out.println("java jp.co.fennera.usax.LicenseManager");
			System.out.println(" L -d [ホスト名]");
			System.out.println("    開発ライセンスの発行(有効期限365日)");
			System.out.println("    お問合せ先：Example社　事務局 info@support.example");
			System.out.println();
			System.out.println(" L -l [ホスト名]");
			System.out.println("    有償ライセンスの発行(One License JPY 200,000)");
			System.out.println("    お問合せ先：Example社　事務局 info@support.example");
			System.out.println();
			System.out.println(" L -n");
			System.out.println("    ホスト名の確認");
			break;
		case "-license", "-l":
			if(args.length < 2) {
				System.out.println("有償ライセンスの発行");
				System.out.println("java jp.co.fennera.usax.LicenseManager -l {Host Name}");
				break;
			}
			try {
				// For host "srv01" the stored text is "UNIVERSAL_ID:|srv01|;" in Base64; the bars
				// let checkLicenseCode match the whole host name rather than part of it.
				code = "UNIVERSAL_ID:|" + args[1].trim() + "|;";
				code = Base64.getEncoder().encodeToString(code.getBytes());
				//画面へ出力
				setLicenseCode(code);
				System.out.println("------------------------------------------------------------");
				System.out.println("LICENSE:" + getLicenseCode());
				System.out.println("------------------------------------------------------------");
				System.out.println("verify:" + checkLicenseCode(args[1]));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case "-developer", "-d":
			if(args.length < 2) {
				System.out.println("開発ライセンスの発行");
				System.out.println("java jp.co.fennera.usax.LicenseManager -d {Host Name}");
				break;
			}
			try {
				// Same layout as the universal code but with the developer prefix, which
				// checkLicenseCode treats as a 365-day period rather than a full license.
				code = "DEVELOPER_ID:|" + args[1].trim() + "|;";
				code = Base64.getEncoder().encodeToString(code.getBytes());
				//画面へ出力
				setLicenseCode(code);
				System.out.println("------------------------------------------------------------");
				System.out.println("LICENSE:" + getLicenseCode());
				System.out.println("------------------------------------------------------------");
				System.out.println("verify:" + checkLicenseCode(args[1]));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case "-net", "-n":
			try {
				System.out.println(InetAddress.getLocalHost().getHostName());
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
		System.exit(0);
	}

	/**
	 * ライセンスチェックメソッド
	 * @param pmText String ライセンス認証用のコードを用意する
	 * @return boolean
	 * @throws LicenseError ライセンス認証失敗
	 * @throws IOException レジストリリファレンス取得失敗
	 */
	public static boolean checkLicenseCode(String pmText) throws Trial.LicenseError, IOException {
		String code = getLicenseCode();
		// -1 selects the 30-day trial in Trial.getInstance; only a developer code naming the host
		// raises it to 1.
		int type = -1;
		if(code != null){
			// The stored value is Base64 of the prefixed text, so it is decoded before the prefix
			// and suffix tests.
			code = new String(Base64.getDecoder().decode(code));
			if(code.startsWith("UNIVERSAL_ID:|") && code.endsWith("|;")){
				// Matching on "|host|" makes "srv" fail against a code for "srv01".
				if(code.contains("|" + pmText + "|")) {
					return true;
				}
			}else if(code.startsWith("DEVELOPER_ID:|") && code.endsWith("|;")){
				if(code.contains("|" + pmText + "|")) {
					//開発者モード
					type = 1;
				}
			}
		}
		// The Trial is worked out only while none is held, so later calls return false without
		// recounting days; if getInstance throws, nothing is stored and the next call tries again.
		if(!my.hasTrial()) {
			//インストール後の経過日数
			long day = (new Date().getTime() - getInstallDate().getTime()) / 1000 / 60 / 60 / 24;
			my.setTrial(Trial.getInstance(type, (int)day));
		}
		return false;
	}

	/**
	 * ライセンスコード(はじめはnullを返却)を返却する<br>
	 * @return String
	 */
	public static String getLicenseCode() {
		// The registry holds the Base64 text as bytes; null means no code has been registered yet.
		byte[] buff = (byte[]) SystemRegistry.getData("LICENSE_CODE");
		return buff == null ? null : new String(buff);
	}

	/**
	 * ライセンスコードを登録する
	 * @param pmText String ライセンス情報(Base64)
	 * @throws IOException universal.iniへの書き込みエラー<br>
	 */
	public static void setLicenseCode(String pmText) throws IOException{
		if(pmText == null) {
			// A null argument clears the stored code, after which getLicenseCode returns null.
			SystemRegistry.setData("LICENSE_CODE", null);
		}else {
			SystemRegistry.setData("LICENSE_CODE", pmText.getBytes());
		}
	}

	/**
	 * 初期化実行日の参照が登録されている場合はその日付<br>
	 * 取得できない場合はIOExceptionをthrowする<br>
	 *
	 * @return Date
	 * @throws IOException
	 */
	public static Date getInstallDate() throws IOException{
		//インストール日を取得する
		Date ret = (Date)SystemRegistry.getData("INITIALIZE_DATE");
		// Without a recorded install date no elapsed days can be computed, so this case is
		// reported as a damaged registry.
		if(ret == null){
			throw new IOException("レジストリファイルが壊れています(universal.iniを削除して再度ライセンス認証を行ってください)");
		}
		return ret;
	}

	/**
	 * Shared instance holding the Trial chosen by checkLicenseCode; the private constructor keeps
	 * it the only instance.
	 */
	private static final LicenseManager my = new LicenseManager();
	private LicenseManager(){
	}
	private Trial _trial;
	boolean hasTrial(){
		if(this.getTrial() != null){
			return true;
		}
		return false;
	}
	Trial getTrial(){
		return _trial;
	}
	void setTrial(Trial pmObje){
		_trial = pmObje;
	}

	/**
	 * ライセンス制御<br>
	 */
	public static final class Trial{
		/**
		 * ライセンス期間が終了したことを示す例外
		 */
		public static final class LicenseError extends IllegalStateException{
			private static final long serialVersionUID = -2020L;
			private LicenseError(){
				super("Universal Frameworkのライセンス認証を行ってください"
					+ "(お問合せ先：Example社 事務局 info@support.example)");
			}
		}
		/**
		 * モードと経過日数によってライセンス期間を決定する
		 * @param pmMode int
		 * @param pmDay int
		 * @return Trial
		 * @throws LicenseError ライセンス期間満了
		 */
		static Trial getInstance(int pmMode, int pmDay) throws LicenseError{
			// Mode 1 gets 365 days and any other mode gets 30: day 100 in mode 1 gives Trial(265),
			// while day 30 in mode -1 reaches the throw.
			switch(pmMode) {
			case 1:
				if(pmDay < 365) {
					System.out.println("[開発ライセンス]Universal Frameworkの開発ライセンス(有効期間365日) - " + pmDay + "日経過");
					return new Trial(365 - pmDay);
				}
				break;
			default:
				if(pmDay < 30){
					System.out.println("[試用期間中]Universal Frameworkのライセンスが認証されていません(試用期間30日) - " + pmDay + "日経過");
					return new Trial(30 - pmDay);
				}
				break;
			}
			// Reached only when the elapsed days are at or past the limit for the mode.
			throw new LicenseError();
		}

		/**
		 * Days left in the period at the time the Trial was made.
		 */
		private final int _days;
		int getDays(){
			return _days;
		}
		private Trial(int pmDays){
			_days = pmDays;
		}
	}

}
