/*
 * Request body searching groups in communityid by keyword, with count as the number of results
 * asked for.
 */
package com.renvevan.sharedspaceapp.bean;

public class GrSearchRequest {
    private int count;
    private String communityid;
    private String keyword;

    public GrSearchRequest(int count, String communityid, String keyword) {
        this.count = count;
        this.communityid = communityid;
        this.keyword = keyword;
    }
}
