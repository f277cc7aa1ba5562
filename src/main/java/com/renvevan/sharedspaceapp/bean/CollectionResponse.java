/*
 * Reply envelope whose data holds a list of entries, each with a title, content, a creator and a
 * long lastupdatetime. Only the innermost ListBean is Serializable, so a single entry can be
 * passed as a Serializable extra but DataBean cannot.
 */
package com.renvevan.sharedspaceapp.bean;

import java.io.Serializable;
import java.util.List;

public class CollectionResponse extends CodeResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean implements Serializable {
            private String title;
            private String content;
            private String creator;
            private long lastupdatetime;

            public String getTitle() {
                return title;
            }

            public String getContent() {
                return content;
            }

            public String getCreator() {
                return creator;
            }

            public long getLastupdatetime() {
                return lastupdatetime;
            }
        }
    }
}
