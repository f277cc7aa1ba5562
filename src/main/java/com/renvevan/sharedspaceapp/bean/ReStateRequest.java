/*
 * Request body for the state of resourceid between the long times start and end.
 */
package com.renvevan.sharedspaceapp.bean;

public class ReStateRequest {
    private String resourceid;
    private long start;
    private long end;

    public ReStateRequest(String resourceid, long start, long end) {
        this.resourceid = resourceid;
        this.start = start;
        this.end = end;
    }
}
