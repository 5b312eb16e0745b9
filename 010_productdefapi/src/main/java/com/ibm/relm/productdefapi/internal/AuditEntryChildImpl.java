package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryChild;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates information about an audit entry when a child resource relationship
 * is created or deleted.
 */
abstract class AuditEntryChildImpl extends AuditEntryImpl implements AuditEntryChild {

    /**
     * Resource summary for the concept resource.
     */
    private ResourceSummary conceptSummary;

    /**
     * True if the child is a configuration version.
     */
    private final boolean isForConfigurationVersion;

    AuditEntryChildImpl(final TrsChangeResource trsChangeResource, final Uri versionUri, final PartAuditInfo partAuditInfo) throws ProductDefinitionException {

        super(trsChangeResource, versionUri);

        // Checked after the base constructor, so a null change resource or version URI is reported
        // first.
        if (null == partAuditInfo)
            throw new NullPointerException("null partAuditInfo");

        // Starts as a summary that holds only the concept URI. It is replaced once the richer
        // summaries are fetched.
        this.conceptSummary = new ResourceSummaryImpl(partAuditInfo.getConceptUri());

        this.isForConfigurationVersion = partAuditInfo.isForConfigurationVersion();
    }

    // To support lazy evaluation of this object
    @Override
    Set<Uri> getOtherResourceSummaryUris() {

        // The concept URI is the only extra summary this entry needs fetched.
        return Collections.singleton(this.conceptSummary.getUri());
    }

    // To support lazy evaluation of this object
    @Override
    void processOtherResourceSummaries(final Map<Uri, ResourceSummary> resourceSummariesMap) {

        final Uri conceptUri = this.conceptSummary.getUri();

        // A URI missing from the map keeps the URI-only summary rather than setting it to null.
        if (resourceSummariesMap.containsKey(conceptUri))
            this.conceptSummary = resourceSummariesMap.get(conceptUri);
    }

    @Override
    public ResourceSummary getConceptSummary() {
        return this.conceptSummary;
    }

    @Override
    public boolean isChildConfigurationVersion() {
        return this.isForConfigurationVersion;
    }

    @Override
    public void print(final PrintStream out) {

        super.print(out);

        out.println("  IsForConfigurationVersion: " + Boolean.toString(this.isForConfigurationVersion));

        this.printResourceSummary(out, "Concept summary:", this.conceptSummary);
    }
}
