/*
 * Login reply whose data is one string beside the CodeResponse fields.
 */
package com.renvevan.sharedspaceapp.bean;

public class LoginResponse extends CodeResponse {
    private String data;

    public String getData() {
        return data;
    }
}
