// Stand-in for LiteOrm's DataBase interface: the operations the app uses on its SQLite object store.
package com.litesuits.orm.db;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;

public interface DataBase {
	/** INSERT OR REPLACE one object; returns the number of rows written. */
	int save(Object entity);

	/** INSERT OR REPLACE every element; returns the number of rows written. */
	<T> int save(Collection<T> collection);

	<T> ArrayList<T> queryAll(Class<T> claxx);

	<T> ArrayList<T> query(QueryBuilder qb);

	/** Deletes the rows whose primary keys match the elements. */
	<T> int delete(Collection<T> collection);

	/** Deletes all rows of the class's table. */
	<T> int delete(Class<T> claxx);

	<T> int deleteAll(Class<T> claxx);

	void close();
}
