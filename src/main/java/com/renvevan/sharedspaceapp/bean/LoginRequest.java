/*
 * Request body with account and password, both sent exactly as given.
 */
package com.renvevan.sharedspaceapp.bean;

public class LoginRequest {
    private String account;
    private String password;

    public LoginRequest(String account, String password) {
        this.account = account;
        this.password = password;
    }
}
