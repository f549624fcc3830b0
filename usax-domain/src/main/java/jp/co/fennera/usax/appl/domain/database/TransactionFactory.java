/*
 * Builds TransactionIF objects from XML settings files, one file per transaction code. get
 * resolves the code, with null or empty meaning default, and fetches that code's settings map,
 * which is parsed once and then cached. It reads the implementing class name from the map and
 * builds the object reflectively through a constructor that takes the Map. load finds and parses
 * the file, then hands each child of the root to read. read stores the transaction-api element as
 * a two-string array, each database element as a nested map keyed by its upper-cased code, and
 * connect attributes and query texts inside that nested map.
 */
package jp.co.fennera.usax.appl.domain.database;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TransactionFactory {

    private static final TransactionFactory instance = new TransactionFactory();

    /**
     * Any failure is wrapped in one DataBaseException: loading the settings, finding the class, a
     * class with no public constructor taking a Map, or the constructor throwing. The cached
     * settings map itself, not a copy, goes to each new transaction, so every transaction made for
     * one code shares the same map.
     */
    @SuppressWarnings("unchecked")
    public static TransactionIF get(final String pmTrax) throws DataBaseException {

	try {
	    final Map<String, Object> conf = instance.getResource(pmTrax);
	    final String name = (String) conf.get(TransactionIF.CLASS);

	    DebuggerFactory.get().debug("CREATE TRANSACTION-API", name);

	    // The cast is unchecked; a class that does not implement TransactionIF fails with
	    // ClassCastException at the return, which is wrapped like any other error.
	    final Class<TransactionIF> type = (Class<TransactionIF>) Class.forName(name);
	    return type.getConstructor(PARAMETER_TYPE).newInstance(conf);
	} catch (final Exception ex) {
	    throw new DataBaseException(ex, "トランザクション管理クラスの生成に失敗");
	}
    }

    public static TransactionIF get() throws DataBaseException {
	// Same as passing an empty code: getResource maps null to the settings named default.
	return TransactionFactory.get(null);
    }

    private TransactionFactory() {
    }

    /** Resource */
    @SuppressWarnings("unchecked")
    private final Map<String, Map<String, Object>> _conf = new DataMap.SynchronizeDataMap();

    /**
     * Returns the settings map for a code, loading it on first use and caching it for as long as
     * the class stays loaded.
     */
    private Map<String, Object> getResource(final String pmFile) throws DataBaseException {

	String name;

	if (pmFile == null || pmFile.length() == 0) {
	    name = "default";
	} else {
	    name = pmFile;
	}

	// The repeat check inside the lock stops two threads that miss at the same time from both
	// loading; a load that throws caches nothing, so a later call retries.
	if (!_conf.containsKey(name)) {
	    synchronized (_conf) {
		if (!_conf.containsKey(name)) {
		    _conf.put(name, load(name));
		}
	    }
	}

	return _conf.get(name);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> load(final String pmFile) throws DataBaseException {

	try {

	    final ResourceIF conf = ResourceFactory.get();

	    String file;

	    // Example: code orders reads orders.xml, and orders.xml reads the same file, but each is
	    // cached separately and reports the string exactly as given as its transaction code.
	    if (pmFile.endsWith(".xml")) {
		file = pmFile;
	    } else {
		file = (pmFile + ".xml");
	    }

	    final Map<String, Object> ret;

	    // The file is looked up in the directory configured under settings.directory.jdbc, and
	    // try-with-resources closes the stream when parsing ends or fails.
	    try (InputStream stream = FileRepository.find(conf.get(TransactionIF.SETTINGS_JDBC), file)) {
		// 外部エンティティは読み込まない
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The external DTD is not loaded either, so a DOCTYPE line cannot make the parser fetch
		// another file.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final Node root = factory.newDocumentBuilder().parse(stream).getDocumentElement();

		// 設定値 取得
		final NodeList children = root.getChildNodes();
		final int len = children.getLength();

		ret = new DataMap.SynchronizeDataMap();
		// Only direct children of the root reach read; whitespace text, comments and unknown
		// elements match none of its branches and are ignored.
		for (int i = 0; i < len; i++) {
		    read(ret, children.item(i));
		}

		// トランザクション クラス取得
		final Node clazz = root.getAttributes().getNamedItem(TransactionIF.CLASS);
		// The root must carry the controller attribute naming the class to build; without it the
		// whole load fails.
		if (clazz == null) {
		    throw new NoSuchFieldException(TransactionIF.CLASS + " - " + pmFile);
		}
		ret.put(TransactionIF.CLASS, clazz.getNodeValue());
	    }

	    // トランザクションコードの設定
	    ret.put(TransactionIF.TRANSACTION_CODE, pmFile);

	    return ret;

	} catch (Exception ex) {
	    throw new DataBaseException(ex, "トランザクション管理設定の読込みに失敗");
	}
    }

    /** パラメータ型 */
    private static final Class[] PARAMETER_TYPE = new Class[] { Map.class };

    /**
     * Adds what one element describes to pmConf and ignores any other node; a missing required
     * attribute throws NoSuchFieldException naming the element and attribute, which load wraps.
     */
    @SuppressWarnings("unchecked")
    private void read(final Map<String, Object> pmConf, final Node pmNode) throws NoSuchFieldException {

	String name;
	NodeList list;

	// トランザクションAPI
	if (pmNode.getNodeName().equals(TransactionIF.TAG_TRANSACTION_API)) {
	    // Index 0 holds the naming configuration and index 1 the JNDI name of the UserTransaction;
	    // TransactionAPI.begin reads them in that order, and both must be non-empty.
	    final String[] attr = new String[2];

	    Node item = pmNode.getAttributes().getNamedItem(TransactionIF.JNDI_CONFIG);
	    if (item != null) {
		attr[0] = item.getNodeValue();
	    }

	    item = pmNode.getAttributes().getNamedItem(TransactionIF.TRANSACTION_JNDI);
	    if (item != null) {
		attr[1] = item.getNodeValue();
	    }

	    if (attr[0] == null || attr[0].length() == 0) {
		throw new NoSuchFieldException(TransactionIF.TAG_TRANSACTION_API + "." + TransactionIF.JNDI_CONFIG);
	    }

	    if (attr[1] == null || attr[1].length() == 0) {
		throw new NoSuchFieldException(TransactionIF.TAG_TRANSACTION_API + "." + TransactionIF.TRANSACTION_JNDI);
	    }

	    pmConf.put(TransactionIF.TAG_TRANSACTION_API, attr);
	}

	// DB設定
	else if (pmNode.getNodeName().equals(TransactionIF.TAG_DATABASE)) {
	    // Each database gets its own map, stored in pmConf under its upper-cased code before its
	    // children are read, so a later element with the same code in any letter case replaces it.
	    final Map<String, Object> data = new DataMap.SynchronizeDataMap();

	    list = pmNode.getChildNodes();

	    // コードを登録しておく
	    Node item = pmNode.getAttributes().getNamedItem(TransactionIF.DATABASE_CODE);
	    name = item == null ? null : item.getNodeValue();
	    if (name == null || name.length() == 0) {
		throw new NoSuchFieldException(TransactionIF.TAG_DATABASE + "." + TransactionIF.DATABASE_CODE);
	    }
	    // Upper-casing also keeps database codes apart from the lower-case keys controller,
	    // transaction and transaction-api held in the same map.
	    name = name.toUpperCase();
	    data.put(TransactionIF.DATABASE_CODE, name);
	    pmConf.put(name, data);

	    // データベースタイプ
	    item = pmNode.getAttributes().getNamedItem(TransactionIF.DATABASE_TYPE);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		name = name.toUpperCase();
		data.put(TransactionIF.DATABASE_TYPE, name);
	    }

	    item = pmNode.getAttributes().getNamedItem(TransactionIF.DATABASE_DRIVER);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		data.put(TransactionIF.DATABASE_DRIVER, name);
	    }

	    item = pmNode.getAttributes().getNamedItem(TransactionIF.JNDI_CONFIG);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		data.put(TransactionIF.JNDI_CONFIG, name);
	    }

	    // 接続設定の読込み
	    final int len = list.getLength();
	    for (int i = 0; i < len; i++) {
		read(data, list.item(i));
	    }
	}
	// 接続設定
	else if (pmNode.getNodeName().equals(TransactionIF.TAG_DATABASE_CONNECT)) {
	    // 属性値取得
	    final NamedNodeMap attrs = pmNode.getAttributes();

	    // A naming attribute on connect overrides one set on the database element.
	    Node item = attrs.getNamedItem(TransactionIF.JNDI_CONFIG);
	    if (item != null) {
		name = item.getNodeValue();
		if (name != null && name.length() > 0) {
		    pmConf.put(TransactionIF.JNDI_CONFIG, name);
		}
	    }

	    item = attrs.getNamedItem(TransactionIF.DATABASE_CONNECT_MODE);
	    name = item == null ? null : item.getNodeValue();
	    // Without a mode, a stored naming gives datasource; failing that, a stored driver gives
	    // driver; with neither, no mode is stored and TransactionAPI.connect fails later.
	    if (name == null || name.length() == 0) {

		if (pmConf.containsKey(TransactionIF.JNDI_CONFIG)) {
		    pmConf.put(TransactionIF.DATABASE_CONNECT_MODE, "datasource");
		} else if (pmConf.containsKey(TransactionIF.DATABASE_DRIVER)) {
		    pmConf.put(TransactionIF.DATABASE_CONNECT_MODE, "driver");
		}
	    } else {
		pmConf.put(TransactionIF.DATABASE_CONNECT_MODE, name);
	    }

	    // Required; TransactionAPI uses it as the JNDI name of a DataSource or as the URL given to
	    // DriverManager.
	    item = attrs.getNamedItem(TransactionIF.DATABASE_CONNECT_NAME);
	    name = item == null ? null : item.getNodeValue();
	    if (name == null || name.length() == 0) {
		throw new NoSuchFieldException(TransactionIF.TAG_DATABASE_CONNECT + "." + TransactionIF.DATABASE_CONNECT_NAME);
	    }
	    pmConf.put(TransactionIF.DATABASE_CONNECT_NAME, name);

	    item = attrs.getNamedItem(TransactionIF.DATABASE_CONNECT_SCHEMA);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		pmConf.put(TransactionIF.DATABASE_CONNECT_SCHEMA, name);
	    }

	    item = attrs.getNamedItem(TransactionIF.DATABASE_CONNECT_USER);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		pmConf.put(TransactionIF.DATABASE_CONNECT_USER, name);
	    }

	    item = attrs.getNamedItem(TransactionIF.DATABASE_CONNECT_PASS);
	    name = item == null ? null : item.getNodeValue();
	    if (name != null && name.length() != 0) {
		pmConf.put(TransactionIF.DATABASE_CONNECT_PASS, name);
	    }

	    // Query bodies are trimmed and kept in document order, and blank ones are skipped; the
	    // array is stored only when one remains, so an absent key means no start-up queries.
	    final List<String> exec = new ArrayList<>();

	    // クエリー取得
	    list = pmNode.getChildNodes();

	    int len = list.getLength();
	    for (int i = 0; i < len; i++) {
		final Node item2 = list.item(i);

		// クエリー
		if (item2.getNodeName().equals(TransactionIF.TAG_DATABASE_CONNECT_QUERY)) {
		    if (item2.getTextContent().trim().length() == 0) {
			continue;
		    }
		    exec.add(item2.getTextContent().trim());
		}
	    }
	    if ((len = exec.size()) > 0) {
		pmConf.put(TransactionIF.TAG_DATABASE_CONNECT_QUERY, exec.toArray(new String[len]));
	    }
	}
    }
}
