// Part of the stand-in server (see StandInServer): stock pages, intraday and K-line data, and the
// article lists by tag (a stock's page, a player's investment page).
//
// Everything is computed from the stock data file (State.stocks): the quote fields of a stock are its
// last trading day ("date"), "intraday" holds that day's rows (HH:mm, price, cumulative volume) and "bars"
// the daily bars before it. The day itself becomes the newest daily bar (jk/h/l/c/cjl) unless the stock
// is suspended (state != 0). Weekly and monthly bars are built from the daily ones. Times are epoch ms in
// the server's time zone (the app and the tests share it; run with -Duser.timezone=Asia/Shanghai for
// market time).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Company {

	/** One K-line bar; time is the epoch ms of the bar's last trading day (midnight). */
	static class Bar {
		long time;
		double open, high, low, close;
		long vol;
		LocalDate day;
	}

	public static void register(final StandInServer s) {
		final State st = s.state;

		// companyCode -> state 2 + the quote as StockBean fields, stockState, marketState
		s.routes.put("/mobile/list/getOneCompany", new Handler() {
			public Object handle(Request req) {
				JsonObject stock = stock(st, req.param("companyCode"));
				if (stock == null) {
					return StandInServer.reply(1, "没有找到该股票");
				}
				return quote(stock);
			}
		});

		// companycode, time (last cached point) -> state 2 + stockStatus + data "time,price,cumVol,zs,ratio\n..."
		s.routes.put("/mobile/trade/getTimeChartData", new Handler() {
			public Object handle(Request req) {
				JsonObject stock = stock(st, req.param("companycode"));
				if (stock == null) {
					return StandInServer.reply(1, "没有找到该股票");
				}
				JsonArray rows = stock.has("intraday") ? stock.getAsJsonArray("intraday") : new JsonArray();
				if (state(stock) != 0 || rows.size() == 0) {
					return StandInServer.reply(1, "该股票今日无交易");
				}
				LocalDate day = LocalDate.parse(stock.get("date").getAsString());
				double zs = stock.get("zs").getAsDouble();
				// Volume per minute is the difference of cumulative volumes within the reply, so a reply
				// for "newer than time" starts at the last row at or before time (which the app drops).
				long since = req.longParam("time", -1);
				int first = 0;
				for (int i = 0; i < rows.size(); i++) {
					if (since >= 0 && rowTime(day, rows.get(i)) <= since) {
						first = i;
					}
				}
				StringBuilder data = new StringBuilder();
				for (int i = first; i < rows.size(); i++) {
					JsonObject r = rows.get(i).getAsJsonObject();
					double price = r.get("price").getAsDouble();
					data.append(rowTime(day, r)).append(',').append(num(price)).append(',')
							.append(r.get("vol").getAsLong()).append(',').append(num(zs)).append(',')
							.append(String.format(Locale.ROOT, "%.6f", (price - zs) / zs)).append('\n');
				}
				JsonObject o = StandInServer.reply(2, "");
				// 1: the day is over, the chart ends at the last row; 0: it runs on to now
				o.addProperty("stockStatus", LocalDateTime.now().isBefore(day.atTime(closeTime(code(stock)))) ? 0 : 1);
				o.addProperty("data", data.toString());
				return o;
			}
		});

		// companycode, type (0 day, 1 week, 2 month), limit, ftype (1 newer, 0 older than time), v, time
		s.routes.put("/mobile/trade/getTradeDataByTypeV3", new Handler() {
			public Object handle(Request req) {
				JsonObject stock = stock(st, req.param("companycode"));
				if (stock == null) {
					JsonObject o = StandInServer.reply(1, "没有找到该股票");
					o.addProperty("version", 0);
					return o;
				}
				int type = req.intParam("type", 0);
				List<Bar> bars = type == 1 ? group(daily(stock), false) : type == 2 ? group(daily(stock), true) : daily(stock);
				long version = version(stock);
				int limit = Math.max(1, req.intParam("limit", 90));
				int ftype = req.intParam("ftype", 1);
				long time = req.longParam("time", -1);
				StringBuilder data = new StringBuilder();
				if (ftype != 0 && req.longParam("v", 0) == version) {
					// the app appends these to its cache as given: oldest first, from its newest bar on
					int n = 0;
					for (int i = 0; i < bars.size() && n < limit; i++) {
						if (bars.get(i).time >= time) {
							row(data, bars, i);
							n++;
						}
					}
				} else {
					// first load, changed version or history older than time: the app reverses them, newest first
					int n = 0;
					for (int i = bars.size() - 1; i >= 0 && n < limit; i--) {
						if (ftype != 0 || time < 0 || bars.get(i).time < time) {
							row(data, bars, i);
							n++;
						}
					}
				}
				JsonObject o = StandInServer.reply(2, "");
				o.addProperty("version", version);
				o.addProperty("data", data.toString());
				// the newest bar: volume before today, today's volume, its change and the current price
				if (!bars.isEmpty()) {
					Bar last = bars.get(bars.size() - 1);
					boolean traded = state(stock) == 0;
					long today = traded ? stock.get("cjl").getAsLong() : 0;
					o.addProperty("detalVolume", last.vol - today);
					o.addProperty("cjl", today);
					o.addProperty("zdf", String.format(Locale.ROOT, "%.2f%%", change(bars, bars.size() - 1)));
					o.addProperty("curPrice", traded ? stock.get("c").getAsDouble() : 0);
				}
				return o;
			}
		});

		// companycode (a stock code, a topic or "<nick>的投资"), startTime, endTime, limit -> the articles tagged so
		s.routes.put("/mobile/microblog/getArticleListByCompany", new Handler() {
			public Object handle(Request req) {
				Articles store = Articles.of(s);
				return store.listReply(store.byTag(req.param("companycode", "")), req);
			}
		});
	}

	static JsonObject stock(State st, String code) {
		return code == null ? null : st.stocks.get(code.trim().toLowerCase(Locale.ROOT));
	}

	static String code(JsonObject stock) {
		return stock.get("code").getAsString();
	}

	/** 0 trading, 1 suspended, -1 delisted */
	static int state(JsonObject stock) {
		return stock.has("state") ? stock.get("state").getAsInt() : 0;
	}

	/** The reply is both envelope and StockBean, so its "state" is the envelope's 2; the stock's own is stockState. */
	static JsonObject quote(JsonObject stock) {
		double c = stock.get("c").getAsDouble();
		double zs = stock.get("zs").getAsDouble();
		LocalDate day = LocalDate.parse(stock.get("date").getAsString());
		JsonArray rows = stock.has("intraday") ? stock.getAsJsonArray("intraday") : new JsonArray();
		JsonObject o = StandInServer.reply(2, "");
		o.addProperty("code", code(stock));
		o.addProperty("name", stock.get("name").getAsString());
		o.addProperty("c", c);
		o.addProperty("zs", zs);
		o.addProperty("jk", stock.get("jk").getAsDouble());
		o.addProperty("h", stock.get("h").getAsDouble());
		o.addProperty("l", stock.get("l").getAsDouble());
		o.addProperty("zdf", zs == 0 ? 0 : (c - zs) / zs);
		o.addProperty("czf", c - zs);
		o.addProperty("cjl", String.valueOf(stock.get("cjl").getAsLong()));
		o.addProperty("cje", String.format(Locale.ROOT, "%.2f", stock.get("cje").getAsDouble()));
		o.addProperty("mv", String.format(Locale.ROOT, "%.0f", stock.get("mv").getAsDouble()));
		o.addProperty("pe", String.format(Locale.ROOT, "%.2f", stock.get("pe").getAsDouble()));
		o.addProperty("updataTime", rows.size() > 0 ? rowTime(day, rows.get(rows.size() - 1))
				: millis(day, closeTime(code(stock))));
		o.addProperty("stockState", state(stock));
		o.addProperty("marketState", marketOpen(code(stock), LocalDateTime.now()) ? 1 : 0);
		return o;
	}

	/** Whether the stock's market is trading at that moment: weekdays 09:30-11:30/13:00-15:00 (HK 09:30-12:00/13:00-16:00). */
	static boolean marketOpen(String code, LocalDateTime now) {
		if (now.getDayOfWeek() == DayOfWeek.SATURDAY || now.getDayOfWeek() == DayOfWeek.SUNDAY) {
			return false;
		}
		LocalTime t = now.toLocalTime();
		LocalTime amEnd = code.endsWith(".hk") ? LocalTime.of(12, 0) : LocalTime.of(11, 30);
		return !t.isBefore(LocalTime.of(9, 30)) && !t.isAfter(amEnd)
				|| !t.isBefore(LocalTime.of(13, 0)) && !t.isAfter(closeTime(code));
	}

	static LocalTime closeTime(String code) {
		return code.endsWith(".hk") ? LocalTime.of(16, 0) : LocalTime.of(15, 0);
	}

	static long millis(LocalDate day, LocalTime time) {
		return day.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static long rowTime(LocalDate day, JsonElement row) {
		return millis(day, LocalTime.parse(row.getAsJsonObject().get("time").getAsString()));
	}

	/** The data version the app caches bars under: the stock's trading day as yyyyMMdd. */
	static long version(JsonObject stock) {
		return Long.parseLong(stock.get("date").getAsString().replace("-", ""));
	}

	/** Daily bars from the file, plus the quote's day when the stock traded. */
	static List<Bar> daily(JsonObject stock) {
		List<Bar> out = new ArrayList<Bar>();
		JsonArray bars = stock.has("bars") ? stock.getAsJsonArray("bars") : new JsonArray();
		for (JsonElement e : bars) {
			JsonObject b = e.getAsJsonObject();
			out.add(bar(LocalDate.parse(b.get("time").getAsString()), b.get("open").getAsDouble(), b.get("high").getAsDouble(),
					b.get("low").getAsDouble(), b.get("close").getAsDouble(), b.get("vol").getAsLong()));
		}
		if (state(stock) == 0) {
			out.add(bar(LocalDate.parse(stock.get("date").getAsString()), stock.get("jk").getAsDouble(), stock.get("h").getAsDouble(),
					stock.get("l").getAsDouble(), stock.get("c").getAsDouble(), stock.get("cjl").getAsLong()));
		}
		return out;
	}

	static Bar bar(LocalDate day, double open, double high, double low, double close, long vol) {
		Bar b = new Bar();
		b.day = day;
		b.time = millis(day, LocalTime.MIDNIGHT);
		b.open = open;
		b.high = high;
		b.low = low;
		b.close = close;
		b.vol = vol;
		return b;
	}

	/** Weekly (ISO weeks) or monthly bars: first open, highest high, lowest low, last close, summed volume, last day's time. */
	static List<Bar> group(List<Bar> days, boolean monthly) {
		List<Bar> out = new ArrayList<Bar>();
		Object key = null;
		Bar cur = null;
		for (Bar d : days) {
			Object k = monthly ? YearMonth.from(d.day)
					: d.day.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			if (cur == null || !k.equals(key)) {
				cur = bar(d.day, d.open, d.high, d.low, d.close, 0);
				out.add(cur);
				key = k;
			}
			cur.day = d.day;
			cur.time = d.time;
			cur.high = Math.max(cur.high, d.high);
			cur.low = Math.min(cur.low, d.low);
			cur.close = d.close;
			cur.vol += d.vol;
		}
		return out;
	}

	/** Change in percent against the previous bar's close (the first bar: against its open). */
	static double change(List<Bar> bars, int i) {
		double prev = i > 0 ? bars.get(i - 1).close : bars.get(i).open;
		return prev == 0 ? 0 : (bars.get(i).close - prev) * 100 / prev;
	}

	/** Average close of the n bars up to i, 0 (the app's "none") when there are fewer. */
	static double ma(List<Bar> bars, int i, int n) {
		if (i + 1 < n) {
			return 0;
		}
		double sum = 0;
		for (int j = i - n + 1; j <= i; j++) {
			sum += bars.get(j).close;
		}
		return sum / n;
	}

	/** time,open,high,low,close,volume,changePercent,ma5,ma10,ma20 */
	static void row(StringBuilder out, List<Bar> bars, int i) {
		Bar b = bars.get(i);
		out.append(b.time).append(',').append(num(b.open)).append(',').append(num(b.high)).append(',').append(num(b.low))
				.append(',').append(num(b.close)).append(',').append(b.vol).append(',')
				.append(String.format(Locale.ROOT, "%.2f", change(bars, i))).append(',').append(num(ma(bars, i, 5))).append(',')
				.append(num(ma(bars, i, 10))).append(',').append(num(ma(bars, i, 20))).append('\n');
	}

	static String num(double v) {
		return String.format(Locale.ROOT, "%.3f", v);
	}
}
