/*
 * Request body for a list of groups in communityid, limited by count and the deadline string.
 */
package com.renvevan.sharedspaceapp.bean;

public class GroupsRequest {
    private int count;
    private String communityid;
    private String deadline;

    public GroupsRequest(int count, String communityid, String deadline) {
        this.count = count;
        this.communityid = communityid;
        this.deadline = deadline;
    }
}
