// Stand-in for Google Mobile Ads 19.4 (com.google.android.gms.ads.initialization.InitializationStatus).
package com.google.android.gms.ads.initialization;

/**
 * An empty class here; the library's is an interface with getAdapterStatusMap.
 */
public class InitializationStatus {}
