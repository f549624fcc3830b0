package jp.co.fennera.usax.web.tag.menu;

import java.util.List;
import java.util.Map;

/**
 * Menu definition.
 */
public interface MenuResourceIF {
  /**
   * Menu entry types.
   */
  static enum Types {
    LABEL
  , MENU
  , LINK
  , LINE
  }

  /**
   * Base name of the common menu; ".xml" and any locale suffix are appended when it is looked up.
   */
  String COMMON_RESOURCE = "/jp/co/fennera/usax/resource/Menu";

  /** Root element attributes: implementing class and imported definitions */
  public static final String DEFAULT_CLASS   = "controller"
                            ,EXTENDS         = "import";
  /** Entry attributes */
  public static final String CLICK_EVENT     = "onClick";
  public static final String IMAGE           = "image"
                            ,TEXT            = "text"
                            ,HREF            = "href"
                            ,CSS             = "css"
                            ,ID              = "id";
  /**
   * Returns the name of this menu definition.
   * @return menu definition name
   */
  public String getName();
  /**
   * Returns the menu entries.
   * @return menu entries
   */
  public List<Map<String, Object>> getMenuData();
}
