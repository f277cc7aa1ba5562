/*
 * Request body for one target's comments, holding a count, the target id and a deadline string,
 * all set in the constructor.
 */
package com.renvevan.sharedspaceapp.bean;

public class CommentRequest {
    private int count;
    private String targetid;
    private String deadline;

    public CommentRequest(int count, String targetid, String deadline) {
        this.count = count;
        this.targetid = targetid;
        this.deadline = deadline;
    }
}
