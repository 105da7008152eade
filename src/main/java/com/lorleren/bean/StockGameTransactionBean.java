/*
 * Serializable record of one stock-game trade, holding the stock code and name, price, time,
 * count, trade type, cost price and stock type, with plain accessors and no validation.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockGameTransactionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stockCode;
	private String stockName;
	private float bargainPrice;
	/**
	 * Kept as a raw long; the class attaches no unit to it.
	 */
	private long bargainTime;
	private long bargainCount;
	/**
	 * Both type codes are raw ints that this class neither interprets nor range-checks, so any
	 * value round-trips.
	 */
	private int bargainType;
	private float costPrice;
	private int stockType;

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public float getCostPrice() {
		return costPrice;
	}

	public void setCostPrice(float costPrice) {
		this.costPrice = costPrice;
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

	public float getBargainPrice() {
		return bargainPrice;
	}

	public void setBargainPrice(float bargainPrice) {
		this.bargainPrice = bargainPrice;
	}

	public long getBargainTime() {
		return bargainTime;
	}

	public void setBargainTime(long bargainTime) {
		this.bargainTime = bargainTime;
	}

	public long getBargainCount() {
		return bargainCount;
	}

	public void setBargainCount(long bargainCount) {
		this.bargainCount = bargainCount;
	}

	public int getBargainType() {
		return bargainType;
	}

	public void setBargainType(int bargainType) {
		this.bargainType = bargainType;
	}

}
