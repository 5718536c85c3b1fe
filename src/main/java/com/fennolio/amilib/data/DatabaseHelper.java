package com.fennolio.amilib.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ORMLite helper whose name, version and table list come from static fields. Those fields must be
 * filled through init before the constructor runs.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static String DATABASE_NAME;
	private static int DATABASE_VERSION = 1;
	private static ArrayList<Class<?>> tableTypes = new ArrayList<Class<?>>();

	private DatabaseHelper(Context context) {
		// Reads DATABASE_NAME and DATABASE_VERSION, which init has just assigned.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Initialize database with context, name and version.
	 * @param context - context
	 * @param name - db name
	 * @param version - db version (auto increment when adding columns!)
	 * @param tableTypes - database table classes
	 * @return new DBHelper
	 */
	public static DatabaseHelper init(Context context, String name, int version, Class<?>... tableTypes) {
		DATABASE_NAME = name;
		DATABASE_VERSION = version;
		//produce arrray
		for (int i=0;i<tableTypes.length;i++) {
			// The list is static, so a class that an earlier init listed is not listed twice.
			if (!DatabaseHelper.tableTypes.contains(tableTypes[i]))
				DatabaseHelper.tableTypes.add(tableTypes[i]); 
		}
		return new DatabaseHelper(context);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {
			//create table for each 
			for (Class<?> type : tableTypes) {
				TableUtils.createTable(connectionSource, type);
			}
			Log.i(getClass().getSimpleName(), "Created DB tables successfully");
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			// Rethrowing aborts opening the database instead of leaving it without tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			//drop table for each 
			for (Class<?> type : tableTypes) {
				// The true flag ignores errors, so tables that do not exist yet do not stop the
				// upgrade.
				TableUtils.dropTable(connectionSource, type, true);
			}
			// Every upgrade drops and recreates all tables, whatever oldVer and newVer are, so all
			// stored rows are lost.
			onCreate(sqLiteDatabase, connectionSource);
		} catch (Exception e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Assumes every table uses an Integer id. Returns null when the DAO cannot be created.
	 */
	public <T> Dao<T, Integer> getGenericDao(Class<T> type) {
		Dao<T, Integer> dao = null;
		try {
			dao = getDao(type);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dao;
	}
	
	/**
	 * Clears a given table.
	 * @param type - table type
	 * @return number of rows deleted
	 */
	public <T> int clearTable(Class<T> type) {
		int rows_deleted = 0;
		try {
			DeleteBuilder<T, Integer> db =  getGenericDao(type).deleteBuilder();
			// On SQLException the method returns 0, the same value as for an empty table.
			rows_deleted = db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rows_deleted;
		
	}
	
	/**
	 * Removes a certain item from a given item table.
	 * @param type - table type
	 * @param item - the item to remove
	 * @return number of rows deleted
	 */
	public <T> int deleteItem(Class<T> type,T item) {
		int deleted = 0;
		try {
			deleted = getGenericDao(type).delete(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;
	}

	public <T> void insertItem(Class<T> type,T item) {
		try {
			getGenericDao(type).create(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets a certain item from a given table.
	 * @param type - table type
	 * @param id - the id of the item
	 * @return item
	 */
	public <T> T getItemById(Class<T> type, int id) {
		T item = null;
		try {
			// Returns null both when no row has this id and when the query fails.
			item = getGenericDao(type).queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Gets an item list from a given table.
	 * @param type - table type
	 * @return item list
	 */
	public <T> List<T> getItemList(Class<T> type) {
		List<T> itemList = null;
		try {
			// Returns null on failure, which is different from the empty list returned for an
			// empty table.
			itemList = getGenericDao(type).queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return itemList;
	}

	/**
	 * Inserts an array of items to a given table.
	 * @param type - table type
	 * @param items - array list of items
	 */
	public <T> void batchInsertItems(Class<T> type, final ArrayList<T> items) {
		try {
			final Dao<T, Integer> itemDao = getGenericDao(type);
			// All creates run inside a single callBatchTasks call. Any exception, including one
			// from a single item, is only printed.
			itemDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					for (T item : items) {
						itemDao.create(item);
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
