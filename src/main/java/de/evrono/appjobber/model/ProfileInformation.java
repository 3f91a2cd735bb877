/*
 * Immutable holder of a profile's accepted and waiting job counts, account value text and a
 * display flag.
 */
package de.evrono.appjobber.model;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ProfileInformation implements Serializable {
    private final int mJobsAccepted;
    private final int mJobsWaiting;
    private final String mAccountValue;
    private final boolean mDisplayAGB;

    public ProfileInformation(int jobsAccepted, int jobsWaiting, String accountValue, boolean displayAGB) {
        mJobsAccepted = jobsAccepted;
        mJobsWaiting = jobsWaiting;
        mAccountValue = accountValue;
        mDisplayAGB = displayAGB;
    }

    /**
     * The counts are kept as ints and turned into text on each call.
     */
    public String getJobsAccepted() {
        return String.valueOf(mJobsAccepted);
    }
    public String getJobsWaiting() {
        return String.valueOf(mJobsWaiting);
    }
    public String getAccountValue() {
        return mAccountValue;
    }
    public boolean displayAGB () {
        return mDisplayAGB;
    }
}
