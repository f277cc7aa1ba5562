/*
 * Paged history request with only token and page, and no type.
 */
package com.renvevan.sharedspaceapp.bean;

public class HistoryRequest2 {
    private String token;
    private int page;

    public HistoryRequest2(String token, int page) {
        this.token = token;
        this.page = page;
    }
}
