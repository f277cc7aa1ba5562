/*
 * Reply with only the success and message fields of SuccessResponse.
 */
package com.renvevan.sharedspaceapp.bean;

public class NewTrendResponse extends SuccessResponse {
}
