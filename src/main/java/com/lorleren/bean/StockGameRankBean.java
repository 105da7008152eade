/*
 * Serializable holder for one row of a stock-game ranking: user id, avatar URL, subscription flag,
 * nickname, rank, profit, ratio, subscriber count and market value, set and read through plain
 * accessors that do no checking.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockGameRankBean implements Serializable {

	/**
	 * Fixed at 1L so Java serialization does not derive an id from the class shape; changing it
	 * makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private long uid;
	private String faceUrl;
	/**
	 * Exposed as isSubscribe()/setSubscribe(), so JavaBeans introspection sees the property as
	 * "subscribe", not "isSubscribe".
	 */
	private boolean isSubscribe;
	private String nickName;
	private long rank;
	/**
	 * Money and ratio values are single-precision floats, about seven significant decimal digits.
	 */
	private float profit;
	private float revenueratio;
	private long subscribeCount;
	private float marketValue;

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public boolean isSubscribe() {
		return isSubscribe;
	}

	public void setSubscribe(boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public float getProfit() {
		return profit;
	}

	public void setProfit(float profit) {
		this.profit = profit;
	}

	public float getRevenueratio() {
		return revenueratio;
	}

	public void setRevenueratio(float revenueratio) {
		this.revenueratio = revenueratio;
	}

	public long getSubscribeCount() {
		return subscribeCount;
	}

	public void setSubscribeCount(long subscribeCount) {
		this.subscribeCount = subscribeCount;
	}


	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public float getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(float marketValue) {
		this.marketValue = marketValue;
	}
	
}
