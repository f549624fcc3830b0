/*
 * Turns table names, column maps and comparison types into entity objects and WHERE-filter entries
 * for the rule engine. createEntity opens a connection through DomainHandler and yields either a
 * framework entity class or a generic EntityObject, and transform copies such an entity into an
 * ActiveEntitiesView. The putFilter methods split a column map on vertical bars and send each
 * column to a FilterIF method chosen by the comparison type. Array-style types ("a_eq" and the
 * others that isArrayComparisonType recognises) spread one value over several operands through the
 * comma-splitting helpers.
 */
package jp.co.fennera.usax.rule.engine.process.util;

import java.lang.reflect.Constructor;
import java.util.List;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.ActiveEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.appl.domain.entity.impl.EntityObject;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.engine.process.run.impl.SQLCommandIF;

/**
 * Databaseのテーブルの情報や値を取得するための便利なメソッド集
 *
 */
public final class EntityUtil {

  /**
   *【実装の問題】テーブルを抽象化したオブジェクトを生成
   * <p>テーブルに対する読み込み/書き込み/更新/削除命令を含むオブジェクトを生成します
   *<p>一応、JDBCObjectIFの実装クラス名でもエンティティーを生成することもできます
   * @param pmTranID Connectionを取得するのに必要な情報(つまりTransID)
   * @param pmDBCode Connectionを取得するのに必要な情報(DataBase番号)
   * @param pmSchema テーブルが属しているスキーマ情報
   * @param pmTable テーブルのもつ本当の名前
   * @return EntityObjectIF 抽象化したテーブルのオブジェクト
   * @throws RuleException 引数の情報からJDBCコネクションを生成できない場合／またはjava.lang.Classの情報が誤っていた場合
   * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF EntityObjectIF
   */
  public static EntityObjectIF createEntity(String pmTranID, String pmDBCode, String pmSchema, String pmTable) throws RuleException {

    try {

      Class<EntityObjectIF> type = null;
      try {
        //引数のテーブル名があった場合はインスタンス化(つまりfwの実装クラスをまわす回路)
        type = (Class<EntityObjectIF>) Class.forName(pmTable);
      } catch (Throwable wr) {
        //普通にエンティティーを生成する
        return new EntityObject(DomainHandler.getConnection(pmTranID, pmDBCode), pmSchema, pmTable);
      }

      // The class path needs a public constructor taking JDBCObjectIF, and pmSchema is not passed
      // to it; a missing constructor or a failed instantiation becomes a RuleException naming
      // pmTable.
      Constructor<EntityObjectIF> temp = type.getConstructor(JDBCObjectIF.class);
      return temp.newInstance(DomainHandler.getConnection(pmTranID, pmDBCode));
    } catch (Exception ex) {
      throw new RuleException(ex, "[実装の問題]Entityをインスタンス化できませんでした - " + pmTable);
    }
  }

  /**
   *【実装の問題】ActiveEntitiesViewなどエンティティーを変換
   * <p> ただしエンティティーの変換と言いつつ、基本的にはフィルタ情報を引き渡す用途で使います
   * <p>フィルタや関数処理も含んでいた場合は、そのまま移し替えたりします
   * @param pmEntity 変換するエンティティー
   * @return ActiveEntitiesView viewInstance
   * @throws RuleException [実装の問題]ActiveEntitiesViewへの変換に失敗
   */
  public static ActiveEntitiesView transform(EntityObjectIF pmEntity) throws RuleException {
    // Null and existing views are returned unchanged, so callers get null back for null input and
    // no copy is made of a view.
    if ((pmEntity instanceof ActiveEntitiesView) || (pmEntity == null)) {
      return (ActiveEntitiesView) pmEntity;
    }
    String schema = pmEntity.getSchemaName();
    String entity = pmEntity.getDomainName();
    List<String> columns = pmEntity.getColumnNames();
    // The domain name fills both the entity and alias arguments, so every return column below is
    // qualified by that same name.
    ActiveEntitiesView view = new ActiveEntitiesView(pmEntity.getConnection(), schema, entity, entity);
    try {
      for (String key : columns) {
        // A formula column carries its expression as its value, so getObject must return a String
        // here or the cast fails and becomes the RuleException below.
        if (pmEntity.isFormula(key)) {
          view.addFormulaValue((String) pmEntity.getObject(key), key);
        } else {
          view.addReturnValue(entity, key);
        }
      }
      // The source filter is handed over as well, so the view keeps the same WHERE conditions as
      // the entity.
      view.setFilter(pmEntity.getFilter());
      return view;
    } catch (Exception ex) {
      throw new RuleException(ex, "Viewへの変換に失敗");
    }
  }

  /**
   *【実装の問題】Formulaに値付与
   * @param pmFilter 書き込むフィルタ情報
   * @param pmMap where条件に指定する列名
   * @param pmCal where条件に指定する計算式
   * @param pmType entityMap-dataの変換タイプ
   * @throws RuleException 使用できない比較条件の場合
   */
  public static void putFilterFormula(FilterIF pmFilter, String pmMap, String pmCal, String pmType) throws RuleException {
    String[] maps = null;
    // A null map becomes one null column name, which still takes the single-column path below.
    if (pmMap == null) {
      maps = new String[1];
    } else {
      // Full-width vertical bars count as separators too, so "A｜B" and "A|B" both give ["A", "B"].
      maps = pmMap.replace("｜", "|").split("\\|");
    }
    int size = maps.length;
    if (size == 1) {
      putFilterFormula(pmFilter, maps, pmCal, pmType);
    } else {
      // Several columns are written into a sub-filter made by createSubFilter rather than straight
      // into pmFilter.
      putFilterFormula(pmFilter.createSubFilter(), maps, pmCal, pmType);
    }
  }

  private static void putFilterFormula(FilterIF pmFilter, String[] pmMap, String pmCal, String pmType) throws RuleException {
    int size = pmMap.length;
    for (String tmp : pmMap) {
      // pmCal is passed as raw SQL text with no bind values; the array types turn into IN / NOT IN
      // over that text.
      if ("a_eq".equals(pmType)) {
        pmFilter.addOperat(tmp, "IN", pmCal, (Object[]) null);
      } else if ("a_ne".equals(pmType)) {
        pmFilter.addOperat(tmp, "NOT IN", pmCal, (Object[]) null);
      } else if ("a_like".equals(pmType) || "a_like%".equals(pmType) || "%a_like".equals(pmType)
              || "a_not_like".equals(pmType) || "a_not_like%".equals(pmType) || "%a_not_like".equals(pmType)) {
        String eTxt = "[実装の問題]map-formulaでは使用できない比較条件です";
        String help = "(a_like系統の比較条件は使用できません)";
        throw new RuleException(eTxt + help + " - " + pmType);
      } else if (SQLCommandIF.EQL.equals(pmType)) {
        pmFilter.addOperat(tmp, "=", pmCal, (Object[]) null);
      } else if (SQLCommandIF.NEQ.equals(pmType)) {
        pmFilter.addOperat(tmp, "<>", pmCal, (Object[]) null);
      } else if (SQLCommandIF.EQ_LIKE.equals(pmType)) {
        // Every operator other than =, <>, IN and NOT IN wraps the formula in parentheses, e.g.
        // pmCal "SELECT MAX(X) FROM T" with GTR gives operand "(SELECT MAX(X) FROM T)".
        pmFilter.addOperat(tmp, "LIKE", "(" + pmCal + ")", (Object[]) null);
      } else if (SQLCommandIF.NE_LIKE.equals(pmType)) {
        pmFilter.addOperat(tmp, "NOT LIKE", "(" + pmCal + ")", (Object[]) null);
      } else if (SQLCommandIF.EQ_FLIKE.equals(pmType) || SQLCommandIF.NE_FLIKE.equals(pmType)
              || SQLCommandIF.EQ_RLIKE.equals(pmType) || SQLCommandIF.NE_RLIKE.equals(pmType)) {
        String eTxt = "[実装の問題]map-formulaでは使用できない比較条件です";
        String help = "(曖昧検索は比較条件「like」を使用しパターン文字はformula内で付与してください)";
        throw new RuleException(eTxt + help + " - " + pmType);
      } else if (SQLCommandIF.GTR.equals(pmType)) {
        pmFilter.addOperat(tmp, ">", "(" + pmCal + ")", (Object[]) null);
      } else if (SQLCommandIF.GEQ.equals(pmType)) {
        pmFilter.addOperat(tmp, ">=", "(" + pmCal + ")", (Object[]) null);
      } else if (SQLCommandIF.LEQ.equals(pmType)) {
        pmFilter.addOperat(tmp, "<=", "(" + pmCal + ")", (Object[]) null);
      } else if (SQLCommandIF.LSS.equals(pmType)) {
        pmFilter.addOperat(tmp, "<", "(" + pmCal + ")", (Object[]) null);
      } else {
        throw new RuleException("Framework"
                + "の拡張が必要です - 対応しない条件:" + pmType);
      }
      // With two or more columns nextEntry runs after each column, the last one included.
      if (1 < size) {
        pmFilter.nextEntry();
      }
    }
  }

  /**
   *【実装の問題】Filterに値付与
   * <p>フィルタに値を書き込むときはこれを利用する
   * @param pmFilter 書き込むフィルタ情報
   * @param pmMap where条件に指定する列名
   * @param pmVal where条件に指定する値
   * @param pmType entityMap-dataの変換タイプ
   * @throws RuleException 対応しない比較条件の場合
   */
  public static void putFilterValue(FilterIF pmFilter, String pmMap, Object pmVal, String pmType) throws RuleException {
    // pmMap must not be null here, unlike putFilterFormula, which allows null.
    String[] map = pmMap.replace("｜", "|").split("\\|");
    int size = map.length;
    if (size == 1) {
      putFilterValue(pmFilter, map, pmVal, pmType);
    } else {
      putFilterValue(pmFilter.createSubFilter(), map, pmVal, pmType);
    }
  }

  private static void putFilterValue(FilterIF pmFilter, String[] pmMap, Object pmVal, String pmType) throws RuleException {
    int size = pmMap.length;

    for (int i = 0; i < size; i++) {
      //2件目以降は次のエントリーに移る
      if (i > 0) {
        pmFilter.nextEntry();
      }

      // Array types spread pmVal through toArray into several operands; the scalar types below
      // pass pmVal through as a single value.
      if ("a_eq".equals(pmType)) {
        pmFilter.addIn(pmMap[i], toArray(pmVal));
      } else if ("a_ne".equals(pmType)) {
        pmFilter.addOut(pmMap[i], toArray(pmVal));
      } else if ("a_like".equals(pmType)) {
        pmFilter.addLikes(pmMap[i], toArray(pmVal));
      } else if ("a_not_like".equals(pmType)) {
        pmFilter.notLikes(pmMap[i], toArray(pmVal));
      } else if ("a_like%".equals(pmType)) {
        pmFilter.addLLikes(pmMap[i], toArray(pmVal));
      } else if ("a_not_like%".equals(pmType)) {
        pmFilter.notLLikes(pmMap[i], toArray(pmVal));
      } else if ("%a_like".equals(pmType)) {
        pmFilter.addRLikes(pmMap[i], toArray(pmVal));
      } else if ("%a_not_like".equals(pmType)) {
        pmFilter.notRLikes(pmMap[i], toArray(pmVal));
      } else if (SQLCommandIF.EQL.equals(pmType)) {
        pmFilter.add(pmMap[i], pmVal);
      } else if (SQLCommandIF.NEQ.equals(pmType)) {
        pmFilter.not(pmMap[i], pmVal);
      } else if (SQLCommandIF.EQ_LIKE.equals(pmType)) {
        pmFilter.addLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.NE_LIKE.equals(pmType)) {
        pmFilter.notLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.EQ_FLIKE.equals(pmType)) {
        pmFilter.addLLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.NE_FLIKE.equals(pmType)) {
        pmFilter.notLLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.EQ_RLIKE.equals(pmType)) {
        pmFilter.addRLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.NE_RLIKE.equals(pmType)) {
        pmFilter.notRLike(pmMap[i], pmVal);
      } else if (SQLCommandIF.GTR.equals(pmType)) {
        pmFilter.addExcess(pmMap[i], pmVal);
      } else if (SQLCommandIF.GEQ.equals(pmType)) {
        pmFilter.addLarge(pmMap[i], pmVal);
      } else if (SQLCommandIF.LEQ.equals(pmType)) {
        pmFilter.addSmall(pmMap[i], pmVal);
      } else if (SQLCommandIF.LSS.equals(pmType)) {
        pmFilter.addDearth(pmMap[i], pmVal);
      } else {
        throw new RuleException("[実装の問題]記述間違い、またはFrameworkの拡張が必要です - 対応しない条件:" + pmType);
      }
      if (1 < size) {
        pmFilter.nextEntry();
      }
    }
  }

  /**
   *【実装の問題】[文字列]型に変換
   * <p>null,配列型,文字列,単一の順に評価されます
   * <p>つまり単一の文字列でカンマ区切りだった場合は自動的に分解されることに注意してください
   * @param pmVal 変換する変数
   * @return Object[] 文字列の配列
   * @throws RuleException 変換できないデータ型の場合
   */
  public static Object[] toStringArray(Object pmVal) throws RuleException {
    // Null gives a one-element String array whose only entry is null, not an empty array.
    if (pmVal == null) {
      return new String[1];
    }
    try {
      if (pmVal.getClass().isArray()) {
        // Arrays of primitives cannot be cast to Object[]; the ClassCastException is reported as
        // the RuleException below.
        return (Object[]) pmVal;
      } else if (pmVal instanceof String) {
        // "a, b ,c" splits and trims to ["a", "b", "c"]; String.split drops trailing empty pieces,
        // so "a,," gives ["a"].
        String[] ret = ((String) pmVal).split(",");
        //文字列の前後にあるスペースを削除
        for (int i = 0; i < ret.length; i++) {
          ret[i] = ret[i].trim();
        }
        return ret;
      } else {
        return new Object[]{pmVal};
      }
    } catch (Exception ex) {
      throw new RuleException("[実装の問題]配列に対応しないデータ型 - " + pmVal);
    }
  }

  /**
   * Works like toStringArray but does not trim pieces and throws no checked exception, so a
   * primitive array escapes as ClassCastException; putFilterValue uses it for the array comparison
   * types.
   */
  private static Object[] toArray(Object pmVal) {
    if (pmVal == null) {
      return new Object[1];
    }
    if (pmVal.getClass().isArray()) {
      return (Object[]) pmVal;
    } else if (pmVal instanceof String) {
      String tmp = (String) pmVal;
      // Only strings that contain a comma are split, so "a, b" gives ["a", " b"] with the space
      // kept, and a comma-free string is wrapped whole.
      if (tmp.contains(",")) {
        return tmp.split(",");
      }
    }
    return new Object[]{pmVal};
  }

  /**
   *【実装の問題】配列比較条件タイプかどうか
   * <p> 配列による比較条件を判別します
   * @param pmType 比較条件タイプ
   * @return boolean trueは配列型
   */
  public static boolean isArrayComparisonType(String pmType) {
    // Exactly these eight types are the ones putFilterValue handles through toArray; null or any
    // other type, scalar constants included, gives false.
    if ("a_eq".equals(pmType) || "a_ne".equals(pmType) || "a_like".equals(pmType) || "a_like%".equals(pmType)
            || "%a_like".equals(pmType) || "a_not_like".equals(pmType) || "a_not_like%".equals(pmType)
            || "%a_not_like".equals(pmType)) {
      return true;
    }
    return false;
  }

  /**
   * Private so that the class, which has only static helpers, is never instantiated.
   */
  private EntityUtil() {
  }
}
