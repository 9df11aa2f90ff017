package com.hms_networks.americas.sc.extensions.system.application;

import java.util.Arrays;

/**
 * Stand-in for the SC extensions library's argument parser: tells whether the multi-loader started
 * the application, which it marks with the flag {@link #MULTI_LOADER_FLAG}.
 */
public class SCAppArgsParser {
    /** The argument the multi-loader passes. */
    public static final String MULTI_LOADER_FLAG = "-multiloader";
    private final boolean startedByMultiLoader;

    public SCAppArgsParser(String[] args) {
        startedByMultiLoader = Arrays.asList(args).contains(MULTI_LOADER_FLAG);
    }

    public boolean getStartedByMultiLoader() { return startedByMultiLoader; }
}
