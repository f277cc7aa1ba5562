/*
 * Publish reply whose data is a single string beside the CodeResponse fields.
 */
package com.renvevan.sharedspaceapp.bean;

public class TrendPublishResponse extends CodeResponse {
    private String data;

    public String getData() {
        return data;
    }
}
