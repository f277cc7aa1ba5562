/*
 * Base class read through isSuccess and getMessage; NewTrendResponse, HistoryResponse and
 * PayCodeResponse extend it.
 */
package com.renvevan.sharedspaceapp.bean;

/**
 * The envelope of the point system's (idsys) replies: success, else a message.
 */
public class SuccessResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
