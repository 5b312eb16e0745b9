package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

import java.util.Date;

/**
 * Information on the state of a step in the product migration
 */
public class UpgradeStepInfo {

    private final String identifier;
    private UpgradeStatus status;
    /**
     * Null means the date is not set. Stored dates are private copies because Date is mutable.
     */
    private Date started = null;
    private Date completed = null;

    /**
     * Constructs an {@code UpgradeStepInfo}.
     * @param identifier A value that maps to a language-specific name for the upgrade step.
     * @param status The state of this upgrade step.
     * @param started The date the upgrade step started.
     * @param completed The date the upgrade step completed.
     * @throws NullPointerException The specified identifier is null.
     * @throws NullPointerException The specified status is null.
     */
    public UpgradeStepInfo( final String identifier, final UpgradeStatus status, final Date started, final Date completed ) {
        if ( identifier == null ) {
            throw new NullPointerException( "null identifier");
        }
        if ( status == null ) {
            throw new NullPointerException("null status" );
        }
        this.identifier = identifier;
        this.status = status;
        if ( started != null ) {
            // Copied, so the caller changing its Date afterwards does not alter this step.
            this.started = new Date(started.getTime());
        }
        if ( completed != null ) {
            this.completed = new Date(completed.getTime());
        }
    }

    /**
     * @return The identifier of this step.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return The display name of this step.
     */
    public String getName() {
        // Looked up on every call. Identifier "schema" reads the key "upgrade.step.schema" for the
        // client locale.
        return ProductDefinitionProperties.getPropertyForClientLocale( "upgrade.step." + identifier );
    }

    /**
     * @return The status of this step.
     */
    public UpgradeStatus getStatus() {
        return status;
    }

    /**
     * Sets the status of this step.
     * @param status The status of this step.
     * @throws NullPointerException The specified status is null.
     */
    public void setStatus( final UpgradeStatus status ) {
        if ( status == null ) {
            throw new NullPointerException("null status" );
        }
        this.status = status;
    }

    /**
     * @return The date the upgrade step started.
     */
    public Date getStartedDate() {
        // A copy is returned so callers cannot change the stored date.
        return started == null ? null : new Date( started.getTime() );
    }

    /**
     * @param startedDate The date the upgrade step started.
     */
    public void setStartedDate( final Date startedDate ) {
        // Null clears the date. Anything else is copied for the same reason as in the constructor.
        started = startedDate == null ? null : new Date(startedDate.getTime());
    }

    /**
     * @return The date the upgrade step completed.
     */
    public Date getCompletedDate() {
        return completed == null ? null : new Date( completed.getTime() );
    }

    /**
     * @param completedDate The date the upgrade step completed.
     */
    public void setCompletedDate( final Date completedDate ) {
        completed = completedDate == null ? null : new Date(completedDate.getTime());
    }

    @Override
    public boolean equals( final Object otherObject ) {
        if ( otherObject instanceof UpgradeStepInfo ) {
            final UpgradeStepInfo otherInfo = (UpgradeStepInfo) otherObject;
            // All four fields must match. A null date equals only another null date.
            if ( !identifier.equals( otherInfo.identifier ) ) {
                return false;
            }
            if ( !status.equals( otherInfo.status ) ) {
                return false;
            }
            if ( started == null ) {
                if ( otherInfo.started != null ) {
                    return false;
                }
            } else if ( !started.equals( otherInfo.started ) ) {
                return false;
            }
            if ( completed == null ) {
                if ( otherInfo.completed != null ) {
                    return false;
                }
            } else if ( !completed.equals( otherInfo.completed ) ) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the identifier alone, which equal objects always share. Changing the status or
        // dates therefore never changes the hash.
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // getName reads locale properties, so the text depends on the client locale at call time.
        sb.append(getName()).append(", ").append(status.toString());
        if (started != null) {
            sb.append(", started on ").append(started.toString());
        }
        if (completed != null) {
            sb.append(", completed on ").append(completed.toString());
        }
        return sb.toString();
    }
}
