/*
 * Reply to a posted message: data holds the stored message with its id, groupid, creator,
 * createtime and isdeleted flag, filled by Gson from fields of the same names.
 */
package com.renvevan.sharedspaceapp.bean;

public class DoMsgResponse extends CodeResponse {
    /**
     * Null when the reply carries no data object.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String groupid;
        private String message;
        private String creator;
        private long createtime;
        private int isdeleted;

        public String getId() {
            return id;
        }

        public String getGroupid() {
            return groupid;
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

        public int getIsdeleted() {
            return isdeleted;
        }
    }
}
