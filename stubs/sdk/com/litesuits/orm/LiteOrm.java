// Stand-in for the LiteOrm library (com.litesuits.orm.LiteOrm): a small reflection-based object store on SQLite.
// One table per class (name from @Table, else the class name with '.' -> '_'), created on first use; columns are
// all non-static, non-transient fields of the class and its superclasses (name from @Column, else the field name),
// the @PrimaryKey field is the PRIMARY KEY. Columns missing from an existing table are added with ALTER TABLE.
// long/int/short/byte/boolean -> INTEGER (boolean 1/0), double/float -> REAL, String/char/enum -> TEXT,
// anything else -> BLOB by Java serialization; a value that holds something not Serializable is stored as NULL.
// Like the library, failures are logged and reported as -1 / empty lists.
package com.litesuits.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LiteOrm implements DataBase {
	private static final String TAG = "LiteOrm";

	/** One open helper per database file, shared by all instances and closed when the last one closes. */
	private static final Map<String, Shared> OPEN = new HashMap<String, Shared>();
	private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<Class<?>, Entity>();

	private static class Shared {
		SQLiteOpenHelper helper;
		int refs;
		final Set<String> checkedTables = java.util.concurrent.ConcurrentHashMap.newKeySet();
	}

	/** Table mapping of one class. */
	private static class Entity {
		String table;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
		final Map<String, Field> byColumn = new HashMap<String, Field>();
		Field key;
		String keyColumn;
		String insertSql;
		Constructor<?> constructor;
	}

	private final String path;
	private final Shared shared;
	private boolean closed;

	public static LiteOrm newInstance(Context context, String dbName) {
		return new LiteOrm(context, dbName);
	}

	private LiteOrm(Context context, final String dbName) {
		path = context.getDatabasePath(dbName).getPath();
		synchronized (OPEN) {
			Shared s = OPEN.get(path);
			if (s == null) {
				s = new Shared();
				s.helper = new SQLiteOpenHelper(context, dbName, null, 1) {
					@Override
					public void onCreate(SQLiteDatabase db) {
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					}
				};
				OPEN.put(path, s);
			}
			s.refs++;
			shared = s;
		}
	}

	@Override
	public int save(Object entity) {
		if (entity == null)
			return 0;
		if (entity instanceof Collection)
			return save((Collection<?>) entity);
		List<Object> one = new ArrayList<Object>();
		one.add(entity);
		return save(one);
	}

	@Override
	public <T> int save(Collection<T> collection) {
		if (collection == null || collection.isEmpty())
			return 0;
		int count = 0;
		try {
			SQLiteDatabase db = db();
			ensureTables(db, collection);
			db.beginTransaction();
			try {
				Class<?> current = null;
				Entity e = null;
				SQLiteStatement st = null;
				for (Object o : collection) {
					if (o == null)
						continue;
					if (o.getClass() != current) {
						current = o.getClass();
						e = ensureTable(db, current);
						if (st != null)
							st.close();
						st = db.compileStatement(e.insertSql);
					}
					st.clearBindings();
					for (int i = 0; i < e.fields.size(); i++)
						bind(st, i + 1, e.fields.get(i).get(o));
					if (st.executeInsert() != -1)
						count++;
				}
				if (st != null)
					st.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return count;
		} catch (Exception ex) {
			Log.e(TAG, "save failed", ex);
			return -1;
		}
	}

	@Override
	public <T> ArrayList<T> queryAll(Class<T> claxx) {
		return query(new QueryBuilder(claxx));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> query(QueryBuilder qb) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			SQLiteDatabase db = db();
			Entity e = ensureTable(db, qb.getQueryClass());
			StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(e.table));
			if (qb.getWhere() != null)
				sql.append(" WHERE ").append(qb.getWhere());
			if (qb.getOrderBy() != null)
				sql.append(" ORDER BY ").append(qb.getOrderBy());
			c = db.rawQuery(sql.toString(), qb.getWhereArgs());
			while (c.moveToNext())
				list.add((T) read(e, c));
		} catch (Exception ex) {
			Log.e(TAG, "query failed", ex);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	@Override
	public <T> int delete(Collection<T> collection) {
		if (collection == null || collection.isEmpty())
			return 0;
		int count = 0;
		try {
			SQLiteDatabase db = db();
			ensureTables(db, collection);
			db.beginTransaction();
			try {
				for (Object o : collection) {
					if (o == null)
						continue;
					Entity e = ensureTable(db, o.getClass());
					if (e.key == null)
						throw new IllegalArgumentException("no @PrimaryKey in " + o.getClass().getName());
					SQLiteStatement st = db.compileStatement("DELETE FROM " + q(e.table) + " WHERE " + q(e.keyColumn) + "=?");
					bind(st, 1, e.key.get(o));
					count += st.executeUpdateDelete();
					st.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return count;
		} catch (Exception ex) {
			Log.e(TAG, "delete failed", ex);
			return -1;
		}
	}

	@Override
	public <T> int delete(Class<T> claxx) {
		return deleteAll(claxx);
	}

	@Override
	public <T> int deleteAll(Class<T> claxx) {
		try {
			SQLiteDatabase db = db();
			Entity e = ensureTable(db, claxx);
			SQLiteStatement st = db.compileStatement("DELETE FROM " + q(e.table));
			int n = st.executeUpdateDelete();
			st.close();
			return n;
		} catch (Exception ex) {
			Log.e(TAG, "deleteAll failed", ex);
			return -1;
		}
	}

	@Override
	public void close() {
		synchronized (OPEN) {
			if (closed)
				return;
			closed = true;
			if (--shared.refs == 0) {
				shared.helper.close();
				shared.checkedTables.clear();
				OPEN.remove(path);
			}
		}
	}

	private SQLiteDatabase db() {
		if (closed)
			throw new IllegalStateException("database already closed");
		return shared.helper.getWritableDatabase();
	}

	/**
	 * Checks the tables before a transaction starts: ensureTable holds the shared lock while it reads, so
	 * taking that lock inside a transaction would deadlock against a reader on another thread.
	 */
	private void ensureTables(SQLiteDatabase db, Collection<?> collection) {
		for (Object o : collection)
			if (o != null)
				ensureTable(db, o.getClass());
	}

	/** Creates the class's table, or adds its missing columns, once per open database. */
	private Entity ensureTable(SQLiteDatabase db, Class<?> claxx) {
		Entity e = entity(claxx);
		if (shared.checkedTables.contains(e.table))
			return e;
		synchronized (shared) {
			if (shared.checkedTables.contains(e.table))
				return e;
			Set<String> existing = new HashSet<String>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + q(e.table) + ")", null);
			try {
				while (c.moveToNext())
					existing.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US));
			} finally {
				c.close();
			}
			if (existing.isEmpty()) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(e.table)).append(" (");
				for (int i = 0; i < e.fields.size(); i++) {
					if (i > 0)
						sql.append(", ");
					sql.append(q(e.columns.get(i))).append(' ').append(sqlType(e.fields.get(i).getType()));
					if (e.fields.get(i) == e.key)
						sql.append(" PRIMARY KEY");
				}
				db.execSQL(sql.append(')').toString());
			} else {
				for (int i = 0; i < e.fields.size(); i++) {
					if (!existing.contains(e.columns.get(i).toLowerCase(Locale.US)))
						db.execSQL("ALTER TABLE " + q(e.table) + " ADD COLUMN " + q(e.columns.get(i)) + " "
								+ sqlType(e.fields.get(i).getType()));
				}
			}
			shared.checkedTables.add(e.table);
		}
		return e;
	}

	private static Entity entity(Class<?> claxx) {
		Entity e = ENTITIES.get(claxx);
		if (e != null)
			return e;
		e = new Entity();
		Table table = claxx.getAnnotation(Table.class);
		e.table = table != null ? table.value() : claxx.getName().replace('.', '_');
		for (Class<?> k = claxx; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic())
					continue;
				Column col = f.getAnnotation(Column.class);
				String name = col != null ? col.value() : f.getName();
				String lower = name.toLowerCase(Locale.US);
				if (e.byColumn.containsKey(lower))
					continue; // hidden by a subclass field of the same column name
				f.setAccessible(true);
				e.fields.add(f);
				e.columns.add(name);
				e.byColumn.put(lower, f);
				// Only whether @PrimaryKey is present is checked here; its AssignType is never
				// read, so an AUTO_INCREMENT key is stored like a caller-assigned one, unlike
				// LiteOrm, which lets SQLite generate such keys.
				if (e.key == null && f.isAnnotationPresent(PrimaryKey.class)) {
					e.key = f;
					e.keyColumn = name;
				}
			}
		}
		StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(q(e.table)).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < e.columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(q(e.columns.get(i)));
			marks.append(i > 0 ? ", ?" : "?");
		}
		e.insertSql = sql.append(") VALUES (").append(marks).append(')').toString();
		// Prefer the no-arg constructor; otherwise the shortest one, fed default values (fields are set afterwards).
		for (Constructor<?> k : claxx.getDeclaredConstructors()) {
			if (e.constructor == null || k.getParameterTypes().length < e.constructor.getParameterTypes().length)
				e.constructor = k;
		}
		if (e.constructor != null)
			e.constructor.setAccessible(true);
		ENTITIES.put(claxx, e);
		return e;
	}

	private static String q(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	private static boolean isInteger(Class<?> t) {
		return t == long.class || t == Long.class || t == int.class || t == Integer.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class;
	}

	private static boolean isReal(Class<?> t) {
		return t == double.class || t == Double.class || t == float.class || t == Float.class;
	}

	private static boolean isText(Class<?> t) {
		return t == String.class || t == char.class || t == Character.class || t.isEnum();
	}

	private static String sqlType(Class<?> t) {
		return isInteger(t) ? "INTEGER" : isReal(t) ? "REAL" : isText(t) ? "TEXT" : "BLOB";
	}

	private static void bind(SQLiteStatement st, int index, Object v) throws IOException {
		if (v == null)
			st.bindNull(index);
		else if (v instanceof Boolean)
			st.bindLong(index, ((Boolean) v) ? 1 : 0);
		else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
			st.bindLong(index, ((Number) v).longValue());
		else if (v instanceof Double || v instanceof Float)
			st.bindDouble(index, ((Number) v).doubleValue());
		else if (v instanceof Enum)
			st.bindString(index, ((Enum<?>) v).name());
		else if (v instanceof String || v instanceof Character)
			st.bindString(index, v.toString());
		else if (v instanceof Serializable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			try {
				out.writeObject(v);
				out.close();
				st.bindBlob(index, bytes.toByteArray());
			} catch (NotSerializableException e) {
				// a value it cannot store (something inside is not Serializable) is stored as null
				Log.w(TAG, "not serializable, stored as null: " + e.getMessage());
				st.bindNull(index);
			}
		} else
			st.bindString(index, v.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Entity e, Cursor c) throws Exception {
		if (e.constructor == null)
			throw new IllegalArgumentException("cannot instantiate " + e.table);
		Class<?>[] params = e.constructor.getParameterTypes();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++)
			args[i] = defaultValue(params[i]);
		Object o = e.constructor.newInstance(args);
		for (int i = 0; i < c.getColumnCount(); i++) {
			Field f = e.byColumn.get(c.getColumnName(i).toLowerCase(Locale.US));
			if (f == null)
				continue;
			Class<?> t = f.getType();
			if (c.isNull(i)) {
				if (!t.isPrimitive())
					f.set(o, null);
			} else if (t == long.class || t == Long.class)
				f.set(o, c.getLong(i));
			else if (t == int.class || t == Integer.class)
				f.set(o, c.getInt(i));
			else if (t == short.class || t == Short.class)
				f.set(o, c.getShort(i));
			else if (t == byte.class || t == Byte.class)
				f.set(o, (byte) c.getInt(i));
			else if (t == boolean.class || t == Boolean.class)
				f.set(o, c.getLong(i) != 0);
			else if (t == double.class || t == Double.class)
				f.set(o, c.getDouble(i));
			else if (t == float.class || t == Float.class)
				f.set(o, c.getFloat(i));
			else if (t == String.class)
				f.set(o, c.getString(i));
			else if (t == char.class || t == Character.class) {
				String s = c.getString(i);
				if (s.length() > 0)
					f.set(o, s.charAt(0));
			} else if (t.isEnum()) {
				try {
					f.set(o, Enum.valueOf((Class) t, c.getString(i)));
				} catch (IllegalArgumentException ignored) {
					// a constant that no longer exists stays unset
				}
			} else if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
				Object v = deserialize(c.getBlob(i));
				if (v == null || t.isInstance(v))
					f.set(o, v);
			}
		}
		return o;
	}

	private static Object deserialize(byte[] data) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** null for objects, the zero value for primitives. */
	private static Object defaultValue(Class<?> t) {
		return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
	}
}
