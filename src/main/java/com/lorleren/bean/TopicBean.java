package com.lorleren.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;
import java.util.Locale;

/**
 * A topic. List rows (cached through LiteOrm in table "Topic", keyed by uuid, under the cache
 * keys Constant.CACHE_KEY_TOPIC_LAST / CACHE_KEY_TOPIC_HOST) carry uid, uuid, name, logo, time,
 * title and summary; the topic detail adds desc, counts, master name and focusState
 * (1 followed, -1 not followed, 0 unknown). browseCount and articleCount are display strings.
 */
@Table("Topic")
public class TopicBean extends DataBaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long uid;
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String uuid;
    private String name;
    private String logoUrl;
    private long time;
    private String title;
    private String summary;
    private String desc;
    private int focusState;
    private String browseCount;
    private String articleCount;
    private long focusCount;
    private String masterName;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getFocusState() {
        return focusState;
    }

    public void setFocusState(int focusState) {
        this.focusState = focusState;
    }

    public String getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(String browseCount) {
        this.browseCount = browseCount;
    }

    public String getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(String articleCount) {
        this.articleCount = articleCount;
    }

    public long getFocusCount() {
        return focusCount;
    }

    public void setFocusCount(long focusCount) {
        this.focusCount = focusCount;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    /**
     * The focus count as shown on the topic page: counts of 1000 or more in thousands with one
     * decimal (1234 gives "1.2k"), smaller ones as they are (999 gives "999").
     */
    public String getStrFocusCount() {
        if (focusCount >= 1000) {
            return String.format(Locale.CHINA, "%.1f", focusCount / 1000f) + "k";
        }
        return String.valueOf(focusCount);
    }
}
