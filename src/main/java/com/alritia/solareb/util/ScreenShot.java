package com.alritia.solareb.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {
	// 获取指定Activity的截屏（缩小一半）
	private static Bitmap takeScreenShot(Activity activity){
		// View是你需要截图的View  
		View view=activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);  
		view.buildDrawingCache();
		Bitmap b1=view.getDrawingCache();
	    b1=small(b1);
		// 获取状态栏高度  
		Rect frame=new Rect();  
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Halved to match the bitmap that small() has already scaled by 0.5.
		int statusBarHeight=frame.top/2;  
		int width=activity.getWindowManager().getDefaultDisplay().getWidth()/2;
		// 去掉状态栏  
		Bitmap b=Bitmap.createBitmap(b1, 0, statusBarHeight, width,  
		    activity.getWindowManager().getDefaultDisplay().getHeight()/2-statusBarHeight);
		// Safe to release here, since b1 is already a scaled copy.
		view.destroyDrawingCache();  
		return b;
		
	}  
	// 保存为png文件  
	private static void savePic(Bitmap b,String strFileName){
		FileOutputStream fos=null;  
		try{
		    fos=new FileOutputStream(strFileName);
		    // PNG is lossless, so the quality value 100 has no effect.
		    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.flush();
		} catch (FileNotFoundException e){
		    e.printStackTrace();  
		} catch (IOException e){
		    e.printStackTrace();  
		} finally {
			if(fos!=null){  
			    try{
			    	fos.close();  
				} catch (IOException e){  
			        e.printStackTrace();  
			    }  
			}  
		}  
	}  
	// 程序入口  
	 public static void shoot(Activity a,String strFileName){
		 ScreenShot.savePic(ScreenShot.takeScreenShot(a),strFileName);  
	  }  

	// 缩小图片的大小
	private static Bitmap small(Bitmap bitmap) {      
		   Matrix matrix = new Matrix();      
		   // Both sides become half, so the bitmap has a quarter of the pixels.
		   matrix.postScale(0.5f,0.5f); //长和宽放大缩小的比例      
		   Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);      
		   return resizeBmp;      
	}   

}
