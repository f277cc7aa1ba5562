/*
 * Empty type with no fields; Gson writes it as an empty JSON object.
 */
package com.renvevan.sharedspaceapp.bean;

public class UserRequest {
}
