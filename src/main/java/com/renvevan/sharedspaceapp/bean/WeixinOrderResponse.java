/*
 * Order reply with the strings a WeChat app payment call takes: appid, partnerid, prepayid,
 * noncestr, timestamp, package and sign, plus return_code.
 */
package com.renvevan.sharedspaceapp.bean;

import com.google.gson.annotations.SerializedName;

public class WeixinOrderResponse {
    private String return_code;
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    /**
     * A String, kept as the exact text of the reply rather than parsed to a number.
     */
    private String timestamp;
    /**
     * package is a Java keyword, so the field is named packageX and this annotation maps it to the
     * JSON key package.
     */
    @SerializedName("package")
    private String packageX;
    private String sign;

    public String getReturn_code() {
        return return_code;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getSign() {
        return sign;
    }
}
