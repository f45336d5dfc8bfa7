package cn.m4399.operate.control.update;

public class RetryPolicy {

    /** The current retry count. */
    private int mCurrentRetryCount;
    /** The maximum number of attempts. */
    private final int mMaxNumRetries;
    /** default max retry times **/
    private static final int DEFAULT_MAX_RETRY_TIMES = 20;

    /**
     * Creates a new retry policy.
     *
     * @param maxTimes  The number of retries that should be attempted
     */
    public RetryPolicy(int maxTimes) {
        mMaxNumRetries = maxTimes;
    }

    public RetryPolicy() {
        this(DEFAULT_MAX_RETRY_TIMES);
    }

    /**
     * Returns the current retry count.
     */
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    public boolean hasAttemptRemaining() {
        // Uses <= so one more attempt than maxTimes is allowed: with the default 20,
        // hasAttemptRemaining holds for counts 0 through 20.
        return mCurrentRetryCount <= mMaxNumRetries;
    }

    /**
     * Prepares for the next retry.
     */
    public void retry() {
        // Never reset; each new retry sequence needs a new policy.
        mCurrentRetryCount++;
    }
}
