/*
 * Group message list reply: data.list holds ListBean entries with id, groupid, message, creator,
 * createtime and isdeleted.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class MsgListResponse extends CodeResponse {
    /**
     * Null when the reply has no data object.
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
            private String id;
            private String groupid;
            private String message;
            private String creator;
            private long createtime;
            private int isdeleted;

            /**
             * Unlike the other list beans, this one can be built in code as well as parsed; values
             * are stored as given, and id, groupid and isdeleted have no getters to read them
             * back.
             */
            public ListBean(String id, String groupid, String message, String creator, long createtime, int isdeleted) {
                this.id = id;
                this.groupid = groupid;
                this.message = message;
                this.creator = creator;
                this.createtime = createtime;
                this.isdeleted = isdeleted;
            }

            public String getMessage() {
                return message;
            }

            public String getCreator() {
                return creator;
            }

            public long getCreatetime() {
                return createtime;
            }
        }
    }
}
