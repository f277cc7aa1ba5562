/*
 * Reply holding one email field, with neither the CodeResponse nor SuccessResponse envelope.
 */
package com.renvevan.sharedspaceapp.bean;

public class IDSUerResponse {
    private String email;

    public String getEmail() {
        return email;
    }
}
