/*
 * Reply to a comment request, holding only the fields inherited from CodeResponse.
 */
package com.renvevan.sharedspaceapp.bean;

public class DoCommentResponse extends CodeResponse {
}
