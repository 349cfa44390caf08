/*
 * Callback contract for receiving a NetworkInfo when network state changes.
 */
package com.talletia.statistics.sdk.comm;

import android.net.NetworkInfo;

public interface NetworkStateListener {
    void stateChanged(NetworkInfo info);
}
