/*
 * Callback that reports whether a send finished with success.
 */
package com.talletia.statistics.sdk;

public interface CollectionSendResult {
    void result(boolean success);
}
