/*
 * Read-only reply that holds a single return_code string.
 */
package com.renvevan.sharedspaceapp.bean;

public class AliCheckResponse {
    private String return_code;

    public String getReturn_code() {
        return return_code;
    }
}
