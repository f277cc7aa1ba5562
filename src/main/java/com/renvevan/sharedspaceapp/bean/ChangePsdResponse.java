/*
 * Adds nothing to SuccessResponse, so all its fields come from there.
 */
package com.renvevan.sharedspaceapp.bean;

public class ChangePsdResponse extends SuccessResponse {
}
