package com.lorleren.bean;

import com.litesuits.orm.db.annotation.Column;

import java.io.Serializable;

/**
 * Base of the beans cached through LiteOrm (ArticleBean, MessageBean, ChanceBean, TopicBean).
 * The cache key is stored in the column "COL_KEY", which StockApplication.getDataFromDB queries
 * with "COL_KEY=?". Rows without a key are never found by that query.
 */
public abstract class DataBaseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column("COL_KEY")
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
