/*
 * Finds an area code string for a province and city name pair. queryAreaCode first matches
 * substrings of both names against a hard-coded table and returns at once on a hit; otherwise it
 * may shorten the province name and looks the pair up in the areacode table of areacode.db. The
 * helper's onCreate and onUpgrade do nothing, so the lookup relies on that table already being in
 * the database file.
 */
package com.alritia.solareb.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AreaCodeDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "areacode.db";
	private static final int DATABASE_VERSION = 1;

	public AreaCodeDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates no tables; if the areacode table is absent, the query below throws an
	 * SQLiteException instead of returning null.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Known special cases are answered directly; everything else is looked up in the database
	public static String queryAreaCode(Context context, String province, String city) {
		// Both names are tested with contains, so province and city must be non-null and may carry
		// suffixes; branches are tried in order and the first match wins.
		if (province.contains("青海")) {
			if (city.contains("果洛") || city.contains("达日")) {
				return "0975";
			} else if (city.contains("海晏")) {
				return "0970";
			} else if (city.contains("平安")) {
				return "0972";
			} else if (city.contains("共和")) {
				return "0974";
			} else if (city.contains("格尔木")) {
				return "0979";
			} else if (city.contains("德令哈")) {
				return "0977";
			} else if (city.contains("同仁")) {
				return "0973";
			} else if (city.contains("西宁")) {
				return "0971";
			}
			// Every province containing 青海 ends here, so the database is never asked for it; a
			// city matching none of the tests above gets "0976".
			return "0976";
		} else if (province.contains("西藏")) {
			if (city.contains("阿里")) {
				return "0897";
			} else if (city.contains("山南")) {
				return "0893";
			}
			// On a miss the province is cut to its short form, so the database is queried with
			// that spelling; for example 西藏自治区 becomes 西藏, while the city stays exactly as passed.
			province = "西藏";
		} else if (province.contains("广西")) {
			if (city.contains("来宾")) {
				return "077201";
			} else if (city.contains("崇左")) {
				return "077101";
			} else if (city.contains("贺州")) {
				return "077401";
			} else if (city.contains("贵港")) {
				return "077501";
			}
			province = "广西";
		} else if (province.contains("内蒙古")) {
			if (city.contains("呼伦贝尔")) {
				return "0470";
			} else if (city.contains("兴安盟")) {
				return "0482";
			} else if (city.contains("鄂尔多斯")) {
				return "0477";
			} else if (city.contains("锡林郭勒")) {
				return "0479";
			} else if (city.contains("阿拉善")) {
				return "0483";
			} else if (city.contains("巴彦淖尔")) {
				return "0478";
			} else if (city.contains("乌兰察布")) {
				return "0474";
			}
			province = "内蒙古";
		} else if (province.contains("宁夏")) {
			if (city.contains("中卫")) {
				return "0955";
			}
			province = "宁夏";
		} else if (province.contains("新疆")) {
			if (city.contains("昌吉")) {
				return "0994";
			} else if (city.contains("哈密")) {
				return "0902";
			} else if (city.contains("石河子")) {
				return "0993";
			} else if (city.contains("巴音郭楞")) {
				return "0996";
			} else if (city.contains("阿勒泰")) {
				return "0906";
			} else if (city.contains("塔城")) {
				return "0901";
			} else if (city.contains("博尔塔拉")) {
				return "0909";
			} else if (city.contains("克孜勒苏")) {
				return "0908";
			} else if (city.contains("喀什")) {
				// 喀什 and 图木舒克 share a code, as do 昌吉 and 五家渠.
				return "0998";
			} else if (city.contains("图木舒克")) {
				return "0998";
			} else if (city.contains("阿拉尔")) {
				return "0997";
			} else if (city.contains("五家渠")) {
				return "0994";
			}
			province = "新疆";
		} else if (province.contains("香港")) {
			// Hong Kong and Macau are only normalised here; their city is still looked up in the
			// database.
			province = "香港";
		} else if (province.contains("澳门")) {
			province = "澳门";
		} else if (province.contains("海南")) {
			if (city.contains("琼海")) {
				return "089801";
			} else if (city.contains("白沙")) {
				return "089802";
			} else if (city.contains("保亭")) {
				return "089803";
			} else if (city.contains("昌江")) {
				return "089804";
			} else if (city.contains("澄迈")) {
				return "089805";
			} else if (city.contains("定安")) {
				return "089806";
			} else if (city.contains("东方")) {
				return "089807";
			} else if (city.contains("乐东")) {
				return "089808";
			} else if (city.contains("临高")) {
				return "089809";
			} else if (city.contains("陵水")) {
				return "089810";
			} else if (city.contains("琼中")) {
				return "089811";
			} else if (city.contains("屯昌")) {
				return "089812";
			} else if (city.contains("万宁")) {
				return "089813";
			} else if (city.contains("文昌")) {
				return "089814";
			} else if (city.contains("五指山")) {
				return "089815";
			} else if (city.contains("南沙")) {
				return "089816";
			} else if (city.contains("西沙")) {
				return "089817";
			} else if (city.contains("中沙")) {
				return "089818";
			} else if (city.contains("儋州")) {
				return "0890";
			}
			// As with 青海, every 海南 input returns here, with "0898" for any city not listed above.
			return "0898";
		} else if (province.contains("湖北")) {
			if (city.contains("恩施")) {
				return "0718";
			} else if (city.contains("神农架")) {
				return "071901";
			} else if (city.contains("天门")) {
				return "072801";
			} else if (city.contains("潜江")) {
				return "072802";
			}
		} else if (province.contains("安徽")) {
			if (city.contains("阜阳")) {
				return "055801";
			}
		} else if (province.contains("河南")) {
			if (city.contains("济源")) {
				return "039101";
			}
		} else if (province.contains("湖南")) {
			if (city.contains("湘西")) {
				return "0743";
			} else if (city.contains("岳阳")) {
				return "073001";
			} else if (city.contains("株洲")) {
				return "073101";
			}
		} else if (province.contains("四川")) {
			if (city.contains("资阳")) {
				return "02801";
			} else if (city.contains("眉山")) {
				return "02802";
			} else if (city.contains("凉山") || city.contains("西昌")) {
				return "0834";
			} else if (city.contains("阿坝")) {
				return "0837";
			}
		} else if (province.contains("甘肃")) {
			if (city.contains("甘南")) {
				return "0941";
			} else if (city.contains("嘉峪")) {
				return "093701";
			} else if (city.contains("金昌")) {
				return "093501";
			}
		} else {
			// Provinces not named above are matched on city alone, so the province plays no part
			// in this branch; for example any province with a city of 大理州 returns "0872". On a
			// miss, both names go to the database unchanged.
			if (city.contains("淮安")) {
				return "0517";
			} else if (city.contains("湖州")) {
				return "0572";
			} else if (city.contains("甘孜")) {
				return "0836";
			} else if (city.contains("大兴安岭") || city.contains("漠河")) {
				return "0457";
			} else if (city.contains("延边")) {
				return "0433";
			} else if (city.contains("延庆")) {
				return "010";
			} else if (city.contains("松原") || city.contains("扶余")) {
				return "0438";
			} else if (city.contains("黔西南")) {
				return "0859";
			} else if (city.contains("普洱")) {
				return "0879";
			} else if (city.contains("怒江")) {
				return "0886";
			} else if (city.contains("德宏")) {
				return "0692";
			} else if (city.contains("迪庆")) {
				return "0887";
			} else if (city.contains("楚雄")) {
				return "0878";
			} else if (city.contains("大理")) {
				return "0872";
			} else if (city.contains("红河")) {
				return "0873";
			} else if (city.contains("文山")) {
				return "0876";
			} else if (city.contains("西双版纳")) {
				return "0691";
			}
		}

		// A new helper is made on each call; the city is used exactly as passed, so the table must
		// hold the same spelling for a match.
		AreaCodeDB mOpenHelper = new AreaCodeDB(context);
		// With limit "1" the cursor holds zero or one row.
		String table = "areacode", groupBy = null, having = null, orderBy = null, limit = "1";
		String[] columns = { "areacode" };
		String selection = "province = ? AND city = ?";
		String[] selectionArgs = { province, city };
		Cursor c = mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
		// The array is sized to the cursor's row count, and the loop copies column 0 from each row
		// into it.
		String[] x = new String[c.getCount()];
		c.moveToFirst();
		String j;
		for (int i = 0; i < c.getCount(); i++) {
			j = c.getString(0);
			x[i] = j;
			c.moveToNext();
		}
		c.close();
		mOpenHelper.getReadableDatabase().close();
		// No matching row gives null rather than an empty string.
		if (x.length <= 0) {
			return null;
		}
		return x[0];
	}
}
