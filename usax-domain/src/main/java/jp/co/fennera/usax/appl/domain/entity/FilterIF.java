package jp.co.fennera.usax.appl.domain.entity;

import java.util.List;
import java.util.Map;

/**
 * <PRE>
 * フィルター設定インターフェース
 * ドメインの操作を行うフィルター制御クラスのインターフェースクラス
 * </PRE>
 *
 */
public interface FilterIF extends Cloneable {

	/**
	 * <pre>
	 * フィルター条件から別のフィルター作成
	 * （カレント項目のロックコピー）
	 * </pre>
	 * @return サブフィルター
	 */
	public abstract FilterIF createSubFilter();

	/**
	 * <PRE>
	 * カレント項目の設定
	 * </PRE>
	 * @param name カラム名
	 */
	public abstract void setCurrent(String name);

	/**
	 * <PRE>
	 * カレント項目の設定クリア、OR条件の解除
	 * </PRE>
	 */
	public abstract void clearCurrent();

	/**
	 * <PRE>
	 * 直接入力(SQLフラグメント)フィルターの追加
	 * </PRE>
	 *
	 * @param cond 条件式
	 */
	public abstract void addDirect(String cond);

	/**
	 * <PRE>
	 * SQLオペレーター指定する条件フィルターの追加
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param type フィルター型
	 * @param operator オペレーター(IS NUMERIC 等)
	 * @param value 値(NULLのフィルタや片側限定Rangeの場合はNULLが入る)
	 */
	public abstract void addOperat(String name, String type, String operator, List<Object> value);

	/**
	 * <PRE>
	 * SQLオペレーター指定する条件フィルターの追加
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param type フィルター型
	 * @param operator オペレーター(IS NUMERIC 等)
	 * @param value 値(NULLのフィルタや片側限定Rangeの場合はNULLが入る)
	 */
	public abstract void addOperat(String name, String type, String operator, Object[] value);

	/**
	 * <PRE>
	 * 指定オペレーターの任意フィルターの追加(INだとOR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param operator オペレーター(IS NUMERIC 等)
	 * @param value 値(NULLのフィルタや片側限定Rangeの場合はNULLが入る)
	 */
	public abstract void addCustom(String name, String operator, Object value);

	/**
	 * <PRE>
	 * Not範囲フィルターの追加(INだとOR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param from 開始値
	 * @param to 終了値
	 */
	public abstract void notRange(String name, Object from, Object to);

	/**
	 * <PRE>
	 * 範囲フィルターの追加(INだとOR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param from 開始値
	 * @param to 終了値
	 */
	public abstract void addRange(String name, Object from, Object to);

	/**
	 * <PRE>
	 * 文字列変数addRLikesに対するNot後方一致(AND条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notRLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addRLikesに対するNot後方一致(AND条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notRLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addRLikesに対する後方一致(OR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addRLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addRLikesに対する後方一致(OR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addRLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addRLikeに対するNot後方一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notRLike(String name, Object value);

	/**
	 * <PRE>
	 * 後方一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addRLike(String name, Object value);

	/**
	 * <PRE>
	 * 文字列変数addLikesに対するNot前方一致(AND条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addLikesに対するNot前方一致(AND条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addLikeに対する前方一致(OR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addLikesに対する前方一致(OR条件で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addLikeに対するNot前方一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLLike(String name, Object value);

	/**
	 * <PRE>
	 * 前方一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLLike(String name, Object value);

	/**
	 * <PRE>
	 * 文字列変数addLikeに対するNot部分一致(AND検索で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addLikesに対するNot部分一致(AND検索で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addLikeに対する部分一致(OR検索で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLikes(String name, List<String> value);

	/**
	 * <PRE>
	 * 文字列変数addLikesに対する部分一致(OR検索で生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLikes(String name, Object[] value);

	/**
	 * <PRE>
	 * 文字列変数addLikeに対するNot部分一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void notLike(String name, Object value);

	/**
	 * <PRE>
	 * 部分一致
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLike(String name, Object value);

	/**
	 * <PRE>
	 * より大きい
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addExcess(String name, Object value);

	/**
	 * <PRE>
	 * 以上の
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addLarge(String name, Object value);

	/**
	 * <PRE>
	 * より小さい
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addSmall(String name, Object value);

	/**
	 * <PRE>
	 * 以下の
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addDearth(String name, Object value);

	/**
	 * <PRE>
	 * Not INフィルターの追加(OR条件として生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addOut(String name, List<Object> value);

	/**
	 * <PRE>
	 * Not INフィルターの追加(OR条件として生成)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addOut(String name, Object[] value);

	/**
	 * <PRE>
	 * INフィルターの追加(カレント項目=OR,それ以外=AND,カレント項目がNULLの場合アクティブフィルタを指定条件で追加)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addIn(String name, List<Object> value);

	/**
	 * <PRE>
	 * INフィルターの追加(カレント項目=OR,それ以外=AND,カレント項目がNULLの場合アクティブフィルタを指定条件で追加)
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void addIn(String name, Object[] value);

	/**
	 * <PRE>
	 * 否定値の追加（カレント項目=OR,それ以外=AND、カレント項目がNULLの場合アクティブフィルタを指定条件で追加、基本的に文字列変数以外用で、文字列カラムにはAddLikeを使用してください）
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void not(String name, Object value);

	/**
	 * <PRE>
	 * 値の追加（カレント項目=OR,それ以外=AND、カレント項目かNULLの場合アクティブフィルタを指定条件で追加、基本的に文字列変数以外用で、文字列カラムにはAddLikeを使用してください）
	 * </PRE>
	 *
	 * @param name カラム名
	 * @param value 値
	 */
	public abstract void add(String name, Object value);

	/**
	 * <PRE>
	 * アクティブフィルターに指定フィルター情報を追記(複数フィルター結合可能)
	 * </PRE>
	 *
	 * @param filter 引き渡しフィルター
	 */
	public abstract void add(FilterIF filter);

	/**
	 * <PRE>
	 * フィルター情報のクリア
	 * </PRE>
	 */
	public abstract void clearFilter();

	/**
	 * <PRE>
	 * AND条件で次のフィルター条件を追加
	 * </PRE>
	 */
	public abstract void nextEntry();

	/**
	 * <PRE>
	 * フィルタ内のパラメーターマップの取得
	 * </PRE>
	 *
	 * @return パラメータマップ
	 */
	public abstract Map<String, Object> getConditionMap();

	/**
	 * <PRE>
	 * フィルタ内の条件式パラメーターの取得
	 * </PRE>
	 *
	 * @return パラメータリスト
	 */
	public abstract List<Object> getParameter();

	/**
	 * <PRE>
	 * フィルタ内のGroupBy要素の取得
	 * </PRE>
	 *
	 * @return Group句オブジェクト
	 */
	public abstract GroupIF getGroup();

	/**
	 * <PRE>
	 * フィルタ内のOrderBy要素の取得
	 * </PRE>
	 *
	 * @return Order句オブジェクト
	 */
	public abstract OrderIF getOrder();

	/**
	 * <PRE>
	 * フィルタ内のWhere要素の文字列変換
	 * </PRE>
	 *
	 * @return Where句文字列
	 */
	public abstract String toWhereString();

	/**
	 * <PRE>
	 * クローンの作成
	 * </PRE>
	 *
	 * @throws CloneNotSupportedException Cloneがサポートされない場合発生
	 */
	public abstract FilterIF clone() throws CloneNotSupportedException;

	/**
	 * <PRE>
	 * フィルタのGroup句行を保持するデータ配列
	 * </PRE>
	 */
	public interface GroupIF {

		/**
		 * <PRE>
		 * フィルタ内のGroup句の取得
		 * </PRE>
		 *
		 * @return Group句行の配列データ
		 */
		public List<Map<String, String>> getGroupList();

		/**
		 * <PRE>
		 * Group句行の追加
		 * </PRE>
		 *
		 * @param column 項目名
		 * @param table テーブル名
		 */
		public void addGroup(String column, String table);

		/**
		 * <PRE>
		 * Group句行の追加
		 * </PRE>
		 *
		 * @param column 項目名
		 */
		public void addGroup(String column);

		/**
		 * <PRE>
		 * Group句行のクリア
		 * </PRE>
		 */
		public void clearGroup();

		/**
		 * <PRE>
		 * フィルタ内のGroup句の文字列変換
		 * </PRE>
		 *
		 * @return Group句文字列
		 */
		public String toGroupString();
	}

	/**
	 * <PRE>
	 * フィルタのOrderBy句行を保持するデータ配列
	 * </PRE>
	 */
	public interface OrderIF {

		/**
		 * <PRE>
		 * フィルタ内のOrderBy句の取得
		 * </PRE>
		 *
		 * @return OrderBy句行の配列データ
		 */
		public List<Map<String, String>> getOrderList();

		/**
		 * <PRE>
		 * 指定項目の降順順ソートを追加
		 * </PRE>
		 *
		 * @param column 項目名
		 * @param table テーブル名
		 */
		public void addDecOrder(String column, String table);

		/**
		 * <PRE>
		 * 指定項目の降順順ソートを追加
		 * </PRE>
		 *
		 * @param column 項目名
		 */
		public void addDecOrder(String column);

		/**
		 * <PRE>
		 * 指定項目の昇順順ソートを追加
		 * </PRE>
		 *
		 * @param column 項目名
		 * @param table テーブル名
		 */
		public void addAscOrder(String column, String table);

		/**
		 * <PRE>
		 * 指定項目の昇順順ソートを追加
		 * </PRE>
		 *
		 * @param column 項目名
		 */
		public void addAscOrder(String column);

		/**
		 * <PRE>
		 * OrderBy句行のクリア
		 * </PRE>
		 */
		public void clearOrder();

		/**
		 * <PRE>
		 * フィルタ内のOrderBy句項目の文字列変換
		 * </PRE>
		 *
		 * @return OrderBy句文字列
		 */
		public String toOrderString();
	}
}
