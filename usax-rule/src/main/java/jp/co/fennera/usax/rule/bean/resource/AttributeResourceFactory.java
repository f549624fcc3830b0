/*
 * Builds and caches attribute-definition objects read from XML files found through FileRepository.
 * A request names either the shared common file or a class. A class's definitions are layered in
 * order: the common ones, then each superclass not marked UnSupportedAttribute, then the class's
 * own file, and later layers override entries with the same id. Files are picked with a
 * language/country fallback and may pull in other files through the root import attribute. Their
 * entries may copy parameters from another entry via ref. The merged map goes to the class named
 * by the root controller attribute, which is built reflectively and cached per name-and-locale key
 * until clear() is called.
 */
package jp.co.fennera.usax.rule.bean.resource;

import static jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF.COMMON_RESOURCE;
import static jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF.DEFAULT_CLASS;
import static jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF.EXTENDS;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF.AttributeIF;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AttributeResourceFactory {
	
	/**
	 * An empty or null name is replaced by the common file under the configured resource
	 * directory, with a slash appended if it is missing; for example, a setting of "conf" gives
	 * "conf/Attribute". getResource repeats this defaulting, so both entry points resolve to the
	 * same key.
	 */
	public static AttributeResourceIF get(final String pmAttribute,
			final String pmLanguage, final String pmCountry) throws RuleException {
		
		String attribute = pmAttribute;
		if (attribute == null || attribute.length() == 0) {
			String path;
			try {
				path = ResourceFactory.get().get("settings.directory.resource");
				if (path == null) {
					path = "/";
				} else if (path.endsWith("/") == false) {
					path += "/";
				}
			} catch (Exception e) {
				final String msg = "common.propertiesの読込みに失敗";
				throw new RuleException(e, msg);
			}
			attribute = path + COMMON_RESOURCE;
		}
		return my.getResource(attribute, pmLanguage, pmCountry);
	}
	
	/**
	 * Takes language and country from the current UserInfo; with no user, the result carries no
	 * locale suffix.
	 */
	public static AttributeResourceIF get(final String pmAttribute)
			throws RuleException {
		final UserInfo user = UserInfo.getUserInfo();
		if (user == null) {
			return get(pmAttribute, null, null);
		} else {
			return get(pmAttribute, user.getLanguage(), user.getCountry());
		}
	}
	
	/**
	 * An empty name selects the common file, so this returns the common definitions for the
	 * current user's locale.
	 */
	public static AttributeResourceIF get() throws RuleException {
		return get("");
	}
	
	/**
	 * Builds from the given stream on every call: the result is neither cached nor merged with the
	 * common definitions, and its name is "unknown".
	 */
	public static AttributeResourceIF get(final InputStream pmFile)
			throws RuleException {
		return my.getResource(pmFile);
	}
	
	/**
	 * After the cache is dropped, the next get reloads and rebuilds each requested resource from
	 * its files.
	 */
	public static void clear() {
		my.clearCache();
	}
	
	private final static AttributeResourceFactory my
			= new AttributeResourceFactory();
	
	private AttributeResourceFactory() {
	}
	
	/**
	 * The cache key is the name plus "_language_country", or plus "_language" alone; a country
	 * without a language is ignored, so ("a.Foo","ja","JP") keys as "a.Foo_ja_JP" and
	 * ("a.Foo",null,"JP") as "a.Foo". Recursive calls for the common file and for superclasses run
	 * while holding the lock on _cache, which the same thread can re-enter.
	 */
	private AttributeResourceIF getResource(final String pmAttribute,
			final String pmLanguage, final String pmCountry) throws RuleException {
		String attribute = pmAttribute;
		if (attribute == null || attribute.length() == 0) {
			String path;
			try {
				path = ResourceFactory.get().get("settings.directory.resource");
				if (path == null) {
					path = "/";
				} else if (path.endsWith("/") == false) {
					path += "/";
				}
			} catch (Exception e) {
				final String msg = "common.propertiesの読込みに失敗";
				throw new RuleException(e, msg);
			}
			attribute = path + COMMON_RESOURCE;
		}
		String key = attribute;
		if (pmLanguage != null && pmCountry != null) {
			key += "_" + pmLanguage + "_" + pmCountry;
		} else if (pmLanguage != null) {
			key += "_" + pmLanguage;
		}
		// Checked again inside the lock so that two threads missing the same key build it only
		// once.
		if (_cache.containsKey(key) == false) {
			synchronized (_cache) {
				if (_cache.containsKey(key) == false) {
					final Map<String, Object> conf
							= new DataMap.SynchronizeDataMap();
					Map<String, ?> globalConf = null;
					// The common file is loaded directly, trying Attribute_ja_JP, then
					// Attribute_ja, then Attribute for ja/JP, and the first one that exists is
					// used.
					if (attribute.endsWith("/" + COMMON_RESOURCE)) {
						if (pmLanguage != null && pmCountry != null) {
							globalConf = load(attribute + "_" + pmLanguage
									+ "_" + pmCountry);
						}
						if (globalConf == null && pmLanguage != null) {
							globalConf = load(attribute + "_" + pmLanguage);
						}
						if (globalConf == null) {
							globalConf = load(attribute);
						}
					} else {
						// A class-based name starts from the common resource for the same locale,
						// taking its attribute map.
						final AttributeResourceIF globalAttr
								= getResource(null, pmLanguage, pmCountry);
						if (globalAttr != null) {
							globalConf = globalAttr.getAttributeAll();
						}
					}
					if (globalConf == null) {
						final String msg1 = "[設定の問題]アトリビュート定義が見つかりません - "
								+ COMMON_RESOURCE + ".xml";
						final String msg2
								= "(アトリビュート定義ファイルの有無ならびにクラスパスを確認してください)";
						throw new RuleException(msg1 + msg2);
					}
					conf.putAll(globalConf);
					final List<Class<Object>> list
							= new ArrayList<Class<Object>>();
					// Only class names, not the common file, go through class lookup and
					// inheritance merging.
					if (attribute.endsWith("/" + COMMON_RESOURCE) == false) {
						Class<?> temp;
						try {
							temp = Class.forName(attribute);
							list.add((Class<Object>) temp);
						} catch (ClassNotFoundException e) {
							final String msg1
									= "[実装の問題]指定のクラスが存在しない - ";
							final String msg2
									= "(アトリビュート定義のcontrollerを要確認)";
							throw new RuleException(e,
									msg1 + attribute + msg2);
						}
						// Collects superclasses nearest first, climbing past any annotated
						// UnSupportedAttribute without adding them, and stops at Object, which is
						// never added.
						do {
							temp = temp.getSuperclass();
							if (temp.getAnnotation(
									USAXAnnotations.UnSupportedAttribute.class) == null) {
								if (Object.class.equals(temp)) {
									break;
								}
								list.add((Class<Object>) temp);
							}
						} while (temp != null);
						// Walks from the farthest superclass down to index 1, leaving out index 0,
						// which is the class itself, so nearer classes override farther ones. For
						// the list [Foo, Bar, Base] it merges Base, then Bar, and Foo's own file
						// is loaded afterwards. Each superclass resolves through its own cached
						// resource and must have a definition file.
						for (int i = list.size() - 1; 1 <= i; i--) {
							final String name = list.get(i).getName();
							final AttributeResourceIF attr
									= getResource(name, pmLanguage, pmCountry);
							if (attr == null) {
								final String msg1
										= "[実装の問題]指定のアトリビュートが存在しない - ";
								final String msg2
										= "(ファイルの有無ならびにクラスパスを確認してください)";
								throw new RuleException(msg1 + name + msg2);
							}
							final Map<String, AttributeIF> temp2
									= attr.getAttributeAll();
							conf.putAll(temp2);
						}
						// The class's own file follows the same locale fallback; if none exists,
						// the method returns null without caching, so a later call tries again.
						Map<String, Object> temp3 = null;
						if (pmLanguage != null && pmCountry != null) {
							temp3 = load(attribute + "_" + pmLanguage + "_"
									+ pmCountry);
						}
						if (temp3 == null && pmLanguage != null) {
							temp3 = load(attribute + "_" + pmLanguage);
						}
						if (temp3 == null) {
							temp3 = load(attribute);
						}
						if (temp3 == null) {
							return null;
						}
						conf.putAll(temp3);
					}
					// Each entry carrying ref is replaced by a fresh map holding the referenced
					// entry's parameters, looked up by the lowercased ref id, with the entry's own
					// values laid on top. A ref to an id absent from the merged map fails.
					for (final Object theKey : conf.keySet()) {
						final Object obje = conf.get(theKey);
						if (obje instanceof Map == false) {
							continue;
						}
						final Map<String, Object> data
								= (Map<String, Object>) obje;
						if (data.containsKey(AttributeIF.REF) == false) {
							continue;
						}
						final Map<String, Object> merged
								= new DataMap.SynchronizeDataMap();
						final String ref = ((String) data.get(AttributeIF.REF)).toLowerCase();
						if (conf.get(ref) instanceof AttributeIF) {
							final AttributeIF attr
									= (AttributeIF) conf.get(ref);
							merged.putAll(attr.getParameterAll());
						} else if (conf.get(ref) instanceof Map) {
							merged.putAll((Map<? extends String, ? extends Object>) conf.get(ref));
						} else {
							throw new RuleException(
									"[実装の問題]参照先のアトリビュートが存在しない - " + ref);
						}
						merged.putAll(data);
						conf.put((String) theKey, merged);
					}
					// The controller value names the implementation, which needs a public (Map,
					// String) constructor; it receives the merged map and the cache key as its
					// name.
					try {
						final String className
								= (String) conf.get(DEFAULT_CLASS);
						final Class<?> c = Class.forName(className);
						final Constructor<?> constructor
								= c.getConstructor(new Class[] {
										java.util.Map.class,
										java.lang.String.class });
						final AttributeResourceIF obje
								= (AttributeResourceIF) constructor
										.newInstance(conf, key);
						_cache.put(key, obje);
					} catch (Exception e) {
						final String msg1
								= "[設定の問題]アトリビュート定義クラスの生成に失敗";
						final String msg2
								= "(アトリビュート定義のcontrollerを要確認)";throw new RuleException(e, msg1 + msg2 + " - " + key);
					}
				}
			}
		}
		return _cache.get(key);
	}
	
	private AttributeResourceIF getResource(final InputStream pmFile)
			throws RuleException {
		final Map<String, Object> conf = load(pmFile);
		try {
			final String className = (String) conf.get(DEFAULT_CLASS);
			final Class<?> c = Class.forName(className);
			final Constructor<?> constructor = c.getConstructor(new Class[] {
					java.util.Map.class, java.lang.String.class });
			return (AttributeResourceIF) constructor.newInstance(conf, "unknown");
		} catch (Exception e) {
			final String msg1 = "[設定の問題]アトリビュート定義管理クラスの生成に失敗";
			final String msg2 = "(アトリビュート定義のcontrollerを要確認)";
			throw new RuleException(e, msg1 + msg2);
		}
	}
	
	/**
	 * Parses one definition file with external entities and DTD loading turned off. Any failure,
	 * including a missing import or an absent controller attribute, surfaces as RuleException, and
	 * the stream is closed either way.
	 */
	private DataMap<String, Object> load(final InputStream pmFile) throws RuleException {
        final DocumentBuilderFactory docBuilderFactory
        		= DocumentBuilderFactory.newInstance();
        String className = null;
        try (InputStream file = pmFile){
            // external entities and DTDs are never resolved
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            final Document doc = docBuilder.parse(file);
            final Node dat = doc.getDocumentElement();
            final NamedNodeMap attr = dat.getAttributes();
            String[] exts = null;
            for (int i = 0; i < (attr == null ? 0 : attr.getLength()); i++) {
            	final Node tmp = attr.item(i);
            	if (DEFAULT_CLASS.equals(tmp.getNodeName())) {
            		className = tmp.getNodeValue();
            	} else if (EXTENDS.equals(tmp.getNodeName())) {
            		exts = tmp.getNodeValue().split(",");
            	}
            }
            final DataMap<String, Object> conf = new DataMap.SynchronizeDataMap();
            // Imports load first, in listed order, so later imports override earlier ones and this
            // file's own attribute elements override all of them.
            if (exts != null) {
            	for (String ext : exts) {
            		ext = ext.trim();
            		if (ext.length() == 0) {
            			continue;
            		}
                    final DataMap<String, Object> parent = load(ext);
                    if (parent == null) {
                        throw new FileNotFoundException(ext);
                    }
                    conf.putAll(parent);
            	}
            }
            final NodeList doc2 = dat.getChildNodes();
            final int len = doc2.getLength();
            for (int i = 0; i < len; i++) {
            	AttributeResourceParser.read(conf, null, doc2.item(i));
            }
            // Checked after imports are merged, so the controller must sit on this file's own root
            // element; it replaces any controller value copied from an import.
            if (className == null || className.length() == 0) {
        		throw new IllegalStateException("アトリビュート定義管理クラスの設定がありません");
            }
        	conf.put(DEFAULT_CLASS, className);
        	return conf;
        } catch (final Exception e) {
            final String msg
            		= "[実装の問題]アトリビュート定義ファイルの読込に失敗しました";
            throw new RuleException(e, msg);
        }
	}
	
	/**
	 * Returns null when FileRepository finds nothing, which lets callers move on to the next
	 * locale fallback.
	 */
	private DataMap<String, Object> load(final String pmPath)
			throws RuleException {
		final String file;
		if (pmPath.endsWith(".xml")) {
			// Dots become slashes, so "a.b.Attr" maps to "a/b/Attr.xml"; for a name already ending
			// in .xml that extension is kept.
			file = pmPath.substring(0, pmPath.length() - ".xml".length()).replace(".", "/") + ".xml";
		} else {
			file = pmPath.replace(".", "/") + ".xml";
		}
		try {
			final InputStream io = FileRepository.find(file);
			if (io == null) {
				return null;
			} else {
				return load(io);
			}
		} catch (final Exception e) {
			throw new RuleException(e, "ファイルの検索に失敗");
		}
	}
	
	private void clearCache() {
		synchronized (this) {
			_cache.clear();
		}
	}
	
	/**
	 * Maps name-and-locale keys to built resources; filled by getResource and emptied by
	 * clearCache.
	 */
	private final DataMap<String, AttributeResourceIF> _cache
			= new DataMap.SynchronizeDataMap();
	
	// Inner-Class //
	
	private static final class AttributeResourceParser {
		
		/**
		 * Top-level pass: only attribute elements, compared case-insensitively, are kept. Each one
		 * is stored under its lowercased id as a map of its lowercased XML attributes, and a
		 * missing id fails. Their children are then read with that element as head.
		 */
		private static void read(final DataMap<String, Object> pmConf,
				final Node pmHead, final Node pmNode)
				throws NoSuchFieldException {
			final NamedNodeMap attr = pmNode.getAttributes();
			final NodeList list = pmNode.getChildNodes();
			final int len = list.getLength();
			final String name = pmNode.getNodeName().toLowerCase();
			final String head = (pmHead == null ? null : pmHead.getNodeName()
					.toLowerCase());
			if (head == null) {
				if ("attribute".equals(name)) {
					final DataMap<String, Object> data
							= new DataMap.SynchronizeDataMap();
					final int size;
					if (attr == null) {
						size = 0;
					} else {
						size = attr.getLength();
					}
					for (int i = 0; i < size; i++) {
						final Node temp = attr.item(i);
						String val = temp.getNodeValue();
						// Backslash escapes become control characters, then a backslash left
						// before a control character turns back into a literal escape, and line
						// endings are normalized to \n. So the text \n becomes a newline, while
						// \\n becomes a backslash plus newline and then ends as the two characters
						// backslash and n.
						val = val.replace("\\r\\n", "\r\n");
						val = val.replace("\\r", "\r");
						val = val.replace("\\n", "\n");
						val = val.replace("\\t", "\t");
						val = val.replace("\\\r", "\\r");
						val = val.replace("\\\n", "\\n");
						val = val.replace("\\\t", "\\t");
						val = val.replace("\r\n", "\n");
						val = val.replace("\r", "\n");
						data.put(temp.getNodeName().toLowerCase(), val);
					}
					if (data.containsKey(AttributeIF.ID) == false) {
						throw new NoSuchFieldException(
								"[実装の問題]<attribute>のidは必須です");
					}
					pmConf.put(((String) data.get(AttributeIF.ID)).toLowerCase(), data);
					for (int i = 0; i < len; i++) {
						AttributeResourceParser.read(data, pmNode, list.item(i));
					}
					return;
				}
			} else if ("attribute".equals(head)) {
				// Inside an attribute, only conversion and validate children become nested maps;
				// their values unescape only \t and \n, and their element children go to the
				// two-argument read.
				if (AttributeIF.RULE_CONVERSION.equals(name) || AttributeIF.RULE_VALIDATE.equals(name)) {
					final DataMap<String, Object> data
							= new DataMap.SynchronizeDataMap();
					final int size;
					if (attr == null) {
						size = 0;
					} else {
						size = attr.getLength();
					}
					pmConf.put(name.toLowerCase(), data);
					for (int i = 0; i < size; i++) {
						final Node temp = attr.item(i);
						data.put(temp.getNodeName().toLowerCase(), temp
								.getNodeValue().replace("\\t", "\t")
								.replace("\\n", "\n"));
					}
					for (int i = 0; i < len; i++) {
						if (list.item(i).getNodeType() != Node.TEXT_NODE) {
							AttributeResourceParser.read(data, list.item(i));
						}
					}
					return;
				}
			}
			return;
		}
		
		/**
		 * An element with any children, even whitespace alone, becomes an empty Vector under its
		 * name, and its element children are then read into the same map. A childless element's
		 * XML attributes become a map; for <values><value a="1"/><value a="2"/></values>, values
		 * maps to a Vector of two maps. A childless node with no attributes, such as a comment, is
		 * dropped.
		 */
		private static void read(final DataMap<String, Object> pmConf,
				final Node pmNode) {
			final NamedNodeMap attr = pmNode.getAttributes();
			final NodeList list = pmNode.getChildNodes();
			final int len = list.getLength();
			if (len > 0) {
				pmConf.put(pmNode.getNodeName(), new Vector<>());
				for (int i = 0; i < len; i++) {
					if (list.item(i).getNodeType() != Node.TEXT_NODE) {
						AttributeResourceParser.read(pmConf, list.item(i));
					}
				}
				return;
			}
			final DataMap<String, Object> conf
					= new DataMap.SynchronizeDataMap();
			final String name = pmNode.getParentNode().getNodeName();
			final int size;
			if (attr == null) {
				size = 0;
			} else {
				size = attr.getLength();
			}
			if (size == 0) {
				return;
			}
			for (int i = 0; i < size; i++) {
				final Node temp = attr.item(i);
				conf.put(temp.getNodeName(), temp.getNodeValue()
						.replace("\\t", "\t").replace("\\n", "\n"));
			}
			// A leaf joins its parent's Vector when the parent's name is already a key, and a
			// non-Vector value there fails. Otherwise the leaf is stored under its own name,
			// replacing any earlier leaf of that name.
			if (pmConf.containsKey(name)) {
				final Object obje = pmConf.get(name);
				if (obje instanceof Vector) {
					final Vector<DataMap<String, Object>> data
							= (Vector<DataMap<String, Object>>) obje;
					data.add(conf);
					return;
				}
				throw new UnsupportedOperationException(
						"unsupported format : attribute.param");
			} else {
				pmConf.put(pmNode.getNodeName(), conf);
				return;
			}
		}
	}
}
