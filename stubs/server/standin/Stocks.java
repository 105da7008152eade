// Part of the stand-in server (see StandInServer): the watch list and stock search.
// Each user's watch list is an ordered list of codes with the time each was added (newest first);
// its quotes come from the stock data file (State.stocks): change = c - zs, ratio = change / zs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Stocks {

	/** uid -> (code -> time added), in the user's order. */
	private final Map<Long, LinkedHashMap<String, Long>> lists = new HashMap<Long, LinkedHashMap<String, Long>>();
	private final State st;

	private Stocks(State st) {
		this.st = st;
	}

	public static void register(final StandInServer s) {
		final Stocks w = new Stocks(s.state);

		// -> state 2 + data: the user's stocks in order, with quotes
		s.routes.put("/mobile/user/mystock/getOptional", new Handler() {
			public Object handle(Request req) {
				long uid = req.requireUser();
				JsonArray data = new JsonArray();
				synchronized (w) {
					for (Map.Entry<String, Long> e : w.list(uid).entrySet()) {
						data.add(w.quote(e.getKey(), e.getValue()));
					}
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				o.add("data", data);
				return o;
			}
		});

		// companyCode -> state 2, the stock goes to the front of the list
		s.routes.put("/mobile/user/mystock/save", new Handler() {
			public Object handle(Request req) {
				long uid = req.requireUser();
				String code = req.param("companyCode");
				if (code == null || !w.st.stocks.containsKey(code)) {
					return StandInServer.reply(1, "没有这只股票");
				}
				synchronized (w) {
					LinkedHashMap<String, Long> list = w.list(uid);
					if (list.containsKey(code)) {
						return StandInServer.reply(1, "已在自选股中");
					}
					LinkedHashMap<String, Long> added = new LinkedHashMap<String, Long>();
					added.put(code, System.currentTimeMillis());
					added.putAll(list);
					list.clear();
					list.putAll(added);
				}
				Messages.pushWatchListChanged(s, uid, code, true);
				return StandInServer.reply(2, "添加成功");
			}
		});

		// companyCodes = "A" or "A;B;" -> state 2 when any of them was held
		s.routes.put("/mobile/user/mystock/del", new Handler() {
			public Object handle(Request req) {
				long uid = req.requireUser();
				boolean removed = false;
				synchronized (w) {
					LinkedHashMap<String, Long> list = w.list(uid);
					for (String code : codes(req.param("companyCodes"))) {
						if (list.remove(code) != null) {
							removed = true;
							Messages.pushWatchListChanged(s, uid, code, false);
						}
					}
				}
				return removed ? StandInServer.reply(2, "删除成功") : StandInServer.reply(1, "自选股中没有这些股票");
			}
		});

		// stockCodes = "A;B;C;" the new order; held codes it leaves out keep their place after them
		s.routes.put("/mobile/user/mystock/update", new Handler() {
			public Object handle(Request req) {
				long uid = req.requireUser();
				synchronized (w) {
					LinkedHashMap<String, Long> list = w.list(uid);
					LinkedHashMap<String, Long> ordered = new LinkedHashMap<String, Long>();
					for (String code : codes(req.param("stockCodes"))) {
						if (list.containsKey(code)) {
							ordered.put(code, list.get(code));
						}
					}
					for (Map.Entry<String, Long> e : list.entrySet()) {
						if (!ordered.containsKey(e.getKey())) {
							ordered.put(e.getKey(), e.getValue());
						}
					}
					list.clear();
					list.putAll(ordered);
				}
				return StandInServer.reply(2, "同步成功");
			}
		});

		// q (code or name part), stockType (0 A-shares, 1 Hong Kong, else all), limit
		// -> state 2 + data: uidentify, name, stockType (0 A-share, 1 Hong Kong)
		s.routes.put("/mobile/stock/search", new Handler() {
			public Object handle(Request req) {
				String q = req.param("q", "").trim().toLowerCase(Locale.US);
				int market = req.intParam("stockType", 3);
				int limit = req.intParam("limit", 10);
				JsonArray data = new JsonArray();
				for (JsonObject stock : w.st.stocks.values()) {
					String code = stock.get("code").getAsString();
					String name = stock.get("name").getAsString();
					int type = code.endsWith(".hk") ? 1 : 0;
					if (q.isEmpty() || data.size() >= limit || (market == 0 || market == 1) && type != market) {
						continue;
					}
					if (code.toLowerCase(Locale.US).startsWith(q) || name.toLowerCase(Locale.US).contains(q)) {
						JsonObject item = new JsonObject();
						item.addProperty("uidentify", code);
						item.addProperty("name", name);
						item.addProperty("stockType", type);
						data.add(item);
					}
				}
				JsonObject o = StandInServer.reply(2, "搜索成功");
				o.add("data", data);
				return o;
			}
		});
	}

	/** The user's list, made on first use. Call holding this. */
	private LinkedHashMap<String, Long> list(long uid) {
		LinkedHashMap<String, Long> list = lists.get(uid);
		if (list == null) {
			list = new LinkedHashMap<String, Long>();
			lists.put(uid, list);
		}
		return list;
	}

	/** One watch-list row: code, name, c, zs, czf, zdf, state and the time it was added. */
	private JsonObject quote(String code, long time) {
		JsonObject stock = st.stocks.get(code);
		double c = stock.get("c").getAsDouble();
		double zs = stock.get("zs").getAsDouble();
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("name", stock.get("name").getAsString());
		o.addProperty("c", c);
		o.addProperty("zs", zs);
		o.addProperty("czf", c - zs);
		o.addProperty("zdf", zs == 0 ? 0 : (c - zs) / zs);
		o.addProperty("state", stock.get("state").getAsInt());
		o.addProperty("time", time);
		return o;
	}

	/** "A;B;" or "A" -> [A, B]. */
	static List<String> codes(String joined) {
		List<String> out = new ArrayList<String>();
		if (joined != null) {
			for (String code : joined.split(";")) {
				if (!code.trim().isEmpty()) {
					out.add(code.trim());
				}
			}
		}
		return out;
	}
}
