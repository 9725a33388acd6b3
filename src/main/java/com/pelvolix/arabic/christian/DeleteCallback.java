/*
 * Receives whether FileDeleteTask managed to delete its file.
 */
package com.pelvolix.arabic.christian;

public interface DeleteCallback {
    void onResult(boolean result);
}
