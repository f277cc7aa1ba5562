/*
 * Upload reply with one data string beside the inherited CodeResponse fields.
 */
package com.renvevan.sharedspaceapp.bean;

public class UploadFileResponse extends CodeResponse {
    private String data;

    public String getData() {
        return data;
    }
}
