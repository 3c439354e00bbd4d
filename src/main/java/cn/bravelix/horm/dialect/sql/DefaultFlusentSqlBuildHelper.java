/*
 * Turns the state gathered in an FS fluent query into SQL text plus positional parameters for
 * select, top-N, count, insert, batch insert, update and delete. That state includes the table
 * name, hint, condition text, parameter values, column maps or a model instance. Each builder
 * appends clauses in SQL order and collects parameters in the same order as their placeholders;
 * where a WHERE clause comes from the condition text, its first five characters, the length of "
 * AND ", are dropped. Model-driven paths read field values by reflection through the cached
 * ModelFabric (field list, attribute-to-column map, type handlers), and values with a type handler
 * are wrapped by convertValue. For BaseModel types, the single-row insert and update paths also
 * fill the modification time, and inserts also fill the creation time, with the current time.
 */
package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.dialect.fs.FS;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.base.BaseModel;
import cn.bravelix.horm.model.base.Model;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 高级SQL工具
 *
 */
public final class DefaultFlusentSqlBuildHelper {



	/**
	 * Builds the full select through buildSelectSQL and appends " LIMIT n". The top count must be
	 * positive and no limit text may already be set, since appending would otherwise give two
	 * limits. It returns the same (sql, params, result class) Tuple; e.g. topCount 5 turns "SELECT
	 * * FROM t" into "SELECT * FROM t LIMIT 5".
	 */
	public static Tuple buildSelectTopSQL(FS<?> fluentSql) {
		int topCount = fluentSql.getTopCount();
		if (topCount <= 0) {
			throw new HORMException("topCount MUST be greater than 0");
		}
		final String limitSql = fluentSql.getLimitSQL().toString();
		if (StrKit.isNotBlank(limitSql)) {
			throw new HORMException("limit sql MUST be empty");
		}
		Tuple selectSQL = buildSelectSQL(fluentSql);

		final String sql = (String) selectSQL.getObject(0);
		String topSql = sql + " LIMIT " + topCount;
		return Tuple.apply(topSql, selectSQL.get(1), selectSQL.get(2));

	}

	/**
	 * Appends hint, SELECT, DISTINCT, column list, FROM, WHERE, GROUP BY, ORDER BY and limit text
	 * in that order. It returns a Tuple of the SQL, the parameter array (null when there are none)
	 * and the class each row maps to: the model class, or for a single-field query the chosen
	 * result type.
	 */
	public static Tuple buildSelectSQL(FS<?> fluentSql) {
		final StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(fluentSql.getHint())) {
			sql.append(fluentSql.getHint()).append(" ");
		}
		sql.append("SELECT");


		if (fluentSql.isDistinct()) {
			// 去重 distinct
			sql.append(" DISTINCT");
		}
		String singleField = null;
		Class<?> singleFieldClass = null;
		// For a single-value query the result type stays Object when only expression columns are
		// given. Otherwise the first listed column, e.g. "id" from "id, name", is matched against
		// both attribute names and column names, and the field type of the matching attribute
		// becomes the result type.
		if (fluentSql.isSingleField()) {
			// 单个值字段
			// 优先使用字段; 字段未指定才使用表达式字段;  
			if (StrKit.isBlank(fluentSql.getSelectColumns())
					&& StrKit.isBlank(fluentSql.getSelectExpressionColumns())) {
				throw new HORMException("need one column at least");
			}
			singleFieldClass = Object.class;
			if (StrKit.isNotBlank(fluentSql.getSelectColumns())) {
				singleField = fluentSql.getSelectColumns().split(",")[0].trim();
				String bingoAttr = null;
				Map<String, String> attrs = fluentSql.getAttrs();
				Set<Entry<String, String>> entries = attrs.entrySet();
				// 确认名称;
				for (Entry<String, String> entry : entries) {
					// The loop does not break, so when several entries match, the last one
					// iterated wins.
					if (singleField.equals(entry.getKey()) || singleField.equals(entry.getValue())) {
						bingoAttr = entry.getKey();
					}
				}

				if (bingoAttr == null) {
					throw new HORMException("no field specified");
				}
				Map<String, Field> fieldMap = ModelCacheUtil
						.getModelFabric(fluentSql.getModelClass()).getFieldMap();
				singleFieldClass = fieldMap.get(bingoAttr).getType();
			}

		}
		// hasSelected decides whether expression columns need a leading comma and whether to fall
		// back to "*".
		boolean hasSelected = false;
		if (StrKit.isNotBlank(fluentSql.getSelectColumns())) {
			sql.append(' ').append(fluentSql.getSelectColumns()).append(' ');
			hasSelected = true;
		} else if (fluentSql.getExcludedColumns() != null
				&& !fluentSql.getExcludedColumns().isEmpty()) {
			// Without explicit columns, the excluded list turns into the complement: every mapped
			// column not excluded, escaped with the FS escape strings.
			sql.append(' ')
					.append(buildExcludedColumns(fluentSql.getModelClass(),
							fluentSql.getExcludedColumns(), true,
							fluentSql.getPreEscape(), fluentSql.getPostEscape()))
					.append(' ');
			hasSelected = true;
		}

		if (StrKit.isNotBlank(fluentSql.getSelectExpressionColumns())) {
			sql.append(hasSelected ? "," : "").append(" ")
					.append(fluentSql.getSelectExpressionColumns())
					.append(" ");
		} else if (!hasSelected) {
			sql.append(" * ");
		}
		sql.append("FROM ").append(fluentSql.getTableName());

		// The condition text begins with a joining " AND ", which is cut before it becomes the
		// WHERE clause; e.g. " AND id = ?" yields " WHERE id = ?".
		if (fluentSql.getConditionSQL().length() > 0) {
			sql.append(" WHERE ").append(
					fluentSql.getConditionSQL().substring(" AND ".length()));
		}

		// 分组
		String groupBy = fluentSql.getGroupBySQL().toString();
		if (StrKit.isNotBlank(groupBy)) {
			// No space follows GROUP BY, so the stored group-by text must begin with its own
			// separator; the same holds for ORDER BY below and for the limit text, which is
			// appended as is.
			sql.append(" GROUP BY").append(groupBy);
		}

		String orderBy = fluentSql.getOrderBySQL().toString();
		if (StrKit.isNotBlank(orderBy)) {
			sql.append(" ORDER BY").append(orderBy);
		}

		String limitSql = fluentSql.getLimitSQL().toString();
		if (StrKit.isNotBlank(limitSql)) {
			sql.append(limitSql);
		}

		// Parameters are exactly the FS parameter values in their stored order, so they must line
		// up with the placeholders inside the appended fragments.
		int len = fluentSql.getParamValues() == null
				|| fluentSql.getParamValues().isEmpty() ? 0
				: fluentSql.getParamValues().size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			fluentSql.getParamValues().toArray(params);
		}

		// 返回;
		return Tuple.apply(sql.toString(), params,
				singleFieldClass == null ? fluentSql.getModelClass()
						: singleFieldClass);

	}

	/**
	 * Column expressions go into SET first, followed either by the column-to-value map or, when
	 * there is no such map, by the model's fields. SET parameters come first and condition
	 * parameters after, matching the placeholder order in the text. The result is a Pair of SQL
	 * and parameter array, which is null when empty.
	 */
	public static Pair buildUpdateSQL(FS<?> fluentSql) {
		final List<Object> paramsUpdate = new ArrayList<>();

		final StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(fluentSql.getHint())) {
			sql.append(fluentSql.getHint()).append(" ");
		}
		sql.append("UPDATE ").append(fluentSql.getTableName()).append(" SET ");
		StringBuilder setSQL = new StringBuilder();

		// Becomes true once the expression branch has added the modification-time column, so later
		// steps neither add it again nor write the model's own gmtModify field.
		boolean gmtUpdated = false;
		// 更新列及表达式
		if (null != fluentSql.getUpdateColumnExpression()
				&& !fluentSql.getUpdateColumnExpression().isEmpty()) {
			// Expressions go in verbatim with no parameters; e.g. key "cnt" and value "cnt + 1"
			// give "cnt = cnt + 1, ".
			fluentSql.getUpdateColumnExpression().forEach(
					(key, value) -> setSQL.append(key).append(" = ")
							.append(value).append(", "));
			// 查看包含需更新属性
			if (BaseModel.class.isAssignableFrom(fluentSql.getModelClass())) {
				// For BaseModel types the mapped gmtModify column is set to the current time
				// unless an expression already targets it. The check uses the mapped column name,
				// so expression keys must be column names too.
				String gmtModify = fluentSql.mapColumn("gmtModify");
				if (!fluentSql.getUpdateColumnExpression().containsKey(
						gmtModify)) {
					setSQL.append(gmtModify).append(" = ?, ");
					paramsUpdate.add(new Date());
					gmtUpdated = true;
				}
			}

		}

		if (null != fluentSql.getUpdateColumns()
				&& !fluentSql.getUpdateColumns().isEmpty()) {
			// A null value is written as a literal NULL with no parameter; e.g. {name: "a", age:
			// null} gives "name = ?, age = NULL, " with params ["a"].
			fluentSql.getUpdateColumns().forEach((key, value) -> {
				if (value == null) {
					setSQL.append(key).append(" = NULL, ");
				} else {
					setSQL.append(key).append(" = ?, ");
					paramsUpdate.add(value);
				}
			});
			// 需添加 修改时间;
			if (!gmtUpdated) {
				if (BaseModel.class.isAssignableFrom(fluentSql.getModelClass())) {
					String gmtModify = fluentSql.mapColumn("gmtModify");
					if (!fluentSql.getUpdateColumns().containsKey(gmtModify)) {
						setSQL.append(gmtModify).append(" = ?, ");
						paramsUpdate.add(new Date());
					}
				}
			}

		} else if (null != fluentSql.getModel()) {

			ModelFabric mf = ModelCacheUtil.getModelFabric(fluentSql
					.getModelClass());
			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();
			Map<String, TypeHandler<?>> typeHandlerMap = mf
					.getTypeHandlerMap();
			Set<String> nullableSets = new HashSet<>();
			// Only fields mapped to a column are written; a null field is written as NULL only
			// when the Model reports it as nullable, otherwise it is left out of SET.
			if (fluentSql.getModel() instanceof Model<?>) {
				nullableSets = ((Model<?>) fluentSql.getModel())
						.getNullableFields();
			}
			// The timestamp is set on the model before its fields are read, so the new gmtModify
			// value is picked up as an ordinary non-null field.
			if (fluentSql.getModel() instanceof BaseModel<?>) {
				((BaseModel<?>) fluentSql.getModel()).setGmtModify(new Date());
			}

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(fluentSql.getModel());

					String column = attrs.get(fieldName);
					// The gmtModify field is skipped when the expression branch already set that
					// column, which would otherwise appear twice in SET.
					if (column != null && !(gmtUpdated && "gmtModify".equals(fieldName))) {
						boolean nullable = nullableSets.contains(fieldName);
						if (v != null) {
							setSQL.append(column).append(" = ?, ");
							paramsUpdate.add(convertValue(typeHandlerMap.get(fieldName), v));
						} else if (nullable) {
							setSQL.append(column).append(" = NULL, ");

						}
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HORMException("illegal argument or Access:", e);
			}

		}

		// An empty SET is rejected; e.g. a model whose mapped fields are all null and not nullable
		// produces nothing here.
		if (setSQL.length() == 0) {
			throw new HORMException("update columns is empty");
		}
		// Each SET item ends with ", ", so the last two characters are dropped.
		sql.append(setSQL, 0, setSQL.length() - 2);

		if (fluentSql.getConditionSQL().length() > 0) {
			sql.append(" WHERE ").append(
					fluentSql.getConditionSQL().substring(" AND ".length()));
		}

		List<Object> paramsListFinal = new ArrayList<Object>();
		List<Object> paramsListPre = fluentSql.getParamValues();
		if (paramsListPre == null) {
			paramsListPre = new ArrayList<>();
		}
		// Update values come before condition values because SET precedes WHERE in the text.
		paramsListFinal.addAll(paramsUpdate);
		paramsListFinal.addAll(paramsListPre);

		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			paramsListFinal.toArray(params);
		}

		return Pair.of(sql.toString(), params);

	}

	/**
	 * Builds one INSERT statement with a placeholder per mapped column and one parameter row per
	 * element of the data list. The result is a Pair of the SQL and a List of Object arrays, all
	 * in the same column order; a null or empty list is rejected.
	 */
	public static Pair buildBatchInsertSQL(FS<?> fluentSql) {

		List<?> dataList = fluentSql.getDataList();
		if (dataList == null || dataList.isEmpty()) {
			throw new HORMException("batch data error");
		}
		ModelFabric mf = ModelCacheUtil.getModelFabric(fluentSql
				.getModelClass());
		Map<String, TypeHandler<?>> typeHandlerMap = mf
				.getTypeHandlerMap();

		List<Field> allfields = mf.getFields();
		Map<String, String> attrs = mf.getAttrMapping();

		Object firstObject = dataList.get(0);
		// Whether timestamps are filled is decided from the first element only, and every element
		// is then cast to BaseModel.
		boolean addGmtCreateValue = firstObject instanceof BaseModel<?>;

		String tableName = fluentSql.getTableName();
		Map<String, Field> attrFields = mf.getFieldMap();
		Map<String, String> jdbcMap = mf.getJdbcMapping();
		List<String> columns = new ArrayList<String>();
		Set<String> columnSet = jdbcMap.keySet();

		// Columns come from the JDBC mapping keys. When matching is case-insensitive they are
		// uppercased, and keys differing only in case collapse to one, e.g. "Name" and "NAME"
		// become a single "NAME".
		if (OrmConfigHolder.isCaseSensitive()) {
			columns.addAll(columnSet);
		} else {
			for (String c : columnSet) {
				String cupper = c.toUpperCase();
				if (!columns.contains(cupper)) {// 去重
					columns.add(cupper);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName).append(" (");
		StringBuilder placeholders = new StringBuilder();

		for (String column : columns) {
			sb.append(column).append(",");
			placeholders.append("?,");
		}
		// Drops the trailing comma from both the column list and the placeholder list.
		sb.deleteCharAt(sb.length() - 1);
		placeholders.deleteCharAt(placeholders.length() - 1);

		sb.append(") VALUES (").append(placeholders).append(")");
		String insertSql = sb.toString();
		List<Object[]> params = new ArrayList<Object[]>();
		for (Object t : dataList) {
			if (addGmtCreateValue) {
				// Each element gets its own current time, used for both its creation and
				// modification time.
				Date now = new Date();
				((BaseModel<?>) t).setGmtModify(now);
				((BaseModel<?>) t).setGmtCreate(now);
			}
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				// Resolves column to attribute to field to type handler, so the row values follow
				// the column order and thus the placeholder order.
				String attr = jdbcMap.get(columns.get(i));
				Field f = attrFields.get(attr);
				TypeHandler<?> typeHanlder = typeHandlerMap.get(f.getName());
				row[i] = getObjectValue(typeHanlder, f, t);
			}
			params.add(row);
		}

		return Pair.apply(insertSql, params);

	}

	/**
	 * Reads a field reflectively and passes it through convertValue, restoring the field's prior
	 * accessibility in finally. Any failure is logged and yields null, so the row gets a null
	 * value instead of an exception.
	 */
	private static Object getObjectValue(TypeHandler<?> typeHanlder, Field f,
			Object t) {
		boolean preAccess = f.isAccessible();
		try {
			f.setAccessible(true);
			return convertValue(typeHanlder, f.get(t));
		} catch (Exception e) {
			GLog.error("getObjectValue error" + e, e);
		} finally {
			f.setAccessible(preAccess);
		}
		return null;
	}

	/**
	 * Builds INSERT INTO table(cols) VALUES(?...) from the column-to-value map when present,
	 * otherwise from the model's non-null mapped fields, and returns a Pair of SQL and parameter
	 * array.
	 */
	public static Pair buildInsertSQL(FS<?> fluentSql) {

		final StringBuilder columnNames = new StringBuilder();
		final StringBuilder placeholder = new StringBuilder();
		final List<Object> insertParams = new ArrayList<>();

		final StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(fluentSql.getHint())) {
			sql.append(fluentSql.getHint()).append(" ");
		}
		sql.append("INSERT INTO ").append(fluentSql.getTableName());
		boolean hasField = false;
		if (null != fluentSql.getUpdateColumns()
				&& !fluentSql.getUpdateColumns().isEmpty()) {
			Map<String, Object> uc = fluentSql.getUpdateColumns();
			Set<Entry<String, Object>> entrySets = uc.entrySet();
			for (Entry<String, Object> entry : entrySets) {
				// Every entry is bound as a parameter, a null value included; the update path
				// writes a literal NULL instead.
				columnNames.append(",").append(entry.getKey());
				placeholder.append(",?");
				insertParams.add(entry.getValue());
				hasField = true;
			}


			// For BaseModel types, missing modification and creation columns are added, each with
			// its own new Date; e.g. map {name: "a"} gives three columns and params ["a", now,
			// now].
			if (BaseModel.class.isAssignableFrom(fluentSql.getModelClass())) {
				String gmtModify = fluentSql.mapColumn("gmtModify");
				if (!fluentSql.getUpdateColumns().containsKey(gmtModify)) {
					columnNames.append(",").append(gmtModify);
					placeholder.append(",?");
					insertParams.add(new Date());
				}

				String gmtCreate = fluentSql.mapColumn("gmtCreate");
				if (!fluentSql.getUpdateColumns().containsKey(gmtCreate)) {
					columnNames.append(",").append(gmtCreate);
					placeholder.append(",?");
					insertParams.add(new Date());
				}
			}

		} else if (null != fluentSql.getModel()) {

			ModelFabric mf = ModelCacheUtil.getModelFabric(fluentSql
					.getModelClass());

			Map<String, TypeHandler<?>> typeHandlerMap = mf
					.getTypeHandlerMap();

			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();

			// Both timestamps are set to one shared instant on the model before its fields are
			// read, so they are inserted as ordinary non-null fields.
			if (BaseModel.class.isAssignableFrom(fluentSql.getModelClass())) {
				Date now = new Date();
				((BaseModel<?>) fluentSql.getModel()).setGmtModify(now);
				((BaseModel<?>) fluentSql.getModel()).setGmtCreate(now);
			}

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(fluentSql.getModel());

					String column = attrs.get(fieldName);
					// Null fields are left out of the column list, so the database default applies
					// to those columns.
					if (column != null) {
						if (v != null) {
							columnNames.append(",").append(column);
							placeholder.append(",?");
							insertParams.add(convertValue(typeHandlerMap.get(fieldName), v));
							hasField = true;
						}
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HORMException("illegal argument or Access:", e);
			}

		}
		// hasField is set only by map entries or non-null model fields; the added timestamp
		// columns never set it.
		if (!hasField) {
			throw new HORMException("no insert field detected");
		}
		// Each column and placeholder was appended with a leading comma, which substring(1)
		// removes.
		sql.append("(").append(columnNames.substring(1)).append(")")
				.append(" VALUES (").append(placeholder.substring(1))
				.append(")");

		List<Object> paramsListFinal = new ArrayList<Object>(insertParams);

		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			paramsListFinal.toArray(params);
		}

		return Pair.of(sql.toString(), params);
	}

	/**
	 * The WHERE clause comes from the condition text when there is one. Only without a condition
	 * do the model's non-null mapped fields become equality tests joined by AND. When neither
	 * yields a test, the statement has no WHERE clause.
	 */
	public static Pair buildDeleteSQL(FS<?> fluentSql) {
		final List<Object> paramsDelete = new ArrayList<>();
		final StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(fluentSql.getHint())) {
			sql.append(fluentSql.getHint()).append(" ");
		}
		sql.append("DELETE FROM ").append(fluentSql.getTableName());
		if (fluentSql.getConditionSQL().length() > 0) {
			sql.append(" WHERE ").append(
					fluentSql.getConditionSQL().substring(" AND ".length()));
			List<Object> paramsListPre = fluentSql.getParamValues();
			if (paramsListPre == null) {
				paramsListPre = new ArrayList<>();
			}
			paramsDelete.addAll(paramsListPre);
		} else if (null != fluentSql.getModel()) {
			final StringBuilder columnNames = new StringBuilder();

			ModelFabric mf = ModelCacheUtil.getModelFabric(fluentSql.getModelClass());
			Map<String, TypeHandler<?>> typeHandlerMap = mf
					.getTypeHandlerMap();

			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();

			String andStr = " AND ";

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(fluentSql.getModel());

					String column = attrs.get(fieldName);
					if (column != null && v != null) {
						// Each test ends with " AND ", and the final one is cut off below; e.g.
						// "id = ? AND name = ? AND " becomes "id = ? AND name = ?".
						columnNames.append(column).append(" = ?").append(andStr);
						paramsDelete.add(convertValue(typeHandlerMap.get(fieldName), v));
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HORMException("illegal argument or Access:", e);
			}

			if (columnNames.length() > 0) {
				sql.append(" WHERE ").append(
						columnNames.substring(0, columnNames.length()
								- andStr.length()));
			}

		}

		List<Object> paramsListFinal = new ArrayList<Object>(paramsDelete);
		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			paramsListFinal.toArray(params);
		}

		return Pair.of(sql.toString(), params);
	}

	/**
	 * Builds SELECT COUNT(*) FROM table with the condition as WHERE and the FS parameter values as
	 * parameters. The FS must be flagged as a count query, and its columns, grouping, ordering and
	 * limit are not used.
	 */
	public static Pair buildCountSQL(FS<?> fluentSql) {
		if (!fluentSql.isCount()) {
			throw new HORMException("not count sql");
		}
		final StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(fluentSql.getHint())) {
			sql.append(fluentSql.getHint()).append(" ");
		}
		sql.append("SELECT COUNT(*) ");
		sql.append("FROM ").append(fluentSql.getTableName());

		if (fluentSql.getConditionSQL().length() > 0) {
			sql.append(" WHERE ").append(
					fluentSql.getConditionSQL().substring(" AND ".length()));
		}

		int len = fluentSql.getParamValues() == null
				|| fluentSql.getParamValues().isEmpty() ? 0
				: fluentSql.getParamValues().size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			fluentSql.getParamValues().toArray(params);
		}

		return Pair.apply(sql.toString(), params);

	}

	/**
	 * 排除属性, 未排除的属性计入查询属性中;
	 */
	public static String buildExcludedColumns(Class<?> clz,
			List<String> excludedColumns, boolean useSymbol, String preEscape,
			String postEscape) {
		// An attribute is left out when the exclusion list names its attribute name, its column
		// name, or that column name in lower case. Kept columns are wrapped in the escape strings
		// when useSymbol is true, else uppercased. They are gathered in a HashSet, so the joined
		// order is not fixed, and the result is empty when all are excluded; e.g. {id: id,
		// userName: user_name} with ["userName"] and backquote escapes gives "`id`".
		ModelFabric mf = ModelCacheUtil.getModelFabric(clz);
		Map<String, String> attrs = mf.getRawAttrMapping();
		Set<String> columns = new HashSet<String>();
		Set<Entry<String, String>> kvsets = attrs.entrySet();
		for (Entry<String, String> entry : kvsets) {
			if (!excludedColumns.contains(entry.getKey())
					&& !excludedColumns.contains(entry.getValue())
					&& !excludedColumns.contains(entry.getValue()
							.toLowerCase())) {
				if (useSymbol) {
					columns.add(preEscape + entry.getValue() + postEscape);
				} else {
					columns.add(entry.getValue().toUpperCase());
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		columns.forEach(k -> sb.append(k).append(","));
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	 /**
	  * Without a type handler the value passes through unchanged; with one, value and handler are
	  * wrapped together in a TypedParameter rather than converted here.
	  */
	 static Object convertValue(TypeHandler<?> typeHandler, Object v) {
		if (typeHandler == null) {
			return v;
		}

		TypedParameter tp = new TypedParameter();
		tp.setParameter(v);
		tp.setTypeHandler(typeHandler);
		return tp;
	}

}
