/*
 * Builds and caches rule-definition controller objects from XML ".rule" files located through
 * FileRepository. The public static get methods route to one shared instance, whose getResource
 * turns an attribute and locale into a file name and a cache key. On a cache miss it merges the
 * common Rule data with per-class rule files along a class's framework superclass chain. It then
 * creates the class named by the merged "controller" entry through its (Map, String) constructor.
 * load parses each file and its imports, and RuleResourceParser turns the XML elements into nested
 * maps and lists. Results stay in _cache, keyed by name, until clear empties it.
 */
package jp.co.fennera.usax.rule.bean.resource;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ルール定義管理クラスを構築するのファクトリ
 *
 */
public final class RuleResourceFactory {

	//--------------------------------------------------------------------------
	//	API実装
	//--------------------------------------------------------------------------
    /**
     * ルール定義管理クラスを構築
     * @param pmAttribute ルール定義fullyQualifiedName
     * (格納ディレクトリからファイルを参照する際には「/」で区切ります)
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    public static RuleResourceIF get (String pmAttribute,
    		String pmLanguage, String pmCountry) throws RuleException {
        // getResource resolves a null or empty attribute to COMMON_RULE under the configured
        // resource directory.
        return instance.getResource(pmAttribute, pmLanguage, pmCountry);
    }
    /**
     * ルール定義管理クラスを構築
     * @param pmAttribute ルール定義fullyQualifiedName
     * (格納ディレクトリからファイルを参照する際には「/」で区切ります)
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    public static RuleResourceIF get (String pmAttribute) throws RuleException {
    	// The user's language and country pick the localized rule file; with no user, only the
    	// unlocalized file is used.
    	UserInfo user = UserInfo.getUserInfo();
    	if (user == null)
    		return get(pmAttribute, null, null);
    	else
    		return get(pmAttribute, user.getLanguage(), user.getCountry());
    }
    /**
     * ルール定義管理クラスを構築
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    public static RuleResourceIF get () throws RuleException {
        // An empty attribute makes getResource use the common Rule file under the configured
        // resource directory.
        return get("");
    }
    /**
     * ルール定義管理クラスを構築
     * @param pmFile ルール定義ファイル
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    public static RuleResourceIF get (InputStream pmFile) throws RuleException {
        // Stream-based results are never cached and are named "unknown", so each call parses the
        // stream again.
        return instance.getResource(pmFile);
    }
	//--------------------------------------------------------------------------
	//	API実装
	//--------------------------------------------------------------------------
    public static void clear () {
        // After this, the next get for any name reloads and rebuilds the controller from the rule
        // files.
        instance.clearCache();
    }

    //--------------------------------------------------------------------------
	//	シングルトン・インスタンス
	//--------------------------------------------------------------------------
    private static final RuleResourceFactory instance = new RuleResourceFactory();
    /**
     * コンストラクタ(シングルトン)
     */
    private RuleResourceFactory () {
    }

	//--------------------------------------------------------------------------
	//	メイン API実装
	//--------------------------------------------------------------------------
    /**
     * ルール定義管理クラスを取得
     * @param pmAttribute ルール定義ファイル
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    private RuleResourceIF getResource (String pmAttribute, String pmLanguage, String pmCountry) throws RuleException {

        //	ルール定義ファイル識別(パス含む)を形成
        String file;
        // For example, a setting of "conf" gives "conf/Rule", and a missing setting gives "/Rule".
        if (pmAttribute == null || pmAttribute. length() == 0) {
            //	属性未設定の場合、デフォルトパス＋COMMON_RULE
            try {
                // A failure while reading this setting is wrapped at the catch below as a
                // RuleException.
                String setting = ResourceFactory.get().get("settings.directory.resource");
                if (setting == null)
                    setting = "/";
                else if (!setting.endsWith("/"))
                    setting += "/";
                file = setting + RuleResourceIF.COMMON_RULE;
            } catch (Exception ex) {
                throw new RuleException(ex, "common.propertiesの読込みに失敗");
            }
        } else {
            //	属性設定の場合は設定値をそのまま
            file = pmAttribute;
        }
        // The cache key adds the locale suffix: "a.b.C" with "ja" and "JP" gives "a.b.C_ja_JP". A
        // country without a language adds nothing.
        String name = file;
        if (pmLanguage != null && pmCountry != null)
        	name += "_" + pmLanguage + "_" + pmCountry;
        else if (pmLanguage != null)
        	name += "_" + pmLanguage;

        // Double-checked lookup: the second test inside the lock keeps two threads from building
        // the same entry twice.
        if (!_cache. containsKey(name)) {
	        synchronized (_cache) {
	            if (!_cache. containsKey(name)) {
	
	        		// conf collects data in order: first the common rule data, then the class
	        		// files from most general to most specific. Each putAll overwrites earlier
	        		// keys with the same name.
	        		Map<String, Object> conf = new DataMap.SynchronizeDataMap();
	
	                //	ルール定義ファイルロード
	                Map<String, ?> data = null;
	                // The common file falls back by locale: "conf/Rule" with ja/JP tries
	                // conf/Rule_ja_JP, then conf/Rule_ja, then conf/Rule.
	                if (file.endsWith("/" + RuleResourceIF.COMMON_RULE)) {
	                	if (pmLanguage != null && pmCountry != null)
	                		data = load(file + "_" + pmLanguage + "_" + pmCountry);
	                	if (data == null && pmLanguage != null)
	                		data = load(file + "_" + pmLanguage);
	            		if (data == null)
	            			data = load(file);
	
	                } else {
	                	// For a class-based attribute, the recursive call builds or fetches the
	                	// cached common resource for the same locale. The same thread already
	                	// holds the _cache lock, so re-entering it does not block. Its rules
	                	// become the base that the class files override.
	                	RuleResourceIF global = getResource(null, pmLanguage, pmCountry);
	                	if (global != null)
	                		data = global.getRuleAll();
	                }
	                // Reached when neither the common file nor the common resource yielded any
	                // data.
	                if (data == null)
	                	throw new RuleException("[設定の問題]ルール定義が見つかりません - " + RuleResourceIF.COMMON_RULE);
	                conf.putAll(data);
	
	                //	ルール定義管理クラス名取得
	                String cont;
	
	                // Holds the named class followed by its framework superclasses, nearest first;
	                // it stays empty for the common rule.
	                List<Class<?>> classEx = new ArrayList<Class<?>>();
	                if (!file.endsWith("/" + RuleResourceIF.COMMON_RULE)) {
	
	                    // ベース定義ファイル構築
	                    Class<?> clazz;
	                    try {
	                        // A class-based attribute must be a loadable fully qualified class
	                        // name.
	                        clazz = Class.forName(file);
	                        classEx.add(clazz);
	                    } catch (ClassNotFoundException ex) {
	                        //	クラスが無い場合はエラー
	                        throw new RuleException(ex, "[実装の問題]指定のクラスが存在しない - "+file+"(ルール定義のcontrollerを要確認)");
	                    }
	                    // Walks up while the superclass's package starts with the package of
	                    // USAXAnnotations (jp.co.fennera.usax). For example, app.X extends
	                    // jp.co.fennera.usax.B extends jp.co.fennera.usax.A gives [X, B, A]. The
	                    // walk stops at the first superclass outside that prefix.
	                    while ((clazz = (Class<?>)clazz.getSuperclass()). getPackage().getName(). startsWith(USAXAnnotations. class. getPackage().getName()))
	                        classEx.add(clazz);
	                }
	
	                data = null;
	                // Iterates from the end of the list, A then B then X, so the more specific
	                // class's rule file overrides the entries of its superclasses.
	                for (int ret = classEx.size(); 0 <= --ret;) {
	                    Class<?> clazz = classEx.get(ret);
	                    // UnSupportedAttribute付き場合、処理しない
	                    if (clazz.getAnnotation(USAXAnnotations.UnSupportedAttribute. class) != null)
	                        continue;
	                    // Each class's rule file is found by its own class name, so "a.b.C" maps
	                    // to a/b/C.rule with the same locale fallback as above.
	                    file = clazz.getName();
	
	                	// data is reset for each class, so every class in the loop loads its
	                	// own file.
	                	data = null;
	                	if (pmLanguage != null && pmCountry != null)
	                		data = load(file + "_" + pmLanguage + "_" + pmCountry);
	                	if (data == null && pmLanguage != null)
	                		data = load(file + "_" + pmLanguage);
	            		if (data == null)
	            			data = load(file);
	
	                    if (data == null)
	                    	throw new RuleException("[設定の問題]ルール定義が見つかりません - "+file);
	                    conf.putAll(data);
	                }
	                // Every loaded file sets "controller", so the value comes from the last merged
	                // file: the most specific non-skipped class, or the common file when there are
	                // no classes.
	                cont = (String)conf.get("controller");
	                if (cont == null)
	                	throw new RuleException("[設定の問題]ルール定義クラスが未設定です(ルール定義が実装されているか確認してください) - " + name);
	
	                //	ルール定義管理クラスを生成
	                try {
	                    // The controller class needs a public (Map, String) constructor. A missing
	                    // class, a missing constructor or a failed cast all end in the wrapped
	                    // exception below, and nothing is cached, so the next call tries again.
	                    RuleResourceIF result = (RuleResourceIF)Class.forName(cont).getConstructor(new Class[] {
	                            Map. class, String. class
	                        }
	                    ).newInstance(new Object[] {
	                            conf, name
	                        }
	                    );
	                    // Only a fully constructed controller is cached, under the locale-suffixed
	                    // name.
	                    _cache. put(name, result);
	                } catch (Exception ex) {
	                	throw new RuleException(ex, "[設定の問題]ルール定義クラスの生成に失敗(ルール定義のcontrollerを要確認) - "+name);
	                }
	            }
	        }
    	}

        //	ルール定義管理クラスを返却
        return _cache. get(name);
    }
    /**
     * ルール定義管理クラスを取得
     * @param pmFile ルール定義ファイル
     * @return ルール定義管理クラス
     * @throws RuleException ルール定義ファイルが見つからない
     */
    public RuleResourceIF getResource (InputStream pmFile) throws RuleException {

        //	ルール定義ファイルロード
        Map<String, Object> conf = load(pmFile);

        // load always stores a non-empty "controller", so cont is set here whenever load returned.
        try {

            //	ルール定義管理クラス名取得
            String cont = (String)conf.get("controller");

            //	ルール定義管理クラスを生成
            return (RuleResourceIF)Class.forName(cont).getConstructor(new Class[] {
                    Map. class, String. class
                }
            ).newInstance(new Object[] {
                    conf, "unknown"
                }
            );

        } catch (Exception ex) {
        	throw new RuleException(ex, "[設定の問題]ルール定義管理クラスの生成に失敗(ルール定義のcontrollerを要確認)");
        }
    }

	//--------------------------------------------------------------------------
	//	内部 関連メソッド
	//--------------------------------------------------------------------------
    /**
     * ルール定義ファイルを読み込み
     * @param pmFile ルール定義ファイル
     * @return ルール定義
     * @throws RuleException ルール定義ファイルが見つからない
     */
    private Map<String, Object> load (InputStream pmFile) throws RuleException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // try-with-resources closes the caller's stream, whether parsing succeeds or fails.
        try (InputStream input = pmFile) {

            // 外部エンティティの読込みを無効化
            factory. setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory. setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        	// XMLをパース
            Node root = factory. newDocumentBuilder().parse(input). getDocumentElement();

            // Only two root attributes matter: "controller" names the controller class and
            // "import" lists other rule definitions to merge.
            NamedNodeMap attr = root. getAttributes();
            String cont = null;
            String[] exts = null;
            Node node;
            // The null check treats a root with no attribute map as having no attributes.
            for (int ret = 0; ret < (attr == null ? 0 : attr. getLength()); ret++) {
                node = attr. item(ret);
                if (RuleResourceIF.DEFAULT_CLASS. equals(node. getNodeName()))
                    cont = node. getNodeValue();
                else if (RuleResourceIF.EXTENDS. equals(node. getNodeName()))
                    exts = node. getNodeValue(). split(",");
            }

            //	ルール定義を読込み
            Map<String, Object> result = new DataMap.SynchronizeDataMap();
            // Imports are merged before this file's own rules, so a rule id defined here replaces
            // an imported one with the same id. Blank entries are skipped, and import="a.B, c.D"
            // loads a/B.rule and then c/D.rule.
            if (exts != null) {
                for (String attr2: exts) {
                    if ((attr2 = attr2. trim()). length() != 0) {
                        Map<String, Object> data;
                        // A missing import aborts the whole load instead of being skipped.
                        if ((data = load(attr2)) == null)
                        	throw new FileNotFoundException(attr2);
                        result.putAll(data);
                    }
                }
            }
            // ルール定義を読込み
            NodeList nodeList = root. getChildNodes();
            // Every root child is passed on, but the parser keeps only <rule> elements and ignores
            // text, comments and other tags.
            for (int ret = 0, len = nodeList. getLength(); ret < len; ret++)
            	RuleResourceParser. read(result, null, nodeList. item(ret));

            // This file must name its own controller even when an import supplied one. Storing it
            // after the imports makes this file's value win.
            if (cont == null || cont.length() == 0)
            	throw new IllegalStateException("ルール定義管理クラスの設定がありません");
            result. put("controller", cont);

            //	ルール定義を返却
            return result;

        } catch (Exception ex) {
           // Any failure, including a RuleException from a nested import, is wrapped again here.
           throw new RuleException(ex, "[実装の問題]ルール定義ファイルの読込に失敗しました");
        }
    }
    /**
     * ルール定義ファイルを読み込み
     * @param pmPath ルール定義ファイル
     * @return ルール定義
     * @throws RuleException ルール定義ファイルが無い
     */
	private Map<String, Object> load (String pmPath) throws RuleException {

        //	ルール定義ファイルの検索
		String file;
        // Dots become path separators, and the ".rule" extension is kept. For example "a.b.C" and
        // "a.b.C.rule" both become "a/b/C.rule".
        if (pmPath.endsWith(".rule"))
            file = pmPath.substring(0, pmPath.length() - ".rule".length()).replace(".", "/") + ".rule";
        else
            file = pmPath.replace(".", "/") + ".rule";

        try {
            InputStream stream;
            // A missing file returns null rather than throwing, so the caller's locale fallback
            // can try the next name.
            if ((stream = FileRepository.find(file)) == null)
                return null;
            return load(stream);
        } catch (Exception ex) {
            throw new RuleException(ex, "ファイルの検索に失敗");
        }
    }
    /**
     * キャッシュクリア
     */
	private void clearCache () {
		// Clearing locks the factory instance, while getResource builds entries under the _cache
		// lock.
		synchronized (this) {
			_cache. clear();
		}
	}
	//--------------------------------------------------------------------------
	//	定数・変数
	//--------------------------------------------------------------------------
    /** ルール定義管理クラス */
    private final Map<String, RuleResourceIF> _cache = new DataMap.SynchronizeDataMap();

	//--------------------------------------------------------------------------
	//	内部クラス
	//--------------------------------------------------------------------------
    /**
     * ルール定義ファイルの解析処理
     */
    private static final class RuleResourceParser {
        /**
         * ルール定義ファイルを解析
         * @param pmConf ルール定義
         * @param pmHead 親要素
         * @param pmNode 読込み要素
         */
        private static final void read (Map<String, Object> pmConf, Node pmHead, Node pmNode) throws NoSuchFieldException {
            NamedNodeMap attr = pmNode. getAttributes();
            NodeList node = pmNode. getChildNodes();
            Node elem;
            int ret = 0, index, len = node. getLength();
            // Element names are lowercased, so <Rule> and <RULE> both count as "rule".
            String name = pmNode. getNodeName(). toLowerCase();
            String head = pmHead == null ? null: pmHead. getNodeName(). toLowerCase();
            // A null parent marks a direct child of the root, where only <rule> elements are
            // stored.
            if (head == null) {
                //	ルート直下の要素の場合、ルール情報
                if ("rule".equals(name)) {
                    Map<String, Object> data = new DataMap.SynchronizeDataMap();
                    for (int len2 = (attr == null ? 0: attr. getLength()); ret < len2; ret++) {
                        elem = attr. item(ret);
                        data. put(elem. getNodeName(), elem. getNodeValue());
                    }
                    //	ルール情報の場合、idは必須
                    if (!data. containsKey("id"))
                    	throw new NoSuchFieldException("[実装の問題]<rule>のidは必須です");
                    // Each rule's attribute map is stored under its id, so a duplicate id replaces
                    // the earlier rule, including an imported one.
                    pmConf. put((String)data. get("id"), data);

                    //	ルール情報のELEMENTを読込み
                    for (index = 0; index < len; index++)
                    	if (node. item(index). getNodeType() != Node. COMMENT_NODE && node. item(index). getNodeType() != Node. TEXT_NODE)
                    		read(data, pmNode, node. item(index));
                }
            } else {
                //	ルール情報の要素の場合
                if ("rule".equals(head)) {
                    List<Object> data;
                    List<List<Object>> result;
                    // Each occurrence of a block tag appends a new inner list, so two <check>
                    // blocks give check = [[...], [...]].
                    if (pmConf. containsKey(name))
                        result = (List<List<Object>>) pmConf. get(name);
                    else {
                        result = new Vector<List<Object>>();
                        pmConf. put(name, result);
                    }
                    result. add(data = new Vector<Object>());

                    //	ルール情報の要素ELEMENTを読込み
                    for (index = 0; index < len; index++)
                    	if (node. item(index). getNodeType() != Node. COMMENT_NODE && node. item(index). getNodeType() != Node. TEXT_NODE)
                    		read(data, name, node. item(index));
                }
            }
        }
        /**
         * ルール情報ELEMENTを読込み
         * @param pmConf ルール定義
         * @param pmName ルール表示タグ
         * @param pmNode 処理要素
         */
        private static final void read (List<Object> pmConf, String pmName, Node pmNode) {
            Node elem;
            Map<String, Object> result = new DataMap.SynchronizeDataMap();
            NodeList node = pmNode. getChildNodes();
            String name;
            int len3, ret = 0, len = node. getLength();
            NamedNodeMap attr = pmNode. getAttributes();
            for (len3 = (attr == null ? 0: attr. getLength()); ret < len3; ret++) {
                elem = attr. item(ret);
                result. put(elem. getNodeName(), elem. getNodeValue());
            }
            // Elements other than condition, break and error are treated as ordinary rule
            // elements.
            switch (name = pmNode. getNodeName(). toLowerCase()) {
            default:
                //	通常のルールEｌEMENTの場合、
                result. put(pmName, name);
                pmConf. add(result);

                //	ルールELEMENTのOPTION設定を読込み
                for (ret = 0; ret < len; ret++) {
                    elem = node. item(ret);
                    if (elem. getNodeType() != Node. COMMENT_NODE && elem. getNodeType() != Node. TEXT_NODE) {
                        String key = elem. getNodeName(). toLowerCase();
                        // For a custom element, a template child is kept as raw text, and a later
                        // template replaces an earlier one.
                        if ("custom". equals(name) && "template". equals(key))
                            result. put(key, elem. getTextContent());
                        else {
                            // Each option tag maps to a list, so repeated tags of the same name
                            // append to it.
                            if(!result. containsKey(key)) {
                                List<?> confe = new Vector<Object>();
                                result. put(key, confe);
                            }
                            // A <condition> of the element itself is read like a rule's
                            // <condition>, so its cases are not wrapped once more.
                            if ("condition". equals(key))
                                readCondition((List<Object>)result. get(key), elem);
                            else
                                readOption((List<Object>)result. get(key), elem);
                        }
                    }
                }
                break;
            // A condition element stores no block-tag entry. Its map holds its own attributes plus
            // a "condition" list with exactly one map built by readCondition.
            case "condition":
                //	ルールELEMENTの場合
                List<Object> conf = new Vector<Object>();
                result. put("condition", conf);
                pmConf. add(result);

                //	ルール分岐情報ELEMENTの分岐情報を読込み
                readCondition(conf, pmNode);
                break;
            case "break":
                //	ルールの中断命令ELEMENTの場合
                result. put(pmName, "break");
                pmConf. add(result);
                break;
            case "error":
                //	ルールの処理エラーの場合
                result. put(pmName, "error");
                pmConf. add(result);
                break;
            }
        }
        /**
         * ルールELEMENTの分岐情報を読込み
         * @param pmConf ルール定義
         * @param pmNode 処理要素
         */
        private static final void readCondition (List<Object> pmConf, Node pmNode) {
            NamedNodeMap attr;
            Node elem;
            List<Object> conf;
            // All branch parts of one condition element go into this single map, which is appended
            // once at the end.
            Map<String, Object> result = new DataMap.SynchronizeDataMap();
            NodeList node = pmNode. getChildNodes();
            String name;
            int attribute, ret = 0, len = node. getLength();


            for (int len2; ret < len; ret++) {
                elem = node. item(ret);
                name = elem. getNodeName(). toLowerCase();
                if (elem. getNodeType() != Node. COMMENT_NODE && elem. getNodeType() != Node. TEXT_NODE)
                    switch (name) {
                    // Each <case> contributes only its attributes, collected as maps in the "case"
                    // list.
                    case "case":
                        if (!result. containsKey(name))
                            result. put(name, new Vector<Object>());
                        conf = (List<Object>)result. get(name);

                        Map<String, Object> data = new DataMap.SynchronizeDataMap();
                        attr = elem. getAttributes();
                        for (attribute = 0, len2 = attr. getLength(); attribute < len2; attribute++) {
                            // elem is reused for the attribute node here; the outer loop reloads
                            // it from the child list on its next pass.
                            elem = attr. item(attribute);
                            data. put(elem. getNodeName(), elem. getNodeValue());
                        }
                        conf. add(data);
                        break;
                    // The <select> element itself goes through the rule-element reader with block
                    // tag "select". Its map therefore holds "select"→"select", its attributes and
                    // its children as options.
                    case "select":
                        if (!result. containsKey(name))
                            result. put(name, new Vector<Object>());
                        conf = (List<Object>)result. get(name);

                        read(conf, name, elem);
                        break;
                    // The key is stored camel-cased as "addCase". Each <addcase> appends one
                    // nested condition map through recursion.
                    case "addcase":
                        //	ルールELEMENTの分岐処理の場合、分岐情報CASE句の場合
                        if (!result. containsKey("addCase"))
                            result. put("addCase", new Vector<Object>());
                        conf = (List<Object>)result. get("addCase");

                        //	ルールELEMENTの分岐処理情報を読込み
                        readCondition(conf, elem);
                        break;
                    case "addelse":
                        //	ルールELEMENTの分岐処理の場合、分岐情報ELSE句の場合
                        if (!result. containsKey("addElse"))
                            result. put("addElse", new Vector<Object>());
                        conf = (List<Object>)result. get("addElse");

                        //	ルールELEMENTの分岐処理情報を読込み
                        readCondition(conf, elem);
                        break;
                    // Like case, each <else> contributes only its attribute map.
                    case "else":
                        //	ルールの分岐処理情報ELSE句の場合
                        if (!result. containsKey("else"))
                            result. put("else", new Vector<Object>());
                        conf = (List<Object>)result. get("else");

                        data = new DataMap.SynchronizeDataMap();
                        attr = elem. getAttributes();
                        for (attribute = 0, len2 = attr. getLength(); attribute < len2; attribute++) {
                            elem = attr. item(attribute);
                            data. put(elem. getNodeName(), elem. getNodeValue());
                        }
                        conf. add(data);
                        break;
                    // Unrecognized child elements are ignored.
                    default:
                        break;
                    }
            }
            pmConf. add(result);
        }
        /**
         * ルールの要素の設定データを読込み
         * @param pmConf ルール定義
         * @param pmNode 処理要素
         */
        private static final void readOption (List<Object> pmConf, Node pmNode) {

            Node elem;
            NodeList node = pmNode. getChildNodes();
            int ret = 0, len = node. getLength();

            //	ルールELEMENTの要素設定が分岐の場合、分岐情報を読込み
            if ("condition". equals(pmNode. getNodeName())) {
                Map<String, Object> data = new DataMap.SynchronizeDataMap();
                List<Object> conf = new Vector<Object>();

                data. put("condition", conf);
                pmConf. add(data);

                //	ルールの分岐処理情報を読込み
                readCondition(conf, pmNode);
                return;
            }

            //	子要素があるかどうかをチェック
            boolean check = false;
            // Advancing with item(++ret) yields null past the end, but the loop test fails first,
            // so it is never dereferenced. With no children, the body never runs.
            for (elem = node. item(0); ret < len; elem = node. item(++ret))
                switch (elem. getNodeType()) {
                case Node. TEXT_NODE:
                case Node. COMMENT_NODE:
                case Node. CDATA_SECTION_NODE:
                    break;
                default:
                    check = true;
                    break;
                }

            // An option with child elements becomes a list of its children's results, nested as
            // one entry of the caller's list.
            if (check) {
                //	子要素(設定値フィールド)がある場合、再帰的に読込み
                List<Object> conf = new Vector<Object>();
                for (int len2 = 0; len2 < len; len2++) {
                    elem = node. item(len2);
                    switch (elem. getNodeType()) {
                    case Node. TEXT_NODE:
                    case Node. COMMENT_NODE:
                    case Node. CDATA_SECTION_NODE:
                        break;
                    default:
                        readOption(conf, elem);
                        break;
                    }
                }
                pmConf. add(conf);
            } else {
                //	子要素が無い場合、、Mapに取込
                Map<String, Object> data = new DataMap.SynchronizeDataMap();
                NamedNodeMap attr = pmNode. getAttributes();
                for (int len3 = (attr == null ? 0: attr. getLength()), attribute = 0; attribute < len3; attribute++) {
                    elem = attr. item(attribute);
                    data. put(elem. getNodeName(), elem. getNodeValue());
                }
                pmConf. add(data);
                // The map is already in the list, so this later put is visible through that same
                // entry.
                data. put(pmNode. getNodeName(), pmNode. getTextContent(). trim());
            }
        }
    }

}
