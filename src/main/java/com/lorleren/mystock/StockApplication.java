/*
 * Holds process-wide state for the app: the watchlist of StockBean, the logged-in User with static
 * uid and token copies of it, an in-memory LruCache of K-line series, and the emoticon list read
 * from an XML resource. Most state is filled lazily on first use. kLineCache is only created by
 * initApplication, so that method has to run before any K-line method. Each database method opens
 * a LiteOrm connection through openDBConnect and closes it before returning. K-line reads go
 * through the memory cache and fall back to the database. Saves merge new points into both the
 * cache and the database.
 */
package com.lorleren.mystock;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.ChanceBean;
import com.lorleren.bean.DataBaseBean;
import com.lorleren.bean.Emotion;
import com.lorleren.bean.KLineBean;
import com.lorleren.bean.MessageBean;
import com.lorleren.bean.StockBean;
import com.lorleren.bean.TopicBean;
import com.lorleren.bean.User;
import com.lorleren.tools.Constant;
import com.lorleren.tools.ExceptionCatchHandler;
import com.lorleren.tools.FileUtils;
import com.lorleren.tools.TimeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class StockApplication extends Application {

	/**
	 * Null until the first load. After that, setMyStock keeps this same list instance and only
	 * replaces its contents.
	 */
	private List<StockBean> myStock;
	private List<Emotion> emotionList;
	private String TAG = "StockApplication";

	public void initApplication() {
		// Installed before the database reads below, so an uncaught exception from them reaches
		// ExceptionCatchHandler.
		Thread.UncaughtExceptionHandler exHandler = new ExceptionCatchHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(exHandler);
		if (myStock == null) {
			getStockFromDB();
		}

		if (loginUser == null) {
			getLoginUser();
		}
		// 获取屏幕尺寸和DPI
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Constant.screentWidth = dm.widthPixels;
		Constant.screentHeight = dm.heightPixels;
		Constant.densityDpi = getResources().getDisplayMetrics().densityDpi;
		// Scale factors against the design size. For example, if archetypeWidth were 720 on a
		// 1080-pixel-wide screen, ratioWidth is 1.5. With ratioHeight 1.4, ratioScreen takes 1.4,
		// so scaled sizes fit both directions.
		Constant.ratioWidth = (float) Constant.screentWidth / Constant.archetypeWidth;
		Constant.ratioHeight = (float) Constant.screentHeight / Constant.archetypeHeight;
		Constant.ratioScreen = Math.min(Constant.ratioWidth, Constant.ratioHeight);
		// 获取当前软件版本号
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			Constant.appVersion = packInfo.versionName;
			Constant.appName = String.valueOf(getResources().getString(R.string.app_name));
		} catch (Exception e) {
			Log.e("获取系统版本", "失败");
		}
		// Build.VERSION.SDK is a string, so it is parsed into an int here.
		Constant.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		// 设置文件目录
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			Constant.STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/toujixia";
		else
			Constant.STORAGE_DIRECTORY = getCacheDir().getPath() + "/toujixia";

		// 设置缓存8分之一的空间
		Constant.LRUCAHCE_MAX_MEMORY = (int) Runtime.getRuntime().maxMemory() / 8;
		// The cast applies to maxMemory() before the division. A 64 MB heap gives 67,108,864 / 8 =
		// 8,388,608, which at 1024 per point holds 8,192 points across all keys. The least
		// recently used series are evicted beyond that.
		kLineCache = new LruCache<String, List<KLineBean>>(Constant.LRUCAHCE_MAX_MEMORY) {
			// The limit is in bytes: a point, with its numbers and their text, is taken as 1 KB.
			@Override
			protected int sizeOf(String key, List<KLineBean> value) {
				return value.size() * 1024;
			}
		};

		Constant.platformVersion = Build.VERSION.RELEASE;
	}

	/**
	 * Returns null when LiteOrm.newInstance throws; the exception is only logged.
	 */
	private DataBase openDBConnect() {
		DataBase dbConnector = null;
		try {
			dbConnector = LiteOrm.newInstance(this, "yzxz.db");
		} catch (Exception e) {
			Log.e(TAG, "打开数据库失败");
		}
		return dbConnector;
	}

	/**
	 * Loads every stored StockBean and copies it into myStock through setMyStock.
	 */
	private void getStockFromDB() {
		DataBase dbConnector = openDBConnect();
		List<StockBean> dbStock = dbConnector.queryAll(StockBean.class);
		setMyStock(dbStock);
		dbConnector.close();
	}

	public List<StockBean> getMyStock() {
		if (myStock == null) {
			getStockFromDB();
		}
		return myStock;
	}

	/**
	 * Reuses the existing list so that holders of the reference returned by getMyStock see the new
	 * contents. A null argument throws at addAll after the old contents have been cleared.
	 */
	public void setMyStock(List<StockBean> myStock) {
		if (this.myStock != null)
			this.myStock.clear();
		else
			this.myStock = new ArrayList<StockBean>();
		this.myStock.addAll(myStock);
	}

	/**
	 * Replaces the whole table with the in-memory list. Removals made by removeMyStock, which only
	 * change memory, reach the database only through this call.
	 */
	public void saveMyStock() {
		DataBase db = openDBConnect();
		db.deleteAll(StockBean.class);
		db.save(myStock);
		db.close();
	}

	/**
	 * Removes at most the first entry whose code matches. The break right after remove ends the
	 * for-each before the iterator can throw ConcurrentModificationException.
	 */
	public void removeMyStock(String code) {
		if (TextUtils.isEmpty(code))
			return;
		if (myStock == null)
			getStockFromDB();
		for (StockBean item : myStock) {
			if (code.equals(item.getCode())) {
				myStock.remove(item);
				break;
			}
		}
	}

	/**
	 * Saves only the leading maxCount elements. With 50 items and maxCount 20, items 0 to 19 are
	 * saved. A maxCount of 0 or less saves an empty list.
	 */
	public <T extends DataBaseBean> void saveData2DB(List<T> data, int maxCount) {
		if (data == null || data.isEmpty())
			return;
		List<T> saveList = new ArrayList<T>();
		for (int i = 0; i < maxCount && i < data.size(); i++) {
			saveList.add(data.get(i));
		}
		DataBase db = openDBConnect();
		db.save(saveList);
		db.close();
	}

	/**
	 * Finds the rows whose COL_KEY equals key through getDataFromDB, which opens and closes its
	 * own connection, then deletes them on this one.
	 */
	public <T extends DataBaseBean> void delDataOnDB(Class<T> clazz, String key) {
		if (TextUtils.isEmpty(key))
			return;
		DataBase db = openDBConnect();
		List<T> cacheData = getDataFromDB(key, clazz);
		db.delete(cacheData);
		db.close();
	}

	public <T extends DataBaseBean> void delDataOnDB(Class<T> clazz) {
		DataBase db = openDBConnect();
		db.deleteAll(clazz);
		db.close();
	}

	/**
	 * An empty key returns an empty list without querying. Otherwise the rows matching COL_KEY are
	 * returned.
	 */
	public <T extends DataBaseBean> List<T> getDataFromDB(String key, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (TextUtils.isEmpty(key))
			return result;
		QueryBuilder qb = new QueryBuilder(clazz).where("COL_KEY=?", new String[] { key });
		DataBase db = openDBConnect();
		result = db.query(qb);
		db.close();
		return result;
	}

	/**
	 * Returns false if any step throws, and the steps after it are skipped. Watchlist, topic and
	 * user rows are kept. The connection is closed in finally in both cases.
	 */
	public boolean clearLocalCache() {
		boolean result = true;
		DataBase db = openDBConnect();
		try {
			// 删除文章缓存
			db.deleteAll(ArticleBean.class);
			// 删除消息缓存
			db.deleteAll(MessageBean.class);
			// 删除k线缓存
			db.deleteAll(KLineBean.class);
			// 删除机会模块缓存
			db.deleteAll(ChanceBean.class);
			// 删除文件缓存
			FileUtils.getInstance().deleteStorageFiles();
			// 删除内存缓存
			kLineCache.evictAll();
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Keyed by createKLineCacheKey. Null until initApplication runs.
	 */
	public LruCache<String, List<KLineBean>> kLineCache;

	/**
	 * An empty code gives a fresh empty list. A hit returns the cached list itself, not a copy. On
	 * a miss the database result is cached even when it is empty, so later calls for the same key
	 * skip the query.
	 */
	public List<KLineBean> getKLineDataFromCache(String code, int type) {
		List<KLineBean> cacheData = new ArrayList<KLineBean>();
		if (TextUtils.isEmpty(code)) {
			Log.e(TAG, "get kline from cache error:code is empty");
			return cacheData;
		}
		long t1 = System.currentTimeMillis();
		String key = createKLineCacheKey(code, type);
		cacheData = kLineCache.get(key);
		if (cacheData != null) {
			long t2 = System.currentTimeMillis();
			Log.e(TAG, "get kline from cache time:" + (t2 - t1));
			return cacheData;
		}
		List<KLineBean> dataFromDB = getKLineDataFromDB(code, type);
		kLineCache.put(key, dataFromDB);
		long t3 = System.currentTimeMillis();
		Log.e(TAG, "get kline from cache time:" + (t3 - t1));
		return dataFromDB;
	}

	private List<KLineBean> getKLineDataFromDB(String code, int type) {
		long sTime = System.currentTimeMillis();
		// Points come back in ascending TIME order, filtered by code and by type passed as text.
		// The merge logic relies on this order.
		QueryBuilder qb = new QueryBuilder(KLineBean.class).appendOrderAscBy("TIME").where("CODE = ? AND TYPE = ?",
				new String[] { code, String.valueOf(type) });
		DataBase db = openDBConnect();
		List<KLineBean> data = db.query(qb);
		db.close();
		long eTime = System.currentTimeMillis();
		Log.i(TAG, "load k line data from db:" + (eTime - sTime));
		return data;
	}

	/**
	 * Merges incoming points, which must be in ascending time, into the cached series and the
	 * database. The list passed in is modified: points already covered are removed from it. fType
	 * 1 appends newer points after the cached end, and any other fType prepends older points
	 * before the cached start. synchronized keeps two merges of the same series from interleaving
	 * their reads and puts.
	 */
	public synchronized void saveKLineData2DB(String code, int kLineType, int fType, List<KLineBean> data, long dataVersion) {
		if (TextUtils.isEmpty(code) || data == null || data.isEmpty()) {
			return;
		}
		// A copy of the cached list: the cached one is left as the cache counted it, and the puts
		// below replace it with this one, so that the cache counts the new size.
		List<KLineBean> cacheData = new ArrayList<KLineBean>(getKLineDataFromCache(code, kLineType));
		String kLineKey = createKLineCacheKey(code, kLineType);

		List<KLineBean> cacheDataBeforeUpdate = null;

		if (!cacheData.isEmpty()) {
			boolean clearLocalData = false;
			if (kLineType == 0) {
				long lastCacheTime = cacheData.get(cacheData.size() - 1).getTime();
				long firstDataTime = data.get(0).getTime();
				// 如果日期不等，说明指数的日分时更新，本地缓存的日分时失效
				if (!TimeUtils.getInstance().isSameDay(lastCacheTime, firstDataTime)) {
					clearLocalData = true;
				}
			} else {
				// 对于非日分时数据，判断服务器的版本号是否和本地相同，如果不同则说明数据更新，本地缓存的数据失效
				long localKLineVersion = getDataFromPref(kLineKey, 0L);
				if (localKLineVersion != dataVersion) {
					saveData2Pref(kLineKey, dataVersion);
					clearLocalData = true;
				}
			}

			if (clearLocalData) {
				// The old points are copied before clear(). The copy is what gets deleted from the
				// database below.
				cacheDataBeforeUpdate = new ArrayList<KLineBean>();
				cacheDataBeforeUpdate.addAll(cacheData);
				cacheData.clear();
			}
		}

		// Reached when nothing was cached or the cache was just invalidated. The incoming points
		// become the whole series, and the old rows are deleted before the new ones are saved.
		if (cacheData.isEmpty()) {
			if (kLineType != 0)
				saveData2Pref(kLineKey, dataVersion);
			cacheData.addAll(data);
			kLineCache.put(kLineKey, cacheData);
			DataBase db = openDBConnect();
			// 如果需要更新本地数据，先删除
			if (cacheDataBeforeUpdate != null && !cacheDataBeforeUpdate.isEmpty()) {
				db.delete(cacheDataBeforeUpdate);
				cacheDataBeforeUpdate.clear();
			}
			// 保存新的数据
			db.save(data);
			db.close();
			return;
		}
		// Intraday append. Incoming points not later than the last cached time are dropped one at
		// a time from the front. For example, with the last cached point at 10:05 and incoming
		// 10:04, 10:05, 10:06, only 10:06 is appended. If every point is dropped, the method
		// returns without touching the database.
		if (fType == 1 && kLineType == 0) {
			long lastCacheTime = cacheData.get(cacheData.size() - 1).getTime();
			while (true) {
				long firstDataTime = data.get(0).getTime();
				if (lastCacheTime < firstDataTime) {
					cacheData.addAll(data);
					kLineCache.put(kLineKey, cacheData);
					break;
				} else {
					data.remove(0);
				}
				if (data.isEmpty())
					return;
			}
		} else if (fType == 1) {
			KLineBean lastCache = cacheData.get(cacheData.size() - 1);
			KLineBean firstData = data.get(0);
			// Only the first incoming point can share the last cached time. An identical point is
			// dropped. A differing one replaces the cached point in memory.
			if (firstData.getTime() == lastCache.getTime()) {
				if (lastCache.getC() == firstData.getC() && lastCache.getOpen() == firstData.getOpen() && lastCache.getHight() == firstData.getHight()
						&& lastCache.getLow() == firstData.getLow() && lastCache.getVol() == firstData.getVol()) {
					// 整个点都相同，删除第一个点
					data.remove(0);
					if (data.isEmpty())
						return;
				} else {
					// 时间相同，但数据不同，删除缓存的最后一个点
					cacheData.remove(cacheData.size() - 1);
				}
			}
			// Same front trimming as the intraday case, now against the possibly shortened cache.
			if (!cacheData.isEmpty()) {
				long lastCacheData = cacheData.get(cacheData.size() - 1).getTime();
				while (true) {
					long firstDataTime = data.get(0).getTime();
					if (lastCacheData < firstDataTime) {
						cacheData.addAll(data);
						kLineCache.put(kLineKey, cacheData);
						break;
					} else {
						data.remove(0);
					}
					if (data.isEmpty())
						return;
				}
			} else {
				// The cache held only the point just removed, so all incoming points are appended.
				cacheData.addAll(data);
				kLineCache.put(kLineKey, cacheData);
			}
		} else {
			// Prepend: incoming points are dropped from the end until the last one is older than
			// the first cached point. With cached data starting on day 10 and incoming days 8, 9,
			// 10, day 10 is dropped and days 8 and 9 are inserted at index 0.
			long firstCacheTime = cacheData.get(0).getTime();
			while (true) {
				long lastDataTime = data.get(data.size() - 1).getTime();
				if (lastDataTime < firstCacheTime) {
					cacheData.addAll(0, data);
					kLineCache.put(kLineKey, cacheData);
					break;
				} else {
					data.remove(data.size() - 1);
				}
				if (data.isEmpty())
					return;
			}
		}
		// Only the trimmed incoming points are saved, since the rows already cached are in the
		// database.
		DataBase db = openDBConnect();
		db.save(data);
		db.close();
	}

	/**
	 * Point identity by K-line type: 0 compares exact times, 1 the same day, 2 the same week, 3
	 * the same month. Any other type returns false.
	 */
	private boolean isSamePoint(int kLineType, long time1, long time2) {
		boolean isSamePoint = false;
		switch (kLineType) {
		case 0:
			if (time1 == time2) {
				isSamePoint = true;
			} else {
				isSamePoint = false;
			}
			break;
		case 1:
			isSamePoint = TimeUtils.getInstance().isSameDay(time1, time2);
			break;
		case 2:
			isSamePoint = TimeUtils.getInstance().isSameWeek(time1, time2);
			break;
		case 3:
			isSamePoint = TimeUtils.getInstance().isSameMonth(time1, time2);
			break;
		default:
			break;
		}
		return isSamePoint;
	}

	public String createKLineCacheKey(String code, int type) {
		// Plain concatenation: code "600000" with type 1 gives "6000001".
		return code + String.valueOf(type);
	}

	/**
	 * Static copies of the login user's uid and token. getLoginUser and setLoginUser fill them,
	 * and logout resets them to -1 and null.
	 */
	public static long uid;
	public static String token;
	private User loginUser;

	/**
	 * Queries users flagged _IsLogin. The user is taken only when exactly one row matches. With
	 * zero or several matches the field stays null, the static fields are unchanged, and the query
	 * runs again on the next call.
	 */
	public User getLoginUser() {
		if (loginUser == null) {
			DataBase db = openDBConnect();
			Boolean isLogin = true;
			QueryBuilder userQb = new QueryBuilder(User.class).where("_IsLogin=?", new Boolean[] { isLogin });
			List<User> userList = db.query(userQb);
			if (userList.size() == 1) {
				loginUser = userList.get(0);
				token = loginUser.getToken();
				uid = loginUser.getUid();
			}
			db.close();
		}
		return loginUser;
	}

	/**
	 * Copies only the profile fields; uid, nick and login state are kept. The token is replaced
	 * only when the new one is non-empty. Does nothing when no user is logged in.
	 */
	public void updateUserInfo(User user) {
		if (user == null)
			return;
		if (loginUser == null)
			getLoginUser();
		if (loginUser == null)
			return;
		loginUser.setUserPicSrc(user.getUserPicSrc());
		loginUser.setGender(user.isGender());
		loginUser.setProv(user.getProv());
		loginUser.setCity(user.getCity());
		loginUser.setArea(user.getArea());
		loginUser.setDesc(user.getDesc());
		if (!TextUtils.isEmpty(user.getToken())) {
			token = user.getToken();
			loginUser.setToken(token);
		}
		DataBase db = openDBConnect();
		db.save(loginUser);
		db.close();
	}

	/**
	 * Requires a logged-in user. When getLoginUser finds none, loginUser is null and setLogin
	 * throws.
	 */
	public void logout() {
		getLoginUser();
		loginUser.setLogin(false);
		loginUser.setToken(null);
		DataBase db = openDBConnect();
		db.save(loginUser);
		db.close();
		loginUser = null;
		token = null;
		uid = -1;
	}

	/**
	 * Wipes the previous user's local data, then clears the old user's login flag before saving
	 * the new one. This leaves getLoginUser's single-match query exactly one row.
	 */
	public void setLoginUser(long uid, String nick, String userPic, String token) {
		if (loginUser == null)
			getLoginUser();
		clearUserData();

		DataBase db = openDBConnect();
		if (loginUser != null) {
			loginUser.setLogin(false);
			db.save(loginUser);
			loginUser = null;
		}
		loginUser = new User();
		loginUser.setUid(uid);
		loginUser.setUserPicSrc(userPic);
		loginUser.setNick(nick);
		loginUser.setToken(token);
		loginUser.setLogin(true);
		loginUser.setLoginTime(TimeUtils.getInstance().getServerCurrentTime());
		db.save(loginUser);
		db.close();

		saveData2Pref("UID", uid);
		// Stores the uid in preferences and turns on subscription to all topics for the new login.
		saveData2Pref("PREF_SUBSCRIBE_ALL_TOPIC", true);

		StockApplication.token = loginUser.getToken();
		StockApplication.uid = loginUser.getUid();
	}

	/**
	 * All preference helpers share this one private file.
	 */
	private SharedPreferences getSharePreferencesInstance() {
		return getSharedPreferences(Constant.SharedPreferencesName, Context.MODE_PRIVATE);
	}

	public void saveData2Pref(String key, Boolean data) {
		SharedPreferences.Editor editor = getSharePreferencesInstance().edit();
		editor.putBoolean(key, data);
		// commit writes synchronously. A key must be read with the overload of the type it was
		// written with, since SharedPreferences throws ClassCastException on a type mismatch.
		editor.commit();
	}

	public void saveData2Pref(String key, long data) {
		SharedPreferences.Editor editor = getSharePreferencesInstance().edit();
		editor.putLong(key, data);
		editor.commit();
	}

	public void saveData2Pref(String key, String data) {
		SharedPreferences.Editor editor = getSharePreferencesInstance().edit();
		editor.putString(key, data);
		editor.commit();
	}

	public void saveData2Pref(String key, int data) {
		SharedPreferences.Editor editor = getSharePreferencesInstance().edit();
		editor.putInt(key, data);
		editor.commit();
	}

	public boolean getDataFromPref(String key, boolean defaut) {
		SharedPreferences sp = getSharePreferencesInstance();
		return sp.getBoolean(key, defaut);
	}

	public long getDataFromPref(String key, long defaut) {
		SharedPreferences sp = getSharePreferencesInstance();
		return sp.getLong(key, defaut);
	}

	public String getDataFromPref(String key, String defaut) {
		SharedPreferences sp = getSharePreferencesInstance();
		return sp.getString(key, defaut);
	}

	public int getDataFromPref(String key, int defaut) {
		SharedPreferences sp = getSharePreferencesInstance();
		return sp.getInt(key, defaut);
	}

	/**
	 * Deletes the user-owned tables and empties the in-memory watchlist. The chance timestamps are
	 * reset to 0 and the new-chat flag to false. User rows and kLineCache are kept.
	 */
	public void clearUserData() {
		DataBase db = openDBConnect();
		db.deleteAll(StockBean.class);// 自选股数据库
		if (myStock != null)
			myStock.clear();
		db.deleteAll(MessageBean.class);// 消息数据库
		db.deleteAll(TopicBean.class);// 话题数据库
		db.deleteAll(ArticleBean.class);// 文章数据库
		db.delete(ChanceBean.class);// 机会数据库

		// 清空机会数据的缓存时间
		saveData2Pref("PREF_MYCHANCETIME", 0L);
		saveData2Pref("PREF_SQUARECHANCETIME", 0L);
		saveData2Pref("PREF_NEWCHATALERT", false);
		db.close();
	}

	/**
	 * Linear search that loads the list on first use. Returns null when no tag matches, including
	 * for a null tag.
	 */
	public String getEmotionSrcByTag(String tag) {
		if (emotionList == null)
			loadEmotionTagFromFile();
		for (Emotion e : emotionList) {
			if (e.getTag().equals(tag))
				return e.getSrc();
		}
		return null;
	}

	/**
	 * Returns -1 when no tag matches.
	 */
	public int getEmotionSrcIDByTag(String tag) {
		if (emotionList == null)
			loadEmotionTagFromFile();
		for (Emotion e : emotionList) {
			if (e.getTag().equals(tag))
				return e.getSrcID();
		}
		return -1;
	}

	/**
	 * Reads pairs from the XML resource: a key element gives the tag, and the following String
	 * element gives the drawable name. getIdentifier returns 0 when no drawable has that name.
	 * Entries are appended to the existing list, so a second call adds duplicates. A parse error
	 * is logged and keeps the entries read so far.
	 */
	public void loadEmotionTagFromFile() {
		XmlPullParser parser = Xml.newPullParser();
		Emotion emotion = null;
		if (emotionList == null) {
			emotionList = new ArrayList<Emotion>();
		}
		try {
			InputStream in = getResources().openRawResource(R.raw.expression2image);
			parser.setInput(in, "UTF-8");

			int eventType;
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Element names are compared ignoring case. The Emotion is added to the list
					// only when its String element is reached.
					if (name.equalsIgnoreCase("key")) {
						emotion = new Emotion();
						String tag = parser.nextText();
						emotion.setTag(tag);
					} else if (name.equalsIgnoreCase("String")) {
						String src = parser.nextText();
						int srcID = getResources().getIdentifier(src, "drawable", "com.lorleren.mystock");
						emotion.setSrc(src);
						emotion.setSrcID(srcID);
						emotionList.add(emotion);
						emotion = null;
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
		} catch (Exception e) {
			Log.e("loadEmotionTagFromFile", "ERROR:" + e.getMessage());
		}
	}

	public List<Emotion> getEmotionList() {
		if (emotionList == null)
			loadEmotionTagFromFile();
		return emotionList;
	}

	/**
	 * Reloads from the database when the static token is empty or uid is 0. After logout the token
	 * is null, so this queries again and finds no flagged user.
	 */
	public void checkLoginState() {
		if (TextUtils.isEmpty(token) || uid == 0) {
			this.getLoginUser();
		}
	}

	/**
	 * Builds JSON with the MAC address and a device id. The id falls back to the MAC address and
	 * then to ANDROID_ID when empty. Any exception, such as a SecurityException when the
	 * phone-state permission is missing, makes the method return null.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
			if( TextUtils.isEmpty(device_id) ){
				device_id = mac;
			}
			if( TextUtils.isEmpty(device_id) ){
			  device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			}
            json.put("device_id", device_id);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
