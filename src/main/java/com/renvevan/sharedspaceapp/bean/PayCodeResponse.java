/*
 * Reply in the success/message envelope whose data holds a single token string.
 */
package com.renvevan.sharedspaceapp.bean;

public class PayCodeResponse extends SuccessResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
