/*
 * Read-only reply holding a code, a message and a data string. Unlike most replies here, it does
 * not extend CodeResponse.
 */
package com.renvevan.sharedspaceapp.bean;

public class AliOrderResponse {
    private String return_code;
    private String return_msg;
    private String data;

    public String getReturn_code() {
        return return_code;
    }

    public String getReturn_msg() {
        return return_msg;
    }

    public String getData() {
        return data;
    }
}
