/*
 * Request body holding only the id of the item to delete.
 */
package com.renvevan.sharedspaceapp.bean;

public class DeleteRequest {
    private String id;

    public DeleteRequest(String id) {
        this.id = id;
    }
}
