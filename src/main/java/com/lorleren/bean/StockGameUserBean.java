/*
 * Serializable profile of a stock-game user, holding the id, avatar URL, nickname, focus and fan
 * counts, description, a focus flag, rank and three float figures, with plain accessors.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockGameUserBean implements Serializable {

	/**
	 * Fixed so Java serialization does not derive an id from the field list; changing it breaks
	 * reading earlier serialized copies.
	 */
	private static final long serialVersionUID = 1L;
	private long uid;
	private String faceUrl;
	private String nick;
	private long focusCount;
	private long fansCount;
	private String desc;
	private boolean isFocus;
	private long rank;
	/**
	 * Stored as given; the class does no rounding or range checking on these floats.
	 */
	private float drr;
	private float wrr;
	private float mrr;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public long getFocusCount() {
		return focusCount;
	}

	public void setFocusCount(long focusCount) {
		this.focusCount = focusCount;
	}

	public long getFansCount() {
		return fansCount;
	}

	public void setFansCount(long fansCount) {
		this.fansCount = fansCount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isFocus() {
		return isFocus;
	}

	public void setIsFocus(boolean isFocus) {
		this.isFocus = isFocus;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public float getDrr() {
		return drr;
	}

	public void setDrr(float drr) {
		this.drr = drr;
	}

	public float getWrr() {
		return wrr;
	}

	public void setWrr(float wrr) {
		this.wrr = wrr;
	}

	public float getMrr() {
		return mrr;
	}

	public void setMrr(float mrr) {
		this.mrr = mrr;
	}

}
