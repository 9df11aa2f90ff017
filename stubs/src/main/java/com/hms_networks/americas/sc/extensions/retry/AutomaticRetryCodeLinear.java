package com.hms_networks.americas.sc.extensions.retry;

/**
 * Stand-in for the SC extensions library: runs {@link #codeToRetry()} until it sets FINISHED or
 * {@link #getMaxRetries()} tries ended in ERROR_RETRY, with a linear back-off between tries.
 */
public abstract class AutomaticRetryCodeLinear {
    private AutomaticRetryState state;
    private int currentTryNumber;

    protected abstract int getMaxRetries();
    protected abstract void codeToRetry();
    protected abstract long getLinearSlopeMillis();
    protected abstract long getMaxDelayMillisBeforeRetry();

    protected void setState(AutomaticRetryState newState) { state = newState; }

    /** The 0-based number of the running try. */
    protected int getCurrentTryNumber() { return currentTryNumber; }

    public AutomaticRetryResult run() throws InterruptedException {
        for (currentTryNumber = 0; currentTryNumber < getMaxRetries(); currentTryNumber++) {
            if (currentTryNumber > 0) {
                Thread.sleep(Math.min(getLinearSlopeMillis() * currentTryNumber, getMaxDelayMillisBeforeRetry()));
            }
            state = AutomaticRetryState.ERROR_RETRY;
            codeToRetry();
            if (state == AutomaticRetryState.FINISHED) return AutomaticRetryResult.SUCCESS;
        }
        return AutomaticRetryResult.TOO_MANY_RETRIES;
    }
}
