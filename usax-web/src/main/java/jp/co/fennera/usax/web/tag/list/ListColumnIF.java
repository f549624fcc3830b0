package jp.co.fennera.usax.web.tag.list;

/**
 * 表の列を表すタグで実現されるインターフェース
 * 各列タグはインターフェースを実現して行番号、列番号、親のリストタグを取得できなければならない。
 */
public interface ListColumnIF {
	/**
	 * 列タグのリクエストで利用するリクエストキーを取得します。
	 * @return このタグを操作するためのリクエストキー
	 */
	public String getAddress();
	
	/**
	 * @return 行番号
	 */
	public int getRow();
	
	/**
	 * @return 列番号
	 */
	public int getCol();
	
	/**
	 * @return 親のリストタグ
	 */
	public ListTag getParentList();
}
