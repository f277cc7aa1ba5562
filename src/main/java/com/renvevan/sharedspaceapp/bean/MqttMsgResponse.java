/*
 * Holds only an empty nested DataBean type, which has no fields.
 */
package com.renvevan.sharedspaceapp.bean;

public class MqttMsgResponse {
    public static class DataBean {
    }
}
