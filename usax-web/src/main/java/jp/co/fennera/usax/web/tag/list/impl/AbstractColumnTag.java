/*
 * Gives column tags access to the ListTag that encloses them. The first lookup walks up the parent
 * tag chain and caches the match, and the row id, row and column index are then read from that
 * list. clear() drops the cache so a reused instance searches again, and createJoinKeys builds the
 * key used to compare rows.
 */
package jp.co.fennera.usax.web.tag.list.impl;

import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.web.tag.AbstractCustomTag;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;
import jp.co.fennera.usax.web.tag.list.ListTag;

/**
 * 一覧の項目要素表示の抽象 {@link javax.servlet.jsp.tagext.Tag} の実装です。<br>
 *
 */
public class AbstractColumnTag extends AbstractCustomTag
implements ListColumnIF {
	
	/** シリアルバージョンID */
	private static final long serialVersionUID = 2016L;
	
	/** 所属する一覧 */
	private ListTag _parentList;
	
	/** {@inheritDoc} */
	public ListTag getParentList() {
		// Only the nearest ListTag ancestor is taken; any tags between it and this column are
		// passed over.
		if (_parentList == null) {
			for (Tag tmp=this.getParent(); tmp!=null; tmp=tmp.getParent()) {
				if (tmp instanceof ListTag) {
					_parentList = (ListTag)tmp;
					break;
				}
			}
			// Reached only when the walk found no ListTag ancestor; the message names the concrete
			// tag class.
			if (_parentList == null) {
				String eTxt = "[実装の問題]本タグはListTagタグの要素専用タグです";
				String help = "(JSPを見直してください)";
				throw new IllegalStateException(new StringBuilder().append(eTxt).append(help).append(" - ").append(this.getClass().getName()).toString());
			}
		}
		return _parentList;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getAddress() {
		return this.getParentList().getRowId();
	}
	
	/** {@inheritDoc} */
	public int getRow() {
		return this.getParentList().getRow();
	}
	
	/** {@inheritDoc} */
	public int getCol() {
		return this.getParentList().getCol();
	}
	
	
	/**
	 * コンストラクタです。
	 */
	AbstractColumnTag() {
		this.clear();
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected void clear() {
		_parentList = null;
	}
	
	
	/**
	 * 任意のプロパティキーのデータを「|」で結合して返します。<br>
	 * 
	 * @param pmBean データBean
	 * @param pmKeys JOIN要素
	 * @return 連結データ
	 * @exception RuleException 処理に失敗した場合
	 */
	protected static String createJoinKeys(DataBeanIF pmBean, String[] pmKeys)
	throws RuleException {
		StringBuilder buff = new StringBuilder();
		for (String key : pmKeys) {
			if (key == null || key.length() == 0) {
				// スキップ
			}
			else {
				// The separator goes only between values, so keys {"a", "", " b"} with values X
				// and Y give "X|Y": the empty key is skipped and " b" is trimmed before lookup.
				if (buff.length() != 0 ) buff.append("|");
				buff.append(pmBean.getString(key.trim()));
			}
		}
		return buff.toString();
	}
}
