/*
 * Request body for messages: a count, an offset and a long time.
 */
package com.renvevan.sharedspaceapp.bean;

public class MessageRequest {
    private int count;
    private int offset;
    private long time;

    public MessageRequest(int count, int offset, long time) {
        this.count = count;
        this.offset = offset;
        this.time = time;
    }
}
