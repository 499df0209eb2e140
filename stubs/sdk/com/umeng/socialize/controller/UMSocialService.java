// Stand-in for the Umeng social SDK service (share board, sharing and platform sign-in) with
// no platform apps or servers behind it:
// - openShare shows a plain chooser of the configured platforms; choosing one shares and every
//   registered SnsPostListener gets onStart() then onComplete(platform, 200, entity).
// - postShare shares to the given platform and reports success to the given listener.
// - doOauthVerify signs in with uid = platform name + "_" + the device's ANDROID_ID, and
//   getPlatformInfo answers the profile of that uid.
// All callbacks come on the main thread. What is set for sharing is kept in the public fields.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {

	public final SocializeEntity entity;
	/** Per-platform contents set with setShareMedia. */
	public final Map<SHARE_MEDIA, BaseShareContent> shareContents = new HashMap<SHARE_MEDIA, BaseShareContent>();
	/** Defaults for platforms without their own content. */
	public UMImage shareImage;
	public String shareContent;
	public String appWebSite;

	private final SocializeConfig config = new SocializeConfig();
	private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();

	UMSocialService(String descriptor, RequestType type) {
		entity = new SocializeEntity(descriptor, type);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(UMediaObject media) {
		if (media instanceof BaseShareContent) {
			BaseShareContent content = (BaseShareContent) media;
			shareContents.put(content.platform, content);
		} else {
			shareImage = (UMImage) media;
		}
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setAppWebSite(String appWebSite) {
		this.appWebSite = appWebSite;
	}

	public void registerListener(SnsPostListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SnsPostListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The forceLogin argument is ignored here, and no platform sign-in happens before sharing.
	 */
	public void openShare(Activity activity, boolean forceLogin) {
		final List<SHARE_MEDIA> platforms = config.getPlatforms();
		String[] labels = new String[platforms.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = label(platforms.get(i));
		}
		new AlertDialog.Builder(activity).setTitle("分享到")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(platforms.get(which), new ArrayList<SnsPostListener>(listeners));
					}
				}).show();
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		List<SnsPostListener> to = new ArrayList<SnsPostListener>();
		to.add(listener);
		share(platform, to);
	}

	/**
	 * Nothing set with setShareMedia, setShareContent or setAppWebSite is sent anywhere, and the
	 * code is always 200. Umeng, by contrast, posts the content to the platform and reports other
	 * codes when that fails.
	 */
	private void share(final SHARE_MEDIA platform, final List<SnsPostListener> to) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SnsPostListener l : to) {
					l.onStart();
				}
				for (SnsPostListener l : to) {
					l.onComplete(platform, 200, entity);
				}
			}
		});
	}

	/**
	 * onError and onCancel are never called, and the Bundle carries only "uid". In Umeng, sign-in
	 * runs through the platform and can fail or be cancelled.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final String uid = uid(context, platform);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				Bundle value = new Bundle();
				value.putString("uid", uid);
				listener.onComplete(value, platform);
			}
		});
	}

	/**
	 * Every profile value is made up from the uid (empty image URLs, zeros, "token_" + uid), and
	 * the status is always 200. Umeng, by contrast, fetches the profile from the platform itself.
	 */
	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final UMDataListener listener) {
		final Map<String, Object> info = new HashMap<String, Object>();
		String uid = uid(context, platform);
		String nickname = label(platform) + "用户" + uid.substring(Math.max(0, uid.length() - 4));
		String token = "token_" + uid;
		switch (platform) {
		case WEIXIN:
			info.put("unionid", uid);
			info.put("openid", uid);
			info.put("nickname", nickname);
			info.put("headimgurl", "");
			info.put("sex", "0");
			break;
		case QQ:
			info.put("uid", uid);
			info.put("openid", uid);
			info.put("screen_name", nickname);
			info.put("profile_image_url", "");
			info.put("access_token", token);
			break;
		case SINA:
			info.put("uid", uid);
			info.put("screen_name", nickname);
			info.put("location", "");
			info.put("description", "");
			info.put("gender", "0");
			info.put("friends_count", "0");
			info.put("followers_count", "0");
			info.put("profile_image_url", "");
			info.put("access_token", token);
			break;
		case TENCENT:
			info.put("uid", uid);
			info.put("openid", uid);
			info.put("screen_name", nickname);
			info.put("birthday", "");
			info.put("location", "");
			info.put("description", "");
			info.put("gender", "0");
			info.put("friends_count", "0");
			info.put("followers_count", "0");
			info.put("profile_image_url", "");
			info.put("access_token", token);
			break;
		default:
			info.put("uid", uid);
			break;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(200, info);
			}
		});
	}

	private static String uid(Context context, SHARE_MEDIA platform) {
		return platform.name() + "_"
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static String label(SHARE_MEDIA platform) {
		switch (platform) {
		case SINA:
			return "新浪微博";
		case TENCENT:
			return "腾讯微博";
		case QZONE:
			return "QQ空间";
		case WEIXIN:
			return "微信";
		case WEIXIN_CIRCLE:
			return "微信朋友圈";
		case SMS:
			return "短信";
		case EMAIL:
			return "邮件";
		case DOUBAN:
			return "豆瓣";
		case RENREN:
			return "人人网";
		default:
			return platform.name();
		}
	}
}
