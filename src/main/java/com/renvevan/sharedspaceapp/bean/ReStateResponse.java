/*
 * Reply whose data is a list of periods, each with a startdatetime and finishdatetime as long
 * values.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class ReStateResponse extends CodeResponse {
    /**
     * A top-level list, not an object wrapping a list as in the other list replies.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private long startdatetime;
        private long finishdatetime;

        public long getStartdatetime() {
            return startdatetime;
        }

        public long getFinishdatetime() {
            return finishdatetime;
        }
    }
}
