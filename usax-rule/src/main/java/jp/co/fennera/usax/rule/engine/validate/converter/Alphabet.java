/*
 * Rewrites a property's letters between half-width and full-width and between upper and lower
 * case. The rule's "alphabet" entry chooses the mode through its "format" value. convert applies
 * the per-character helpers to each char, and characters outside the four letter ranges pass
 * through unchanged.
 */
package jp.co.fennera.usax.rule.engine.validate.converter;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p><b>JavaBean最速実証IF アルファベットの変換クラス</b><br>
 * <br>
 */
public class Alphabet extends AbstractConverter
{
	/**
	 * コンバータを実行する
	 */
	@Override
    protected void execute( String pmCode, String pmText )
	throws RuleException
	{
		// With no "alphabet" entry nothing changes. The text is read again from the bean rather
		// than taken from pmText, and the result is written back under the same code.
		Map<String, String> data = super.getConf( "alphabet" );
		if( data != null ) {
			DataBeanIF bean = super.getBean();
			bean.setString( pmCode, convert( bean.getString( pmCode ), data.get( "format" ) ) );
		}
	}

	/**
	 * リソース情報に従った変換処理を実行する
	 *
	 * @param pmText 実装する主文字列
	 * @param pmType 対象文字（"1byte":半角, "2byte":全角, "large":大文字, "small":小文字, "1byte-large", "2byte-large", "1byte-small","2byte-small":組み合わせ）
	 * @return 変換後の文字列
	 * @throws IllegalArgumentException サポートしない変換型の場合
	 */
	private String convert( String pmText, String pmType )
	{
		String ret = null;
		// Null or empty input yields null, and that null is what execute stores.
		if( pmText != null && pmText.length() != 0 ) {
			StringBuilder buff = new StringBuilder();
			char[] temp = pmText.toCharArray();
			// Any format outside the eight listed ones throws IllegalArgumentException, which is
			// not a RuleException.
			if( "1byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 0 ) );
				}
				log.debug( "  L alphabet", "1byte" );
				ret = buff.toString();
			}
			else if( "2byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 1 ) );
				}
				log.debug( "  L alphabet", "2byte" );
				ret = buff.toString();
			}
			else if( "large".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertSize( c, 0 ) );
				}
				log.debug( "  L alphabet", "large" );
				ret = buff.toString();
			}
			else if( "1byte-large".equals( pmType ) ) {
				// Width is converted first, then case. For example, 'ａ' (0xff41) becomes 'a'
				// (0x61) and then 'A' (0x41).
				for( char c : temp ) {
					buff.append( convertSize( convertLang( c, 0 ), 0 ) );
				}
				log.debug( "  L alphabet", "1byte-large" );
				ret = buff.toString();
			}
			else if( "2byte-large".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertSize( convertLang( c, 1 ), 0 ) );
				}
				log.debug( "  L alphabet", "2byte-large" );
				ret = buff.toString();
			}
			else if( "small".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertSize( c, 1 ) );
				}
				log.debug( "  L alphabet", "small" );
				ret = buff.toString();
			}
			else if( "1byte-small".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertSize( convertLang( c, 0 ), 1 ) );
				}
				log.debug( "  L alphabet", "1byte-small" );
				ret = buff.toString();
			}
			else if( "2byte-small".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertSize( convertLang( c, 1 ), 1 ) );
				}
				log.debug( "  L alphabet", "2byte-small" );
				ret = buff.toString();
			}
			else { throw new IllegalArgumentException( "[実装の問題]サポートしない変換型 - "+ pmType ); }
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
		// Only ASCII letters and full-width letters count, so digits, symbols and other letters
		// are never changed.
		if(	(0xff21 <= pmChar && pmChar <= 0xff3a) ||	// 全角のA-Z
			(0xff41 <= pmChar && pmChar <= 0xff5a) ||	// 全角のa-z
			(0x0041 <= pmChar && pmChar <= 0x005a) ||	// 半角のA-Z
			(0x0061 <= pmChar && pmChar <= 0x007a)		// 半角のa-z
		) {
			ret = true;
		}
		return( ret );
	}

	/**
	 * 全角のアルファベットか確認する
	 *
	 * @param pmChar 文字
	 * @return true:全角文字 / false:半角文字
	 */
	private static boolean isLang( char pmChar )
	{
		boolean ret = false;
		if(	(0xff21 <= pmChar && pmChar <= 0xff3a) ||	// 全角のA-Z
			(0xff41 <= pmChar && pmChar <= 0xff5a)		// 全角のa-z
		) {
			ret = true;
		}
		return( ret );
	}

	/**
	 * アルファベットの大文字と小文字を変換する
	 *
	 * @param pmChar 文字
	 * @param pmType 対象文字サイズ（0:large / 1:small）
	 * @return 変換後の文字
	 */
	private static char convertSize( char pmChar, int pmType )
	{
		char ret = pmChar;
		if( hasChar( pmChar ) ) {
			switch( pmType ) {
				case 0:
					if(	(0x0061 <= pmChar && pmChar <= 0x007a) ||	// 半角のa-z
						(0xff41 <= pmChar && pmChar <= 0xff5a)		// 全角のa-z
					) {
						// Lower and upper case are 0x20 apart in both the ASCII and the full-width
						// block. For example, full-width 'ａ' 0xff41 minus 0x20 gives 'Ａ' 0xff21.
						ret = (char)(pmChar - ('a' - 'A'));
					}
					break;
				case 1:
					if(	(0x0041 <= pmChar && pmChar <= 0x005a) ||	// 半角のA-Z
						(0xff21 <= pmChar && pmChar <= 0xff3a)		// 全角のA-Z
					) {
						ret = (char)(pmChar + ('a' - 'A'));
					}
					break;
			}
		}
		return( ret );
	}

	/**
	 * アルファベットの半角と全角を変換する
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
						// Full-width and ASCII letters are 0xfee0 apart. For example, 'Ｂ' 0xff22
						// becomes 'B' 0x42, and case 1 adds 0xfee0 to go the other way.
						ret = (char)(pmChar - (0xff21 - 0x0041));
					}
					break;
				case 1:
					if( !isLang( pmChar ) ) {
						ret = (char)(pmChar + (0xff21 - 0x0041));
					}
					break;
			}
		}
		return( ret );
	}
}
