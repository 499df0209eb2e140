package com.alritia.solareb.bean;

/**
 * One row of a friends, fans or follows list (GetUserFriendInfo, FindFriendInfo).
 */
public class FriendBean {

	public String friendId = "";
	public String nickname = "";
	public String figure = "";
	public String birthday = "";
	public String gender = "";
	public String level = "";
	/**
	 * "Y" when the user follows this person.
	 */
	public String isFollower = "";
	/**
	 * "Y" when this person follows the user back.
	 */
	public String isFriend = "";

	/**
	 * The counts are ints starting at 0, unlike the text fields above.
	 */
	public int friendCount;
	public int issueCount;
	public int followerCount;
	public int storeCount;
}
