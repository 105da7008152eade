/*
 * Serializable holder for one stock position: code, name, share counts, current price, cost, trade
 * amount and profit figures, plus int state and stockType codes. Each setter stores its value as
 * given, and no value is computed from another here.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockGamePositionBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String stockCode;
    private String stockName;
    private long equitycount;// 股票总数量
    /**
     * Nothing here keeps vendibilitycount within equitycount; callers set both.
     */
    private long vendibilitycount;// 可卖出的股票数
    /**
     * float keeps about seven significant decimal digits, so large prices and amounts lose their
     * smallest digits.
     */
    private float nowPrice;// 当前价格
    /**
     * Plain int code; this class gives its values no meaning and checks no range.
     */
    private int state;

    public float getNowPrice() {
        return nowPrice;
    }

    public void setNowPrice(float nowPrice) {
        this.nowPrice = nowPrice;
    }

    private int stockType;

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public long getEquitycount() {
        return equitycount;
    }

    public void setEquitycount(long equitycount) {
        this.equitycount = equitycount;
    }

    public long getVendibilitycount() {
        return vendibilitycount;
    }

    public void setVendibilitycount(long vendibilitycount) {
        this.vendibilitycount = vendibilitycount;
    }

    private float bargainMoney;// 成交金额

    public float getBargainMoney() {
        return bargainMoney;
    }

    public void setBargainMoney(float bargainMoney) {
        this.bargainMoney = bargainMoney;
    }

    private float costprice;// 成本

    public float getCostprice() {
        return costprice;
    }

    public void setCostprice(float costprice) {
        this.costprice = costprice;
    }

    /**
     * Stored as given, like profitMoney below; neither is computed from costprice, nowPrice or
     * equitycount.
     */
    private float profitRatio;// 盈利比

    public float getProfitRatio() {
        return profitRatio;
    }

    public void setProfitRatio(float profitRatio) {
        this.profitRatio = profitRatio;
    }

    private float profitMoney;// 盈利金额

    public float getProfitMoney() {
        return profitMoney;
    }

    public void setProfitMoney(float profitMoney) {
        this.profitMoney = profitMoney;
    }

}
