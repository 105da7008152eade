// Part of the stand-in server (see StandInServer): account paths - login, SMS codes, phone and SNS
// registration, password reset, profile, logout - plus the Weibo and QQ nickname lookups the app makes.
package standin;

import com.google.gson.JsonObject;

import java.util.Random;

import standin.State.User;
import standin.StandInServer.Handler;
import standin.StandInServer.Request;

public class Accounts {

	private static final Random RANDOM = new Random();

	public static void register(final StandInServer s) {
		final State st = s.state;

		// un, pw, isEncode -> state 3 + uid, token, nick
		s.routes.put("/mobile/user/members/simpleLogin", new Handler() {
			public Object handle(Request req) {
				User u = st.userByPhone(req.param("un"));
				if (u == null || u.password == null || !u.password.equals(req.param("pw"))) {
					return StandInServer.reply(1, "用户名或密码错误");
				}
				return login(st, u, "登录成功");
			}
		});

		// mobile, type (1 register, 2 find password, 3 bind phone) -> state 2 + pwd (the code "sent")
		s.routes.put("/mobile/sms/send", new Handler() {
			public Object handle(Request req) {
				String phone = req.param("mobile");
				int type = req.intParam("type", 0);
				if (!isPhone(phone)) {
					return StandInServer.reply(1, "手机号格式不正确");
				}
				User owner = st.userByPhone(phone);
				if (type == 1 && owner != null) {
					return StandInServer.reply(1, "该手机号已注册");
				} else if (type == 2 && owner == null) {
					return StandInServer.reply(1, "该手机号未注册");
				} else if (type == 3) {
					long uid = req.requireUser();
					if (owner != null && owner.uid != uid) {
						return StandInServer.reply(1, "该手机号已被其他账号绑定");
					}
				} else if (type != 1 && type != 2) {
					return StandInServer.reply(1, "参数错误");
				}
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				st.putSmsCode(phone, type, code);
				JsonObject o = StandInServer.reply(2, "短信已发送");
				o.addProperty("pwd", code);
				return o;
			}
		});

		// platform 4, account, nick, password (= the code from sms/send type 1) -> state 3 + uid, nick, token
		s.routes.put("/mobile/members/register", new Handler() {
			public Object handle(Request req) {
				String phone = req.param("account");
				String nick = trim(req.param("nick"));
				String password = req.param("password");
				synchronized (st) {
					if (!isPhone(phone)) {
						return StandInServer.reply(1, "手机号格式不正确");
					}
					if (st.userByPhone(phone) != null) {
						return StandInServer.reply(1, "该手机号已注册");
					}
					String code = st.smsCode(phone, 1);
					if (code == null || !code.equals(password)) {
						return StandInServer.reply(1, "密码错误,请重新获取");
					}
					String err = checkNick(st, nick);
					if (err != null) {
						return StandInServer.reply(1, err);
					}
					st.dropSmsCode(phone, 1);
					User u = st.createUser(nick);
					u.phone = phone;
					u.password = password;
					return login(st, u, "注册成功");
				}
			}
		});

		// phoneNum, password, comfireNum (the code from sms/send type 2) -> state 3
		s.routes.put("/mobile/sms/findpwd", new Handler() {
			public Object handle(Request req) {
				String phone = req.param("phoneNum");
				String password = req.param("password");
				synchronized (st) {
					User u = st.userByPhone(phone);
					if (u == null) {
						return StandInServer.reply(1, "该手机号未注册");
					}
					String code = st.smsCode(phone, 2);
					if (code == null || !code.equals(req.param("comfireNum"))) {
						return StandInServer.reply(1, "验证码错误");
					}
					if (password == null) {
						return StandInServer.reply(1, "密码不能为空");
					}
					st.dropSmsCode(phone, 2);
					u.password = password;
					return StandInServer.reply(3, "密码重置成功");
				}
			}
		});

		// platform 0/1 + openid, or 3 + code -> state 3 (login) or 2 (not registered yet)
		s.routes.put("/mobile/sns/auth", new Handler() {
			public Object handle(Request req) {
				int platform = req.intParam("platform", -1);
				String openid;
				if (platform == 0 || platform == 1) {
					openid = req.param("openid");
				} else if (platform == 3) {
					// The WeChat stand-in's auth codes name its account: WXCODE_<openid>_<nonce>
					String[] code = String.valueOf(req.param("code")).split("_");
					openid = code.length == 3 ? code[1] : null;
				} else {
					return StandInServer.reply(1, "不支持的登录方式");
				}
				if (openid == null) {
					return StandInServer.reply(1, "授权信息无效");
				}
				User u = st.userBySns(platform, openid);
				if (u != null) {
					return login(st, u, "登录成功");
				}
				JsonObject o = StandInServer.reply(2, "账号未注册");
				if (platform == 3) {
					String token = "wxat-" + Long.toHexString(RANDOM.nextLong());
					st.putWxToken(openid, token);
					o.addProperty("openid", openid);
					o.addProperty("nickname", snsNick(3, openid));
					o.addProperty("access_token", token);
					o.addProperty("expires_in", "7200");
				}
				return o;
			}
		});

		// platform, openid, nickname, access_token, expires_in -> state 3 + uid, nick, token
		s.routes.put("/mobile/sns/create", new Handler() {
			public Object handle(Request req) {
				int platform = req.intParam("platform", -1);
				String openid = req.param("openid");
				String nick = trim(req.param("nickname"));
				String token = req.param("access_token");
				if (platform != 0 && platform != 1 && platform != 3) {
					return StandInServer.reply(1, "不支持的账号类型");
				}
				if (openid == null || token == null) {
					return StandInServer.reply(1, "授权信息无效");
				}
				synchronized (st) {
					if (platform == 3 && !token.equals(st.wxToken(openid))) {
						return StandInServer.reply(1, "授权信息无效");
					}
					if (st.userBySns(platform, openid) != null) {
						return StandInServer.reply(1, "该账号已注册");
					}
					String err = checkNick(st, nick);
					if (err != null) {
						return StandInServer.reply(1, err);
					}
					User u = st.createUser(nick);
					u.sns.put(platform, openid);
					u.snsNick.put(platform, snsNick(platform, openid));
					return login(st, u, "注册成功");
				}
			}
		});

		// Weibo users/show: uid, access_token -> {"idstr", "name", "screen_name"}
		s.routes.put("/2/users/show.json", new Handler() {
			public Object handle(Request req) {
				String uid = req.param("uid");
				JsonObject o = new JsonObject();
				if (uid == null || req.param("access_token") == null) {
					o.addProperty("error", "invalid_access_token");
					o.addProperty("error_code", 21332);
					o.addProperty("request", req.path);
					return o;
				}
				o.addProperty("idstr", uid);
				o.addProperty("name", snsNick(0, uid));
				o.addProperty("screen_name", snsNick(0, uid));
				return o;
			}
		});

		// QQ get_simple_userinfo: openid, access_token -> {"ret":0, "msg", "nickname"}
		s.routes.put("/user/get_simple_userinfo", new Handler() {
			public Object handle(Request req) {
				String openid = req.param("openid");
				JsonObject o = new JsonObject();
				if (openid == null || req.param("access_token") == null) {
					o.addProperty("ret", 100030);
					o.addProperty("msg", "openid or access_token missing");
					return o;
				}
				o.addProperty("ret", 0);
				o.addProperty("msg", "");
				o.addProperty("nickname", snsNick(1, openid));
				return o;
			}
		});

		// uid (whose profile; the caller must be logged in) -> state 2 + profile
		s.routes.put("/mobile/user/getInfo", new Handler() {
			public Object handle(Request req) {
				long me = req.requireUser();
				User u = st.user(req.longParam("uid", me));
				if (u == null) {
					return StandInServer.reply(1, "用户不存在");
				}
				JsonObject o = StandInServer.reply(2, "获取成功");
				synchronized (st) {
					o.addProperty("uid", u.uid);
					o.addProperty("nick", u.nick);
					o.addProperty("userName", userName(u));
					o.addProperty("gender", u.gender);
					o.addProperty("prov", u.prov);
					o.addProperty("city", u.city);
					o.addProperty("area", u.area);
					o.addProperty("desc", u.desc);
					o.addProperty("picUrl", u.picUrl);
				}
				return o;
			}
		});

		// ends the current login: the token stops working
		s.routes.put("/mobile/user/members/logOut", new Handler() {
			public Object handle(Request req) {
				st.dropToken(req.requireUser());
				return StandInServer.reply(2, "已退出登录");
			}
		});
	}

	/** A fresh token for u and the reply login-type paths give: state 3, uid, token, nick. */
	static JsonObject login(State st, User u, String msg) {
		JsonObject o = StandInServer.reply(3, msg);
		o.addProperty("uid", u.uid);
		o.addProperty("token", st.newToken(u.uid));
		o.addProperty("nick", u.nick);
		return o;
	}

	/** The nickname the stand-in SNS serves for an account id, derived from the id. */
	public static String snsNick(int platform, String id) {
		String prefix = platform == 0 ? "weibo_" : platform == 1 ? "qq_" : "wx_";
		return prefix + (id.length() > 6 ? id.substring(0, 6) : id);
	}

	/** What the profile shows as the account name: the phone, else the first bound SNS nick, else the nick. */
	static String userName(User u) {
		if (u.phone != null) {
			return u.phone;
		}
		for (String n : u.snsNick.values()) {
			return n;
		}
		return u.nick;
	}

	static boolean isPhone(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** null when nick can be used, else the message to show. Call holding the state lock. */
	static String checkNick(State st, String nick) {
		if (nick == null || nick.isEmpty()) {
			return "昵称不能为空";
		}
		if (nick.length() > 20) {
			return "昵称过长";
		}
		if (st.userByNick(nick) != null) {
			return "昵称已被使用";
		}
		return null;
	}
}
