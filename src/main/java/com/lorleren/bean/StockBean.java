package com.lorleren.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;

/**
 * A quote of one stock. Gson fills it from the server's JSON, so the field names are the JSON
 * keys (code, name, c, zs, zdf, czf, jk, h, l, cjl, cje, mv, pe, state, updataTime, time).
 * The user's watch list is also stored through LiteOrm in table "Stock", keyed by code.
 * stockType and kLineType are set by the client, not by the server.
 */
@Table("Stock")
public class StockBean implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String code;
    private String name;
    // 现价, 昨收, 涨跌幅(0.0123 = 1.23%), 涨跌额, 今开, 最高, 最低
    private double c;
    private double zs;
    private double zdf;
    private double czf;
    private double jk;
    private double h;
    private double l;
    // 成交量, 成交额, 市值, 市盈率 (display strings)
    private String cjl;
    private String cje;
    private String mv;
    private String pe;
    // -1 退市, 0 交易, 1 停牌
    private int state;
    private long updataTime;
    // 加入自选的时间
    private long time;
    // 1 沪深, 2 港股 (StringUtil.checkStockType)
    private int stockType;
    private int kLineType;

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

    public double getC() {
        return c;
    }

    public void setC(double c) {
        this.c = c;
    }

    public double getZs() {
        return zs;
    }

    public double getZdf() {
        return zdf;
    }

    public double getCzf() {
        return czf;
    }

    public double getJk() {
        return jk;
    }

    public double getH() {
        return h;
    }

    public double getL() {
        return l;
    }

    public String getCjl() {
        return cjl;
    }

    public String getCje() {
        return cje;
    }

    public String getMv() {
        return mv;
    }

    public String getPe() {
        return pe;
    }

    public int getState() {
        return state;
    }

    public long getUpdataTime() {
        return updataTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public int getkLineType() {
        return kLineType;
    }

    public void setkLineType(int kLineType) {
        this.kLineType = kLineType;
    }
}
