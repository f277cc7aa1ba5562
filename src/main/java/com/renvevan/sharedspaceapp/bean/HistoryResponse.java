/*
 * History reply inside the success/message envelope: data gives totalPage and one HistoryBean per
 * entry with a point value, memo and targetName.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

/**
 * tradeDateTime is in epoch seconds.
 */
public class HistoryResponse extends SuccessResponse {
    /**
     * Null when the reply has no data object.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int totalPage;
        private List<HistoryBean> history;

        public int getTotalPage() {
            return totalPage;
        }

        public List<HistoryBean> getHistory() {
            return history;
        }

        public static class HistoryBean {
            /**
             * Seconds, so multiply by 1000 before handing it to java.util.Date or other
             * millisecond APIs; e.g. 1,000 becomes 1,000,000 ms.
             */
            private long tradeDateTime;
            private int point;
            private String memo;
            private String targetName;

            public long getTradeDateTime() {
                return tradeDateTime;
            }

            public int getPoint() {
                return point;
            }

            public String getMemo() {
                return memo;
            }

            public String getTargetName() {
                return targetName;
            }
        }
    }
}
