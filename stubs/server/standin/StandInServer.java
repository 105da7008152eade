/*
 * Stand-in for the app's servers and its MQTT broker. This is not a defect and not part of the app.
 *
 * The app talks to several HTTP hosts (www.app.example, www.service.example, api.weibo.com, ...)
 * and to an MQTT broker, none of which exist here. The app's HttpService sends every request to
 * http://localhost:<port>, keeping only path and query, so this one small program answers all of
 * them. It keeps in-memory state (State) that the app's own requests fill and computes every reply
 * from that state and the request; nothing is canned. An embedded Moquette broker plays the MQTT
 * server; publish() sends the push messages that PushService reads.
 *
 * Start: java -cp <test classpath> standin.StandInServer
 *   -Dstockapp.port (HTTP, default 8080), -Dstockapp.mqtt.port (MQTT, default 1883),
 *   -Dstockapp.data (stock data file, default stubs/server/stocks.json).
 *
 * Extending: one class per area (Accounts, later Stocks, Articles, ...) with a static
 * register(StandInServer) that puts its handlers into routes; add its call in start().
 * Route keys are exact paths; a key ending in "/" matches every path under it (longest wins).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

	/** Answers one request. Return the reply (a JsonElement or any object gson can write), or null after writing the response yourself. */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	/** Thrown by a handler to answer with an HTTP status (401 = the app's "log in again"). */
	public static class HttpError extends RuntimeException {
		public final int status;

		public HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One incoming request: path, method, query + form parameters, and the caller's identity. */
	public class Request {
		public final HttpExchange exchange;
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(HttpExchange exchange, Map<String, String> params) {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.params = params;
		}

		/** The parameter, or null when missing, empty or the literal "null" the app sends for unset values. */
		public String param(String name) {
			String v = params.get(name);
			return v == null || v.isEmpty() || "null".equals(v) ? null : v;
		}

		public String param(String name, String def) {
			String v = param(name);
			return v == null ? def : v;
		}

		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(param(name, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public long longParam(String name, long def) {
			try {
				return Long.parseLong(param(name, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The logged-in user's uid (headers "uid" + "token" must match a live token), or null. */
		public Long currentUid() {
			String token = header("token");
			String uid = header("uid");
			Long owner = token == null ? null : state.uidForToken(token);
			return owner != null && String.valueOf(owner).equals(uid) ? owner : null;
		}

		/** The logged-in user's uid; otherwise answers 401 so the app asks the user to log in again. */
		public long requireUser() {
			Long uid = currentUid();
			if (uid == null) {
				throw new HttpError(401, "请重新登录");
			}
			return uid;
		}
	}

	public static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final State state;
	public final Map<String, Handler> routes = Collections.synchronizedMap(new LinkedHashMap<String, Handler>());
	private final HttpServer http;
	private final ExecutorService executor;
	private final Server broker;
	private final AtomicInteger messageIds = new AtomicInteger();

	private StandInServer(int httpPort, int mqttPort, State state) throws IOException {
		this.state = state;
		broker = new Server();
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(mqttPort));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("allow_zero_byte_client_id", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("netty.epoll", "false");
		broker.startServer(new MemoryConfig(p));

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", this::serve);
	}

	/** Loads the stock data, registers every area's routes and starts HTTP and MQTT. */
	public static StandInServer start(int httpPort, int mqttPort) throws IOException {
		State state = new State();
		state.loadStocks(System.getProperty("stockapp.data", "stubs/server/stocks.json"));
		StandInServer s = new StandInServer(httpPort, mqttPort, state);
		Accounts.register(s);
		Stocks.register(s);
		Company.register(s);
		Articles.register(s);
		Chances.register(s);
		Game.register(s);
		Messages.register(s);
		Profile.register(s);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		broker.stopServer();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int mqttPort() {
		return broker.getPort();
	}

	/** Publishes payload (JsonElement, String or any object, written as JSON) to topic through the broker. */
	public void publish(String topic, Object payload) {
		String text = payload instanceof String ? (String) payload : GSON.toJson(payload);
		MqttPublishMessage msg = MqttMessageBuilders.publish()
				.topicName(topic)
				.qos(MqttQoS.AT_LEAST_ONCE)
				.retained(false)
				.messageId(messageIds.incrementAndGet() % 65535 + 1)
				.payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8)))
				.build();
		broker.internalPublish(msg, "stand-in-server");
	}

	/** A reply object with the envelope every endpoint uses: state and msg. */
	public static JsonObject reply(int state, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("state", state);
		o.addProperty("msg", msg);
		return o;
	}

	private Handler route(String path) {
		synchronized (routes) {
			Handler h = routes.get(path);
			String best = null;
			if (h == null) {
				for (String key : routes.keySet()) {
					if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
						best = key;
					}
				}
				h = best == null ? null : routes.get(best);
			}
			return h;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
					parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
				}
			}
			Request req = new Request(ex, params);
			Handler h = route(req.path);
			Object result;
			int status = 200;
			if (h == null) {
				status = 404;
				result = reply(1, "no such path: " + req.path);
			} else {
				try {
					result = h.handle(req);
				} catch (HttpError e) {
					status = e.status;
					result = reply(1, e.getMessage());
				}
			}
			if (result != null) {
				writeJson(ex, status, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			writeJson(ex, 500, reply(1, "server error: " + e));
		} finally {
			ex.close();
		}
	}

	public static void writeJson(HttpExchange ex, int status, Object body) throws IOException {
		String text = body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
		writeBytes(ex, status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("stockapp.port", 8080);
		int mqttPort = Integer.getInteger("stockapp.mqtt.port", 1883);
		final StandInServer s = start(port, mqttPort);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				s.stop();
			}
		});
		System.out.println("stand-in server: http://127.0.0.1:" + s.httpPort() + "  mqtt tcp://127.0.0.1:" + s.mqttPort());
	}

	/** Adds a listener for the broker's events (connections, subscriptions, publishes). */
	public void addInterceptHandler(io.moquette.interception.InterceptHandler handler) {
		broker.addInterceptHandler(handler);
	}
}
