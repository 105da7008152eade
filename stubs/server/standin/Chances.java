// Part of the stand-in server (see StandInServer): the chance feed and topics, computed from the article store.
//
// A chance is an article tied to a stock or a topic: one published with the tag "code:name" of a stock in the
// data file (sgType 1, shown with the stock's quote) or with a topic tag (sgType 3, a post in that topic; a topic
// is any other tag but a player's "<nick>的投资"). The square lists every chance, newest first; "my chances" are
// those of the caller's watch-list stocks and of the topics the caller follows. A topic gathers the articles
// tagged with it: its host is the author of its first article, whose text is also the topic's description; its
// logo is the newest picture posted in it; its essence the articles that someone liked. Following a topic makes
// it one of the caller's chance topics (kept by Messages and served by /topic/mobile/myMD5List; the string is
// the MD5 of the topic's name). Publishing a chance pushes MQTT type 10 on the stock's topic
// (/company/privatemsg/<code>) or the topic's (/user/stockchance/<md5>), which the push service of every user
// concerned holds through its watch list and chance topics.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import standin.Articles.Article;
import standin.Articles.Comment;
import standin.State.User;
import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Chances {

	public static final String STOCK_TOPIC = "/company/privatemsg/";
	public static final String CHANCE_TOPIC = "/user/stockchance/";
	/** State hands out uids from this one upward and never removes a user. */
	private static final long FIRST_UID = 10001;

	private static final Map<StandInServer, Chances> AREAS = Collections
			.synchronizedMap(new WeakHashMap<StandInServer, Chances>());

	private final StandInServer s;
	private final State st;
	private final Articles store;
	/** chance topic string (MD5 of the name) -> topic name */
	private final Map<String, String> names = new HashMap<String, String>();
	/** topic name -> how often its page was shown */
	private final Map<String, Long> views = new HashMap<String, Long>();

	private Chances(StandInServer s) {
		this.s = s;
		this.st = s.state;
		this.store = Articles.of(s);
	}

	public static Chances of(StandInServer s) {
		synchronized (AREAS) {
			Chances c = AREAS.get(s);
			if (c == null) {
				c = new Chances(s);
				AREAS.put(s, c);
			}
			return c;
		}
	}

	// ---- chances and topics ----

	/** The stock code of a "code:name" tag (or a bare code) of a stock in the data file, else null. */
	private String stockCode(String tag) {
		String code = tag.contains(":") ? tag.substring(0, tag.indexOf(':')) : tag;
		return st.stocks.containsKey(code) ? code : null;
	}

	private boolean isTopic(String tag) {
		return !tag.trim().isEmpty() && !"null:null".equals(tag) && stockCode(tag) == null && !tag.endsWith("的投资");
	}

	/** The stock a chance is about, or null. */
	private String stockOf(Article a) {
		for (String t : a.tags) {
			if (stockCode(t) != null) {
				return stockCode(t);
			}
		}
		return null;
	}

	private String stockTagOf(Article a) {
		for (String t : a.tags) {
			if (stockCode(t) != null) {
				return t;
			}
		}
		return null;
	}

	/** The topic an article is posted in, or null. */
	private String topicOf(Article a) {
		for (String t : a.tags) {
			if (isTopic(t)) {
				return t;
			}
		}
		return null;
	}

	/** Every live article, newest first. */
	private List<Article> all() {
		List<Long> uids = new ArrayList<Long>();
		for (long uid = FIRST_UID; st.user(uid) != null; uid++) {
			uids.add(uid);
		}
		return store.byUsers(uids);
	}

	/** The square: every chance, newest first. */
	private List<Article> square() {
		List<Article> out = new ArrayList<Article>();
		for (Article a : all()) {
			if (stockOf(a) != null || topicOf(a) != null) {
				out.add(a);
			}
		}
		return out;
	}

	/** The chances of the caller's watch-list stocks and followed topics, newest first. */
	private List<Article> mine(Request req, long me) throws Exception {
		Set<String> codes = new HashSet<String>();
		JsonObject held = (JsonObject) s.routes.get("/mobile/user/mystock/getOptional").handle(req);
		for (JsonElement e : held.getAsJsonArray("data")) {
			codes.add(e.getAsJsonObject().get("code").getAsString());
		}
		List<String> topics = followed(me);
		List<Article> out = new ArrayList<Article>();
		for (Article a : square()) {
			if (codes.contains(stockOf(a)) || topics.contains(topicOf(a))) {
				out.add(a);
			}
		}
		return out;
	}

	/** Topic name -> its articles, newest first; topics ordered by their newest article, newest first. */
	private Map<String, List<Article>> topics() {
		Map<String, List<Article>> out = new LinkedHashMap<String, List<Article>>();
		for (Article a : all()) {
			String t = topicOf(a);
			if (t != null) {
				if (!out.containsKey(t)) {
					out.put(t, new ArrayList<Article>());
				}
				out.get(t).add(a);
			}
		}
		return out;
	}

	/** The names of the topics uid follows, in the order followed. */
	private List<String> followed(long uid) {
		List<String> out = new ArrayList<String>();
		Messages.AreaState area = Messages.state(s);
		synchronized (area) {
			Set<String> codes = area.chanceTopics.get(uid);
			if (codes != null) {
				for (String code : codes) {
					if (names(code) != null) {
						out.add(names(code));
					}
				}
			}
		}
		return out;
	}

	private synchronized String names(String code) {
		return names.get(code);
	}

	private int followers(String topic) {
		String code = md5(topic);
		int n = 0;
		Messages.AreaState area = Messages.state(s);
		synchronized (area) {
			for (Set<String> codes : area.chanceTopics.values()) {
				if (codes.contains(code)) {
					n++;
				}
			}
		}
		return n;
	}

	/** The chance topic string of a topic; remembers the name it stands for. */
	private String topicCode(String topic) {
		String code = md5(topic);
		synchronized (this) {
			names.put(code, topic);
		}
		return code;
	}

	/** The chance topic string of a topic name: the hex MD5 of its UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String nick(long uid) {
		User u = st.user(uid);
		return u == null ? "" : u.nick;
	}

	private static String plain(String html) {
		return html == null ? "" : html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
	}

	private static boolean blank(String s) {
		return s == null || plain(s.replace("<br>", "")).isEmpty();
	}

	// ---- JSON in the forms the app reads ----

	/** One chance of a feed (keys under "el"). */
	private JsonObject chanceItem(Article a) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", a.uid);
		o.addProperty("uuid", a.uuid);
		o.addProperty("nick", nick(a.uid));
		o.addProperty("title", a.title);
		o.addProperty("summary", a.content);
		o.addProperty("time", a.time);
		o.addProperty("img", a.uimg);
		o.addProperty("kType", a.kLineType == null ? "d" : a.kLineType);
		o.addProperty("comment_counts", a.comments.size());
		String code = stockOf(a);
		if (code != null) {
			o.addProperty("from", 1);
			o.addProperty("topic", stockTagOf(a));
			o.addProperty("sgType", 1);
			o.addProperty("stockcode", code);
			o.addProperty("stockname", st.stocks.get(code).get("name").getAsString());
			putQuote(o, code);
		} else {
			o.addProperty("from", 2);
			o.addProperty("topic", topicOf(a));
			o.addProperty("sgType", 3);
		}
		JsonObject comment = new JsonObject();
		comment.add("cmtList", commentList(a));
		o.add("comment", comment);
		return o;
	}

	/** The newest three comments of a chance, in the chance comment form (cmtContent, rcomment). */
	private JsonArray commentList(Article a) {
		JsonArray arr = new JsonArray();
		for (Comment c : store.comments(a)) {
			if (arr.size() == 3) {
				break;
			}
			JsonObject o = store.commentItem(c);
			o.add("cmtContent", o.remove("content"));
			o.add("rcomment", o.remove("rcontent"));
			arr.add(o);
		}
		return arr;
	}

	/** state (0 trading, 1 suspended, 2 delisted) and, when trading, the price, change and change ratio. */
	private void putQuote(JsonObject o, String code) {
		JsonObject stock = code == null ? null : st.stocks.get(code);
		int state = stock == null ? 0 : stock.get("state").getAsInt();
		o.addProperty("state", state == -1 ? 2 : state);
		if (stock == null) {
			o.addProperty("c", "--");
			o.addProperty("zde", "--");
			o.addProperty("zdf", "--");
		} else if (state == 0) {
			double c = stock.get("c").getAsDouble();
			double zs = stock.get("zs").getAsDouble();
			String f = code.endsWith(".hk") ? "%.3f" : "%.2f";
			o.addProperty("c", String.format(Locale.US, f, c));
			o.addProperty("zde", String.format(Locale.US, f, c - zs));
			o.addProperty("zdf", String.format(Locale.US, "%.2f%%", zs == 0 ? 0 : (c - zs) / zs * 100));
		}
	}

	/** A topic row of /topic/mobile/index: the topic with its newest article. */
	private JsonObject topicRow(String name, List<Article> list) {
		Article latest = list.get(0);
		JsonObject o = new JsonObject();
		o.addProperty("li", logo(list));
		o.addProperty("ut", name);
		o.addProperty("lt", latest.time);
		o.addProperty("uuid", latest.uuid);
		o.addProperty("uid", latest.uid);
		o.addProperty("tt", latest.title);
		o.addProperty("sy", latest.content);
		return o;
	}

	/** A topic of the chance topic lists: identify, lead (its description) and img (its logo). */
	private JsonObject chanceTopic(String name, List<Article> list) {
		JsonObject o = new JsonObject();
		o.addProperty("identify", name);
		o.addProperty("lead", list == null ? null : plain(list.get(list.size() - 1).content));
		o.addProperty("img", list == null ? null : logo(list));
		return o;
	}

	/** The newest picture posted in the topic, or "". */
	private static String logo(List<Article> list) {
		for (Article a : list) {
			if (a.uimg != null) {
				return a.uimg;
			}
		}
		return "";
	}

	// ---- the paths ----

	public static void register(final StandInServer s) {
		final Chances area = of(s);
		final Articles store = area.store;

		// opt 1: limit, sizeTime, [ftype (0 newer / 1 older than time), time] -> el, stime, etime, hasNext, tabSize
		// opt 3: uuids -> one object per uuid: state, comment_counts, c, zde, zdf, cmtList
		s.routes.put("/mobile/stock/getSquareIndexChances", new Handler() {
			public Object handle(Request req) throws Exception {
				return area.feed(req, false);
			}
		});
		s.routes.put("/mobile/stock/getNewIndexChances", new Handler() {
			public Object handle(Request req) throws Exception {
				return area.feed(req, true);
			}
		});

		// opt 2, time = "<my chances' last update>,<square's last update>" -> size: the new counts in that order
		s.routes.put("/mobile/stock/getChanceCount", new Handler() {
			public Object handle(Request req) throws Exception {
				long me = req.requireUser();
				String[] times = req.param("time", "").split(",");
				if (times.length != 2) {
					return StandInServer.reply(1, "参数错误");
				}
				JsonArray size = new JsonArray();
				synchronized (store) {
					size.add(newer(area.mine(req, me), parse(times[0])));
					size.add(newer(area.square(), parse(times[1])));
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.add("size", size);
				return o;
			}
		});

		// content, puuid, optional uid (an account the caller may write as), stockcode (the chance's tag)
		s.routes.put("/mobile/microblog/addStockChanceComments", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				String content = req.param("content");
				long as = req.longParam("uid", me);
				String from = req.param("stockcode");
				synchronized (store) {
					Article a = store.get(req.param("puuid"));
					if (a == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					if (blank(content)) {
						return StandInServer.reply(1, "评论内容不能为空");
					}
					if (!store.accountsOf(me).contains(as)) {
						return StandInServer.reply(1, "不能以该用户身份发表评论");
					}
					store.comment(as, a, content, null, "null:null".equals(from) ? null : from);
				}
				return StandInServer.reply(2, "评论成功");
			}
		});

		// A chance published on a stock or a topic is pushed (type 10) to the users whose watch list or chance
		// topics hold it.
		final Handler publish = s.routes.get("/mobile/microblog/publish");
		s.routes.put("/mobile/microblog/publish", new Handler() {
			public Object handle(Request req) throws Exception {
				JsonObject reply = (JsonObject) publish.handle(req);
				if (reply.get("state").getAsInt() == 2) {
					area.pushNewChance(store.get(reply.get("uuid").getAsString()));
				}
				return reply;
			}
		});

		// type (1 latest, 2 hot), ftype (0 newer, 1 older; "null" first page), optional sortby, limit
		// -> start, end, hasNext, data: li, ut, lt, uuid, uid, tt, sy. Latest pages by the time of each topic's
		// newest article; hot ranks topics by followers, then articles, and pages by the rank.
		s.routes.put("/topic/mobile/index", new Handler() {
			public Object handle(Request req) {
				int type = req.intParam("type", 1);
				int ftype = req.intParam("ftype", -1);
				long sortby = req.longParam("sortby", -1);
				int limit = req.intParam("limit", 10);
				JsonArray data = new JsonArray();
				long start = 0, end = 0;
				boolean hasNext = false;
				synchronized (store) {
					List<Map.Entry<String, List<Article>>> topics = new ArrayList<Map.Entry<String, List<Article>>>(
							area.topics().entrySet());
					if (type == 2) {
						final Map<String, Integer> fans = new HashMap<String, Integer>();
						for (Map.Entry<String, List<Article>> t : topics) {
							fans.put(t.getKey(), area.followers(t.getKey()));
						}
						Collections.sort(topics, new Comparator<Map.Entry<String, List<Article>>>() {
							public int compare(Map.Entry<String, List<Article>> x, Map.Entry<String, List<Article>> y) {
								int c = fans.get(y.getKey()) - fans.get(x.getKey());
								return c != 0 ? c : y.getValue().size() - x.getValue().size();
							}
						});
						// a ranking has nothing "newer": a refresh gets no rows
						int from = ftype == 1 && sortby > 0 ? (int) sortby : 0;
						int to = ftype == 0 ? from : Math.min(topics.size(), from + limit);
						for (int i = from; i < to; i++) {
							data.add(area.topicRow(topics.get(i).getKey(), topics.get(i).getValue()));
						}
						start = from;
						end = Math.max(from, to);
						hasNext = end < topics.size();
					} else {
						for (Map.Entry<String, List<Article>> t : topics) {
							long lt = t.getValue().get(0).time;
							boolean wanted = ftype == 1 ? lt < sortby : ftype == 0 && sortby > 0 ? lt > sortby : true;
							if (wanted && data.size() < limit) {
								data.add(area.topicRow(t.getKey(), t.getValue()));
								start = start == 0 ? lt : start;
								end = lt;
							} else if (wanted) {
								hasNext = true;
							}
						}
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("start", start);
				o.addProperty("end", end);
				o.addProperty("hasNext", hasNext);
				o.add("data", data);
				return o;
			}
		});

		// identify -> t {ud, li, ld}, if (whether the caller follows it; left out for its host), rn, dn, fn, user {nm}
		s.routes.put("/topic/mobile/showDetail", new Handler() {
			public Object handle(Request req) {
				String name = req.param("identify");
				Long me = req.currentUid();
				JsonObject o = StandInServer.reply(2, "获取成功");
				synchronized (store) {
					List<Article> list = name == null ? null : area.topics().get(name);
					if (list == null) {
						return StandInServer.reply(1, "notExist");
					}
					Article first = list.get(list.size() - 1);
					long views;
					synchronized (area) {
						views = area.views.containsKey(name) ? area.views.get(name) + 1 : 1;
						area.views.put(name, views);
					}
					JsonObject t = new JsonObject();
					t.addProperty("ud", name);
					t.addProperty("li", logo(list));
					t.addProperty("ld", first.content);
					o.add("t", t);
					if (me != null && me != first.uid) {
						o.addProperty("if", area.followed(me).contains(name));
					}
					o.addProperty("rn", views);
					o.addProperty("dn", list.size());
					o.addProperty("fn", area.followers(name));
					JsonObject host = new JsonObject();
					host.addProperty("nm", area.nick(first.uid));
					o.add("user", host);
				}
				return o;
			}
		});

		// identify, status (1 follow, -1 drop) -> the topic becomes (or stops being) one of the caller's chance
		// topics; the change is pushed (type -2) so the app's push service subscribes it
		s.routes.put("/topic/mobile/isfocus", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				String name = req.param("identify");
				int status = req.intParam("status", 0);
				if (status != 1 && status != -1) {
					return StandInServer.reply(1, "参数错误");
				}
				synchronized (store) {
					if (name == null || !area.topics().containsKey(name)) {
						return StandInServer.reply(1, "话题不存在");
					}
				}
				String code = area.topicCode(name);
				if (area.followed(me).contains(name) != (status == 1)) {
					Messages.pushChanceTopicChanged(s, me, code, status == 1);
				}
				return StandInServer.reply(2, status == 1 ? "订阅成功" : "取消订阅成功");
			}
		});

		// limit, index (offset) -> list: the topics the caller follows, in the order followed
		s.routes.put("/topic/mobile/myTopicList", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					Map<String, List<Article>> topics = area.topics();
					List<String> mine = area.followed(me);
					return topicPage(req, mine, topics, area);
				}
			}
		});

		// limit, index (offset) -> list: the topics the caller does not follow, most followed first
		s.routes.put("/topic/mobile/recommendTopicList", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					Map<String, List<Article>> topics = area.topics();
					List<String> mine = area.followed(me);
					List<String> others = new ArrayList<String>();
					final Map<String, Integer> fans = new HashMap<String, Integer>();
					for (String name : topics.keySet()) {
						if (!mine.contains(name)) {
							others.add(name);
							fans.put(name, area.followers(name));
						}
					}
					Collections.sort(others, new Comparator<String>() {
						public int compare(String x, String y) {
							return fans.get(y) - fans.get(x);
						}
					});
					return topicPage(req, others, topics, area);
				}
			}
		});

		// The topic page's discussions: getArticleListByCompany with jh (0 all, 1 the essence: the articles someone
		// liked; only the topic page sends jh), companycode = the topic, startTime, endTime, limit -> data, stime,
		// etime. startTime -1 asks for the newest page and a startTime > 0 for the newer articles, whatever endTime
		// says (the topic page sends its last endTime with both); startTime 0 for the articles older than endTime.
		// Requests without jh (the stock and player pages) go on to the list the Company area serves.
		final Handler byTag = s.routes.get("/mobile/microblog/getArticleListByCompany");
		s.routes.put("/mobile/microblog/getArticleListByCompany", new Handler() {
			public Object handle(Request req) throws Exception {
				String tag = req.param("companycode");
				if (req.param("jh") == null && byTag != null) {
					return byTag.handle(req);
				}
				if (tag == null) {
					return StandInServer.reply(1, "参数错误");
				}
				long start = req.longParam("startTime", -1);
				long end = req.longParam("endTime", 0);
				int limit = req.intParam("limit", 10);
				boolean essence = req.intParam("jh", 0) == 1;
				JsonArray data = new JsonArray();
				long stime = 0, etime = 0;
				synchronized (store) {
					for (Article a : store.byTag(tag)) {
						boolean wanted = start != 0 ? start < 0 || a.time > start : end <= 0 || a.time < end;
						if (data.size() < limit && wanted && (!essence || !a.likes.isEmpty())) {
							data.add(store.listItem(a));
							stime = stime == 0 ? a.time : stime;
							etime = a.time;
						}
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.add("data", data);
				o.addProperty("stime", stime);
				o.addProperty("etime", etime);
				return o;
			}
		});
	}

	/** One page (limit, index) of a chance topic list. */
	private static JsonObject topicPage(Request req, List<String> names, Map<String, List<Article>> topics, Chances area) {
		int limit = req.intParam("limit", 10);
		int index = Math.max(0, req.intParam("index", 0));
		JsonArray list = new JsonArray();
		for (int i = index; i < names.size() && i < index + limit; i++) {
			list.add(area.chanceTopic(names.get(i), topics.get(names.get(i))));
		}
		JsonObject o = StandInServer.reply(2, "获取成功");
		o.add("list", list);
		return o;
	}

	/** The chance lists (opt 1) and the refresh of shown chances (opt 3) of the square or of my chances. */
	private Object feed(Request req, boolean mine) throws Exception {
		Long me = mine ? Long.valueOf(req.requireUser()) : req.currentUid();
		JsonObject o = StandInServer.reply(2, "获取成功");
		synchronized (store) {
			if (req.intParam("opt", 1) == 3) {
				for (String uuid : req.param("uuids", "").split(",")) {
					if (!uuid.trim().isEmpty()) {
						o.add(uuid, refreshItem(store.get(uuid)));
					}
				}
				return o;
			}
			List<Article> feed = mine ? mine(req, me) : square();
			int limit = req.intParam("limit", 10);
			boolean paged = req.param("time") != null;
			long time = req.longParam("time", 0);
			boolean older = req.intParam("ftype", 0) == 1;
			List<Article> page = new ArrayList<Article>();
			for (Article a : feed) {
				if (page.size() < limit && (!paged || (older ? a.time < time : a.time > time))) {
					page.add(a);
				}
			}
			JsonArray el = new JsonArray();
			for (Article a : page) {
				el.add(chanceItem(a));
			}
			long last = page.isEmpty() ? time : page.get(page.size() - 1).time;
			o.add("el", el);
			o.addProperty("stime", page.isEmpty() ? time : page.get(0).time);
			o.addProperty("etime", last);
			o.addProperty("hasNext", !page.isEmpty() && feed.get(feed.size() - 1).time < last);
			// the new chances of the other list since its last update
			if (req.param("sizeTime") != null) {
				List<Article> other = mine ? square() : me == null ? new ArrayList<Article>() : mine(req, me);
				o.addProperty("tabSize", newer(other, req.longParam("sizeTime", 0)));
			}
		}
		return o;
	}

	/** The figures opt 3 refreshes for one shown chance; a deleted one reads as without comments. */
	private JsonObject refreshItem(Article a) {
		JsonObject o = new JsonObject();
		putQuote(o, a == null ? null : stockOf(a));
		o.addProperty("comment_counts", a == null ? 0 : a.comments.size());
		o.add("cmtList", a == null ? new JsonArray() : commentList(a));
		return o;
	}

	/** Pushes a new chance (type 10: content, uuid) to the stock's or the topic's MQTT topic. */
	private void pushNewChance(Article a) {
		if (a == null) {
			return;
		}
		String code = stockOf(a);
		String topic = topicOf(a);
		if (code == null && topic == null) {
			return;
		}
		JsonObject push = new JsonObject();
		push.addProperty("type", 10);
		push.addProperty("content", nick(a.uid) + ": " + plain(a.content));
		push.addProperty("uuid", a.uuid);
		s.publish(code != null ? STOCK_TOPIC + code : CHANCE_TOPIC + topicCode(topic), push);
	}

	private static int newer(List<Article> list, long time) {
		int n = 0;
		for (Article a : list) {
			if (a.time > time) {
				n++;
			}
		}
		return n;
	}

	private static long parse(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
