/*
 * Request body for publishing a post: type, status, communityid, title, content, venue, contact
 * and lists of image and video ids.
 */
package com.renvevan.sharedspaceapp.bean;

import java.util.List;

public class TrendPublishRequest {
    private int type;
    private int status;
    private String communityid;
    private String title;
    private String content;
    private String venue;
    private String contact;
    private List<String> imgIDs;
    private List<String> videoIDs;

    public TrendPublishRequest(int type, int status, String communityid, String title, String content, String venue, String contact, List<String> imgIDs, List<String> videoIDs) {
        this.type = type;
        this.status = status;
        this.communityid = communityid;
        this.title = title;
        this.content = content;
        this.venue = venue;
        this.contact = contact;
        // The lists are stored by reference, not copied, so changing them afterwards changes this
        // request too.
        this.imgIDs = imgIDs;
        this.videoIDs = videoIDs;
    }
}
