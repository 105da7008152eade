/*
 * Serializable holder of a long rank and four float figures. Each setter stores its value as
 * given, so gain and yieldRate are not derived from stockValue or availValue here.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockGameBean implements Serializable{
    /**
     * Java serialization compares this id when reading a stored object, so it must change if old
     * stored forms should be rejected.
     */
    private static final long serialVersionUID = 1L;

    private long rank;// 排名

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    private float stockValue;// 权益价值
    private float availValue;// 可用额

    public float getStockValue() {
        return stockValue;
    }

    public void setStockValue(float stockValue) {
        this.stockValue = stockValue;
    }

    public float getAvailValue() {
        return availValue;
    }

    public void setAvailValue(float availValue) {
        this.availValue = availValue;
    }

    private float yieldRate;// 收益率
    private float gain;// 盈利

    public float getYieldRate() {
        return yieldRate;
    }

    public void setYieldRate(float yieldRate) {
        this.yieldRate = yieldRate;
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

}
