/*
 * Process-wide setup and shared state: on creation it flags first initialization whenever the app
 * version changed, copies two bundled databases from assets into the database directory, creates
 * the cache directory and initializes xUtils and the map SDK. Its many public static fields act as
 * globals that screens write and read to pass values between each other, such as the province and
 * city set by the splash screen. getInstance returns the object captured at the start of onCreate,
 * so it is null before the application is created.
 */
package com.alritia.solareb.app;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.bean.RenLingSaved;
import com.alritia.solareb.bean.StationDatabaseSaved;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xutils.x;

/**
 * @description 入口类
 */
public class ApplicationX extends Application {
	
	public ApplicationX() {
		super();
	}

	public static StationDatabaseSaved appNstationSaved = null;
	public static RenLingSaved appNrenlingSaved = null;
	public static String noticeCount = "0",messageCount = "0",followerCount = "0";
	
	public static boolean isSecRenling = false;	//招领消息进入招领详情
	
	//表示供应或者需求
	public static String GqType = "";
	
	//表示爱服务或者售服务
	public static String ServiceType = "";
	/**
	 * 经融大联是否进入到此页面
	 */
	public static boolean isSelJrdl = false;
	public static boolean isFriendsIssues = false;
	
	//社区朋友圈发布动态
	public static String friend_id_for_issues = "";
	
	public static boolean isFromStation = false;
	public static boolean isFromListFlag = false;
	public static Theme mTempTheme = null;
	
	
	private static ApplicationX mInstance = null;
	
	private final String SOLAREB_DB = "exsolareb.db";
	
	private final String AREA_DB = "areacode.db";
	
	public static double mlatitude = 0.0f;
	
	public static double mlontitude = 0.0f;
	
	public static String mprovice = "";
	public static String mcity = "";
	/**
	 *【评论】传递给评论跟帖的onlycode, 用于定位信息流顶部第一个元素
	 */
	public static int mtForumId = -1;
	
	/**
	 * 推送连接
	 */
	public static String push_url = null;

	@Override
	public void onCreate() {
		// Assigned before super.onCreate so getInstance already works for anything called during
		// the rest of startup.
		mInstance = this;
		super.onCreate();
		
		String preLastVersion = GlobalConfig.getInstance().getPresistManager().getString("pref_last_version", "");
		String lastVersion = Utility.getVersionName(this);
		// Example: stored "1.0" and current "1.1" set pref_first_init to true and store "1.1"; on
		// a fresh install the stored value is "", so the flag is set too. Nothing here clears it.
		if (!lastVersion.equals(preLastVersion)) {
			GlobalConfig.getInstance().getPresistManager().edit().putBoolean("pref_first_init", true).commit();
			GlobalConfig.getInstance().getPresistManager().edit().putString("pref_last_version", lastVersion).commit();
		}

		
		//拷贝数据库
		copyDatabases(SOLAREB_DB, SOLAREB_DB);
		//拷贝区域数据库
		copyDatabases(AREA_DB, AREA_DB);
		
		
		//创建缓存文件夹
		String cacheRoot = External.PATH_CACHE_ROOT;
		File directory = new File(cacheRoot);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		
		//xUtils
		 x.Ext.init(this);
		 
		 //地图
		 SDKInitializer.initialize(this);

	}
	
	public static ApplicationX getInstance(){
		return mInstance;
	}

	/**
	 * assertName names an asset file and databaseName is resolved through getDatabasePath; any
	 * existing file is deleted first, and on an IOException the partly written file stays and the
	 * error is only printed.
	 */
	private void copyDatabases(String assertName, String databaseName){
		FileOutputStream fos = null;
		InputStream is = null;
        File file = getApplicationContext().getDatabasePath(databaseName);
        File parent = file.getParentFile();
        if(!parent.exists()){
        	parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
		try { 
			fos = new FileOutputStream(file);
			is = getAssets().open(assertName);
			int cont = 0;
			byte[] bs = new byte[1024]; 
			// Copies in 1024-byte chunks; read returns -1 at end of stream, and the loop also
			// stops on a zero-length read.
			while((cont = is.read(bs)) > 0 ){
				fos.write(bs, 0, cont);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
       }
	}
}
