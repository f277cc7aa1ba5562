/*
 * Request body holding a target id and an int type, both fixed at construction.
 */
package com.renvevan.sharedspaceapp.bean;

public class CollectRequest {
    private String targetid;
    private int type;

    public CollectRequest(String targetid, int type) {
        this.targetid = targetid;
        this.type = type;
    }
}
