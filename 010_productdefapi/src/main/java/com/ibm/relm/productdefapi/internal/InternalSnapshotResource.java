package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Resource that captures an internal snapshot of one or more resources at a point in time.
 */
@Deprecated
public class InternalSnapshotResource extends AbstractPdRdfIdResource {

    /**
     * Base constructor.
     */
    public InternalSnapshotResource() {
        super(RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT, RdfConstants.PD_EXT_SNAPSHOT, RdfConstants.PD_EXT_SNAPSHOT, "snapshot_", ModelFactory.createDefaultModel());
        // The rdf:type statement is written explicitly into the new model.
        addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT);
    }

    /**
     * Adds a member to the snapshot. If any member was made immutable during the snapshot, call {@link #addMemberMadeImmutable(Uri)} to add them as well.
     */
    protected void addMember(Uri resourceUri) {
        // Null is rejected before anything is written to the model.
        if (resourceUri == null) {
            throw new NullPointerException("null member");
        }
        // Each call adds a statement without removing earlier ones. Duplicates collapse in
        // getMembers because the result is a HashSet.
        addStatementForObjectUri(RdfConstants.PD_EXT_SNAPSHOT_MEMBER, resourceUri);
    }

    /**
     * Records a snapshot member made immutable during the creation of the snapshot.
     */
    protected void addMemberMadeImmutable(Uri resourceUri) {
        if (resourceUri == null) {
            throw new NullPointerException("null member");
        }
        // This is stored under its own property only and does not make the resource a member. Call
        // addMember for it as well.
        addStatementForObjectUri(RdfConstants.PD_EXT_SNAPSHOT_MEMBER_MADE_IMMUTABLE, resourceUri);
    }

    /**
     * Records a snapshot root member.
     */
    protected void addRootMember(Uri resourceUri) {
        if (resourceUri == null) {
            throw new NullPointerException("null member");
        }
        addStatementForObjectUri(RdfConstants.PD_EXT_SNAPSHOT_ROOT_MEMBER, resourceUri);
    }

    @Override
    public ResourceSummary getResourceSummary() throws ProductDefinitionException {
        try {
            // The summary always reports that the resource exists.
            ResourceSummaryImpl summary = new ResourceSummaryImpl(getFrontsideUri());
            summary.setTitle(getTitleString());
            summary.setCreatedBy(getCreator());
            summary.setCreationDate(getCreated());
            summary.setExists(true);
            return (summary);
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    /**
     * Gets the uris of all members of the snapshot.
     * <p/>
     * To get snapshot root members use method {@link #getRootMembers()}
     */
    public Set<Uri> getMembers() throws ProductDefinitionException {
        try {
            // A new set is built on each call, so changing it does not alter the snapshot's
            // statements.
            return (new HashSet<>(getObjectUris(RdfConstants.PD_EXT_SNAPSHOT_MEMBER, false)));
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    /**
     * Gets all root members of the snapshot.
     */
    public Set<Uri> getRootMembers() throws ProductDefinitionException {
        try {
            return (new HashSet<>(getObjectUris(RdfConstants.PD_EXT_SNAPSHOT_ROOT_MEMBER, false)));
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    /**
     * Gets members made immutable for this snapshot.
     */
    public Set<Uri> getMembersMadeImmutableForThisSnapshot() throws ProductDefinitionException {
        try {
            return (new HashSet<>(getObjectUris(RdfConstants.PD_EXT_SNAPSHOT_MEMBER_MADE_IMMUTABLE, false)));
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }
}
