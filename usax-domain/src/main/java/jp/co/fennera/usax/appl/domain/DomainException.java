/*
 * Defines the exception type for business-logic failures; both constructors only pass their
 * arguments up to USAXException. DomainHandler declares it on its lookup methods and constructors.
 */
package jp.co.fennera.usax.appl.domain;

import jp.co.fennera.usax.USAXException;

/**
 * 業務ロジック共通例外です...。
 * 
 * <p>"<code>jp.co.fennera.usax.appl.domain.DomainException</code>"の階層に直接格納
 *  することを推奨します。
 *
 */
public class DomainException extends USAXException
{
	// =========================================================================================
	// フィールドの総称について
	// 
	// -ログを出力するようなフィールドは"_"に置き換える
	// -getter/Setterを持つようなフィールドは"_"はつかない
	// -プロパティで設定するようなフィールド(9000:特殊ロジック分岐 /getter/Setter)は"$"に置き換える
	// -ひとつの処理で処理を終了するフィールド(一時的に保持するためのフィールド)には"@"に置き換える
	// -static定数は名前を大文字にする。
	// -子クラスに継承するのはprotectedとする
	// =========================================================================================

	/**シリアルID。 */
	private static final long serialVersionUID = 2016L;

	/** 初期化。 */
	public DomainException(final Throwable pmCore, final String pmText)
	{
		// Keeps the underlying cause attached to the message, so the original failure travels with
		// it when rethrown.
		super(pmCore, pmText);
	}

	/** 初期化。 */
	public DomainException(final String pmText)
	{
		// For failures that have no underlying cause; only the message is passed up.
		super(pmText);
	}
}
