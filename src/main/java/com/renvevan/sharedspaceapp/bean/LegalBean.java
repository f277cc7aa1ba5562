/*
 * Header and body text; with no constructor or setters, only reflection such as Gson fills them.
 */
package com.renvevan.sharedspaceapp.bean;

public class LegalBean {
    private String header;
    private String body;

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }
}
