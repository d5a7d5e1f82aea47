/*
 * Callback for an object that can reload its list of requests.
 */
package com.zenvemex.iyc.util;

public interface RequestReloadDelegate {
    void reloadRequests();
}
