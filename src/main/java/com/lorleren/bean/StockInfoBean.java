/*
 * Serializable snapshot of per-stock trading values: available value, brokerage fee, a stop flag
 * kept as an int, count limits, price, a boolean, type codes and trade state, all read and written
 * through plain accessors with no checks.
 */
package com.lorleren.bean;

import java.io.Serializable;

public class StockInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private float availValue;
	private float brokerageFee;
	/**
	 * Kept as an int, not a boolean, so whatever numeric code is assigned is stored as is.
	 */
	private int isStop;
	/**
	 * Both limits are longs, and nothing here relates them to each other or to price.
	 */
	private long maxCount;
	private long maxDelegateCount;
	private float price;
	private boolean sgvp;
	/**
	 * The int codes are not interpreted or validated by this class.
	 */
	private int ste;
	private int stockType;
	private int tradeState;

	public float getAvailValue() {
		return availValue;
	}

	public void setAvailValue(float availValue) {
		this.availValue = availValue;
	}

	public float getBrokerageFee() {
		return brokerageFee;
	}

	public void setBrokerageFee(float brokerageFee) {
		this.brokerageFee = brokerageFee;
	}

	public int getIsStop() {
		return isStop;
	}

	public void setIsStop(int isStop) {
		this.isStop = isStop;
	}

	public long getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(long maxCount) {
		this.maxCount = maxCount;
	}

	public long getMaxDelegateCount() {
		return maxDelegateCount;
	}

	public void setMaxDelegateCount(long maxDelegateCount) {
		this.maxDelegateCount = maxDelegateCount;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public boolean isSgvp() {
		return sgvp;
	}

	public void setSgvp(boolean sgvp) {
		this.sgvp = sgvp;
	}

	public int getSte() {
		return ste;
	}

	public void setSte(int ste) {
		this.ste = ste;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public int getTradeState() {
		return tradeState;
	}

	public void setTradeState(int tradeState) {
		this.tradeState = tradeState;
	}

}
