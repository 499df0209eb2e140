package com.alritia.solareb.bean;

/**
 * A friend's profile (GetUserFriendInfoDetail). The four counts stay null until set, so the
 * screen keeps its own text for them; the other fields start empty because the screen calls
 * methods on them.
 */
public class FriendDetail {

	public String friendId = "";
	public String nickname = "";
	public String figure = "";
	public String birthday = "";
	public String gender = "";
	public String level = "";
	public String signature = "";
	public String vip = "";
	public String isFollower = "";
	public String isFriend = "";
	/**
	 * Unlike FriendBean, these counts are text.
	 */
	public String friendCount = "";
	public String storeCount = "";

	public String renlingCount;
	public String gongqiuCount;
	public String fabuCount;
	public String pinglunCount;
}
