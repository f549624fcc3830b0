/*
 * Converts the digits of a property between half-width and full-width, as chosen by the "format"
 * value of the rule's "number" entry. Each character passes through convertLang, and non-digits
 * are left unchanged.
 */
package jp.co.fennera.usax.rule.engine.validate.converter;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p><b>JavaBean最速実証IF 数値の変換クラス</b><br>
 * <br>
 */
public class Number extends AbstractConverter
{
	/**
	 * コンバータを実行する
	 */
	@Override
    protected void execute( String pmCode, String pmText )
	throws RuleException
	{
		// With no "number" entry the value is left untouched; otherwise the bean's current string
		// is rewritten in place.
		Map<String, String> data = super.getConf( "number" );
		if( data != null ) {
			DataBeanIF bean = super.getBean();
			bean.setString( pmCode, convert( bean.getString( pmCode ), data.get( "format" ) ) );
		}
	}

	/**
	 * リソース情報に従った変換処理を実行する
	 *
	 * @param pmText 実装する主文字列
	 * @param pmType 対象文字（"1byte":半角, "2byte":全角）
	 * @return 文字列
	 */
	private String convert( String pmText, String pmType )
	{
		String ret = null;
		// Null or empty text returns null, which execute then stores.
		if( pmText != null && pmText.length() != 0 ) {
			StringBuilder buff = new StringBuilder();
			char[] temp = pmText.toCharArray();
			// Only "1byte" and "2byte" are accepted; any other format throws
			// IllegalStateException.
			if( "1byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 0 ) );
				}
				super.log.debug( "  L number", "1byte" );
				ret = buff.toString();
			}
			else if( "2byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 1 ) );
				}
				super.log.debug( "  L number", "2byte" );
				ret = buff.toString();
			}
			else { throw new IllegalStateException( "[実装の問題]サポートしない変換型 - "+ pmType ); }
		}
		return( ret );
	}

	/**
	 * 文字の有効性を確認する
	 *
	 * @param pmChar 文字
	 * @return true:有効文字 / false:無効文字
	 */
	private static boolean hasChar( char pmChar )
	{
		boolean ret = false;
		if(	(0xff10 <= pmChar && pmChar <= 0xff19) ||	// 全角の数字
			(0x0030 <= pmChar && pmChar <= 0x0039)		// 半角の数字
		) {
			ret = true;
		}
		return( ret );
	}

	/**
	 * 全角の数字か確認する
	 *
	 * @param pmChar 文字
	 * @return true:全角文字 / false:半角文字
	 */
	private static boolean isLang( char pmChar )
	{
		boolean ret = false;
		if(	(0xff10 <= pmChar && pmChar <= 0xff19)	// 全角の0-9
		) {
			ret = true;
		}
		return( ret );
	}

	/**
	 * 数字の半角と全角を変換する
	 *
	 * @param pmChar 文字
	 * @param pmType 対象文字種別（0:half / 1:full）
	 * @return 変換後の文字
	 */
	private static char convertLang( char pmChar, int pmType )
	{
		char ret = pmChar;
		if( hasChar( pmChar ) ) {
			switch( pmType ) {
				case 0:
					if( isLang( pmChar ) ) {
						// The two digit blocks are 0xfee0 apart. For example, '７' 0xff17 becomes
						// '7' 0x37, and case 1 adds the offset back.
						ret = (char)(pmChar - (0xff10 - 0x0030));
					}
					break;
				case 1:
					if( !isLang( pmChar ) ) {
						ret = (char)(pmChar + (0xff10 - 0x0030));
					}
					break;
			}
		}
		return( ret );
	}
}
