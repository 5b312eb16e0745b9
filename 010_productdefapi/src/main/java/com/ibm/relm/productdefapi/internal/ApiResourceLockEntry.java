/*
 * Times one lock request on a resource URI. Construction stamps the request time, and
 * recordGranted and recordReleased stamp the grant and the release. The getters derive the wait
 * and hold durations from these stamps, and a zero stamp means that step has not happened yet, so
 * the getter returns 0.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

class ApiResourceLockEntry {

    private final Uri lockForResourceUri;

    private final long startTimeMillis;

    private long grantTimeMillis = 0;

    private long releaseTimeMillis = 0;

    /**
     * Set by recordGranted and cleared by recordReleased, so it is true only between those two
     * calls.
     */
    private boolean grantedButNotReleased = false;

    ApiResourceLockEntry(final Uri lockForResourceUri) {

        if (null == lockForResourceUri)
            throw new NullPointerException("null lockForResourceUri");

        this.lockForResourceUri = lockForResourceUri;

        this.startTimeMillis = System.currentTimeMillis();
    }

    void recordGranted() {

        this.grantTimeMillis = System.currentTimeMillis();

        this.grantedButNotReleased = true;
    }

    void recordReleased() {

        this.releaseTimeMillis = System.currentTimeMillis();

        this.grantedButNotReleased = false;
    }

    Uri getLockForResourceUri() {
        return this.lockForResourceUri;
    }

    long getWaitTimeToGrantMillis() {

        if (0 == this.grantTimeMillis)
            return 0;

        // For example, a request made at 1000 and granted at 1250 waited 250 ms.
        return this.grantTimeMillis - this.startTimeMillis;
    }

    long getHoldTimeMillis() {

        if (0 == this.releaseTimeMillis)
            return 0;

        return this.releaseTimeMillis - this.grantTimeMillis;
    }

    boolean wasGrantedButNotReleased() {
        return this.grantedButNotReleased;
    }
}
