// Part of the stand-in server (see StandInServer): articles, comments, favorites and reports.
//
// The store (one per server: Articles.of(server)) keeps every article with its comments, likes and
// forwards, each user's favorites and the reports. Other areas read it:
//   Articles store = Articles.of(s);
//   store.byTag("600000.sh") / store.byUser(uid) / store.byUsers(uids) / store.get(uuid)  - newest first
//   store.listReply(list, req)     - the whole reply of an article list path (state, msg, data, stime, etime),
//                                    paged by the request's startTime / endTime / limit as the app pages
//   store.listItem(article)        - one list item in the form every article list of the app reads
//   store.publish(uid, content, tag) - a new article (a chance is an article tagged "code:name" or a topic)
//   store.comments(article), store.commentItem(comment) - its comments, newest first, and their JSON
// Articles carry public fields; chanceType / stockCode / stockName / kLineType can be set on one that a
// chance ties to a stock.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.State.User;
import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Articles {

	/** One article: a post (type 0), a forward of another article (type 1) or a long article with a title (type 2). */
	public static class Article {
		public String uuid;
		public long uid;
		public int type;
		public String title;
		/** HTML, as the app sends it (its Filter.filterHtml escapes brackets and turns newlines into <br>). */
		public String content;
		/** The picture shown with the post: the first image link in its text, or null. */
		public String uimg;
		public long time;
		public final List<String> tags = new ArrayList<String>();
		/** 2 = a stock opinion drawn with a K-line of stockCode (kLineType f/d/w/m); 0 otherwise. */
		public int chanceType;
		public String stockCode, stockName, kLineType;
		/** The article this one forwards, or null. */
		public String rUuid;
		public boolean deleted;
		public final Set<Long> likes = new LinkedHashSet<Long>();
		public int forwards;
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	public static class Comment {
		public String cuuid;
		public String auuid;
		public long uid;
		public String content;
		public long time;
		/** "uid:nick" of the author of the comment this one replies to, or null. */
		public String at;
		/** The text of the comment replied to. */
		public String rcontent;
		/** The tag the comment was written under, or null. */
		public String from;
	}

	public static class Report {
		public long uid;
		public String uuid;
		public int type;
		public String reason;
		public String content;
		public long time;
	}

	private static final Map<StandInServer, Articles> STORES = Collections.synchronizedMap(new WeakHashMap<StandInServer, Articles>());
	private static final Pattern IMAGE = Pattern.compile("https?://[^\\s<>\"']+\\.(?:png|jpe?g|gif)", Pattern.CASE_INSENSITIVE);
	/** A #topic# (or #code:name#) tag or an @nick, as the app's own text view finds them. */
	private static final Pattern TAG_OR_AT = Pattern.compile("#[^#]+#|@[\\u4e00-\\u9fa5\\w\\-]+");

	private final State st;
	private final Map<String, Article> articles = new LinkedHashMap<String, Article>();
	private final Map<Long, Set<String>> favorites = new HashMap<Long, Set<String>>();
	/** uid -> the other accounts that uid may comment as (the article detail's "vpMembers"). */
	private final Map<Long, Set<Long>> actAs = new HashMap<Long, Set<Long>>();
	public final List<Report> reports = new ArrayList<Report>();
	private long lastTime;

	private Articles(State st) {
		this.st = st;
	}

	public static Articles of(StandInServer s) {
		synchronized (STORES) {
			Articles a = STORES.get(s);
			if (a == null) {
				a = new Articles(s.state);
				STORES.put(s, a);
			}
			return a;
		}
	}

	// ---- the store ----

	/** The current time in ms, later than every time handed out before, so that paging by time never ties. */
	public synchronized long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/** A new post by uid; tag (a stock "code:name", a topic name or "<nick>的投资") may be null. */
	public synchronized Article publish(long uid, String content, String tag) {
		Article a = new Article();
		a.uuid = UUID.randomUUID().toString().replace("-", "");
		a.uid = uid;
		a.content = content;
		a.time = now();
		if (tag != null) {
			a.tags.add(tag);
		}
		Matcher m = IMAGE.matcher(content);
		a.uimg = m.find() ? m.group() : null;
		articles.put(a.uuid, a);
		return a;
	}

	/** The live (not deleted) article, or null. */
	public synchronized Article get(String uuid) {
		Article a = uuid == null ? null : articles.get(uuid);
		return a == null || a.deleted ? null : a;
	}

	public synchronized List<Article> byUser(long uid) {
		return byUsers(Collections.singleton(uid));
	}

	public synchronized List<Article> byUsers(Collection<Long> uids) {
		List<Article> out = new ArrayList<Article>();
		for (Article a : articles.values()) {
			if (!a.deleted && uids.contains(a.uid)) {
				out.add(a);
			}
		}
		return newestFirst(out);
	}

	/** Articles tagged with tag; a bare stock code also matches its "code:name" tag. */
	public synchronized List<Article> byTag(String tag) {
		List<Article> out = new ArrayList<Article>();
		for (Article a : articles.values()) {
			for (String t : a.tags) {
				if (!a.deleted && (t.equals(tag) || t.startsWith(tag + ":"))) {
					out.add(a);
					break;
				}
			}
		}
		return newestFirst(out);
	}

	public synchronized List<Article> favoritesOf(long uid) {
		List<Article> out = new ArrayList<Article>();
		for (String uuid : set(favorites, uid)) {
			if (get(uuid) != null) {
				out.add(get(uuid));
			}
		}
		return newestFirst(out);
	}

	public synchronized boolean isFavorite(long uid, String uuid) {
		return set(favorites, uid).contains(uuid);
	}

	/** Lets uid comment and reply as account too (the article detail then offers both in "vpMembers"). */
	public synchronized void letActAs(long uid, long account) {
		set(actAs, uid).add(account);
	}

	/** The accounts uid may write as: uid first, then the ones given by letActAs. */
	public synchronized List<Long> accountsOf(long uid) {
		List<Long> out = new ArrayList<Long>();
		out.add(uid);
		out.addAll(set(actAs, uid));
		return out;
	}

	/** A comment by uid on a, optionally replying to another comment of a. */
	public synchronized Comment comment(long uid, Article a, String content, Comment replyTo, String from) {
		Comment c = new Comment();
		c.cuuid = UUID.randomUUID().toString().replace("-", "");
		c.auuid = a.uuid;
		c.uid = uid;
		c.content = content;
		c.time = now();
		c.from = from;
		if (replyTo != null) {
			c.at = replyTo.uid + ":" + nick(replyTo.uid);
			c.rcontent = replyTo.content;
		}
		a.comments.add(c);
		return c;
	}

	public synchronized Comment findComment(Article a, String cuuid) {
		for (Comment c : a.comments) {
			if (c.cuuid.equals(cuuid)) {
				return c;
			}
		}
		return null;
	}

	/** The comment with this id on any live article, or null. */
	public synchronized Comment findComment(String cuuid) {
		for (Article a : articles.values()) {
			Comment c = a.deleted ? null : findComment(a, cuuid);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	public synchronized List<Comment> comments(Article a) {
		List<Comment> out = new ArrayList<Comment>(a.comments);
		Collections.sort(out, new Comparator<Comment>() {
			public int compare(Comment x, Comment y) {
				return Long.compare(y.time, x.time);
			}
		});
		return out;
	}

	// ---- JSON in the forms the app reads ----

	/** rType of an article: -1 forwards nothing, 0/1 forwards a post or a forward, 2 a long article, 3 the original is deleted. */
	public synchronized int rType(Article a) {
		if (a.rUuid == null) {
			return -1;
		}
		Article r = get(a.rUuid);
		return r == null ? 3 : r.type;
	}

	/** One item of an article list (getFollowPageArticle, getMyFavorite, user/articles, getArticleListByCompany). */
	public synchronized JsonObject listItem(Article a) {
		JsonObject o = new JsonObject();
		User u = st.user(a.uid);
		o.addProperty("uid", a.uid);
		o.addProperty("uuid", a.uuid);
		o.addProperty("title", a.title);
		o.addProperty("summary", a.content);
		o.addProperty("type", a.type);
		o.addProperty("uimg", a.uimg);
		o.addProperty("rc", a.likes.size());
		o.addProperty("cc", a.comments.size());
		o.addProperty("bc", a.forwards);
		o.addProperty("time", a.time);
		o.addProperty("faceUrl", u == null ? null : u.picUrl);
		o.addProperty("nick", nick(a.uid));
		o.addProperty("chanceType", a.chanceType);
		o.addProperty("stockCode", a.stockCode);
		o.addProperty("stockName", a.stockName);
		o.addProperty("kLineType", a.kLineType);
		int rType = rType(a);
		o.addProperty("rType", rType);
		if (rType >= 0 && rType <= 2) {
			Article r = get(a.rUuid);
			o.addProperty("rTitle", r.title);
			o.addProperty("rSummary", r.content);
			o.addProperty("rUimg", r.uimg);
			o.addProperty("rNick", nick(r.uid));
			o.addProperty("rUid", r.uid);
			o.addProperty("rUuid", r.uuid);
		}
		return o;
	}

	/** The article as the detail page reads it, for viewer (null when nobody is logged in). */
	public synchronized JsonObject detail(Article a, Long viewer) {
		JsonObject o = listItem(a);
		o.addProperty("content", linked(a.content));
		o.addProperty("focuse", viewer == null || viewer == a.uid ? -1 : st.followStatus(viewer, a.uid));
		o.addProperty("isFavorite", viewer != null && isFavorite(viewer, a.uuid));
		if (o.has("rUuid")) {
			o.addProperty("rContent", o.get("rSummary").getAsString());
		} else if (a.rUuid != null) {
			o.addProperty("rUuid", a.rUuid);
		}
		return o;
	}

	public synchronized JsonObject commentItem(Comment c) {
		JsonObject o = new JsonObject();
		User u = st.user(c.uid);
		o.addProperty("uid", c.uid);
		o.addProperty("time", c.time);
		o.addProperty("cuuid", c.cuuid);
		o.addProperty("nick", nick(c.uid));
		o.addProperty("content", c.content);
		o.addProperty("faceUrl", u == null ? null : u.picUrl);
		o.addProperty("at", c.at);
		o.addProperty("rcontent", c.rcontent);
		return o;
	}

	/** The reply of an article list path: one page of list (newest first) as req asks, with stime / etime. */
	public synchronized JsonObject listReply(List<Article> list, Request req) {
		JsonObject o = StandInServer.reply(2, "获取成功");
		List<Article> page = page(list, req);
		o.add("data", listItems(page));
		putTimes(o, page.isEmpty() ? 0 : page.get(0).time, page.isEmpty() ? 0 : page.get(page.size() - 1).time);
		return o;
	}

	/** The comment page of a as req asks: cc and cm. */
	public synchronized void putComments(JsonObject o, Article a, Request req) {
		List<Comment> all = comments(a);
		List<Long> times = new ArrayList<Long>();
		for (Comment c : all) {
			times.add(c.time);
		}
		JsonArray cm = new JsonArray();
		for (int i : pageIndexes(times, req)) {
			cm.add(commentItem(all.get(i)));
		}
		o.addProperty("cc", all.size());
		o.add("cm", cm);
	}

	private JsonArray listItems(List<Article> list) {
		JsonArray arr = new JsonArray();
		for (Article a : list) {
			arr.add(listItem(a));
		}
		return arr;
	}

	private static void putTimes(JsonObject o, long stime, long etime) {
		o.addProperty("stime", stime);
		o.addProperty("etime", etime);
	}

	private List<Article> page(List<Article> list, Request req) {
		List<Long> times = new ArrayList<Long>();
		for (Article a : list) {
			times.add(a.time);
		}
		List<Article> out = new ArrayList<Article>();
		for (int i : pageIndexes(times, req)) {
			out.add(list.get(i));
		}
		return out;
	}

	/**
	 * The app's paging over a newest-first list: endTime > 0 asks for up to limit items older than endTime
	 * (load more); otherwise startTime > 0 asks for the items newer than startTime (refresh), else the newest
	 * page. Returns the chosen indexes.
	 */
	private static List<Integer> pageIndexes(List<Long> times, Request req) {
		long start = req.longParam("startTime", -1);
		long end = req.longParam("endTime", 0);
		int limit = req.intParam("limit", 10);
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < times.size() && out.size() < limit; i++) {
			long t = times.get(i);
			if (end > 0 ? t < end : start <= 0 || t > start) {
				out.add(i);
			}
		}
		return out;
	}

	/**
	 * The body as the detail page shows it: the @nick of a known user becomes a link with ut=-1&uid=, a #code:name#
	 * tag of a known stock one with ut=0&companycode=&companyname=, any other #topic# one with ut=4&t=.
	 */
	private String linked(String content) {
		if (content == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		Matcher m = TAG_OR_AT.matcher(content);
		while (m.find()) {
			String found = m.group(), query;
			if (found.startsWith("@")) {
				User u = st.userByNick(found.substring(1));
				query = u == null ? null : "ut=-1&uid=" + u.uid;
			} else {
				String t = found.substring(1, found.length() - 1);
				int colon = t.indexOf(':');
				query = colon > 0 && st.stocks.containsKey(t.substring(0, colon))
						? "ut=0&companycode=" + t.substring(0, colon) + "&companyname=" + escape(t.substring(colon + 1))
						: "ut=4&t=" + escape(t);
			}
			String text = query == null ? found : "<a href=\"http://www.stockapp.example/link?" + query + "\">" + found + "</a>";
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** UTF-8 %XX escapes, which the app's StringUtil.unescape reads back. */
	private static String escape(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String nick(long uid) {
		User u = st.user(uid);
		return u == null ? "" : u.nick;
	}

	private static List<Article> newestFirst(List<Article> list) {
		Collections.sort(list, new Comparator<Article>() {
			public int compare(Article x, Article y) {
				return Long.compare(y.time, x.time);
			}
		});
		return list;
	}

	private static <K, V> Set<V> set(Map<K, Set<V>> map, K key) {
		Set<V> s = map.get(key);
		if (s == null) {
			s = new LinkedHashSet<V>();
			map.put(key, s);
		}
		return s;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || s.replace("<br>", "").replace("&nbsp;", "").trim().isEmpty();
	}

	// ---- the paths ----

	public static void register(final StandInServer s) {
		final State st = s.state;
		final Articles store = of(s);

		// system_category, blog_category, content, optional tags -> a new post by the caller
		s.routes.put("/mobile/microblog/publish", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				String content = req.param("content");
				if (blank(content)) {
					return StandInServer.reply(1, "内容不能为空");
				}
				Article a = store.publish(me, content, req.param("tags"));
				JsonObject o = StandInServer.reply(2, "发表成功");
				o.addProperty("uuid", a.uuid);
				return o;
			}
		});

		// uid (author of the forwarded article), content, suuid (forwarded), optional reuuid (its original), tags
		s.routes.put("/mobile/microblog/broadcast", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				String content = req.param("content", "转发博文");
				synchronized (store) {
					Article forwarded = store.get(req.param("suuid"));
					if (forwarded == null) {
						return StandInServer.reply(1, "原文不存在或已被删除");
					}
					Article a = store.publish(me, content, req.param("tags"));
					a.type = 1;
					a.uimg = null;
					String original = req.param("reuuid");
					a.rUuid = store.get(original) != null ? original : forwarded.uuid;
					forwarded.forwards++;
					// The forward's text also stands under the forwarded article as a comment.
					store.comment(me, forwarded, content, null, req.param("tags"));
				}
				return StandInServer.reply(2, "转发成功");
			}
		});

		// uuid -> like the article, once per user
		s.routes.put("/mobile/microblog/recommend", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					Article a = store.get(req.param("uuid"));
					if (a == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					if (!a.likes.add(me)) {
						return StandInServer.reply(1, "已经赞过了");
					}
				}
				return StandInServer.reply(2, "点赞成功");
			}
		});

		// content, puuid, optional uid (an account the caller may write as), optional from (tag)
		s.routes.put("/mobile/microblog/addComments", new Handler() {
			public Object handle(Request req) {
				return addComment(store, req, false);
			}
		});

		// as addComments, plus cuuid (the comment replied to) and zf
		s.routes.put("/mobile/microblog/addCommentByReply", new Handler() {
			public Object handle(Request req) {
				return addComment(store, req, true);
			}
		});

		// uid (author), uuid, startTime, endTime, limit -> data (the article), isVp, vpMembers, cc, cm
		s.routes.put("/mobile/microblog/getArticleAndComments", new Handler() {
			public Object handle(Request req) {
				Long viewer = req.currentUid();
				synchronized (store) {
					Article a = store.get(req.param("uuid"));
					if (a == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					JsonObject o = StandInServer.reply(2, "获取成功");
					o.add("data", store.detail(a, viewer));
					List<Long> accounts = viewer == null ? new ArrayList<Long>() : store.accountsOf(viewer);
					o.addProperty("isVp", accounts.size() > 1 ? 1 : 0);
					JsonArray members = new JsonArray();
					for (long uid : accounts) {
						JsonObject m = new JsonObject();
						m.addProperty("uid", uid);
						m.addProperty("nick", store.nick(uid));
						members.add(m);
					}
					o.add("vpMembers", members);
					store.putComments(o, a, req);
					return o;
				}
			}
		});

		// uuid, startTime, endTime, limit -> cc, cm
		s.routes.put("/mobile/microblog/getCommentByArticle", new Handler() {
			public Object handle(Request req) {
				synchronized (store) {
					Article a = store.get(req.param("uuid"));
					if (a == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					JsonObject o = StandInServer.reply(2, "获取成功");
					store.putComments(o, a, req);
					return o;
				}
			}
		});

		// auuid, cuuid, uid -> the comment's author or the article's author removes it
		s.routes.put("/mobile/microblog/delComment", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					Article a = store.get(req.param("auuid"));
					Comment c = a == null ? null : store.findComment(a, req.param("cuuid"));
					if (c == null) {
						return StandInServer.reply(1, "评论不存在或已被删除");
					}
					if (!store.accountsOf(me).contains(c.uid) && a.uid != me) {
						return StandInServer.reply(1, "只能删除自己的评论");
					}
					a.comments.remove(c);
				}
				return StandInServer.reply(2, "删除成功");
			}
		});

		// auuid, uid -> the author deletes the article; its forwards then show "原帖已删除"
		s.routes.put("/mobile/microblog/delArticle", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					Article a = store.get(req.param("auuid"));
					if (a == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					if (a.uid != me) {
						return StandInServer.reply(1, "只能删除自己的文章");
					}
					a.deleted = true;
				}
				return StandInServer.reply(2, "删除成功");
			}
		});

		// uid, uuid, url -> add to the caller's favorites
		s.routes.put("/mobile/microblog/favorite", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					String uuid = req.param("uuid");
					if (store.get(uuid) == null) {
						return StandInServer.reply(1, "文章不存在或已被删除");
					}
					if (!set(store.favorites, me).add(uuid)) {
						return StandInServer.reply(1, "该文章已经收藏");
					}
				}
				return StandInServer.reply(2, "收藏成功");
			}
		});

		// uid, uuid -> drop from the caller's favorites
		s.routes.put("/mobile/microblog/unfavorite", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				synchronized (store) {
					if (!set(store.favorites, me).remove(req.param("uuid"))) {
						return StandInServer.reply(1, "该文章未收藏");
					}
				}
				return StandInServer.reply(2, "取消收藏成功");
			}
		});

		// startTime, endTime, limit -> the caller's favorites
		s.routes.put("/mobile/microblog/getMyFavorite", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				return store.listReply(store.favoritesOf(me), req);
			}
		});

		// startTime, endTime, limit -> the articles of the users the caller follows, and the caller's own
		s.routes.put("/mobile/microblog/getFollowPageArticle", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				List<Long> authors = st.following(me);
				authors.add(me);
				return store.listReply(store.byUsers(authors), req);
			}
		});

		// uid (author), fetchUser (1 = with the profile header), startTime, endTime, limit
		s.routes.put("/mobile/user/articles", new Handler() {
			public Object handle(Request req) {
				Long viewer = req.currentUid();
				long uid = req.longParam("uid", -1);
				User u = st.user(uid);
				if (u == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				synchronized (store) {
					List<Article> list = store.byUser(uid);
					JsonObject o = store.listReply(list, req);
					JsonObject data = new JsonObject();
					if (req.intParam("fetchUser", 0) == 1) {
						data.addProperty("fetchSuccess", true);
						data.addProperty("nick", u.nick);
						data.addProperty("fc", st.following(uid).size());
						data.addProperty("bfc", st.fans(uid).size());
						data.addProperty("ac", list.size());
						data.addProperty("status", viewer == null || viewer == uid ? -1 : st.followStatus(viewer, uid));
						data.addProperty("faceImg", u.picUrl);
						data.addProperty("sex", u.gender ? 0 : 1);
					}
					data.add("articles", o.remove("data"));
					o.add("data", data);
					return o;
				}
			}
		});

		// uuid (article or comment), type (1 article, 2 comment, -1 either), content, reason
		s.routes.put("/mobile/report/insert", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				String uuid = req.param("uuid");
				int type = req.intParam("type", -1);
				synchronized (store) {
					boolean found = (type != 2 && store.get(uuid) != null) || (type != 1 && store.findComment(uuid) != null);
					if (uuid == null || !found) {
						return StandInServer.reply(1, "举报的内容不存在");
					}
					Report r = new Report();
					r.uid = me;
					r.uuid = uuid;
					r.type = type;
					r.reason = req.param("reason");
					r.content = req.param("content", "");
					r.time = store.now();
					store.reports.add(r);
				}
				return StandInServer.reply(2, "举报成功,我们会尽快处理");
			}
		});

		// t (the text between # #) -> type 0 a stock "code:name", 6 "<nick>的投资" (+ uid), 4 any other topic
		s.routes.put("/mobile/topic/type", new Handler() {
			public Object handle(Request req) {
				String t = req.param("t");
				if (t == null || t.trim().isEmpty()) {
					return StandInServer.reply(1, "话题为空");
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				int colon = t.indexOf(':');
				User player = t.endsWith("的投资") ? st.userByNick(t.substring(0, t.length() - 3)) : null;
				if (colon > 0 && st.stocks.containsKey(t.substring(0, colon))) {
					o.addProperty("type", 0);
				} else if (player != null) {
					o.addProperty("type", 6);
					o.addProperty("uid", player.uid);
				} else {
					o.addProperty("type", 4);
				}
				return o;
			}
		});

	}

	/** addComments and addCommentByReply. */
	private static Object addComment(Articles store, Request req, boolean reply) {
		long me = req.requireUser();
		String content = req.param("content");
		long as = req.longParam("uid", me);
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
			Comment replyTo = null;
			if (reply) {
				replyTo = store.findComment(a, req.param("cuuid"));
				if (replyTo == null) {
					return StandInServer.reply(1, "回复的评论不存在或已被删除");
				}
			}
			store.comment(as, a, content, replyTo, req.param("from"));
		}
		return StandInServer.reply(2, reply ? "回复成功" : "评论成功");
	}
}
