package com.ibm.relm.productdefapi;

import java.util.Map;
import java.util.Set;

/**
 * Audit entry for a change to a version's title, properties or artifact links. Property values are
 * typed as a wildcard, so callers must check each value's runtime type. Every getter may throw
 * ProductDefinitionException.
 */
public interface AuditEntryItemVersionModification extends AuditEntry {

    /**
     * @return The new title of the version being modified, or {@code null} if the title has not changed.
     */
    XmlLiteral getChangedTitle() throws ProductDefinitionException;

    /**
     * @return The properties added, if any, as a map of property name URIs to property values.
     */
    Map<Uri, ?> getAddedProperties() throws ProductDefinitionException;

    /**
     * @return The changed properties, if any, as a map of property name URIs to property values.
     */
    Map<Uri, ?> getChangedProperties() throws ProductDefinitionException;

    /**
     * @return The property values removed, if any, as a map of property name URIs to property values.
     */
    Map<Uri, ?> getRemovedProperties() throws ProductDefinitionException;

    /**
     * @return The set of links to tool artifacts that were added in this change event.
     */
    Set<ArtifactLink> getAddedArtifactLinks() throws ProductDefinitionException;

    /**
     * @return The set of links to tool artifacts that were removed in this change event.
     */
    Set<ArtifactLink> getRemovedArtifactLinks() throws ProductDefinitionException;

}
