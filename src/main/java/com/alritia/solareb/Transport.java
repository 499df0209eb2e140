/*
 * Turns the app's data into HTTP requests against one remote API and hands every response to
 * BaseParser.parse. A single, lazily created Transport owns one IHttpUtils object, and every
 * method sends through it, so cancelLastRequest acts on whichever request that object sent last.
 * Most methods collect form fields in a NameValuePair list, stamp in the signed-in user's id from
 * GlobalConfig, then call post or get. The larger submit methods instead pack a JSONObject into a
 * single "data" field and send it with postJSON. A few list queries read one-shot filter flags
 * from static ApplicationX fields and clear them, so a caller must set those flags right before
 * the call they are meant for.
 */
package com.alritia.solareb;

import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.bean.Cash;
import com.alritia.solareb.bean.Feedback;
import com.alritia.solareb.bean.Intention;
import com.alritia.solareb.bean.Jiameng;
import com.alritia.solareb.bean.Project;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.Require;
import com.alritia.solareb.bean.StationDatabase;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.IHttpUtils;
import com.alritia.solareb.net.NetResult;
import com.alritia.solareb.net.parser.BaseParser;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.AndroidDes3Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method follows the same three steps: build a fresh List<NameValuePair>, send it
 * through mHttpUtils to a fixed endpoint, and return BaseParser.parse of the NetResult. The list
 * is local to each call, so methods never see one another's fields. The only state they share is
 * mHttpUtils, plus the global user and static flags they read.
 */
public class Transport {
	/**
	 * Stays null until the first getInstance call. Nothing shown ever resets it, so the first
	 * Transport lives for the rest of the process.
	 */
	private static Transport mInstance = null;
	/**
	 * Assigned once in the constructor and reused by every request, which makes it the single
	 * object that cancelLastRequest reaches.
	 */
	private IHttpUtils mHttpUtils = null;

	/**
	 * Private, so getInstance is the only way to obtain a Transport, and the single-instance rule
	 * below holds.
	 */
	private Transport() {
		super();
		// Because only getInstance constructs a Transport, and it does so once, openHttp runs once
		// and every method below shares its result.
		mHttpUtils = IHttpUtils.openHttp();
	}

	/**
	 * synchronized makes the null check and the assignment one step, so two threads calling at the
	 * same moment can't both build a Transport and open two IHttpUtils objects.
	 */
	public static synchronized Transport getInstance() {
		if (mInstance == null) {
			mInstance = new Transport();
		}
		return mInstance;
	}

	// 取消最后一次请求
	public void cancelLastRequest() {
		// Delegates to the shared IHttpUtils. Since every method below sends through that one
		// object, this reaches whichever request went out most recently, no matter which caller
		// started it.
		mHttpUtils.cancel();
	}

	// 检查版本更新
	public BaseParserResult checkVersion() {
		// No user is read here, so this can run before login. The only field is typeid, fixed at
		// 19 and sent as the string "19" by String.valueOf.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		int type = 19;
		NameValuePair nvType = new BasicNameValuePair("typeid", String.valueOf(type));
		params.add(nvType);
		// Each method hard-codes its own full URL, so moving to another server means editing every
		// URL string in this class.
		String url = "http://api.sunport.example/API/Theme/GetVersion";
		NetResult result = mHttpUtils.post(url, params);
		// The raw NetResult is never inspected here; interpreting success, failure and payload is
		// left entirely to BaseParser.parse and to the caller reading the BaseParserResult.
		return BaseParser.parse(result);
	}

	/**
	 * isUsed is an optional filter: -1 means leave it out, and any other value is sent as the
	 * invisible field. For example, getInviteCode(1) posts userId plus invisible="1", while
	 * getInviteCode(-1) posts userId alone.
	 */
	public BaseParserResult getInviteCode(int isUsed) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Requires a user in GlobalConfig. If that user field is null, the field access throws
		// NullPointerException before any request is made. The same precondition holds for every
		// method below that reads user.userId or other user fields.
		String userId = GlobalConfig.getInstance().user.userId;

		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		if (isUsed != -1) {
			NameValuePair nvInvisible = new BasicNameValuePair("invisible", String.valueOf(isUsed));
			params.add(nvInvisible);
		}
		String url = "http://api.sunport.example/API/Account/GetInvitationCodes";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Sends only the current userId. What the status means is entirely up to the parsed server
	 * response.
	 */
	public BaseParserResult getUserStatus() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		String url = "http://api.sunport.example/API/Account/GetUserStatus";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Every value here, including userId, is read from GlobalConfig's current user at call time.
	 * Callers must copy fresh platform profile data into that global user before calling, or stale
	 * values are sent.
	 */
	public BaseParserResult savePlatformInfo(User userInfo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);

		String uid = GlobalConfig.getInstance().user.uid;
		NameValuePair nvuid = new BasicNameValuePair("uid", uid);
		params.add(nvuid);
		String accessToken = GlobalConfig.getInstance().user.accessToken;
		NameValuePair nvaccessToken = new BasicNameValuePair("accessToken", accessToken);
		params.add(nvaccessToken);
		String platFlag = GlobalConfig.getInstance().user.platFlag;
		NameValuePair nvplatFlag = new BasicNameValuePair("platFlag", platFlag);
		params.add(nvplatFlag);
		String openID = GlobalConfig.getInstance().user.openID;
		NameValuePair nvopenID = new BasicNameValuePair("openID", openID);
		params.add(nvopenID);
		String nickname = GlobalConfig.getInstance().user.nickname;
		NameValuePair nvnickname = new BasicNameValuePair("nickname", nickname);
		params.add(nvnickname);
		String figure = GlobalConfig.getInstance().user.figure;
		NameValuePair nvfigure = new BasicNameValuePair("figure", figure);
		params.add(nvfigure);
		String birthday = GlobalConfig.getInstance().user.birthday;
		NameValuePair nvbirthday = new BasicNameValuePair("birthday", birthday);
		params.add(nvbirthday);
		String company = GlobalConfig.getInstance().user.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", company);
		params.add(nvcompany);
		String education = GlobalConfig.getInstance().user.education;
		NameValuePair nveducation = new BasicNameValuePair("education", education);
		params.add(nveducation);
		String profileUrl = GlobalConfig.getInstance().user.profileUrl;
		NameValuePair nvprofileUrl = new BasicNameValuePair("profileUrl",profileUrl);
		params.add(nvprofileUrl);
		String address = GlobalConfig.getInstance().user.address;
		NameValuePair nvaddress = new BasicNameValuePair("address", address);
		params.add(nvaddress);
		String description = GlobalConfig.getInstance().user.description;
		NameValuePair nvdescription = new BasicNameValuePair("description",description);
		params.add(nvdescription);
		String domain = GlobalConfig.getInstance().user.domain;
		NameValuePair nvdomain = new BasicNameValuePair("domain", domain);
		params.add(nvdomain);
		String gender = GlobalConfig.getInstance().user.gender;
		NameValuePair nvgender = new BasicNameValuePair("gender", gender);
		params.add(nvgender);
		String followCount = GlobalConfig.getInstance().user.followCount;
		// The field name and the key differ: followCount goes out as followerCount, and a few
		// lines below issuerCount goes out as issueCount. Renaming the User field must leave these
		// keys unchanged.
		NameValuePair nvfollowCount = new BasicNameValuePair("followerCount",followCount);
		params.add(nvfollowCount);
		String friendCount = GlobalConfig.getInstance().user.friendCount;
		NameValuePair nvfriendCount = new BasicNameValuePair("friendCount",friendCount);
		params.add(nvfriendCount);
		
		String issuerCount = GlobalConfig.getInstance().user.issuerCount;
		NameValuePair nvissuerCount = new BasicNameValuePair("issueCount",issuerCount);
		params.add(nvissuerCount);
		String storeCount = GlobalConfig.getInstance().user.storeCount;
		NameValuePair nvstoreCount = new BasicNameValuePair("storeCount",storeCount);
		params.add(nvstoreCount);
		String registerTime = GlobalConfig.getInstance().user.registerTime;
		NameValuePair nvregisterTime = new BasicNameValuePair("registerTime",registerTime);
		params.add(nvregisterTime);
		String url = "http://api.sunport.example/API/Account/SavePlatAccount";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Attaches an email and a phone to the current user. The phone travels under the key phoneId,
	 * as in the other phone-based calls, and verifyCode is passed through unchanged.
	 */
	public BaseParserResult bindUserInfo(String email, String phone, String verifyCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvemail = new BasicNameValuePair("email", email);
		params.add(nvemail);
		NameValuePair nvphoneId = new BasicNameValuePair("phoneId", phone);
		params.add(nvphoneId);

		NameValuePair nvverifyCode = new BasicNameValuePair("verifyCode", verifyCode);
		params.add(nvverifyCode);

		String url = "http://api.sunport.example/API/Account/SaveUserLogin";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Only userId is sent, so the member record returned is always the signed-in user's own.
	 */
	public BaseParserResult getUserInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		String url = "http://api.sunport.example/API/Account/GetMemberInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * pageNo is sent as its decimal string, so page 2 becomes "2". No range check is made here, so
	 * zero or negative values reach the server as they are.
	 */
	public BaseParserResult getJifenRecord(int pageNo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvpageNo = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
		params.add(nvpageNo);
		String url = "http://api.sunport.example/API/Account/GetPointMemberInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Only userId comes from GlobalConfig; every other field comes from the userInfo argument.
	 * Every listed field is sent whether or not the caller filled it in, so callers should start
	 * from a complete User.
	 */
	public BaseParserResult changeUserInfo(User userInfo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);

		String nickname = userInfo.nickname;
		NameValuePair nvnickname = new BasicNameValuePair("nickname", nickname);
		params.add(nvnickname);
		
		// realName is sent under the lower-case key realname, and phone further down is sent under
		// phoneId, not phone.
		String realname = userInfo.realName;
		NameValuePair nvrealname = new BasicNameValuePair("realname", realname);
		params.add(nvrealname);
		
		String gender = userInfo.gender;
		NameValuePair nvgender = new BasicNameValuePair("gender", gender);
		params.add(nvgender);

		String company = userInfo.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", company);
		params.add(nvcompany);

		String address = userInfo.address;
		NameValuePair nvaddress = new BasicNameValuePair("address", address);
		params.add(nvaddress);

		String birthday = userInfo.birthday;
		NameValuePair nvbirthday = new BasicNameValuePair("birthday", birthday);
		params.add(nvbirthday);

		String height = userInfo.height;
		NameValuePair nvheight = new BasicNameValuePair("height", height);
		params.add(nvheight);

		String phone = userInfo.phone;
		NameValuePair nvphone = new BasicNameValuePair("phoneId", phone);
		params.add(nvphone);

		String email = userInfo.email;
		NameValuePair nvemail = new BasicNameValuePair("email", email);
		params.add(nvemail);

		String occupation = userInfo.occupation;
		NameValuePair nvoccupation = new BasicNameValuePair("occupation", occupation);
		params.add(nvoccupation);

		String url = "http://api.sunport.example/API/Account/ChangeMemberInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获得短信验证码(加密)
	public BaseParserResult getSMSVerifyCodeEncrypt(String phone, String deviceId) {
		// Needs no signed-in user, unlike most account calls: only phoneId and the sendflag token
		// are sent, so this works during registration.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvPhone = new BasicNameValuePair("phoneId", phone);
		params.add(nvPhone);
		// sendflag joins deviceId, the literal "+@" and the current epoch milliseconds. For
		// example, deviceId "d1" at 1500000000000 gives "d1+@1500000000000". The timestamp makes
		// each token differ even for repeated requests from the same device.
		String sendflag = deviceId + "+@" + System.currentTimeMillis();
		try {
			// The token is added only in the form AndroidDes3Util.encode returns; the plain
			// sendflag string itself is never put into params.
			NameValuePair nvsendflag = new BasicNameValuePair("sendflag", AndroidDes3Util.encode(sendflag));
			params.add(nvsendflag);
		} catch (Exception e) {
			// If encode throws, the stack trace is printed and execution carries on. The request
			// still goes out with phoneId alone, which is the same body getSMSVerifyCode sends.
			e.printStackTrace();
		}
		String url = "http://api.sunport.example/API/Account/GetSMSVerifyCode";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获得短信验证码
	public BaseParserResult getSMSVerifyCode(String phone) {
		// Posts to the same endpoint as getSMSVerifyCodeEncrypt, but without the sendflag field.
		// No user is read, so it works before login.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvPhone = new BasicNameValuePair("phoneId", phone);
		params.add(nvPhone);

		String url = "http://api.sunport.example/API/Account/GetSMSVerifyCode";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 手机验证
	public BaseParserResult verifyPhone(String phone, String verifyCode) {
		// userId, phoneId and verifyCode are all passed through without any local check. Whether
		// the code matches is decided only by the parsed response.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvPhone = new BasicNameValuePair("phoneId", phone);
		params.add(nvPhone);

		NameValuePair nvcode = new BasicNameValuePair("verifyCode", verifyCode);
		params.add(nvcode);

		String url = "http://api.sunport.example/API/Account/VerifyPhone";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 注册
	public BaseParserResult saveUserRegister(String phone, String vCode, String pwd, String nickname, String email) {
		// Registration sends phone, code, password, nickname and email, with no userId because no
		// account exists yet. This method applies no transformation to any of them; each string
		// goes out exactly as passed.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvphone = new BasicNameValuePair("phoneId", phone);
		params.add(nvphone);

		NameValuePair nvcode = new BasicNameValuePair("verifyCode", vCode);
		params.add(nvcode);
		NameValuePair nvpwd = new BasicNameValuePair("pwd", pwd);
		params.add(nvpwd);
		NameValuePair nvnickName = new BasicNameValuePair("nickname", nickname);
		params.add(nvnickName);

		NameValuePair nvemail = new BasicNameValuePair("email", email);
		params.add(nvemail);

		String url = "http://api.sunport.example/API/Account/SaveUserRegister";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 注册(仅手机号和验证码)
	public BaseParserResult saveUserRegister02(String phone, String vCode) {
		// Posts to the same SaveUserRegister endpoint as saveUserRegister, carrying only phoneId
		// and verifyCode. The two methods differ only in which fields are present in the body.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvphone = new BasicNameValuePair("phoneId", phone);
		params.add(nvphone);
		NameValuePair nvcode = new BasicNameValuePair("verifyCode", vCode);
		params.add(nvcode);

		String url = "http://api.sunport.example/API/Account/SaveUserRegister";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取邮箱验证码
	public BaseParserResult getEmailVerifyCode(String email) {
		// The address goes out under the key email here, while verifyEmail below sends the same
		// address under emailId. Keep each key as it stands when editing either method.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvEmail = new BasicNameValuePair("email", email);
		params.add(nvEmail);
		String url = "http://api.sunport.example/API/Account/GetEmailVerifyCode";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 邮箱验证
	public BaseParserResult verifyEmail(String email, String verifyCode) {
		// Second step of email verification: userId from GlobalConfig, the address as emailId, and
		// the code the caller received.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		NameValuePair nvEmail = new BasicNameValuePair("emailId", email);
		params.add(nvEmail);

		NameValuePair nvcode = new BasicNameValuePair("verifyCode", verifyCode);
		params.add(nvcode);

		String url = "http://api.sunport.example/API/Account/VerifyEmail";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 查找好友
	public BaseParserResult findFriends(String nickName, String age, String gender, String city, String isOnline) {
		// Every search criterion is sent even when empty, and all of them as strings. Callers must
		// format age and isOnline themselves, since no conversion happens here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvNickName = new BasicNameValuePair("nickname", nickName);
		params.add(nvNickName);

		NameValuePair nvAge = new BasicNameValuePair("age", age);
		params.add(nvAge);
		
		NameValuePair nvGender = new BasicNameValuePair("gender", gender);
		params.add(nvGender);

		NameValuePair nvCity = new BasicNameValuePair("city", city);
		params.add(nvCity);

		NameValuePair nvIsOnline = new BasicNameValuePair("isOnline", isOnline);
		params.add(nvIsOnline);

		String url = "http://api.sunport.example/API/Account/FindFriendInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取用户好友信息
	public BaseParserResult getUserFrindsInfo(String status) {
		// status is forwarded unchanged under the key friendStatus; this method doesn't restrict
		// its values.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvStatus = new BasicNameValuePair("friendStatus", status);
		params.add(nvStatus);
		String url = "http://api.sunport.example/API/Account/GetUserFriendInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取用户消息列表
	public BaseParserResult getUserMessages(String pageNo) {
		// pageNo is already a String in this overload, unlike the int page numbers used elsewhere,
		// so the caller controls its exact text.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo", pageNo);
		params.add(nvPageNo);
		String url = "http://api.sunport.example/API/Account/GetUserMessages";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取用户好友消息
	public BaseParserResult getUserMessages(String pageNo, String friendId) {
		// This overload adds friendId and uses a different endpoint, limiting the list to one
		// friend. Both arguments are Strings, so swapping them compiles but sends each value under
		// the wrong key.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId", friendId);
		params.add(nvFriendId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo", pageNo);
		params.add(nvPageNo);
		String url = "http://api.sunport.example/API/Account/GetUserFriendMessages";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 添加用户好友消息
	public BaseParserResult addMessageInfo(String subject, String friendId, String attachList) {
		// The subject argument is sent under the key message. attachList must arrive already
		// serialised as a string, unlike the submit methods, which build their JSON array inside
		// the method.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId", friendId);
		params.add(nvFriendId);
		NameValuePair nvSubject = new BasicNameValuePair("message", subject);
		params.add(nvSubject);
		NameValuePair nvattachList = new BasicNameValuePair("attachList",attachList);
		params.add(nvattachList);
		String url = "http://api.sunport.example/API/Account/AddMessageInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * The keys keep their exact mixed case, DeviceUserId and DeviceChannelid. The parameter
	 * DeviceUserid is sent under DeviceUserId.
	 */
	public BaseParserResult changeMemberDeviceToken(String DeviceUserid,String DeviceChannelid){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvDeviceUserId = new BasicNameValuePair("DeviceUserId", DeviceUserid);
		params.add(nvDeviceUserId);
		NameValuePair nvDeviceChannelid = new BasicNameValuePair("DeviceChannelid", DeviceChannelid);
		params.add(nvDeviceChannelid);
		String url= "http://api.sunport.example/API/Account/ChangeMemberDeviceToken";
		NetResult result=mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}
	
	// 获取好友详情
	public BaseParserResult getUserFrindsDetails(String friendId) {
		// Both ids are needed: userId from GlobalConfig identifies the viewer and friendId
		// identifies the friend whose detail is requested.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId", friendId);
		params.add(nvFriendId);
		String url = "http://api.sunport.example/API/Account/GetUserFriendInfoDetail";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 添加好友
	public BaseParserResult addFriend(String friendMemberId) {
		// friendMemberId is sent under the same friendId key that the other friend calls use.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId",friendMemberId);
		params.add(nvFriendId);

		String url = "http://api.sunport.example/API/Account/AddFriendInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 删除好友
	public BaseParserResult delFriend(String friendId) {
		// Sends the same userId/friendId pair as getUserFrindsDetails, but to the friend deletion
		// endpoint.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId", friendId);
		params.add(nvFriendId);
		String url = "http://api.sunport.example/API/Account/DeleteFriendInfo";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Same userId/friendId pair as delFriend, posted to the message-user deletion endpoint
	 * instead.
	 */
	public BaseParserResult delMsgUser(String friendId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFriendId = new BasicNameValuePair("friendId", friendId);
		params.add(nvFriendId);
		String url = "http://api.sunport.example/API/Account/DeleteMessageUser";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取企业ID
	public BaseParserResult getCityIds(String name) {
		// The only request in this class sent with mHttpUtils.get instead of post. name goes out
		// as category, and type is fixed at "3"; no user is read.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvName = new BasicNameValuePair("category", name);
		params.add(nvName);
		NameValuePair nvtypeId = new BasicNameValuePair("type", "3");
		params.add(nvtypeId);
		String url = "http://api.sunport.example/API/Theme/GetDictionaryQiye";
		NetResult result = mHttpUtils.get(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * figure is sent unchanged as the new value; this method doesn't upload or build it.
	 */
	public BaseParserResult changeUserFigure(String figure) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvFigure = new BasicNameValuePair("figure", figure);
		params.add(nvFigure);

		String url = "http://api.sunport.example/API/Account/ChangeMemberFigure";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * The invitation code travels under verifyCode, the same key that the phone and email checks
	 * use.
	 */
	public BaseParserResult verifyInviteCode(String inviteCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvInviteCode = new BasicNameValuePair("verifyCode",inviteCode);
		params.add(nvInviteCode);
		String url = "http://api.sunport.example/API/Account/CheckInvitationCode";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取用户主题列表
	public BaseParserResult getUserThemeList(int forumId, int type, int pageNo) {
		// The userId sent here is picked by a one-shot flag pair on ApplicationX, and both
		// branches clear that pair before the request is sent.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 查看好友发布时使用好友ID，用后清除标记
		if (ApplicationX.isFriendsIssues == true
				&& ApplicationX.friend_id_for_issues.length() > 0) {
			// Taken only when isFriendsIssues is true and friend_id_for_issues is non-empty. For
			// example, flag true with id "42" sends userId "42", while flag true with an empty id
			// falls to the else branch and sends the user's own id. friend_id_for_issues must be
			// non-null, or length() throws.
			String userId = ApplicationX.friend_id_for_issues;
			NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
			params.add(nvuserId);
			// Clearing the pair here makes the friend view apply to exactly one call. The next
			// getUserThemeList goes back to the user's own id unless a caller sets the flag again.
			ApplicationX.isFriendsIssues = false;
			ApplicationX.friend_id_for_issues = "";
		} else {
			// The pair is reset on this path too, so an id left behind while the flag was false
			// can't take effect in a later call.
			ApplicationX.isFriendsIssues = false;
			ApplicationX.friend_id_for_issues = "";
			String userId = GlobalConfig.getInstance().user.userId;
			NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
			params.add(nvuserId);
		}

		// forumId, type and pageNo are all sent as decimal strings; none of them is range-checked
		// here.
		NameValuePair nvForumId = new BasicNameValuePair("forumId",
				String.valueOf(forumId));
		params.add(nvForumId);
		NameValuePair nvType = new BasicNameValuePair("type",
				String.valueOf(type));
		params.add(nvType);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo",
				String.valueOf(pageNo));
		params.add(nvPageNo);
		String url = "http://api.sunport.example/API/Theme/GetUserTheme";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取主题列表
	public BaseParserResult getThemeList(int forumId, int pageNo, String search,
			String searchContent, String searchDate) {
		// Besides its arguments, this reads four static ApplicationX filters: isSecRenling,
		// GqType, ServiceType and isSelJrdl. Each one is consumed by a single call, so callers set
		// them immediately before calling.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvForumId = new BasicNameValuePair("forumId",
				String.valueOf(forumId));
		params.add(nvForumId);

		NameValuePair nvPageNo = new BasicNameValuePair("pageNo",
				String.valueOf(pageNo));
		params.add(nvPageNo);

		// searchContent and searchDate go out exactly as given, even when empty.
		NameValuePair nvsearchContent = new BasicNameValuePair("searchContent",
				searchContent);
		params.add(nvsearchContent);

		NameValuePair nvsearchDate = new BasicNameValuePair("searchDate",
				searchDate);
		params.add(nvsearchDate);

		// searchFlag is chosen in priority order. If isSecRenling is true, the fixed "14" is sent
		// and the flag is cleared. Otherwise a non-empty GqType is sent and cleared. Otherwise
		// searchFlag is the empty string. This branch leaves GqType untouched, so a GqType set
		// together with isSecRenling survives to the next call.
		if (ApplicationX.isSecRenling == true) {
			NameValuePair nvsearchFlag = new BasicNameValuePair("searchFlag",
					"14");
			params.add(nvsearchFlag);
			ApplicationX.isSecRenling = false;
		} else {
			// GqType must be non-null here, since equals is called on it; the empty string is its
			// "no filter" value.
			if (!ApplicationX.GqType.equals("")) {
				NameValuePair nvsearchFlag = new BasicNameValuePair(
						"searchFlag", ApplicationX.GqType);
				params.add(nvsearchFlag);
				ApplicationX.GqType = "";
			} else {
				NameValuePair nvsearchFlag = new BasicNameValuePair(
						"searchFlag", "");
				params.add(nvsearchFlag);
			}
		}

		// A non-empty ServiceType replaces the caller's search argument entirely: ServiceType "7"
		// turns search into "239=7" whatever was passed in, and ServiceType is then cleared.
		// ServiceType must be non-null for equals.
		if (!ApplicationX.ServiceType.equals("")) {
			search = "239=" + ApplicationX.ServiceType;
			ApplicationX.ServiceType = "";
		}
		NameValuePair nvSearch = new BasicNameValuePair("search", search);
		params.add(nvSearch);

		// isSelJrdl true sends searchpower "1" and clears the flag; false sends "0". searchpower
		// is therefore present on every call.
		if (ApplicationX.isSelJrdl == true) {
			NameValuePair nvSearchPower = new BasicNameValuePair("searchpower",
					"1");
			params.add(nvSearchPower);
			ApplicationX.isSelJrdl = false;
		} else {
			NameValuePair nvSearchPower = new BasicNameValuePair("searchpower",
					"0");
			params.add(nvSearchPower);
		}

		String url = "http://api.sunport.example/API/Theme/GetTheme";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取主题详情
	public BaseParserResult getThemeDetails(int themeId) {
		// themeId is sent as its decimal string, together with the viewer's userId.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",
				String.valueOf(themeId));
		params.add(nvThemeId);
		String url = "http://api.sunport.example/API/Theme/GetThemeDetail";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取主题过滤
	public BaseParserResult getThemeFilter(int forumId, int type) {
		// The forumId argument is sent under the key category, not forumId.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvforumId = new BasicNameValuePair("category",
				String.valueOf(forumId));
		params.add(nvforumId);
		NameValuePair nvtype = new BasicNameValuePair("type",
				String.valueOf(type));
		params.add(nvtype);
		String url = "http://api.sunport.example/API/Theme/GetOption";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 获取评论列表
	public BaseParserResult getThemeCommentList(int themeId, int pageNo) {
		// Pages through one theme's comments; themeId and pageNo are sent as decimal strings.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",
				String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo",
				String.valueOf(pageNo));
		params.add(nvPageNo);
		String url = "http://api.sunport.example/API/Theme/GetThemeComment";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Unlike the form-based submits, the whole theme is sent as one JSON object inside a single
	 * data field, using postJSON.
	 */
	public BaseParserResult submitTheme(Theme theme) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("category", theme.forumId);
			jObject.put("subject", theme.subject);
			jObject.put("subtype", theme.subtype);
			jObject.put("createTime", theme.createTime);
			// userId, lbs and clientType come from GlobalConfig's user; everything else comes from
			// the theme argument.
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			jObject.put("message", theme.message);

			JSONArray jArray = new JSONArray();
			// Each attachment is serialised by its own getJSONObject. An empty list sends
			// "attachList": []. A null list throws NullPointerException in this loop, and the
			// JSONException catch does not take it, so the call aborts before sending.
			for (ThemeAttach attach : theme.attachList) {
				jArray.put(attach.getJSONObject());
			}
			jObject.put("attachList", jArray);
			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",GlobalConfig.getInstance().user.clientType);
			
			jObject.put("company", theme.company);
			// city is always the fixed string "南京" in this method; neither the theme nor the user
			// supplies it.
			jObject.put("city", "南京");
		} catch (JSONException e) {
			// On JSONException the trace is printed and execution continues. The object sent then
			// holds only the keys that were put before the failure.
			e.printStackTrace();
		}
		// toString renders the built object as JSON text, which becomes the value of the single
		// data field carried by postJSON.
		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/SaveTheme";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * JSON counterpart of submitIntention: it posts to the same SaveIntention endpoint, but
	 * through postJSON, with every field inside data.
	 */
	public BaseParserResult submitIntentionJson(Intention intention) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			// Field names map to different keys: contact becomes name, installArea becomes
			// acreage, installType becomes fixType and intentMessage becomes message.
			// submitIntention uses the same mapping, so the two must change together.
			jObject.put("name", intention.contact);
			jObject.put("phoneId", intention.phoneId);
			jObject.put("email", intention.email);
			jObject.put("province", intention.province);
			jObject.put("city", intention.city);
			jObject.put("address", intention.address);

			jObject.put("property", intention.property);
			jObject.put("acreage", intention.installArea);
			jObject.put("fixType", intention.installType);
			jObject.put("intentType", intention.intentType);

			jObject.put("message", intention.intentMessage);
			JSONArray jArray = new JSONArray();
			for (ThemeAttach attach : intention.attachList) {
				jArray.put(attach.getJSONObject());
			}
			jObject.put("attachList", jArray);

			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",
					GlobalConfig.getInstance().user.clientType);

			String company = GlobalConfig.getInstance().user.company;
			jObject.put("company", company);

		} catch (Exception e) {
			// This catch takes any Exception, including a NullPointerException from a null
			// attachList. Such a failure is printed, and the partly built object is still sent
			// instead of the error propagating, unlike in submitTheme.
			e.printStackTrace();
		}
		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/SaveIntention";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Form-encoded version of the intention: each field is its own pair, and only the attachments
	 * are JSON, flattened to one string.
	 */
	public BaseParserResult submitIntention(Intention intention) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String name = intention.contact;
		NameValuePair nvName = new BasicNameValuePair("name", name);
		params.add(nvName);

		String phoneId = intention.phoneId;
		NameValuePair nvPhoneId = new BasicNameValuePair("phoneId", phoneId);
		params.add(nvPhoneId);

		String email = intention.email;
		NameValuePair nvEmail = new BasicNameValuePair("email", email);
		params.add(nvEmail);

		String province = intention.province;
		NameValuePair nvProvince = new BasicNameValuePair("province", province);
		params.add(nvProvince);

		String city = intention.city;
		NameValuePair nvCity = new BasicNameValuePair("city", city);
		params.add(nvCity);

		String address = intention.address;
		NameValuePair nvAddress = new BasicNameValuePair("address", address);
		params.add(nvAddress);

		String property = intention.property;
		NameValuePair nvProperty = new BasicNameValuePair("property", property);
		params.add(nvProperty);

		String installArea = intention.installArea;
		NameValuePair nvInstallArea = new BasicNameValuePair("acreage",
				installArea);
		params.add(nvInstallArea);

		String installType = intention.installType;
		NameValuePair nvInstallType = new BasicNameValuePair("fixType",
				installType);
		params.add(nvInstallType);

		String intentType = intention.intentType;
		NameValuePair nvIntentType = new BasicNameValuePair("intentType",
				intentType);
		params.add(nvIntentType);

		String intentMessage = intention.intentMessage;
		NameValuePair nvIntentMessage = new BasicNameValuePair("message",
				intentMessage);
		params.add(nvIntentMessage);

		JSONArray jArray = new JSONArray();
		for (ThemeAttach attach : intention.attachList) {
			jArray.put(attach.getJSONObject());
		}
		// The attachments become one JSON array string: two attachments give "[{...},{...}]" and
		// an empty list gives "[]". A null list throws NullPointerException out of this method,
		// because nothing here catches it.
		String attachList = jArray.toString();
		NameValuePair nvAttachList = new BasicNameValuePair("attachList",
				attachList);
		params.add(nvAttachList);
		String strLbs = GlobalConfig.getInstance().user.lbs;
		NameValuePair nvlbs = new BasicNameValuePair("lbs", strLbs);
		params.add(nvlbs);

		String strClientType = GlobalConfig.getInstance().user.clientType;
		NameValuePair nvclientType = new BasicNameValuePair("clientType",strClientType);
		params.add(nvclientType);

		// company comes from the signed-in user, not from the intention.
		String company = GlobalConfig.getInstance().user.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", company);
		params.add(nvcompany);

		String url = "http://api.sunport.example/API/Theme/SaveIntention";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 发项目
	public BaseParserResult submitProject(Project project) {
		// Sends the project as flat form fields. userId, lbs, clientType and company are taken
		// from the global user; everything else comes from project.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String category = project.category;
		NameValuePair nvCategory = new BasicNameValuePair("category", category);
		params.add(nvCategory);

		String subject = project.subject;
		NameValuePair nvsubject = new BasicNameValuePair("subject", subject);
		params.add(nvsubject);

		String subtype = project.subtype;
		NameValuePair nvsubtype = new BasicNameValuePair("subtype", subtype);
		params.add(nvsubtype);

		String createTime = project.createTime;
		NameValuePair nvcreateTime = new BasicNameValuePair("createTime",
				createTime);
		params.add(nvcreateTime);

		String message = project.message;
		NameValuePair nvMessage = new BasicNameValuePair("message", message);
		params.add(nvMessage);
		String strLbs = GlobalConfig.getInstance().user.lbs;
		NameValuePair nvlbs = new BasicNameValuePair("lbs", strLbs);
		params.add(nvlbs);
		String strClientType = GlobalConfig.getInstance().user.clientType;
		NameValuePair nvclientType = new BasicNameValuePair("clientType",strClientType);
		params.add(nvclientType);
		String strCompany = GlobalConfig.getInstance().user.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", strCompany);
		params.add(nvcompany);
		String pvNames = project.pvNames;
		NameValuePair nvpvNames = new BasicNameValuePair("pvNames", pvNames);
		params.add(nvpvNames);
		String pvAddress = project.pvAddress;
		NameValuePair nvpvAddress = new BasicNameValuePair("pvAddress",
				pvAddress);
		params.add(nvpvAddress);
		String coNatures = project.coNatures;
		NameValuePair nvcoNatures = new BasicNameValuePair("coNatures",
				coNatures);
		params.add(nvcoNatures);
		String scales = project.scales;
		NameValuePair nvscales = new BasicNameValuePair("scales", scales);
		params.add(nvscales);
		String current = project.current;
		NameValuePair nvcurrent = new BasicNameValuePair("current", current);
		params.add(nvcurrent);
		String projectStatus = project.projectStatus;
		NameValuePair nvprojectStatus = new BasicNameValuePair("projectStatus",
				projectStatus);
		params.add(nvprojectStatus);
		String pvMode = project.pvMode;
		NameValuePair nvpvMode = new BasicNameValuePair("pvMode", pvMode);
		params.add(nvpvMode);
		String cooperation = project.cooperation;// 合作方式
		NameValuePair nvcooperation = new BasicNameValuePair("cooperation",
				cooperation);
		params.add(nvcooperation);
		
		// The keys are lower-case pvtext1 and pvtext2, while the fields are pvText1 and pvText2.
		// The contact field below is sent under contacts.
		String pvText1=project.pvText1;
		NameValuePair nvpvText1=new BasicNameValuePair("pvtext1",pvText1);
		params.add(nvpvText1);
		
		String pvText2=project.pvText2;
		NameValuePair nvpvText2=new BasicNameValuePair("pvtext2",pvText2);
		params.add(nvpvText2);
		
		String nature=project.nature;
		NameValuePair nvnature=new BasicNameValuePair("nature",nature);
		params.add(nvnature);
		
		String contacts=project.contact;
		NameValuePair nvcontacts=new BasicNameValuePair("contacts",contacts);
		params.add(nvcontacts);
		
		String tels=project.tels;
		NameValuePair nvtels=new BasicNameValuePair("tels",tels);
		params.add(nvtels);
		
		String pvemail = project.pvemail;
		NameValuePair nvprojectemail = new BasicNameValuePair("pvemail",pvemail);
		params.add(nvprojectemail);
		
		// Attachments are flattened to a JSON array string as in submitIntention. A null
		// project.attachList throws NullPointerException out of the method.
		JSONArray jArray = new JSONArray();
		for (ThemeAttach attach : project.attachList) {
			jArray.put(attach.getJSONObject());
		}
		String attachList = jArray.toString();
		NameValuePair nvAttachList = new BasicNameValuePair("attachList",attachList);
		params.add(nvAttachList);
		String url = "http://api.sunport.example/API/Theme/SaveProject";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * A cash submission carries no attachments. Like submitProject, it takes lbs, clientType and
	 * company from the global user and everything else from cash.
	 */
	public BaseParserResult submitCash(Cash cash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String category = cash.category;
		NameValuePair nvCategory = new BasicNameValuePair("category", category);
		params.add(nvCategory);

		String subject = cash.subject;
		NameValuePair nvsubject = new BasicNameValuePair("subject", subject);
		params.add(nvsubject);

		String subtype = cash.subtype;
		NameValuePair nvsubtype = new BasicNameValuePair("subtype", subtype);
		params.add(nvsubtype);

		String createTime = cash.createTime;
		NameValuePair nvcreateTime = new BasicNameValuePair("createTime",
				createTime);
		params.add(nvcreateTime);

		String message = cash.message;
		NameValuePair nvMessage = new BasicNameValuePair("message", message);
		params.add(nvMessage);

		String strLbs = GlobalConfig.getInstance().user.lbs;
		NameValuePair nvlbs = new BasicNameValuePair("lbs", strLbs);
		params.add(nvlbs);
		String strClientType = GlobalConfig.getInstance().user.clientType;
		NameValuePair nvclientType = new BasicNameValuePair("clientType",strClientType);
		params.add(nvclientType);
		String strCompany = GlobalConfig.getInstance().user.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", strCompany);
		params.add(nvcompany);
		String pvemail = cash.pvemail;
		NameValuePair nvpvemail = new BasicNameValuePair("pvemail", pvemail);
		params.add(nvpvemail);
		String nature = cash.nature;
		// nature goes out under the plural key natures, and address, a few lines below, goes out
		// under the key addressss. These are the exact keys this method sends, so keep them byte
		// for byte when editing.
		NameValuePair nvnature = new BasicNameValuePair("natures", nature);
		params.add(nvnature);
		String investmentScale = cash.investmentScale;
		NameValuePair nvinvestmentScale = new BasicNameValuePair(
				"investmentScale", investmentScale);
		params.add(nvinvestmentScale);
		String investments = cash.investments;
		NameValuePair nvinvestments = new BasicNameValuePair("investments",
				investments);
		params.add(nvinvestments);
		String investmentExpected = cash.investmentExpected;
		NameValuePair nvinvestmentExpected = new BasicNameValuePair(
				"investmentExpected", investmentExpected);
		params.add(nvinvestmentExpected);
		String othernotes = cash.othernotes;
		NameValuePair nvothernotes = new BasicNameValuePair("othernotes", othernotes);
		params.add(nvothernotes);
		String address = cash.address;
		NameValuePair nvaddress = new BasicNameValuePair("addressss", address);
		params.add(nvaddress);
		String contacts = cash.contacts;
		NameValuePair nvcontacts = new BasicNameValuePair("contacts", contacts);
		params.add(nvcontacts);
		String url = "http://api.sunport.example/API/Theme/SaveCash";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Sends the demand as flat form fields plus an attachment JSON string. A null
	 * require.attachList throws NullPointerException out of the method.
	 */
	public BaseParserResult submitRequire(Require require) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String category = require.category;
		NameValuePair nvCategory = new BasicNameValuePair("category", category);
		params.add(nvCategory);

		String subject = require.subject;
		NameValuePair nvsubject = new BasicNameValuePair("subject", subject);
		params.add(nvsubject);

		String subtype = require.subtype;
		NameValuePair nvsubtype = new BasicNameValuePair("subtype", subtype);
		params.add(nvsubtype);

		String createTime = require.createTime;
		NameValuePair nvcreateTime = new BasicNameValuePair("createTime",
				createTime);
		params.add(nvcreateTime);

		String message = require.message;
		NameValuePair nvMessage = new BasicNameValuePair("message", message);
		params.add(nvMessage);

		JSONArray jArray = new JSONArray();
		for (ThemeAttach attach : require.attachList) {
			jArray.put(attach.getJSONObject());
		}
		String attachList = jArray.toString();
		NameValuePair nvAttachList = new BasicNameValuePair("attachList",
				attachList);
		params.add(nvAttachList);

		String strLbs = GlobalConfig.getInstance().user.lbs;
		NameValuePair nvlbs = new BasicNameValuePair("lbs", strLbs);
		params.add(nvlbs);

		String strClientType = GlobalConfig.getInstance().user.clientType;
		NameValuePair nvclientType = new BasicNameValuePair("clientType",
				strClientType);
		params.add(nvclientType);
		// company is read from the Require being submitted, not from GlobalConfig, so an empty
		// require.company is sent as empty even when the user has a company set.
		String strCompany = require.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", strCompany);
		params.add(nvcompany);
		
		String url = "http://api.sunport.example/API/Theme/SaveDemand";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Only userId is sent, so the status returned always refers to the signed-in user's messages.
	 */
	public BaseParserResult getmUserMessagesStatus() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String url = "http://api.sunport.example/API/Account/GetUserMessagesStatus";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 提交反馈
	public BaseParserResult submitFeedback(Feedback feedback) {
		// type and message are forwarded as strings unchanged; no allowed values for type are
		// enforced here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String type = feedback.type;
		NameValuePair nvtype = new BasicNameValuePair("type", type);
		params.add(nvtype);

		String message = feedback.message;
		NameValuePair nvmessage = new BasicNameValuePair("message", message);
		params.add(nvmessage);

		String url = "http://api.sunport.example/API/Theme/SaveFeedBack";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 登录验证
	public BaseParserResult submitCheckUserLogin(String userId, String password) {
		// The userId argument is sent under the key username, and password under password. No
		// global user is read, so this works before GlobalConfig holds a user.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		NameValuePair nvusername = new BasicNameValuePair("username", userId);
		params.add(nvusername);
		NameValuePair nvpwd = new BasicNameValuePair("password", password);
		params.add(nvpwd);

		String url = "http://api.sunport.example/API/Account/CheckUserLogin";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * addressList must already be one prepared string; this method sends it whole and neither
	 * builds nor splits it.
	 */
	public BaseParserResult PushMobileAddress(String addressList) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvuserId = new BasicNameValuePair("userId", userId);
		params.add(nvuserId);
		NameValuePair nvphonenumber = new BasicNameValuePair("addressList",
				addressList);
		params.add(nvphonenumber);
		String url = "http://api.sunport.example/API/Account/PushMobileAddress";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Sends the Jiameng as flat form fields plus an attachment JSON string to SaveThemeJoin. lbs,
	 * clientType and company come from the global user.
	 */
	public BaseParserResult submitJiameng(Jiameng jiameng) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String name = jiameng.name;
		NameValuePair nvname = new BasicNameValuePair("name", name);
		params.add(nvname);

		String job = jiameng.job;
		NameValuePair nvjob = new BasicNameValuePair("job", job);
		params.add(nvjob);

		String phoneId = jiameng.phoneId;
		NameValuePair nvphoneId = new BasicNameValuePair("phoneId", phoneId);
		params.add(nvphoneId);

		String email = jiameng.email;
		NameValuePair nvemail = new BasicNameValuePair("email", email);
		params.add(nvemail);

		String province = jiameng.province;
		NameValuePair nvprovince = new BasicNameValuePair("province", province);
		params.add(nvprovince);

		String city = jiameng.city;
		NameValuePair nvcity = new BasicNameValuePair("city", city);
		params.add(nvcity);

		String companyname = jiameng.companyname;
		NameValuePair nvcompanyname = new BasicNameValuePair("companyname",
				companyname);
		params.add(nvcompanyname);

		String address = jiameng.address;
		NameValuePair nvaddress = new BasicNameValuePair("address", address);
		params.add(nvaddress);

		String strengths = jiameng.strengths;
		NameValuePair nvstrengths = new BasicNameValuePair("strengths",
				strengths);
		params.add(nvstrengths);

		String capital = jiameng.capital;
		NameValuePair nvcapital = new BasicNameValuePair("capital", capital);
		params.add(nvcapital);

		String message = jiameng.message;
		NameValuePair nvmessage = new BasicNameValuePair("message", message);
		params.add(nvmessage);

		// Same attachment flattening as the other form submits: an empty list gives "[]" and a
		// null list throws NullPointerException.
		JSONArray jArray = new JSONArray();
		for (ThemeAttach attach : jiameng.attachList) {
			jArray.put(attach.getJSONObject());
		}
		String attachList = jArray.toString();
		NameValuePair nvAttachList = new BasicNameValuePair("attachList",
				attachList);
		params.add(nvAttachList);

		String strLbs = GlobalConfig.getInstance().user.lbs;
		NameValuePair nvlbs = new BasicNameValuePair("lbs", strLbs);
		params.add(nvlbs);

		String strClientType = GlobalConfig.getInstance().user.clientType;
		NameValuePair nvclientType = new BasicNameValuePair("clientType",strClientType);
		params.add(nvclientType);
		String strCompany = GlobalConfig.getInstance().user.company;
		NameValuePair nvcompany = new BasicNameValuePair("company", strCompany);
		params.add(nvcompany);
		String url = "http://api.sunport.example/API/Theme/SaveThemeJoin";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 电站数据库
	public BaseParserResult submitNStation02(StationDatabase nstation) {
		// Builds the station record as one JSON object sent in data through postJSON. It includes
		// shifun, shifut and shifus, which submitNStationUpdate doesn't send, while the update
		// adds themeId.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jObject = new JSONObject();

		try {
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			jObject.put("subject", nstation.subject);
			jObject.put("message", nstation.message);
			jObject.put("subType", nstation.subType);
			// The email field goes out under the key pvemail, and the submitter's name under name.
			jObject.put("pvemail", nstation.email);
			jObject.put("name", nstation.name);
			jObject.put("phoneId", nstation.phoneId);
			jObject.put("area", nstation.area);
			jObject.put("country", nstation.country);

			jObject.put("shifun", nstation.shifun);
			jObject.put("shifut", nstation.shifut);
			jObject.put("shifus", nstation.shifus);
			// replaceAll takes a regular expression, but "省" has no special meaning in one, so
			// every occurrence is removed: "江苏省" becomes "江苏". province must be non-null. A null
			// throws NullPointerException, which the JSONException catch does not take, so the
			// call aborts before sending.
			jObject.put("province",
					nstation.province.replaceAll("省", ""));
			jObject.put("address", nstation.address);
			jObject.put("lng", nstation.lng);// 经度
			jObject.put("lat", nstation.lat);// 纬度
			jObject.put("constructiontime", nstation.constructiontime);
			jObject.put("operatorstime", nstation.operatorstime);
			jObject.put("operators", nstation.operators);// 运营商
			jObject.put("epccontact", nstation.epccontact);
			jObject.put("epccontacts", nstation.epccontacts);
			jObject.put("inverterfirm", nstation.inverterfirm);
			jObject.put("pvservice", nstation.pvservice);
			jObject.put("pvcontact", nstation.pvcontact);
			jObject.put("pvefficient", nstation.pvefficient);
			jObject.put("pvtype", nstation.pvtype);
			jObject.put("scale", nstation.scale);
			jObject.put("mbrand", nstation.mbrand);
			jObject.put("pvvolume", nstation.pvvolume);
			jObject.put("pvpower", nstation.pvpower);
			jObject.put("investors", nstation.investors);
			jObject.put("investorcontact", nstation.investorcontact);
			jObject.put("investorssum", nstation.investorssum);
			jObject.put("installers", nstation.installers);
			jObject.put("operatorss", nstation.operatorss);
			jObject.put("systemsuppliers", nstation.systemsuppliers);

			jObject.put("moduletype", nstation.moduletype); // 组件型号

			JSONArray jArray = new JSONArray();
			for (ThemeAttach attach : nstation.attachList) {
				jArray.put(attach.getJSONObject());
			}
			// Here the attachments are nested as a real JSON array inside the object, not
			// flattened to a string as in the form-based methods.
			jObject.put("attachList", jArray);

			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",
					GlobalConfig.getInstance().user.clientType);
			jObject.put("company", GlobalConfig.getInstance().user.company);
			// city gets the same stripping with "市": "南京市" becomes "南京". A null city throws, just
			// as province does.
			jObject.put("city", nstation.city.replaceAll("市", ""));
			jObject.put("isedit", nstation.isedit);

		} catch (JSONException e) {
			// On JSONException the trace is printed and whatever keys were already put are still
			// sent.
			e.printStackTrace();
		}
		// The whole record travels as the single data field; postJSON receives no other pairs.
		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/SaveSolarPowerStation";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Update counterpart of submitNStation02. It uses the same JSON shape, adds themeId from
	 * nstation, leaves out shifun, shifut and shifus, and posts to UpdateSolarPowerStation.
	 */
	public BaseParserResult submitNStationUpdate(StationDatabase nstation) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			jObject.put("subject", nstation.subject);
			jObject.put("message", nstation.message);
			jObject.put("subType", nstation.subType);
			jObject.put("themeId", nstation.themeId);
			jObject.put("pvemail", nstation.email);
			jObject.put("name", nstation.name);
			jObject.put("phoneId", nstation.phoneId);
			jObject.put("area", nstation.area);
			jObject.put("country", nstation.country);
			// Same "省" stripping as in submitNStation02; a null province throws
			// NullPointerException before anything is sent.
			jObject.put("province",
					nstation.province.replaceAll("省", ""));
			jObject.put("address", nstation.address);
			jObject.put("lng", nstation.lng);
			jObject.put("lat", nstation.lat);
			jObject.put("constructiontime", nstation.constructiontime);
			jObject.put("operatorstime", nstation.operatorstime);
			jObject.put("operators", nstation.operators);
			jObject.put("epccontact", nstation.epccontact);
			jObject.put("epccontacts", nstation.epccontacts);
			jObject.put("inverterfirm", nstation.inverterfirm);

			jObject.put("pvefficient", nstation.pvefficient);
			jObject.put("pvtype", nstation.pvtype);
			jObject.put("scale", nstation.scale);
			jObject.put("mbrand", nstation.mbrand);
			jObject.put("pvvolume", nstation.pvvolume);
			jObject.put("pvpower", nstation.pvpower);
			jObject.put("investors", nstation.investors);
			jObject.put("investorssum", nstation.investorssum);
			jObject.put("installers", nstation.installers);
			jObject.put("operatorss", nstation.operatorss);
			jObject.put("systemsuppliers", nstation.systemsuppliers);

			jObject.put("moduletype", nstation.moduletype); // 组件型号
			jObject.put("pvservice", nstation.pvservice);// 运维商
			jObject.put("pvcontact", nstation.pvcontact);

			jObject.put("investorcontact", nstation.investorcontact);// 投资商联系方式

			JSONArray jArray = new JSONArray();
			for (ThemeAttach attach : nstation.attachList) {
				jArray.put(attach.getJSONObject());
			}
			jObject.put("attachList", jArray);
			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",
					GlobalConfig.getInstance().user.clientType);
			jObject.put("company", GlobalConfig.getInstance().user.company);
			jObject.put("city", nstation.city.replaceAll("市", ""));
			jObject.put("isedit", nstation.isedit);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/UpdateSolarPowerStation";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	// 发布主题评论
	public BaseParserResult addThemeComment(int themeId, String message) {
		// clientType comes from the global user; themeId and message come from the arguments.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		NameValuePair nvThemeId = new BasicNameValuePair("themeId",String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvMessage = new BasicNameValuePair("message", message);
		params.add(nvMessage);
		// attachList is always the empty string, so comments sent through this method never carry
		// attachments.
		NameValuePair nvAttachList = new BasicNameValuePair("attachList", "");
		params.add(nvAttachList);
		NameValuePair nvclientType = new BasicNameValuePair("clientType",GlobalConfig.getInstance().user.clientType);
		params.add(nvclientType);
		String url = "http://api.sunport.example/API/Theme/SaveThemeComment";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 主题操作(分享等)
	public BaseParserResult shareTheme(int themeId, int opType) {
		// opType is whatever int the caller passes, sent as a decimal string; this method doesn't
		// restrict its values.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvopType = new BasicNameValuePair("opType",String.valueOf(opType));
		params.add(nvopType);

		String url = "http://api.sunport.example/API/Theme/ShareTheme";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 存贴
	public BaseParserResult storeTheme(int themeId, String description) {
		// description is sent together with themeId to SaveThemeFavorite for the current userId.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvDescription = new BasicNameValuePair("description",description);
		params.add(nvDescription);
		String url = "http://api.sunport.example/API/Theme/SaveThemeFavorite";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * type is a free string passed unchanged alongside themeId; no check is made on its value
	 * here.
	 */
	public BaseParserResult deleteTheme(int themeId, String type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvtype = new BasicNameValuePair("type", type);
		params.add(nvtype);

		String url = "http://api.sunport.example/API/Theme/DeleteTheme";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * No user is needed. type is sent under typeid, the same key that checkVersion uses with its
	 * fixed value.
	 */
	public BaseParserResult getAdvertise(int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvType = new BasicNameValuePair("typeid", String.valueOf(type));
		params.add(nvType);

		String url = "http://api.sunport.example/API/Theme/GetAdvertising";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 系统数量统计
	public BaseParserResult getStatistics() {
		// Only userId is sent; the counts come entirely from the server response.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);

		String url = "http://api.sunport.example/API/Theme/GetSumReport";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 收益计算器
	public BaseParserResult getPowerCalculate(String category, String areaCode,
			String square) {
		// All inputs arrive as strings and are forwarded unparsed, so square "100" is sent as
		// "100". No calculation happens locally; the figures come from the parsed response.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvCategory = new BasicNameValuePair("category", category);
		params.add(nvCategory);
		NameValuePair nvAreaCode = new BasicNameValuePair("areaCode", areaCode);
		params.add(nvAreaCode);
		NameValuePair nvSquare = new BasicNameValuePair("square", square);
		params.add(nvSquare);

		String url = "http://api.sunport.example/API/Theme/GetPowerCalculate";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	// 新收益计算器
	public BaseParserResult getPowerCalculateNew(String category,
			String areaCode, String square, String selfRatio, String userPrice) {
		// Same endpoint as getPowerCalculate. The two methods differ only by the selfRatio and
		// userPrice fields added here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvCategory = new BasicNameValuePair("category", category);
		params.add(nvCategory);
		NameValuePair nvAreaCode = new BasicNameValuePair("areaCode", areaCode);
		params.add(nvAreaCode);
		NameValuePair nvSquare = new BasicNameValuePair("square", square);
		params.add(nvSquare);
		NameValuePair nvselfRatio = new BasicNameValuePair("selfRatio",
				selfRatio);
		params.add(nvselfRatio);

		NameValuePair nvuserPrice = new BasicNameValuePair("userPrice",
				userPrice);
		params.add(nvuserPrice);

		String url = "http://api.sunport.example/API/Theme/GetPowerCalculate";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	public BaseParserResult getDianzhanState(int themeId) {
		// pageNo is fixed at "0", so only the first page is ever requested through this method.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId",
				String.valueOf(themeId));
		params.add(nvThemeId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo", "0");
		params.add(nvPageNo);
		String url = "http://api.sunport.example/API/Theme/GetPowerStation";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	public BaseParserResult getJifenRuler(String currentDate) {
		// currentDate is sent exactly as given; its format is whatever the caller supplies, and no
		// user is read.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvCurrentDate = new BasicNameValuePair("currentDate",currentDate);
		params.add(nvCurrentDate);
		String url = "http://api.sunport.example/API/Theme/GetHelp";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * The renling id is sent under the key subject here, while submitRenlingUpdate sends the same
	 * id under themeId.
	 */
	public BaseParserResult submitRenling(Renling renling) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			jObject.put("name", renling.name);
			jObject.put("subject", renling.id);
			jObject.put("phoneId", renling.phoneId);
			jObject.put("email", renling.email);
			jObject.put("province", renling.province);
			jObject.put("city", renling.city);
			jObject.put("address", renling.address);
			jObject.put("message", renling.message);
			jObject.put("pvstatus", renling.pvstatus);
			jObject.put("pvvolume", renling.pvvolume);
			jObject.put("pvpower", renling.pvpower);
			jObject.put("epccontact", renling.epccontact);
			jObject.put("epccontacts", renling.epccontacts);
			jObject.put("inverterfirm", renling.inverterfirm);
			jObject.put("mbrand", renling.mbrand);
			jObject.put("isedit", renling.isedit);

			jObject.put("systemsuppliers", renling.systemsuppliers);// 系统供应商
			jObject.put("pvefficient", renling.pvefficient);// 系统效率

			JSONArray jArray = new JSONArray();
			// Attachments are read from listAttach rather than attachList and nested as a JSON
			// array. A null list throws NullPointerException, which the JSONException catch does
			// not take.
			for (ThemeAttach attach : renling.listAttach) {
				jArray.put(attach.getJSONObject());
			}
			jObject.put("attachList", jArray);
			// longitude and latitude are sent under the shorter keys lng and lat, matching the
			// station methods.
			jObject.put("lng", renling.longitude);// 经度
			jObject.put("lat", renling.latitude);// 纬度
			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",
					GlobalConfig.getInstance().user.clientType);

			String company = GlobalConfig.getInstance().user.company;
			jObject.put("company", company);
			// The key here is the singular investor, while the station methods send investors.
			jObject.put("investor", renling.investor);
			jObject.put("investorcontact", renling.investorcontact);
			jObject.put("pvservice", renling.pvservice);
			jObject.put("pvcontact", renling.pvcontact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/SavePowerStationEx";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	/**
	 * Update counterpart of submitRenling. It uses the same keys except that the id is sent as
	 * themeId, and posts to UpdatePowerStationEx.
	 */
	public BaseParserResult submitRenlingUpdate(Renling renling) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", GlobalConfig.getInstance().user.userId);
			jObject.put("name", renling.name);
			// Sending id as themeId instead of subject is the only key difference from
			// submitRenling.
			jObject.put("themeId", renling.id);
			jObject.put("phoneId", renling.phoneId);
			jObject.put("email", renling.email);
			jObject.put("province", renling.province);
			jObject.put("city", renling.city);
			jObject.put("address", renling.address);
			jObject.put("message", renling.message);
			jObject.put("pvstatus", renling.pvstatus);
			jObject.put("pvvolume", renling.pvvolume);
			jObject.put("pvpower", renling.pvpower);
			jObject.put("epccontact", renling.epccontact);
			jObject.put("epccontacts", renling.epccontacts);
			jObject.put("inverterfirm", renling.inverterfirm);
			jObject.put("mbrand", renling.mbrand);
			jObject.put("isedit", renling.isedit);

			jObject.put("systemsuppliers", renling.systemsuppliers);// 系统供应商
			jObject.put("pvefficient", renling.pvefficient);// 系统效率

			JSONArray jArray = new JSONArray();
			for (ThemeAttach attach : renling.listAttach) {
				jArray.put(attach.getJSONObject());
			}
			jObject.put("attachList", jArray);
			jObject.put("lng", renling.longitude);// 经度
			jObject.put("lat", renling.latitude);// 纬度
			jObject.put("lbs", GlobalConfig.getInstance().user.lbs);
			jObject.put("clientType",
					GlobalConfig.getInstance().user.clientType);

			String company = GlobalConfig.getInstance().user.company;
			jObject.put("company", company);
			jObject.put("investor", renling.investor);
			jObject.put("investorcontact", renling.investorcontact);

			jObject.put("pvservice", renling.pvservice);
			jObject.put("pvcontact", renling.pvcontact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NameValuePair nvData = new BasicNameValuePair("data", jObject.toString());
		params.add(nvData);

		String url = "http://api.sunport.example/API/Theme/UpdatePowerStationEx";
		NetResult result = mHttpUtils.postJSON(url, params);
		return BaseParser.parse(result);
	}

	public BaseParserResult getNmStationList() {
		// Every filter is fixed: forumId "2", first page "0", isedit "1", and empty search and
		// searchContent. Only the userId varies between calls.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvForumId = new BasicNameValuePair("forumId", "2");
		params.add(nvForumId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo", "0");
		params.add(nvPageNo);
		NameValuePair nvIsEdit = new BasicNameValuePair("isedit", "1");
		params.add(nvIsEdit);
		NameValuePair nvSearch = new BasicNameValuePair("search", "");
		params.add(nvSearch);
		NameValuePair nvSearchContent = new BasicNameValuePair(
				"searchContent", "");
		params.add(nvSearchContent);
		String url = "http://api.sunport.example/API/Theme/GetMyTheme";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}

	public BaseParserResult getRenLingList() {
		// Uses the same fixed page and isedit values as getNmStationList, but sends themeId "2"
		// instead of forumId, has no search fields, and goes to GetMyPowerStation.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userId = GlobalConfig.getInstance().user.userId;
		NameValuePair nvUserId = new BasicNameValuePair("userId", userId);
		params.add(nvUserId);
		NameValuePair nvThemeId = new BasicNameValuePair("themeId", "2");
		params.add(nvThemeId);
		NameValuePair nvPageNo = new BasicNameValuePair("pageNo", "0");
		params.add(nvPageNo);
		NameValuePair nvIsEdit = new BasicNameValuePair("isedit", "1");
		params.add(nvIsEdit);
		String url = "http://api.sunport.example/API/Theme/GetMyPowerStation";
		NetResult result = mHttpUtils.post(url, params);
		return BaseParser.parse(result);
	}
}
