/*
 * Holds one K-line point for a company code, type and time, with numeric price and ma values
 * beside their string forms. The primary key sql_key joins code, type and time with underscores.
 * The constructor, setCompanyCode and setTime rebuild it; setType does not. Numeric and string
 * fields are set separately, so nothing keeps strClose in line with close or any other pair.
 */
package com.lorleren.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;

import java.io.Serializable;

public class KLineBean implements Serializable {
    public static final String COL_CODE = "CODE";
    public static final String COL_TYPE = "TYPE";
    public static final String COL_TIME = "TIME";
    private static final long serialVersionUID = 1L;
    private double c;
    private double close;
    private double hight;
    private double low;
    private double ma10;
    private double ma20;
    private double ma5;
    private double open;
    /**
     * Display strings kept beside the numbers; each is set on its own and never derived from its
     * numeric field here.
     */
    private String strC;
    private String strClose;
    private String strHight;
    private String strLow;
    private String strMa10;
    private String strMa20;
    private String strMa5;
    private String strOpen;
    private String strTime;
    private String strVol;
    private String strZdf;
    private long vol;
    private int volUtil;
    private double zdf;
    private double zs;
    @Column(COL_CODE)
    private String companyCode;
    @Column(COL_TYPE)
    private int type;
    @Column(COL_TIME)
    private long time;
    // 主键
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private String sql_key;

    /**
     * Builds sql_key from the three key parts, e.g. ("ABC", 1, 1000) gives ABC_1_1000; a null code
     * is joined as the text null. Beans with equal code, type and time share one key.
     */
    public KLineBean(String companyCode, int klineType, long time) {
        this.companyCode = companyCode;
        this.type = klineType;
        this.time = time;
        this.sql_key = this.companyCode + "_" + type + "_" + time;
    }

    /**
     * sql_key is rebuilt by the constructor, by setTime and here. Changing the code here rebuilds
     * the key from the current code, type and time.
     */
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
        this.sql_key = companyCode + "_" + type + "_" + time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        // Rebuilds the key so a point moved in time gets its own row key, e.g. ABC_1_1000 becomes
        // ABC_1_2000.
        this.sql_key = companyCode + "_" + type + "_" + time;
    }

    public double getC() {
        return c;
    }

    public void setC(double c) {
        this.c = c;
    }

    public double getOpen() {
        return open;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public double getClose() {
        return close;
    }

    public void setClose(double close) {
        this.close = close;
    }

    public double getHight() {
        return hight;
    }

    public void setHight(double hight) {
        this.hight = hight;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public long getVol() {
        return vol;
    }

    public void setVol(long vol) {
        this.vol = vol;
    }

    public int getVolUtil() {
        return volUtil;
    }

    public void setVolUtil(int volUtil) {
        this.volUtil = volUtil;
    }

    public double getZs() {
        return zs;
    }

    public void setZs(double zs) {
        this.zs = zs;
    }

    public double getZdf() {
        return zdf;
    }

    public void setZdf(double zdf) {
        this.zdf = zdf;
    }

    /**
     * @return the ma5
     */
    public double getMa5() {
        return ma5;
    }

    /**
     * @param ma5 the ma5 to set
     */
    public void setMa5(double ma5) {
        this.ma5 = ma5;
    }

    /**
     * @return the ma10
     */
    public double getMa10() {
        return ma10;
    }

    /**
     * @param ma10 the ma10 to set
     */
    public void setMa10(double ma10) {
        this.ma10 = ma10;
    }

    /**
     * @return the ma20
     */
    public double getMa20() {
        return ma20;
    }

    /**
     * @param ma20 the ma20 to set
     */
    public void setMa20(double ma20) {
        this.ma20 = ma20;
    }

    public String getStrTime() {
        return strTime;
    }

    public void setStrTime(String strTime) {
        this.strTime = strTime;
    }

    public String getStrC() {
        return strC;
    }

    public void setStrC(String strC) {
        this.strC = strC;
    }

    public String getStrOpen() {
        return strOpen;
    }

    public void setStrOpen(String strOpen) {
        this.strOpen = strOpen;
    }

    public String getStrClose() {
        return strClose;
    }

    public void setStrClose(String strClose) {
        this.strClose = strClose;
    }

    public String getStrHight() {
        return strHight;
    }

    public void setStrHight(String strHight) {
        this.strHight = strHight;
    }

    public String getStrLow() {
        return strLow;
    }

    public void setStrLow(String strLow) {
        this.strLow = strLow;
    }

    public String getStrVol() {
        return strVol;
    }

    public void setStrVol(String strVol) {
        this.strVol = strVol;
    }

    public String getStrZdf() {
        return strZdf;
    }

    public void setStrZdf(String strZdf) {
        this.strZdf = strZdf;
    }

    public String getStrMa5() {
        return strMa5;
    }

    public void setStrMa5(String strMa5) {
        this.strMa5 = strMa5;
    }

    public String getStrMa10() {
        return strMa10;
    }

    public void setStrMa10(String strMa10) {
        this.strMa10 = strMa10;
    }

    public String getStrMa20() {
        return strMa20;
    }

    public void setStrMa20(String strMa20) {
        this.strMa20 = strMa20;
    }

    /**
     * @return the klinetype
     */
    public int getType() {
        return type;
    }

    /**
     * @param klinetype the klinetype to set
     */
    public void setType(int klinetype) {
        // Writes type only; sql_key keeps its previous type part until setTime or setCompanyCode
        // rebuilds it.
        this.type = klinetype;
    }
}
