/*
 * The CodeResponse envelope plus one data string.
 */
package com.renvevan.sharedspaceapp.bean;

public class AvatarResponse extends CodeResponse {
    private String data;

    public String getData() {
        return data;
    }
}
