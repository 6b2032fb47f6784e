/*
 * Holds an allowance as the seconds left at startTime. startTime 0 means counting is paused.
 */
package vpn.com.smartvpn.customize;

public class TimeUsageRecord {
    long remainingSeconds;
    long startTime;

    TimeUsageRecord(long remainingSeconds, long startTime) {
        this.remainingSeconds = remainingSeconds;
        this.startTime = startTime;
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Example: 600 remaining, started 100 s ago gives 500. The result can go negative once the
     * time is overrun.
     */
    public long computeRemaining() {
        try {
            if (getStartTime() != 0) {
                return remainingSeconds - (nowSeconds() - getStartTime());
            }
            return remainingSeconds;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public long getRemainingSeconds() {
        return remainingSeconds;
    }

    public long getStartTime() {
        return startTime;
    }
}
