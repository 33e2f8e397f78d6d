// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveErrorCode).
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { NO_FILL, CONNECTION_ERROR, SDK_NOT_INITIALIZED, ERROR_CONFIGURATION_MISMATCH, UNSPECIFIED }
