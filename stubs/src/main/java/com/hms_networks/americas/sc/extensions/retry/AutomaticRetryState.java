package com.hms_networks.americas.sc.extensions.retry;

/** Stand-in for the SC extensions library: the state a try leaves behind. */
public enum AutomaticRetryState { FINISHED, ERROR_RETRY }
