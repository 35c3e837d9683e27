package fr.velnerel.adium.lib;

/**
 * Contains information about the result of an ad requested
 */
public class PlatiniumAdStatus {

    /**
     * Stays OK unless a constructor sets another status.
     */
    private PlatiniumStatus mStatus = PlatiniumStatus.OK;
    private Throwable mThrowable = null;

    public PlatiniumAdStatus(PlatiniumStatus state) {
        this.mStatus = state;
    }

    public PlatiniumAdStatus(PlatiniumStatus state, Throwable mException) {
        this.mThrowable = mException;
        this.mStatus = state;
    }

    /**
     * Only records the throwable, so the status stays OK.
     */
    public PlatiniumAdStatus(Throwable t) {
        this.mThrowable = t;
    }

    /**
     * Returns the status of the ad request result, see {@link PlatiniumStatus}
     */
    public PlatiniumStatus getStatus() {
        return mStatus;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public void setThrowable(Throwable mThrowable) {
        this.mThrowable = mThrowable;
    }
}
