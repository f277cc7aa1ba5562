/*
 * Request body holding a single token under the JSON key token.
 */
package com.renvevan.sharedspaceapp.bean;

public class PayCodeRequest {
    private String token;

    public PayCodeRequest(String token) {
        this.token = token;
    }
}
