package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class ReStateResponse {
    private int code;
    private String errMsg;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private long startdatetime;
        private long finishdatetime;

        public long getStartdatetime() {
            return startdatetime;
        }

        public long getFinishdatetime() {
            return finishdatetime;
        }
    }
}
