package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's community server, http://api.sunport.example/API/Account/... and
 * /API/Theme/..., that Transport talks to; also the SMS and mail gateways behind it, which here
 * print the codes they would send ("SMS to <phone>: <code>", "Mail to <email>: <code>").
 *
 * Runs on the JDK's com.sun.net.httpserver on port 80 of the address that api.sunport.example has in
 * the hosts file stubs/hosts (-Djdk.net.hosts.file), 127.0.0.1. Everything it answers is computed from the
 * requests received before, kept in memory for the run. What the real server gets from its staff
 * (version on offer, ads, coin rules and amounts, forum filter options, enterprise directory,
 * calculator tables, statistics goals) is read from stubs/server/data.properties.
 *
 * Answers: HTTP 200, a JSON object with ErrCode (0 = success) and ErrMsg plus the keys the
 * callers read. Non-ASCII text is sent as \\uXXXX escapes, so the client's platform charset does
 * not matter. Images sent as Base64 are kept and served back under http://api.sunport.example/img/,
 * a topic's page (its "url") under /page/<themeId>, ad images under /ad/<file>.
 */
public class ApiServer {
	static final String HOST = "http://api.sunport.example";
	static final int PAGE = 10;
	static final String[] PLAT_MODES = { "", "E7001", "E7003", "E7006", "E7004", "E7007", "E7009", "E7011" };

	private static HttpServer server;
	private static Properties staff;
	private static File dataDir;
	private static final SecureRandom random = new SecureRandom();

	// ---- data of the run ----
	private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, String> smsCodes = new HashMap<String, String>();
	private static final Map<String, String> emailCodes = new HashMap<String, String>();
	private static final List<JSONObject> topics = new ArrayList<JSONObject>();
	private static final List<JSONObject> claims = new ArrayList<JSONObject>();
	private static final List<JSONObject> comments = new ArrayList<JSONObject>();
	private static final Set<String> favorites = new LinkedHashSet<String>(); // userId/themeId
	private static final Set<String> follows = new LinkedHashSet<String>(); // follower/followed
	private static final List<JSONObject> messages = new ArrayList<JSONObject>();
	private static final Map<String, Integer> msgCleared = new HashMap<String, Integer>(); // user/peer -> last hidden id
	private static final List<JSONObject> points = new ArrayList<JSONObject>();
	private static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static int nextId = 1;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			File data = new File(System.getProperty("apistub.data", "stubs/server/data.properties"));
			dataDir = data.getAbsoluteFile().getParentFile();
			staff = new Properties();
			Reader r = new InputStreamReader(Files.newInputStream(data.toPath()), StandardCharsets.UTF_8);
			staff.load(r);
			r.close();
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("api.sunport.example"), 80);
			server = HttpServer.create(address, 50);
			server.createContext("/", ApiServer::serve);
			server.start();
			System.out.println("[ApiServer] listening on " + address + ", staff data " + data.getAbsolutePath());
		} catch (Exception e) {
			throw new RuntimeException("ApiServer could not start", e);
		}
	}

	/** Takes the server off the network until start() is called again: the data of the run stays, the staff data is read anew. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/** Clears the data of the run (accounts, topics, messages, images...); the staff data stays. */
	public static synchronized void reset() {
		users.clear();
		smsCodes.clear();
		emailCodes.clear();
		topics.clear();
		claims.clear();
		comments.clear();
		favorites.clear();
		follows.clear();
		messages.clear();
		msgCleared.clear();
		points.clear();
		feedback.clear();
		images.clear();
		nextId = 1;
	}

	/** The last SMS code sent to this phone, or null. */
	public static synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The last mail code sent to this address, or null. */
	public static synchronized String emailCode(String email) {
		return emailCodes.get(email);
	}

	/** Sets what the staff offer (a key of data.properties, e.g. version.name) for the rest of the run; returns the value it had. */
	public static synchronized String setStaff(String key, String value) {
		return (String) staff.setProperty(key, value);
	}

	/** Starts the stand-in on its own (java -cp ... apistub.ApiServer); it runs until killed. */
	public static void main(String[] args) {
		start();
	}

	// ---------------------------------------------------------------------------------------
	// HTTP

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/API/")) {
				String endpoint = path.substring(path.lastIndexOf('/') + 1);
				JSONObject answer;
				synchronized (ApiServer.class) {
					JSONObject p = params(ex);
					try {
						answer = handle(endpoint, p);
					} catch (Exception e) {
						e.printStackTrace();
						answer = fail(500, "服务器内部错误：" + e);
					}
					System.out.println("[ApiServer] " + endpoint + " ErrCode=" + answer.opt("ErrCode"));
				}
				send(ex, 200, "application/json; charset=utf-8", ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII));
			} else if (path.startsWith("/img/")) {
				byte[] b;
				synchronized (ApiServer.class) {
					String name = path.substring(5);
					b = images.get(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
				}
				if (b == null) {
					send(ex, 404, "text/plain", "no such image".getBytes());
				} else {
					send(ex, 200, isPng(b) ? "image/png" : "image/jpeg", b);
				}
			} else if (path.startsWith("/ad/")) {
				String name = URLDecoder.decode(path.substring(4), "UTF-8");
				File f = new File(dataDir, name);
				if (!adFiles().contains(name) || !f.isFile()) {
					send(ex, 404, "text/plain", "no such ad".getBytes());
				} else {
					byte[] b = Files.readAllBytes(f.toPath());
					send(ex, 200, isPng(b) ? "image/png" : "image/jpeg", b);
				}
			} else if (path.startsWith("/page/")) {
				String html;
				synchronized (ApiServer.class) {
					html = topicPage(path.substring(6));
				}
				if (html == null) {
					send(ex, 404, "text/plain", "no such topic".getBytes());
				} else {
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** Form fields (POST x-www-form-urlencoded or GET query) or a raw JSON body, as one object. */
	private static JSONObject params(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bo.write(buf, 0, n);
		}
		String body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("json")) {
			return new JSONObject(body);
		}
		JSONObject p = new JSONObject();
		String q = ex.getRequestURI().getRawQuery();
		for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
			p.put(name, value);
		}
		return p;
	}

	private static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				b.append(c);
			} else {
				b.append(String.format("\\u%04x", (int) c));
			}
		}
		return b.toString();
	}

	private static boolean isPng(byte[] b) {
		return b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	// ---------------------------------------------------------------------------------------
	// Dispatch

	private static JSONObject handle(String ep, JSONObject p) throws Exception {
		switch (ep) {
		// accounts
		case "GetSMSVerifyCode": return getSmsCode(p);
		case "SaveUserRegister": return saveUserRegister(p);
		case "CheckUserLogin": return checkUserLogin(p);
		case "GetMemberInfo": return getMemberInfo(p);
		case "ChangeMemberInfo": return changeMemberInfo(p);
		case "ChangeMemberFigure": return changeMemberFigure(p);
		case "SavePlatAccount": return savePlatAccount(p);
		case "GetUserStatus": return getUserStatus(p);
		case "SaveUserLogin": return saveUserLogin(p);
		case "VerifyPhone": return verifyPhone(p);
		case "GetEmailVerifyCode": return getEmailCode(p);
		case "VerifyEmail": return verifyEmail(p);
		case "GetInvitationCodes": return getInvitationCodes(p);
		case "CheckInvitationCode": return checkInvitationCode(p);
		case "GetPointMemberInfo": return getPointMemberInfo(p);
		case "PushMobileAddress": return storeOnUser(p, "addressList", "addressList");
		case "ChangeMemberDeviceToken": return storeOnUser(p, "DeviceUserId", "DeviceChannelid");
		// friends and messages
		case "FindFriendInfo": return findFriendInfo(p);
		case "GetUserFriendInfo": return getUserFriendInfo(p);
		case "GetUserFriendInfoDetail": return getUserFriendInfoDetail(p);
		case "AddFriendInfo": return addFriendInfo(p);
		case "DeleteFriendInfo": return deleteFriendInfo(p);
		case "AddMessageInfo": return addMessageInfo(p);
		case "GetUserMessages": return getUserMessages(p);
		case "GetUserFriendMessages": return getUserFriendMessages(p);
		case "DeleteMessageUser": return deleteMessageUser(p);
		case "GetUserMessagesStatus": return getUserMessagesStatus(p);
		// topics
		case "SaveTheme": return saveTopic(p, ep, p.optInt("category", 42));
		case "SaveIntention": return saveTopic(p, ep, 59);
		case "SaveProject": return saveTopic(p, ep, 49);
		case "SaveDemand": return saveTopic(p, ep, 58);
		case "SaveCash": return saveTopic(p, ep, 0);
		case "SaveThemeJoin": return saveTopic(p, ep, 0);
		case "SaveSolarPowerStation": return saveTopic(p, ep, 2);
		case "UpdateSolarPowerStation": return updateStation(p);
		case "SavePowerStationEx": return saveClaim(p);
		case "UpdatePowerStationEx": return updateClaim(p);
		case "SaveFeedBack": return saveFeedback(p);
		case "GetTheme": return getTheme(p);
		case "GetUserTheme": return getUserTheme(p);
		case "GetMyTheme": return getMyTheme(p);
		case "GetMyPowerStation": return getMyPowerStation(p);
		case "GetThemeDetail": return getThemeDetail(p);
		case "GetThemeComment": return getThemeComment(p);
		case "SaveThemeComment": return saveThemeComment(p);
		case "SaveThemeFavorite": return saveThemeFavorite(p);
		case "ShareTheme": return shareTheme(p);
		case "DeleteTheme": return deleteTheme(p);
		case "GetPowerStation": return getPowerStation(p);
		// staff data and computed reports
		case "GetVersion": return getVersion();
		case "GetHelp": return ok().put("list", new JSONArray().put(new JSONObject().put("content", staff("help.content"))));
		case "GetOption": return getOption(p);
		case "GetAdvertising": return getAdvertising(p);
		case "GetDictionaryQiye": return getDictionaryQiye(p);
		case "GetSumReport": return getSumReport();
		case "GetPowerCalculate": return getPowerCalculate(p);
		default: return fail(404, "未知接口：" + ep);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Helpers

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("ErrCode", 0).put("ErrMsg", "");
	}

	private static JSONObject fail(int code, String msg) {
		try {
			return new JSONObject().put("ErrCode", code).put("ErrMsg", msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String s(JSONObject o, String key) {
		Object v = o.opt(key);
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
	}

	private static String staff(String key) {
		return staff.getProperty(key, "");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String fmt(double d) {
		return new DecimalFormat("0.##").format(d);
	}

	private static String gw(double kw) {
		return new DecimalFormat("0.#########").format(kw / 1e6);
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.replaceAll("[^0-9.]", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private static JSONArray page(List<JSONObject> all, String pageNo) {
		int p = (int) num(pageNo);
		JSONArray a = new JSONArray();
		for (int i = p * PAGE; i < all.size() && i < (p + 1) * PAGE; i++) {
			a.put(all.get(i));
		}
		return a;
	}

	private static JSONObject user(JSONObject p) {
		return users.get(s(p, "userId"));
	}

	private static JSONObject userByPhone(String phone) {
		for (JSONObject u : users.values()) {
			if (phone.length() > 0 && phone.equals(s(u, "phoneId"))) {
				return u;
			}
		}
		return null;
	}

	private static String nick(String userId) {
		JSONObject u = users.get(userId);
		return u == null ? "" : s(u, "nickname");
	}

	private static String figure(String userId) {
		JSONObject u = users.get(userId);
		return u == null ? "" : s(u, "figure");
	}

	private static String vip(String userId) {
		JSONObject u = users.get(userId);
		return u == null ? "0" : s(u, "vip");
	}

	/** Keeps a Base64 image under a new id and gives back that id. */
	private static String keepImageId(String data) {
		String id = String.valueOf(nextId++);
		images.put(id, Base64.getMimeDecoder().decode(data));
		return id;
	}

	private static String imageUrl(String id) {
		return HOST + "/img/" + id + (isPng(images.get(id)) ? ".png" : ".jpg");
	}

	/** Keeps a Base64 image and gives back its URL; "" and a value that already is a URL stay. */
	private static String keepImage(String data) {
		return data.length() == 0 || data.startsWith("http") ? data : imageUrl(keepImageId(data));
	}

	/** Turns the app's attachList (array or JSON text; items carry Base64 data) into stored attachments. */
	private static JSONArray keepAttachments(Object list) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray in = list instanceof JSONArray ? (JSONArray) list
				: list == null || list == JSONObject.NULL || String.valueOf(list).trim().length() == 0 ? new JSONArray()
						: new JSONArray(String.valueOf(list));
		for (int i = 0; i < in.length(); i++) {
			String data = s(in.getJSONObject(i), "data");
			if (data.length() == 0) {
				continue;
			}
			String id = keepImageId(data);
			String url = imageUrl(id);
			out.put(new JSONObject().put("aid", Integer.parseInt(id)).put("filename", url.substring(url.lastIndexOf('/') + 1))
					.put("filesize", images.get(id).length).put("filepath", url).put("data", ""));
		}
		return out;
	}

	/** Stores "yyyyMMdd" for "1970-1-1", "1970-01-01" or "19700101"; anything else stays "". */
	private static String birthday(String b) {
		String[] parts = b.trim().split("[-/.年月日]");
		try {
			if (parts.length >= 3) {
				return String.format("%04d%02d%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
			if (b.trim().matches("\\d{8}")) {
				return b.trim();
			}
		} catch (Exception e) {
		}
		return "";
	}

	private static int earn(String userId, String action) throws Exception {
		String rule = staff("points." + action);
		if (rule.length() == 0 || !users.containsKey(userId)) {
			return 0;
		}
		String[] r = rule.split("\\|", 2);
		int amount = Integer.parseInt(r[0].trim());
		points.add(new JSONObject().put("userId", userId).put("createTime", now()).put("amount", amount)
				.put("comment", r.length > 1 ? r[1] : action));
		return amount;
	}

	private static int pointTotal(String userId) {
		int t = 0;
		for (JSONObject pt : points) {
			if (s(pt, "userId").equals(userId)) {
				t += pt.optInt("amount");
			}
		}
		return t;
	}

	// ---------------------------------------------------------------------------------------
	// Accounts

	private static JSONObject newUser(String phone) throws Exception {
		String id = String.valueOf(10000 + nextId++);
		JSONArray codes = new JSONArray();
		int n = Integer.parseInt(staff.getProperty("invite.perUser", "0").trim());
		for (int i = 0; i < n; i++) {
			codes.put(new JSONObject().put("code", Long.toString(Math.abs(random.nextLong()) % 2176782336L, 36).toUpperCase()).put("used", ""));
		}
		JSONObject u = new JSONObject().put("userId", id).put("phoneId", phone).put("pwd", "").put("nickname", "")
				.put("realname", "").put("email", "").put("gender", "").put("company", "").put("address", "")
				.put("lastAddress", "").put("birthday", "").put("height", "").put("occupation", "").put("figure", "")
				.put("description", "").put("vip", "0").put("invitedWith", "").put("plats", new JSONArray())
				.put("inviteCodes", codes).put("registerTime", now());
		users.put(id, u);
		return u;
	}

	private static JSONObject getSmsCode(JSONObject p) throws Exception {
		String phone = s(p, "phoneId");
		if (!phone.matches("1\\d{10}")) {
			return fail(1, "手机号码格式不正确");
		}
		String code = digits(6);
		smsCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return ok();
	}

	private static JSONObject saveUserRegister(JSONObject p) throws Exception {
		String phone = s(p, "phoneId");
		String code = smsCodes.get(phone);
		if (code == null || !code.equals(s(p, "verifyCode"))) {
			return fail(2, "验证码错误");
		}
		JSONObject u = userByPhone(phone);
		boolean created = u == null;
		if (created) {
			u = newUser(phone);
			u.put("phoneVerified", "1");
			u.put("nickname", s(p, "nickname").length() > 0 ? s(p, "nickname") : "用户" + phone.substring(phone.length() - 4));
			u.put("email", s(p, "email"));
		}
		if (s(p, "pwd").length() > 0) {
			u.put("pwd", s(p, "pwd"));
		}
		if (created) {
			earn(s(u, "userId"), "Register");
		}
		return ok().put("userId", s(u, "userId"));
	}

	private static JSONObject checkUserLogin(JSONObject p) throws Exception {
		String name = s(p, "username");
		JSONObject u = users.containsKey(name) ? users.get(name) : userByPhone(name);
		if (u == null || s(u, "pwd").length() == 0 || !s(u, "pwd").equals(s(p, "password"))) {
			return fail(1, "用户名或密码错误");
		}
		return ok().put("userId", s(u, "userId"));
	}

	private static int count(String userId, String kind) {
		int n = 0;
		for (JSONObject t : topics) {
			if (s(t, "userId").equals(userId) && !s(t, "isedit").equals("1") && (kind == null || s(t, "kind").equals(kind))) {
				n++;
			}
		}
		return n;
	}

	private static int commentCount(String userId) {
		int n = 0;
		for (JSONObject c : comments) {
			if (s(c, "userId").equals(userId)) {
				n++;
			}
		}
		return n;
	}

	private static int storeCount(String userId) {
		int n = 0;
		for (String f : favorites) {
			if (f.startsWith(userId + "/")) {
				n++;
			}
		}
		return n;
	}

	private static boolean followsUser(String a, String b) {
		return follows.contains(a + "/" + b);
	}

	/** who: 0 = users a follows, 1 = users following a, 2 = mutual. */
	private static List<String> relations(String a, int who) {
		List<String> out = new ArrayList<String>();
		for (String id : users.keySet()) {
			boolean out1 = followsUser(a, id), in1 = followsUser(id, a);
			if ((who == 0 && out1) || (who == 1 && in1) || (who == 2 && in1 && out1)) {
				out.add(id);
			}
		}
		return out;
	}

	private static JSONObject getMemberInfo(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		String id = s(u, "userId");
		JSONArray plats = new JSONArray();
		JSONArray bound = u.getJSONArray("plats");
		for (int i = 0; i < bound.length(); i++) {
			plats.put(new JSONObject().put("platFlag", s(bound.getJSONObject(i), "platFlag")).put("nickName", s(bound.getJSONObject(i), "nickName")));
		}
		int total = pointTotal(id);
		int stations = count(id, "SaveSolarPowerStation");
		for (JSONObject c : claims) {
			if (s(c, "userId").equals(id) && !s(c, "isedit").equals("1")) {
				stations++;
			}
		}
		JSONObject item = new JSONObject();
		for (String k : new String[] { "userId", "phoneId", "nickname", "realname", "email", "gender", "company", "address",
				"lastAddress", "birthday", "height", "occupation", "figure", "vip" }) {
			item.put(k, s(u, k));
		}
		item.put("BindingPlatList", plats).put("pointTotal", String.valueOf(total)).put("experience", String.valueOf(total))
				.put("level", String.valueOf(1 + total / 100)).put("levelProgress", String.valueOf(total % 100))
				.put("issueCount", String.valueOf(count(id, null))).put("friendCount", String.valueOf(relations(id, 0).size()))
				.put("followerCount", String.valueOf(relations(id, 1).size())).put("mutualCount", String.valueOf(relations(id, 2).size()))
				.put("storeCount", String.valueOf(storeCount(id))).put("commentCount", String.valueOf(commentCount(id)))
				.put("projectCount", String.valueOf(count(id, "SaveProject"))).put("demandCount", String.valueOf(count(id, "SaveDemand")))
				.put("roofCount", String.valueOf(count(id, "SaveIntention"))).put("powerStationCount", String.valueOf(stations));
		return ok().put("item", item);
	}

	private static JSONObject changeMemberInfo(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		String phone = s(p, "phoneId");
		if (p.has("phoneId") && !phone.equals(s(u, "phoneId"))) {
			return fail(3, "手机号码需先验证");
		}
		for (String k : new String[] { "nickname", "realname", "gender", "company", "address", "height", "email", "occupation" }) {
			if (p.has(k)) {
				u.put(k, s(p, k));
			}
		}
		if (p.has("birthday")) {
			u.put("birthday", birthday(s(p, "birthday")));
		}
		return ok();
	}

	private static JSONObject changeMemberFigure(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		if (s(p, "figure").length() == 0) {
			return fail(2, "头像为空");
		}
		u.put("figure", keepImage(s(p, "figure")));
		return ok();
	}

	private static JSONObject savePlatAccount(JSONObject p) throws Exception {
		String uid = s(p, "uid"), plat = s(p, "platFlag");
		if (uid.length() == 0 || plat.length() == 0) {
			return fail(1, "缺少平台账号");
		}
		for (JSONObject u : users.values()) {
			JSONArray bound = u.getJSONArray("plats");
			for (int i = 0; i < bound.length(); i++) {
				if (s(bound.getJSONObject(i), "uid").equals(uid) && s(bound.getJSONObject(i), "platFlag").equals(plat)) {
					return ok().put("userId", s(u, "userId"));
				}
			}
		}
		JSONObject u = user(p);
		if (u == null) {
			u = newUser("");
			for (String k : new String[] { "nickname", "gender", "company", "address", "description" }) {
				u.put(k, s(p, k));
			}
			u.put("birthday", birthday(s(p, "birthday")));
			u.put("figure", keepImage(s(p, "figure")));
			earn(s(u, "userId"), "Register");
		}
		u.getJSONArray("plats").put(new JSONObject().put("uid", uid).put("platFlag", plat).put("nickName", s(p, "nickname")));
		return ok().put("userId", s(u, "userId"));
	}

	/** SubErrCode names what the account still lacks of what the staff require (status.require). */
	private static JSONObject getUserStatus(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		String req = staff("status.require");
		boolean email = req.contains("email") && s(u, "email").length() == 0;
		boolean phone = req.contains("phone") && !s(u, "phoneVerified").equals("1");
		boolean invite = req.contains("invite") && s(u, "invitedWith").length() == 0;
		String mode = PLAT_MODES[(email ? 1 : 0) + (phone ? 2 : 0) + (invite ? 4 : 0)];
		String msg = (email ? "需要EMAIL " : "") + (phone ? "需要手机验证 " : "") + (invite ? "需要特权码" : "");
		return ok().put("SubErrCode", mode).put("SubErrMsg", msg.trim());
	}

	private static JSONObject saveUserLogin(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		String phone = s(p, "phoneId"), email = s(p, "email");
		if (phone.length() > 0 && !(phone.equals(s(u, "phoneId")) && s(u, "phoneVerified").equals("1"))) {
			JSONObject other = userByPhone(phone);
			if (other != null && other != u) {
				return fail(4, "该手机号已绑定其他账号");
			}
			if (!s(p, "verifyCode").equals(smsCodes.get(phone))) {
				return fail(2, "验证码错误");
			}
			u.put("phoneId", phone).put("phoneVerified", "1");
		}
		if (email.length() > 0) {
			if (!email.contains("@")) {
				return fail(5, "邮箱格式不正确");
			}
			u.put("email", email);
		}
		return ok();
	}

	private static JSONObject verifyPhone(JSONObject p) throws Exception {
		JSONObject u = user(p);
		String phone = s(p, "phoneId");
		if (u == null) {
			return fail(1, "用户不存在");
		}
		if (smsCodes.get(phone) == null || !smsCodes.get(phone).equals(s(p, "verifyCode"))) {
			return fail(2, "验证码错误");
		}
		JSONObject other = userByPhone(phone);
		if (other != null && other != u) {
			return fail(4, "该手机号已绑定其他账号");
		}
		u.put("phoneId", phone).put("phoneVerified", "1");
		return ok();
	}

	private static JSONObject getEmailCode(JSONObject p) throws Exception {
		String email = s(p, "email");
		if (user(p) == null) {
			return fail(1, "用户不存在");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return fail(5, "邮箱格式不正确");
		}
		String code = digits(6);
		emailCodes.put(email, code);
		System.out.println("Mail to " + email + ": " + code);
		return ok();
	}

	private static JSONObject verifyEmail(JSONObject p) throws Exception {
		JSONObject u = user(p);
		String email = s(p, "emailId");
		if (u == null) {
			return fail(1, "用户不存在");
		}
		if (emailCodes.get(email) == null || !emailCodes.get(email).equals(s(p, "verifyCode"))) {
			return fail(2, "验证码错误");
		}
		u.put("email", email).put("emailVerified", "1");
		return ok();
	}

	/** invisible 0: the codes not used yet, 1: the used ones, absent: all. Body: codes joined by spaces. */
	private static JSONObject getInvitationCodes(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		StringBuilder b = new StringBuilder();
		JSONArray codes = u.getJSONArray("inviteCodes");
		for (int i = 0; i < codes.length(); i++) {
			boolean used = s(codes.getJSONObject(i), "used").length() > 0;
			if (!p.has("invisible") || used == s(p, "invisible").equals("1")) {
				b.append(b.length() > 0 ? " " : "").append(s(codes.getJSONObject(i), "code"));
			}
		}
		return ok().put("Body", b.toString());
	}

	/** A valid code is another user's unused one; using it makes the account a VIP. */
	private static JSONObject checkInvitationCode(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在").put("SubErrMsg", "用户不存在");
		}
		String code = s(p, "verifyCode").trim();
		for (JSONObject owner : users.values()) {
			JSONArray codes = owner.getJSONArray("inviteCodes");
			for (int i = 0; owner != u && i < codes.length(); i++) {
				JSONObject c = codes.getJSONObject(i);
				if (s(c, "code").equalsIgnoreCase(code) && s(c, "used").length() == 0) {
					c.put("used", s(u, "userId"));
					u.put("invitedWith", code).put("vip", "1");
					return ok().put("SubErrMsg", "");
				}
			}
		}
		return fail(6, "特权码无效").put("SubErrMsg", "特权码无效或已被使用");
	}

	private static JSONObject getPointMemberInfo(JSONObject p) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = points.size() - 1; i >= 0; i--) {
			JSONObject pt = points.get(i);
			if (s(pt, "userId").equals(s(u, "userId"))) {
				mine.add(new JSONObject().put("createTime", s(pt, "createTime")).put("amount", pt.getInt("amount")).put("comment", s(pt, "comment")));
			}
		}
		return ok().put("item", new JSONObject().put("currentPoint", String.valueOf(pointTotal(s(u, "userId")))).put("pointList", page(mine, s(p, "pageNo"))));
	}

	private static JSONObject storeOnUser(JSONObject p, String k1, String k2) throws Exception {
		JSONObject u = user(p);
		if (u == null) {
			return fail(1, "用户不存在");
		}
		u.put(k1, s(p, k1)).put(k2, s(p, k2));
		return ok();
	}

	// ---------------------------------------------------------------------------------------
	// Friends and messages

	private static String dashDate(String yyyymmdd) {
		return yyyymmdd.length() == 8 ? yyyymmdd.substring(0, 4) + "-" + yyyymmdd.substring(4, 6) + "-" + yyyymmdd.substring(6) : "";
	}

	private static JSONObject friendItem(String me, String id) throws Exception {
		JSONObject u = users.get(id);
		int total = pointTotal(id);
		return new JSONObject().put("friendId", id).put("nickname", s(u, "nickname")).put("figure", s(u, "figure"))
				.put("birthday", dashDate(s(u, "birthday"))).put("gender", s(u, "gender")).put("level", String.valueOf(1 + total / 100))
				.put("isFollower", followsUser(me, id) ? "Y" : "N").put("isFriend", followsUser(me, id) && followsUser(id, me) ? "Y" : "N")
				.put("friendCount", relations(id, 0).size()).put("issueCount", count(id, null))
				.put("followerCount", relations(id, 1).size()).put("storeCount", storeCount(id));
	}

	/** nickname "" lists the users not followed yet; otherwise the users whose nickname holds it. */
	private static JSONObject findFriendInfo(JSONObject p) throws Exception {
		String me = s(p, "userId"), key = s(p, "nickname"), gender = s(p, "gender"), city = s(p, "city");
		JSONArray list = new JSONArray();
		for (JSONObject u : users.values()) {
			String id = s(u, "userId");
			if (id.equals(me) || (key.length() == 0 ? followsUser(me, id) : !s(u, "nickname").contains(key))
					|| (gender.length() > 0 && !gender.equals(s(u, "gender"))) || (city.length() > 0 && !s(u, "address").contains(city))) {
				continue;
			}
			list.put(friendItem(me, id));
		}
		return ok().put("list", list);
	}

	/** friendStatus 2: mutual friends; 1: fans (follow me, not followed back); 0: the users I follow. */
	private static JSONObject getUserFriendInfo(JSONObject p) throws Exception {
		String me = s(p, "userId");
		if (!users.containsKey(me)) {
			return fail(1, "用户不存在");
		}
		String st = s(p, "friendStatus");
		List<String> ids = st.equals("2") ? relations(me, 2) : st.equals("1") ? relations(me, 1) : relations(me, 0);
		JSONArray list = new JSONArray();
		for (String id : ids) {
			if (st.equals("1") && followsUser(me, id)) {
				continue;
			}
			list.put(friendItem(me, id));
		}
		return ok().put("list", list);
	}

	private static JSONObject getUserFriendInfoDetail(JSONObject p) throws Exception {
		String me = s(p, "userId"), id = s(p, "friendId");
		if (!users.containsKey(id)) {
			return fail(1, "用户不存在");
		}
		JSONObject item = friendItem(me, id);
		JSONObject u = users.get(id);
		item.put("signature", s(u, "description")).put("vip", s(u, "vip"))
				.put("powerStationCount", String.valueOf(count(id, "SaveSolarPowerStation")))
				.put("demandCount", String.valueOf(count(id, "SaveDemand"))).put("commentCount", String.valueOf(commentCount(id)));
		for (String k : new String[] { "friendCount", "issueCount", "followerCount", "storeCount" }) {
			item.put(k, s(item, k));
		}
		return ok().put("item", item);
	}

	private static JSONObject addFriendInfo(JSONObject p) throws Exception {
		String me = s(p, "userId"), id = s(p, "friendId");
		if (!users.containsKey(me) || !users.containsKey(id)) {
			return fail(1, "用户不存在");
		}
		if (me.equals(id)) {
			return fail(2, "不能关注自己");
		}
		follows.add(me + "/" + id);
		return ok();
	}

	private static JSONObject deleteFriendInfo(JSONObject p) throws Exception {
		if (!follows.remove(s(p, "userId") + "/" + s(p, "friendId"))) {
			return fail(2, "没有关注该用户");
		}
		return ok();
	}

	private static JSONObject addMessageInfo(JSONObject p) throws Exception {
		String me = s(p, "userId"), id = s(p, "friendId");
		if (!users.containsKey(me) || !users.containsKey(id)) {
			return fail(1, "用户不存在");
		}
		JSONArray attach = keepAttachments(p.opt("attachList"));
		if (s(p, "message").trim().length() == 0 && attach.length() == 0) {
			return fail(2, "消息为空");
		}
		messages.add(new JSONObject().put("messageId", nextId++).put("from", me).put("to", id).put("message", s(p, "message"))
				.put("attachList", attach.length() > 0 ? attach.toString() : "").put("createTime", now()).put("read", false));
		return ok();
	}

	private static boolean visible(JSONObject m, String me, String peer) throws Exception {
		boolean between = (s(m, "from").equals(me) && s(m, "to").equals(peer)) || (s(m, "from").equals(peer) && s(m, "to").equals(me));
		Integer cleared = msgCleared.get(me + "/" + peer);
		return between && (cleared == null || m.getInt("messageId") > cleared);
	}

	/** num = unread count; isnew "1" = nothing unread there (the list hides its badge then), "0" = unread. */
	private static JSONObject msgRow(JSONObject m, String from, String to, int num, String isnew) throws Exception {
		return new JSONObject().put("fromUserId", from).put("fromNickname", nick(from)).put("fromFigure", figure(from))
				.put("toUserId", to).put("toNickname", nick(to)).put("toFigure", figure(to)).put("messageId", s(m, "messageId"))
				.put("message", s(m, "message")).put("attachList", s(m, "attachList")).put("createTime", s(m, "createTime"))
				.put("num", String.valueOf(num)).put("isnew", isnew);
	}

	/** One row per conversation, newest first: me in from*, the peer in to*, num = unread from the peer. */
	private static JSONObject getUserMessages(JSONObject p) throws Exception {
		String me = s(p, "userId");
		if (!users.containsKey(me)) {
			return fail(1, "用户不存在");
		}
		Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
		Map<String, Integer> unread = new HashMap<String, Integer>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			JSONObject m = messages.get(i);
			String peer = s(m, "from").equals(me) ? s(m, "to") : s(m, "to").equals(me) ? s(m, "from") : null;
			if (peer == null || !visible(m, me, peer)) {
				continue;
			}
			if (!last.containsKey(peer)) {
				last.put(peer, m);
			}
			if (s(m, "to").equals(me) && !m.getBoolean("read")) {
				unread.put(peer, (unread.containsKey(peer) ? unread.get(peer) : 0) + 1);
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<String, JSONObject> e : last.entrySet()) {
			int n = unread.containsKey(e.getKey()) ? unread.get(e.getKey()) : 0;
			rows.add(msgRow(e.getValue(), me, e.getKey(), n, n > 0 ? "0" : "1"));
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	/** The conversation with one user, oldest first; reading it marks the peer's messages read. */
	private static JSONObject getUserFriendMessages(JSONObject p) throws Exception {
		String me = s(p, "userId"), peer = s(p, "friendId");
		if (!users.containsKey(me)) {
			return fail(1, "用户不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : messages) {
			if (visible(m, me, peer)) {
				boolean unread = s(m, "to").equals(me) && !m.getBoolean("read");
				rows.add(msgRow(m, s(m, "from"), s(m, "to"), unread ? 1 : 0, unread ? "0" : "1"));
				if (s(m, "to").equals(me)) {
					m.put("read", true);
				}
			}
		}
		// Page 0 is the newest PAGE messages, page 1 the PAGE before them...; each page oldest first.
		int pg = (int) num(s(p, "pageNo"));
		List<JSONObject> newestPage = new ArrayList<JSONObject>();
		for (int i = Math.max(0, rows.size() - (pg + 1) * PAGE); i < rows.size() - pg * PAGE; i++) {
			newestPage.add(rows.get(i));
		}
		return ok().put("list", new JSONArray(newestPage));
	}

	private static JSONObject deleteMessageUser(JSONObject p) throws Exception {
		String me = s(p, "userId"), peer = s(p, "friendId");
		int lastId = 0;
		for (JSONObject m : messages) {
			if (visible(m, me, peer)) {
				lastId = m.getInt("messageId");
				if (s(m, "to").equals(me)) {
					m.put("read", true);
				}
			}
		}
		if (lastId == 0) {
			return fail(2, "没有该会话");
		}
		msgCleared.put(me + "/" + peer, lastId);
		return ok();
	}

	/** item (as JSON text): unread messages, fans not followed back, others' comments not yet read on my topics. */
	private static JSONObject getUserMessagesStatus(JSONObject p) throws Exception {
		String me = s(p, "userId");
		if (!users.containsKey(me)) {
			return fail(1, "用户不存在");
		}
		int msgs = 0, notices = 0, fans = 0;
		for (JSONObject m : messages) {
			if (s(m, "to").equals(me) && !m.getBoolean("read") && visible(m, me, s(m, "from"))) {
				msgs++;
			}
		}
		for (JSONObject c : comments) {
			JSONObject t = topic(s(c, "themeId"));
			if (t != null && s(t, "userId").equals(me) && !s(c, "userId").equals(me) && !c.getBoolean("seen")) {
				notices++;
			}
		}
		for (String id : relations(me, 1)) {
			if (!followsUser(me, id)) {
				fans++;
			}
		}
		JSONObject item = new JSONObject().put("noticeCount", String.valueOf(notices)).put("followerCount", String.valueOf(fans))
				.put("messageCount", String.valueOf(msgs));
		return ok().put("item", item.toString());
	}

	// ---------------------------------------------------------------------------------------
	// Topics

	private static JSONObject topic(String themeId) {
		for (JSONObject t : topics) {
			if (s(t, "themeId").equals(themeId)) {
				return t;
			}
		}
		return null;
	}

	/** The list subject for kinds whose "subject" field carries a phone number. */
	private static String listSubject(String kind, JSONObject d) {
		String alt = kind.equals("SaveProject") ? s(d, "pvNames") : kind.equals("SaveThemeJoin") ? s(d, "companyname")
				: kind.equals("SaveIntention") ? (s(d, "city") + s(d, "address")) : kind.equals("SaveCash") ? s(d, "investmentScale") : "";
		return alt.length() > 0 ? alt : s(d, "subject");
	}

	private static JSONObject saveTopic(JSONObject p, String kind, int forumId) throws Exception {
		String userId = s(p, "userId");
		if (!users.containsKey(userId)) {
			return fail(1, "请先登录");
		}
		boolean draft = s(p, "isedit").equals("1");
		if (kind.equals("SaveTheme") && s(p, "subject").trim().length() == 0 && s(p, "message").trim().length() == 0) {
			return fail(2, "内容为空");
		}
		if (kind.equals("SaveSolarPowerStation") && !draft && s(p, "subject").trim().length() == 0) {
			return fail(2, "请填写电站名称");
		}
		JSONObject d = new JSONObject(p.toString());
		d.put("attachList", keepAttachments(p.opt("attachList")));
		int id = nextId++;
		JSONObject t = new JSONObject().put("themeId", id).put("forumId", forumId).put("kind", kind).put("userId", userId)
				.put("createTime", now()).put("isedit", draft ? "1" : "0").put("shareCount", 0).put("data", d)
				.put("typeid", kind.equals("SaveDemand") ? s(p, "category") : "").put("moduletype", kind.equals("SaveDemand") ? s(p, "subtype") : "");
		topics.add(t);
		int point = draft ? 0 : earn(userId, kind);
		return ok().put("point", String.valueOf(point)).put("themeId", id);
	}

	private static JSONObject updateStation(JSONObject p) throws Exception {
		JSONObject t = topic(s(p, "themeId"));
		if (t == null || !s(t, "kind").equals("SaveSolarPowerStation")) {
			return fail(3, "电站不存在");
		}
		if (!s(t, "userId").equals(s(p, "userId"))) {
			return fail(4, "只能修改自己的电站");
		}
		boolean wasDraft = s(t, "isedit").equals("1"), draft = s(p, "isedit").equals("1");
		JSONObject d = t.getJSONObject("data");
		for (Iterator<String> it = p.keys(); it.hasNext();) {
			String k = it.next();
			d.put(k, p.get(k));
		}
		d.put("attachList", keepAttachments(p.opt("attachList")));
		t.put("isedit", draft ? "1" : "0");
		int point = 0;
		if (wasDraft && !draft) {
			t.put("createTime", now());
			point = earn(s(t, "userId"), "SaveSolarPowerStation");
		}
		return ok().put("point", String.valueOf(point));
	}

	private static JSONObject saveClaim(JSONObject p) throws Exception {
		String userId = s(p, "userId");
		if (!users.containsKey(userId)) {
			return fail(1, "请先登录");
		}
		JSONObject station = topic(s(p, "subject"));
		if (station == null || !s(station, "kind").equals("SaveSolarPowerStation")) {
			return fail(3, "电站不存在");
		}
		boolean draft = s(p, "isedit").equals("1");
		JSONObject c = new JSONObject(p.toString());
		c.put("attachList", keepAttachments(p.opt("attachList")));
		c.put("Id", String.valueOf(nextId++)).put("themeId", s(p, "subject")).put("createTime", now()).put("isedit", draft ? "1" : "0");
		claims.add(c);
		int point = draft ? 0 : earn(userId, "SavePowerStationEx");
		return ok().put("point", String.valueOf(point));
	}

	private static JSONObject updateClaim(JSONObject p) throws Exception {
		JSONObject c = null;
		for (JSONObject x : claims) {
			if (s(x, "Id").equals(s(p, "themeId"))) {
				c = x;
			}
		}
		if (c == null) {
			return fail(3, "认领不存在");
		}
		if (!s(c, "userId").equals(s(p, "userId"))) {
			return fail(4, "只能修改自己的认领");
		}
		boolean wasDraft = s(c, "isedit").equals("1"), draft = s(p, "isedit").equals("1");
		for (Iterator<String> it = p.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.equals("themeId")) {
				c.put(k, p.get(k));
			}
		}
		c.put("attachList", keepAttachments(p.opt("attachList"))).put("isedit", draft ? "1" : "0");
		int point = 0;
		if (wasDraft && !draft) {
			c.put("createTime", now());
			point = earn(s(c, "userId"), "SavePowerStationEx");
		}
		return ok().put("point", String.valueOf(point));
	}

	private static JSONObject saveFeedback(JSONObject p) throws Exception {
		if (s(p, "type").length() == 0 || s(p, "message").trim().length() == 0) {
			return fail(2, "信息填写不完整");
		}
		feedback.add(new JSONObject(p.toString()).put("createTime", now()));
		System.out.println("[ApiServer] feedback from " + s(p, "userId") + " (" + s(p, "type") + "): " + s(p, "message"));
		return ok();
	}

	private static int commentsOn(String themeId) {
		int n = 0;
		for (JSONObject c : comments) {
			if (s(c, "themeId").equals(themeId)) {
				n++;
			}
		}
		return n;
	}

	private static List<JSONObject> claimsOf(String themeId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : claims) {
			if (s(c, "themeId").equals(themeId) && !s(c, "isedit").equals("1")) {
				out.add(c);
			}
		}
		return out;
	}

	/** A topic as the lists (ThemeParser) and the detail (ThemeDetailsParser) read it. */
	private static JSONObject listItem(JSONObject t, String viewer) throws Exception {
		JSONObject d = t.getJSONObject("data");
		String id = s(t, "themeId"), owner = s(t, "userId");
		return new JSONObject().put("themeId", t.getInt("themeId")).put("postId", t.getInt("themeId")).put("url", HOST + "/page/" + id)
				.put("subject", listSubject(s(t, "kind"), d)).put("message", s(d, "message")).put("attachList", d.getJSONArray("attachList"))
				.put("createTime", s(t, "createTime")).put("issuer", nick(owner)).put("issuerId", owner).put("figure", figure(owner))
				.put("shareCount", t.getInt("shareCount")).put("commentCount", commentsOn(id)).put("lbs", s(d, "lbs"))
				.put("clientType", s(d, "clientType")).put("displayOrder", 0)
				.put("isFavorite", favorites.contains(viewer + "/" + id) ? "1" : "0").put("typeid", s(t, "typeid"))
				.put("moduletype", s(t, "moduletype")).put("powerurl", "").put("vip", vip(owner));
	}

	/** Split into tokens on , . ; and blanks, with 省/市 dropped, for the filter match. */
	private static Set<String> tokens(String v) {
		Set<String> out = new LinkedHashSet<String>();
		for (String x : v.replace("省", "").replace("市", "").split("[,.;\\s]+")) {
			if (x.length() > 0) {
				out.add(x);
			}
		}
		return out;
	}

	/** search = "id=v,v;id=v": each id that the staff data maps to a stored field (filter.<id>) must match. */
	private static boolean matches(JSONObject t, JSONObject p) throws Exception {
		JSONObject d = t.getJSONObject("data");
		for (String term : s(p, "search").split(";")) {
			int eq = term.indexOf('=');
			if (eq < 0 || term.substring(eq + 1).trim().length() == 0) {
				continue;
			}
			String field = staff("filter." + term.substring(0, eq).trim());
			if (field.length() == 0) {
				continue;
			}
			Set<String> want = tokens(term.substring(eq + 1)), have = tokens(s(d, field));
			want.retainAll(have);
			if (want.isEmpty()) {
				return false;
			}
		}
		String key = s(p, "searchContent").trim();
		if (key.length() > 0 && !(s(d, "subject") + " " + s(d, "message") + " " + s(d, "address") + " " + s(d, "city")).contains(key)) {
			return false;
		}
		String days = s(p, "searchDate").trim(); // the search screen's 发布时间: within the last 1, 3, 6 or 30 days
		if (days.length() > 0 && s(t, "createTime").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() - (long) (num(days) * 86400000L)))) < 0) {
			return false;
		}
		String flag = s(p, "searchFlag");
		if (flag.equals("14") && claimsOf(s(t, "themeId")).isEmpty()) {
			return false;
		}
		if ((flag.equals("12") || flag.equals("13")) && !flag.equals(s(t, "typeid"))) {
			return false;
		}
		if (s(p, "searchpower").equals("1")) {
			boolean power = false;
			for (JSONObject c : claimsOf(s(t, "themeId"))) {
				power |= s(c, "pvpower").length() > 0;
			}
			return power;
		}
		return true;
	}

	/** A forum's published topics, newest first, PAGE per page. */
	private static JSONObject getTheme(JSONObject p) throws Exception {
		String forum = s(p, "forumId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = topics.size() - 1; i >= 0; i--) {
			JSONObject t = topics.get(i);
			if (s(t, "forumId").equals(forum) && !s(t, "isedit").equals("1") && matches(t, p)) {
				rows.add(listItem(t, s(p, "userId")));
			}
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	/** type 0: the user's topics in forumId (69 = the user's stations; 0 = all), 1: topics commented on, 2: favourites. */
	private static JSONObject getUserTheme(JSONObject p) throws Exception {
		String user = s(p, "userId"), type = s(p, "type");
		String forum = s(p, "forumId").equals("69") ? "2" : s(p, "forumId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<String> seen = new ArrayList<String>();
		if (type.equals("1")) {
			for (int i = comments.size() - 1; i >= 0; i--) {
				String id = s(comments.get(i), "themeId");
				if (s(comments.get(i), "userId").equals(user) && !seen.contains(id)) {
					seen.add(id);
				}
			}
		} else if (type.equals("2")) {
			List<String> fav = new ArrayList<String>(favorites);
			for (int i = fav.size() - 1; i >= 0; i--) {
				if (fav.get(i).startsWith(user + "/")) {
					seen.add(fav.get(i).substring(user.length() + 1));
				}
			}
		} else {
			for (int i = topics.size() - 1; i >= 0; i--) {
				if (s(topics.get(i), "userId").equals(user)) {
					seen.add(s(topics.get(i), "themeId"));
				}
			}
		}
		for (String id : seen) {
			JSONObject t = topic(id);
			if (t != null && !s(t, "isedit").equals("1") && (forum.equals("0") || forum.length() == 0 || s(t, "forumId").equals(forum))) {
				rows.add(listItem(t, s(p, "userId")));
			}
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	/** A station with every key the drafts box (StationDatabaseSaved) reads. */
	private static JSONObject stationItem(JSONObject t, String viewer) throws Exception {
		JSONObject d = t.getJSONObject("data");
		JSONObject o = new JSONObject();
		for (String k : new String[] { "scale", "epccontacts", "investors", "constructiontime", "subject", "operatorstime",
				"pvefficient", "lng", "installers", "city", "moduletype", "province", "pvpower", "pvtype", "systemsuppliers",
				"investorssum", "lat", "inverterfirm", "country", "message", "pvvolume", "mbrand", "epccontact", "lbs", "clientType",
				"pvcontact", "pvservice", "investorcontact" }) {
			o.put(k, s(d, k));
		}
		String id = s(t, "themeId");
		return o.put("themeId", id).put("postId", id).put("createTime", s(t, "createTime")).put("pvstatus", "")
				.put("claimCount", String.valueOf(claimsOf(id).size())).put("shareCount", s(t, "shareCount"))
				.put("figure", figure(s(t, "userId"))).put("operator11", s(d, "operators")).put("operators", s(d, "operatorss"))
				.put("isFavorite", favorites.contains(viewer + "/" + id) ? "1" : "0").put("pvname", s(d, "subject"))
				.put("addressss", s(d, "address")).put("commentCount", String.valueOf(commentsOn(id))).put("emailpv", s(d, "pvemail"))
				.put("url", HOST + "/page/" + id).put("issuerId", s(t, "userId")).put("phoneid", s(d, "phoneId")).put("issuer", s(d, "name"))
				.put("maps", s(d, "lng").length() > 0 ? s(d, "lng") + "," + s(d, "lat") : "").put("archy_qy", s(d, "area"))
				.put("supplements", s(d, "message")).put("displayOrder", "0").put("powerstationauthor", nick(s(t, "userId")))
				.put("coding", "DZ" + id).put("attachList", d.getJSONArray("attachList"));
	}

	/** The user's station drafts (isedit 1). */
	private static JSONObject getMyTheme(JSONObject p) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = topics.size() - 1; i >= 0; i--) {
			JSONObject t = topics.get(i);
			if (s(t, "userId").equals(s(p, "userId")) && s(t, "forumId").equals(s(p, "forumId"))
					&& s(t, "isedit").equals(s(p, "isedit").length() > 0 ? s(p, "isedit") : "0") && matches(t, p)) {
				rows.add(stationItem(t, s(p, "userId")));
			}
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	/** A claim with the keys RenlingParser and the drafts box read. */
	private static JSONObject claimItem(JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "epccontacts", "pvstatus", "subject", "pvefficient", "city", "mbrand", "userId", "pvpower",
				"systemsuppliers", "inverterfirm", "address", "email", "pvvolume", "Id", "epccontact", "clientType", "investor",
				"investorcontact", "pvservice", "pvcontact", "createTime" }) {
			o.put(k, s(c, k));
		}
		String owner = s(c, "userId");
		return o.put("vip", vip(owner)).put("area", "").put("figure", figure(owner)).put("nickName", s(c, "name"))
				.put("status", s(c, "isedit").equals("1") ? "0" : "1").put("phoneid", s(c, "phoneId")).put("pro", s(c, "province"))
				.put("comment", s(c, "message")).put("attachList", c.getJSONArray("attachList"));
	}

	/** The user's claim drafts (isedit 1). */
	private static JSONObject getMyPowerStation(JSONObject p) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		String isedit = s(p, "isedit").length() > 0 ? s(p, "isedit") : "0";
		for (int i = claims.size() - 1; i >= 0; i--) {
			JSONObject c = claims.get(i);
			if (s(c, "userId").equals(s(p, "userId")) && s(c, "isedit").equals(isedit)) {
				rows.add(claimItem(c));
			}
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	/** The published claims of a station topic ([] for other topics). */
	private static JSONObject getPowerStation(JSONObject p) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : claimsOf(s(p, "themeId"))) {
			rows.add(claimItem(c));
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	private static JSONObject getThemeDetail(JSONObject p) throws Exception {
		JSONObject t = topic(s(p, "themeId"));
		if (t == null || (s(t, "isedit").equals("1") && !s(t, "userId").equals(s(p, "userId")))) {
			return fail(3, "主题不存在");
		}
		return ok().put("item", listItem(t, s(p, "userId")));
	}

	/** A topic's comments, newest first; reading them as the topic's owner marks them seen. */
	private static JSONObject getThemeComment(JSONObject p) throws Exception {
		JSONObject t = topic(s(p, "themeId"));
		if (t == null) {
			return fail(3, "主题不存在");
		}
		boolean owner = s(t, "userId").equals(s(p, "userId"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			JSONObject c = comments.get(i);
			if (s(c, "themeId").equals(s(p, "themeId"))) {
				String u = s(c, "userId");
				rows.add(new JSONObject().put("Id", c.getInt("Id")).put("userId", u).put("nickName", nick(u)).put("vip", vip(u))
						.put("figure", figure(u)).put("comment", s(c, "comment")).put("attachList", c.getJSONArray("attachList"))
						.put("createTime", s(c, "createTime")).put("clientType", s(c, "clientType")).put("status", 0));
				if (owner) {
					c.put("seen", true);
				}
			}
		}
		return ok().put("list", page(rows, s(p, "pageNo")));
	}

	private static JSONObject saveThemeComment(JSONObject p) throws Exception {
		String userId = s(p, "userId");
		if (!users.containsKey(userId)) {
			return fail(1, "请先登录");
		}
		JSONObject t = topic(s(p, "themeId"));
		if (t == null || s(t, "isedit").equals("1")) {
			return fail(3, "主题不存在");
		}
		if (s(p, "message").trim().length() == 0) {
			return fail(2, "评论内容为空");
		}
		comments.add(new JSONObject().put("Id", nextId++).put("themeId", s(p, "themeId")).put("userId", userId)
				.put("comment", s(p, "message")).put("attachList", keepAttachments(p.opt("attachList")))
				.put("createTime", now()).put("clientType", s(p, "clientType")).put("seen", s(t, "userId").equals(userId)));
		return ok().put("point", String.valueOf(earn(userId, "SaveThemeComment")));
	}

	private static JSONObject saveThemeFavorite(JSONObject p) throws Exception {
		if (!users.containsKey(s(p, "userId"))) {
			return fail(1, "请先登录");
		}
		if (topic(s(p, "themeId")) == null) {
			return fail(3, "主题不存在");
		}
		favorites.add(s(p, "userId") + "/" + s(p, "themeId"));
		return ok();
	}

	private static JSONObject shareTheme(JSONObject p) throws Exception {
		JSONObject t = topic(s(p, "themeId"));
		if (t == null) {
			return fail(3, "主题不存在");
		}
		t.put("shareCount", t.getInt("shareCount") + 1);
		return ok().put("point", earn(s(p, "userId"), "ShareTheme"));
	}

	/** type STORE removes a favourite; any other type deletes the user's own topic. */
	private static JSONObject deleteTheme(JSONObject p) throws Exception {
		String key = s(p, "userId") + "/" + s(p, "themeId");
		if (s(p, "type").equals("STORE")) {
			if (!favorites.remove(key)) {
				return fail(3, "没有收藏该主题");
			}
			return ok();
		}
		JSONObject t = topic(s(p, "themeId"));
		if (t == null || !s(t, "userId").equals(s(p, "userId"))) {
			return fail(4, "只能删除自己的主题");
		}
		topics.remove(t);
		for (Iterator<String> it = favorites.iterator(); it.hasNext();) {
			if (it.next().endsWith("/" + s(p, "themeId"))) {
				it.remove();
			}
		}
		return ok();
	}

	/** The topic's page, which the detail WebView loads from its "url". */
	private static String topicPage(String themeId) throws Exception {
		JSONObject t = topic(themeId);
		if (t == null) {
			return null;
		}
		JSONObject d = t.getJSONObject("data");
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		b.append(esc(listSubject(s(t, "kind"), d))).append("</title></head><body><h3>").append(esc(listSubject(s(t, "kind"), d)))
				.append("</h3><p>").append(esc(nick(s(t, "userId")))).append(" ").append(s(t, "createTime")).append("</p><p>")
				.append(esc(s(d, "message")).replace("[br/]", "<br/>").replace("\n", "<br/>")).append("</p>");
		JSONArray a = d.getJSONArray("attachList");
		for (int i = 0; i < a.length(); i++) {
			b.append("<img src=\"").append(s(a.getJSONObject(i), "filepath")).append("\" width=\"100%\"/>");
		}
		return b.append("</body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------------------------------
	// Staff data and computed reports

	private static JSONObject getVersion() throws Exception {
		return ok().put("list", new JSONArray().put(new JSONObject().put("title", staff("version.name"))
				.put("content", staff("version.url")).put("remark", staff("version.remark"))));
	}

	/** option.<forum>=ids; option.<forum>.<id>=name|optId:label,optId:label */
	private static JSONObject getOption(JSONObject p) throws Exception {
		String forum = s(p, "category");
		JSONArray list = new JSONArray();
		for (String id : staff("option." + forum).split(",")) {
			String def = staff("option." + forum + "." + id.trim());
			if (def.length() == 0) {
				continue;
			}
			String[] nl = def.split("\\|", 2);
			JSONArray opts = new JSONArray();
			for (String o : (nl.length > 1 ? nl[1] : "").split(",")) {
				String[] kv = o.split(":", 2);
				if (kv.length == 2) {
					opts.put(new JSONObject().put("id", kv[0].trim()).put("data", kv[1].trim()));
				}
			}
			list.put(new JSONObject().put("optionId", Integer.parseInt(id.trim())).put("optionName", nl[0]).put("optionList", opts));
		}
		return ok().put("list", list);
	}

	private static Set<String> adFiles() {
		Set<String> out = new LinkedHashSet<String>();
		for (String k : staff.stringPropertyNames()) {
			if (k.startsWith("ad.")) {
				for (String ad : staff(k).split(";")) {
					String[] f = ad.split("\\|");
					if (f.length >= 2) {
						out.add(f[1].trim());
					}
				}
			}
		}
		return out;
	}

	/** ad.<typeid>=<title/click URL>|<image file in stubs/server>;... */
	private static JSONObject getAdvertising(JSONObject p) throws Exception {
		String type = s(p, "typeid");
		JSONArray list = new JSONArray();
		String[] ads = staff("ad." + type).split(";");
		for (int i = 0; i < ads.length; i++) {
			String[] f = ads[i].split("\\|");
			if (f.length < 2) {
				continue;
			}
			File img = new File(dataDir, f[1].trim());
			list.put(new JSONObject().put("id", type + "-" + (i + 1)).put("type", type).put("title", f[0].trim())
					.put("content", HOST + "/ad/" + f[1].trim()).put("issuer", staff("ad.issuer"))
					.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(img.lastModified()))));
		}
		return ok().put("list", list);
	}

	/** qiye.<city>=<id>:<name>,... (city without 市). */
	private static JSONObject getDictionaryQiye(JSONObject p) throws Exception {
		JSONArray list = new JSONArray();
		for (String e : staff("qiye." + s(p, "category").replace("市", "").trim()).split(",")) {
			String[] kv = e.split(":", 2);
			if (kv.length == 2) {
				list.put(new JSONObject().put("id", kv[0].trim()).put("data", kv[1].trim()));
			}
		}
		return ok().put("list", list);
	}

	/**
	 * Counted from the stored (published) stations: sum_dz_* = number of stations, sum_dzzj_* =
	 * their summed scale (entered in kW) in GW, the unit of the goal; per type by pvtype id (stats.types names ids 1..n); sum_gx_gy / sum_gx_cg
	 * = supply (12) / purchase (13) posts; sum_wt_areas = summed rooftop acreage; *_goal from the
	 * staff data.
	 */
	private static JSONObject getSumReport() throws Exception {
		String[] types = staff("stats.types").split(",");
		int[] n = new int[types.length];
		double[] cap = new double[types.length];
		int all = 0, supply = 0, buy = 0;
		double allCap = 0, roof = 0;
		for (JSONObject t : topics) {
			if (s(t, "isedit").equals("1")) {
				continue;
			}
			JSONObject d = t.getJSONObject("data");
			if (s(t, "kind").equals("SaveSolarPowerStation")) {
				all++;
				allCap += num(s(d, "scale"));
				Set<String> ids = tokens(s(d, "pvtype"));
				for (int i = 0; i < types.length; i++) {
					if (ids.contains(String.valueOf(i + 1))) {
						n[i]++;
						cap[i] += num(s(d, "scale"));
					}
				}
			} else if (s(t, "kind").equals("SaveDemand")) {
				supply += s(t, "typeid").equals("12") ? 1 : 0;
				buy += s(t, "typeid").equals("13") ? 1 : 0;
			} else if (s(t, "kind").equals("SaveIntention")) {
				roof += num(s(d, "acreage"));
			}
		}
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("id", "sum_dz_ch").put("data", String.valueOf(all)));
		list.put(new JSONObject().put("id", "sum_dzzj_ch").put("data", gw(allCap)));
		for (int i = 0; i < types.length; i++) {
			list.put(new JSONObject().put("id", "sum_dz_ch_" + types[i].trim()).put("data", String.valueOf(n[i])));
			list.put(new JSONObject().put("id", "sum_dzzj_ch_" + types[i].trim()).put("data", gw(cap[i])));
		}
		list.put(new JSONObject().put("id", "sum_dz_goal").put("data", staff("stats.goal.count")));
		list.put(new JSONObject().put("id", "sum_dzzj_goal").put("data", staff("stats.goal.capacity")));
		list.put(new JSONObject().put("id", "sum_gx_gy").put("data", String.valueOf(supply)));
		list.put(new JSONObject().put("id", "sum_gx_cg").put("data", String.valueOf(buy)));
		list.put(new JSONObject().put("id", "sum_wt_areas").put("data", fmt(roof)));
		return ok().put("list", list);
	}

	/**
	 * The yield model (util/SolarebCalculate's figures where it has them):
	 * - capacity W: categories 31/32/33 send square in MW (x 1e6); the old categories send an area:
	 *   1 roof flat 80 W/m2, 2 roof tilted 120 W/m2, 3 ground flat 80 W/m2, 4 ground slope 120 W/m2,
	 *   5 agriculture 20000 W/mu;
	 * - yearly output kWh = (int)(W x yearsunhours x 0.8 / 1000) (area irradiation, performance
	 *   ratio 0.8); daily = rint(yearly / 365); CO2 t = 0.77 x kWh / 1000;
	 * - price per kWh in year y: base + provincial (kww, for "years") + city (citys, cityyears)
	 *   + national (countrys, countryears; not for 31, whose benchmark price holds it); base =
	 *   benchmarkprice for 31, for 32 selfRatio x userPrice + (1 - selfRatio) x desulfurizationprice,
	 *   else desulfurizationprice;
	 * - yearly profit = year-1 output x price (10k yuan); income25 = sum over 25 years;
	 *   investment = W x (groundprice for 31/3/4, else distributedprice; 元/W) less kwe (元/W);
	 *   payback = (int)(investment / yearly profit) + 1; agriculture income = mu x 1 (10k yuan).
	 * Per-area data: calc.area.<areaCode>=name|yearsunhours|daysunhours|bestangle|benchmarkprice|
	 * desulfurizationprice|countrys|countryears|kww|years|citys|cityyears|kwe.
	 */
	private static JSONObject getPowerCalculate(JSONObject p) throws Exception {
		String cat = s(p, "category"), code = s(p, "areaCode");
		String[] a = staff("calc.area." + code).split("\\|");
		if (code.length() == 0 || a.length < 13) {
			return fail(2, "暂无该地区的光照数据");
		}
		double square = num(s(p, "square"));
		if (square <= 0) {
			return fail(3, "装机规模无效");
		}
		double w;
		switch (cat) {
		case "1": case "3": w = square * 80; break;
		case "2": case "4": w = square * 120; break;
		case "5": w = square * 20000; break;
		default: w = square * 1e6; break;
		}
		double yearSun = num(a[1]), bench = num(a[4]), desulf = num(a[5]), countrys = num(a[6]), kww = num(a[8]), citys = num(a[10]),
				kwe = num(a[12]);
		int countryears = (int) num(a[7]), years = (int) num(a[9]), cityyears = (int) num(a[11]);
		double ratio = num(s(p, "selfRatio"));
		ratio = ratio > 1 ? ratio / 100 : ratio;
		double base = cat.equals("31") ? bench : cat.equals("32") ? ratio * num(s(p, "userPrice")) + (1 - ratio) * desulf : desulf;
		int year = (int) (w * yearSun * 0.8 / 1000);
		double profit1 = 0, income25 = 0;
		for (int y = 1; y <= 25; y++) {
			double price = base + (y <= years ? kww : 0) + (y <= cityyears ? citys : 0) + (!cat.equals("31") && y <= countryears ? countrys : 0);
			income25 += year * price / 10000;
			if (y == 1) {
				profit1 = year * price / 10000;
			}
		}
		boolean ground = cat.equals("31") || cat.equals("3") || cat.equals("4");
		double invest = w * (num(staff(ground ? "calc.groundprice" : "calc.distributedprice")) - kwe) / 10000;
		JSONObject r = ok();
		r.put("investmentAmount", fmt(invest)).put("yearPowerOutput", String.valueOf(year))
				.put("dayPowerOutput", String.valueOf((int) Math.rint(year / 365.0))).put("yearPowerProfit", fmt(profit1))
				.put("paybackPeriod", profit1 > 0 ? String.valueOf((int) (Double.parseDouble(fmt(invest)) / Double.parseDouble(fmt(profit1))) + 1) : "")
				.put("carbonSink", fmt(0.77 * year * 0.001)).put("totalCapacity", fmt(w / 1000)).put("income25", fmt(income25))
				.put("incomeYearOfAgro", cat.equals("5") ? fmt(square * 10000 / 10000) : "0").put("area", a[0].trim())
				.put("category", cat).put("countrys", a[6].trim()).put("countryears", a[7].trim()).put("kww", a[8].trim())
				.put("years", a[9].trim()).put("citys", a[10].trim()).put("cityyears", a[11].trim()).put("kwe", a[12].trim())
				.put("bestangle", a[3].trim()).put("yearsunhours", a[1].trim()).put("daysunhours", a[2].trim())
				.put("maxdaysunhours", fmt(yearSun / 365)).put("groundprice", staff("calc.groundprice"))
				.put("distributedprice", staff("calc.distributedprice")).put("benchmarkprice", a[4].trim()).put("square", s(p, "square"))
				.put("desulfurizationprice", a[5].trim());
		return r;
	}
}
