package com.renvevan.sharedspaceapp.bean;

import java.util.List;

/**
 * Reply carrying a list of posts: each ListBean holds its text, venue, publisher name and avatar,
 * image and video ids, three counters and four per-user flags, filled by Gson from fields of the
 * same names. Setters exist only for commentCount, joinCount and the four flags; every other field
 * changes only by parsing a new reply.
 */
public class ReceiveResult extends CodeResponse {
    /**
     * Null when the reply carries no data object.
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
            private long createtime;
            private long lastupdatetime;
            private String creatorName;
            private String content;
            private String title;
            private String venue;
            private String publisherAvatar;
            /**
             * Ids, not URLs; either list is null when the JSON omits it, so check before
             * iterating.
             */
            private List<String> imgIDs;
            private List<String> videoIDs;
            private int commentCount;
            private int likeCount;
            private int joinCount;
            /**
             * Gson maps by field name, so the JSON keys are isCollect, isLike, isJoined and
             * isContacted, not collect or like.
             */
            private boolean isCollect;
            private boolean isLike;
            private boolean isJoined;
            private boolean isContacted;

            public String getId() {
                return id;
            }

            public long getCreatetime() {
                return createtime;
            }

            public long getLastupdatetime() {
                return lastupdatetime;
            }

            public String getCreatorName() {
                return creatorName;
            }

            public String getContent() {
                return content;
            }

            public String getTitle() {
                return title;
            }

            public String getVenue() {
                return venue;
            }

            public String getPublisherAvatar() {
                return publisherAvatar;
            }

            public List<String> getImgIDs() {
                return imgIDs;
            }

            public List<String> getVideoIDs() {
                return videoIDs;
            }

            public int getCommentCount() {
                return commentCount;
            }

            /**
             * Changes only this local object; nothing here sends the new count to the server.
             */
            public void setCommentCount(int commentCount) {
                this.commentCount = commentCount;
            }

            public int getLikeCount() {
                return likeCount;
            }

            public int getJoinCount() {
                return joinCount;
            }

            /**
             * Like setCommentCount, a local change only.
             */
            public void setJoinCount(int joinCount) {
                this.joinCount = joinCount;
            }

            /**
             * Named isIsCollect because the field itself begins with is; getter names play no part
             * in Gson parsing.
             */
            public boolean isIsCollect() {
                return isCollect;
            }

            public void setIsCollect(boolean isCollect) {
                this.isCollect = isCollect;
            }

            public boolean isIsLike() {
                return isLike;
            }

            public void setIsLike(boolean isLike) {
                this.isLike = isLike;
            }

            public boolean isIsJoined() {
                return isJoined;
            }

            public void setIsJoined(boolean isJoined) {
                this.isJoined = isJoined;
            }

            public boolean isIsContacted() {
                return isContacted;
            }

            public void setIsContacted(boolean isContacted) {
                this.isContacted = isContacted;
            }
        }
    }
}
