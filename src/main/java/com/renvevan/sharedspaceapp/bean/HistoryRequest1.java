/*
 * Paged history request: token, a page number and a type filter passed as a string.
 */
package com.renvevan.sharedspaceapp.bean;

public class HistoryRequest1 {
    private String token;
    private int page;
    private String type;

    public HistoryRequest1(String token, int page, String type) {
        this.token = token;
        this.page = page;
        this.type = type;
    }
}
