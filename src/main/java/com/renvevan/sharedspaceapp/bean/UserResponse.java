/*
 * User reply whose data holds id, username and avatar, each a string filled from same-named JSON
 * keys.
 */
package com.renvevan.sharedspaceapp.bean;

public class UserResponse extends CodeResponse {
    /**
     * Null when the reply has no data object.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String username;
        private String avatar;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
