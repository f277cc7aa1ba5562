/*
 * Reply holding only a message; it does not extend CodeResponse.
 */
package com.renvevan.sharedspaceapp.bean;

public class ForgetPsdResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
