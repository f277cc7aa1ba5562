package com.renvevan.sharedspaceapp.bean;

import java.util.List;

/**
 * Reply whose data is a list of items, each with id, name, description, an int price, capacity and
 * the totalcount and freecount numbers.
 */
public class ReservationResponse extends CodeResponse {
    /**
     * A top-level list rather than an object wrapping a list.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        /**
         * An int here, while PriceResponse holds its price as a String, so the two need a
         * conversion to be compared.
         */
        private int price;
        private String name;
        private String description;
        private int capacity;
        private int totalcount;
        private int freecount;

        public String getId() {
            return id;
        }

        public int getPrice() {
            return price;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getCapacity() {
            return capacity;
        }

        public int getTotalcount() {
            return totalcount;
        }

        public int getFreecount() {
            return freecount;
        }
    }
}
