/*
 * Message list reply: data.list holds one ListBean per message with title, content and createtime,
 * each read through a getter only.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class MessageResponse extends CodeResponse {
    /**
     * Null when the reply lacks data; check it before getList(), which may be null as well.
     */
    private DataBean data;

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
