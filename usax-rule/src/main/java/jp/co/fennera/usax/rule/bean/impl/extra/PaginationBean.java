/*
 * Holds a list of sub beans built from an entity query result and shows it one page at a time, in
 * one of two modes set by _cache. In the cache mode (_cache 1 or more) every row becomes a sub
 * bean up front, and getList returns a slice of the held list for the current page. In the soft
 * cache mode (_cache below 1, with a positive row count) reload builds beans only for the current
 * page while counting every row into _size. In soft mode, page changes and sorting run the query
 * again through the core entity of the stored entity set, via refresh and reload. Editing methods
 * work only in the cache mode.
 */
package jp.co.fennera.usax.rule.bean.impl.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF.OrderIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF.SubListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;

/**
 *
 * PaginationBean
 * リスト機能
 *
 */
public class PaginationBean extends ListBean {

	/** UID */
	private static final long serialVersionUID = -2019L;

	/** ページ数 */
	public static final String PAGE = "USAX_PAGE";

	/** 件数 */
	public static final String ROWS = "USAX_ROWS";

	/** コンストラクタ */
	public PaginationBean(
		EntitySetIF pmList,
		DataBeanIF pmHead,
		String pmSub,
		int pmRow,
		int pmFlg
	) throws RuleException {
		super(pmHead);

		// サブBeanの設定
		if (pmSub != null && pmSub.length() != 0) {
			try {
				// The class name is resolved by reflection, and any failure, including a name that
				// cannot be found, is rethrown as a RuleException.
				super.setSubClass(Class.forName(pmSub));
			} catch (Exception ex) {
				throw new RuleException("[実装の問題]" +
					"指定のイベントクラスが取得できません - " + pmSub);
			}
		}
		// Row count and mode must be set before reload, which uses them to choose between loading
		// one page and loading every row; a row count of 0 or below means no paging.
		_rows = pmRow;
		_cache = pmFlg;

		// 検索
		reload(pmList);
	}

	/** コンストラクタ */
	public PaginationBean(EntitySetIF pmList, DataBeanIF pmHead, String pmSub) throws RuleException {
		// Defaults to no page limit and the cache mode, so every row is loaded.
		this(pmList, pmHead, pmSub, -1, 1);
	}

	/** コンストラクタ */
	public PaginationBean(ListBeanIF pmList) throws RuleException {
		super(pmList.getParentBean());
		super.setSubClass(pmList.getSubClass());

		_list.addAll(pmList.getList());
		_size = pmList.getSize();
		// A PaginationBean source passes on its mode and paging state, while any other list bean
		// is taken as fully loaded and gets the cache mode.
		if (pmList instanceof PaginationBean) {
			PaginationBean tmp = (PaginationBean) pmList;
			if (tmp.isPersistent()) {
				_cache = 1;
			} else {
				_cache = 0;
			}
			_page = tmp._page;
			_rows = tmp._rows;
			_rowsMin = tmp._rowsMin;
			_rowsMax = tmp._rowsMax;
			if (tmp._entitySet != null) {
				try {
					// The new bean holds the result of clone() rather than the source's reference,
					// and a failing clone becomes a RuleException.
					_entitySet = tmp._entitySet.clone();
				} catch (Exception ex) {
					throw new RuleException(ex, "[予期しないエラー]複製に失敗しました");
				}
			}
		} else {
			_cache = 1;
		}
		_sort = pmList.getSort();
	}

	/** コンストラクタ */
	public PaginationBean(List<SubListBeanIF> pmList) throws RuleException {
		super(null);

		// クラスの設定
		if (pmList.size() != 0) {
			// The sub bean class is taken from the first element's runtime class, and an empty
			// list leaves it unset.
			super.setSubClass(pmList.get(0).getClass());
		}
		_list.addAll(pmList);
		_size = pmList.size();

		// 常にキャッシュモードになる
		_cache = 1;
	}

	// -----------------------------------------------------------------
	// プロパティ
	// -----------------------------------------------------------------

	protected EntitySetIF _entitySet;

	/** 永続化（1:キャッシュモード 0:ソフトキャッシュモード） */
	protected int _cache;

	/** ページ数（0から始まるが、０は初期化時のみ設定される） */
	protected int _page;

	/** 件数（-1:無限定） */
	protected int _rows = -1;

	/** 件数の最低最大(描写用) */
	protected int _rowsMin = -1;
	protected int _rowsMax = -1;

	/** 検索件数（listはページ毎の件数になるため） */
	protected int _size;

	/**
	* 永続化の状態を取得する
	* @return 永続化状態（true:永続化状態 false:仮想化状態）
	*/
	public boolean isPersistent() {
		// Any value of 1 or more counts as the cache mode, not just 1.
		return (1 <= _cache);
	}

	/**
	* 全件数を取得する
	* @return 全件数
	*/
	@Override
	public int getSize() {
		if (this.isPersistent()) {
			return _list.size();
		} else {
			// In soft mode _list holds only the current page, so the total counted by reload is
			// returned.
			return _size;
		}
	}

	// -----------------------------------------------------------------
	// Bean操作
	// -----------------------------------------------------------------

	/**
	* 全てのサブBeanを取得する(大量データが発生する可能性があるため利用注意）
	* @return サブBeanリスト
	*/
	public List<SubListBeanIF> getListAll() throws RuleException {
		if (this.isPersistent()) {
			return super.getList();
		}

		List<SubListBeanIF> ret = new ArrayList<SubListBeanIF>();
		try {
			// Only one page is held in soft mode, so the core entity's query is run again and
			// every row becomes a sub bean; unlike reload, list_init and saved are not called on
			// these beans.
			EntityObjectIF obj = _entitySet.getCoreEntity();
			try (EntitySetIF set = obj.find()) {
				while (set.next()) {
					SubListBeanIF sub = createSubBean();
					sub.putAll(set.get().toPersistence());
					ret.add(sub);
				}
			}
		} catch (Exception ex) {
			throw new RuleException(ex, "再検索に失敗しました");
		}
		return ret;
	}

	/**
	* サブBeanのリストを取得する
	* @return サブBeanリスト
	*/
	@Override
	public List<SubListBeanIF> getList() {
		if (this.isPersistent()) {
			List<SubListBeanIF> list = super.getList();
			int size = this.getSize();
			// Slicing applies only with a positive page size smaller than the total, and otherwise
			// the whole list is returned.
			if (0 < _rows && _rows < size) {
				int idx = _rows * (_page - 1);
				int end = idx + _rows;
				// A page past the end is pulled back to the last page and stored. Example: rows
				// 10, size 25, page 4 gives idx 30, so the page becomes 3, idx becomes 20 and end
				// is clamped to 25, which returns items 20 to 24.
				if (size <= idx) {
					_page = this.getLastPage();
					idx = _rows * (_page - 1);
				}
				if (size <= end) {
					end = this.getSize();
				} else {
					end = idx + _rows;
				}
				return list.subList(idx, end);
			}
			return list;
		}
		return super.getList();
	}

	/**
	* 特定のサブBeanを取得する
	* @param pmNo サブBeanのインデックス
	* @return サブBean
	*/
	@Override
	public SubListBeanIF get(int pmNo) throws RuleException {
		if (this.isPersistent()) {
			return super.get(pmNo);
		}

		// データ存在チェック
		int idx = (this.getPage() - 1) * this.getRows();
		int end = idx + this.getRows() - 1;
		if (this.getSize() <= end) {
			end = this.getSize() - 1;
		}

		// ページ切替
		if (pmNo < idx) {
			// floorDiv rounds negative indexes down, so -5 with rows 10 gives page 0 and is
			// rejected below instead of mapping to page 1.
			int page = Math.floorDiv(pmNo, this.getRows()) + 1;
			// A negative index has no page to go to, so it is rejected.
			if (page <= 0) {
				throw new RuleException("[実装の問題]" +
					"リストのインデックス指定が正しくありません - " + pmNo);
			}
			this.changePage(page);
		} else if (end < pmNo) {
			// An index past the current page moves to its own page, so 23 with rows 10 goes to
			// page 3, while an index at or past the total is rejected.
			int page = pmNo / this.getRows() + 1;
			if (this.getSize() <= pmNo) {
				throw new RuleException("[実装の問題]" +
					"リストのインデックス指定が正しくありません - " + pmNo);
			}
			this.changePage(page);
		}

		// インデックス決定
		int no = pmNo % _rows;

		// インデックスが該当するサブBeanデータを返却する
		return _list.get(no);
	}

	/**
	* 特定のサブBeanを削除する
	* @param pmNo サブBeanのインデックス
	* @return 削除されるサブBean
	*/
	@Override
	public SubListBeanIF del(int pmNo) throws RuleException {
		// In soft mode edits throw the unchecked UnsupportedOperationException, not RuleException.
		if (!this.isPersistent()) {
			throw new UnsupportedOperationException("[実装の問題]" +
				"削除は永続化モードでのみ使用できます");
		}
		return super.del(pmNo);
	}

	/**
	* 特定のサブBeanを設定する(上書される要素が存在する場合削除される）
	* @param pmBean サブBean
	* @param pmNo インデックス
	*/
	@Override
	public void set(SubListBeanIF pmBean, int pmNo) throws RuleException {
		if (!this.isPersistent()) {
			throw new UnsupportedOperationException("[実装の問題]" +
				"設定は永続化モードでのみ使用できます");
		}
		super.set(pmBean, pmNo);
	}

	/**
	* サブBeanを追加する
	* @param pmBean 追加するBean
	*/
	@Override
	public void add(SubListBeanIF pmBean) throws RuleException {
		if (!this.isPersistent()) {
			throw new UnsupportedOperationException("[実装の問題]" +
				"追加は永続化モードでのみ使用できます");
		}
		super.add(pmBean);
	}

	/**
	* リストのBeanを一括追加する
	* @param pmBean 追加するリスト
	*/
	@Override
	public void addAll(List<SubListBeanIF> pmBean) throws RuleException {
		if (!this.isPersistent()) {
			throw new UnsupportedOperationException("[実装の問題]" +
				"追加は永続化モードでのみ使用できます");
		}
		super.addAll(pmBean);
	}

	/**
	* 変数をクリアする
	*/
	@Override
	public void clear() throws RuleException {
		// Resets to the cache mode with no page limit, on page 1, before the parent clears the
		// list.
		_page = 1;
		_rows = -1;
		_size = 0;
		_entitySet = null;
		_cache = 1;

		// 親側の実装
		super.clear();
	}

	/**
	* ソートを実行する
	* @param pmKeys ソートKey
	*/
	@Override
	public void sort(String[] pmKeys) throws RuleException {
		if (pmKeys == null || pmKeys.length == 0) {
			return;
		}

		if (!this.isPersistent()) {
			// In soft mode the keys are normalised in place, which changes the caller's array:
			// each key is trimmed and given a lowercase ' dec' or ' asc' suffix, ' desc' becomes '
			// dec', and a key with no suffix means ascending. Example: 'name DESC' becomes 'name
			// dec' and adds a descending order on name.
			EntityObjectIF entity = _entitySet.getCoreEntity();
			FilterIF filter = entity.getFilter();
			OrderIF order = filter.getOrder();
			StringBuilder sort = new StringBuilder();
			// Earlier orders are cleared so that only the given keys apply.
			order.clearOrder();
			for (int i = 0; i < pmKeys.length; i++) {
				pmKeys[i] = pmKeys[i].trim();
				String tmp = pmKeys[i].toLowerCase();
				if (tmp.endsWith(" desc")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " desc".length()) + " dec";
					order.addDecOrder(pmKeys[i].substring(0, pmKeys[i].length() - " dec".length()).trim());
				} else if (tmp.endsWith(" dec")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " dec".length()) + " dec";
					order.addDecOrder(pmKeys[i].substring(0, pmKeys[i].length() - " dec".length()).trim());
				} else if (tmp.endsWith(" asc")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " asc".length()) + " asc";
					order.addAscOrder(pmKeys[i].substring(0, pmKeys[i].length() - " asc".length()).trim());
				} else {
					pmKeys[i] = pmKeys[i] + " asc";
					order.addAscOrder(pmKeys[i].substring(0, pmKeys[i].length() - " asc".length()).trim());
				}
				if (0 < sort.length()) {
					sort.append(",");
				}
				sort.append(pmKeys[i]);
			}
			_sort = sort.toString();
			// refresh runs the query again with the new order, and reload then rebuilds _sort from
			// the filter's order list.
			this.refresh();
		} else {
			super.sort(pmKeys);
		}

		// ソート時にページ実行時１ページ目へ自動移動を行う
		this.changePage(1);
	}

	// -----------------------------------------------------------------
	// ページング
	// -----------------------------------------------------------------

	/**
	* 最終ページ数を取得する
	* @return 最終ページ数
	*/
	public int getLastPage() {
		// A page size of 0 or below means a single page.
		if (_rows <= 0) {
			return 1;
		}
		int size = this.getSize();
		// Ceiling division: size 25 with rows 10 gives 2, plus 1 for the remainder, so 3; size 0
		// gives 0.
		int page = size / _rows;
		if (size % _rows != 0) {
			page++;
		}
		return page;
	}

	/**
	* 現在のページ数を取得する
	* @return 現在のページ数
	*/
	public int getPage() {
		return _page;
	}

	/**
	* 現在の設定件数を取得する
	* @return 現在の件数
	*/
	public int getRows() {
		return _rows;
	}

	/**
	* ページ切り替えを行う
	*/
	public void changePage(int pmPage) throws RuleException {
		// 指定ページが存在しない場合は、存在するページ数に変更する
		if (0 < pmPage) {
			// The page is clamped to the range from 1 to the last page; with an empty list and a
			// positive page size the last page is 0, so _page becomes 0.
			int last = this.getLastPage();
			if (pmPage < last) {
				_page = pmPage;
			} else {
				_page = last;
			}
		} else {
			_page = 1;
		}

		// Only soft mode holds a single page, so only it queries again, while the cache mode
		// slices in getList.
		if (!this.isPersistent()) {
			// 別ページ動作時には再リロードを行う
			this.refresh();
		}
	}

	/**
	* 件数変更を行う
	* @param pmRow 変更する件数
	*/
	public void changeRows(int pmRow) throws RuleException {
		// A new page size resets to page 1 only when it differs from the current one.
		if (_rows != pmRow) {
			_rows = pmRow;
			this.changePage(1);
		}
	}

	/**
	* 最低表示件数を設定する
	* @param pmRow 表示件数
	*/
	public void setMinRows(int pmRow) {
		_rowsMin = pmRow;
	}

	/**
	* 最低表示件数を取得する
	* @return 表示件数
	*/
	public int getMinRows() {
		return _rowsMin;
	}

	/**
	* 最大表示件数を設定する
	* @param pmRow 表示件数
	*/
	public void setMaxRows(int pmRow) {
		_rowsMax = pmRow;
	}

	/**
	* 最大表示件数を取得する
	* @return 表示件数
	*/
	public int getMaxRows() {
		return _rowsMax;
	}

	/**
	* リロードを行う
	* @param pmList データ
	* @param pmPage ページNo
	*/
	public void reload(EntitySetIF pmList, int pmPage) throws RuleException {
		// The page is stored first because reload uses it to choose which rows to build.
		_page = pmPage;
		this.reload(pmList);
	}

	/**
	* リロードを行う
	* @param pmSet データ
	*/
	public void reload(EntitySetIF pmSet) throws RuleException {
		// try-with-resources closes the given set when reload ends, including the set kept in
		// _entitySet.
		try (EntitySetIF set = pmSet) {
			// The parent's clear is called, not this class's, so page size, mode and page survive
			// the reload.
			super.clear();
			_size = 0;

			// 独自実装で実際に有効となるブロックを抽出する
			if (0 < _rows && 1 > _cache) {
				if (_page == 0) {
					_page = 1;
				}
				_entitySet = pmSet;

				// ページ数に応じたリストを作成する
				_list.clear();
				// Every row is read to count the total, but beans are built only for rows in [idx,
				// end). Example: rows 10 on page 2 builds rows 10 to 19 and tags each with its
				// absolute index in DATA_ROW_INDEX.
				int idx = (_page - 1) * _rows;
				int end = idx + _rows;
				while (pmSet.next()) {
					if (idx <= _size && _size < end) {
						SubListBeanIF sub = super.createSubBean();
						sub.list_init(this);
						sub.putAll(pmSet.get().toPersistence());
						sub.saved();
						_list.add(sub);
						sub.setInteger("DATA_ROW_INDEX", _size);
					}
					_size++;
				}

				// ページが指定ページよりも少ない場合、リロードを行う
				int last = this.getLastPage();
				// If the requested page lies past the data, the last page is stored and the core
				// entity is queried again; last is 0 only when there are no rows, and then no
				// retry is made.
				if (last != 0 && last < _page) {
					_page = last;
					reload(pmSet.getCoreEntity().find());
				}
			} else {
				// In the cache mode every row becomes a bean, placed at its index through the
				// parent's set.
				_entitySet = pmSet;
				// データからBeanを作成する
				while (pmSet.next()) {
					SubListBeanIF sub = super.createSubBean();
					sub.list_init(this);
					sub.putAll(pmSet.get().toPersistence());
					sub.saved();
					super.set(sub, _size);
					_size++;
				}

				// ページが指定ページよりも少ない場合調整を行う
				int last = this.getLastPage();
				// With rows -1 the last page is 1, so any larger page falls back to 1, and page 0
				// becomes 1 once a row exists; an empty result with a positive page size gives
				// last 0 and sets the page to 0.
				if (last < _page) {
					_page = last;
				} else if (_page <= 0 && 1 <= _size) {
					_page = 1;
				}
			}

			// ソート順の取得
			OrderIF order = pmSet.getCoreEntity().getFilter().getOrder();
			// _sort is rebuilt from the filter's order list as comma-separated 'CURRENT.COLUMN
			// SORT' entries, with the CURRENT prefix only when that key is present.
			StringBuilder sortKeys = new StringBuilder();
			for (Map<String, String> conf : order.getOrderList()) {
				if (0 < sortKeys.length()) {
					sortKeys.append(",");
				}
				if (conf.containsKey("CURRENT")) {
					// 検索時の対象カラム
					sortKeys.append(conf.get("CURRENT"));
					sortKeys.append(".");
				}
				sortKeys.append(conf.get("COLUMN"));
				sortKeys.append(" ");
				sortKeys.append(conf.get("SORT"));
			}
			_sort = sortKeys.toString();
		} catch (Exception ex) {
			// Any failure, including a failed read or a sub bean that cannot be created, is
			// reported with the sub bean class name.
			throw new RuleException(ex, "[実装の問題]" +
				"指定のサブBeanの生成に失敗しました - " + _subClass.getName());
		}
	}

	/**
	* 再検索を行う
	*/
	public void refresh() throws RuleException {
		try {
			if (_entitySet != null) {
				// The core entity is reconnected and queried again, and reload replaces the held
				// rows and _entitySet with the result; with no stored entity set nothing happens.
				EntityObjectIF entity = _entitySet.getCoreEntity();
				entity.reconnection();
				this.reload(entity.find());
			}
		} catch (Exception ex) {
			throw new RuleException(ex, "再検索に失敗");
		}
	}

	/**
	* 永続化モードへ変換する
	*/
	public void toPersistence() throws RuleException {
		if (this.isPersistent()) {
			return;
		}
		// The mode is switched before refresh so that reload takes the branch that loads every
		// row.
		_cache = 1;
		this.refresh();
	}

	/**
	* 複製を行う
	*/
	@Override
	public PaginationBean clone() throws CloneNotSupportedException {
		PaginationBean ret = (PaginationBean) super.clone();
		try {
			if (_entitySet != null) {
				// The copy gets _entitySet.clone() instead of the field's reference, and a failure
				// is reported as CloneNotSupportedException.
				ret._entitySet = _entitySet.clone();
			}
		} catch (Exception ex) {
			throw new CloneNotSupportedException("[予期しないエラー]複製に失敗しました");
		}
		return ret;
	}

	/**
	* 内部ソートを行う
	*/
	@Override
	protected void reSort(String[] pmKeys) throws RuleException {
		if (pmKeys == null || pmKeys.length == 0) {
			return;
		}

		if (this.isPersistent()) {
			// xxxx.yyyy 形式をDatabeanのAS名に変更する
			for (int i = 0; i < pmKeys.length; i++) {
				// In the cache mode a qualified key such as 'a.b' is cut to the part after the
				// last dot, 'b'.
				if (pmKeys[i].contains(".")) {
					pmKeys[i] = pmKeys[i].substring(pmKeys[i].lastIndexOf(".") + 1);
				}
			}

			// 親側の実装
			super.reSort(pmKeys);
		} else {
			// In soft mode keys are taken as already ending in ' dec' or ' asc', as sort produces
			// them: ' dec' sets a descending order, and any other key loses its last four
			// characters to give an ascending one.
			EntityObjectIF entity = _entitySet.getCoreEntity();
			FilterIF filter = entity.getFilter();

			// 以前の設定をクリアする
			OrderIF order = filter.getOrder();
			order.clearOrder();

			// 順序を設定する
			for (String pmKey : pmKeys) {
				if (pmKey.endsWith(" dec")) {
					order.addDecOrder(pmKey.substring(0, pmKey.length() - " dec".length()).trim());
				} else {
					order.addAscOrder(pmKey.substring(0, pmKey.length() - " asc".length()).trim());
				}
			}

			// 再検索を行う
			this.refresh();
		}

		// ソート時にページ実行時１ページ目へ自動移動を行う
		this.changePage(1);
	}
}
