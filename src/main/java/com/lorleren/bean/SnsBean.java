package com.lorleren.bean;

import java.io.Serializable;

/**
 * A third-party account row of the binding screen. platForm uses the Constant.PLATFORM_* values
 * (0 Sina, 1 QQ, 3 WeChat); snsAccount is the bound account name, or null when not bound.
 */
public class SnsBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String snsName;
    private int platForm;
    private String snsAccount;

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public int getPlatForm() {
        return platForm;
    }

    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }

    public String getSnsAccount() {
        return snsAccount;
    }

    public void setSnsAccount(String snsAccount) {
        this.snsAccount = snsAccount;
    }
}
