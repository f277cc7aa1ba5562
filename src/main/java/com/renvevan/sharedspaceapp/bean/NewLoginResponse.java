/*
 * Login reply carrying two token pairs in data: manageApiToken with token and refreshtoken, and
 * IDSystemToken with access_token and refresh_token.
 */
package com.renvevan.sharedspaceapp.bean;

public class NewLoginResponse extends CodeResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private ManageApiTokenBean manageApiToken;
        /**
         * The name starts with capitals to match the JSON key IDSystemToken, since Gson maps by
         * the exact field name.
         */
        private IDSystemTokenBean IDSystemToken;

        public ManageApiTokenBean getManageApiToken() {
            return manageApiToken;
        }

        public IDSystemTokenBean getIDSystemToken() {
            return IDSystemToken;
        }

        public static class ManageApiTokenBean {
            private String token;
            private String refreshtoken;

            public String getToken() {
                return token;
            }

            public String getRefreshtoken() {
                return refreshtoken;
            }
        }

        public static class IDSystemTokenBean {
            /**
             * Snake-case names match the JSON keys access_token and refresh_token, which Gson maps
             * as written.
             */
            private String access_token;
            private String refresh_token;

            public String getAccess_token() {
                return access_token;
            }

            public String getRefresh_token() {
                return refresh_token;
            }
        }
    }
}
