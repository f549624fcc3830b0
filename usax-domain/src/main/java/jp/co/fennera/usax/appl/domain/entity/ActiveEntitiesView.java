/*
 * Builds SQL text for a simple multi-table view. A root Entity holds linked tables, whose key
 * conditions go into WHERE, and outer-joined tables, whose conditions go into ON clauses; each
 * child can nest further links and joins. ViewParser walks that tree to emit SELECT, UPDATE or
 * DELETE templates that still carry @{USAX.*} placeholders plus @prm: and @context: tokens.
 * getQuery, getUpdateQuery and getDeleteQuery then fill @prm: tokens from the filter's condition
 * map and @context: tokens from the current UserInfo, both formatted by conversionParameterKey.
 * Links, joins, formulas and return columns must be registered before a query is built, since each
 * build reads the tree as it stands.
 */
package jp.co.fennera.usax.appl.domain.entity;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntityBase;
import jp.co.fennera.usax.appl.domain.entity.util.EntityParser;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * 簡易Join用のEntityView
 *
 *
 */
public class ActiveEntitiesView extends AbstractEntitiesView {
	/**
	 * The view reports the root entity's schema and table as its own, i.e. the schema resolved in
	 * the constructor and the first table given.
	 */
	@Override
	public String getSchemaName(){
		return this._core.getSchemaName();
	}
	@Override
	public String getDomainName(){
		return this._core.getDomainName();
	}
	public String getUpdateQuery(){
		FilterIF filter = super.getFilter();
		String sql = ViewParser.createUpdateSQLTemplate(this._jdbc, this._core);
		sql = this.conversionParameter(filter, sql);
		sql = this.conversionContext(sql);
		return sql;
	}
	public String getDeleteQuery(){
		FilterIF filter = super.getFilter();
		String sql = ViewParser.createDeleteSQLTemplate(this._jdbc, this._core);
		sql = this.conversionParameter(filter, sql);
		sql = this.conversionContext(sql);
		return sql;
	}
	@Override
	public String getQuery(){
		// Each plain column name of the view is registered under the table name, skipping
		// formulas, which createColumnsParts emits from getFormulas. Entity.addColumn matches that
		// name against aliases, so these columns land on the root only when its alias equals its
		// table name; otherwise they go to a direct link or join registered under that name, or
		// are ignored.
		List<String> columns = super.getColumnNames();
		for(String field : columns) {
			if(super.isFormula(field)) continue;
			this._core.addColumn(this._core.getDomainName(), field);
		}
		FilterIF filter = super.getFilter();
		String sql = ViewParser.createSQLTemplate(this._jdbc, this._core);
		sql = this.conversionParameter(filter, sql);
		sql = this.conversionContext(sql);
		return sql;
	}
	/**
	 * Link overloads create a child Entity on this view's connection and register it on the root;
	 * a missing alias becomes the table name. Each key is either a column name shared by both
	 * tables or left op right, the left side naming the linked table's column and the right the
	 * parent's.
	 */
	public void addLinkEntity(String pmSchema, String pmEntity, String pmAlias, String[] pmKeys){
		this._core.setLink(new Entity(this, pmSchema, pmEntity, pmAlias), pmKeys);
	}
	public void addLinkEntity(String pmEntity, String pmAlias, String[] pmKeys){
		this._core.setLink(new Entity(this, null, pmEntity, pmAlias), pmKeys);
	}
	public void addLinkEntity(String pmEntity, String[] pmKeys){
		this._core.setLink(new Entity(this, null, pmEntity, null), pmKeys);
	}
	/**
	 * The other view's root Entity object itself is attached, not a copy, and setLink re-parents
	 * it to this root, so later changes made through the other view appear in this view's SQL too.
	 */
	public void addLinkEntity(ActiveEntitiesView pmView, String[] pmKeys){
		this._core.setLink(pmView.getEntity(), pmKeys);
	}

	/**
	 * pmType picks the join: a value that lowercases to full gives FULL OUTER JOIN, and any other
	 * value, null or empty gives LEFT OUTER JOIN.
	 */
	public void addJoinEntity(String pmSchema, String pmEntity, String pmAlias, String[] pmKeys, String pmType){
		this._core.setJoin(new Entity(this, pmSchema, pmEntity, pmAlias), pmKeys, pmType);
	}
	public void addJoinEntity(String pmEntity, String pmAlias, String[] pmKeys, String pmType){
		this._core.setJoin(new Entity(this, null, pmEntity, pmAlias), pmKeys, pmType);
	}
	public void addJoinEntity(String pmEntity, String[] pmKeys, String pmType){
		this._core.setJoin(new Entity(this, null, pmEntity, null), pmKeys, pmType);
	}
	public void addJoinEntity(ActiveEntitiesView pmView, String[] pmKeys, String pmType){
		this._core.setJoin(pmView.getEntity(), pmKeys, pmType);
	}
	/**
	 * Arguments reach setFormula in the opposite order: the nickname becomes the key and pmCalc
	 * the expression, later written as pmCalc AS nickname.
	 */
	public void addFormulaValue(String pmCalc, String pmNick){
		this._core.setFormula(pmNick, pmCalc);
	}
	/**
	 * pmArea must be the alias of the root or of one of its direct link or join children; the
	 * column is output as pmName AS pmNick.
	 */
	public void addReturnValue(String pmArea, String pmName, String pmNick){
		this._core.addColumn(pmArea, pmName, pmNick);
	}
	public void addReturnValue(String pmArea, String pmName){
		this._core.addColumn(pmArea, pmName);
	}
	public Entity getEntity(){
		return this._core;
	}
	/**
	 * A null or blank owner falls back to the connection's schema; a given owner is trimmed before
	 * use.
	 */
	public ActiveEntitiesView (JDBCObjectIF pmJDBC, String pmOwner, String pmTable, String pmAlias){
		super(pmJDBC, null);

		String owner = null;
		if(pmOwner == null || pmOwner.trim().length() == 0){
			owner = this._jdbc.getSchema();
		}else{
			owner = pmOwner.trim();
		}
		this._core = new Entity(this._jdbc, owner, pmTable, pmAlias);
	}
	public ActiveEntitiesView (JDBCObjectIF pmJDBC, String pmTable, String pmAlias) {
		this (pmJDBC, null, pmTable, pmAlias);
	}
	/**
	 * The table name doubles as the alias here, which is the case in which getQuery's columns
	 * attach to the root.
	 */
	public ActiveEntitiesView (JDBCObjectIF pmJDBC, String pmTable) {
		this (pmJDBC, null, pmTable, pmTable);
	}

	/**
	 * SQL and bind values both come from EntityParser; any failure, runtime ones included, is
	 * wrapped in DomainException with the original cause.
	 */
	public int update() throws DomainException{
		try{
			String sql = EntityParser.createUpdateSQL(this);
			List<Object> val = EntityParser.createParameter(this);
			return super.update(sql, val);

		}catch(Exception ex){
			throw new DomainException(ex, "データの更新に失敗しました");
		}
	}
	/**
	 * Bind values are the filter's own parameter list rather than an EntityParser result; failures
	 * are wrapped as in update.
	 */
	public int delete() throws DomainException{
		try{
			String sql = EntityParser.createDeleteSQL(this);
			List<Object> val = super.getFilter().getParameter();
			return super.delete(sql, val);
		}catch(Exception ex){
			throw new DomainException(ex, "データの削除に失敗しました");
		}
	}
	/**
	 * Node of the table tree: one table with its alias, the output columns chosen for it, and
	 * child tables keyed by alias in two groups, links (WHERE conditions) and joins (ON conditions
	 * plus a join type).
	 */
	class Entity extends AbstractEntityBase{
		@Override
		public EntityObjectIF clone() throws CloneNotSupportedException{
			try{
				Entity obje = (Entity)super.clone();
				obje._joinKey = DataMap.DataMapUtil.copy(this._joinKey);
				obje._joinCmd = DataMap.DataMapUtil.copy(this._joinCmd);
				obje._join = DataMap.DataMapUtil.copy(this._join);
				for(Entity e : obje._join.values()){
					e._parent = obje;
				}
				obje._linkKey = DataMap.DataMapUtil.copy(this._linkKey);
				obje._link = DataMap.DataMapUtil.copy(this._link);
				for(Entity e : obje._link.values()){
					e._parent = obje;
				}
				obje._column = DataMap.DataMapUtil.copy(this._column);
				obje._formula = (DataMap) DataMap.DataMapUtil.copy(this._formula);
				return obje;
			}catch(Exception ex){
				throw new CloneNotSupportedException("エンティティの複製に失敗しました");
			}
		}
		boolean hasRelation(String pmName){
			if(this._joinKey.containsKey(pmName) || this._linkKey.containsKey(pmName)) return true;
			return false;
		}
		/**
		 * Decides whether createUpdateSQLTemplate writes a FROM clause; a join on the root counts
		 * as well as a link.
		 */
		boolean hasRelation(){
			if(this._joinKey.size() == 0 && this._linkKey.size() == 0) return false;
			return true;
		}
		boolean hasColumn(String pmName){
			return this._column.containsKey(pmName);
		}
		/**
		 * Returns null for a name never linked; lists stored by setLink are never null, only
		 * possibly empty.
		 */
		List<String> getLinkKeys(String pmName){
			return this._linkKey.get(pmName);
		}
		Map<String, Entity> getLink(){
			return this._link;
		}
		List<String> getJoinKeys(String pmName){
			return this._joinKey.get(pmName);
		}
		/**
		 * Compares the stored lowercased type, so an alias that was never joined is neither full
		 * nor left.
		 */
		boolean isFullJoin(String pmName){
			return "full".equals(this._joinCmd.get(pmName));
		}
		boolean isLeftJoin(String pmName){
			return "left".equals(this._joinCmd.get(pmName));
		}
		Map<String, Entity> getJoin(){
			return this._join;
		}
		/**
		 * Reads formulas from the base-class column store, not from _column: each column flagged
		 * as a formula maps to its expression text, read through getObject.
		 */
		Map<String, String> getFormulas(){
			Map<String, String> formulas = new HashMap<String, String>();
			for(String key : super.getColumnNames()){
				if(super.isFormula(key)){
					formulas.put(key, (String) super.getObject(key));
				}
			}
			return formulas;
		}
		Map<String, String> getColumns(){
			return this._column;
		}
		/**
		 * The alias is the identity used throughout: the key in the parent's maps, the qualifier
		 * of output columns and the target name for addColumn.
		 */
		String getName(){
			return this._alias;
		}
		void setAlias(String pmName){
			this._alias = pmName;
		}
		/**
		 * Builds a formula of two escaped column references joined by pmConnect, each qualified
		 * only when its entity is given; for example (t, a, null, b, " || ", ab) stores ab as
		 * escapeKey(t).escapeKey(a) || escapeKey(b).
		 */
		void addConcat(String pmEntityA, String pmColumnA, String pmEntityB, String pmColumnB, String pmConnect, String pmAlias){
			String formula = "";
			if(pmEntityA != null && pmEntityA.length() > 0){
				formula += this._jdbc.escapeKey(pmEntityA);
				formula += ".";
			}
			formula += this._jdbc.escapeKey(pmColumnA);
			formula += pmConnect;
			if(pmEntityB != null && pmEntityB.length() > 0){
				formula += this._jdbc.escapeKey(pmEntityB);
				formula += ".";
			}
			formula += this._jdbc.escapeKey(pmColumnB);
			super.setFormula(pmAlias,formula);

		}
		/**
		 * Without an alias the column name is the key with a null value; with one, the alias is
		 * the key and the column the value, which createColumnsParts writes as column AS alias.
		 * Other names are looked up only among direct links, then direct joins; deeper tables and
		 * unknown names are silently ignored.
		 */
		void addColumn(String pmEntity, String pmColumn, String pmAlias){
			if(this.getName().equals(pmEntity)){
				if(pmAlias == null){
					this._column.put(pmColumn, null);
				}else{
					this._column.put(pmAlias, pmColumn);
				}
			}else{
				if(this._link.containsKey(pmEntity)){
					this._link.get(pmEntity).addColumn(pmEntity, pmColumn, pmAlias);
				}else if(this._join.containsKey(pmEntity)){
					this._join.get(pmEntity).addColumn(pmEntity, pmColumn, pmAlias);
				}
			}
		}
		void addColumn(String pmEntity, String pmColumn){
			this.addColumn(pmEntity, pmColumn, null);
		}
		/**
		 * Keys are trimmed and blanks dropped; a key with no operator, such as code, becomes code
		 * eq code, the same column on both tables. A null key array gives an empty condition list,
		 * and a second entity under an existing alias replaces the first along with its keys.
		 */
		void setLink(Entity pmEntity, String[] pmKeys){
			List<String> keys = null;
			if(pmKeys != null){
				keys = new ArrayList<String>(pmKeys.length);
				for(String key : pmKeys){
					key = key.trim();
					if(key.length() == 0) continue;
					if(ViewParser.hasOperatorSymbol(key)){
						keys.add(key);
					}else{
						keys.add(key + " eq " + key);
					}
				}
			}else{
				keys = new ArrayList<String>(0);
			}
			this._linkKey.put(pmEntity.getName(), keys);
			this._link.put(pmEntity.getName(), pmEntity);
			pmEntity.setParent(this);
		}
		/**
		 * Key handling and replace-on-same-alias mirror setLink; the join type defaults to left
		 * and is stored lowercased.
		 */
		void setJoin(Entity pmEntity, String[] pmKeys, String pmType){
			List<String> keys = null;
			if(pmKeys != null){
				keys = new ArrayList<String>(pmKeys.length);
				for(String key : pmKeys){
					key = key.trim();
					if(key.length() == 0) continue;
					if(ViewParser.hasOperatorSymbol(key)){
						keys.add(key);
					}else{
						keys.add(key + " eq " + key);
					}
				}
			}else{
				keys = new ArrayList<String>(0);
			}
			String mode = "left";
			if(pmType != null && pmType.length() != 0) mode = pmType.toLowerCase();
			this._joinKey.put(pmEntity.getName(), keys);
			this._joinCmd.put(pmEntity.getName(), mode);
			this._join.put(pmEntity.getName(), pmEntity);
			pmEntity.setParent(this);
		}
		/**
		 * True when this table or any table below it has a column or formula of its own;
		 * createColumnsParts uses it to skip subtrees that output nothing.
		 */
		boolean hasColumnFilter(){
			if(this._column.size() != 0 || this._formula.size() != 0) return true;
			for(Entity e : this._join.values()){
				if(e.hasColumnFilter()) return true;
			}
			for(Entity e : this._link.values()){
				if(e.hasColumnFilter()) return true;
			}
			return false;
		}
		boolean hasParent(){
			if(this._parent != null) return true;
			return false;
		}
		void setParent(EntityObjectIF pmParent){
			this._parent = pmParent;
		}
		/**
		 * An empty or null alias falls back to the table name, so getName returns the table name
		 * in that case.
		 */
		Entity (JDBCObjectIF pmJDBC, String pmSchema, String pmEntity, String pmAlias){
			super(pmJDBC, pmSchema, pmEntity);
			if (pmAlias == null || pmAlias.length() == 0){
				this._alias = pmEntity;
			}else{
				this._alias = pmAlias;
			}
		}
		/**
		 * Takes the connection from pmParent; the link and join overloads pass the view, and
		 * setLink or setJoin then replace that parent with the root Entity.
		 */
		Entity (EntityObjectIF pmParent, String pmSchema, String pmEntity, String pmAlias) {
			this(pmParent.getConnection(), pmSchema, pmEntity, pmAlias);
			this.setParent(pmParent);
		}
		/**
		 * Per linked alias, the normalized condition strings; setLink keeps it in step with _link.
		 */
		private Map<String, List<String>> _linkKey = new HashMap<String, List<String>>();
		private Map<String, Entity> _link = new HashMap<String, Entity>();
		private Map<String, List<String>> _joinKey = new HashMap<String, List<String>>();
		/**
		 * Per joined alias, the lowercased join type read by isFullJoin and isLeftJoin.
		 */
		private Map<String, String> _joinCmd = new HashMap<String, String>();
		private Map<String, Entity> _join = new HashMap<String, Entity>();
		/**
		 * Output key to source column, or to null when the key itself is the column, possibly in
		 * name:nick form.
		 */
		private Map<String, String> _column = new HashMap<String, String>();
		private String _alias;
		/**
		 * Only its presence matters to ViewParser: a root without a parent falls back to selecting
		 * alias.* when it has no columns.
		 */
		private EntityObjectIF _parent;
	}
	public static class ViewParser{
		/**
		 * Operator words are matched with their surrounding spaces, so condition strings must
		 * separate them, as in code eq code; the symbols =, == and != need no spaces.
		 */
		public static final String EQL = " eq ";
		public static final String NEQ = " ne ";
		public static final String GTR = " gt ";
		public static final String GEQ = " ge ";
		public static final String LEQ = " le ";
		public static final String LSS = " lt ";
		public static final String EQL_IN = " in ";
		public static final String NEQ_IN = " not in ";
		public static final String EQL_LIKE = " like ";
		public static final String NEQ_LIKE = " not_like ";

		/**
		 * The root table follows UPDATE and linked tables follow FROM. With no link condition the
		 * whole WHERE is left to @{USAX.WHERE}; otherwise WHERE and the conditions are written
		 * here and @{USAX.WHERE_ADD} placed after them.
		 */
		public static String createUpdateSQLTemplate(JDBCObjectIF pmJDBC, Entity pmObje){
			StringBuilder buff = new StringBuilder();
			buff.append("UPDATE ");
			buff.append(System.getProperty("line.separator"));

			if(pmObje.getSchemaName() != null){
				buff.append(pmJDBC.escapeKey(pmObje.getSchemaName()));
				buff.append(".");
			}
			buff.append(pmJDBC.escapeKey(pmObje.getDomainName()));
			buff.append(System.getProperty("line.separator"));

			buff.append(" @{USAX.SET} ");
			buff.append(System.getProperty("line.separator"));

			// A join on the root counts as a relation, and createUpdateTableParts then throws
			// UnsupportedOperationException; joins are accepted only below a linked table.
			if(pmObje.hasRelation()){
				buff.append(" FROM ");
				buff.append(createUpdateTableParts(pmJDBC, pmObje));
				buff.append(System.getProperty("line.separator"));
			}
			String where = createLinkParts(pmJDBC, pmObje);
			if(where.length() == 0){
				buff.append(" @{USAX.WHERE}");
			}else{
				buff.append(" WHERE ");
				buff.append(System.getProperty("line.separator"));
				buff.append(" ").append(where);
				buff.append(System.getProperty("line.separator"));
				buff.append(" @{USAX.WHERE_ADD}");
			}
			buff.append(System.getProperty("line.separator"));
			return buff.toString();
		}
		/**
		 * PostgreSQL gets DELETE FROM table USING other tables; other databases get the full
		 * createTableParts list with the root first.
		 */
		public static String createDeleteSQLTemplate(JDBCObjectIF pmJDBC, Entity pmObje){
			StringBuilder buff = new StringBuilder();
			buff.append("DELETE ");
			buff.append(System.getProperty("line.separator"));
			buff.append(" FROM ");
			if ("PGSQL".equals(pmJDBC.getDataBaseType())){
				buff.append(createDeleteTableParts(pmJDBC, pmObje));
			}else{
				buff.append(createTableParts(pmJDBC, pmObje));
			}
			buff.append(System.getProperty("line.separator"));
			String where = createLinkParts(pmJDBC, pmObje);
			if(where.length() == 0){
				buff.append(" @{USAX.WHERE}");
			}else{
				buff.append(" WHERE ");
				buff.append(System.getProperty("line.separator"));
				buff.append(" ").append(where);
				buff.append(System.getProperty("line.separator"));
				buff.append(" @{USAX.WHERE_ADD}");
			}
			buff.append(System.getProperty("line.separator"));
			return buff.toString();
		}
		/**
		 * Output layout: SELECT columns, FROM tables, WHERE link conditions or the @{USAX.WHERE}
		 * placeholder, then group and order placeholders, each part on its own line.
		 */
		public static String createSQLTemplate(JDBCObjectIF pmJDBC, Entity pmObje){

			StringBuilder buff = new StringBuilder();
			buff.append("SELECT ");
			buff.append(System.getProperty("line.separator"));
			buff.append(createColumnsParts(pmJDBC, pmObje));
			buff.append(System.getProperty("line.separator"));
			buff.append(" FROM ");
			buff.append(System.getProperty("line.separator"));
			buff.append(createTableParts(pmJDBC, pmObje));
			buff.append(System.getProperty("line.separator"));
			String where = createLinkParts(pmJDBC, pmObje);
			if(where.length() == 0){
				buff.append(" @{USAX.WHERE}");
				buff.append(System.getProperty("line.separator"));
			}else{
				buff.append(" WHERE ");
				buff.append(System.getProperty("line.separator"));
				buff.append(" ").append(where);
				buff.append(System.getProperty("line.separator"));
				buff.append(" @{USAX.WHERE_ADD}");
				buff.append(System.getProperty("line.separator"));
			}
			buff.append(" @{USAX.GROUP} @{USAX.ORDER}");
			buff.append(System.getProperty("line.separator"));
			return buff.toString();
		}
		/**
		 * Emits this table's formulas, then its columns, then recursively the output of joined and
		 * linked children, all comma-separated. Plain columns are qualified with this table's
		 * alias unless the name already contains a dot.
		 */
		private static String createColumnsParts(JDBCObjectIF pmJDBC, Entity pmObje){
			StringBuilder buff = new StringBuilder();
			//Formula並列
			{
				Map<String, String> formula = pmObje.getFormulas();
				Map<String, String> columns = pmObje.getColumns();
				StringBuilder column1 = new StringBuilder();
				//Formala設定
				for(String key : formula.keySet()){
					String val = formula.get(key);
					if(column1.length() > 0){
						column1.append(",");
						column1.append(System.getProperty("line.separator"));
					}
					column1.append(" ");
					if(val != null){
						column1.append(val);
						column1.append(" AS ");
					}
					column1.append(pmJDBC.escapeKey(key));
				}
				buff.append(column1);
				//出力カラム設定
				StringBuilder column2 = new StringBuilder();
				for(String key : columns.keySet()){
					// Keys that are also formulas were written by the loop above and are skipped
					// to avoid duplicates.
					if(pmObje.isFormula(key)){
						continue;
					}
					// The comma goes before every entry except the very first across both loops.
					if(column1.length() > 0 || column2.length() > 0){
						column2.append(",");
						column2.append(System.getProperty("line.separator"));
					}
					column2.append(" ");
					if("*".equals(key)){
						column2.append(pmJDBC.escapeKey(pmObje.getName())).append(".*");
						continue;
					}
					String val = columns.get(key);
					// A null value means the key is the column itself, optionally as name:nick.
					// For alias t: name gives t.name, name:label gives t.name AS label,
					// @expr:label converts expr as a formula AS label; a key with more than one
					// colon keeps only its first part and gets no AS.
					if(val == null){
						String[] keys = key.split(":");
						if(keys.length == 2){
							if(keys[0].startsWith("@")){
								column2.append(EntityParser.conversionFormulaString(pmJDBC, keys[0].substring(1)));
							}else{
								if(!keys[0].contains(".")){
									column2.append(pmJDBC.escapeKey(pmObje.getName()));
									column2.append(".");
								}
								column2.append(pmJDBC.escapeKey(keys[0]));
							}
							column2.append(" AS ").append(pmJDBC.escapeKey(keys[1]));
						}else{
							if(!keys[0].contains(".")){
								column2.append(pmJDBC.escapeKey(pmObje.getName()));
								column2.append(".");
							}
							column2.append(pmJDBC.escapeKey(keys[0]));
						}
					}else{
						// With a value, the key is the output nickname and the value the source: a
						// leading @ marks a formula, otherwise a column qualified unless dotted.
						if(val.startsWith("@")){
							column2.append(EntityParser.conversionFormulaString(pmJDBC, val.substring(1)));
						}else{
							if(!val.contains(".")){
								column2.append(pmJDBC.escapeKey(pmObje.getName()));
								column2.append(".");
							}
							column2.append(pmJDBC.escapeKey(val));
						}
						column2.append(" AS ").append(pmJDBC.escapeKey(key));
					}
				}
				buff.append(column2);
				// Only a root with no formulas and no columns selects alias.*; child tables never
				// fall back, so a child adds output only when hasColumnFilter finds something.
				if(!pmObje.hasParent()  && formula.size() == 0 && columns.size() ==0){
					buff.append(" ").append(pmJDBC.escapeKey(pmObje.getName())).append(".*");
				}
			}
			//Column並列
			{
				// Children follow this table's output, joins before links; a child whose result is
				// empty adds no comma. Sibling order follows HashMap iteration, not registration
				// order.
				Map<String, Entity> join = pmObje.getJoin();
				for(String key : join.keySet()){
					if(join.get(key).hasColumnFilter()){
						String val = createColumnsParts(pmJDBC, join.get(key));
						if(val.length() > 0){
							if(buff.length() > 0){
								buff.append(",");
								buff.append(System.getProperty("line.separator"));
							}
							buff.append(val);
						}
					}
				}
				Map<String, Entity> link = pmObje.getLink();
				for(String key : link.keySet()){
					if(link.get(key).hasColumnFilter()){
						String val = createColumnsParts(pmJDBC, link.get(key));
						if(val.length() > 0){
							if(buff.length() > 0){
								buff.append(",");
								buff.append(System.getProperty("line.separator"));
							}
							buff.append(val);
						}
					}
				}
			}
			return buff.toString();
		}
		/**
		 * Lists only the linked tables, each with its own nested joins and links, because the root
		 * is already named after UPDATE.
		 */
		private static String createUpdateTableParts(JDBCObjectIF pmJDBC, Entity pmObje){
			Map<String, Entity> join = pmObje.getJoin();
			Map<String, Entity> link = pmObje.getLink();
			StringBuilder buff = new StringBuilder();
			int count = 0;
			if(join.size() != 0) throw new UnsupportedOperationException("外部テーブル参照(join)は先に等結合(link)したテーブルと結合してください");
			for(String key : link.keySet()){
				// The comma precedes every table except the first, and each table starts on a new
				// line.
				if(count++ != 0) buff.append(",");
				buff.append(System.getProperty("line.separator"));
				buff.append(" ").append(createTableParts(pmJDBC, link.get(key)));
			}
			return buff.toString();
		}
		/**
		 * For PostgreSQL writes the root table, then USING, the root's join clauses and its linked
		 * tables; a linked table gets a leading comma whenever anything came before it, join
		 * clauses get none. Other types return createTableParts unchanged.
		 */
		private static String createDeleteTableParts(JDBCObjectIF pmJDBC, Entity pmObje){
			String type = pmJDBC.getDataBaseType();
			if ("PGSQL".equals(type)){
				StringBuilder buff = new StringBuilder();
				if(pmObje.getSchemaName() != null){
					buff.append(pmJDBC.escapeKey(pmObje.getSchemaName()));
					buff.append(".");
				}
				buff.append(pmJDBC.escapeKey(pmObje.getDomainName()));
				buff.append(System.getProperty("line.separator"));

				if(pmObje.getJoin().size() + pmObje.getLink().size() != 0) buff.append(" USING ");
				int count = 0;
				Map<String, Entity> join = pmObje.getJoin();
				for(String key : join.keySet()){
					buff.append(System.getProperty("line.separator"));
					buff.append(" ").append(createJoinParts(pmJDBC, pmObje, join.get(key)));
					count ++;
				}
				Map<String, Entity> link = pmObje.getLink();
				for(String keys : link.keySet()){
					if(count++ != 0) buff.append(",");
					buff.append(System.getProperty("line.separator"));
					buff.append(" ").append(createTableParts(pmJDBC, link.get(keys)));
				}
				return buff.toString();
			}else{
				return createTableParts(pmJDBC, pmObje);
			}
		}
		/**
		 * Writes schema.table, adds the alias only when it differs from the table name, then this
		 * table's join clauses, then each linked table recursively after a comma, so the whole
		 * tree flattens into one FROM list; root a linked to b gives a, comma, newline, b.
		 */
		private static String createTableParts(JDBCObjectIF pmJDBC, Entity pmObje){
			StringBuilder buff = new StringBuilder();
			String schema = pmObje.getSchemaName();
			String table = pmObje.getDomainName();
			String alias = pmObje.getName();
			buff.append(" ");
			if(schema != null){
				buff.append(pmJDBC.escapeKey(schema));
				buff.append(".");
			}
			buff.append(pmJDBC.escapeKey(table));
			if(!table.equals(alias)){
				buff.append(" ").append(pmJDBC.escapeKey(alias));
			}
			{
				Map<String, Entity> join = pmObje.getJoin();
				for(String key : join.keySet()){
					buff.append(System.getProperty("line.separator"));
					buff.append(" ").append(createJoinParts(pmJDBC, pmObje, join.get(key)));
				}
				Map<String, Entity> link = pmObje.getLink();
				for(String keys : link.keySet()){
					buff.append(",");
					buff.append(System.getProperty("line.separator"));
					buff.append(createTableParts(pmJDBC, link.get(keys)));
				}
			}
			return buff.toString();
		}
		/**
		 * Writes a FULL or LEFT OUTER JOIN for pmObj2 using the type its parent pmObj1 stored,
		 * then the ON conditions from pmObj1's key list for it, joined by AND. The left operand of
		 * each condition names pmObj2's column and the right operand pmObj1's.
		 */
		private static  String createJoinParts(JDBCObjectIF pmJDBC, Entity pmObj1, Entity pmObj2){
			StringBuilder buff = new StringBuilder();
			String schema = pmObj2.getSchemaName();
			String table = pmObj2.getDomainName();
			String alias = pmObj2.getName();
			if (pmObj1.isFullJoin(pmObj2.getName())){
				buff.append("FULL OUTER JOIN ");
			}else{
				buff.append("LEFT OUTER JOIN ");
			}
			if(schema != null){
				buff.append(pmJDBC.escapeKey(schema));
				buff.append(".");
			}
			buff.append(pmJDBC.escapeKey(table));
			if(!table.equals(alias)){
				buff.append(" ");
				buff.append(pmJDBC.escapeKey(alias));
			}
			buff.append(System.getProperty("line.separator"));
			buff.append("  ON ");
			int i = 0;
			for(String out : pmObj1.getJoinKeys(pmObj2.getName())){
				if(i > 0){
					buff.append(" AND ");
				}
				i++;
				//分析
				String mark = null;
				String[] key = null;
				// This equality test runs first, so any = not part of != counts as equality; ==
				// and = are rewritten to the eq word before splitting.
				if((out.contains(EQL) || out.contains("==") || out.contains("=")) && !out.contains("!=")){
					mark = " = ";
					key = out.replace("==", EQL).replace("=",EQL).split(EQL);
				}else if(out.contains(NEQ) || out.contains("!=")){
					mark = " <> ";
					key = out.replace("!=",NEQ).split(NEQ);
				}else if(out.contains(GTR)){
					mark = " < ";
					key = out.split(GTR);
				}else if(out.contains(GEQ)){
					mark = " <= ";
					key = out.split(GEQ);
				}else if(out.contains(LEQ)){
					mark = " >= ";
					key = out.split(LEQ);
				}else if(out.contains(LSS)){
					mark = " > ";
					key = out.split(LSS);
				}else if(out.contains(EQL_IN) && !out.contains(NEQ_IN)){
					mark = " in ";
					key = out.split(EQL_IN);
				}else if(out.contains(NEQ_IN)){
					mark = " not in ";
					key = out.split(NEQ_IN);
				}else if(out.contains(EQL_LIKE)){
					mark = " like ";
					key = out.split(EQL_LIKE);
				}else if(out.contains(NEQ_LIKE)){
					mark = " not like ";
					key = out.split(NEQ_LIKE);
				}else{
					buff.append(getCombineValue(pmJDBC, pmObj2, out));
					buff.append("=");
					buff.append(getCombineValue(pmJDBC, pmObj1, out));
					continue;
				}
				//連想
				key[0] = getCombineValue(pmJDBC, pmObj2, key[0]);
				key[1] = getCombineValue(pmJDBC, pmObj1, key[1]);
				//文字列化
				if("NULL".equals(key[0].toUpperCase())){
					if(" <> ".equals(mark)){
						buff.append(key[1]).append(" IS NOT NULL");
					}else{
						buff.append(key[1]).append(" IS NULL");
					}
				}else if("NULL".equals(key[1].toUpperCase())){
					if(" <> ".equals(mark)){
						buff.append(key[0]).append(" IS NOT NULL");
					}else{
						buff.append(key[0]).append(" IS NULL");
					}
				}else{
					buff.append(key[0]).append(mark).append(key[1]);
				}
			}
			{
				// The joined table's own joins chain after its ON clause, and its linked tables
				// are appended after a comma.
				Map<String, Entity> join = pmObj2.getJoin();
				for(String key : join.keySet()){
					buff.append(System.getProperty("line.separator"));
					buff.append(" ").append(createJoinParts(pmJDBC, pmObj2, join.get(key)));
				}
				Map<String, Entity> link = pmObj2.getLink();
				for(String key : link.keySet()){
					buff.append(",");
					buff.append(System.getProperty("line.separator"));
					buff.append(" ").append(createTableParts(pmJDBC, link.get(key)).trim());
				}
			}
			return buff.toString();
		}
		/**
		 * Collects WHERE conditions from the whole tree: first those found below each joined
		 * child, then, for each linked child, its key conditions followed by everything below it,
		 * all joined by AND. No link conditions anywhere yields an empty string, which the
		 * template builders replace with @{USAX.WHERE}.
		 */
		private static  String createLinkParts(JDBCObjectIF pmJDBC, Entity pmObje){
			StringBuilder buff = new StringBuilder();
			{
				Map<String, Entity> join = pmObje.getJoin();
				for(String key : join.keySet()){
					String sub = createLinkParts(pmJDBC, join.get(key));
					if(sub.length() > 0){
						if(buff.length() > 0){
							buff.append(" AND ");
						}
						buff.append(sub);
					}
				}
			}
			Map<String, Entity> link = pmObje.getLink();
			for(String linkObj : link.keySet()){
				for(String out : pmObje.getLinkKeys(linkObj)){
					//分析
					String mark = null;
					String[] key = null;
					// A newline precedes the AND between key conditions; subtree results are
					// joined without one.
					if(buff.length() > 0){
						buff.append(System.getProperty("line.separator"));
						buff.append(" AND ");
					}

					if((out.contains(EQL) || out.contains("==") || out.contains("=")) && !out.contains("!=")){
						mark = " = ";
						key = out.replace("==", EQL).replace("=",EQL).split(EQL);
					}else if(out.contains(NEQ) || out.contains("!=")){
						mark = " <> ";
						key = out.replace("!=",NEQ).split(NEQ);
					}else if(out.contains(GTR)){
						mark = " < ";
						key = out.split(GTR);
					}else if(out.contains(GEQ)){
						mark = " <= ";
						key = out.split(GEQ);
					}else if(out.contains(LEQ)){
						mark = " >= ";
						key = out.split(LEQ);
					}else if(out.contains(LSS)){
						mark = " > ";
						key = out.split(LSS);
					}else if(out.contains(EQL_IN) && !out.contains(NEQ_IN)){
						mark = " in ";
						key = out.split(EQL_IN);
					}else if(out.contains(NEQ_IN)){
						mark = " not in ";
						key = out.split(NEQ_IN);
					}else if(out.contains(EQL_LIKE)){
						mark = " like ";
						key = out.split(EQL_LIKE);
					}else if(out.contains(NEQ_LIKE)){
						mark = " not like ";
						key = out.split(NEQ_LIKE);
					}else{
						buff.append(getCombineValue(pmJDBC, pmObje, out));
						buff.append("=");
						buff.append(getCombineValue(pmJDBC, linkObj, out));
						continue;
					}
					//連想
					key[0] = getCombineValue(pmJDBC, linkObj, key[0]);
					key[1] = getCombineValue(pmJDBC, pmObje, key[1]);
					//文字列化
					if("NULL".equals(key[0])){
						if(" <> ".equals(mark)){
							buff.append(key[1]).append(" IS NOT NULL");
						}else{
							buff.append(key[1]).append(" IS NULL");
						}
					}else if("NULL".equals(key[1])){
						if(" <> ".equals(mark)){
							buff.append(key[0]).append(" IS NOT NULL");
						}else{
							buff.append(key[0]).append(" IS NULL");
						}
					}else{
						buff.append(key[0]).append(mark).append(key[1]);
					}

				}
				String sub = createLinkParts(pmJDBC, link.get(linkObj));
				if(sub.length() > 0){
					if(buff.length() > 0){
						buff.append(" AND ");
					}
					buff.append(sub);
				}
			}

			return buff.toString();
		}
		/**
		 * Decides whether setLink and setJoin keep a key as written or expand it to key eq key;
		 * any equals sign anywhere counts as an operator.
		 */
		public static boolean hasOperatorSymbol(String pmKey){
			if(pmKey.contains(EQL) || pmKey.contains("==") || pmKey.contains("=")) return true;
			if(pmKey.contains(NEQ) || pmKey.contains("!=")) return true;
			if(pmKey.contains(GTR)) return true;
			if(pmKey.contains(GEQ)) return true;
			if(pmKey.contains(LEQ)) return true;
			if(pmKey.contains(LSS)) return true;
			if(pmKey.contains(EQL_IN)) return true;
			if(pmKey.contains(NEQ_IN)) return true;
			if(pmKey.contains(EQL_LIKE)) return true;
			if(pmKey.contains(NEQ_LIKE)) return true;
			return false;
		}
		public static String getCombineValue(JDBCObjectIF pmJDBC, String pmObj, String pmKey){
			String key = pmKey.trim();
			String tmp = key.toLowerCase();
			if(tmp.equals("@null") || tmp.equals("null")){
				return "NULL";
			}else if(tmp.contains("@prm:") || tmp.contains("@context:")){
				return key;
			}else if(tmp.contains("@val:")){
				Pattern pt = Pattern.compile("@val:", Pattern.CASE_INSENSITIVE);
				Matcher mc = pt.matcher(key);
				return mc.replaceAll("");
			}else if(tmp.contains("@formula:")){
				Pattern pt = Pattern.compile("@formula:", Pattern.CASE_INSENSITIVE);
				Matcher mc = pt.matcher(key);
				return EntityParser.conversionFormulaString(pmJDBC, mc.replaceAll(""));
			}else{
				if(key.contains(".")){
					return pmJDBC.escapeKey(key);
				}else{
					return pmJDBC.escapeKey(pmObj) + "." + pmJDBC.escapeKey(key);
				}
			}
		}
		public static String  getCombineValue(JDBCObjectIF pmJDBC, ActiveEntitiesView.Entity pmObj, String pmKey){
			return  getCombineValue(pmJDBC, pmObj.getName(), pmKey);
		}
	}
	private String conversionParameterKey(String pmTmp, String pmKey, Object pmVal){
		String key = "@prm:" + pmKey;
		String val = null;
		if(pmVal instanceof String || pmVal instanceof Number
				|| pmVal instanceof Time || pmVal instanceof Date || pmVal instanceof Timestamp){
			val = pmVal.toString();
			if((pmKey.startsWith("'") && pmKey.endsWith("'")) || !(pmVal instanceof Number)){
				// 引用符付きの値および数値以外の値は引用符で囲み、内部の引用符をエスケープする
				val = "'" + val.replace("'", "''") + "'";
			}
		}else if(pmVal == null){
			val = "NULL";
		}else{
			throw new UnsupportedOperationException("未対応のデータ型です- @prm:" + pmKey + "(" +pmVal.getClass().getName() + ")");
		}
		Pattern pt = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
		Matcher mc = pt.matcher(pmTmp);
		String tmp = mc.replaceAll(Matcher.quoteReplacement(val));
		// A string value of NULL formats to 'NULL' and is turned back into SQL NULL here.
		if("'NULL'".equals(tmp)) return "NULL";
		return tmp;
	}
	@SuppressWarnings("unchecked")
	private String conversionParameter(FilterIF pmFilter, String pmSQL){
		String sql = pmSQL;
		Pattern pt = Pattern.compile("[\r\n( ]@prm:.+?[ )\r\n]");
		// The matcher keeps scanning the original template while sql is rewritten; a token already
		// replaced everywhere simply finds nothing more to change.
		Matcher mc = pt.matcher(sql);

		Map<String, Object> prm = null;
		if(pmFilter == null){
			prm = new HashMap<String, Object>();
		}else{
			prm = pmFilter.getConditionMap();
		}
		while(mc.find()){
			Object obj = null;
			StringBuilder val = null;
			String tmp = mc.group().trim();
			// A match wrapped in parentheses on both ends is unwrapped so the parentheses remain
			// in the SQL.
			if (tmp.startsWith("(") && tmp.endsWith(")")){
				tmp = tmp.substring(1, tmp.length()-1);
			}
			Pattern pt2 = Pattern.compile("@prm:", Pattern.CASE_INSENSITIVE);
			Matcher mc2 = pt2.matcher(tmp);
			String key = mc2.replaceAll("");
			obj = prm.get(key.replace("'", ""));
			// Lists and arrays expand to comma-separated formatted elements, so [1, 2] gives 1,2
			// for use inside in (...); an empty list leaves nothing in place of the token.
			if(obj instanceof List) obj = ((List<Object>)obj).toArray();
			if(obj != null && obj.getClass().isArray()){
				val = new StringBuilder();
				for(Object element : (Object[])obj){
					if(val.length() != 0) val.append(",");
					val.append(this.conversionParameterKey(tmp, key, element));
				}
			}else{
				val = new StringBuilder(this.conversionParameterKey(tmp, key, obj));
			}
			// The lookahead keeps @prm:id from replacing the front of @prm:id2.
			sql = sql.replaceAll(Pattern.quote(tmp) + "(?!\\w)", Matcher.quoteReplacement(val.toString()));
		}
		return sql;
	}

	@SuppressWarnings("unchecked")
	private String conversionContext(String pmSQL){
		UserInfo user = UserInfo.getUserInfo();
		String sql = pmSQL;
		Pattern pt = Pattern.compile("[\r\n({ ]@context:.+?[ })\r\n]");
		Matcher mc = pt.matcher(sql);
		while(mc.find()){
			Object obj = null;
			String tmp = mc.group().trim();
			if ((tmp.startsWith("'") && tmp.endsWith("'"))
					|| (tmp.startsWith("(") && tmp.endsWith(")"))
					|| (tmp.startsWith("{") && tmp.endsWith("}"))){
				tmp = tmp.substring(1, tmp.length()-1);
			}
			Pattern pt2 = Pattern.compile("@context:", Pattern.CASE_INSENSITIVE);
			Matcher mc2 = pt2.matcher(tmp);
			String key = mc2.replaceAll("");
			// The match ignores case and single quotes; listed names map to fixed UserInfo fields,
			// user_disp joins code and name with a space, and any other name is read from
			// getInfinityDataMap with its case kept.
			switch(key.replace("'", "").toLowerCase()){
			case "user_code":
			case "usercode":
				obj=user.getUserCode();
				break;
			case "user_name":
			case "username":
				obj=user.getUserName();
				break;
			case "user_disp":
			case "userdisp":
				obj=user.getUserCode() + " " + user.getUserName();
				break;
			case "user_email":
			case "useremail":
				obj=user.getUserEMail();
				break;
			case "user_phone":
			case "userphone":
				obj=user.getUserPhone();
				break;
			case "language":
				obj=user.getLanguage();
				break;
			case "country":
				obj=user.getCountry();
				break;

			case "corporate_code":
			case "corporatecode":
				obj=user.getCorporateCode();
				break;
			case "corporate_name":
			case "corporatename":
				obj=user.getCorporateName();
				break;
			case "group_code":
			case "groupcode":
				// The single group code or name comes from the first group authority entry; with
				// no entries the value becomes NULL.
				List<Map<String, Object>> tmpCode = user.getUserGroupAuthority();
				if(tmpCode.size() > 0){
					obj = tmpCode.get(0).get("group_code");
				}else{
					obj = null;
				}
				break;
			case "group_name":
			case "groupname":
				List<Map<String, Object>> tmpName = user.getUserGroupAuthority();
				if(tmpName.size() > 0){
					obj = tmpName.get(0).get("group_name");
				}else{
					obj = null;
				}
				break;
			case "group_codes":
			case "groupcodes":
				// Plural forms collect every entry into an array, which expands below into a comma
				// list.
				List<Map<String, Object>> tmpCodeList = user.getUserGroupAuthority();
				int tmpCodeCount = tmpCodeList.size();
				Object[] tmpCodes = new Object[tmpCodeCount];
				for(int i = 0; i < tmpCodeCount; i++){
					tmpCodes[i] = tmpCodeList.get(i).get("group_code");
				}
				obj = tmpCodes;
				break;
			case "group_names":
			case "groupnames":
				List<Map<String, Object>> tmpNameList = user.getUserGroupAuthority();
				int tmpNameCount = tmpNameList.size();
				Object[] tmpNames = new Object[tmpNameCount];
				for(int i = 0; i < tmpNameCount; i++){
					tmpNames[i] = tmpNameList.get(i).get("group_name");
				}
				obj = tmpNames;
				break;
			default:
				obj=user.getInfinityDataMap().get(key.replace("'", ""));
				break;
			}
			if(obj instanceof List) obj = ((List<Object>)obj).toArray();
			StringBuilder val = null;
			if(obj instanceof Object[]){
				val = new StringBuilder();
				for(Object element : (Object[])obj){
					if(val.length() != 0) val.append(",");
					val.append(this.conversionParameterKey(tmp.replace("@context:", "@prm:"), key, element));
				}
			}else{
				// The token is rewritten to @prm: form so conversionParameterKey finds the key;
				// formatting is the same as for parameters.
				val = new StringBuilder(this.conversionParameterKey(tmp.replace("@context:", "@prm:"), key, obj));
			}
			String dat = val.toString();
			// A token written inside braces is replaced together with its braces first, then any
			// bare occurrences.
			sql = sql.replace("{" + tmp + "}", dat).replaceAll(Pattern.quote(tmp) + "(?!\\w)", Matcher.quoteReplacement(dat));
		}
		return sql;
	}
	/**
	 * Root of the table tree, created in the constructor and read by every query builder;
	 * addLinkEntity and addJoinEntity with a view attach another view's root below it.
	 */
	private Entity _core = null;
}
