/*
 * Request body pairing a token with the new password, both set once in the constructor.
 */
package com.renvevan.sharedspaceapp.bean;

public class ChangePsdRequest {
    private String token;
    private String password;

    public ChangePsdRequest(String token, String password) {
        this.token = token;
        this.password = password;
    }
}
