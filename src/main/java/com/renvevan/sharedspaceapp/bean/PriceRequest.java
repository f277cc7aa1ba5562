/*
 * Request body asking for the prices of the resource resourceid.
 */
package com.renvevan.sharedspaceapp.bean;

public class PriceRequest {
    private String resourceid;

    public PriceRequest(String resourceid) {
        this.resourceid = resourceid;
    }
}
