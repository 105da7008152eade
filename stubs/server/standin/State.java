// Part of the stand-in server (see StandInServer): the in-memory state that the app's requests fill.
// Plain maps behind synchronized methods; ids come from counters. Later areas add their own maps here.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class State {

	/** A user account. Phone accounts have phone + password; SNS accounts have entries in sns. */
	public static class User {
		public long uid;
		public String phone;
		public String password;
		public String nick;
		public boolean gender = true;
		public String prov, city, area, desc, picUrl;
		/** platform (0 Weibo, 1 QQ, 3 WeChat) -> openid */
		public final Map<Integer, String> sns = new HashMap<Integer, String>();
		/** platform -> account nick shown for the binding */
		public final Map<Integer, String> snsNick = new HashMap<Integer, String>();
		public long created = System.currentTimeMillis();
	}

	private long nextUid = 10001;
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<Long, String> tokenOfUser = new HashMap<Long, String>();
	/** "phone:type" -> code sent by SMS */
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** WeChat openid -> access token handed out by sns/auth */
	private final Map<String, String> wxTokens = new HashMap<String, String>();

	/** Stock data from the data file: code -> object (name, quote fields, bars, intraday). */
	public final Map<String, JsonObject> stocks = new LinkedHashMap<String, JsonObject>();

	public void loadStocks(String path) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
			JsonObject s = e.getAsJsonObject();
			stocks.put(s.get("code").getAsString(), s);
		}
	}

	// ---- users ----

	public synchronized User createUser(String nick) {
		User u = new User();
		u.uid = nextUid++;
		u.nick = nick;
		users.put(u.uid, u);
		return u;
	}

	public synchronized User user(long uid) {
		return users.get(uid);
	}

	public synchronized User userByPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByNick(String nick) {
		for (User u : users.values()) {
			if (nick != null && nick.equals(u.nick)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userBySns(int platform, String openid) {
		for (User u : users.values()) {
			if (openid != null && openid.equals(u.sns.get(platform))) {
				return u;
			}
		}
		return null;
	}

	// ---- login tokens: one live token per user, a new login replaces the old one ----

	public synchronized String newToken(long uid) {
		String old = tokenOfUser.remove(uid);
		if (old != null) {
			tokens.remove(old);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, uid);
		tokenOfUser.put(uid, token);
		return token;
	}

	public synchronized Long uidForToken(String token) {
		return tokens.get(token);
	}

	public synchronized void dropToken(long uid) {
		String old = tokenOfUser.remove(uid);
		if (old != null) {
			tokens.remove(old);
		}
	}

	// ---- SMS codes ----

	public synchronized void putSmsCode(String phone, int type, String code) {
		smsCodes.put(phone + ":" + type, code);
	}

	public synchronized String smsCode(String phone, int type) {
		return smsCodes.get(phone + ":" + type);
	}

	public synchronized void dropSmsCode(String phone, int type) {
		smsCodes.remove(phone + ":" + type);
	}

	// ---- WeChat tokens ----

	public synchronized void putWxToken(String openid, String token) {
		wxTokens.put(openid, token);
	}

	public synchronized String wxToken(String openid) {
		return wxTokens.get(openid);
	}

	// ---- follows: uid -> the users that uid follows (read by articles, profiles, people lists) ----

	private final Map<Long, java.util.Set<Long>> follows = new HashMap<Long, java.util.Set<Long>>();

	/** uid starts following fuid; false when it already did or fuid is uid. */
	public synchronized boolean follow(long uid, long fuid) {
		if (uid == fuid) {
			return false;
		}
		java.util.Set<Long> set = follows.get(uid);
		if (set == null) {
			set = new java.util.LinkedHashSet<Long>();
			follows.put(uid, set);
		}
		return set.add(fuid);
	}

	public synchronized boolean unfollow(long uid, long fuid) {
		java.util.Set<Long> set = follows.get(uid);
		return set != null && set.remove(fuid);
	}

	/** The relation status the app shows: -1 uid does not follow fuid, 1 follows, 2 both follow each other. */
	public synchronized int followStatus(long uid, long fuid) {
		if (!following(uid).contains(fuid)) {
			return -1;
		}
		return following(fuid).contains(uid) ? 2 : 1;
	}

	/** The users uid follows, in the order followed. */
	public synchronized java.util.List<Long> following(long uid) {
		java.util.Set<Long> set = follows.get(uid);
		return set == null ? new java.util.ArrayList<Long>() : new java.util.ArrayList<Long>(set);
	}

	/** The users that follow uid. */
	public synchronized java.util.List<Long> fans(long uid) {
		java.util.List<Long> out = new java.util.ArrayList<Long>();
		for (Map.Entry<Long, java.util.Set<Long>> e : follows.entrySet()) {
			if (e.getValue().contains(uid)) {
				out.add(e.getKey());
			}
		}
		return out;
	}
}
