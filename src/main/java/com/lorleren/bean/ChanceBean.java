/*
 * Carries one feed post between parsing, the LiteOrm cache and the views, with no logic beyond
 * plain getters and setters. It inherits the cache key column from DataBaseBean, while uuid
 * identifies each row, and the stock and quote fields only matter when chanceType marks a stock
 * post.
 */
package com.lorleren.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;
import java.util.List;

/**
 * A "chance": a stock-opportunity post of the main feed. Cached through LiteOrm in table
 * "Chance", keyed by uuid; the comment preview list is stored with the row.
 * chanceType (server "sgType") 1 or 2 means the post is about a stock; then stockcode,
 * stockname, stockState (0 trading, 1 suspended, 2 delisted) and the quote strings c/zde/zdf
 * ("--" when not trading) are set, and equityCount for type 2.
 * kLineType: 0 intraday (posted today), 1 day, 2 week, 3 month.
 */
@Table("Chance")
public class ChanceBean extends DataBaseBean implements Serializable {
    /**
     * Fixed, so Java serialization does not derive an id from the class shape; adding a field
     * keeps older serialized forms readable, with the new field left at its default.
     */
    private static final long serialVersionUID = 1L;
    private long uid;
    /**
     * BY_MYSELF means LiteOrm does not generate the key, so uuid must be set before the bean is
     * saved.
     */
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String uuid;
    private String title;
    private String summary;
    private long time;
    private String nick;
    private String imageUrl;
    private int kLineType;
    /**
     * Held apart from comments, so it need not equal comments.size() when the list holds only a
     * preview.
     */
    private int commentCount;
    private int topicFrom;
    private String topic;
    /**
     * The int default 0 is neither 1 nor 2, so a bean whose type was never set is not a stock post
     * and its stock fields stay null.
     */
    private int chanceType;
    private String stockcode;
    private String stockname;
    /**
     * A bean whose state was never set reads as 0, the trading case.
     */
    private int stockState;
    /**
     * These quote fields are strings so that they can hold the placeholder; code that parses them
     * as numbers must first rule out that placeholder, as Double.parseDouble throws on it.
     */
    private String c;
    private String zde;
    private String zdf;
    private long equityCount;
    /**
     * The setter stores the given list itself and the getter hands back that same list, so a
     * caller's later edits change this bean.
     */
    private List<CommentBean> comments;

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getkLineType() {
        return kLineType;
    }

    public void setkLineType(int kLineType) {
        this.kLineType = kLineType;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getTopicFrom() {
        return topicFrom;
    }

    public void setTopicFrom(int topicFrom) {
        this.topicFrom = topicFrom;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getChanceType() {
        return chanceType;
    }

    public void setChanceType(int chanceType) {
        this.chanceType = chanceType;
    }

    public String getStockcode() {
        return stockcode;
    }

    public void setStockcode(String stockcode) {
        this.stockcode = stockcode;
    }

    public String getStockname() {
        return stockname;
    }

    public void setStockname(String stockname) {
        this.stockname = stockname;
    }

    public int getStockState() {
        return stockState;
    }

    public void setStockState(int stockState) {
        this.stockState = stockState;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getZde() {
        return zde;
    }

    public void setZde(String zde) {
        this.zde = zde;
    }

    public String getZdf() {
        return zdf;
    }

    public void setZdf(String zdf) {
        this.zdf = zdf;
    }

    public long getEquityCount() {
        return equityCount;
    }

    public void setEquityCount(long equityCount) {
        this.equityCount = equityCount;
    }

    public List<CommentBean> getComments() {
        return comments;
    }

    public void setComments(List<CommentBean> comments) {
        this.comments = comments;
    }
}
