/*
 * Fetches chart data for one stock code from a remote endpoint and turns the reply into a Bundle
 * of KLineBean rows for the Task framework's handler. httpExcute picks the endpoint and POST
 * fields from taskParam, and result2Bundle routes the reply by PARAM_KLINE_TYPE: type 0 goes to
 * the minute parser and every other type goes to the candle parser. Both parsers store what they
 * parsed through StockApplication.saveKLineData2DB, then put whatever getKLineDataFromCache
 * returns for the code and type into the bundle. taskParam must hold PARAM_KLINE_TYPE and
 * PARAM_KLINE_CODE, because both methods read them without null checks.
 */
package com.lorleren.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.KLineBean;
import com.lorleren.mystock.StockApplication;
import com.lorleren.services.HttpService;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.Task;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KLineAction extends Task {

    /**
     * Application object from the context; both parsers write parsed rows through it and read back
     * the list that goes into the result bundle.
     */
    private StockApplication stockApplication;

    public KLineAction(Context context, int taskID, Handler handler) {
        super(taskID, handler);
        stockApplication = (StockApplication) context.getApplicationContext();
    }

    @Override
    public String httpExcute() {
        Map<String, String> postParam = new HashMap<String, String>();
        String domain = "http://www.kline.example";
        String path = "";
        // Unboxing a missing PARAM_KLINE_TYPE throws a NullPointerException, so callers must
        // always set it.
        int kLineType = (Integer) taskParam.get(PARAM_KLINE_TYPE);
        postParam.put("companycode", String.valueOf(taskParam.get(PARAM_KLINE_CODE)));
        // time is sent only when the caller supplied one; otherwise the server gets companycode
        // alone, plus the candle fields below.
        if (taskParam.get(PARAM_TIME) != null) {
            postParam.put("time", String.valueOf(taskParam.get(PARAM_TIME)));
        }
        if (kLineType == 0) {
            //获得分时图
            path = "/mobile/trade/getTimeChartData";
        } else {
            // Version 0 is sent when the caller has none; dataTrade2Bundle later compares this
            // same value with the version in the reply.
            long version = 0;
            if (taskParam.get(PARAM_VERSION) != null) {
                version = (Long) taskParam.get(PARAM_VERSION);
            }
            postParam.put("v", String.valueOf(version));
            // A caller limit only raises the default: PARAM_LIMIT 60 still sends 90, while 120
            // sends 120.
            int limit = 90;
            if (taskParam.get(PARAM_LIMIT) != null && (Integer) taskParam.get(PARAM_LIMIT) > 90) {
                limit = (Integer) taskParam.get(PARAM_LIMIT);
            }
            postParam.put("limit", String.valueOf(limit));
            // String.valueOf on a missing PARAM_FTYPE sends the text "null".
            postParam.put("ftype", String.valueOf(taskParam.get(PARAM_FTYPE)));
            // The server's type numbering starts one lower than kLineType, so kLineType 1 is sent
            // as "0".
            postParam.put("type", String.valueOf(kLineType - 1));
            //获得K线图
            path = "/mobile/trade/getTradeDataByTypeV3";
        }
        // The raw reply text is returned as is and handed to result2Bundle for parsing.
        return HttpService.getInstance().doPost(domain + path, postParam);
    }

    @Override
    public Bundle result2Bundle(String result) {
        // Uses the same type switch as httpExcute, so a reply is always parsed by the parser that
        // matches its endpoint.
        int kLineType = (Integer) taskParam.get(PARAM_KLINE_TYPE);
        Bundle bundle;
        if (kLineType == 0) {
            bundle = minuteTrade2Bundle(result, kLineType);
        } else {
            bundle = dataTrade2Bundle(result, kLineType);
        }
        // The request identity is added after parsing so the receiver can tell which code, type
        // and ftype the bundle answers.
        bundle.putString(BUNDLE_KEY_COMPANYCODE, String.valueOf(taskParam.get(PARAM_KLINE_CODE)));
        bundle.putInt(BUNDLE_KEY_KLINE_TYPE, (Integer) taskParam.get(PARAM_KLINE_TYPE));
        // Here a missing PARAM_FTYPE falls back to 1.
        bundle.putInt(BUNDLE_KEY_KLINE_FTYPE, taskParam.get(PARAM_FTYPE) != null ? (Integer) taskParam.get(PARAM_FTYPE) : 1);
        return bundle;
    }

    /**
     * 将result转换为bundle for 实时走势
     */
    private Bundle minuteTrade2Bundle(String result, int kLineType) {
        // State 1 stands for failure or no data and is kept unless the reply reports 2; only state
        // 2 leads to a cache write.
        int state = 1;
        String companyCode = String.valueOf(taskParam.get(PARAM_KLINE_CODE));
        List<KLineBean> data = new ArrayList<KLineBean>();
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
                state = jsonObject.get("state").getAsInt();
                if (state == 2) {
                    // data is one string of newline-separated rows, each split by DATA_SEPARATOR
                    // into time, price, cumulative volume, zs and a change ratio.
                    String strData = jsonObject.get("data").getAsString();
                    String[] array = strData.split("\n");
                    if (array.length > 0) {
                        int stockType = StringUtil.getInstance().checkStockType(companyCode);
                        int stockStatus = jsonObject.get("stockStatus").getAsInt();
                        // The first row's timestamp is rounded down to the whole minute, so
                        // 09:30:42 becomes 09:30:00. That start slot's row is always less than a
                        // minute ahead, so the first pass parses a real row and data is never
                        // empty when a gap is filled later.
                        long time = Long.parseLong(array[0].split(DATA_SEPARATOR)[0]);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(time);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        time = cal.getTimeInMillis();

                        long amEndTime;
                        long pmStartTime;
                        long pmEndTime;
                        String formatParam;

                        // For stockType 1 the morning ends at 11:30, the afternoon starts 90
                        // minutes later at 13:00 and ends 120 minutes after that at 15:00. Every
                        // other type ends the morning at 12:00, restarts at 13:00 and closes four
                        // hours after noon at 16:00.
                        if (stockType == 1) {
                            cal.set(Calendar.HOUR_OF_DAY, 11);
                            cal.set(Calendar.MINUTE, 30);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            amEndTime = cal.getTimeInMillis();//上午收盘时间
                            pmStartTime = amEndTime + 1000 * 60 * 90;//下午开盘时间
                            pmEndTime = amEndTime + 1000 * 60 * 90 + 1000 * 60 * 120;//下午收盘时间
                            formatParam = "%.2f";
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, 12);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            amEndTime = cal.getTimeInMillis();//上午收盘时间
                            pmStartTime = amEndTime + 1000 * 60 * 60;//下午开盘时间
                            pmEndTime = amEndTime + 1000 * 60 * 60 * 4;//下午收盘时间
                            formatParam = "%.3f";
                        }

                        long endTime;
                        // With stockStatus 1 the series ends at the last row. Otherwise it runs up
                        // to the server's current time, so minutes with no row yet are filled.
                        if (stockStatus == 1) {
                            endTime = Long.parseLong(array[array.length - 1].split(DATA_SEPARATOR)[0]);
                        } else {
                            //获取服务器当前时间
                            endTime = TimeUtils.getInstance().getServerCurrentTime();
                            // A server time of 12:10 for stockType 1 falls in the break and
                            // becomes 11:30; any time after the close becomes the close, so no
                            // slots are made past it.
                            if (endTime > amEndTime && endTime < pmStartTime) {
                                endTime = amEndTime;
                            } else if (endTime > pmEndTime) {
                                endTime = pmEndTime;
                            }
                        }
                        SimpleDateFormat mHourFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
                        long preVol = 0;
                        // One bean is added per minute slot from the first row's minute up to
                        // endTime. i advances only when a row is used, so the loop is driven by
                        // time and not by the row count.
                        for (int i = 0; time <= endTime; ) {
                            long itemTime = 0;
                            // Once all rows are used, itemTime stays 0, the difference below turns
                            // negative and each remaining slot is filled as a gap.
                            if (i < array.length) {
                                itemTime = Long.parseLong(array[i].split(DATA_SEPARATOR)[0]);
                            }
                            KLineBean item;
                            // A row less than a minute after the slot start belongs to that slot.
                            // Otherwise the slot gets a bean with zero volume that repeats the
                            // previous bean's price, zs and change.
                            if (itemTime - time < 0 || itemTime - time >= 60000) {
                                //处理该数据点丢失的情况
                                item = new KLineBean(companyCode, kLineType, time);
                                item.setStrTime(mHourFormat.format(time));
                                item.setVol(0);
                                item.setStrVol("0");
                                item.setVolUtil(0);
                                KLineBean preItem = data.get(data.size() - 1);
                                item.setC(preItem.getC());
                                item.setStrC(preItem.getStrC());
                                item.setZs(preItem.getZs());
                                item.setZdf(preItem.getZdf());
                                item.setStrZdf(preItem.getStrZdf());
                            } else {
                                // Fields are read by position: 1 price, 2 cumulative volume, 3 zs,
                                // 4 change ratio.
                                String[] attr = array[i].split(DATA_SEPARATOR);
                                item = new KLineBean(companyCode, kLineType, itemTime);
                                item.setStrTime(mHourFormat.format(itemTime));
                                //process "c"
                                double c = Double.parseDouble(attr[1]);
                                item.setC(c);
                                item.setStrC(String.format(Locale.CHINA, formatParam, c));
                                //process "vol"
                                long vol = (long) Double.parseDouble(attr[2]) - preVol;
                                item.setVol(vol);
                                String strVol;
                                // volUtil records the unit of the display text: 2 for hundred
                                // millions, 1 for ten thousands, 0 for raw. 123456 gives volUtil 1
                                // and "12.35".
                                if (vol / 100000000L > 0) {
                                    item.setVolUtil(2);
                                    strVol = String.format(Locale.CHINA, "%.2f", ((float) vol / 1e8f));
                                } else if (vol / 10000L > 0) {
                                    item.setVolUtil(1);
                                    strVol = String.format(Locale.CHINA, "%.2f", ((float) vol / 1e4f));
                                } else {
                                    item.setVolUtil(0);
                                    strVol = String.valueOf(vol);
                                }
                                item.setStrVol(strVol);
                                preVol = (long) Double.parseDouble(attr[2]);
                                //process ZS
                                item.setZs(Double.parseDouble(attr[3]));
                                //process 涨跌幅
                                double zdf = Double.parseDouble(attr[4]) * 100;
                                item.setZdf(zdf);
                                String strZdf = String.format(Locale.CHINA, formatParam, zdf) + "%";
                                if (item.getZdf() > 0) {
                                    strZdf = "+" + strZdf;
                                }
                                item.setStrZdf(strZdf);
                                i++;
                            }
                            data.add(item);
                            // After each slot the clock moves one minute. For stockType 1 the
                            // 11:30 slot is still made, and the next step, 11:31, lands in the
                            // break and jumps to 13:00.
                            time += 1000 * 60;
                            if (time > amEndTime && time < pmStartTime) {//跳过午间休市
                                time = pmStartTime;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse error, such as a missing field or a bad number, reports state 1 and
                // drops the partly built list, so nothing is stored.
                state = 1;
                data.clear();//解析异常将已解析数据清除
            }
        }

        if (state == 2) {
            // Minute data is always stored with ftype 1 and version 0, whatever the caller passed.
            stockApplication.saveKLineData2DB(companyCode, kLineType, 1, data, 0);
        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        // The bundle's data is read back from the application rather than taken from the local
        // list, so a failed parse can still return rows stored earlier; the key is left out when
        // nothing is found.
        List<KLineBean> kLineData = stockApplication.getKLineDataFromCache(companyCode, kLineType);
        if (kLineData != null && !kLineData.isEmpty()) {
            bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) kLineData);
        }
        return bundle;
    }

    /**
     * 将result转换为bundle for 除实时走势以外的
     */
    private Bundle dataTrade2Bundle(String result, int kLineType) {
        String companyCode = String.valueOf(taskParam.get(PARAM_KLINE_CODE));
        int state = 1;
        if (!TextUtils.isEmpty(result)) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
                // version is read before state, so a reply without version throws and is reported
                // as state 1 even if its state was 2.
                long version = jsonObject.get("version").getAsLong();
                state = jsonObject.get("state").getAsInt();

                if (state == 2) {
                    String data = jsonObject.get("data").getAsString();
                    String[] array = data.split("\n");
                    // An empty data string still splits into one empty element, so the isEmpty
                    // check is what stops an empty reply here.
                    if (!TextUtils.isEmpty(data) && array.length > 0) {
                        final String MA5TIP = "MA5:";
                        final String MA10TIP = "MA10:";
                        final String MA20TIP = "MA20:";
                        String formatParam;
                        int stockType = StringUtil.getInstance().checkStockType(companyCode);
                        if (stockType == 1) {
                            formatParam = "%.2f";
                        } else {
                            formatParam = "%.3f";
                        }
                        // Unboxing a missing PARAM_FTYPE throws here, and the outer catch turns
                        // that into state 1.
                        int fType = (Integer) taskParam.get(PARAM_FTYPE);
                        long paramVersion = 0;
                        if (taskParam.get(PARAM_VERSION) != null) {
                            paramVersion = (Long) taskParam.get(PARAM_VERSION);
                        }
                        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
                        List<KLineBean> dataList = new ArrayList<KLineBean>();
                        // Holds the last row that opened a run of rows with the same prices; rows
                        // equal to it are merged into one entry.
                        KLineBean preKLineBean = null;
                        boolean positiveAdd = false;// true:正序 false:逆序
                        // Rows are appended in server order only when the response version matches
                        // the requested one and fType is not 0. Otherwise each row is inserted at
                        // the front, which reverses the server order. The duplicate removal below
                        // follows this ordering.
                        if (paramVersion == version && fType != 0) {
                            positiveAdd = true;
                        } else {
                            positiveAdd = false;
                        }
                        for (int i = 0; i < array.length; i++) {
                            String str = array[i];
                            if (!TextUtils.isEmpty(str)) {
                                String[] attr = str.split(DATA_SEPARATOR);
                                if (attr != null && attr.length > 0) {
                                    // Fields are read by position: time, open, high, low, close,
                                    // volume, change, then the 5, 10 and 20 moving averages; a row
                                    // with fewer fields throws and ends the whole parse with state
                                    // 1.
                                    long time = Long.parseLong(attr[0]);
                                    KLineBean bean = new KLineBean(companyCode, kLineType, time);
                                    //process time
                                    bean.setStrTime(mDateFormat.format(time));
                                    //process open
                                    double open = Double.parseDouble(attr[1]);
                                    bean.setOpen(open);
                                    bean.setStrOpen(String.format(Locale.CHINA, formatParam, open));
                                    //process high
                                    double high = Double.parseDouble(attr[2]);
                                    bean.setHight(high);
                                    bean.setStrHight(String.format(Locale.CHINA, formatParam, high));
                                    //process low
                                    double low = Double.parseDouble(attr[3]);
                                    bean.setLow(low);
                                    bean.setStrLow(String.format(Locale.CHINA, formatParam, low));
                                    //process close
                                    double close = Double.parseDouble(attr[4]);
                                    bean.setClose(close);
                                    bean.setStrClose(String.format(Locale.CHINA, formatParam, close));
                                    //process 交易量
                                    long vol = Long.parseLong(attr[5]);
                                    bean.setVol(vol);
                                    String strVol;
                                    if (vol / 100000000L > 0) {
                                        bean.setVolUtil(2);
                                        strVol = String.format(Locale.CHINA, "%.2f", ((float) vol / 1e8f));
                                    } else if (vol / 10000L > 0) {
                                        bean.setVolUtil(1);
                                        strVol = String.format(Locale.CHINA, "%.2f", ((float) vol / 1e4f));
                                    } else {
                                        bean.setVolUtil(0);
                                        strVol = String.valueOf(vol);
                                    }
                                    bean.setStrVol(strVol);
                                    //process 涨跌幅
                                    double zdf = Double.parseDouble(attr[6]);
                                    bean.setZdf(zdf);
                                    bean.setStrZdf(String.format(Locale.CHINA, formatParam, zdf) + "%");
                                    //process ma5
                                    double ma5 = Double.parseDouble(attr[7]);
                                    bean.setMa5(ma5);
                                    bean.setStrMa5(MA5TIP + String.format(Locale.CHINA, formatParam, ma5));
                                    //process ma10
                                    double ma10 = Double.parseDouble(attr[8]);
                                    bean.setMa10(ma10);
                                    bean.setStrMa10(MA10TIP + String.format(Locale.CHINA, formatParam, ma10));
                                    //process ma20
                                    double ma20 = Double.parseDouble(attr[9]);
                                    bean.setMa20(ma20);
                                    bean.setStrMa20(MA20TIP + String.format(Locale.CHINA, formatParam, ma20));
                                    //other data process
                                    boolean hasSamePoint;
                                    // Rows are compared by their formatted prices, so two rows
                                    // that differ only beyond the shown decimals count as equal;
                                    // preKLineBean is not moved on a match, so a whole run is
                                    // compared against its first row.
                                    if (i == 0) {
                                        hasSamePoint = false;
                                        preKLineBean = bean;
                                    } else {
                                        if (bean.getStrOpen().equals(preKLineBean.getStrOpen())
                                                && bean.getStrClose().equals(preKLineBean.getStrClose())
                                                && bean.getStrHight().equals(preKLineBean.getStrHight())
                                                && bean.getStrLow().equals(preKLineBean.getStrLow())) {
                                            hasSamePoint = true;
                                        } else {
                                            hasSamePoint = false;
                                            preKLineBean = bean;
                                        }
                                    }
                                    // A row matching the previous one replaces the entry last
                                    // added at the list's growing end, so a run of equal rows
                                    // leaves only its final row. With rows A, B, B', C where B'
                                    // matches B, the list holds A, B', C.
                                    if (positiveAdd) {//正序
                                        if (hasSamePoint) {
                                            dataList.remove(dataList.size() - 1);
                                        }
                                        dataList.add(bean);
                                    } else {// 倒序
                                        if (hasSamePoint) {
                                            dataList.remove(0);
                                        }
                                        dataList.add(0, bean);
                                    }
                                }
                            }
                        }
                        // lastData is the newest row, which both orderings leave last (reversed rows
                        // arrive newest first), and is the same object held
                        // in dataList, so the setters below change the listed row directly,
                        // including any run before an exception. An empty dataList throws here,
                        // and the outer catch reports state 1.
                        if (fType == 1 || paramVersion != version) {//更新最新交易日数据
                            KLineBean lastData;
                            if (positiveAdd) {
                                lastData = dataList.get(dataList.size() - 1);
                            } else {
                                lastData = dataList.get(dataList.size() - 1);
                            }
                            boolean hasError = false;
                            try {
                                //实时处理当前交易日的交易量 及涨跌幅信息
                                long preVolume = Math.round(jsonObject.get("detalVolume").getAsDouble());
                                long dVolume = Math.round(jsonObject.get("cjl").getAsDouble());
                                if (dVolume != 0 && preVolume + dVolume > lastData.getVol()) {
                                    long volume = preVolume + dVolume;
                                    lastData.setVol(volume);
                                    String strVol;
                                    if (volume / 100000000L > 0) {
                                        lastData.setVolUtil(2);
                                        strVol = String.format(Locale.CHINA, "%.2f", ((float) volume / 1e8f));
                                    } else if (volume / 10000L > 0) {
                                        lastData.setVolUtil(1);
                                        strVol = String.format(Locale.CHINA, "%.2f", ((float) volume / 1e4f));
                                    } else {
                                        lastData.setVolUtil(0);
                                        strVol = String.valueOf(volume);
                                    }
                                    lastData.setStrVol(strVol);
                                }
                                // zdf arrives as text such as "1.23%" and is parsed after the
                                // percent sign is removed.
                                String zdf = jsonObject.get("zdf").getAsString();
                                double zdfValue = Double.valueOf(zdf.replaceAll("%", ""));
                                lastData.setZdf(zdfValue);
                                lastData.setStrZdf(String.format(Locale.CHINA, formatParam, zdfValue) + "%");

                                double curPrice = jsonObject.get("curPrice").getAsDouble();
                                // A curPrice of 0 is taken as no live price, and the row's prices
                                // stay as parsed. Otherwise it widens the low or high where needed
                                // and becomes the close.
                                if (curPrice != 0) {//处理当前交易日最高 最低 收盘价格
                                    if (lastData.getLow() > curPrice) {
                                        lastData.setLow(curPrice);
                                        lastData.setStrLow(String.format(Locale.CHINA, formatParam, curPrice));
                                    }
                                    if (lastData.getHight() < curPrice) {
                                        lastData.setHight(curPrice);
                                        lastData.setStrHight(String.format(Locale.CHINA, formatParam, curPrice));
                                    }
                                    lastData.setClose(curPrice);
                                    lastData.setStrClose(String.format(Locale.CHINA, formatParam, curPrice));
                                }
                            } catch (Exception e) {
                                // Any missing live field stops the patch at that point. Setters
                                // already run stay on the row, as the earlier comment notes, and
                                // the outer result is still state 2.
                                Log.e(TAG, "KLine interface donot has dVolume...");
                                hasError = true;
                            }
                            // lastData is the list's last element, so this remove and re-add
                            // leaves the list's order and contents unchanged.
                            if (!hasError) {
                                if (positiveAdd) {
                                    dataList.remove(dataList.size() - 1);
                                    dataList.add(lastData);
                                } else {
                                    dataList.remove(dataList.size() - 1);
                                    dataList.add(lastData);
                                }
                            }
                        }
                        //将结果写入缓存
                        stockApplication.saveKLineData2DB(companyCode, kLineType, fType, dataList, version);
                    }
                }
            } catch (Exception e) {
                // Any parse failure reports state 1 and skips the cache write, so the bundle can
                // only carry rows stored earlier.
                state = 1;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        // As in the minute parser, the returned rows are what the application holds for this code
        // and type after the write, not dataList itself.
        List<KLineBean> kLineData = stockApplication.getKLineDataFromCache(companyCode, kLineType);
        if (kLineData != null && !kLineData.isEmpty()) {
            bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) kLineData);
        }
        return bundle;
    }

    /**
     * Keys into taskParam that the caller fills before the request; PARAM_KLINE_TYPE and
     * PARAM_KLINE_CODE are required, while time, ftype, limit and version are optional in
     * httpExcute.
     */
    public static String PARAM_KLINE_TYPE = "PARAM_KLINE_TYPE";
    public static String PARAM_KLINE_CODE = "PARAM_CODE";
    public static String PARAM_TIME = "PARAM_TIME";
    public static String PARAM_FTYPE = "PARAM_FTYPE";
    public static String PARAM_LIMIT = "PARAM_LIMIT";
    public static String PARAM_VERSION = "PARAM_VERSION";
    public static String PARAM_LAST_VOL = "PARAM_LAST_VOL";

    /**
     * Keys of the Bundle built by result2Bundle: parse state, the request's type, code and ftype,
     * and the stored rows.
     */
    public static String BUNDLE_KEY_STATE = "STATE";
    public static String BUNDLE_KEY_KLINE_TYPE = "BUNDLE_KEY_KLINE_TYPE";
    public static String BUNDLE_KEY_COMPANYCODE = "COMPANYCODE";
    public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
    public static String BUNDLE_KEY_KLINE_FTYPE = "BUNDLE_KEY_KLINE_FTYPE";
    /**
     * Log tag for the live-figure patch in dataTrade2Bundle.
     */
    private String TAG = "KLineAction";
    /**
     * 接口数据分割符
     */
    private String DATA_SEPARATOR = ",";

}
