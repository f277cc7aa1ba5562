/*
 * Request body for a group's messages: groupid, a count and a deadline string bounding the list.
 */
package com.renvevan.sharedspaceapp.bean;

public class MsgListRequest {
    private int count;
    private String groupid;
    private String deadline;

    public MsgListRequest(int count, String groupid, String deadline) {
        this.count = count;
        this.groupid = groupid;
        this.deadline = deadline;
    }
}
