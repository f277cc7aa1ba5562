/*
 * Reply envelope whose data is a list of communities, each holding only a name and an id.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class CommnityListResponse extends CodeResponse {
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
            private String name;
            private String id;

            public String getName() {
                return name;
            }

            public String getId() {
                return id;
            }
        }
    }
}
