/*
 * Builds and runs one SQL statement from a rule definition. The constructor reads the connection
 * settings, result id, statement type, the required template and an optional list of value
 * definitions. connect() fills each {@name} tag in a trimmed copy of the template with text
 * resolved through the superclass's getKey or getVal, where arrays become comma lists. It then
 * passes the SQL through command-text and formula conversion and runs it on the connection chosen
 * by transaction and database. The result is stored in the response map under the id.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.ActiveSQLView;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.util.EntityParser;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;

/**
 * テンプレートSQL内のタグを置換して実行するコマンド
 * 
 * <pre>【定義】　＜テンプレートSQLの書き方＞
 * タグ：{@map名} をvalue定義で取得した値に置換する
 * [ { type:SQL種別（fill:エンティティ型ビュー|find|create|update|delete),
 *     id:戻り値ID
 *     database:ロジックDBの設定指定
 *     transaction:接続形態
 *     template:テンプレートSQL文字列,
 *     value:[ { map:文字列置換用の項目コード,
 *               key:KEYの運び先文字列,
 *               val:VALUEの運び先文字列,
 *               def:KEY/VALに対して使用可能なデフォルト値,
 *               escape:シングルコーテーションのエスケープ制御}, --(配列の文字列要素にはシングルコーテーションを付加して編集する|デフォルトはtrue)
 *              ], }
 * ]
 * </pre>
 */
public class SQLCustom extends AbstractSQLService {

    // 基本設定情報
    final List<Map<String, Object>> _value;
    /**
     * Transaction mode, passed with _db to DomainHandler.getConnection; the constructor does not
     * check it, so it may be null.
     */
    final String _trax;
    final String _db;
    /**
     * Key under which connect() stores the statement's result in the response map.
     */
    final String _id;
    /**
     * Statement kind; when null, connect() infers query or update from the SQL's leading keyword,
     * otherwise it is matched case-insensitively.
     */
    final String _type;
    
    // テンプレートSQL（置換は実行時のローカル変数上で行い、本体は書き換えない）
    String _template;
    
    /*
     * @see jp.co.fennera.usax.rule.engine.process.run.impl.AbstractSQLService#connect()
     */
    protected boolean connect() throws RuleException {
   
       Map<String, Object> parm = super.getParameter();
       Map<String, Object> ress = super.getResponse();
       DataBeanIF bean = super.getBean();
       String sql = _template.trim();
   
       // 各value定義の作業変数
       String map;
       String key;
       String val;
       String def;
       String escape;

       // A null value list means the template runs with its tags left in place.
       if(_value != null) for(Map<String, Object> temp : _value) {
   
          // 制御モードによる実行可否判定(Template)
          if(!RuleUtil.isAliveCommand(temp, parm, ress, bean)) continue;
          
          map = (String)temp.get("map");
          key = (String)temp.get("key");
          val = (String)temp.get("val");
          def = (String)temp.get("def");
          escape = (String)temp.get("escape");
          // Boolean.valueOf later treats only "true" in any letter case as true, so an absent
          // escape means escaping on and any other text, such as "yes", means off.
          if(escape == null) escape = "true";
          
          // 必須設定の検証
          if((map == null) || ((map = map.trim()).length() == 0)) {  
             throw new IllegalArgumentException("[実装の問題]valueの設定にはmap設定が必須です - " + temp);
          }
          // Exactly one of key and val must be non-empty; this check rejects both missing and the
          // next one rejects both present.
          if(((key == null) || ((key = key.trim()).length() == 0))
          && ((val == null) || ((val = val.trim()).length() == 0))) {
             throw new IllegalArgumentException("[実装の問題]valueの設定にはkeyまたはval設定が必須です - " + temp);
          }
          if(((key != null) && (key.length() != 0))
          && ((val != null) && (val.length() != 0))) {
             throw new IllegalArgumentException("[実装の問題]valueの設定にはkeyとval設定の内どちらか１つのみ設定できます - " + temp);
          }
          
          // Every occurrence of the tag is replaced, and a null result becomes the bare word NULL;
          // e.g. map "ids" resolving to the array {1,2} turns "IN ({@ids})" into "IN (1,2)".
          if((key != null) && (key.length() != 0)) {
             val = conversionStringByKey(Boolean.valueOf(escape), key, def);
          }
          else {
             val = conversionStringByVal(Boolean.valueOf(escape), val, def);
          }
          
          // SQL内動的文字列タグへなげこみ
          sql = sql.replace(("{@" + map + "}"), (val == null) ? "NULL" : val); 
       }

       // The validation errors above are thrown before this try and reach the caller as they are,
       // while any exception inside it, including the unknown-type error below, is wrapped in a
       // RuleException.
       try {
            JDBCObjectIF jdbc = DomainHandler.getConnection(_trax, _db);
            // These conversions run after tag replacement, so text inserted from values also
            // passes through them.
            sql = CommandUtil.conversionCommandText(parm, ress, bean, sql);
            sql = EntityParser.conversionFormulaString(jdbc, sql);
            if(_type == null) {

               // 改行を空白に置換して先頭キーワードを判定
               String tmp = sql.toUpperCase().replace("\r", " ").replace("\n", " ").trim();            
               if(tmp.startsWith("SELECT ")
               || (tmp.toUpperCase().startsWith("WITH ")
               && tmp.contains(" SELECT "))) {
                   // Queries go through select; every other statement goes through update.
                   ress.put(_id, jdbc.select(sql));
               }
               else {
                  ress.put(_id, jdbc.update(sql));
               }
            }
            else {
               switch (_type.toLowerCase()) {
               case "fill":
                  // fill stores the filled view object itself, while find stores only what find()
                  // returns.
                  EntityObjectIF data = new ActiveSQLView(jdbc, sql);
                  data.fill();       
                  ress.put(_id, data);
                  return true;
               case "find":
                  EntityObjectIF entity = new ActiveSQLView(jdbc, sql);
                  ress.put(_id, entity.find());
                  return true;
               case "create":
               // create, delete and update are not told apart; all three run through jdbc.update.
               case "delete":
               case "update":
                  // 更新処理の戻り値を格納
                  ress.put(_id, jdbc.update(sql));
                  break;
               default:
                  throw new IllegalArgumentException("[実装の問題]type属性は(fill|find|create|update|delete)を設定してください - " + _type);
               }
            }
       } catch (Exception ex) {
          throw new RuleException(ex,
                  "データの登録に失敗しました");
       }
       // Every path that does not throw reports success.
       return true;
   }
    
    /**
     * @param pmRule
     * @throws RuleException
     */
    public SQLCustom(Map<String, Object> pmRule) throws RuleException {
        super(pmRule);

        /////////////////////////////////////////////////////////////////////
        // 基本属性設定
        
        // 接続先指定
        _trax = (String)pmRule.get("transaction");
        _db = (String)pmRule.get("database");        
        _id = (String)pmRule.get("id");

        // SQL形式指定  
        _type = (String)pmRule.get("type");              

        // INIT時点でエラーチェックを済ませておく
        try { 
           // A missing or empty template, or a non-String one that causes a ClassCastException,
           // becomes an IllegalArgumentException at construction, so a bad rule fails before it is
           // run.
           _template = (String)pmRule.get("template");
           if((_template == null) || _template.length() == 0) {
              throw new IllegalArgumentException("[実装の問題]custom"
              + "の実行にはtemplate設定は必須です"); 
           }
        }
        catch(Exception ex) {
           throw new IllegalArgumentException("[実装の問題]値の定義が正しくない - " + _rule, ex);
        }
        // value is optional; the raw List cast does not check element types, so a non-Map entry
        // fails only when connect() iterates over it.
        try { _value = (List)pmRule.get("value"); }
        catch(Exception ex) { throw new IllegalArgumentException("[実装の問題]値の定義が正しくない - " + _rule, ex);}            
        
    }

    /**
     * キー参照値をSQL埋込み用の文字列に変換する
     * 
     * @param pmEscape
     * @param pmKey
     * @param pmDef
     */
    private String conversionStringByKey(boolean pmEscape, String pmKey, String pmDef) {
 
        // Returns null when getKey yields null, which connect() then writes into the SQL as NULL.
        Object val = super.getKey(pmKey, pmDef);
        if(val == null) {
           return null;
        }
        else {
           String ret;
           // For an Object array, String and Date elements are quoted and Numbers are not, while
           // any other element type throws; e.g. {"O'Neil", 5} with escaping gives 'O''Neil',5.
           if(val.getClass().isArray()) {
              StringBuilder buff = new StringBuilder();
              for(Object tmp : (Object[])val) {
                 
                 // A comma is added before every element except the first, using the buffer's
                 // length to tell them apart.
                 if(buff.length() != 0) { 
                    buff.append(",");
                 }
                 // Date elements are written using their toString text.
                 String ret1 = String.valueOf(tmp);
                 if((tmp instanceof String) || (tmp instanceof Date)) {
                    
                    // SQLとしてのエスケープ
                    if(pmEscape) {
                       ret1 = ret1.replace("'", "''");
                    }
                    buff.append("'").append(ret1).append("'");
                 }
                 else if(tmp instanceof Number) {
                    buff.append(ret1);                     
                 }
                 else {
                    throw new UnsupportedOperationException(
                    "[未対応]SQLへに埋込みに対応しない配列データが指定されました - " + tmp);
                 }
              }
              ret = buff.toString();
           }
           else {
              // A single value is not quoted, so the template must supply its own quotes; e.g.
              // "O'Neil" with escaping becomes O''Neil for a tag written as '{@name}'.
              ret = String.valueOf(val);

              // SQLとしてのエスケープ
              if(pmEscape) {
                 ret = ret.replace("'", "''");
              }
           }
           return ret;
        }
     }
    
   /**
    * 値指定をSQL埋込み用の文字列に変換する
    *     
    * @param pmEscape
    * @param pmVal
    * @param pmDef
    */
    private String conversionStringByVal(boolean pmEscape, String pmVal, String pmDef) {

       // Works like conversionStringByKey, except that the value comes from getVal.
       Object val = super.getVal(pmVal, pmDef);
       if(val == null) {
          return null;
       }
       else {
          String ret;
          if(val.getClass().isArray()) {
             StringBuilder buff = new StringBuilder();
             for(Object tmp : (Object[])val) {
                
                if(buff.length() != 0) { 
                   buff.append(",");
                }
                String ret1 = String.valueOf(tmp);
                if((tmp instanceof String) || (tmp instanceof Date)) {

                   // SQLとしてのエスケープ
                   if(pmEscape) {
                      ret1 = ret1.replace("'", "''");
                   }  
                   buff.append("'").append(ret1).append("'");
                }
                else if(tmp instanceof Number) {
                   buff.append(ret1);                     
                }
                else {
                   throw new UnsupportedOperationException(
                   "[未対応]SQLへに埋込みに対応しない配列データが指定されました - " + tmp);
                }
             }
             ret = buff.toString();
          }
          else {
             ret = String.valueOf(val);

             // SQLとしてのエスケープ
             if(pmEscape) {
                ret = ret.replace("'", "''");
             }
          }
          return ret;
       }
    }
}
