/*
 * A JSP tag that fetches a menu definition by its name property through MenuResourceFactory,
 * renders its entries as HTML and writes the result to the page, never evaluating the tag body.
 * With a null or empty name the factory falls back to the common resource, and it applies the
 * current user's locale when one exists. conversionMenuHTML walks the entry list recursively. For
 * each entry it first loads that entry's authority attributes into inherited base-class state and
 * asks isVisibility, so hidden entries and everything under them are dropped.
 */
package jp.co.fennera.usax.web.tag.menu;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.web.tag.AbstractCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;

/**
 * Renders a menu definition as HTML.
 */
public class MenuTag extends AbstractCustomTag {

  private static final long serialVersionUID = -2020L;

//##############################################################################
////Property
//##############################################################################
  private      String    _name;

  /**
   * Sets the menu definition file.
   * @param pmText menu definition file
   */
  public    void      setName(String pmText) { _name = pmText; }

//##############################################################################
////Constructor
//##############################################################################
  public MenuTag() {
    super();
    this.clear();
  }

//##############################################################################
////Implementation
//##############################################################################
  /**
   * Writes the menu HTML to the page.
   */
  protected int  doStart() throws JspException {
    try {
      // When no definition file exists, get returns null and the next call throws. The catch below
      // wraps that, like any other failure, in a JspException.
      MenuResourceIF menu = MenuResourceFactory.get(_name);
      String html = conversionMenuHTML(menu.getMenuData());

      JspWriter xWriter = pageContext.getOut();

      // An empty result writes nothing to the page, not even a line break.
      if (html.length() != 0) xWriter.println(html);

    } catch (Exception ex) {
      throw new JspException("\u753b\u9762\u51fa\u529b\u6642\u306b\u30a8\u30e9\u30fc\u767a\u751f", ex);
    }

    return SKIP_BODY;
  }
  /**
   * Resets the tag properties.
   */
  protected void clear() {
    // A null name makes MenuResourceFactory use its common menu resource when doStart runs.
    this.setName(null);
  }

  /**
   * <p>Converts menu entries to HTML, skipping entries the user may not see.</p>
   */
  @SuppressWarnings("boxing")
  private String conversionMenuHTML(List<Map<String, Object>> pmMenu) {
    StringBuilder buff = new StringBuilder();

    for (Map<String, Object> menu : pmMenu) {

      // All four authority values are set from the current entry before isVisibility is checked.
      // Keys the entry lacks are passed as null rather than kept from the previous entry.
      super.setVisibleAuthority((String)menu.get("visibleAuthority"));
      super.setDisableAuthority((String)menu.get("disableAuthority"));
      
      super.setVisibleGroupAuthority((String)menu.get("visibleGroupAuthority"));
      super.setDisableGroupAuthority((String)menu.get("disableGroupAuthority"));

      if ( ! super.isVisibility() ) continue;

      switch((MenuResourceIF.Types)menu.get("type")) {
        case MENU:
          // Children are rendered before the heading. A group whose children all produce no
          // output, for example because every child is hidden, is left out entirely.
          String tmp = conversionMenuHTML((List<Map<String, Object>>)menu.get("menu"));

          if (tmp.length() != 0) {
            // The id is upper-cased and used twice. For example, id "admin" gives a heading id of
            // LABEL_ADMIN and a container div id of ADMIN.
            String id = (menu.containsKey("id"))? ((String)menu.get("id")).toUpperCase(): null;
            HTMLTag tag = null;
            
            // With onClick, the heading is an anchor with href "#!" and the image goes inside it.
            // Without onClick, the image is written before a plain span as a sibling.
            if( menu.containsKey(MenuResourceIF.CLICK_EVENT) ){
            	tag = new HTMLTag("a");
            	tag.setAttribute("href", "#!");
            	tag.setAttribute(MenuResourceIF.CLICK_EVENT, (String)menu.get(MenuResourceIF.CLICK_EVENT));
            	
            	if( menu.containsKey(MenuResourceIF.IMAGE) ) {
                  HTMLTag img = new HTMLTag("img");
                  img.setAttribute("src", (String)menu.get(MenuResourceIF.IMAGE));
                  tag.addChildTag(img);
               }
            } else  {
              if( menu.containsKey(MenuResourceIF.IMAGE) )  {
                final HTMLTag img = new HTMLTag("img");
                img.setAttribute("src", (String)menu.get(MenuResourceIF.IMAGE));
                buff.append(img.toString());
              }

              tag = new HTMLTag("span");
            }
            
            tag.setHTMLValue((String)menu.get(MenuResourceIF.TEXT));
            if ( id != null) tag.setAttribute("id", new StringBuilder().append("LABEL_").append(id).toString());
            buff.append(tag.toString());

            buff.append("<br>");

            // The child markup built by the recursive call is wrapped in a div that carries the
            // group's id and css class.
            tag = new HTMLTag("div");
            if ( id != null ) tag.setAttribute("id", id);
            if ( menu.containsKey(MenuResourceIF.CSS)) tag.setAttribute("class", (String)menu.get(MenuResourceIF.CSS));
            tag.setPlainValue(tmp);
            buff.append(tag.toString());
          }
          break;

        case LABEL:
          // A label reuses the LABEL_ prefix for its id, just like a group heading, and also
          // applies the css class to its span.
          String id = (menu.containsKey("id"))? ((String)menu.get("id")).toUpperCase(): null;

          if( menu.containsKey(MenuResourceIF.IMAGE) )  {
            final HTMLTag img = new HTMLTag("img");
            img.setAttribute("src", (String)menu.get(MenuResourceIF.IMAGE));
            buff.append(img.toString());
          }

          HTMLTag tag = new HTMLTag("span");
          tag.setHTMLValue((String)menu.get(MenuResourceIF.TEXT));
          if ( id!= null) tag.setAttribute("id", new StringBuilder().append("LABEL_").append(id).toString());
          if ( menu.containsKey(MenuResourceIF.CSS)) tag.setAttribute("class", (String)menu.get(MenuResourceIF.CSS));
          buff.append(tag.toString());
          buff.append("<br>");
          break;

        case LINK:
          tag = new HTMLTag("a");

          id = (menu.containsKey("id"))? ((String)menu.get("id")).toUpperCase(): null;
          if ( id!= null) tag.setAttribute("id", id);

          if ( menu.containsKey(MenuResourceIF.CSS))  tag.setAttribute("class", (String)menu.get(MenuResourceIF.CSS));

          String xPath = (String)menu.get(MenuResourceIF.HREF);
          // The prefix check ignores case, and the same-length prefix is removed. For example,
          // "JavaScript:openHelp()" becomes href "#!" with onclick "openHelp()".
          if (xPath.toLowerCase().startsWith("javascript:")) {
            xPath = xPath.substring("javascript:".length());
            tag.setAttribute("href", "#!");
            tag.setAttribute("onclick", xPath);

          } else {
            tag.setAttribute("href", xPath);
          }

          if ( menu.containsKey(MenuResourceIF.IMAGE) )  {
            HTMLTag img = new HTMLTag("img");
            img.setAttribute("src", (String)menu.get(MenuResourceIF.IMAGE));
            tag.addChildTag(img);
          }

          // The text is added after the image child is attached.
          tag.addHTMLValue((String)menu.get(MenuResourceIF.TEXT));
          buff.append(tag.toString());
          buff.append("<br>");
          break;
          
        case LINE:
        	// A separator uses only the css attribute, and no line break is appended after it,
        	// unlike the other entry types.
        	tag = new HTMLTag("hr");
        	if ( menu.containsKey(MenuResourceIF.CSS))
        		tag.setAttribute("class", (String)menu.get(MenuResourceIF.CSS));
        	buff.append(tag.toString());
        	break;

        default:
          throw new UnsupportedOperationException("\u30e1\u30cb\u30e5\u30fc\u5b9a\u7fa9\u3068\u3057\u3066\u672a\u5bfe\u5fdc\u306e\u30bf\u30b0\u3067\u3059 - "+menu);
      }
    }

    return buff.toString();
  }
}
