package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class GroupsResponse {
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
            private String id;
            private String groupname;
            private String grouplogo;
            private long createtime;

            public String getId() {
                return id;
            }

            public String getGroupname() {
                return groupname;
            }

            public String getGrouplogo() {
                return grouplogo;
            }

            public long getCreatetime() {
                return createtime;
            }
        }
    }
}
