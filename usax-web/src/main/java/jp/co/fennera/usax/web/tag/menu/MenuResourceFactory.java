package jp.co.fennera.usax.web.tag.menu;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;
import jp.co.fennera.usax.web.WebException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads and caches menu definitions.
 */
public final class MenuResourceFactory {

  /**
   * Returns the menu definition for the given file, language and country.
   * 
   * @param pmMenuFile menu definition file; the common resource is used when null or empty
   * @param pmLanguage language suffix, may be null
   * @param pmCountry country suffix, may be null
   * @return menu definition, or null if no file was found
   * 
   * @throws WebException if the menu definition could not be loaded
   */
  public static MenuResourceIF get(String pmMenuFile, String pmLanguage, String pmCountry) throws WebException {
    return my.getResource((pmMenuFile == null || pmMenuFile.length() == 0) ? MenuResourceIF.COMMON_RESOURCE : pmMenuFile, pmLanguage, pmCountry);
  }
  /**
   * Returns the menu definition for the given file, using the current user's locale.
   * 
   * @param pmMenuFile menu definition file; the common resource is used when null or empty
   * @return menu definition, or null if no file was found
   * 
   * @throws WebException if the menu definition could not be loaded
   */
  public static MenuResourceIF get(String pmMenuFile) throws WebException {
    UserInfo xUser = UserInfo.getUserInfo();

    return (xUser == null) ? get(pmMenuFile, null, null) : get(pmMenuFile, xUser.getLanguage(), xUser.getCountry());
  }
  /**
   * Returns the common menu definition, using the current user's locale.
   * 
   * @return menu definition, or null if no file was found
   * 
   * @throws WebException if the menu definition could not be loaded
   */
  public static MenuResourceIF get() throws WebException {
    return get("");
  }
  /**
   * Reads a menu definition from the given stream. The result is not cached.
   * 
   * @param pmFile menu definition stream
   * @return menu definition
   * 
   * @throws WebException if the menu definition could not be loaded
   */
  public static MenuResourceIF get(InputStream pmFile) throws WebException {
    return my.getResource(pmFile);
  }
  /**
   * Clears the cached menu definitions.
   */
  public static void clear() {
    my.clearCache();
  }

  //////////////////////////////////////////////////////////////////////////////
//Implementation
////////*///////////////////////////////////////////////////////////////////////*
  private static final MenuResourceFactory my = new MenuResourceFactory();
  private MenuResourceFactory() {
    super();
  }
  /**
   * Returns the cached menu definition, loading it with locale fallback on first access.
   */
  private MenuResourceIF getResource(final String pmMenuName, final String pmLanguage, final String pmCountry) throws WebException {
    String vn = (pmMenuName == null || pmMenuName.length() == 0)?  MenuResourceIF.COMMON_RESOURCE : pmMenuName;
    // The cache key carries the locale suffix, e.g. "Menu" with "ja" and "JP" gives "Menu_ja_JP",
    // so each locale is cached separately even when it falls back to the same file.
    String xPath = (pmLanguage == null || pmCountry == null)?  vn : new StringBuilder(vn).append("_").append(pmLanguage).append("_").append(pmCountry).toString();

    // With a language but no country the key becomes "Menu_ja"; with a country but no language the
    // suffix is dropped entirely.
    if ( ( pmLanguage != null ) && ( pmCountry == null ) ) {
      xPath = ( pmLanguage == null ) ? vn :  new StringBuilder(vn).append("_").append(pmLanguage).toString();
    }

    // Checked again inside the lock so that two threads missing at once load and instantiate the
    // definition only once.
    if ( ! _cache.containsKey(xPath) ) {
      synchronized(_cache) {
        if ( ! _cache.containsKey(xPath) ) {

          Map<String, Object> xConf = null;

          // Fallback order is language_country, then language, then the bare name; the first file
          // found wins, and a file that exists but fails to parse throws rather than falling back.
          xConf = ( pmLanguage == null || pmCountry == null ) ? null: load( new StringBuilder(vn).append("_").append(pmLanguage).append("_").append(pmCountry).toString() );
          xConf = ( xConf != null ) ? xConf : ( ( pmLanguage == null ) ? null: load(new StringBuilder(vn).append("_").append(pmLanguage).toString()) );
          xConf = (xConf != null)? xConf: load(vn);
          // Nothing is cached when no file exists, so every later call for this key searches the
          // repository again.
          if (xConf == null) return null;

          try {
            // The "controller" attribute names the implementing class, which must have a public
            // constructor taking (Map, String).
            String className = (String)xConf.get(MenuResourceIF.DEFAULT_CLASS);

            MenuResourceIF obje = (MenuResourceIF)Class.forName(className)
                                                       .getConstructor(Map.class, String.class)
                                                       .newInstance(xConf, xPath);

            // The instance is stored under the locale key, which is also passed to it as its name.
            _cache.put(xPath, obje);

          } catch (Exception ex) {
            String eTxt = "[\u8a2d\u5b9a\u306e\u554f\u984c]\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u30af\u30e9\u30b9\u306e\u751f\u6210\u306b\u5931\u6557";
            String help = "(\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u306econtroller\u3092\u8981\u78ba\u8a8d)";
            throw new WebException(ex,eTxt+help+" - "+xPath);

          }
        }
      }
    }

    // Can return null after a concurrent clear() removes the entry between the check above and
    // this read.
    return _cache.get(xPath);

  }
  /**
   * Creates a menu definition from the given stream without caching it.
   */
  private MenuResourceIF getResource(final InputStream pmFile) throws WebException {
    Map<String, Object> xConf = load(pmFile);

    try {
      String className = (String)xConf.get(MenuResourceIF.DEFAULT_CLASS);

      MenuResourceIF obje = (MenuResourceIF)Class.forName(className)
                                                 .getConstructor(Map.class, String.class)
                                                 .newInstance(xConf, "unknown");
      return obje;

    } catch (Exception ex) {
      String eTxt = "[\u8a2d\u5b9a\u306e\u554f\u984c]\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u7ba1\u7406\u30af\u30e9\u30b9\u306e\u751f\u6210\u306b\u5931\u6557";
      String help = "(\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u306econtroller\u3092\u8981\u78ba\u8a8d)";
      throw new WebException(ex, eTxt+help);
    }
  }
  /**
   * Parses a menu definition XML stream, merging imported definitions. The stream is closed afterwards.
   */
  private DataMap<String, Object> load(InputStream pmFile) throws WebException {
    DocumentBuilderFactory xFact = DocumentBuilderFactory.newInstance();
    String className = null;

    try {
      // External entities and DTDs are not resolved, so parsing never fetches anything outside the
      // stream.
      xFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder xBuilder = xFact.newDocumentBuilder();

      Node dat = xBuilder.parse(pmFile).getDocumentElement();

      NamedNodeMap atr = dat.getAttributes();
      String[] exts = null;

      // Only "controller" and "import" on the root element are read; other root attributes are
      // ignored.
      for (int i=0, n=(atr == null)? 0: atr.getLength();i<n;i++) {
        Node tmp = atr.item(i);

        if (MenuResourceIF.DEFAULT_CLASS.equals(tmp.getNodeName())) {
          className = tmp.getNodeValue();

        } else if ( MenuResourceIF.EXTENDS.equals(tmp.getNodeName()) ) {
          // Imports are comma-separated paths; blanks around entries are trimmed and empty entries
          // skipped.
          exts = tmp.getNodeValue().split(",");
        }
      }

      DataMap<String, Object> xObject = new DataMap.SynchronizeDataMap<String, Object>();
      List<Map<String, Object>> inherited = new Vector<Map<String, Object>>();

      if ( exts != null ) {
        for ( String ext : exts ) {
          ext = ext.trim();
          if ( ext.length() == 0 ) continue;

          // Imports load recursively through the repository; a file that imports itself, directly
          // or through a cycle, never terminates.
          Map<String, Object> parent = load(ext);

          // A missing import is fatal, unlike a missing top-level file, which only yields null.
          if ( parent == null ) throw new FileNotFoundException(ext);

          // Later imports overwrite earlier keys and the "controller" entry put below replaces
          // imported ones; imported menu entries are collected and placed before this file's own.
          xObject.putAll(parent);
          Object menus = parent.get("menu");
          if ( menus instanceof List ) inherited.addAll((List<Map<String, Object>>) menus);
        }
      }

      NodeList doc = dat.getChildNodes();
      int len = doc.getLength();

      List<Map<String, Object>> data = new Vector<Map<String, Object>>(inherited);

      for (int i=0; i<len; i++) MenuResourceParser.read(data, doc.item(i));

      xObject.put("menu", data);

      // Checked after parsing so a malformed body is reported before a missing controller.
      if ( className == null || className.length() == 0 ) throw new IllegalStateException("\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u7ba1\u7406\u30af\u30e9\u30b9\u306e\u8a2d\u5b9a\u304c\u3042\u308a\u307e\u305b\u3093");

      xObject.put(MenuResourceIF.DEFAULT_CLASS, className);

      return xObject;

    } catch (Exception ex) {
      throw new WebException(ex, "[\u5b9f\u88c5\u306e\u554f\u984c]\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u8fbc\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
    } finally {
      try {
        // Closed here even on failure, so callers must not reuse the stream.
        if (pmFile != null) pmFile.close();

      } catch(IOException wr) {
        DebuggerFactory.get().warning("\u5207\u65ad\u6642\u306b\u30a8\u30e9\u30fc\u3092\u691c\u51fa");
      }
    }
  }
  /**
   * Looks up a menu definition file (".xml" is appended if missing); returns null if it does not exist.
   */
  private DataMap<String, Object> load(String pmPath) throws WebException {
    // "Menu" and "Menu.xml" resolve to the same file.
    final String fileName = (pmPath.endsWith(".xml"))? pmPath: new StringBuilder(pmPath).append(".xml").toString();

    try {
      final InputStream io = FileRepository.find(fileName);
      if (io == null) return null;

      return load(io);

    } catch (Exception ex) {
      throw new WebException(ex, "\u30d5\u30a1\u30a4\u30eb\u306e\u691c\u7d22\u306b\u5931\u6557");
    }
  }
  /**
   * Removes all cached menu definitions.
   */
  private void clearCache() {
    // Locks the factory rather than the map that getResource locks, so clearing can interleave
    // with a load in progress.
    synchronized(this) {
      _cache.clear();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
//Variable
////////*///////////////////////////////////////////////////////////////////////*
  private final Map<String, MenuResourceIF> _cache = new DataMap.SynchronizeDataMap<String, MenuResourceIF>();

//##############################################################################
////Inner class
//##############################################################################
  private static final class MenuResourceParser {
    private static void read(List<Map<String, Object>> pmConf, Node pmNode) throws NoSuchFieldException {
      NamedNodeMap atr = pmNode.getAttributes();
      NodeList list = pmNode.getChildNodes();
      int len = list.getLength();

      // Attributes are copied verbatim, so any extra attribute, such as the authority keys MenuTag
      // reads, passes through to rendering.
      Map<String, Object> menu = new DataMap.SynchronizeDataMap<String, Object>();

//copy the node attributes
      for (int i=0, n=(atr == null)? 0: atr.getLength();i<n;i++) {
        Node tmp = atr.item(i);
        menu.put(tmp.getNodeName(), tmp.getNodeValue());
      }

      // Tag names match case-insensitively; whitespace text and comments are skipped, and any
      // other node, including CDATA, is rejected.
      switch (pmNode.getNodeName().toLowerCase()) {
        case "menu":
          if ( ! menu.containsKey(MenuResourceIF.ID) ) {
            String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]menu\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
            String help = "(id\u5c5e\u6027\u306f\u5fc5\u9808)";
            throw new NoSuchFieldException(eTxt+help+" - "+menu);

          } else if ( ! menu.containsKey(MenuResourceIF.TEXT) ) {
            String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]menu\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
            String help = "(text\u5c5e\u6027\u306f\u5fc5\u9808)";
            throw new NoSuchFieldException(eTxt+help+" - "+menu);
          }

          List<Map<String, Object>> data = new Vector<Map<String, Object>>();

          // Nested menus recurse with no depth limit.
          for (int i=0; i<len; i++) read(data, list.item(i));

          menu.put("menu", data);
          menu.put("type", MenuResourceIF.Types.MENU);
          pmConf.add(menu);
          break;

        case "link":
          if ( ! menu.containsKey(MenuResourceIF.TEXT) ) {
            String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]menu\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
            String help = "(text\u5c5e\u6027\u306f\u5fc5\u9808)";
            throw new NoSuchFieldException(eTxt+help+" - "+menu);

          } else if ( ! menu.containsKey(MenuResourceIF.HREF) ) {
            String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]menu\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
            String help = "(href\u5c5e\u6027\u306f\u5fc5\u9808)";
            throw new NoSuchFieldException(eTxt+help+" - "+menu);
          }

          menu.put("type", MenuResourceIF.Types.LINK);
          pmConf.add(menu);
          break;

        case "label":
          if ( ! menu.containsKey(MenuResourceIF.TEXT) ) {
            String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]label\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
            String help = "(text\u5c5e\u6027\u306f\u5fc5\u9808)";
            throw new NoSuchFieldException(eTxt+help+" - "+menu);
          }

          menu.put("type", MenuResourceIF.Types.LABEL);
          pmConf.add(menu);
          break;
			// A line needs no attributes.
			case "line":
				menu.put("type", MenuResourceIF.Types.LINE);
				pmConf.add(menu);
				break;

        case "#text":
        case "#comment":
          break;

        default:
          String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]menu\u30bf\u30b0\u306e\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093";
          String help = "(\u6307\u5b9a\u3055\u308c\u305f\u30bf\u30b0\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093)";
          throw new UnsupportedOperationException(eTxt+help+" - "+menu);
      }
    }
  }
}
