/*
 * Group list reply: data.list holds one ListBean per group with id, name, logo and creation time,
 * all filled by Gson from same-named JSON fields.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class GroupsResponse extends CodeResponse {
    /**
     * Null if the reply carries no data object; code calling getData().getList() must check both
     * levels for null.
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
