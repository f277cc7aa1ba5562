/*
 * Request body for history between the long values start and end, sent with token.
 */
package com.renvevan.sharedspaceapp.bean;

public class HistoryRequest {
    private String token;
    private long start;
    private long end;

    public HistoryRequest(String token, long start, long end) {
        this.token = token;
        this.start = start;
        this.end = end;
    }
}
