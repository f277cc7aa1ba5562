/*
 * Price list reply: data.list holds one ListBean per price with looptype, a price string and month
 * and day counts.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class PriceResponse extends CodeResponse {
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
            private int looptype;
            /**
             * A String, not a number, so it must be parsed before any arithmetic, and parsing
             * throws on non-numeric text.
             */
            private String price;
            private int month;
            private int day;

            public int getLooptype() {
                return looptype;
            }

            public String getPrice() {
                return price;
            }

            public int getMonth() {
                return month;
            }

            public int getDay() {
                return day;
            }
        }
    }
}
