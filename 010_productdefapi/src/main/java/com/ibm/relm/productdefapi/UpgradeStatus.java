package com.ibm.relm.productdefapi;

/**
 * The ways an upgrade can be completed.
 */
public enum UpgradeStatus {
    /**
     * The upgrade has not started.
     */
    NOT_STARTED( new Qname( "pd_ext","upgradeNotStarted" ) ),
    /**
     * The upgrade is in progress.
     */
    IN_PROGRESS( new Qname( "pd_ext", "upgradeInProgress" ) ),
    /**
     * The upgrade has been completed successfully.
     */
    COMPLETED_SUCCESSFULLY( new Qname( "pd_ext","upgradeCompletedSuccessfully" ) ),
    /**
     * The upgrade had an error.
     */
    COMPLETED_WITH_ERROR( new Qname( "pd_ext","upgradeCompletedWithError" ) );

    /**
     * The model URI for this status in the pd_ext namespace. getUpgradeStatus maps it back.
     */
    private Uri value;
    private UpgradeStatus( final Uri value ) {
        this.value = value;
    }
    /**
     * @return The specific URI that will appear in the model for this status value.
     */
    public Uri getValue (){
        return value;
    }
    /**
     * Finds the UpgradeStatus value for a given {@link Uri}.
     * @param value The URI to retrieve the UpgradeStatus for.
     * @return The UpgradeStatus enum value for the URI.
     * @throws IllegalArgumentException The URI is not a legal value for UpgradeStatus.
     */
    static public UpgradeStatus getUpgradeStatus(final Uri value) {
        // Linear scan over the four constants. A null or unknown URI matches none and throws
        // IllegalArgumentException instead of returning null.
        for (UpgradeStatus status: values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("illegal value");
    }
}
