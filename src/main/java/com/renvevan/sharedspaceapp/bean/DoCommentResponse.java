package com.renvevan.sharedspaceapp.bean;

public class DoCommentResponse {
    private int code;
    private String errMsg;

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
