// Part of the stand-in server (see StandInServer): private messages, user search, the uid of a nick, the
// follow and fan lists (from Game's follows), the user's chance topics for MQTT, and the pushes the app's
// PushService reads (type 7 new private message, -1 watch list changed, -2 chance topic changed). It also
// watches the broker's subscriptions, so that a caller can tell which topics the app's push service holds.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import standin.State.User;
import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Messages {

	/** The topic of a user's own pushes: private messages and the changes of its watch list and chance topics. */
	public static final String USER_TOPIC = "/user/privatemsg/";

	/** State hands out uids from this one upward and never removes a user. */
	private static final long FIRST_UID = 10001;

	/** One private message. hiddenFor: the users who deleted the conversation since it was sent. */
	static class Msg {
		String uuid;
		long sUid, dUid, time;
		String content;
		boolean read;
		final Set<Long> hiddenFor = new HashSet<Long>();

		boolean between(long a, long b) {
			return sUid == a && dUid == b || sUid == b && dUid == a;
		}

		long other(long me) {
			return sUid == me ? dUid : sUid;
		}
	}

	/** The area's state on one server. */
	static class AreaState {
		final List<Msg> messages = new ArrayList<Msg>();
		long lastTime;
		/** uid -> the chance topic strings the user's push service subscribes (myMD5List) */
		final Map<Long, Set<String>> chanceTopics = new HashMap<Long, Set<String>>();
		/** MQTT client id -> the topics it is subscribed to */
		final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();

		/** A message time later than every earlier one, so "newer than time" never misses a message. */
		long nextTime() {
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			return lastTime;
		}

		/** The messages between me and other that me has not deleted, oldest first. */
		List<Msg> talk(long me, long other) {
			List<Msg> out = new ArrayList<Msg>();
			for (Msg m : messages) {
				if (m.between(me, other) && !m.hiddenFor.contains(me)) {
					out.add(m);
				}
			}
			return out;
		}
	}

	private static final Map<StandInServer, AreaState> STATES = Collections
			.synchronizedMap(new WeakHashMap<StandInServer, AreaState>());

	static AreaState state(StandInServer s) {
		synchronized (STATES) {
			AreaState a = STATES.get(s);
			if (a == null) {
				a = new AreaState();
				STATES.put(s, a);
			}
			return a;
		}
	}

	public static void register(final StandInServer s) {
		final State st = s.state;
		final AreaState area = state(s);

		// limit, fType (0 newer than time, 1 older than time / newest page), time -> conversations, newest first
		s.routes.put("/mobile/msg/getMyMsgList", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				int limit = req.intParam("limit", 10);
				int fType = req.intParam("fType", 1);
				long time = req.longParam("time", 0);
				JsonArray data = new JsonArray();
				synchronized (area) {
					// the latest message of each conversation, newest conversation first
					Map<Long, Msg> last = new LinkedHashMap<Long, Msg>();
					for (int i = area.messages.size() - 1; i >= 0; i--) {
						Msg m = area.messages.get(i);
						if ((m.sUid == me || m.dUid == me) && !m.hiddenFor.contains(me) && !last.containsKey(m.other(me))) {
							last.put(m.other(me), m);
						}
					}
					for (Msg m : last.values()) {
						boolean wanted = fType == 0 ? m.time > time : time <= 0 || m.time < time;
						if (wanted && data.size() < limit) {
							JsonObject o = message(st, m);
							int unread = 0;
							for (Msg t : area.talk(me, m.other(me))) {
								if (t.dUid == me && !t.read) {
									unread++;
								}
							}
							o.addProperty("isCompany", false);
							o.addProperty("unreadSize", unread);
							data.add(o);
						}
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("serverCurrTime", System.currentTimeMillis());
				o.add("data", data);
				return o;
			}
		});

		// duid, fType (0 newer than time, 1 older than time / latest page), time, limit -> messages, oldest first;
		// the other user's messages count as read from now on
		s.routes.put("/mobile/msg/getTalkMessage", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				long other = req.longParam("duid", -1);
				int limit = req.intParam("limit", 25);
				int fType = req.intParam("fType", 1);
				long time = req.longParam("time", 0);
				if (st.user(other) == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				JsonArray data = new JsonArray();
				synchronized (area) {
					List<Msg> talk = area.talk(me, other);
					List<Msg> page = new ArrayList<Msg>();
					for (Msg m : talk) {
						if (fType == 0 ? m.time > time : time <= 0 || m.time < time) {
							page.add(m);
						}
						if (m.dUid == me) {
							m.read = true;
						}
					}
					if (fType != 0 && page.size() > limit) {
						page = page.subList(page.size() - limit, page.size());
					}
					for (Msg m : page) {
						JsonObject o = message(st, m);
						o.addProperty("unreadSize", 0);
						data.add(o);
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("isCompany", false);
				o.add("data", data);
				return o;
			}
		});

		// content, duid -> time, uuid; pushes type 7 to the receiver
		s.routes.put("/mobile/msg/sendTalkMsgByme", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				long other = req.longParam("duid", -1);
				String content = req.param("content");
				User sender = st.user(me);
				if (st.user(other) == null || other == me) {
					return StandInServer.reply(1, "用户不存在");
				}
				if (content == null || content.trim().isEmpty()) {
					return StandInServer.reply(1, "内容不能为空");
				}
				Msg m = new Msg();
				synchronized (area) {
					m.uuid = UUID.randomUUID().toString().replace("-", "");
					m.sUid = me;
					m.dUid = other;
					m.content = content;
					m.time = area.nextTime();
					area.messages.add(m);
				}
				JsonObject push = new JsonObject();
				push.addProperty("type", 7);
				push.addProperty("uid", me);
				push.addProperty("nick", sender.nick);
				push.addProperty("headImg", pic(sender));
				push.addProperty("content", content);
				push.addProperty("time", m.time);
				push.addProperty("isCompany", 0);
				s.publish(USER_TOPIC + other, push);
				JsonObject o = StandInServer.reply(2, "发送成功");
				o.addProperty("time", m.time);
				o.addProperty("uuid", m.uuid);
				return o;
			}
		});

		// duid -> the conversation leaves the caller's list (the other user keeps it)
		s.routes.put("/mobile/msg/delTalkMsg", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				long other = req.longParam("duid", -1);
				int n = 0;
				synchronized (area) {
					for (Msg m : area.talk(me, other)) {
						m.hiddenFor.add(me);
						n++;
					}
				}
				return n == 0 ? StandInServer.reply(1, "对话不存在") : StandInServer.reply(2, "删除成功");
			}
		});

		// q, type (2 = users) -> users whose nick holds q; the app sends no page, so all come at once
		s.routes.put("/mobile/search", new Handler() {
			public Object handle(Request req) {
				String q = req.param("q");
				if (q == null || q.trim().isEmpty()) {
					return StandInServer.reply(1, "请输入搜索内容");
				}
				if (req.intParam("type", 2) != 2) {
					return StandInServer.reply(1, "不支持的搜索类型");
				}
				String key = q.trim().toLowerCase();
				JsonArray data = new JsonArray();
				User u;
				for (long uid = FIRST_UID; (u = st.user(uid)) != null; uid++) {
					synchronized (st) {
						if (u.nick != null && u.nick.toLowerCase().contains(key)) {
							JsonObject o = new JsonObject();
							o.addProperty("uid", u.uid);
							o.addProperty("nick", u.nick);
							o.addProperty("faceUrl", u.picUrl);
							o.addProperty("desc", u.desc);
							data.add(o);
						}
					}
				}
				JsonObject o = StandInServer.reply(2, data.size() == 0 ? "没有找到相关用户" : "搜索成功");
				o.addProperty("hasNext", false);
				o.add("data", data);
				return o;
			}
		});

		// nick -> uid
		s.routes.put("/mobile/user/getUserIdByNick", new Handler() {
			public Object handle(Request req) {
				User u = st.userByNick(req.param("nick"));
				if (u == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("uid", u.uid);
				return o;
			}
		});

		// uid (whose list), type (1 whom uid follows -> data.focus, 2 uid's fans -> data.fans); each user's
		// status is the caller's relation to it: -1 the caller does not follow it, 1 follows, 2 both follow
		s.routes.put("/mobile/user/followers", new Handler() {
			public Object handle(Request req) {
				long uid = req.longParam("uid", -1);
				int type = req.intParam("type", 0);
				Long me = req.currentUid();
				Game g = Game.of(s);
				if (st.user(uid) == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				if (type != 1 && type != 2) {
					return StandInServer.reply(1, "关系类型错误");
				}
				JsonArray list = new JsonArray();
				for (long other : type == 1 ? g.following(uid) : g.followers(uid)) {
					User u = st.user(other);
					JsonObject o = new JsonObject();
					o.addProperty("uid", u.uid);
					o.addProperty("nick", u.nick);
					o.addProperty("faceUrl", u.picUrl);
					o.addProperty("desc", u.desc);
					boolean follows = me != null && g.isFollowing(me, other);
					o.addProperty("status", !follows ? -1 : g.isFollowing(other, me) ? 2 : 1);
					list.add(o);
				}
				JsonObject data = new JsonObject();
				data.add(type == 1 ? "focus" : "fans", list);
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.add("data", data);
				return o;
			}
		});

		// -> the chance topic strings of the caller (each is subscribed as /user/stockchance/<string>)
		s.routes.put("/topic/mobile/myMD5List", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				JsonArray list = new JsonArray();
				synchronized (area) {
					Set<String> topics = area.chanceTopics.get(me);
					if (topics != null) {
						for (String t : topics) {
							list.add(t);
						}
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.add("list", list);
				return o;
			}
		});

		s.addInterceptHandler(new AbstractInterceptHandler() {
			public String getID() {
				return "standin-messages";
			}

			public void onSubscribe(InterceptSubscribeMessage msg) {
				synchronized (area) {
					Set<String> topics = area.subscriptions.get(msg.getClientID());
					if (topics == null) {
						topics = new HashSet<String>();
						area.subscriptions.put(msg.getClientID(), topics);
					}
					topics.add(msg.getTopicFilter());
				}
			}

			public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
				synchronized (area) {
					Set<String> topics = area.subscriptions.get(msg.getClientID());
					if (topics != null) {
						topics.remove(msg.getTopicFilter());
					}
				}
			}

			public void onSessionLoopError(Throwable error) {
			}
		});
	}

	/**
	 * For the watch-list paths: a stock was added to (added) or dropped from uid's watch list. Publishes type -1
	 * (code, status 1 = subscribe /company/privatemsg/<code>, -1 = unsubscribe) on the user's own topic.
	 */
	public static void pushWatchListChanged(StandInServer s, long uid, String code, boolean added) {
		JsonObject push = new JsonObject();
		push.addProperty("type", -1);
		push.addProperty("code", code);
		push.addProperty("status", added ? 1 : -1);
		s.publish(USER_TOPIC + uid, push);
	}

	/**
	 * For the chance-topic paths: uid now follows (added) or no longer follows the chance topic string topic.
	 * Keeps it in the list /topic/mobile/myMD5List answers and publishes type -2 (code, status 1 = subscribe
	 * /user/stockchance/<topic>, 2 = unsubscribe) on the user's own topic.
	 */
	public static void pushChanceTopicChanged(StandInServer s, long uid, String topic, boolean added) {
		AreaState area = state(s);
		synchronized (area) {
			Set<String> topics = area.chanceTopics.get(uid);
			if (topics == null) {
				topics = new LinkedHashSet<String>();
				area.chanceTopics.put(uid, topics);
			}
			if (added) {
				topics.add(topic);
			} else {
				topics.remove(topic);
			}
		}
		JsonObject push = new JsonObject();
		push.addProperty("type", -2);
		push.addProperty("code", topic);
		push.addProperty("status", added ? 1 : 2);
		s.publish(USER_TOPIC + uid, push);
	}

	/** Whether some MQTT client of the broker is subscribed to topic now. */
	public static boolean isSubscribed(StandInServer s, String topic) {
		AreaState area = state(s);
		synchronized (area) {
			for (Set<String> topics : area.subscriptions.values()) {
				if (topics.contains(topic)) {
					return true;
				}
			}
			return false;
		}
	}

	/** A message as the app reads it: both sides with nick and picture, time, uuid and content. */
	private static JsonObject message(State st, Msg m) {
		User s = st.user(m.sUid);
		User d = st.user(m.dUid);
		JsonObject o = new JsonObject();
		o.addProperty("uuid", m.uuid);
		o.addProperty("sUid", m.sUid);
		o.addProperty("sNick", s.nick);
		o.addProperty("sUserPicSrc", pic(s));
		o.addProperty("dUid", m.dUid);
		o.addProperty("dNick", d.nick);
		o.addProperty("dUserPicSrc", pic(d));
		o.addProperty("time", m.time);
		o.addProperty("content", m.content);
		return o;
	}

	/** The user's picture URL; "" (the app's default face) when there is none. */
	private static String pic(User u) {
		return u.picUrl == null ? "" : u.picUrl;
	}
}
