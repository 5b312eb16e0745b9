/*
 * Keeps a part as statements in its own Jena RDF model: owner, an item or configuration concept,
 * title, an equivalence id, and the deprecated branch, binding and pinned data. Setters replace a
 * property by removing its statements before adding the new one. The constructors add the type
 * statement, a random equivalence id, a title and the concept. A part targets a configuration when
 * a configuration URI is stored, and an item otherwise. getPublicModel builds an outward copy of
 * the model. The audit methods give the owner and, on create and delete, the part itself to a
 * change resource.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.service.TrsAccessControlService;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * An internal part.
 */
public class InternalPartResource extends AbstractPdRdfIdResource implements Auditable, IPublicModel {

    /**
     * Only setIsForCheckOut sets this to true. When it is true, addToAuditForCreate still records
     * the owner but adds no added-part entry.
     */
    private boolean isForCheckOut = false;

    /**
     * Base constructor.
     */
    protected InternalPartResource() {
        // Each part gets a fresh default Jena model, so the statements added by this instance go
        // into a model of its own.
        super(RdfConstants.PD_RDF_TYPE_PART, RdfConstants.DCTERMS_HAS_PART, RdfConstants.DCTERMS_HAS_PART, "part_",
                ModelFactory.createDefaultModel());
        // The type is also passed to super, but the rdf:type statement is still added to the model
        // here explicitly.
        addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_PART);
        setImmutable(false);
    }

    /**
     * Creates a part bound to the given item version.
     */
    @Deprecated
    protected InternalPartResource(ItemVersionResource itemVersion, boolean shouldPin) throws ProductDefinitionException {
        this();
        // A fresh UUID is generated for each part, so two parts built from the same item version
        // still get different equivalence ids.
        setEquivalenceId();
        setTitleString(itemVersion.getTitleString());
        setPinned(shouldPin);
        // The item URI must be stored before setBoundItemVersion runs. That method reads
        // getItemUri() and throws CONCEPT_DOES_NOT_MATCH_PART when the version's item differs.
        setItemUri(itemVersion.getItemUri());
        setBranchUri(itemVersion.getBranchUri());
        setBoundItemVersion(itemVersion);
    }

    /**
     * Creates a part in the given owner for an item or, if {@code isForConfigVersion} is set, a configuration.
     */
    protected InternalPartResource(
            Uri ownerUri,
            XmlLiteral partTitle,
            Uri conceptUri,
            boolean isForConfigVersion)
            throws ProductDefinitionException {
        this();
        setEquivalenceId();
        addStatementForObjectUri(RdfConstants.PD_OWNER, ownerUri);
        setTitle(partTitle);
        // Exactly one of PD_CONFIGURATION or PD_ITEM is stored here. getConceptUri and
        // getUnpinnedPartBinding later test the configuration URI first to tell the two cases
        // apart.
        if (isForConfigVersion) {
            setConfigurationUri(conceptUri);
        } else {
            setItemUri(conceptUri);
        }
        setCreated();
        setCreatorIfNotAlreadySet();
    }

    /**
     * Sets the isForCheckOut flag in the part
     */
    void setIsForCheckOut() {
        this.isForCheckOut = true;
    }

    public Uri getItemUri() throws ProductDefinitionException {
        try {
            // The item is read as required. A failure is logged and then rethrown, so the caller
            // still receives the exception.
            return getObjectUri(RdfConstants.PD_ITEM, true);
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    protected void setItemUri(Uri itemUri) {
        if (itemUri == null) {
            throw new NullPointerException("null item");
        }
        // All existing item statements are removed before the new one is added, so repeated calls
        // do not pile up item values.
        removeStatements(RdfConstants.PD_ITEM);
        addStatementForObjectUri(RdfConstants.PD_ITEM, itemUri);
    }

    public Uri getConfigurationUri() throws ProductDefinitionException {
        try {
            // The configuration is read as optional, so an item part gets null here instead of an
            // error.
            return getObjectUri(RdfConstants.PD_CONFIGURATION, false);
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    protected void setConfigurationUri(Uri configurationConceptUri) {
        if (configurationConceptUri == null) {
            throw new NullPointerException("null configurationConceptUri");
        }
        removeStatements(RdfConstants.PD_CONFIGURATION);
        addStatementForObjectUri(RdfConstants.PD_CONFIGURATION, configurationConceptUri);
    }

    /**
     * Returns true exactly when a configuration URI is stored, and false for item parts.
     */
    boolean isForConfigurationVersion() throws ProductDefinitionException {
        if (getConfigurationUri() != null) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * The configuration URI takes precedence. Only when it is absent does this fall back to the
     * item URI, which is read as required.
     */
    Uri getConceptUri() throws ProductDefinitionException {
        Uri uri = getConfigurationUri();
        if (uri == null) {
            uri = getItemUri();
        }
        return (uri);
    }

    public Uri getOwnerUri() throws ProductDefinitionException {
        return getObjectUri(RdfConstants.PD_OWNER, true);
    }

    /**
     * Gets a <i>new</i> instance of a PartBinding corresponding to the unpinned target state of the part in this owner.
     */
    PartBinding getUnpinnedPartBinding() throws ProductDefinitionException {
        PartBinding resultBinding = null;

        // The stored configuration URI picks the binding class. Both branches build a new unpinned
        // binding from the frontside URI, equivalence id and owner, with a null last argument.
        Uri configUri = getConfigurationUri();

        if (configUri != null) {
            resultBinding = new PartBindingToConfigurationVersion(getFrontsideUri(), getEquivalenceId(), PinMode.UNPINNED, getOwnerUri(), configUri, null);
        } else {
            resultBinding = new PartBindingToItemVersion(getFrontsideUri(), getEquivalenceId(), PinMode.UNPINNED, getOwnerUri(), getItemUri(), null);
        }

        return (resultBinding);
    }

    /**
     * Unlike the other setters, this one has no null check, so ownerUri goes straight to
     * addStatementForObjectUri.
     */
    void setOwnerUri(Uri ownerUri) {
        removeStatements(RdfConstants.PD_OWNER);
        addStatementForObjectUri(RdfConstants.PD_OWNER, ownerUri);
    }

    @Deprecated
    public Uri getBranchUri() throws ProductDefinitionException {
        try {
            return getObjectUri(RdfConstants.PD_EXT_BRANCH, true);
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    @Deprecated
    void setBranchUri(Uri branchUri) {
        if (branchUri == null) {
            throw new NullPointerException("null branch");
        }
        removeStatements(RdfConstants.PD_EXT_BRANCH);
        addStatementForObjectUri(RdfConstants.PD_EXT_BRANCH, branchUri);
    }

    @Deprecated
    public Uri getBoundItemVersionUri() throws ProductDefinitionException {
        try {
            return getObjectUri(RdfConstants.PD_EXT_BINDING, false);
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    /**
     * Sets the item version to bind to.
     * <p/>
     * Also verifies the item version is for the item that this part is for
     */
    @Deprecated
    protected void setBoundItemVersion(ItemVersionResource itemVersion) throws ProductDefinitionException {
        // A null item version removes only the binding statement and leaves the branch statement
        // in place.
        if (itemVersion == null) {
            removeStatements(RdfConstants.PD_EXT_BINDING);
        } else {
            // Verify the concept URI tied to the bound item version matches the one tied to this part
            if (!getItemUri().equals(itemVersion.getItemUri())) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CONCEPT_DOES_NOT_MATCH_PART,
                        Arrays.asList(itemVersion.getItemUri().asUriString(), getFrontsideUriForErrorReporting())));
            }

            removeStatements(RdfConstants.PD_EXT_BINDING);
            addStatementForObjectUri(RdfConstants.PD_EXT_BINDING, itemVersion.getFrontsideUri());
            // The branch is replaced together with the binding, so it always names the bound
            // version's branch.
            removeStatements(RdfConstants.PD_EXT_BRANCH);
            addStatementForObjectUri(RdfConstants.PD_EXT_BRANCH, itemVersion.getBranchUri());
        }
        // This runs for both binding and unbinding, so the bound date is refreshed on every call.
        removeStatements(RdfConstants.PD_EXT_DATE_BOUND);
        addStatementForCurrentDateTime(RdfConstants.PD_EXT_DATE_BOUND);
    }

    @Deprecated
    protected void setPinned(boolean pinned) {
        removeStatements(RdfConstants.PD_EXT_PINNED);
        addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_PINNED, pinned);
    }

    @Deprecated
    public boolean isPinned() throws ProductDefinitionException {
        try {
            Literal pinned = getObjectLiteral(RdfConstants.PD_EXT_PINNED, false);
            // A part with no pinned statement counts as unpinned rather than causing an error.
            if (pinned == null) return false;
            else return (pinned.getBoolean());
        } catch (ProductDefinitionException e) {
            e.log();
            throw e;
        }
    }

    public String getEquivalenceId() throws ProductDefinitionException {
        // The equivalence id is read as required, and its literal is returned as a plain string.
        return (getObjectLiteral(RdfConstants.PD_EXT_EQUIVALENCE_ID, true).getString());
    }

    void setEquivalenceId() throws ProductDefinitionException {
        setEquivalenceId(UUID.randomUUID().toString());
    }

    protected void setEquivalenceId(String equivalenceId) {
        removeStatements(RdfConstants.PD_EXT_EQUIVALENCE_ID);
        addStatementForObjectLiteral(RdfConstants.PD_EXT_EQUIVALENCE_ID, equivalenceId);
    }

    @Override
    public TrsChangeBuilder getTrsChangeBuilder() {
        return new BasicTrsChangeBuilder("Part");
    }

    @Override
    public Model getPublicModel() throws ProductDefinitionException {
        // All changes below are made to a copy, so this part's own model keeps its branch and
        // equivalence id statements.
        Model publicModel = getCopyOfModel();

        // Add namespaces
        Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
        // The prefix URIs come from the shared namespaces map of ProductDefinitionProperties.
        publicModel.setNsPrefix("acp", namespacesMap.get("acp"));
        publicModel.setNsPrefix("xsd", namespacesMap.get("xsd"));
        publicModel.setNsPrefix("ldp", namespacesMap.get("ldp"));

        // rdf:type
        publicModel.add(Uri.EMPTY.asResource(), RdfConstants.RDF_TYPE.asProperty(), getConceptUri().asResource());

        // remove auditing info
        ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_BRANCH.asProperty());
        // Branch and equivalence id statements count as auditing data and are stripped from the
        // published copy.
        ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_EQUIVALENCE_ID.asProperty());

        // Add access control to model
        publicModel.add(Uri.EMPTY.asResource(), RdfConstants.ACP_ACCESS_CONTROL.asProperty(), TrsAccessControlService.getTrsAccessControlUri(getFrontsideUri()).asResource());

        return (publicModel);
    }

    @Override
    public boolean isModelComparisonEnabled() {
        // Always returns false, whatever the model holds.
        return (false);
    }

    @Override
    public void addToAuditForCreate(TrsChangeResource changeResource) throws ProductDefinitionException {
        changeResource.setAssociatedOwnerUri(getOwnerUri());
        // A part made for check-out is not reported as an added part. Only its owner is attached
        // to the change.
        if (!isForCheckOut) {
            changeResource.addAddedPart(new PartAuditInfo(this));
        }
    }

    @Override
    public void addToAuditForModify(TrsChangeResource changeResource) throws ProductDefinitionException {
        changeResource.setAssociatedOwnerUri(getOwnerUri());
    }

    @Override
    public void addToAuditForDelete(TrsChangeResource changeResource) throws ProductDefinitionException {
        changeResource.setAssociatedOwnerUri(getOwnerUri());
        // A delete always records the part as removed, whether or not it was flagged for
        // check-out.
        changeResource.addRemovedPart(new PartAuditInfo(this));
    }
}
