/*
 * Reads province, city, meiwa and id values from exsolareb.db, whose tables onCreate does not
 * create, so they must already be in the file. Each static method makes its own helper, runs one
 * query, copies the result out of the cursor, then closes the cursor and the database before
 * returning. provinceselect lists provinces, cityselect lists the cities of one province from the
 * ldkcun table, and queryinfo and getCityId each return one column of the first ldkcun row for a
 * city name.
 */
package com.alritia.solareb.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 需要获取数据本类默认打开数据库，注意调用后将数据库关闭以免浪费内存资源
 * ----------query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
 * table 表名
 * columns 需要查询字段
 * selection 筛选条件
 * selectionArgs 筛选参数
 * groupBy 分组类型
 * having 分组筛选
 * orderBy 排列字段
 * limit 最多行数
 */

public class ExDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "exsolareb.db";
	private static final int DATABASE_VERSION = 1;

	public ExDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates nothing; a query against a missing province or ldkcun table throws an
	 * SQLiteException.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static String[] provinceselect(Context context) {
		ExDatabase mOpenHelper = new ExDatabase(context);
		// At most 100 provinces come back; an empty table yields an empty array, not null.
		String table = "province", groupBy = null, having = null, orderBy = null, limit = "100";

		String[] columns = { "province" }, selectionArgs = null;
		String selection = null;
		Cursor c = mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		String[] x = new String[c.getCount()];
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			String j = c.getString(0);
			x[i] = j;
			c.moveToNext();
		}
		c.close();
		mOpenHelper.getReadableDatabase().close();
		return x;
	}

	public static String[] cityselect(Context context, String province) {
		ExDatabase mOpenHelper = new ExDatabase(context);
		// At most 40 cities of the given province come back; a province with no rows yields an
		// empty array.
		String table = "ldkcun", groupBy = null, having = null, orderBy = "province", limit = "40";

		String[] columns = { "city" };
		String selection = "province =?";
		String[] selectionArgs = { province };
		Cursor c = mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

		String[] x = new String[c.getCount()];
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			String s = c.getString(0);
			x[i] = s;
			c.moveToNext();
		}
		c.close();
		mOpenHelper.getReadableDatabase().close();
		return x;
	}

	/**
	 * Returns the meiwa column of the first row whose city matches; an unknown city gives null.
	 */
	public static String queryinfo(Context context, String city) {
		ExDatabase mOpenHelper = new ExDatabase(context);
		String table = "ldkcun", groupBy = null, having = null, orderBy = null, limit = "1";

		String[] columns = { "meiwa" },selectionArgs = { city };
		String selection = "city =?";
		Cursor c = mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

		// moveToFirst returns false on an empty cursor, which is how an unknown city becomes null.
		String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        mOpenHelper.getReadableDatabase().close();
		return s;
	}

	/**
	 * Same lookup as queryinfo but for the id column, returning null when no row matches
	 * the city.
	 */
	public static String getCityId(Context context, String city) {
		ExDatabase mOpenHelper = new ExDatabase(context);
		String table = "ldkcun", groupBy = null, having = null, orderBy = null, limit = "1";

		String[] columns = { "id" },selectionArgs = { city };
		String selection = "city =?";
		Cursor c = mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

		// As in queryinfo, limit "1" means only the first matching row's id is read.
		String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        mOpenHelper.getReadableDatabase().close();
		return s;
	}

}
