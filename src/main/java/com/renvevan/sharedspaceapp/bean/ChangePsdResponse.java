package com.renvevan.sharedspaceapp.bean;

public class ChangePsdResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
