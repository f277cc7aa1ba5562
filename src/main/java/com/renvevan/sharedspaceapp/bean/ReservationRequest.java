/*
 * Request body holding a communityid and an int type.
 */
package com.renvevan.sharedspaceapp.bean;

public class ReservationRequest {
    private String communityid;
    private int type;

    public ReservationRequest(String communityid, int type) {
        this.communityid = communityid;
        this.type = type;
    }
}
