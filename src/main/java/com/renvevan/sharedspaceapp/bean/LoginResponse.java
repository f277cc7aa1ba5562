package com.renvevan.sharedspaceapp.bean;

public class LoginResponse {
    private int code;
    private String errMsg;
    private String data;

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getData() {
        return data;
    }
}
