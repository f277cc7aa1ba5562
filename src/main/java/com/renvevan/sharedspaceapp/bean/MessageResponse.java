package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class MessageResponse {
    private int code;
    private String errMsg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String messagetitle;
            private String messagecontent;
            private long createtime;

            public String getMessagetitle() {
                return messagetitle;
            }

            public String getMessagecontent() {
                return messagecontent;
            }

            public long getCreatetime() {
                return createtime;
            }
        }
    }
}
