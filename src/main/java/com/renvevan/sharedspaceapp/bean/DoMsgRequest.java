/*
 * Request body posting message to the group groupid; field names become the JSON keys.
 */
package com.renvevan.sharedspaceapp.bean;

public class DoMsgRequest {
    private String groupid;
    private String message;

    public DoMsgRequest(String groupid, String message) {
        this.groupid = groupid;
        this.message = message;
    }
}
