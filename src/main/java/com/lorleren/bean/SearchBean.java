package com.lorleren.bean;

import java.io.Serializable;

/**
 * A stock search result. stockType is 1 for A-shares and 2 for Hong Kong (the server's value
 * plus one). py and sx are the full and short spelling of the name and may be null.
 * ims tells whether the stock is already in the user's list.
 */
public class SearchBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String name;
    private String py;
    private String sx;
    private int stockType;
    private boolean ims;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPy() {
        return py;
    }

    public String getSx() {
        return sx;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public boolean isIms() {
        return ims;
    }

    public void setIms(boolean ims) {
        this.ims = ims;
    }
}
