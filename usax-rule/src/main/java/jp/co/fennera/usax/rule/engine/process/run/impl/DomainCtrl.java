/*
 * Builds a domain object by name through DMCFactory, loads configured values into it, then
 * reflectively calls one no-argument method on it as a rule step. The constructor reads id, name,
 * connect and data from the rule map and throws when name or connect is missing or empty. execute
 * passes each data entry to mappingValue, which validates it with checkValue, resolves a value
 * from a key or a val expression, flattens arrays, converts the type and calls setObject. After
 * the call, the domain's messages reach the bean according to the rule's message or targetfields
 * setting. Only when RuleUtil.isError rejects nothing is the domain stored in the response under
 * id.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.bmc.domain.DMCFactory;
import jp.co.fennera.usax.bmc.domain.DMCIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.process.AbstractCommand;
import jp.co.fennera.usax.rule.engine.process.check.CheckIF;
import jp.co.fennera.usax.rule.engine.process.run.RunIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

/**
 * <pre>
 * ドメイン実行コマンド。
 * ドメインのインスタンス生成を行い指定されたメソッドを実行する。
 * 
 * 【定義】
 * { id:ドメイン戻り値保持ID,
 *   name:ドメイン名称,
 *   connect:実行するメソッド名,
 *   data:以下ドメインへの連動項目の編集,
 *    [ { map:DMCへの格納先項目名,
 *        key:格納項目名,
 *        val:格納文字列,
 *        def:デフォルト値, 
 *        datatype:DMCへの格納先データ型,
 *        dataformat:データフォーマット, }, ]
 * }
 * 
 * 【戻り値】
 * id:ドメイン
 * 
 * </pre>
 */
public class DomainCtrl extends AbstractCommand implements SQLCommandIF, CheckIF, RunIF {

    /**
     * Response key for the domain instance after a successful run; the constructor does not check
     * it, so it may be null.
     */
    final String _id;
    
    /**
     * Domain name given to DMCFactory.create; the constructor guarantees it is non-empty.
     */
    final String _name;
    
    /**
     * Name of the no-argument method to invoke, read from the "connect" entry.
     */
    final String _exec;
    
    // 動的変数格納先設定。
    final List<Map<String, Object>> _data;
    
    /*
     * @see jp.co.fennera.usax.rule.engine.process.run.RunIF#execute()
     */
    public boolean execute() throws RuleException {
       
        // Response map shared with later commands; it receives the domain under _id only on
        // success.
        Map<String, Object> ress = super.getResponse();
        
        // ドメインの生成
        DMCIF dmc = DMCFactory.create(_name);

        // ドメイン実行前に渡すバインドデータ
        if(_data != null) for(Map<String, Object> temp : _data) {
           // All entries are mapped before the method runs, and a bad entry throws RuleException
           // before any domain method is invoked.
           mappingValue(temp, dmc);
        }
        
        // Any exception from method lookup, the invocation or the message handling is wrapped in a
        // RuleException naming name@connect.
        try {
            
            // Domain Method の実行
            Method exe = getMethod(dmc.getClass(), _exec);
            // Called with no arguments; the returned object is judged later by RuleUtil.isError.
            Object obj = exe.invoke(dmc);

            // Domainからのメッセージを移送
            MessageIF msg = getBean().getMessage();
            MessageIF res = dmc.getMessage();
           
           // The three message routes are exclusive: with a "message" entry the fixed error
           // COM9999 is added through the parent and the domain's own messages are not copied.
           if(_rule.containsKey("message")) {
               
              // システムメッセージの利用
              super.addError("COM9999");
           }
           else if(_rule.containsKey("targetfields")) {
              
              //　メッセージとエラーをBEANのメッセージに合成
              msg.addMessage(res.toArrayMessage());
              // Messages and errors are copied separately, then the comma-separated targetfields
              // string is split so that "a,b" attaches fields a and b.
              msg.addError(res.toArrayError());
              
              // 対象フィールドの付け替え
              String tmp = (String)_rule.get("targetfields");
              super.addField(tmp.split(","));
           }
           else {

              // ドメインメッセージをそのまま格納
              msg.addAll(res);
           }
                       
           // ドメインの実行の成否判定
           // 問題有りはNG、それ以外はOK
           if(RuleUtil.isError(obj)) {
              log.debug(" L ERROR", obj);
              // Messages have already been transferred at this point, but the domain is not put
              // into the response, so later steps find nothing under _id.
              return false;
           }
           else {
              ress.put(_id, dmc);
           }
        }
        catch(Exception ex) {
            throw new RuleException(ex,
                    ("ドメインの実行に失敗しました - " + _name + "@" + _exec));
        }
        return true;
    }
    
    /**
     * @param pmRule
     * @throws RuleException
     */
    public DomainCtrl(Map<String, Object> pmRule) throws RuleException {
        // Runs first so that the inherited _rule map exists; the data error message below prints
        // it.
        super(pmRule);

        _id = (String)pmRule.get("id");
       
        _name = (String)pmRule.get("name");
        // A missing or empty name fails with IllegalArgumentException rather than RuleException,
        // stopping rule construction.
        if((_name == null) || (_name.length() == 0)) { throw new IllegalArgumentException(
        "[実装の問題]domainの実行にはname設定は必須です"); }

        _exec = (String)pmRule.get("connect");
        if((_exec == null) || (_exec.length() == 0)) { throw new IllegalArgumentException(
        "[実装の問題]domainの実行にはconduct設定は必須です"); }
        
        // 動的変数の解決は実行時に行う
        try { _data = (List)pmRule.get("data"); }
        catch(Exception ex) { throw new IllegalArgumentException("[実装の問題]値の定義が正しくない - " + _rule, ex);}
    }
       
    /**
     * @param pmConf
     * @param pmDMC
     */
    private void mappingValue(Map<String, Object> pmConf, DMCIF pmDMC) throws RuleException {
     
       // Each entry names a target item (map), exactly one source (key or val), an optional
       // default (def) and an optional datatype/dataformat pair.
       String map = (String)pmConf.get("map");
       String key = (String)pmConf.get("key");
       String val = (String)pmConf.get("val");
       String def = (String)pmConf.get("def");
       String dataType = (String)pmConf.get("datatype");
       String dataText = null;
       
       if((dataType != null) && (dataType.length() > 0)) {
          // dataformat is read only when datatype is given.
          dataText = (String)pmConf.get("dataformat");
       }
       
       // データ移送設定の検証
       checkValue(pmConf);
       
       Object tmp = null;
       // key is tried first; checkValue has already ensured that only one of key and val is set.
       if(key != null) {

          // キーから値を取得
          tmp = super.getKey(key, def);
          
          // データ型の指定がない場合、属性情報のデータ型があれば使用。
          if((dataType == null) || (dataType.length() == 0)) {
             
             // With no configured datatype, the datatype and dataformat of the attribute with the
             // same key are used when present.
             AttributeResourceIF attr = super.getBean().getAttributeResource();
             if(attr.hasAttribute(key)) {
                dataType = attr.getAttribute(key).getConf("datatype");
                if((dataType != null) && (dataType.length() > 0)) {
                   dataText = attr.getAttribute(key).getConf("dataformat");
                }
             }
          }
       }
       else if(val != null) {
          tmp = super.getVal(val, def);
       }
       
       if(tmp instanceof String) {
          // Any casing of the text NULL, such as "null" or "Null", is turned into a real null
          // before the type conversion.
          if("NULL".equals(((String)tmp).toUpperCase())) {
             tmp = null;
          }
       }

       // byte配列以外の配列はDMCに渡す前に変換する
       if((tmp != null) && tmp.getClass().isArray() && (!(tmp instanceof byte[]))) {

          // 要素数が1以外の場合はカンマ連結の文字列として格納する
          int len = Array.getLength(tmp);
          // Zero or several elements are joined; for example {1,2,3} becomes "1,2,3", and an empty
          // array becomes "".
          if(len != 1) {
             
             StringBuilder buff = new StringBuilder();
             
             // 配列の連結時はString変換とする
             if((dataType == null) || (dataType.length() == 0)
             || (!String.class.getName().equals(dataType))) {
               // Joining always produces text, so any other datatype is replaced by String and its
               // format is dropped, and the later RuleUtil.conversion then targets String.
               dataType = String.class.getName();
               dataText = null;
            }
             
             // カンマ連結
             for(int i = 0; i < len; i++) {
                
                // The comma goes only between elements, never before the first one.
                if(buff.length() != 0) {
                   buff.append(",");
                }
                buff.append(SimpleDataConverter.conversion(dataType, dataText, Array.get(tmp, i)));
             }
             tmp = buff.toString(); 
          }
          else {
             // A one-element array is unwrapped and converted with the configured datatype instead
             // of being joined.
             tmp = SimpleDataConverter.conversion(dataType, dataText, Array.get(tmp, 0));
          }
       }
       
       // データ型指定がある場合の変換
       if((dataType != null) && (dataType.length() > 0)) {

          // キーやバリューがない場合は設定してもエラーとする
          if(((key == null) || (key.length() == 0))
          && ((val == null) || (val.length() == 0))) {
             // checkValue still allows val to be the empty string, so a datatype given with val ""
             // is rejected here.
             throw new RuleException("[実装の問題]データ変換設定(dataｔype/dataformat)はkeyまたはval設定とあわせてご使用ください - " + pmConf);
          }

          // 変換（定義にそうように）
          tmp = RuleUtil.conversion(tmp, dataType, dataText);
       }
       
       // ドメインへのデータ受け渡し
       pmDMC.setObject(map, tmp);
    }
    
    /**
     * @param pmConf
     * @throws RuleException
     */
    private static void checkValue(Map<String, Object> pmConf) throws RuleException {

       // KEYとVALの排他
       String key = (String)pmConf.get("key");
       String val = (String)pmConf.get("val");
       String def = (String)pmConf.get("def");
       String map = (String)pmConf.get("map");
      
       // key/valのどちらか一方のみ指定可能
       int check = 0;
       if(key != null) check++;
       if(val != null) check++;
       // Both key and val set gives 2 and neither gives 0, and both cases fail.
       if(check != 1) {
          throw new RuleException("[実装の問題]DMCへのデータ移送はkey/valの何れか１つを指定してください - " + pmConf);
       }
      
      // The target item is required; unlike key, an empty val is not rejected here.
      if(map == null) {
         throw new RuleException("[実装の問題]更新処理においてmapの指定は必須です - " + pmConf);
      }
      else if((key != null) && (key.length() == 0)) {
         throw new RuleException("[実装の問題]keyに項目名が指定されていません - " + pmConf);
      }
      
      // defは単独指定を許可しない→key/valと連動でのみ可能とする。
      if((def != null) && (key == null)  && (val == null)) {
         throw new RuleException("[実装の問題]defはkey/valにのみ対応します - " + pmConf);
      }
   }
       
    /**
     * 指定名の引数なしメソッドを親クラスまで遡って取得する。
     * 
     * @param pmClass
     * @param pmName
     * @return
     * @throws NoSuchMethodException
     */
    private static Method getMethod(Class<?> pmClass, String pmName) throws NoSuchMethodException {
        
        // 引数なしメソッドのみを対象とする
        try {
            // Class.getMethod already returns public inherited methods; the superclass walk below
            // is a fallback for when it finds none.
            return pmClass.getMethod(pmName);
        }
        catch(NoSuchMethodException wr) {
            
            Class<?> superClass = pmClass.getSuperclass();
            // The search stops before Object, so methods declared only on Object are not looked up
            // there.
            if(Object.class.equals(superClass)) {
                throw new NoSuchMethodException(pmClass.getName() + " - " + pmName);
            }
            try {
                return getMethod(superClass, pmName);
            }
            catch(Exception ex) {
                // A failure at any higher level is reported with the class at this level.
                throw new NoSuchMethodException(pmClass.getName() + " - " + pmName);
            }
        }
    }
}
