/*
 * Holds one pending stock-game order as plain fields with getters and setters, without checks or
 * derived values. Being Serializable, it can be put into a Bundle or Intent as one object.
 */
package com.lorleren.bean;

import java.io.Serializable;

/**
 * A pending order ("delegation") of the stock game. The nowPirce spelling follows the callers.
 */
public class StockGameDelegationBean implements Serializable {
    /**
     * Fixed, so added fields do not change the serialization id and older serialized forms still
     * load.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private long delegationCount;
    private int time;
    private int stockType;
    private String stockCode;
    private String stockName;
    private int state;
    private int bargainType;
    /**
     * Binary floats hold a price such as 10.01 only approximately, so compare or sum them with a
     * tolerance and format them for display.
     */
    private float delegationPrice;
    /**
     * Stored next to delegationPrice so both can be read together; nothing in this class refreshes
     * it.
     */
    private float nowPirce;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDelegationCount() {
        return delegationCount;
    }

    public void setDelegationCount(long delegationCount) {
        this.delegationCount = delegationCount;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getBargainType() {
        return bargainType;
    }

    public void setBargainType(int bargainType) {
        this.bargainType = bargainType;
    }

    public float getDelegationPrice() {
        return delegationPrice;
    }

    public void setDelegationPrice(float delegationPrice) {
        this.delegationPrice = delegationPrice;
    }

    public float getNowPirce() {
        return nowPirce;
    }

    public void setNowPirce(float nowPirce) {
        this.nowPirce = nowPirce;
    }
}
