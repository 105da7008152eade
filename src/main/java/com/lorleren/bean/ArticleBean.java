/*
 * Holds one article row for the litesuits ORM table Article: author, text, counts, a linked stock,
 * and a second set of r-prefixed fields shaped like the main ones. getP2n turns the stored time
 * into a relative or dated label against the TimeUtils server clock. setRc and getStrRc keep a
 * short display string for rc next to the raw count. The other accessors store and return values
 * as given.
 */
package com.lorleren.bean;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;

@Table("Article")
public class ArticleBean extends DataBaseBean implements Serializable {
    public static final String KEY_FAVORITE = "KEY_FAVORITE";
    public static final String KEY_STOCKZONE = "KEY_STOCKZONE";
    public static final String COL_KEY = "_KEY";
    private static final long serialVersionUID = 1L;
    private long uid;
    /**
     * With the BY_MYSELF assign type the app supplies the key, not the ORM, so uuid must be set
     * before saving. Two beans with one uuid share a primary key.
     */
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String uuid;
    private String nick;
    private String faceUrl;
    private String summary;
    private String content;
    /**
     * Cached display text for rc. setRc fills it, or getStrRc fills it lazily. Once it holds text
     * it is not recomputed.
     */
    private String strRc;
    private int rc;
    private int bc;
    private int cc;
    private int type;
    private int chanceType;
    private String uimg;
    private String title;
    private int focuse;
    // 文章是否是当前用户收藏的
    private boolean isFavorite;

    /**
     * The r-prefixed fields mirror the main article fields one by one. rP2n is stored text as
     * given, unlike getP2n, which computes its label.
     */
    private String rUuid;
    private int rType;
    private String rNick;
    private long rUid;
    private String rP2n;
    private String rSummary;
    private String rContent;
    private String rUimg;
    private String rTitle;
    private int klinetype;
    /**
     * getP2n subtracts this from the server time and compares the result with DateUtils
     * millisecond constants, so it is read as milliseconds.
     */
    private long time;
    private String stockCode;
    private String stockName;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * On the same server day, under a minute gives 刚刚, under an hour gives floored minutes, and
     * otherwise floored hours, e.g. 2 h 59 min gives 2小时前. Other days use dayFormat this year and
     * yearFormat before. A time later than the server clock on the same day gives a negative gap,
     * which is below one minute and so shows 刚刚.
     */
    public String getP2n() {
        String p2nTime = "";
        long currentServerTime = TimeUtils.getInstance().getServerCurrentTime();
        if (TimeUtils.getInstance().isSameDay(currentServerTime, time)) {
            long timeDuration = currentServerTime - time;
            if (timeDuration < DateUtils.MINUTE_IN_MILLIS) {
                p2nTime = "刚刚";
            } else if (timeDuration < DateUtils.HOUR_IN_MILLIS) {
                long timeDurationMinute = (timeDuration) / DateUtils.MINUTE_IN_MILLIS;
                if (timeDurationMinute <= 0) {
                    timeDurationMinute = 1;
                }
                p2nTime = timeDurationMinute + "分钟前";
            } else {
                long timeDurationHour = (timeDuration) / DateUtils.HOUR_IN_MILLIS;
                if (timeDurationHour <= 0) {
                    timeDurationHour = 1;
                }
                p2nTime = timeDurationHour + "小时前";
            }
        } else if (TimeUtils.getInstance().isThisYear(time)) {
            p2nTime = TimeUtils.getInstance().dayFormat(time);
        } else {
            p2nTime = TimeUtils.getInstance().yearFormat(time);
        }
        return p2nTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        // Writes strRc on every call, so getStrRc's lazy path does not run after this. From 1000
        // up it uses two decimals plus k, e.g. 2500 gives 2.50k; below that it uses the plain
        // number. String.format follows the default locale's decimal separator.
        this.rc = rc;
        if (rc >= 1000) {
            setStrRc(String.format("%.2f", rc / 1000f) + "k");
        } else {
            setStrRc(String.valueOf(rc));
        }
    }

    public int getBc() {
        return bc;
    }

    public void setBc(int bc) {
        this.bc = bc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getChanceType() {
        return chanceType;
    }

    public void setChanceType(int chanceType) {
        this.chanceType = chanceType;
    }

    public String getUimg() {
        return uimg;
    }

    public void setUimg(String uimg) {
        this.uimg = uimg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFocuse() {
        return focuse;
    }

    public void setFocuse(int focuse) {
        this.focuse = focuse;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getrUuid() {
        return rUuid;
    }

    public void setrUuid(String rUuid) {
        this.rUuid = rUuid;
    }

    public int getrType() {
        return rType;
    }

    public void setrType(int rType) {
        this.rType = rType;
    }

    public String getrNick() {
        return rNick;
    }

    public void setrNick(String rNick) {
        this.rNick = rNick;
    }

    public long getrUid() {
        return rUid;
    }

    public void setrUid(long rUid) {
        this.rUid = rUid;
    }

    public String getrP2n() {
        return rP2n;
    }

    public void setrP2n(String rP2n) {
        this.rP2n = rP2n;
    }

    public String getrSummary() {
        return rSummary;
    }

    public void setrSummary(String rSummary) {
        this.rSummary = rSummary;
    }

    public String getrContent() {
        return rContent;
    }

    public void setrContent(String rContent) {
        this.rContent = rContent;
    }

    public String getrUimg() {
        return rUimg;
    }

    public void setrUimg(String rUimg) {
        this.rUimg = rUimg;
    }

    public String getrTitle() {
        return rTitle;
    }

    public void setrTitle(String rTitle) {
        this.rTitle = rTitle;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public int getKlinetype() {
        return klinetype;
    }

    public void setKlinetype(int klinetype) {
        this.klinetype = klinetype;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getStrRc() {
        // Computes text only when strRc is null or empty, e.g. after setStrRc(null) or when rc was
        // filled without setRc. This path uses one decimal, so 2500 gives 2.5k rather than setRc's
        // 2.50k.
        if (TextUtils.isEmpty(strRc)) {
            if (rc >= 1000) {
                // Caps only the shown value at 9950; rc itself keeps the real count.
                int shownRc = rc;
                if (shownRc > 9950) {
                    shownRc = 9950;
                }
                strRc = String.format("%.1f", shownRc / 1000f) + "k";
            } else {
                strRc = String.valueOf(rc);
            }
        }
        return strRc;
    }

    /**
     * Overrides the derived text. Passing null or empty makes the next getStrRc rebuild it from
     * rc.
     */
    public void setStrRc(String strRc) {
        this.strRc = strRc;
    }

}
