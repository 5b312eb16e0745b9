/*
 * Holds the RDF triples that were added, changed and removed when an item version was modified,
 * and answers audit questions about them. Each setter copies its collection into a private set.
 * Each query builds a fresh Jena model from one or more of those sets and reads a title, user
 * properties or artifact links from it. Artifact links count the changed triples as additions.
 * print and acceptVisitor plug the entry into the base audit-entry printing and visitor dispatch.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.AuditEntryItemVersionModification;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link AuditEntryItemVersionModification}.
 */
class AuditEntryItemVersionModificationImpl extends AuditEntryImpl
        implements AuditEntryItemVersionModification {

    /**
     * Each set starts as an immutable empty set, so print and the getters work even if its setter
     * is never called; the setters replace the set rather than add to it.
     */
    private Set<Triple> addedTriples = Collections.emptySet();
    private Set<Triple> removedTriples = Collections.emptySet();
    private Set<Triple> changedTriples = Collections.emptySet();

    /**
     * Constructor.
     * 
     * @param change
     *            The audit entry change. Must not be {@code null}.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    AuditEntryItemVersionModificationImpl(TrsChangeResource change) throws ProductDefinitionException {
        super(change);
    }

    /**
     * Set the added triples.
     * 
     * @param addedTriples
     *            The added triples. A new collection will be created with the
     *            same elements. Must not be {@code null}.
     */
    void setAddedTriples(Collection<Triple> addedTriples) {
        if (addedTriples == null)
            throw new NullPointerException("null addedTriples"); //$NON-NLS-1$
        // Copying into a HashSet detaches the entry from the caller's collection and collapses any
        // duplicate triples.
        this.addedTriples = new HashSet<Triple>(addedTriples);
    }

    /**
     * Set the removed triples.
     * 
     * @param removedTriples
     *            The removed triples. A new collection will be created with the
     *            same elements. Must not be {@code null}.
     */
    void setRemovedTriples(Collection<Triple> removedTriples) {
        if (removedTriples == null)
            throw new NullPointerException("null removedTriples"); //$NON-NLS-1$
        this.removedTriples = new HashSet<Triple>(removedTriples);
    }

    /**
     * Set the changed triples.
     * 
     * @param changedTriples
     *            The changed triples. A new collection will be created with the
     *            same elements. Must not be {@code null}.
     */
    void setChangedTriples(Collection<Triple> changedTriples) {
        if (changedTriples == null)
            throw new NullPointerException("null changedTriples"); //$NON-NLS-1$
        this.changedTriples = new HashSet<Triple>(changedTriples);
    }

    @Override
    public void print(PrintStream ps) {
        // Prints the base entry first, then the sections in added, changed, removed order; an
        // empty set prints only its heading.
        super.print(ps);
        printTriples(ps, "Added triples:", addedTriples); //$NON-NLS-1$
        printTriples(ps, "Changed triples:", changedTriples); //$NON-NLS-1$
        printTriples(ps, "Removed triples:", removedTriples); //$NON-NLS-1$
    }

    private void printTriples(PrintStream ps, String intro, Collection<Triple> triples) {
        ps.println("  " + intro); //$NON-NLS-1$
        // HashSet iteration order is unspecified, so the order of triples in the output can differ
        // between runs.
        for (Triple triple : triples)
            ps.println("    " + triple.toString()); //$NON-NLS-1$

    }

    @Override
    public void acceptVisitor(AuditVisitor visitor) {
        // Double dispatch: the visitor receives this entry through its item-version-modification
        // callback rather than a generic one.
        visitor.visitItemVersionModification(this);
    }

    public XmlLiteral getChangedTitle() throws ProductDefinitionException {
        try {
            // Only the changed triples are searched, so a title that appears solely among the
            // added triples yields null here.
            Model model = ModelUtils.createModelFromTriples(changedTriples);
            Literal lit = ModelUtils.getLiteralForPredicate(model, RdfConstants.DCTERMS_TITLE, false);
            return (lit == null) ? null : new XmlLiteral(lit);
        } catch (ModelUtils.BadStatementException exception) {
            throw new ProductDefinitionInternalException(
                    Arrays.asList(new PdError[] { new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                            exception.getError(getAssociatedVersionUri().asUriString()) }));
        }
    }

    public Map<Uri, ?> getAddedProperties() throws ProductDefinitionException {
        // Each call rebuilds its model from the stored set, so repeated calls redo the conversion.
        Model model = ModelUtils.createModelFromTriples(addedTriples);
        return InternalItemVersionResource.getUserProperties(model);
    }

    public Map<Uri, ?> getChangedProperties() throws ProductDefinitionException {
        Model model = ModelUtils.createModelFromTriples(changedTriples);
        return InternalItemVersionResource.getUserProperties(model);
    }

    public Map<Uri, ?> getRemovedProperties() throws ProductDefinitionException {
        Model model = ModelUtils.createModelFromTriples(removedTriples);
        return InternalItemVersionResource.getUserProperties(model);
    }

    public Set<ArtifactLink> getAddedArtifactLinks() throws ProductDefinitionException {
        Model model = ModelUtils.createModelFromTriples(addedTriples);
        // The changed triples are merged into the added ones, so a link whose value changed is
        // reported as an added link.
        model.add(ModelUtils.createModelFromTriples(changedTriples));
        return InternalItemVersionResource.getArtifactLinks(model, getAssociatedVersionUri());
    }

    public Set<ArtifactLink> getRemovedArtifactLinks() throws ProductDefinitionException {
        // Only the removed triples are read, so a changed link never appears among the removed
        // links.
        Model model = ModelUtils.createModelFromTriples(removedTriples);
        return InternalItemVersionResource.getArtifactLinks(model, getAssociatedVersionUri());
    }
}
