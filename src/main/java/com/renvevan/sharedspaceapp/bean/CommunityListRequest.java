/*
 * Paged request body. Page, size and language are all strings, so callers pass numbers as text,
 * e.g. "1" and "20".
 */
package com.renvevan.sharedspaceapp.bean;

public class CommunityListRequest {
    private String page;
    private String size;
    private String language;

    public CommunityListRequest(String page, String size, String language) {
        this.page = page;
        this.size = size;
        this.language = language;
    }
}
