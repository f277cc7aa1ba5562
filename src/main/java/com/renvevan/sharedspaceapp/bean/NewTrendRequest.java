/*
 * Request body with an int amount, a token, a memo and a target, each under its field name as the
 * JSON key.
 */
package com.renvevan.sharedspaceapp.bean;

public class NewTrendRequest {
    private int amount;
    private String token;
    private String memo;
    private String target;

    public NewTrendRequest(int amount, String token, String memo, String target) {
        this.amount = amount;
        this.token = token;
        this.memo = memo;
        this.target = target;
    }
}
