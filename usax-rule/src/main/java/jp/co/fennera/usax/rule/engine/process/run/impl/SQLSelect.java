/*
 * Builds a select query on the parent class's shared entity from a rule definition map, runs it,
 * and stores or streams the result. connect reads "value" and "formula" for select items and
 * "join" and "link" for joined entities. It then reads "where", "group" and "order" for
 * conditions, grouping and sorting, and skips each entry whose condition RuleUtil.isAliveCommand
 * rejects. Literal and calculated items go to addFormulaValue, and column names go to the entity's
 * filter names. All setup must finish before find or fill runs, because each step mutates the same
 * entity and filter.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.ActiveEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.io.CSVWriter;

/**
* データを取得するコマンドです。<br>
*
* SQL版
*
*/
public class SQLSelect extends AbstractSQLView {

	/**
	 * 接続
	 *
	 * @return ループ有無
	 *
	 * @throws RuleException 例外
	 */
	@Override
	protected boolean connect() throws RuleException {

		// parm and ress are the maps that conditions and command text are evaluated against; ress
		// also receives the result under id.
		Map<String, Object> parm = super.getParameter();
		Map<String, Object> ress = super.getResponse();
		DataBeanIF bean = super.getBean();

		try {
			List<Map<String, Object>> value;
			try {
				// The cast checks only that the object is a List; a wrong element type fails later
				// inside the loop and is reported there as a value-definition error.
				value = (List<Map<String, Object>>) _rule.get("value");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]valueの定義が正しくない - " + _rule, e);
			}

			List<Map<String, Object>> formula;
			try {
				formula = (List<Map<String, Object>>) _rule.get("formula");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]formulaの定義が正しくない - " + _rule, e);
			}

			// Formula entries are merged into a copy of the value list, so the rule definition's
			// list stays as it is.
			if (formula != null) {
				// For example, two value entries and one formula entry give a three-entry list
				// with the formula entry last.
				value = (value == null) ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(value);
				value.addAll(formula);
			}

			// An empty or missing type means find, and the match ignores case, so "CSV" is
			// accepted as csv.
			String type = (String) _rule.get("type");
			if (type == null || type.length() == 0) {
				type = "find";
			} else {
				type = type.toLowerCase();
				if (!"find".equals(type) && !"fill".equals(type) && !"csv".equals(type)) {
					throw new IllegalArgumentException("[実装の問題]検索タイプが正しくない - " + type);
				}
			}

			// A CSV export takes its column list from the keys built from value, so without value
			// it would have no columns.
			if (("csv".equals(type)) && (value == null || value.size() == 0)) {
				throw new IllegalArgumentException("[実装の問題]検索タイプがCSVの場合、valueは必須です");
			}

			Map<String, String> calc = new HashMap<String, String>();
			List<String> keys = new ArrayList<String>();
			// Clearing filter names first means only the items of this run are selected on the
			// shared entity.
			super.getEntity().setFilterNames(null);

			if(value != null) {
				try {

					// Each entry must give exactly one of val, map or formula, and val or formula
					// also needs key as the alias.
					for (Map<String, Object> conf : value) {
						if (!RuleUtil.isAliveCommand(conf, parm, ress, bean)) {
							continue;
						}

						String base = (String) conf.get("base");
						String map = (String) conf.get("map");
						String cal = (String) conf.get("formula");
						String val = (String) conf.get("val");
						String key = (String) conf.get("key");

						if (val == null && map == null && cal == null) {
							throw new RuleException("[実装の問題]取得項目の指定がない(val/map/formulaは何れか１つを指定してください　- " + conf);
						}

						if ((val != null && (map != null || cal != null)) ||
							(map != null && cal != null)) {
							throw new RuleException("[実装の問題]取得項目の指定が複数(val/map/formulaは何れか１つを指定してください　- " + conf);
						}

						if ((val != null || cal != null) && key == null) {
							throw new RuleException("[実装の問題]val/formulaの使用時はkey(別名)は必須です");
						}

						// For example, base "a", map "name" and key "nm" give "a.name:nm"; without
						// key the entry is just "a.name".
						if (map != null) {
							if (base != null) {
								map = base + "." + map;
							}
							if (key == null) {
								keys.add(map);
							} else {
								keys.add(map + ":" + key);
							}

						} else if (cal != null) {
							// The formula text is expanded against parm, ress and bean; an empty
							// result registers the literal null under key.
							cal = CommandUtil.conversionCommandText(parm, ress, bean, cal);

							if(cal == null || cal.length() == 0) {
								calc.put(key, "null");
							} else {
								calc.put(key, cal);
							}

							keys.add(key);

						} else {
							// The datatype comes from the entry itself; failing that, it comes
							// from the bean's attribute resource for key, whose dataformat is used
							// only when that datatype is non-empty.
							String dataType = (String) conf.get("datatype");
							String dataText = null;
							if (dataType == null  || dataType.length() == 0) {
								AttributeResourceIF attr = bean.getAttributeResource();
								if (attr.hasAttribute(key)) {

									dataType = (String) attr.getAttribute(key).getConf("datatype");
									if (dataType != null && dataType.length() > 0) {
										dataText = (String) attr.getAttribute(key).getConf("dataformat");
									}
								}
							} else {
								dataText = (String) conf.get("dataformat");
							}

							// 文字列値はクォートをエスケープしてリテラルとして埋め込む
							Object tmp = conversionValue(getVal(val), dataType, dataText);
							// When conversion yields a Values.NValue, the def entry is converted
							// the same way and used instead.
							if (tmp instanceof Values.NValue) {
								Object def = getVal((String)conf.get("def"));
								def = conversionValue(def, dataType, dataText);
								if ((def instanceof Integer) || (def instanceof BigDecimal) || (def instanceof Values.NValue)) {
									calc.put(key, def.toString());
								} else {
									// Integer, BigDecimal and NValue values go in unquoted;
									// anything else is quoted with single quotes doubled, so
									// O'Neil becomes 'O''Neil'.
									calc.put(key, "'" + String.valueOf(def).replace("'", "''") + "'");
								}
							} else if ((tmp instanceof Integer) || (tmp instanceof BigDecimal)) {
								calc.put(key, tmp.toString());
							} else {
								calc.put(key, "'" + String.valueOf(tmp).replace("'", "''") + "'");
							}

							keys.add(key);
						}
					}

				} catch (Exception e) {
					// Any failure in the loop, including the RuleExceptions above, is rethrown
					// here and finally wrapped again as a RuleException by the outer catch.
					throw new IllegalArgumentException("[実装の問題]value定義が正しくない - " + _rule, e);
				}

				// Join and link columns are added to keys after this call, and keys later serves
				// as the CSV column list.
				if (keys.size() > 0) {
					super.getEntity().addFilterNames(keys);
				}

				if (calc.size() > 0) {
					// Calculated and literal items are registered on the view with their alias as
					// the name.
					addFormulaValue(calc);
					calc.clear();
				}
			}

			List<Map<String, Object>> join;
			try {
				join = (List<Map<String, Object>>) _rule.get("join");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]外部結合の設定が正しくない - " + _rule, e);
			}

			if (join != null) {
				try {
					for (Map<String, Object> temp : join) {
						if (!RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
							continue;
						}

						String joinSchema = (String) temp.get("schema");
						String joinEntity = (String) temp.get("entity");
						String joinType = (String) temp.get("type");
						String joinBase = (String) temp.get("base");

						String[] joinKeys;
						String[] joinVals;

						// A join needs keys; column is optional and defaults to no columns.
						if (temp.containsKey("keys")) {
							joinKeys = ((String) temp.get("keys")).split(",");
							if (temp.containsKey("column")) {
								joinVals = ((String) temp.get("column")).split(",");
							} else {
								joinVals = new String[0];
							}

						} else {
							throw new RuleException(
									"[実装の問題]外部結合の結合キー(keys)は必須です - " + join);
						}

						super.addJoinEntity(joinSchema, joinEntity, joinType,
								joinBase, joinKeys, joinVals);
						String tmp;
						// Each non-blank column adds its alias to keys, so " b:y" adds "y" and "x"
						// adds "x".
						for (String item : joinVals) {
							if ((tmp = item.trim()).length() != 0) {
								if (tmp.contains(":")) {
									keys.add(tmp.split(":")[1]);
								} else {
									keys.add(tmp);
								}
							}
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("[実装の問題]join定義が正しくない - " + _rule, e);
				}
			}

			List<Map<String, Object>> link;
			try {
				link = (List<Map<String, Object>>) _rule.get("link");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]等結合の設定が正しくない - " + _rule, e);
			}

			if (link != null) {
				try {
					for (Map<String, Object> temp : link) {
						if (!RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
							continue;
						}

						String linkSchema = (String) temp.get("schema");
						String linkEntity = (String) temp.get("entity");
						String linkBase = (String) temp.get("base");

						String[] linkKeys;
						String[] linkVals;

						// Unlike join, link treats both keys and column as optional.
						if (temp.containsKey("keys")) {
							linkKeys = ((String) temp.get("keys")).split(",");
						} else {
							linkKeys = new String[0];
						}

						if (temp.containsKey("column")) {
							linkVals = ((String) temp.get("column")).split(",");
						} else {
							linkVals = new String[0];
						}

						super.addLinkEntity(linkSchema, linkEntity, linkBase,
								linkKeys, linkVals);

						String tmp;
						for (String item : linkVals) {
							if ((tmp = item.trim()).length() != 0) {
								if (tmp.contains(":")) {
									keys.add(tmp.split(":")[1]);
								} else {
									keys.add(tmp);
								}
							}
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("[実装の問題]link定義が正しくない - " + _rule, e);
				}
			}

			List<List<Map<String, Object>>> where;
			try {
				where = (List<List<Map<String, Object>>>) _rule.get("where");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]検索条件の定義が正しくない - " + _rule, e);
			}

			if (where != null) {
				// Each alive inner list is mapped into the current filter entry, and nextEntry
				// then starts a new entry for the following list.
				FilterIF filter = super.getEntity().getFilter();
				int size = where.size();
				try {
					for (List<Map<String, Object>> temp : where) {
						if (!RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
							continue;
						}

						for (Map<String, Object> conf : temp) {
							// Maps that carry a condition key are not mapped as filter conditions.
							if (conf.containsKey("condition")) {
								continue;
							}
							if (!RuleUtil.isAliveCommand(conf, parm, ress, bean)) {
								continue;
							}
							super.mappingFilter(conf);
						}

						if (size > 0) {
							filter.nextEntry();
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("[実装の問題]where定義が正しくない - " + _rule, e);
				}
			}

			List<List<Map<String, Object>>> group;
			try {
				group = (List<List<Map<String, Object>>>) _rule.get("group");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]集約項目の定義が正しくない - " + _rule, e);
			}

			if (group != null) {
				try {
					// Group lists are processed like where lists, but no new filter entry is
					// started between them.
					for (List<Map<String, Object>> temp : group) {
						if (!RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
							continue;
						}

						for (Map<String, Object> conf : temp) {

							if (conf.containsKey("condition")) {
								continue;
							}

							if (!RuleUtil.isAliveCommand(conf, parm, ress, bean)) {
								continue;
							}

							super.mappingGroup(conf);
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("[実装の問題]group定義が正しくない - " + _rule, e);
				}
			}

			List<List<Map<String, Object>>> order;
			try {
				order = (List<List<Map<String, Object>>>) _rule.get("order");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("[実装の問題]ソート順の定義が正しくない - " + _rule, e);
			}

			if (order != null) {
				try {
					for (List<Map<String, Object>> temp : order) {

						if (!RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
							continue;
						}

						for (Map<String, Object> conf : temp) {

							if (conf.containsKey("condition")) {
								continue;
							}
							if (!RuleUtil.isAliveCommand(conf, parm, ress, bean)) {
								continue;
							}

							super.mappingOrder(conf);
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("[実装の問題]order定義が正しくない - " + _rule, e);
				}
			}

			// The result key defaults to the entity's domain name when the rule gives no id.
			String entity = super.getEntity().getDomainName();
			String id = (String) _rule.get("id");
			if (id == null || id.length() == 0) {
				id = entity;
			}

			// All parameters are copied into the filter's condition map before the query runs.
			super.getEntity().getFilter().getConditionMap().putAll(parm);

			switch (type) {
			case "find":
				ress.put(id, find());

				break;

			case "fill":
				EntityObjectIF one = fill();
				// With no row found, id is removed from ress, so no earlier value remains under
				// it.
				if (one == null) {
					ress.remove(id);
				} else {
					ress.put(id, one.toPersistence());
				}

				break;

			case "csv":
				// The stream and character set come from parm under id-prefixed keys; for id
				// "user" these are "user.OutputStream" and "user.Character".
				OutputStream outstream = (OutputStream) parm
						.get(id + ".OutputStream");
				String character = (String) parm.get(id
						+ ".Character");
				EntitySetIF res = null;
				CSVWriter csv = null;
				try {
					// For columns, "a.name" becomes "name", while "a.name:nm" and a bare alias
					// such as "nm" are left unchanged.
					String[] columns = keys.toArray(new String[] {});
					for (int i = 0; i < columns.length; i++) {
						// 別名指定のない項目は修飾名を外して列名とする
						if (columns[i].contains(":")) {

						} else if (columns[i].contains(".")) {
							columns[i] = columns[i].substring(columns[i].lastIndexOf(".") + 1);
						}
					}

					log.debug("Start get the results to CSV", columns);

					csv = new CSVWriter(outstream, character, columns);
					// The header row is written unless parm holds an id + ".OutputHeader" value
					// that says otherwise.
					if (parm.containsKey(id
							+ ".OutputHeader")) {
						csv.setHeader((Boolean) parm.get(id
								+ ".OutputHeader"));
					} else {
						csv.setHeader(true);
					}
					// The delimiter may be a Character or a one-character String; any other type
					// or length is rejected.
					if (parm.containsKey(id + ".Delimiter")) {
						Object tmp = parm.get(id
								+ ".Delimiter");
						if (tmp instanceof Character) {
							csv.setDelimiter((Character) tmp);

						} else if (tmp instanceof String) {
							if (((String) tmp).length() != 1) {
								throw new IllegalArgumentException(
										"[実装の問題]CSVダウンロードの区切り文字は１文字で指定してください - "
												+ tmp);
							}

							csv.setDelimiter(((String) tmp).charAt(0));

						} else {
							throw new IllegalArgumentException(
									"[実装の問題]CSVダウンロードの区切り文字が未対応のデータ型です - " + tmp);
						}
					}

					res = find();
					// Each row's persistence map is written as one CSV line.
					while (res.next()) {

						EntityObjectIF dat = res.get();
						csv.putAll(dat.toPersistence());
						csv.next();
					}
					log.debug(" L results count", csv.getRows());
				} finally {
					// The writer and the result set are closed whether the export succeeds or
					// fails.
					if (csv != null) {
						csv.close();
					}
					if (res != null) {
						res.close();
					}
				}
				break;

			default:
				throw new UnsupportedOperationException(
						"未対応の検索タイプです - " + type);
			}

		} catch (Exception e) {
			// Every failure in connect, including configuration errors, reaches the caller as a
			// RuleException.
			throw new RuleException(e, "データの取得に失敗しました");
		}

		// connect returns true on every path that does not throw.
		return true;
	}

	/**
	 * コンストラクタ
	 *
	 * @param pmRule ルール定義
	 *
	 * @throws RuleException
	 *             実装でスローされる例外
	 */
	public SQLSelect(final Map<String, Object> pmRule) throws RuleException {
		super(pmRule);
	}

	/**
	 * 計算フィールドの追加設定を行う。
	 * @param pmCalc 計算フィールドマップ
	 * @throws RuleException 例外
	 */
	private void addFormulaValue(Map<String, String> pmCalc) throws RuleException {

		// Each entry of pmCalc is added to the view as a formula whose name is its key, in the
		// map's iteration order.
		ActiveEntitiesView view = transform(super.getEntity());
		if (pmCalc != null) {
			for (String key : pmCalc.keySet()) {
				view.addFormulaValue(pmCalc.get(key), key);
			}
		}
	}

	/**
	 * データの検索を行う。
	 *
	 * @return Entity情報
	 *
	 * @throws RuleException
	 *             実行例外
	 */
	private EntitySetIF find() throws RuleException  {
		final EntityObjectIF data = getEntity();

		try {

			// The returned set is still open, so the caller must close it, as the csv branch and
			// fill do.
			EntitySetIF ret = data.find();
			return ret;

		} catch (Exception e) {
			throw new RuleException(e, "検索に失敗しました");
		}
	}

	/**
	 * 単一Entityのデータを取得する。
	 *
	 * @return Entity
	 *
	 * @throws RuleException
	 *             実行例外
	 */
	private EntityObjectIF fill() throws RuleException {

		// Only the first row is returned; try-with-resources closes the set, and null means no
		// rows.
		try (EntitySetIF list = find()) {
			if (list.next()) {
				return list.get();
			}

		} catch (Exception e) {
			throw new RuleException(e, "検索に失敗しました");
		}

		return null;
	}

}
