// Stand-in for InMobi 9.2 (com.inmobi.sdk.SdkInitializationListener): error is null on success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
