package jp.co.fennera.usax.util.text;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import jp.co.fennera.usax.USAXException;

/**
* テキストの補完、結合、分解などを行うクラス
*/
public final class TextUtil
{
	/**
	* テキストを比較する<br/>
	* 文字列の前後に存在するホワイトスペースを無視し、比較する<br/>
	* ただし、文字列の途中に存在するホワイトスペースは一致するものとする
	* @param pmTxt1 比較するテキスト1
	* @param pmTxt2 比較するテキスト2
	* @return テキストが一致するかどうか(true:一致, false:不一致)
	*/
	public static boolean compare(final String pmTxt1, final String pmTxt2)
	{
		// Null is treated as empty, so compare(null, "  ") is true; String.trim strips all
		// characters up to and including space.
		String s1 = pad(pmTxt1).trim();
		String s2 = pad(pmTxt2).trim();

		return s1.equals(s2);
	}

	/**
	* 文字列を変換する
	* @param pmText 文字列
	* @param pmCode コードタイプ
	* @return 変換後のバイト型
	* @throws USAXException 変換に失敗した場合
	*/
	public static byte[] encode(final String pmText, final String pmCode) throws USAXException
	{
		byte[] tmp;
		// Charset.forName runs before the empty check, so an unknown charset name throws even for
		// empty text.
		CharsetEncoder ce = Charset.forName(pmCode).newEncoder();
		// Null or empty text yields null, not an empty array.
		if(pmText == null || pmText.length() == 0) return null;
		try
		{
			try
			{
				// エンコード結果の有効部分のみを取り出す
				ByteBuffer bb = ce.encode(CharBuffer.wrap(pmText.toCharArray()));
				// The encoder's backing array can be longer than the encoded data, so only bytes
				// up to limit are copied.
				tmp = new byte[bb.limit()];
				System.arraycopy(bb.array(), 0, tmp, 0, tmp.length);
			}
			catch(Exception ex)
			{
				// If the encoder fails, getBytes is used instead, and it substitutes unmappable
				// characters rather than failing.
				tmp = pmText.getBytes(pmCode);
			}
		}
		catch(IOException ex)
		{
			// Only an unsupported charset name from getBytes reaches this handler.
			throw new USAXException(ex, "変換に失敗しました - " + pmText + "(" + pmCode + ")");
		}

		return tmp;
	}

	/**
	* 文字列を補完する<br/>
	* @param pmText 文字列
	* @param pmPart 補完文字列
	* @param pmSize 補完する文字長
	* @return 補完された文字列
	*/
	public static String lpad(final String pmText, final String pmPart, final int pmSize)
	{
		StringBuilder tmp = new StringBuilder(pad(pmText));
		// pmPart is inserted whole, so the result can exceed pmSize, e.g. lpad("7", "ab", 4) gives
		// "abab7".
		while(tmp.length() < pmSize)
			tmp.insert(0, pmPart);

		return tmp.toString();
	}

	/**
	* 文字列を補完する<br/>
	* @param pmText 文字列
	* @param pmPart 補完文字列
	* @param pmSize 補完する文字長
	* @return 補完された文字列
	*/
	public static String rpad(final String pmText, final String pmPart, final int pmSize)
	{
		StringBuilder tmp = new StringBuilder(pad(pmText));
		// As in lpad, whole appends can overshoot pmSize, e.g. rpad("7", "ab", 4) gives "7abab".
		while(tmp.length() < pmSize)
			tmp.append(pmPart);

		return tmp.toString();
	}

	/**
	* 文字列を補正する
	* @param pmData 文字列
	* @return 補正された文字列
	*/
	public static String pad(final String pmData)
	{
		return pmData == null ? "" : pmData;
	}

	/**
	* 文字列を前方削除する<br/>
	* パラメータが見つからなくなるまで<br/>
	* パラメータをtrimする
	* @param pmText 文字列
	* @param pmPart 削除パラメータ文字列
	* @return trimされた文字列
	*/
	public static String ltrim(final String pmText, final String pmPart)
	{
		// 変数宣言
		String wt;

		// 空文字チェック
		if(pmText == null || pmText.length() == 0) return pmText;
		int len = pmPart.length();
		// An empty pmPart returns the text unchanged, since stripping it would never end.
		if(len == 0) return pmText;

		// パラメータ文字列削除
		// 左にパラメータ文字列が複数ある場合・・・
		// 　見つからなくなるまで繰り返し削除する
		wt = pmText;
		while(wt.startsWith(pmPart)) wt = wt.substring(len);
		// Repeated prefixes are all removed, e.g. ltrim("xxa", "x") gives "a".
		return wt;
	}

	/**
	* 文字列を後方削除する<br/>
	* パラメータが見つからなくなるまで<br/>
	* パラメータをtrimする
	* @param pmText 文字列
	* @param pmPart 削除パラメータ文字列
	* @return trimされた文字列
	*/
	public static String rtrim(final String pmText, final String pmPart)
	{
		// 変数宣言
		String wt;

		// 空文字チェック
		if(pmText == null || pmText.length() == 0) return pmText;
		int len = pmPart.length();
		if(len == 0) return pmText;

		// パラメータ文字列削除
		// 右にパラメータ文字列が複数ある場合・・・
		// 　見つからなくなるまで繰り返し削除する
		wt = pmText;
		while(wt.endsWith(pmPart)) wt = wt.substring(0, wt.length() - len);
		// Repeated suffixes are all removed, e.g. rtrim("axx", "x") gives "a".
		return wt;
	}

	/**
	* 文字列を前後削除する<br/>
	* パラメータが見つからなくなるまで<br/>
	* パラメータをtrimする
	* @param pmText 文字列
	* @param pmPart 削除パラメータ文字列
	* @return trimされた文字列
	*/
	public static String trim(final String pmText, final String pmPart)
	{
		// Suffixes are removed first and then prefixes, e.g. trim("xax", "x") gives "a".
		return ltrim(rtrim(pmText, pmPart), pmPart);
	}

	/**
	* 文字列結合を行う<br/>
	* nullの場合を加味して文字を結合する
	* @param pmText 文字列1
	* @param pmPart 文字列2
	* @return 結合した文字列
	*/
	public static String join(final String pmText, final String pmPart)
	{
		return pad(pmText) + pad(pmPart);
	}

	/**
	* 文字列分解を行う<br/>
	* @param pmText 文字列
	* @param pmPart 分解文字列
	* @return 分解された文字列
	*/
	public static String[] split(final String pmText, final String pmPart)
	{
		if(pmText == null || pmText.length() == 0) return new String[0];
		if(pmPart == null || pmPart.length() == 0) return new String[] { pmText };

		String part = pmPart;
		// The backslash is escaped first so the backslashes added by later replacements are not
		// doubled.
		part = part.replace("\\", "\\\\");
		part = part.replace("*", "\\*");
		part = part.replace("+", "\\+");
		part = part.replace(".", "\\.");
		part = part.replace("?", "\\?");
		part = part.replace("{", "\\{");
		part = part.replace("}", "\\}");
		part = part.replace("(", "\\(");
		part = part.replace(")", "\\)");
		part = part.replace("[", "\\[");
		part = part.replace("]", "\\]");
		part = part.replace("^", "\\^");
		part = part.replace("$", "\\$");
		part = part.replace("|", "\\|");

		// String.split drops trailing empty strings, e.g. split("a,,", ",") gives ["a"].
		return pmText.split(part);
	}

	private TextUtil()
	{
		// 処理なし
	}
}
