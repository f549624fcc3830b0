/*
 * String constants for the JSON definitions of SQL-oriented commands: block kinds, query-edit item
 * names, command-specific item names, and the comparison operator tokens in scalar and array
 * forms. A class picks them up by implementing the interface; DomainCtrl implements it, although
 * its own code spells its keys as literals.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

/**
 * SQL編集用処理のIF。各SQL系の処理IFでインプリメントされる固定変数群
 */
public interface SQLCommandIF {

   // json論理名用の管理。
   
   // 編集タイプ
   public static final String BLOCK_FORMULA = "formula"; 
   /**
    * Names of the edit blocks a SQL definition may contain, alongside the formula block above.
    */
   public static final String BLOCK_VALUE = "value";
   public static final String BLOCK_WHERE = "where";
   public static final String BLOCK_GROUP = "group";
   public static final String BLOCK_ORDER = "order";

   // クエリ編集用管理
   public static final String LINK = "link";
   public static final String JOIN = "join";   
   public static final String TYPE = "type";
   public static final String BASE = "base";
   public static final String MAP = "map";
   public static final String KEY = "key";   
   public static final String VAL = "val";
   public static final String DEF = "def";
   /**
    * CAL, BLOCK_FORMULA and FORMULA all hold the same text "formula", so they cannot be told apart
    * by value.
    */
   public static final String CAL = "formula";

   // コマンド特有。
   public static final String ENTITY = "entity";
   public static final String SCHEMA = "schema";
   public static final String COLUMN = "column";
   public static final String KEYS = "keys";
   public static final String SORT = "sort";
   public static final String SORT_DEC = "desc";
   public static final String SORT_ASC = "asc";
   
   // 指定値
   public static final String EQL = " eq ".trim();           // 小文字
   /**
    * trim strips the surrounding spaces, so each operator token is a bare word such as "ne" or
    * "lt".
    */
   public static final String NEQ = " ne ".trim();
   public static final String GTR = " gt ".trim();
   public static final String GEQ = " ge ".trim();   
   public static final String LEQ = " le ".trim();
   public static final String LSS = " lt ".trim();
   public static final String EQ_LIKE = " like ".trim();
   public static final String NE_LIKE = " not_like ".trim();
   /**
    * The like variants differ only by where "%" sits: "like%" and "not_like%" put it after the
    * word, "%like" and "%not_like" put it before.
    */
   public static final String EQ_FLIKE = (EQ_LIKE + "%");
   public static final String NE_FLIKE = (NE_LIKE + "%");
   public static final String EQ_RLIKE = ("%" + EQ_LIKE);
   public static final String NE_RLIKE = ("%" + NE_LIKE);

   // 配列指定
   public static final String ARRAY_EQL = "a_eq";             // =
   /**
    * The array operators are the same tokens with an "a_" prefix, and the "%" is placed as in the
    * scalar forms.
    */
   public static final String ARRAY_NEQ = "a_ne";      // !
   public static final String ARRAY_EQ_LIKE = "a_like";     // *
   public static final String ARRAY_NE_LIKE = "a_not_like";     // !
   public static final String ARRAY_EQ_FLIKE = "a_like%";    // *B
   public static final String ARRAY_NE_FLIKE = "a_not_like%";    // !B
   public static final String ARRAY_EQ_RLIKE = "%a_like";    // *E
   public static final String ARRAY_NE_RLIKE = "%a_not_like";    // !E
   
   public static final String FORMULA = "formula";
}
