/*
 * Holds one chat message for the litesuits ORM table Message: sender and receiver identities,
 * text, image URLs, an optional stock or article reference, and a send state. setImageUrl grows a
 * list instead of replacing it. getP2n turns time into a relative or dated label against the
 * TimeUtils server clock. The other accessors store and return values as given.
 */
package com.lorleren.bean;

import android.text.format.DateUtils;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table("Message")
public class MessageBean extends DataBaseBean implements Serializable {
    /**
     * Public string keys and int codes 1 to 3 for callers; no member of this class reads them.
     */
    public static final String KEY_CHAT_ENTER = "KEY_ENTER";
    public static final String KEY_CHAT_DETAIL = "KEY_CHAT_DETAIL";
    public static final int SEND_MESSAGE_SUCCESS = 1;
    public static final int SEND_MESSAGE_ERROR = 2;
    public static final int SENDING_MESSAGE = 3;
    private static final long serialVersionUID = 1L;
    /**
     * The app assigns this key, not the ORM, so uuid must be set before saving, and two messages
     * with one uuid share a key.
     */
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String uuid;
    private int type;// 消息展示样式
    private boolean isCompany;// 和公司进行聊天
    private String companyCode;
    private int kLineType;
    private int unreadSize;// 和这个人的未读消息数
    private String content;
    private long time;
    /**
     * Stays null until the first setImageUrl call, so getImageUrl returns null for a message with
     * no images.
     */
    private List<String> imageUrl;
    private long sUid;// 发送方
    private String sNick;// 发送方
    private String sUserPicSrc;// 发送方头像
    private long dUid;// 接收方
    private String dNick;// 接收方
    private String dUserPicSrc;// 接收方头像
    private String title;
    private String stockCode;
    private String stockName;
    private String articleUuid;
    private long articleUid;
    private String articleURL;
    private int sendSate;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean hasCompany) {
        isCompany = hasCompany;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * @return the klineType
     */
    public int getkLineType() {
        return kLineType;
    }

    /**
     * @param kLineType the klineType to set
     */
    public void setkLineType(int kLineType) {
        this.kLineType = kLineType;
    }

    public int getUnreadSize() {
        return unreadSize;
    }

    public void setUnreadSize(int unReadSize) {
        this.unreadSize = unReadSize;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<String> getImageUrl() {
        return imageUrl;
    }

    /**
     * Appends one URL per call and creates the list on first use, so two calls keep both URLs and
     * nothing here removes one. getImageUrl hands out this same list object, so changes made
     * through it show up in the bean.
     */
    public void setImageUrl(String imageUrl) {
        if (this.imageUrl == null) {
            this.imageUrl = new ArrayList<>();
        }
        this.imageUrl.add(imageUrl);
    }

    public long getsUid() {
        return sUid;
    }

    public void setsUid(long sUid) {
        this.sUid = sUid;
    }

    public String getsNick() {
        return sNick;
    }

    public void setsNick(String sNick) {
        this.sNick = sNick;
    }

    public String getsUserPicSrc() {
        return sUserPicSrc;
    }

    public void setsUserPicSrc(String sUserPicSrc) {
        this.sUserPicSrc = sUserPicSrc;
    }

    public long getdUid() {
        return dUid;
    }

    public void setdUid(long dUid) {
        this.dUid = dUid;
    }

    public String getdNick() {
        return dNick;
    }

    public void setdNick(String dNick) {
        this.dNick = dNick;
    }

    public String getdUserPicSrc() {
        return dUserPicSrc;
    }

    public void setdUserPicSrc(String dUserPicSrc) {
        this.dUserPicSrc = dUserPicSrc;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param aTitle the title to set
     */
    public void setTitle(String aTitle) {
        title = aTitle;
    }

    /**
     * @return the stockCode
     */
    public String getStockCode() {
        return stockCode;
    }

    /**
     * @param stockCode the stockCode to set
     */
    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    /**
     * @return the stockName
     */
    public String getStockName() {
        return stockName;
    }

    /**
     * @param stockName the stockName to set
     */
    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    /**
     * @return the articleUuid
     */
    public String getArticleUuid() {
        return articleUuid;
    }

    /**
     * @param articleUuid the articleUuid to set
     */
    public void setArticleUuid(String articleUuid) {
        this.articleUuid = articleUuid;
    }

    /**
     * @return the articleUid
     */
    public long getArticleUid() {
        return articleUid;
    }

    /**
     * @param articleUid the articleUid to set
     */
    public void setArticleUid(long articleUid) {
        this.articleUid = articleUid;
    }

    /**
     * @return the articleURL
     */
    public String getArticleURL() {
        return articleURL;
    }

    /**
     * @param articleURL the articleURL to set
     */
    public void setArticleURL(String articleURL) {
        this.articleURL = articleURL;
    }

    /**
     * Measures the absolute gap to the server time. Under one hour it shows floored minutes with a
     * minimum of 1, e.g. 30 s gives 1分钟前 and 59 min 59 s gives 59分钟前. From one hour on, the same
     * day gives 今天 plus minFormat, this year uses dateFormat, and earlier years use
     * detailTimeFormat. The hour test comes before the day test, so a message 30 minutes old from
     * before midnight still shows minutes.
     */
    public String getP2n() {
        String p2nTime;
        long currentServerTime = TimeUtils.getInstance().getServerCurrentTime();
        long timeDuration = currentServerTime - time;
        if (timeDuration < 0) {
            timeDuration = -timeDuration;
        }
        if (timeDuration < DateUtils.HOUR_IN_MILLIS) {
            long timeDurationMinute = (timeDuration) / DateUtils.MINUTE_IN_MILLIS;
            if (timeDurationMinute <= 0) {
                timeDurationMinute = 1;
            }
            p2nTime = timeDurationMinute + "分钟前";
        } else {
            if (TimeUtils.getInstance().isSameDay(time, currentServerTime)) {
                p2nTime = "今天 " + TimeUtils.getInstance().minFormat(time);
            } else {
                if (TimeUtils.getInstance().isThisYear(time)) {
                    p2nTime = TimeUtils.getInstance().dateFormat(time);
                } else {
                    p2nTime = TimeUtils.getInstance().detailTimeFormat(time);
                }
            }
        }
        return p2nTime;
    }

    public int getSendSate() {
        return sendSate;
    }

    /**
     * Stored as given with no range check.
     */
    public void setSendSate(int sendSate) {
        this.sendSate = sendSate;
    }
}
