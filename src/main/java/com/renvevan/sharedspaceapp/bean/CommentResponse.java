/*
 * Reply envelope whose data is a list of comments. Each carries its own id and its creator's id,
 * plus the names and text that TrendCommentAdapter joins into one line.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class CommentResponse extends CodeResponse {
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
            private String creator;
            private String creatorName;
            private String replytargetName;
            private String content;

            public String getId() {
                return id;
            }

            public String getCreator() {
                return creator;
            }

            public String getCreatorName() {
                return creatorName;
            }

            /**
             * Null or empty for a top-level comment, in which case TrendCommentAdapter leaves out
             * the reply part.
             */
            public String getReplytargetName() {
                return replytargetName;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
