/*
 * Plain holder pairing a source string and an int resource id with a tag string; each setter
 * stores its value as given.
 */
package com.lorleren.bean;

public class Emotion {
    private String src;
    private int srcID;
    private String tag;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public int getSrcID() {
        return srcID;
    }

    public void setSrcID(int srcID) {
        this.srcID = srcID;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
