/*
 * Holds the app's shared constants and its mutable global fields. The constants include preference
 * key names, cache keys and size limits, network timeouts, and social-platform settings. There are
 * also MQTT broker settings and relative server endpoint paths listed beside a host base.
 * Non-final fields without an initializer, such as the screen sizes, device info and storage path,
 * read as null, 0 or 0.0f until code assigns them. Any reader of those fields has to cope with
 * these defaults.
 */
package com.lorleren.tools;

public class Constant {
	// SharedPreference
	public static String SharedPreferencesName = "SharedPreferences";
	public final static String PREF_NEWCHATALERT = "PREF_NEWCHATALERT";
	/**
	 * The stored key string differs from the constant's name ("LOAGINIMAGEONWIFI"). Changing any
	 * key's string value leaves values already saved under the old key unread.
	 */
	public final static String PREF_LOADIMAGEONWIFI = "LOAGINIMAGEONWIFI";
	public final static String PREF_RECEIVEMSGAFTEREXIT = "RECEIVEMSGAFTEREXIT";
	public static final String PREF_LASTUPDATEVERSION = "LASTUPDATEVERSION";
	public final static String PREF_DTIME = "DTIME";
	/**
	 * These two keys pair with DEFAULT_STOCK_REFRESH_TIME_WIFI (5) and
	 * DEFAULT_STOCK_REFRESH_TIME_GPRS (0) declared below.
	 */
	public final static String PREF_STOCKREFRESHTIME_WIFI = "WIFITIME";
	public final static String PREF_STOCKREFRESHTIME_GPRS = "GPRSTIME";
	public final static String PREF_GUIDE_ENABLE = "PREF_GUIDE_ENABLE";
	public final static String PREF_FIRSTENTER_SPLASH = "PREF_FIRSTENTER_SPLASH";
	public final static String PREF_SEARCHDATA = "SEARCH_DATA";
	public final static String PREF_MYCHANCETIME = "PREF_MYCHANCETIME";
	public final static String PREF_SQUARECHANCETIME = "PREF_SQUARECHANCETIME";

	// Type of display sns
	public final static String SNS_FLAG_LOGIN = "SNS_FLAG_LOGIN";
	public final static String SNS_FLAG_SHARE = "SNS_FLAG_SHARE";
	public final static String SNS_FLAG_BIND = "SNS_FLAG_BIND";
	public final static String SNS_FLAG_VIP = "SNS_FLAG_VIP";

	// Custom
	public static String CACHE_KEY_MY_CHANCE = "CACHE_KEY_MY_CHANCE";
	public static String CACHE_KEY_SQUARE_CHANCE = "CACHE_KEY_SQUARE_CHANCE";
	public final static String CACHE_KEY_TOPIC_LAST = "CACHE_KEY_TOPIC_LAST";
	public final static String CACHE_KEY_TOPIC_HOST = "CACHE_KEY_TOPIC_HOST";
	public final static int ARTICLE_COMMENT_LIMIT = 10;
	public final static int ARTICLECACHE_MAXCOUNT = 10;
	public final static int CHANCECACHE_MAXCOUNT = 10;
	public final static int TOPICLISTCACHE_MAXCOUNT = 10;
	public final static int MESSAGECACHE_MAXCOUNT = 25;
	public final static int MESSAGEENTERCACHE_MAXCOUNT = 10;
	public final static int MINCOUNT_PUBLISHARTICLE = 4;
	public final static String HTTP_HEADER_ANDROID_FLAG = "Android";
	public final static String HTTP_HEADER_USER_AGENT = "USER_AGENT";
	/**
	 * Both timeouts are in milliseconds: 30 * 1000 = 30000.
	 */
	public static final int REQUEST_TIMEOUT = 30 * 1000;// 30s
	public static final int SO_TIMEOUT = 30 * 1000; // 30s
	public static final String FileName_SearchData = "SearchData";
	/**
	 * STORAGE_DIRECTORY reads null and LRUCAHCE_MAX_MEMORY reads 0 until they are assigned.
	 */
	public static String STORAGE_DIRECTORY;
	/**
	 * Starts as true and is a plain mutable static, so it has no synchronization or visibility
	 * guarantee across threads.
	 */
	public static boolean isScreenOn = true;
	public static int LRUCAHCE_MAX_MEMORY;
	public final static int DEFAULT_STOCK_REFRESH_TIME_WIFI = 5;
	public final static int DEFAULT_STOCK_REFRESH_TIME_GPRS = 0;
	/**
	 * The prefix ends with a slash, so whatever is appended to it should not start with one.
	 */
	public static final String userPicPrex = "http://img.stockimages.example/imagecenter/face/";
	/**
	 * The topic type values 0 and 1 line up with CACHE_KEY_TOPIC_LAST and CACHE_KEY_TOPIC_HOST.
	 */
	public final static int TOPIC_TYPE_LAST = 0;
	public final static int TOPIC_TYPE_HOST = 1;
	/**
	 * A long value in milliseconds, 60 * 1000 = 60000, which is one minute. It is not final, so it
	 * can be changed at runtime.
	 */
	public static long SMS_OVER_TIME = 60 * 1000;

	// Screen information
	public static int screentWidth = 0;
	public static int screentHeight = 0;
	public static int archetypeWidth = 320;
	public static int archetypeHeight = 480;
	/**
	 * The three ratio fields read 0.0f until assigned, so scaling by them before then gives 0.
	 */
	public static float ratioWidth;
	public static float ratioHeight;
	public static float ratioScreen;

	public static String appName;
	public static String appVersion;
	public static String platformVersion;
	public static int sdkVersion;
	public static int densityDpi = 0;

	/**
	 * Adding or reordering constants changes their ordinal() values, which matters wherever
	 * ordinals are stored or compared.
	 */
	public enum ImageType {
		USERPIC, CONTENTPIC, URLPIC, rUSERPIC, rCONTENTPIC, rURLPIC
	}

	public enum NETWORK_TYPE {
		SG, TG, FG, MOBILE, WIFI, NONE
	}

	/**
	 * The field is null until assigned, and a switch on a null enum throws NullPointerException.
	 */
	public static NETWORK_TYPE networkState;

	// MQTTConstance
	// The broker can be set with -Dstockapp.mqtt.host / -Dstockapp.mqtt.port (the stand-in server's broker).
	public final static String MQTT_HOST = System.getProperty("stockapp.mqtt.host", "www.stockapp.example");
	public final static int MQTT_PORT = Integer.getInteger("stockapp.mqtt.port", 7003);

	// The signature permission (see the manifest) that a sender needs to reach the app's own
	// receivers before Android 13, where RECEIVER_NOT_EXPORTED does not exist.
	public final static String PERMISSION_INTERNAL_BROADCAST = "com.lorleren.mystock.permission.INTERNAL_BROADCAST";

	// QQ
	public final static String QQ_APPID = "YOUR_QQ_APPID";

	// Sina
	public static final String SINA_APPKEY = "YOUR_SINA_APPKEY";
	public static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * The fragments join into a single comma-separated list. Every fragment except the last ends
	 * with a comma, and dropping one would fuse two scope names into one.
	 */
	public static final String SINA_SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	// Weixin
	public static final String WEIXIN_APPID = "YOUR_WEIXIN_APPID";
	/** Weixin platform supports api version now. */
	public static final String WEIXIN_VERSION = "1";
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	// platform definition
	public final static int PLATFORM_SINA = 0;
	public final static int PLATFORM_QQ = 1;
	public final static int PLATFOR_SYSTEM = 4;
	public final static int PLATFORM_WEIXIN = 3;

	/** Url of Host */
	public final static String host = "http://www.stockapp.example";

	/**
	 * The paths are static final String literals, so they are compile-time constants copied into
	 * the classes that use them. Changing one means recompiling those callers.
	 */
	public final static String CompanyInfoURL = "/mobile/list/getOneCompany";
	public final static String RegisterPushService = "/mobile/msg/registerPushService";
	public final static String loginUrl = "/mobile/user/members/simpleLogin";
	public final static String getUserInfoUrl = "/mobile/user/getInfo";

	public final static String chanceUrl = "/mobile/stock/getNewIndexChances";
	public final static String chanceSquareUrl = "/mobile/stock/getSquareIndexChances";
	public final static String getArticleAndCommentURL = "/mobile/microblog/getArticleAndComments";
	public static final String getCommentByArticleUrl = "/mobile/microblog/getCommentByArticle";
	public static final String addCommentsUrl = "/mobile/microblog/addComments";
	public static final String replyCommentUrl = "/mobile/microblog/addCommentByReply";
	public static final String addChanceCommentsUrl = "/mobile/microblog/addStockChanceComments";
	public static final String replyChanceCommentUrl = "/mobile/microblog/addStockChanceCommentByReply";
	public static final String forceUpdate = "/mobile/microblog/checkVersion";
	public static final String publicBlogUrl = "/mobile/microblog/publish";
	public static final String getStockZoneArticle = "/mobile/microblog/getFollowPageArticle";

	public static final String getUserArticle = "/mobile/user/articles";
	public static final String delArticleUrl = "/mobile/microblog/delArticle";
	public static final String followUrl = "/mobile/user/follow";
	public static final String unfollowUrl = "/mobile/user/unfollows";
	public static final String getUserFocus = "/mobile/user/focusUsers";
	public static final String getRelationshipURl = "/mobile/user/followers";
	public static final String doRecommentUrl = "/mobile/microblog/recommend";
	public static final String updataUserInfoUrl = "/mobile/user/updateInfo";
	public static final String uploadImage = "/mobile/user/UploadImage";
	public static final String articleFavorite = "/mobile/microblog/favorite";
	public static final String articleUnFavorite = "/mobile/microblog/unfavorite";
	public static final String searchFromNet = "/mobile/search";

	public static final String getMyMessageList = "/mobile/msg/getMyMsgList";
	public static final String delEnterMsg = "/mobile/msg/delTalkMsg";
	public static final String getTalkMessage = "/mobile/msg/getTalkMessage";
	public static final String readTalkMsg = "/mobile/msg/readTalkMessage";
	public static final String sendTalkMessage = "/mobile/msg/sendTalkMsgByme";
	public static final String sendSMSToPhone = "/mobile/sms/send";
	/**
	 * searchStockOnLine and searchStockFromNet hold the same path, so changing one does not change
	 * the other.
	 */
	public static final String searchStockOnLine = "/mobile/stock/search";
	public static final String getTimeChatData = "/mobile/trade/getTimeChartData";
	public static final String StockUrl = "/mobile/user/mystock/getOptional";
	public static final String addMyStockUrl = "/mobile/user/mystock/save";
	public static final String delMyStockUrl = "/mobile/user/mystock/del";
	public static final String updateMyStockUrl = "/mobile/user/mystock/update";
	public static final String getUserPic = "/mobile/user/getHeadImg";
	public static final String updateSearchList = "/mobile/stock/getSearchList";
	public static final String searchStockFromNet = "/mobile/stock/search";
	public static final String getDataTradeByType = "/mobile/trade/getTradeDataByTypeV3";
	public static final String getUidByNick = "/mobile/user/getUserIdByNick";
	public static final String getCompanyArticle = "/mobile/microblog/getArticleListByCompany";
	public static final String chanagePasswd = "/mobile/sms/uppwd";
	public static final String registerUser = "/mobile/members/register";
	public static final String hasPasswd = "/mobile/sms/hasPwd";
	public static final String resetPasswd = "/mobile/sms/findpwd";
	public static final String searchUrl = "/search";
	public static final String logout = "/mobile/user/members/logOut";
	public static final String delCommentOnArticleUrl = "/mobile/microblog/delComment";
	public static final String reportUrl = "/mobile/report/insert";
	public static final String reportTokenID = "/mobile/token/saveToken";
	public static final String doBroadcast = "/mobile/microblog/broadcast";
	public static final String getMyFavoriteUrl = "/mobile/microblog/getMyFavorite";
	public final static String getChanceUnread = "/mobile/stock/getChanceCount";

	// SNS account url
	public final static String regiterBySns = "/mobile/sns/create";
	public final static String snsAuth = "/mobile/sns/auth";
	/**
	 * These three paths use the /mobile/sms/ segment, unlike regiterBySns and snsAuth, which use
	 * /mobile/sns/.
	 */
	public final static String bindSnsAccount = "/mobile/sms/bould";
	public final static String unbindSnsAccount = "/mobile/sms/unBould";
	public final static String getSnsAccountList = "/mobile/sms/bouldList";

	/** about us url */
	public final static String aboutUsUrl = "/about.html";

	// ArticleupDate and upDate
	public final static String getNewArticleCountForZone = "/mobile/microblog/getNewsArticleCount";

	// stockgame url
	public final static String stockGame_userInfo = "/mobile/stockgame/syncUserInfo";
	public final static String stockGame_submitDesc = "/mobile/sr/edit";
	public final static String stockGame_doTansaction = "/mobile/delegate/stock";
	public final static String stockGame_getStockInfo = "/mobile/stock/info";
	public final static String stockGame_getAccount = "/mobile/stockgame/accountInfo";
	public final static String stockGame_rank = "/mobile/stockgame/site/rank";
	public final static String stockGame_getPosition = "/mobile/stockgame/equity";
	public final static String stockGame_delegation = "/mobile/delegation/list";
	public final static String stockGame_cancel = "/mobile/cancel/delegate";
	public final static String stockGame_transaction = "/mobile/transaction/list";
	public final static String stockGame_subscribe = "/mobile/stockgame/subscribe";
	public final static String getRecommendStock = "/mobile/recommend/stocks";

	/**
	 * The topic paths here start with /topic/mobile/, while getTopicType uses /mobile/topic/.
	 */
	public final static String getPushTopicList = "/topic/mobile/myMD5List";
	public final static String myChanceTopic = "/topic/mobile/myTopicList";
	public final static String recommendChanceTopic = "/topic/mobile/recommendTopicList";
	public final static String getTopicType = "/mobile/topic/type";
	public final static String getTopicList = "/topic/mobile/index";
	public final static String getTopicDetail = "/topic/mobile/showDetail";
	public final static String focuseTopic = "/topic/mobile/isfocus";

}
