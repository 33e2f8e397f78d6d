// Stand-in for InMobi 9.2 (com.inmobi.ads.InMobiAdRequestStatus).
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    /**
     * InMobi's enum has more codes, such as NETWORK_UNREACHABLE.
     */
    public enum StatusCode { NO_ERROR, NO_FILL, REQUEST_INVALID, INTERNAL_ERROR, AD_NO_LONGER_AVAILABLE }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) { this.statusCode = statusCode; this.message = message; }
    public StatusCode getStatusCode() { return statusCode; }
    public String getMessage() { return message; }
}
