/*
 * Request body carrying only the email for a password reset.
 */
package com.renvevan.sharedspaceapp.bean;

public class ForgetPsdRequest {
    private String email;

    public ForgetPsdRequest(String email) {
        this.email = email;
    }
}
