package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalSnapshotResource;

/**
 * A ItemVersion Snapshot.
 */
public final class SnapshotResource extends InternalSnapshotResource {
    /**
     * Creates a new instance. Add relevant attribute values before calling
     * {@link ProductDefinitionService#createResource(AbstractPdRdfResource)}
     */
    public SnapshotResource() {
        super();
    }

    /**
     * Same as the default constructor, with only the title set afterwards.
     */
    public SnapshotResource(String snapshotTitle) {
        this();
        setTitleString(snapshotTitle);
    }
}
