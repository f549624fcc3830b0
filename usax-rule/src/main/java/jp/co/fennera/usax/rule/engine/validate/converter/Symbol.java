package jp.co.fennera.usax.rule.engine.validate.converter;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p><b>JavaBean最速実証IF 記号の変換クラス</b><br>
 * <br>
 */
public class Symbol extends AbstractConverter
{
	/**
	 * コンバータを実行する
	 */
	@Override
    protected void execute( String pmCode, String pmText )
	throws RuleException
	{
		// No "symbol" entry means the value is left as it is.
		Map<String, String> data = super.getConf( "symbol" );
		if( data != null ) {
			DataBeanIF bean = super.getBean();
			bean.setString( pmCode,	convert( bean.getString( pmCode ), data.get( "format" ) ) );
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
		// Null or empty text yields null; an unknown format throws only for non-empty text.
		if( pmText != null && pmText.length() != 0 ) {
			StringBuilder buff = new StringBuilder();
			char[] temp = pmText.toCharArray();
			if( "1byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 0 ) );
				}
				super.log.debug( "  L symbol", "1byte" );
				ret = buff.toString();
			}
			else if( "2byte".equals( pmType ) ) {
				for( char c : temp ) {
					buff.append( convertLang( c, 1 ) );
				}
				super.log.debug( "  L symbol", "2byte" );
				ret = buff.toString();
			}
			else { throw new IllegalStateException( "[実装の問題]サポートしない変換型 - "+ pmType ); }
		}
		return( ret );
	}

	// 変換パターン（半角, 全角）
	private final static char[][] pattern = {
		{ ' ',  0x3000 },	// 半角スペース  →  全角スペース
		{ 0x00a0,  0x3000 },	// ノーブレークスペース  →  全角スペース
		{ '!',  0xff01 },	// 半角！  →  全角！
		{ '\"',  0x201d },	// 半角”  →  全角”
		{ '#',  0xff03 },	// 半角シャープ  →  全角シャープ
		{ '$',  0xff04 },	// 半角ドル  →  全角ドル
		{ '%',  0xff05 },	// 半角パーセント  →  全角パーセント
		{ '&',  0xff06 },	// 半角アンド  →  全角アンド
		{ '(',  0xff08 },	// 半角括弧  →  全角括弧
		{ ')',  0xff09 },	// 半角括弧  →  全角括弧
		{ '=',  0xff1d },	// 半角＝  →  全角＝
		{ '|',  0xff5c },	// 半角パイプ →  全角パイプ
		{ '-',  0xff0d },	// 半角ハイフン  →  全角ハイフン
		{ '-',  0x2015 },	// 全角ダッシュ  →  半角ハイフン
		{ '-',  0x2010 },	// 全角ハイフン  →  半角ハイフン
		{ '^',  0xff3e },	// 半角ハット  →  全角ハット
		{ '`',  0x2018 },	// 半角バッククォート  →  全角クォート
		{ '{',  0xff5b },	// 半角括弧  → 全角括弧
		{ '@',  0xff20 },	// 半角アット  →  全角アット
		{ '[',  0xff3b },	// 半角括弧→  全角括弧
		{ '+',  0xff0b },	// 半角プラス  →  全角プラス
		{ '*',  0xff0a },	// 半角アスタリスク  →  全角アスタリスク
		{ '}',  0xff5d },	// 半角括弧  →  全角括弧
		{ ';',  0xff1b },	// 半角セミコロン  →  全角セミコロン
		{ ':',  0xff1a },	// 半角コロン  →  全角コロン
		{ ']',  0xff3d },	// 半角括弧  →  全角括弧
		{ '<',  0xff1c },	// 半角不等号  →  全角不等号
		{ '>',  0xff1e },	// 半角不等号  →  全角不等号
		{ '?',  0xff1f },	// 半角ハテナ（?）  →  全角ハテナ（？）
		{ '_',  0xff3f },	// 半角アンダースコア →  全角アンダースコア
		{ ',',  0xff0c },	// 半角カンマ  →  全角カンマ
		{ '.',  0xff0e },	// 半角ピリオド  →  全角ピリオド
		{ '/',  0xff0f },	// 半角スラッシュ  →  全角スラッシュ
		{ '\'',  0x2019 },	// 半角クォート  →  全角クォート

		{ '\\',  0xffe5 },	// 半角円（￥）  →  全角円（￥）
	};

	/**
	 * 記号の半角と全角を変換する。
	 *
	 * @param pmChar 文字
	 * @param pmType 対象文字種別（0:half / 1:full）
	 * @return 変換後の文字
	 */
	private static char convertLang( char pmChar, int pmType )
	{
		// Characters not in the table are returned unchanged in either direction.
		char ret = pmChar;
		if( pmType == 0 ) {
			for( char[] tmp : pattern ) {
				// The first matching row wins, so several full-width forms can map back to one
				// half-width character, but toward full width only the first row for a character
				// is ever used.
				if( tmp[1] == pmChar )	return( tmp[0] );	// 全角に一致したら返す
			}
		} else if( pmType == 1 ) {
			for( char[] tmp : pattern ) {
				if( tmp[0] == pmChar )	return( tmp[1] );	// 半角に一致したら返す
			}
		}
		return( ret );
	}
}
