/*
 * Request body holding an int type, a count and a deadline string.
 */
package com.renvevan.sharedspaceapp.bean;

public class ReceiveRequest {
    private int type;
    private int count;
    private String deadline;

    public ReceiveRequest(int type, int count, String deadline) {
        this.type = type;
        this.count = count;
        this.deadline = deadline;
    }
}
