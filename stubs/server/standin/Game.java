// Part of the stand-in server (see StandInServer): the simulated stock game and following traders.
//
// The game is computed from the requests and State's quotes ("c" = current price, "zs" = previous
// close, "state" 0 trading / 1 suspended / 2 delisted). Every player starts with START_CASH. A market
// order (type 0) fills at once at the current price; a limit order (type 1) waits as a delegation,
// with its cash or shares frozen, until the current price reaches its limit (a buy fills when the
// price is at or below it, a sale at or above it, at the current price) or it is cancelled or its
// period (day / week) ends. Pending delegations are checked on every game request. Fees: commission
// 0.03% of the amount, at least 5; stamp duty 0.1% on sales. Total assets = cash + frozen cash +
// holdings at the current price; profit and yield are measured against START_CASH, and the day /
// week / month returns against the total recorded at the last trade before that period began.
// Rules: buys are whole lots of 100 shares; an A-share limit price must lie within 10% of the
// previous close; a market buy is refused at the limit up, a market sale at the limit down; a
// player whom someone follows must give each order a reason (stock/info's sgvp). The simulated
// market is always open and shares bought can be sold at once.
//
// Follows (user -> user) live in State; Game.of(server) reads them as isFollowing(a, b),
// followers(uid), following(uid), and registers the follow / unfollow paths.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import standin.State.User;
import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Game {

	public static final double START_CASH = 1000000;
	static final double FEE_RATE = 0.0003, MIN_FEE = 5, STAMP_RATE = 0.001;
	static final int DESC_MAX = 100;

	private static final Map<StandInServer, Game> GAMES = Collections.synchronizedMap(new WeakHashMap<StandInServer, Game>());

	/** The game (and follow) state of a running server. */
	public static Game of(StandInServer s) {
		return GAMES.get(s);
	}

	static class Position {
		String code;
		long count, frozen;
		double cost; // money paid for the shares held, fees included
	}

	static class Delegation {
		long id;
		String code;
		int bargainType, period;
		long count, time;
		double price, frozenCash;
	}

	static class Trade {
		String code, reason;
		int bargainType;
		long count, time;
		double price, costPrice;
	}

	static class Account {
		long uid, opened = System.currentTimeMillis();
		double cash = START_CASH, frozenCash;
		String desc;
		final Map<String, Position> positions = new LinkedHashMap<String, Position>();
		final List<Delegation> pending = new ArrayList<Delegation>();
		final List<Trade> trades = new ArrayList<Trade>();
		/** time -> total assets right after a trade */
		final TreeMap<Long, Double> history = new TreeMap<Long, Double>();
	}

	private final State st;
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private long nextId = 1;

	private Game(State st) {
		this.st = st;
	}

	// ---- follows: kept in State, shared with the articles and people areas ----

	public boolean isFollowing(long a, long b) {
		return st.following(a).contains(b);
	}

	/** The uids following uid. */
	public List<Long> followers(long uid) {
		return st.fans(uid);
	}

	/** The uids uid follows, in the order followed. */
	public List<Long> following(long uid) {
		return st.following(uid);
	}

	// ---- quotes ----

	private JsonObject stock(String code) {
		return code == null ? null : st.stocks.get(code);
	}

	private double price(String code) {
		return stock(code).get("c").getAsDouble();
	}

	private static int stockType(String code) {
		return code.endsWith(".hk") ? 2 : 1;
	}

	private int stockState(String code) {
		JsonElement s = stock(code).get("state");
		return s == null ? 0 : s.getAsInt();
	}

	/** 1 at the limit up (+10% over the previous close), -1 at the limit down; HK has no limits. */
	private int ste(String code) {
		if (stockType(code) == 2) {
			return 0;
		}
		double zs = stock(code).get("zs").getAsDouble(), c = price(code);
		if (c >= round2(zs * 1.1)) {
			return 1;
		}
		return c <= round2(zs * 0.9) ? -1 : 0;
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static double fee(double amount, boolean sell) {
		if (amount <= 0) {
			return 0;
		}
		return round2(Math.max(MIN_FEE, amount * FEE_RATE) + (sell ? amount * STAMP_RATE : 0));
	}

	// ---- accounts ----

	private Account account(long uid) {
		Account a = accounts.get(uid);
		if (a == null) {
			a = new Account();
			a.uid = uid;
			accounts.put(uid, a);
		}
		return a;
	}

	/** The account of a player, or an untouched one (not stored) for a user who never played. */
	private Account view(long uid) {
		Account a = accounts.get(uid);
		if (a == null) {
			a = new Account();
			a.uid = uid;
		}
		return a;
	}

	private double marketValue(Account a) {
		double v = 0;
		for (Position p : a.positions.values()) {
			v += p.count * price(p.code);
		}
		return v;
	}

	private double total(Account a) {
		return a.cash + a.frozenCash + marketValue(a);
	}

	/** Return since the start of period (Calendar field DAY_OF_MONTH, WEEK_OF_YEAR, MONTH; 0 = since the start). */
	private double periodReturn(Account a, int field) {
		double base = START_CASH;
		if (field != 0) {
			Map.Entry<Long, Double> before = a.history.lowerEntry(periodStart(field));
			if (before != null) {
				base = before.getValue();
			}
		}
		return total(a) / base - 1;
	}

	static long periodStart(int field) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (field == Calendar.WEEK_OF_YEAR) {
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			if (c.getTimeInMillis() > System.currentTimeMillis()) {
				c.add(Calendar.DAY_OF_MONTH, -7);
			}
		} else if (field == Calendar.MONTH) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis();
	}

	/** When a delegation placed at time ends: the end of that day (period 1) or of that week. */
	static long expiry(long time, int period) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (period == 1) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			if (c.getTimeInMillis() <= time) {
				c.add(Calendar.DAY_OF_MONTH, 7);
			}
		}
		return c.getTimeInMillis();
	}

	/** Players ordered by their return over the period (field as periodReturn), then by when they began. */
	private List<Account> ranking(final int field) {
		List<Account> list = new ArrayList<Account>(accounts.values());
		final Map<Account, Double> ret = new HashMap<Account, Double>();
		for (Account a : list) {
			ret.put(a, periodReturn(a, field));
		}
		Collections.sort(list, new Comparator<Account>() {
			public int compare(Account x, Account y) {
				int c = Double.compare(ret.get(y), ret.get(x));
				return c != 0 ? c : Long.compare(x.uid, y.uid);
			}
		});
		return list;
	}

	private long rank(Account a) {
		return accounts.containsKey(a.uid) ? ranking(0).indexOf(a) + 1 : accounts.size() + 1;
	}

	// ---- trading ----

	/** Fills the delegations whose limit the price has reached and ends those whose period is over. */
	private void settle() {
		long now = System.currentTimeMillis();
		for (Account a : accounts.values()) {
			for (Iterator<Delegation> it = a.pending.iterator(); it.hasNext();) {
				Delegation d = it.next();
				double c = price(d.code);
				boolean reached = stockState(d.code) == 0 && (d.bargainType == 0 ? c <= d.price : c >= d.price);
				if (reached || now >= expiry(d.time, d.period)) {
					it.remove();
					release(a, d);
					if (reached) {
						fill(a, d.code, d.bargainType, d.count, null);
					}
				}
			}
		}
	}

	private void release(Account a, Delegation d) {
		if (d.bargainType == 0) {
			a.frozenCash -= d.frozenCash;
			a.cash += d.frozenCash;
		} else {
			a.positions.get(d.code).frozen -= d.count;
		}
	}

	/** Executes a trade at the current price; the caller has checked cash or shares. */
	private void fill(Account a, String code, int bargainType, long count, String reason) {
		double price = price(code), amount = count * price;
		Position p = a.positions.get(code);
		Trade t = new Trade();
		if (bargainType == 0) {
			if (p == null) {
				p = new Position();
				p.code = code;
				a.positions.put(code, p);
			}
			double cost = amount + fee(amount, false);
			a.cash -= cost;
			p.count += count;
			p.cost += cost;
			t.costPrice = p.cost / p.count;
		} else {
			t.costPrice = p.cost / p.count;
			a.cash += amount - fee(amount, true);
			p.cost -= p.cost * count / p.count;
			p.count -= count;
			if (p.count == 0) {
				a.positions.remove(code);
			}
		}
		t.code = code;
		t.bargainType = bargainType;
		t.count = count;
		t.price = price;
		t.reason = reason;
		t.time = System.currentTimeMillis();
		a.trades.add(0, t);
		a.history.put(t.time, total(a));
	}

	/** Whole lots of 100 that the cash buys at price, fees included. */
	private static long maxBuy(double cash, double price) {
		long lots = (long) (cash / (price * 100));
		while (lots > 0 && lots * 100 * price + fee(lots * 100 * price, false) > cash) {
			lots--;
		}
		return lots * 100;
	}

	private static long sellable(Position p) {
		return p == null ? 0 : p.count - p.frozen;
	}

	/** null when the order was placed (or filled), else the message to show. */
	private String order(Account a, Request req) {
		String code = req.param("stockcode");
		int type = req.intParam("type", -1), bargainType = req.intParam("bargainType", -1);
		long count = req.longParam("count", 0);
		String reason = req.param("reason");
		if (stock(code) == null) {
			return "股票不存在";
		}
		if (type != 0 && type != 1 || bargainType != 0 && bargainType != 1) {
			return "参数错误";
		}
		if (stockState(code) != 0) {
			return stockState(code) == 1 ? "该股票停牌,无法交易" : "该股票已退市,无法交易";
		}
		if (count < 100 || bargainType == 0 && count % 100 != 0) {
			return "交易数量须为100股的整数倍";
		}
		if (reason == null && !followers(a.uid).isEmpty()) {
			return "请填写调仓理由";
		}
		Position p = a.positions.get(code);
		if (bargainType == 1 && count > sellable(p)) {
			return "可卖股数不足";
		}
		if (type == 0) {
			if (ste(code) == (bargainType == 0 ? 1 : -1)) {
				return bargainType == 0 ? "涨停,无法以市价买入" : "跌停,无法以市价卖出";
			}
			double amount = count * price(code);
			if (bargainType == 0 && amount + fee(amount, false) > a.cash) {
				return "可用资金不足";
			}
			fill(a, code, bargainType, count, reason);
			return null;
		}
		double limit;
		try {
			limit = Double.parseDouble(req.param("delegationprice", ""));
		} catch (NumberFormatException e) {
			return "委托价格不正确";
		}
		int period = req.intParam("delegateTime", 0);
		if (limit <= 0 || period != 1 && period != 2) {
			return "委托价格或委托时段不正确";
		}
		double zs = stock(code).get("zs").getAsDouble();
		if (stockType(code) == 1 && (limit > round2(zs * 1.1) || limit < round2(zs * 0.9))) {
			return "委托价格超出涨跌停范围";
		}
		Delegation d = new Delegation();
		d.id = nextId++;
		d.code = code;
		d.bargainType = bargainType;
		d.count = count;
		d.price = limit;
		d.period = period;
		d.time = System.currentTimeMillis();
		if (bargainType == 0) {
			double amount = count * limit;
			d.frozenCash = amount + fee(amount, false);
			if (d.frozenCash > a.cash) {
				return "可用资金不足";
			}
			a.cash -= d.frozenCash;
			a.frozenCash += d.frozenCash;
		} else {
			p.frozen += count;
		}
		a.pending.add(0, d);
		return null;
	}

	// ---- replies ----

	private String name(String code) {
		JsonObject s = stock(code);
		return s == null ? code : s.get("name").getAsString();
	}

	private JsonObject positionJson(Position p) {
		double c = price(p.code), value = p.count * c;
		JsonObject o = new JsonObject();
		o.addProperty("stockCode", p.code);
		o.addProperty("stockName", name(p.code));
		o.addProperty("stockType", stockType(p.code));
		o.addProperty("state", stockState(p.code) == 0 ? 0 : 1);
		o.addProperty("equitycount", p.count);
		o.addProperty("vendibilitycount", sellable(p));
		o.addProperty("costprice", p.cost / p.count);
		o.addProperty("nowPrice", c);
		o.addProperty("bargainMoney", p.cost);
		o.addProperty("profitMoney", value - p.cost);
		o.addProperty("profitRatio", (value - p.cost) / p.cost);
		return o;
	}

	private JsonObject tradeJson(Trade t, String typeKey) {
		JsonObject o = new JsonObject();
		o.addProperty("stockCode", t.code);
		o.addProperty("stockName", name(t.code));
		o.addProperty("stockType", stockType(t.code));
		o.addProperty(typeKey, t.bargainType);
		o.addProperty("bargainPrice", t.price);
		o.addProperty("costPrice", t.costPrice);
		o.addProperty("bargainCount", t.count);
		o.addProperty("bargaintime", t.time);
		o.addProperty("reason", t.reason);
		return o;
	}

	/** The page (pageNo from 1, pageSize, 10 when not sent) of items as data, with hasNext. */
	private static JsonObject page(Request req, List<JsonObject> items) {
		int size = Math.max(1, req.intParam("pageSize", 10));
		int no = Math.max(1, req.intParam("pageNo", 1));
		JsonArray data = new JsonArray();
		for (int i = (no - 1) * size; i < Math.min(items.size(), no * size); i++) {
			data.add(items.get(i));
		}
		JsonObject o = StandInServer.reply(2, "获取成功");
		o.add("data", data);
		o.addProperty("hasNext", no * size < items.size());
		return o;
	}

	/** uid's relation to the current user me: 1 me follows uid, 2 uid follows me, 3 both, 0 none. */
	private int followStat(Long me, long uid) {
		if (me == null) {
			return 0;
		}
		return (isFollowing(me, uid) ? 1 : 0) + (isFollowing(uid, me) ? 2 : 0);
	}

	// ---- routes ----

	/** A game route: runs under the game lock after the pending delegations are checked. */
	private abstract class GameHandler implements Handler {
		public Object handle(Request req) throws Exception {
			synchronized (Game.this) {
				settle();
				return answer(req);
			}
		}

		abstract Object answer(Request req);
	}

	public static void register(final StandInServer s) {
		final Game g = new Game(s.state);
		GAMES.put(s, g);
		final State st = s.state;

		// -> rank, currentMarketVal (holdings), balance (available cash), revenueratio, profit
		s.routes.put("/mobile/stockgame/accountInfo", g.new GameHandler() {
			Object answer(Request req) {
				Account a = g.account(req.requireUser());
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("rank", g.rank(a));
				o.addProperty("currentMarketVal", g.marketValue(a));
				o.addProperty("balance", a.cash);
				o.addProperty("revenueratio", g.periodReturn(a, 0));
				o.addProperty("profit", g.total(a) - START_CASH);
				return o;
			}
		});

		// optional uid (default: me), pageSize, pageNo -> positions
		s.routes.put("/mobile/stockgame/equity", g.new GameHandler() {
			Object answer(Request req) {
				long me = req.requireUser();
				long uid = req.longParam("uid", me);
				Account a = uid == me ? g.account(me) : g.view(uid);
				List<JsonObject> items = new ArrayList<JsonObject>();
				for (Position p : a.positions.values()) {
					items.add(g.positionJson(p));
				}
				return page(req, items);
			}
		});

		// pageSize, pageNo -> my pending delegations, newest first
		s.routes.put("/mobile/delegation/list", g.new GameHandler() {
			Object answer(Request req) {
				Account a = g.account(req.requireUser());
				List<JsonObject> items = new ArrayList<JsonObject>();
				for (Delegation d : a.pending) {
					JsonObject o = new JsonObject();
					o.addProperty("id", d.id);
					o.addProperty("stockCode", d.code);
					o.addProperty("stockName", g.name(d.code));
					o.addProperty("stockType", stockType(d.code));
					o.addProperty("state", g.stockState(d.code) == 0 ? 0 : 1);
					o.addProperty("bargainType", d.bargainType);
					o.addProperty("delegationCount", d.count);
					o.addProperty("delegationPrice", d.price);
					o.addProperty("nowPrice", g.price(d.code));
					o.addProperty("time", d.period);
					items.add(o);
				}
				return page(req, items);
			}
		});

		// optional uid (default: me), pageSize, pageNo -> trades, newest first
		s.routes.put("/mobile/transaction/list", g.new GameHandler() {
			Object answer(Request req) {
				long me = req.requireUser();
				long uid = req.longParam("uid", me);
				Account a = uid == me ? g.account(me) : g.view(uid);
				List<JsonObject> items = new ArrayList<JsonObject>();
				for (Trade t : a.trades) {
					items.add(g.tradeJson(t, "bargaintype"));
				}
				return page(req, items);
			}
		});

		// stockcode, bargainType (0 buy, 1 sell) -> what the order screen needs
		s.routes.put("/mobile/stock/info", g.new GameHandler() {
			Object answer(Request req) {
				Account a = g.account(req.requireUser());
				String code = req.param("stockcode");
				if (g.stock(code) == null) {
					return StandInServer.reply(1, "股票不存在");
				}
				double price = g.price(code);
				boolean sell = req.intParam("bargainType", 0) == 1;
				long max = sell ? sellable(a.positions.get(code)) : maxBuy(a.cash, price);
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("balance", a.cash);
				o.addProperty("price", price);
				o.addProperty("maxCount", max);
				o.addProperty("maxDelegateCount", max);
				o.addProperty("brokerageFee", fee(max * price, sell));
				o.addProperty("isStop", g.stockState(code));
				o.addProperty("ste", g.ste(code));
				o.addProperty("stockType", stockType(code));
				o.addProperty("tradeStatus", 1);
				o.addProperty("sgvp", !g.followers(a.uid).isEmpty());
				return o;
			}
		});

		// type (0 market, 1 limit), stockcode, count, bargainType, reason; limit: delegateTime, delegationprice
		s.routes.put("/mobile/delegate/stock", g.new GameHandler() {
			Object answer(Request req) {
				String err = g.order(g.account(req.requireUser()), req);
				return err == null ? StandInServer.reply(2, "交易成功") : StandInServer.reply(1, err);
			}
		});

		// stockcode, id -> cancels my pending delegation
		s.routes.put("/mobile/cancel/delegate", g.new GameHandler() {
			Object answer(Request req) {
				Account a = g.account(req.requireUser());
				long id = req.longParam("id", -1);
				for (Iterator<Delegation> it = a.pending.iterator(); it.hasNext();) {
					Delegation d = it.next();
					if (d.id == id && d.code.equals(req.param("stockcode"))) {
						it.remove();
						g.release(a, d);
						return StandInServer.reply(2, "撤单成功");
					}
				}
				return StandInServer.reply(1, "委托不存在或已成交");
			}
		});

		// type (1 day, 2 week, 3 month), pageNo, PageSize -> players by their return over the period
		s.routes.put("/mobile/stockgame/site/rank", g.new GameHandler() {
			Object answer(Request req) {
				Long me = req.currentUid();
				int type = req.intParam("type", 1);
				int field = type == 3 ? Calendar.MONTH : type == 2 ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH;
				List<JsonObject> items = new ArrayList<JsonObject>();
				for (Account a : g.ranking(field)) {
					User u = st.user(a.uid);
					JsonObject o = new JsonObject();
					o.addProperty("uid", a.uid);
					o.addProperty("nickname", u.nick);
					o.addProperty("faceUrl", u.picUrl);
					o.addProperty("rank", items.size() + 1);
					o.addProperty("revenueratio", g.periodReturn(a, field));
					o.addProperty("profit", g.total(a) - START_CASH);
					o.addProperty("marketVal", g.marketValue(a));
					o.addProperty("isSubscribe", me != null && g.isFollowing(me, a.uid));
					o.addProperty("subscribeCount", g.followers(a.uid).size());
					items.add(o);
				}
				req.params.put("pageSize", req.param("PageSize", "10"));
				return page(req, items);
			}
		});

		// ouid, eqLimit, stLimit, cmLimit -> a player's page, with the posts about the player's investing (cmData)
		s.routes.put("/mobile/stockgame/syncUserInfo", g.new GameHandler() {
			Object answer(Request req) {
				long uid = req.longParam("ouid", -1);
				User u = st.user(uid);
				if (u == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				Account a = g.view(uid);
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.addProperty("nick", u.nick);
				o.addProperty("faceUrl", u.picUrl);
				o.addProperty("desc", a.desc == null ? "" : a.desc);
				o.addProperty("drr", g.periodReturn(a, Calendar.DAY_OF_MONTH));
				o.addProperty("wrr", g.periodReturn(a, Calendar.WEEK_OF_YEAR));
				o.addProperty("mrr", g.periodReturn(a, Calendar.MONTH));
				o.addProperty("followStat", g.followStat(req.currentUid(), uid));
				o.addProperty("rank", g.rank(a));
				o.addProperty("subscribeCount", g.followers(uid).size());
				o.addProperty("followCount", g.following(uid).size());
				JsonArray eq = new JsonArray();
				for (Position p : a.positions.values()) {
					if (eq.size() < req.intParam("eqLimit", 3)) {
						eq.add(g.positionJson(p));
					}
				}
				o.add("eqList", eq);
				JsonArray tr = new JsonArray();
				for (Trade t : a.trades) {
					if (tr.size() < req.intParam("stLimit", 3)) {
						tr.add(g.tradeJson(t, "bargainType"));
					}
				}
				o.add("trList", tr);
				// the articles of the page's first tab: the posts tagged "<nick>的投资", newest first
				List<Articles.Article> posts = Articles.of(s).byTag(u.nick + "的投资");
				int cmLimit = req.intParam("cmLimit", 10);
				JsonArray cm = new JsonArray();
				for (int i = 0; i < posts.size() && i < cmLimit; i++) {
					cm.add(Articles.of(s).listItem(posts.get(i)));
				}
				o.add("cmData", cm);
				if (cm.size() > 0) {
					o.addProperty("stime", posts.get(0).time);
					o.addProperty("etime", posts.get(cm.size() - 1).time);
					o.addProperty("cmNext", posts.size() > cm.size());
				}
				return o;
			}
		});

		// desc -> my investment style (at most DESC_MAX characters)
		s.routes.put("/mobile/sr/edit", g.new GameHandler() {
			Object answer(Request req) {
				Account a = g.account(req.requireUser());
				String desc = req.param("desc");
				if (desc != null && desc.length() > DESC_MAX) {
					return StandInServer.reply(1, "投资风格不能超过" + DESC_MAX + "字");
				}
				a.desc = desc;
				return StandInServer.reply(2, "修改成功");
			}
		});

		// fuid (whom), uid (the caller) -> state 2 + status (1 following, 2 mutual)
		s.routes.put("/mobile/user/follow", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				long fuid = req.longParam("fuid", -1);
				if (st.user(fuid) == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				if (fuid == me) {
					return StandInServer.reply(1, "不能关注自己");
				}
				st.follow(me, fuid);
				JsonObject o = StandInServer.reply(2, "关注成功");
				o.addProperty("status", g.isFollowing(fuid, me) ? 2 : 1);
				return o;
			}
		});

		// fuid, uid -> state 2
		s.routes.put("/mobile/user/unfollows", new Handler() {
			public Object handle(Request req) {
				st.unfollow(req.requireUser(), req.longParam("fuid", -1));
				return StandInServer.reply(2, "已取消关注");
			}
		});
	}
}
