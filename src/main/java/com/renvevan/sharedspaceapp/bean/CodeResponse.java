/*
 * Base of most reply beans here. Subclasses add a data field and inherit getCode and getErrMsg.
 */
package com.renvevan.sharedspaceapp.bean;

/**
 * The envelope of the backend's replies: code 200 means done, any other comes with errMsg.
 */
public class CodeResponse {
    private int code;
    private String errMsg;

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
