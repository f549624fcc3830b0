/*
 * Loads named SQL definition files on demand and keeps one SQLIF per name in a DataMap, whose keys
 * ignore case. get picks the name, loads it once under a lock and returns the cached object. load
 * finds the file under the configured directory or this package, reads each query element into an
 * id-to-text map, and wraps that map in an SQLIF whose getQuery throws for unknown ids. A file
 * that fails to load is not cached, so the next get tries it again.
 */
package jp.co.fennera.usax.appl.domain.database.sql;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>外部SQL定義ファイル(&lt;settings.directory.sql&gt;/&lt;名称&gt;.xml)を読込み、名称ごとにキャッシュします。<br/>
 * settings.directory.sqlが未設定の場合は本クラスのパッケージにある定義ファイル(default.xml)を使用します。</p>
 */
public final class SQLFactory {

	/**
	 * <p>SQL定義を取得します。</p>
	 * @param pmName 定義ファイル名(未指定の場合は"default")
	 * @return SQL定義
	 * @throws DataBaseException 外部SQL定義ファイルの読込みに失敗
	 */
	public static SQLIF get(String pmName) throws DataBaseException {

		// A null or empty name falls back to "default", which becomes default.xml once the suffix
		// is added.
		String name = (pmName == null || pmName.length() == 0) ? "default" : pmName;

		// Double-checked: the unlocked test skips the lock once a name is cached, and the second
		// test under the lock stops two threads that both missed from loading the same file twice.
		if (!instance._cache.containsKey(name)) {
			synchronized (instance._cache) {
				if (!instance._cache.containsKey(name)) {
					instance._cache.put(name, load(name));
				}
			}
		}

		return instance._cache.get(name);
	}

	/**
	 * The single holder of the cache, created when the class loads.
	 */
	private static final SQLFactory instance = new SQLFactory();

	private SQLFactory() {
	}

	/** 定義ファイル名とSQL定義のキャッシュ */
	@SuppressWarnings("unchecked")
	private final Map<String, SQLIF> _cache = new DataMap.SynchronizeDataMap();

	/**
	 * Reads one definition file into an id-to-SQL map and returns a lookup over it. Nothing is
	 * cached here; get stores the result.
	 */
	@SuppressWarnings("unchecked")
	private static SQLIF load(String pmName) throws DataBaseException {

		final Map<String, String> data = new DataMap.SynchronizeDataMap();

		try {
			// The directory comes from settings.directory.sql; when it is unset or empty, this
			// class's package name is passed to FileRepository.find instead.
			String dir = ResourceFactory.get().get(SQLIF.SETTINGS_SQL);
			if (dir == null || dir.length() == 0) {
				dir = SQLFactory.class.getPackage().getName();
			}

			// ".xml" is added only when missing, so "orders" and "orders.xml" read the same file,
			// though get caches them under separate names.
			final String file = pmName.endsWith(".xml") ? pmName : pmName + ".xml";

			try (InputStream stream = FileRepository.find(dir, file)) {
				// 外部エンティティは読み込まない
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With external entities and the external DTD turned off, the parser does not
				// fetch other files or URLs named inside the XML.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				final NodeList list = factory.newDocumentBuilder().parse(stream).getDocumentElement().getChildNodes();

				for (int i = 0; i < list.getLength(); i++) {
					final Node item = list.item(i);
					// Only direct children of the root named query are read; other elements, text
					// and comments between them are skipped.
					if (!item.getNodeName().equals(SQLIF.TAG_QUERY)) {
						continue;
					}
					final Node id = item.getAttributes().getNamedItem(SQLIF.QUERY_ID);
					// A query with no id, or an empty one, fails the whole file.
					if (id == null || id.getNodeValue().length() == 0) {
						throw new DataBaseException("SQL定義ファイル構成が正しくありません - " + SQLIF.TAG_QUERY + "." + SQLIF.QUERY_ID);
					}
					// The SQL text is trimmed. A later query whose id matches an earlier one,
					// ignoring case, replaces it.
					data.put(id.getNodeValue(), item.getTextContent().trim());
				}
			}
		} catch (DataBaseException ex) {
			// Rethrown unchanged so the id error keeps its own message; any other failure, such as
			// a missing file or bad XML, is wrapped with the file name below.
			throw ex;
		} catch (Exception ex) {
			throw new DataBaseException(ex, "外部SQL定義ファイルの読込みに失敗 - " + pmName);
		}

		// The returned object holds only the id map, so each lookup is a map read, with ids
		// matched ignoring case.
		return new SQLIF() {
			@Override
			public String getQuery(String pmID) throws DataBaseException {
				final String ret = data.get(pmID);
				// An unknown id throws rather than returning null.
				if (ret == null) {
					throw new DataBaseException("指定IDのSQLは存在しません - " + pmID);
				}
				return ret;
			}
		};
	}
}
