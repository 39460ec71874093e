/*
 * Common type of the rows UserItemArrayAdapter displays, each giving an object id.
 */
package com.melnemex.whimact;

public interface UserItem {
    public String getObjectId();
}
