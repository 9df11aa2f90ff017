package com.hms_networks.americas.sc.extensions.retry;

/** Stand-in for the SC extensions library: how a retried run ended. */
public enum AutomaticRetryResult { SUCCESS, TOO_MANY_RETRIES }
