/*
 * Holds one user's profile, counts and session data in plain fields, used both as the saved login
 * row and as the user shown in lists and profiles. Nothing here keeps fields in step with each
 * other, so the caller that changes one value must change any value derived from it.
 */
package com.lorleren.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;

/**
 * A user: the logged-in account (stored through LiteOrm in table "User", one row per uid, the
 * current one flagged by the "_IsLogin" column) or a user shown in lists and profiles.
 */
@Table("User")
public class User implements Serializable {
    /**
     * Fixed, so adding fields keeps older serialized forms readable, with new fields at their
     * defaults.
     */
    private static final long serialVersionUID = 1L;
    /**
     * BY_MYSELF means LiteOrm does not assign the key, so uid must be set before the user is
     * saved.
     */
    @PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
    private long uid;
    private String nick;
    private String userName;
    private String userPicSrc;
    private String token;
    private String prov;
    private String city;
    private String area;
    private String desc;
    // true = 男
    private boolean gender;
    private boolean isFocus;
    /**
     * A user built for a list may leave these counts at 0, which cannot be told apart from a real
     * zero.
     */
    private int followCount;
    private int befollowCount;
    private int articleCount;
    // 昵称首字母 A-Z 或 #
    private String firstCharacterSpelling;
    /**
     * Stored under the column name "_IsLogin" rather than the field name, so any query for the
     * current user must use that name.
     */
    @Column("_IsLogin")
    private boolean login;
    private long loginTime;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPicSrc() {
        return userPicSrc;
    }

    public void setUserPicSrc(String userPicSrc) {
        this.userPicSrc = userPicSrc;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProv() {
        return prov;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns false for a user whose gender was never set, because false is the field's default.
     */
    public boolean isGender() {
        return gender;
    }

    public void setGender(boolean gender) {
        this.gender = gender;
    }

    public boolean isFocus() {
        return isFocus;
    }

    /**
     * The setter keeps the field's full name, while the getter drops the "is", so the two do not
     * form one JavaBeans property pair.
     */
    public void setIsFocus(boolean isFocus) {
        this.isFocus = isFocus;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getBefollowCount() {
        return befollowCount;
    }

    public void setBefollowCount(int befollowCount) {
        this.befollowCount = befollowCount;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(int articleCount) {
        this.articleCount = articleCount;
    }

    /**
     * Holds only what the caller set; setNick does not update it, so it must be set again when the
     * nick changes.
     */
    public String getFirstCharacterSpelling() {
        return firstCharacterSpelling;
    }

    public void setFirstCharacterSpelling(String firstCharacterSpelling) {
        this.firstCharacterSpelling = firstCharacterSpelling;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
