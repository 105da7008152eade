/*
 * Pairs a StockBean with a selected flag, both set at construction and changeable through setters;
 * nothing here ties the flag to the stock.
 */
package com.lorleren.bean;

public class MyStockEditBean {

    private StockBean sb;
    private boolean isSelected;

    public MyStockEditBean(StockBean sb, boolean isSelected) {
        this.sb = sb;
        this.isSelected = isSelected;
    }

    public StockBean getSb() {
        return sb;
    }

    public void setSb(StockBean sb) {
        this.sb = sb;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

}
