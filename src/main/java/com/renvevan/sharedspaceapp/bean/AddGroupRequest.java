/*
 * Request body for a group, holding a name, a community id and an optional logo. The two-argument
 * constructor leaves grouplogo null.
 */
package com.renvevan.sharedspaceapp.bean;

public class AddGroupRequest {
    private String groupname;
    private String communityid;
    private String grouplogo;

    public AddGroupRequest(String groupname, String communityid) {
        this.groupname = groupname;
        this.communityid = communityid;
    }

    public AddGroupRequest(String groupname, String communityid, String grouplogo) {
        this.groupname = groupname;
        this.communityid = communityid;
        this.grouplogo = grouplogo;
    }
}
