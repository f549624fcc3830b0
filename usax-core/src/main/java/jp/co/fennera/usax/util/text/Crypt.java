/*
 * Produces hex strings. One is a SHA-1 digest of UTF-8 text; the other is the current time in hex,
 * followed by 32 hex digits from 16 random bytes and an optional suffix.
 */
package jp.co.fennera.usax.util.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import jp.co.fennera.usax.USAXException;

/**
 * ハッシュと一意な文字列の生成<br>
 */
public final class Crypt {

	private Crypt() {
	}

	/**
	 * 文字列のHash(SHA-1)を16進数の文字列で返す
	 *
	 * @param pmText 対象文字列
	 * @return ハッシュ値
	 */
	public static String toHash(String pmText) {
		try {
			// String.valueOf turns null into the text "null", so a null input hashes that text.
			// The result is 40 lowercase hex digits.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.valueOf(pmText).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new USAXException(ex, "Hash(SHA-1)の生成に失敗 - " + pmText);
		}
	}

	/**
	 * ファイル名にも使用できる一意な文字列を生成する
	 *
	 * @param pmSuffix 末尾に付加する文字列
	 * @return 時刻と乱数からなる一意な文字列
	 */
	public static String createUniquePhrase(String pmSuffix) {
		byte[] rand = new byte[16];
		try {
			SecureRandom.getInstance("SHA1PRNG").nextBytes(rand);
		} catch (Exception ex) {
			throw new USAXException(ex, "乱数の生成に失敗");
		}
		StringBuilder ret = new StringBuilder(Long.toHexString(System.currentTimeMillis()));
		ret.append(HexFormat.of().formatHex(rand));
		if (pmSuffix != null) {
			ret.append(pmSuffix);
		}
		return ret.toString();
	}
}
