// Stand-in for LiteOrm's QueryBuilder: holds the queried class, one WHERE clause with its
// arguments and ascending ORDER BY columns; LiteOrm.query turns it into a SELECT.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder {
	private final Class<?> clazz;
	private String where;
	private Object[] whereArgs;
	private final List<String> orderAsc = new ArrayList<String>();

	public QueryBuilder(Class<?> clazz) {
		this.clazz = clazz;
	}

	/** Sets the WHERE clause (without the WHERE keyword), e.g. "CODE = ? AND TYPE = ?". */
	public QueryBuilder where(String where, Object[] whereArgs) {
		this.where = where;
		this.whereArgs = whereArgs;
		return this;
	}

	public QueryBuilder appendOrderAscBy(String column) {
		orderAsc.add(column);
		return this;
	}

	public Class<?> getQueryClass() {
		return clazz;
	}

	public String getWhere() {
		return where;
	}

	/** The arguments as SQLite binds them: Boolean as "1"/"0", anything else as String.valueOf. */
	public String[] getWhereArgs() {
		if (whereArgs == null)
			return null;
		String[] args = new String[whereArgs.length];
		for (int i = 0; i < whereArgs.length; i++) {
			Object o = whereArgs[i];
			if (o instanceof Boolean)
				args[i] = ((Boolean) o) ? "1" : "0";
			else
				args[i] = o == null ? null : String.valueOf(o);
		}
		return args;
	}

	/** "col1 ASC, col2 ASC", or null when no order was asked for. */
	public String getOrderBy() {
		if (orderAsc.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (String col : orderAsc) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(col).append(" ASC");
		}
		return sb.toString();
	}
}
