package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Contains basic information about an audit entry.
 */
abstract class AuditEntryImpl implements AuditEntry, JazzUsersAssociation {

    /**
     * Exact date of this change.
     */
    private final Date date;

    /**
     * Jazz URI of user who made this change.  Can be null.
     */
    private final Uri user;

    /**
     * URI of the version resource for this resource.
     */
    private final Uri versionUri;

    /**
     * Creates an audit entry from the given change resource for the given version.
     * @param trsChangeResource change resource supplying date and user.
     * @param versionUri URI of the associated version resource.
     * @throws ProductDefinitionException if reading the change resource fails.
     */
    AuditEntryImpl(final TrsChangeResource trsChangeResource, final Uri versionUri) throws ProductDefinitionException {

        // Both arguments are checked before the change resource is read, so the exception names
        // the argument that was null.
        if (null == trsChangeResource)
            throw new NullPointerException("null trsChangeResource");

        if (null == versionUri)
            throw new NullPointerException("null versionUri");

        this.date = trsChangeResource.getChangeDate();

        this.user = trsChangeResource.getChangeUser();

        this.versionUri = versionUri;
    }

    AuditEntryImpl(final TrsChangeResource trsChangeResource) throws ProductDefinitionException {

        // The version URI is the change resource's associated owner. It goes through the same null
        // check as an explicit URI.
        this(trsChangeResource, trsChangeResource.getAssociatedOwnerUri());
    }

    @Override
    public Date getDate() {
        // Date is mutable, so a copy is returned and callers cannot change the stored date.
        return new Date(this.date.getTime());
    }

    @Override
    public Uri getUser() {
        return this.user;
    }

    @Override
    public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {

        // A change with no user gives an empty set, never a set holding null.
        if (null == this.user)
            return Collections.emptySet();

        return Collections.singleton(this.user);
    }

    /**
     * Return the URI of the version resource associated with this audit entry.
     * @return the URI of the version resource associated with this audit entry.
     */
    Uri getAssociatedVersionUri() {
        return this.versionUri;
    }

    // To support lazy evaluation of this object
    Set<Uri> getOtherResourceSummaryUris() {

        // Base entries reference no other resources. Subclasses that do must override this and
        // processOtherResourceSummaries together.
        return Collections.emptySet();
    }

    // To support lazy evaluation of this object
    void processOtherResourceSummaries(final Map<Uri, ResourceSummary> resourceSummariesMap) {

        // Do nothing in base class
    }

    /**
     * Writes a string representation of this entry to the indicated print stream.
     * @param out PrintStream.
     */
    public void print(final PrintStream out) {

        // The runtime class name is used, so each subclass shows its own type in the output.
        out.println(this.getClass().getSimpleName());

        out.println("  Date: " + this.getDate().toString());

        // The user may be null and is then printed as "null".
        out.println("  User: " + (null != this.getUser() ? this.getUser().asUriString() : "null"));
    }

    /**
     * Helper method to print a ResourceSummary object.
     * @param out PrintStream.
     * @param title for display.
     * @param entrySummary ResourceSummary.
     */
    void printResourceSummary(final PrintStream out, final String title, final ResourceSummary entrySummary) {

        out.println("  " + title);

        // A null summary prints only the title. Creation date, creator and title are each printed
        // only when present.
        if (null != entrySummary) {

            out.println("    Uri: " + entrySummary.getUri().asUriString());

            out.println("    Exists: " + Boolean.toString(entrySummary.exists()));

            final Date createdDate = entrySummary.getCreationDate();
            if (null != createdDate) {

                out.println("    Created: " + createdDate.toString());
            }

            final Uri createdByUri = entrySummary.getCreatedBy();
            if (null != createdByUri) {

                out.println("    Created by: " + createdByUri.asUriString());
            }

            final String title2 = entrySummary.getTitle();
            if (null != title2) {

                out.println("    Title: " + title2);
            }
        }
    }
}
