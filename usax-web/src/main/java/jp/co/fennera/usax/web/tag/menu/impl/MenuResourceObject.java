/*
 * Wraps a configuration map and a name as a menu resource. The menu rows are read from the map's
 * "menu" entry, and toString prints the name, an equals sign and the whole map.
 */
package jp.co.fennera.usax.web.tag.menu.impl;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.web.tag.menu.MenuResourceIF;

public class MenuResourceObject implements MenuResourceIF {

  public MenuResourceObject(final Map<String, Object> pmConf, final String pmName) {
    _data = pmConf;
    _name = pmName;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getMenuData() {
    return (List<Map<String, Object>>)this._data.get("menu");
  }

  @Override
  public String getName() {
    return this._name;
  }

  @Override
  public String toString() {
    return getName() + "=" + this._data;
  }

  private final Map<String, Object> _data;

  private final String _name;
}
