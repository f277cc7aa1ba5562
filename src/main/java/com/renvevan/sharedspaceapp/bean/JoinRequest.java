/*
 * Request body naming a targetid and an int action to apply to it.
 */
package com.renvevan.sharedspaceapp.bean;

public class JoinRequest {
    private String targetid;
    private int action;

    public JoinRequest(String targetid, int action) {
        this.targetid = targetid;
        this.action = action;
    }
}
