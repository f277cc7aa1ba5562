/*
 * Holds a comment on targetid, with a type, the content and a replytarget; Gson uses the field
 * names as JSON keys.
 */
package com.renvevan.sharedspaceapp.bean;

public class DoCommentRequest {
    private String targetid;
    private int type;
    private String content;
    private String replytarget;

    public DoCommentRequest(String targetid, int type, String content, String replytarget) {
        this.targetid = targetid;
        this.type = type;
        this.content = content;
        this.replytarget = replytarget;
    }
}
