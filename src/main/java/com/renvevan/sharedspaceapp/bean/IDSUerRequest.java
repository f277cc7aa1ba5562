/*
 * Request body carrying only token, under the JSON key token.
 */
package com.renvevan.sharedspaceapp.bean;

public class IDSUerRequest {
    private String token;

    public IDSUerRequest(String token) {
        this.token = token;
    }
}
