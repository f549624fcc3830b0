/*
 * Builds, for one rule, a tree of ActiveEntitiesView objects joined or linked to the service's
 * main entity, and keeps each new view in one of two alias-keyed maps. Each add method reads an
 * entity spec of the form "schema.entity:alias" and resolves the base view it hangs from: the main
 * entity, a view already in either map, or one declared in the rule's "link" or "join" lists.
 * Declared bases are registered on demand by a recursive call, so declarations can be added in any
 * order. The new view is attached to its base and recorded under its alias. The overloads that
 * take values also register return columns or formulas on the new view.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.ActiveEntitiesView;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.util.CommandUtil;

/**
 * Two alias maps are kept per instance and filled only by the add methods below; subclasses read
 * them through the getters.
 */
@SuppressWarnings("serial")
public abstract class AbstractSQLView extends AbstractSQLService {

	/**
	 * get join entity map.
	 * 
	 * @return join entity map.
	 */
	protected Map<String, ActiveEntitiesView> getJoinEntitys() {
		// Returns the field itself, so entries put through this reference are seen by every add
		// method.
		return this._join;
	}

	/**
	 * get link entity map.
	 * 
	 * @return link entity map.
	 */
	protected Map<String, ActiveEntitiesView> getLinkEntitys() {
		return this._link;
	}

	/**
	 * add join entity.
	 * 
	 * @param pmSchema schema name.
	 * @param pmEntity entity name.
	 * @param pmType join type.
	 * @param pmBase base join entity.
	 * @param pmKeys join keys.
	 * @param pmVals retrieve values.
	 * @throws RuleException exception.
	 */
	protected void addJoinEntity(final String pmSchema, final String pmEntity, final String pmType, final String pmBase, final String[] pmKeys, final String[] pmVals) throws RuleException {
		// Steps: split the spec, pick the schema, resolve the base (loading it from the rule if
		// needed), derive the alias, stop on a duplicate alias, then create and attach the view
		// and map its return values.
		Map<String, ActiveEntitiesView> joinMap = getJoinEntitys();
		Map<String, ActiveEntitiesView> linkMap = getLinkEntitys();
		// "orders:o" gives ["orders", "o"]; a spec without a colon gives one element, which also
		// serves as the alias.
		String[] entity = pmEntity.split(":");
		ActiveEntitiesView base = null;
		String schema = pmSchema;
		// A dotted name only supplies the schema when pmSchema is empty: "sales.orders:o" gives
		// schema "sales" and entity "orders".
		if (schema == null || schema.length() == 0) {
			if (entity[0].contains(".")) {
				final String[] tmp = entity[0].split("\\.");
				schema = tmp[0];
				entity[0] = tmp[1];
			}

		}
		// The base is the main entity when pmBase is blank, equals the rule's full entity spec, or
		// equals its alias part; with ref "orders:o", pmBase "o" matches.
		String ref = (String) this._rule.get("entity");
		if (pmBase == null || pmBase.trim().length() == 0 || pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
			base = this.transform(super.getEntity());
		} else {
			// Link views are looked up before join views, so an alias present in both maps
			// resolves to the link view.
			if (linkMap.containsKey(pmBase)) {
				base = linkMap.get(pmBase);
			} else if (joinMap.containsKey(pmBase)) {
				base = joinMap.get(pmBase);
			} else {
				// The base is not registered yet, so the rule's "link" declarations are searched
				// first, and then the "join" declarations, for a spec that matches pmBase the same
				// way as above.
				boolean load = false;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> link = (List<Map<String, String>>) this._rule.get("link");
				for (Map<String, String> tmp : link) {
					ref = (String) tmp.get("entity");
					if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
						String linkSchema = (String) tmp.get("schema");
						String linkEntity = (String) tmp.get("entity");
						String linkBase = (String) tmp.get("base");
						String linkKeys = (String) tmp.get("keys");
						String linkVals = (String) tmp.get("column");
						// The recursive call resolves that declaration's own base in turn.
						// Comma-separated keys and columns become arrays, and a missing attribute
						// stays null.
						this.addLinkEntity(linkSchema, linkEntity, linkBase, linkKeys == null ? null : linkKeys.split(","), linkVals == null ? null : linkVals.split(","));
						// The map is keyed by alias, so when pmBase was a full "entity:alias" spec
						// this lookup finds nothing and the exception below is raised.
						base = linkMap.get(pmBase);
						load = true;
						break;
					}
				}
				// The join list is searched only when no link declaration matched.
				if (load == false) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> join = (List<Map<String, String>>) this._rule.get("join");
					for (Map<String, String> tmp : join) {
						ref = (String) tmp.get("entity");
						if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
							String joinSchema = (String) tmp.get("schema");
							String joinEntity = (String) tmp.get("entity");
							String joinType = (String) tmp.get("type");
							String joinBase = (String) tmp.get("base");
							String joinKeys = (String) tmp.get("keys");
							String joinVals = (String) tmp.get("column");
							this.addJoinEntity(joinSchema, joinEntity, joinType, joinBase, joinKeys == null ? null : joinKeys.split(","), joinVals == null ? null : joinVals.split(","));
							base = joinMap.get(pmBase);
							break;
						}
					}
				}
				// Raised when pmBase matches no registered view and no declaration, or when the
				// recursive load left nothing under pmBase.
				if (base == null) {
					throw new RuleException("[実装の問題]指定のEntityは読込みされていません - " + pmBase);
				}

			}

		}
		String alias;
		// A one-part spec is used untrimmed as both entity name and alias; a two-part spec is
		// trimmed, and its second part becomes the alias.
		if (entity.length == 1) {
			alias = entity[0];
		} else {
			entity[0] = entity[0].trim();
			entity[1] = entity[1].trim();
			alias = entity[1];
		}
		// A repeated alias returns without change, so the first registration's keys, type and
		// values are kept. Base resolution above has already run by this point.
		if (joinMap.containsKey(alias)) {
			return;
		}
		// With no schema from the argument or the dotted name, the main entity's schema is used.
		if (schema == null || schema.length() == 0) {
			schema = super.getEntity().getSchemaName();
		}
		/*
		 * 子のEntityを作成
		 */
		ActiveEntitiesView view = new ActiveEntitiesView(super.getEntity().getConnection(), schema, entity[0], alias);
		// The view is attached to its base with the join keys and type, and then recorded so later
		// specs can use it as a base.
		base.addJoinEntity(view, pmKeys, pmType);
		joinMap.put(alias, view);
		/*
		 * 返値の対応表を作成
		 */
		if (pmVals == null) {
			return;
		}
		for (String tmp : pmVals) {
			tmp = tmp.trim();
			// Each value is trimmed and expanded with the current parameter, response and bean
			// before it is split, so any colons produced by the expansion count as separators.
			tmp = CommandUtil.conversionCommandText(super.getParameter(), super.getResponse(), super.getBean(), tmp);
			String[] val = tmp.split(":");
			// "amt" calls addReturnValue(owner, "amt"). "amt:total" passes the label as well.
			// "SUM(amt):total" contains both parentheses and goes to addFormulaValue. Three or
			// more parts throw. The owner name is the last spec element: "o" for "orders:o", or
			// "orders" for "orders".
			switch (val.length) {
			case 1:
				view.addReturnValue(entity[entity.length - 1], val[0]);
				break;
			case 2:
				val[0] = val[0].trim();
				val[1] = val[1].trim();
				if (val[0].contains("(") && val[0].contains(")")) {
					view.addFormulaValue(val[0], val[1]);
				} else {
					view.addReturnValue(entity[entity.length - 1], val[0], val[1]);
				}
				break;
			default:
				throw new RuleException("[実装の問題]joinのcolumn設定が正しくありません - " + tmp);
			}
		}
	}

	/**
	 * add join entity.
	 * 
	 * @param pmSchema schema name.
	 * @param pmEntity entity name.
	 * @param pmType join type.
	 * @param pmBase base join entity.
	 * @param pmKeys join keys.
	 * @throws RuleException exception.
	 */
	protected void addJoinEntity(final String pmSchema, final String pmEntity, final String pmType, final String pmBase, final String[] pmKeys) throws RuleException {
		// Same steps as the overload above but without return values. Bases it loads on demand are
		// also registered through the keys-only overloads, so their declared "column" entries are
		// not applied.
		Map<String, ActiveEntitiesView> joinMap = getJoinEntitys();
		Map<String, ActiveEntitiesView> linkMap = getLinkEntitys();
		String[] entity = pmEntity.split(":");
		ActiveEntitiesView base = null;
		String schema = pmSchema;
		if (schema == null || schema.length() == 0) {
			if (entity[0].contains(".")) {
				final String[] tmp = entity[0].split("\\.");
				schema = tmp[0];
				entity[0] = tmp[1];
			}

		}
		String ref = (String) this._rule.get("entity");
		if (pmBase == null || pmBase.trim().length() == 0 || pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
			base = this.transform(super.getEntity());
		} else {
			if (linkMap.containsKey(pmBase)) {
				base = linkMap.get(pmBase);
			} else if (joinMap.containsKey(pmBase)) {
				base = joinMap.get(pmBase);
			} else {
				boolean load = false;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> link = (List<Map<String, String>>) this._rule.get("link");
				for (Map<String, String> tmp : link) {
					ref = (String) tmp.get("entity");
					if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
						String linkSchema = (String) tmp.get("schema");
						String linkEntity = (String) tmp.get("entity");
						String linkBase = (String) tmp.get("base");
						String linkKeys = (String) tmp.get("keys");
						// Uses the link overload without columns, so a link base loaded from here
						// gets no return values.
						this.addLinkEntity(linkSchema, linkEntity, linkBase, linkKeys == null ? null : linkKeys.split(","));
						base = linkMap.get(pmBase);
						load = true;
						break;
					}
				}
				if (load == false) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> join = (List<Map<String, String>>) this._rule.get("join");
					for (Map<String, String> tmp : join) {
						ref = (String) tmp.get("entity");
						if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
							String joinSchema = (String) tmp.get("schema");
							String joinEntity = (String) tmp.get("entity");
							String joinType = (String) tmp.get("type");
							String joinBase = (String) tmp.get("base");
							String joinKeys = (String) tmp.get("keys");
							this.addJoinEntity(joinSchema, joinEntity, joinType, joinBase, joinKeys == null ? null : joinKeys.split(","));
							base = joinMap.get(pmBase);
							break;
						}
					}
				}
				if (base == null) {
					throw new RuleException("[実装の問題]指定のEntityは読込みされていません - " + pmBase);
				}

			}

		}
		String alias;
		if (entity.length == 1) {
			alias = entity[0];
		} else {
			entity[0] = entity[0].trim();
			entity[1] = entity[1].trim();
			alias = entity[1];
		}
		if (joinMap.containsKey(alias)) {
			return;
		}
		if (schema == null || schema.length() == 0) {
			schema = super.getEntity().getSchemaName();
		}
		/*
		 * 子のEntityを作成
		 */
		ActiveEntitiesView view = new ActiveEntitiesView(super.getEntity().getConnection(), schema, entity[0], alias);
		base.addJoinEntity(view, pmKeys, pmType);
		joinMap.put(alias, view);
	}

	/**
	 * add link entity.
	 * 
	 * @param pmSchema schema name.
	 * @param pmEntity entity name.
	 * @param pmBase base link entity.
	 * @param pmKeys link keys.
	 * @param pmVals select columns.
	 * @throws RuleException exception.
	 */
	protected void addLinkEntity(final String pmSchema, final String pmEntity, final String pmBase, final String[] pmKeys, final String[] pmVals) throws RuleException {
		// Same resolution as addJoinEntity, but the new view is attached as a link (keys only, no
		// type) and recorded in the link map.
		Map<String, ActiveEntitiesView> joinMap = getJoinEntitys();
		Map<String, ActiveEntitiesView> linkMap = getLinkEntitys();
		String[] entity = pmEntity.split(":");
		ActiveEntitiesView base = null;
		String schema = pmSchema;
		if (schema == null || schema.length() == 0) {
			if (entity[0].contains(".")) {
				final String[] tmp = entity[0].split("\\.");
				schema = tmp[0];
				entity[0] = tmp[1];
			}

		}
		String ref = (String) this._rule.get("entity");
		// Base resolution is identical to the join variant: main entity, then the link map, then
		// the join map, then rule declarations.
		if (pmBase == null || pmBase.trim().length() == 0 || pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
			base = this.transform(super.getEntity());
		} else {
			if (linkMap.containsKey(pmBase)) {
				base = linkMap.get(pmBase);
			} else if (joinMap.containsKey(pmBase)) {
				base = joinMap.get(pmBase);
			} else {
				boolean load = false;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> link = (List<Map<String, String>>) this._rule.get("link");
				for (Map<String, String> tmp : link) {
					ref = (String) tmp.get("entity");
					if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
						String linkSchema = (String) tmp.get("schema");
						String linkEntity = (String) tmp.get("entity");
						String linkBase = (String) tmp.get("base");
						String linkKeys = (String) tmp.get("keys");
						String linkVals = (String) tmp.get("column");
						this.addLinkEntity(linkSchema, linkEntity, linkBase, linkKeys == null ? null : linkKeys.split(","), linkVals == null ? null : linkVals.split(","));
						base = linkMap.get(pmBase);
						load = true;
						break;
					}
				}
				if (load == false) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> join = (List<Map<String, String>>) this._rule.get("join");
					for (Map<String, String> tmp : join) {
						ref = (String) tmp.get("entity");
						if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
							String joinSchema = (String) tmp.get("schema");
							String joinEntity = (String) tmp.get("entity");
							String joinType = (String) tmp.get("type");
							String joinBase = (String) tmp.get("base");
							String joinKeys = (String) tmp.get("keys");
							String joinVals = (String) tmp.get("column");
							this.addJoinEntity(joinSchema, joinEntity, joinType, joinBase, joinKeys == null ? null : joinKeys.split(","), joinVals == null ? null : joinVals.split(","));
							base = joinMap.get(pmBase);
							break;
						}
					}
				}
				if (base == null) {
					throw new RuleException("[実装の問題]指定のEntityは読込みされていません - " + pmBase);
				}

			}

		}
		String alias;
		if (entity.length == 1) {
			alias = entity[0];
		} else {
			entity[0] = entity[0].trim();
			entity[1] = entity[1].trim();
			alias = entity[1];
		}
		// Duplicates are checked against the link map only, so the same alias may exist as both a
		// join and a link.
		if (linkMap.containsKey(alias)) {
			return;
		}
		if (schema == null || schema.length() == 0) {
			schema = super.getEntity().getSchemaName();
		}
		/*
		 * 子のEntityを作成
		 */
		ActiveEntitiesView view = new ActiveEntitiesView(super.getEntity().getConnection(), schema, entity[0], alias);
		// Attached with keys only; no type is passed for a link.
		base.addLinkEntity(view, pmKeys);
		linkMap.put(alias, view);

		/*
		 * 返値の対応表を作成
		 */
		if (pmVals == null) {
			return;
		}
		for (String tmp : pmVals) {
			// The value is trimmed before expansion and trimmed again before splitting, so spaces
			// left by the expansion do not affect the parts.
			tmp = CommandUtil.conversionCommandText(super.getParameter(), super.getResponse(), super.getBean(), tmp.trim());
			String[] val = tmp.trim().split(":");
			// Parsed the same way as for joins: one part is a column, two parts add a label or a
			// formula, and more parts throw.
			switch (val.length) {
			case 1:
				view.addReturnValue(entity[entity.length - 1], val[0]);
				break;
			case 2:
				val[0] = val[0].trim();
				val[1] = val[1].trim();
				if (val[0].contains("(") && val[0].contains(")")) {
					view.addFormulaValue(val[0], val[1]);
				} else {
					view.addReturnValue(entity[entity.length - 1], val[0], val[1]);
				}
				break;
			default:
				throw new RuleException("[実装の問題]linkのcolumn設定が正しくありません - " + tmp);
			}
		}
	}

	/**
	 * add link entity.
	 * 
	 * @param pmSchema schema name.
	 * @param pmEntity entity name.
	 * @param pmBase base link entity.
	 * @param pmKeys link keys.
	 * @throws RuleException exception.
	 */
	protected void addLinkEntity(final String pmSchema, final String pmEntity, final String pmBase, final String[] pmKeys) throws RuleException {
		// Keys-only link variant; it registers no return values and loads missing bases through
		// the keys-only overloads.
		Map<String, ActiveEntitiesView> joinMap = getJoinEntitys();
		Map<String, ActiveEntitiesView> linkMap = getLinkEntitys();
		String[] entity = pmEntity.split(":");
		ActiveEntitiesView base = null;
		String schema = pmSchema;
		if (schema == null || schema.length() == 0) {
			if (entity[0].contains(".")) {
				final String[] tmp = entity[0].split("\\.");
				schema = tmp[0];
				entity[0] = tmp[1];
			}

		}
		String ref = (String) this._rule.get("entity");
		if (pmBase == null || pmBase.trim().length() == 0 || pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
			base = this.transform(super.getEntity());
		} else {
			if (linkMap.containsKey(pmBase)) {
				base = linkMap.get(pmBase);
			} else if (joinMap.containsKey(pmBase)) {
				base = joinMap.get(pmBase);
			} else {
				boolean load = false;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> link = (List<Map<String, String>>) this._rule.get("link");
				for (Map<String, String> tmp : link) {
					ref = (String) tmp.get("entity");
					if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
						String linkSchema = (String) tmp.get("schema");
						String linkEntity = (String) tmp.get("entity");
						String linkBase = (String) tmp.get("base");
						String linkKeys = (String) tmp.get("keys");
						this.addLinkEntity(linkSchema, linkEntity, linkBase, linkKeys == null ? null : linkKeys.split(","));
						base = linkMap.get(pmBase);
						load = true;
						break;
					}
				}
				if (load == false) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> join = (List<Map<String, String>>) this._rule.get("join");
					for (Map<String, String> tmp : join) {
						ref = (String) tmp.get("entity");
						if (pmBase.equals(ref) || ref.endsWith(":" + pmBase)) {
							String joinSchema = (String) tmp.get("schema");
							String joinEntity = (String) tmp.get("entity");
							String joinType = (String) tmp.get("type");
							String joinBase = (String) tmp.get("base");
							String joinKeys = (String) tmp.get("keys");
							this.addJoinEntity(joinSchema, joinEntity, joinType, joinBase, joinKeys == null ? null : joinKeys.split(","));
							base = joinMap.get(pmBase);
							break;
						}
					}
				}
				if (base == null) {
					throw new RuleException("[実装の問題]指定のEntityは読込みされていません - " + pmBase);
				}

			}

		}
		String alias;
		if (entity.length == 1) {
			alias = entity[0];
		} else {
			entity[0] = entity[0].trim();
			entity[1] = entity[1].trim();
			alias = entity[1];
		}
		// A repeated alias leaves the first link registration unchanged.
		if (linkMap.containsKey(alias)) {
			return;
		}
		if (schema == null || schema.length() == 0) {
			schema = super.getEntity().getSchemaName();
		}
		/*
		 * 子のEntityを作成
		 */
		ActiveEntitiesView view = new ActiveEntitiesView(super.getEntity().getConnection(), schema, entity[0], alias);
		// The view is attached before it is recorded, so later specs can name this alias as their
		// base.
		base.addLinkEntity(view, pmKeys);
		linkMap.put(alias, view);
	}

	/**
	 * constructor.
	 * 
	 * @param pmRule -- rule.
	 * @throws RuleException exception.
	 */
	protected AbstractSQLView(final Map<String, Object> pmRule) throws RuleException {
		// The rule map goes to AbstractSQLService; the add methods read its "entity", "link" and
		// "join" entries through _rule.
		super(pmRule);
	}

	/**
	 * Maps alias to link view; filled by addLinkEntity and never cleared in this class.
	 */
	private final Map<String, ActiveEntitiesView> _link = new HashMap<String, ActiveEntitiesView>();

	/**
	 * Maps alias to join view; filled by addJoinEntity and never cleared in this class.
	 */
	private final Map<String, ActiveEntitiesView> _join = new HashMap<String, ActiveEntitiesView>();

}//AbstractSQLView
