/*
 * Paged request body: an int type, a page size and a page number, all set in the constructor.
 */
package com.renvevan.sharedspaceapp.bean;

public class CollectionRequest {
    private int type;
    private int size;
    private int page;

    public CollectionRequest(int type, int size, int page) {
        this.type = type;
        this.size = size;
        this.page = page;
    }
}
