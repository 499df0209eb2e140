package com.alritia.solareb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.fragment.MainMenu;
import com.alritia.solareb.net.parser.BaseParserResult;

import org.json.JSONObject;

public class MyMainPageReceiver extends BroadcastReceiver {

    public static final String ACTION_NAME = "com.alritia.solareb.util.MyReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Network work runs off the main thread, since onReceive runs on it.
        UpdateInfosThread thread = new UpdateInfosThread(context);
        thread.start();
    }

    class UpdateInfosThread extends Thread {
        private Context mContext = null;

        public UpdateInfosThread(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public void run() {

            // A negative code means the request failed, and the counters are left unchanged.
            BaseParserResult res = Transport.getInstance().getmUserMessagesStatus();
            if(res.code < 0){
                return;
            }
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                // The message is read but not used; a missing key throws and ends this update.
                jObject.getString("ErrMsg");

                if(errCode == 0){
                    String item = jObject.getString("item");

                    // The item field holds JSON as a string and has to be parsed a second time.
                    JSONObject jObjectItem = new JSONObject(item);
                    //未读系统消息数
                    ApplicationX.noticeCount = jObjectItem.getString("noticeCount");
                    //新关注数
                    ApplicationX.followerCount = jObjectItem.getString("followerCount");
                    //消息中心 未读消息数
                    ApplicationX.messageCount = jObjectItem.getString("messageCount");

                    System.out.println("--noticeCount-->"+ApplicationX.noticeCount);
                    System.out.println("--followerCount-->"+ApplicationX.followerCount);
                    System.out.println("--messageCount-->"+ApplicationX.messageCount);

                   // The menu's badges are redrawn on the UI thread.
                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       public void run() {
                           if (MainMenu.adapterOther != null) MainMenu.adapterOther.notifyDataSetChanged();
                       }
                   });

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
