package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.StatementMatcher;
import com.ibm.relm.productdefapi.Uri;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the abstract base class for all resources used by change events exposed via the OSLC Tracked Resource Set API.
 * This class provides generic access to the data stored in the change resource's data model.
 */
abstract class TrsChangeResource extends AbstractPdRdfIdResource implements IPublicModel {

	// Wrapped RDF model objects:
	// Triple that existed at the time of this change
	private static final Uri PD_EXT_AUDIT_STATEMENT = new Qname("pd_ext", "auditStatement"); //$NON-NLS-1$ //$NON-NLS-2$
	// Triple that was created during this change
	private static final Uri PD_EXT_AUDIT_STATEMENT_CREATION = new Qname("pd_ext", "auditStatementCreation"); //$NON-NLS-1$ //$NON-NLS-2$
	// Triple that was modified during this change
	private static final Uri PD_EXT_AUDIT_STATEMENT_MODIFICATION = new Qname("pd_ext", "auditStatementModification"); //$NON-NLS-1$ //$NON-NLS-2$
	// Triple that was deleted during this change
	private static final Uri PD_EXT_AUDIT_STATEMENT_DELETION = new Qname("pd_ext", "auditStatementDeletion"); //$NON-NLS-1$ //$NON-NLS-2$
	// Part of  the triple
	private static final Uri PD_EXT_AUDIT_STATEMENT_SUBJECT = new Qname("pd_ext", "auditStatementSubject"); //$NON-NLS-1$ //$NON-NLS-2$
	// Part of  the triple
	private static final Uri PD_EXT_AUDIT_STATEMENT_PREDICATE = new Qname("pd_ext", "auditStatementPredicate"); //$NON-NLS-1$ //$NON-NLS-2$
	// Part of  the triple
	private static final Uri PD_EXT_AUDIT_STATEMENT_OBJECT = new Qname("pd_ext", "auditStatementObject"); //$NON-NLS-1$ //$NON-NLS-2$
	// Audit entry for part added to a part aggregator
	private static final Uri PD_EXT_AUDIT_CHILD_ADDED = new Qname("pd_ext", "auditChildAdded"); //$NON-NLS-1$ //$NON-NLS-2$
	// Audit entry for part removed from a part aggregator
	private static final Uri PD_EXT_AUDIT_CHILD_REMOVED = new Qname("pd_ext", "auditChildRemoved"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Each of these links the audit resource to a blank node written by addPartBinding and read
	 * back by getBindings.
	 */
	private static final Uri PD_EXT_AUDIT_BINDING_ADDED = new Qname("pd_ext", "auditBindingAdded"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Uri PD_EXT_AUDIT_BINDING_CHANGED = new Qname("pd_ext", "auditBindingChanged"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Uri PD_EXT_AUDIT_BINDING_REMOVED = new Qname("pd_ext", "auditBindingRemoved"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Deprecated predicates: nothing here writes them. They are read only by getAuditChildItem and
	 * deleted by upgradeTo50.
	 */
	@Deprecated
	private static final Uri PD_EXT_AUDIT_CHILD_ITEM = new Qname("pd_ext", "auditChildItem"); //$NON-NLS-1$ //$NON-NLS-2$
	@Deprecated
	private static final Uri PD_EXT_AUDIT_CHILD_ITEM_VERSION = new Qname("pd_ext", "auditChildItemVersion"); //$NON-NLS-1$ //$NON-NLS-2$

	// Empty equivalence ID used for bindings read back from the audit information
	private static final String EMPTY_EQUIV_ID = ""; //$NON-NLS-1$

	/**
	 * {@link Uri} of objects of type <code>pd_ext:auditTypeOfChangedResource</code>.
	 */
	private static final Uri PD_EXT_AUDIT_TYPE_OF_CHANGED_RESOURCE = new Qname("pd_ext", "auditTypeOfChangedResource"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * {@code true} if this change resource is for a resource that is to be exposed via the PD change services, or
	 * {@code false} if this change resource is for a resource that is purely internal to Product Definition.
	 */
	private boolean isForTrsExposedResource;

	/**
	 * Constructs a new empty {@link TrsChangeResource}.
	 * 
	 * @param rdfType
	 *            The {@link Uri} of the <code>rdf:type</code> class to be associated with this new object.
	 * @throws ProductDefinitionException
	 *             If an error occurs creating the new {@link TrsChangeResource}.
	 */
	TrsChangeResource(Uri rdfType) throws ProductDefinitionException {
		// Each instance starts with its own new default model, and the empty URI as its subject.
		super(rdfType, Uri.EMPTY, RdfConstants.PD_EXT_COUNTER_TRS_CHANGE, "change_", ModelFactory //$NON-NLS-1$
				.createDefaultModel());
		this.addStatementForObjectUri(RdfConstants.RDF_TYPE, rdfType);
		Map<String, String> namespaces = ProductDefinitionProperties.getNamespacesMap();
		// Add the default namespaces
		addNameSpace("pd", namespaces.get("pd")); //$NON-NLS-1$ //$NON-NLS-2$
		addNameSpace("pd_ext", namespaces.get("pd_ext")); //$NON-NLS-1$ //$NON-NLS-2$
		addNameSpace("xsd", namespaces.get("xsd")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Constructs a new empty {@link TrsChangeResource}.
	 * 
	 * @param rdfType
	 *            The {@link Uri} of the <code>rdf:type</code> class to be associated with this new object.
	 * @param auditable
	 *            An {@link Auditable} instance from which the relevant data will be extracted to populate the metadata.
	 * @throws ProductDefinitionException
	 *             If an error occurs creating the new {@link TrsChangeResource}.
	 */
	TrsChangeResource(Uri rdfType, Auditable auditable) throws ProductDefinitionException {
		this(rdfType);
		// The change is stamped with the time of construction.
		this.setChangeDate(new Date());
		// setChangeUser is the first write that goes through getAuditResource, so the pd_ext:audit
		// blank node is created here.
		this.setChangeUser(ProductDefinitionUtils.getCurrentUser());
		this.setChangeUri(auditable.getResourceFrontsideUriForAuditing());
		this.setChangeRdfType(auditable.getRdfType());
		this.setIsForTrsExposedResource(auditable.isTrsEnabled());
	}

	@Override
	protected void setId(BigInteger id) throws ProductDefinitionException {
		// pd_ext:order is kept equal to the ID. The old value is removed first, so a repeated call
		// replaces it rather than adding a second one. For example, setId(42) leaves a single
		// pd_ext:order of 42. It is internal and stripped from the public model.
		super.setId(id);
		// Also reset the order property
		this.removeStatements(RdfConstants.PD_EXT_ORDER);
		this.addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_ORDER, id);
	}

	/**
	 * Sets the information pertaining to whether this change resource is for a resource that is to be exposed via the
	 * PD change services, or is for a resource that is purely internal to Product Definition.
	 * 
	 * @param isForTrsExposedResource
	 *            {@code true} if this change resource is for a resource that is to be exposed via the PD change
	 *            services, or {@code false} if this change resource is for a resource that is purely internal to
	 *            Product Definition.
	 */
	void setIsForTrsExposedResource(boolean isForTrsExposedResource) {
		// Held only in this field. Nothing here writes it to the model, so it is absent from
		// getPublicModel and from any copy of the model.
		this.isForTrsExposedResource = isForTrsExposedResource;
	}

	/**
	 * Gets the information pertaining to whether this change resource is for a resource that is to be exposed via the
	 * PD change services, or is for a resource that is purely internal to Product Definition.
	 * 
	 * @return {@code true} if this change resource is for a resource that is to be exposed via the PD change services,
	 *         or {@code false} if this change resource is for a resource that is purely internal to Product
	 *         Definition.
	 */
	boolean isForTrsExposedResource() {
		return this.isForTrsExposedResource;
	}

	/**
	 * Gets the {@link Uri} of the "changed" associated with this object.
	 * 
	 * @return The {@link Uri} of the "changed" property of this {@link TrsChangeResource}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	Uri getChangeUri() throws ProductDefinitionException {
		// trs:changed is mandatory; a change resource without one throws.
		return this.getObjectUri(RdfConstants.TRS_CHANGED, true);
	}

	/**
	 * Sets the {@link Uri} of the "changed" associated with this object.
	 * 
	 * @param changedUri
	 *            The new {@link Uri} of the "changed" property of this {@link TrsChangeResource}.
	 */
	void setChangeUri(Uri changedUri) {
		this.removeStatements(RdfConstants.TRS_CHANGED);
		// Remove-then-add keeps a single trs:changed value.
		this.addStatementForObjectUri(RdfConstants.TRS_CHANGED, changedUri);
	}

	/**
	 * Gets the {@link BigInteger} "order" for this object.
	 * 
	 * @return The {@link BigInteger} trs:order property of this {@link TrsChangeResource}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	BigInteger getTrsOrder() throws ProductDefinitionException {
		Literal orderLiteral = this.getObjectLiteral(RdfConstants.TRS_ORDER, true);
		try {
			return ModelUtils.getBigIntegerFromLiteral(orderLiteral);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			// A trs:order literal that is not of an integer type is reported as invalid RDF
			// content, naming the change subject and trs:order. A missing trs:order throws,
			// because throwIfNull is true.
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting(), Uri.EMPTY.asResource(), RdfConstants.TRS_ORDER.asProperty())));
		}
	}

	/**
	 * Sets the {@link BigInteger} "order" for this object.
	 * 
	 * @param order
	 *            The new {@link BigInteger} trs:order property of this {@link TrsChangeResource}.
	 */
	void setTrsOrder(BigInteger order) {
		// trs:order is separate from pd_ext:order. setId does not touch it, and getPublicModel
		// keeps it.
		this.removeStatements(RdfConstants.TRS_ORDER);
		this.addStatementForObjectTypedLiteral(RdfConstants.TRS_ORDER, order);
	}

	/**
	 * Gets the {@link Resource} representing the audit information associated with this object, creating it if it
	 * does not exist yet.
	 * 
	 * @return The {@link Resource} of this {@link TrsChangeResource}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the resource from the underlying model.
	 */
	Resource getAuditResource() throws ProductDefinitionException {
		try {
			// This getter writes to the model: when no pd_ext:audit node exists yet, it adds a
			// fresh blank node and links it from the empty-URI subject. Every audit reader
			// (getAuditLiteral, getAuditUri, getAuditTriples, getPartInfo, getBindings) goes
			// through here. So a read on a newly built or redacted change resource leaves an empty
			// audit node behind.
			Model model = this.getModel();
			Resource result = ModelUtils.getResourceForSubjectAndPredicate(model, Uri.EMPTY.asResource(),
					RdfConstants.PD_EXT_AUDIT.asProperty(), false);
			if (result == null) {
				result = this.createBlankNode();
				model.add(Uri.EMPTY.asResource(), RdfConstants.PD_EXT_AUDIT.asProperty(), result);
			}
			return result;
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Gets the {@link Literal} associated with the right side of the triple with the specified {@link Uri} predicate
	 * and the change resource's audit resource as the subject.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triple.
	 * @param throwIfNull
	 *            {@code true} if a {@link ProductDefinitionException} is to be thrown if the triple does not exist, or
	 *            {@code false} if a {@code null} reference should be returned if the triple does not exist.
	 * @return The {@link Literal} value of the correct triple, or {@code null} if the triple does not exist and the
	 *         value of {@code throwIfNull} is {@code false}.
	 * @throws ProductDefinitionException
	 *             If the triple does not exist and the value of {@code throwIfNull} is {@code true}, or if a triple
	 *             with the specified predicate {@link Uri} cannot be retrieved successfully.
	 */
	private Literal getAuditLiteral(Uri predicateUri, boolean throwIfNull) throws ProductDefinitionException {
		try {
			return ModelUtils.getLiteralForSubjectAndPredicate(this.getModel(), this.getAuditResource(), predicateUri
					.asProperty(), throwIfNull);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Gets the change {@link Date} which records the point in time when this change occurred.
	 * 
	 * @return The {@link Date} of this {@link TrsChangeResource} representing when the change occurred.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link Date} from the underlying model.
	 */
	Date getChangeDate() throws ProductDefinitionException {
		// getCreated takes precedence. The dcterms:created literal on the audit resource is read
		// only when getCreated returns null, and in that case it is mandatory.
		Date result = this.getCreated();
		if (result != null) {
			return result;
		}
		try {
			Literal date = this.getAuditLiteral(RdfConstants.DCTERMS_CREATED, true);
			return ModelUtils.getDateFromLiteral(date);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting(), this.getAuditResource(), RdfConstants.DCTERMS_CREATED
					.asProperty())));
		}
	}

	/**
	 * Sets the change {@link Date} which records the point in time when this change occurred.
	 * 
	 * @param changeDate
	 *            The new {@link Date} which records the point in time when this change occurred.
	 * @throws ProductDefinitionException
	 *             If an error occurs writing the {@link Date} to the underlying model.
	 */
	void setChangeDate(Date changeDate) throws ProductDefinitionException {
		// Written through the change resource's own helpers, not onto the audit resource that
		// getChangeDate falls back to.
		this.removeStatements(RdfConstants.DCTERMS_CREATED);
		this.addStatementForObjectTypedLiteral(RdfConstants.DCTERMS_CREATED, changeDate);
	}

	/**
	 * Gets the {@link Uri} associated with the right side of the triple with the specified {@link Uri} predicate and
	 * the change resource's audit resource as the subject.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triple.
	 * @param throwIfNull
	 *            {@code true} if a {@link ProductDefinitionException} is to be thrown if the triple does not exist, or
	 *            {@code false} if a {@code null} reference should be returned if the triple does not exist.
	 * @return The {@link Uri} value of the correct triple, or {@code null} if the triple does not exist and the value
	 *         of {@code throwIfNull} is {@code false}.
	 * @throws ProductDefinitionException
	 *             If the triple does not exist and the value of {@code throwIfNull} is {@code true}, or if a triple
	 *             with the specified predicate {@link Uri} cannot be retrieved successfully.
	 */
	private Uri getAuditUri(Uri predicateUri, boolean throwIfNull) throws ProductDefinitionException {
		try {
			return ModelUtils.getUriForSubjectAndPredicate(this.getModel(), this.getAuditResource(), predicateUri
					.asProperty(), throwIfNull);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Sets the {@link Uri} associated with the right side of the triple with the specified {@link Uri} predicate and
	 * the change resource's audit resource as the subject.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triple.
	 * @param objectUri
	 *            The new {@link Uri} associated with the correct triple, or {@code null} if the triple with the correct
	 *            predicate should be removed.
	 * @throws ProductDefinitionException
	 *             If a triple with the specified predicate {@link Uri} cannot be set successfully.
	 */
	private void setAuditUri(Uri predicateUri, Uri objectUri) throws ProductDefinitionException {
		Model model = this.getModel();
		Resource subject = this.getAuditResource();
		// Remove any existing triples with the specified predicate
		ModelUtils.removeStatements(model, subject, predicateUri.asProperty());
		// Add the new triple, as long as an object was specified
		if (objectUri != null) {
			model.add(subject, predicateUri.asProperty(), objectUri.asResource());
		}
	}

	/**
	 * Gets the {@link Uri} of the "creator" associated with this object.
	 * 
	 * @return The {@link Uri} of the <code>dcterms:creator</code> property of this {@link TrsChangeResource}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	Uri getChangeUser() throws ProductDefinitionException {
		return this.getAuditUri(RdfConstants.DCTERMS_CREATOR, true);
	}

	/**
	 * Sets the {@link Uri} of the "creator" associated with this object.
	 * 
	 * @param changeUser
	 *            The new {@link Uri} of the "creator" property of this {@link TrsChangeResource}.
	 * @throws ProductDefinitionException
	 *             If an error occurs writing the property to the underlying model.
	 */
	void setChangeUser(Uri changeUser) throws ProductDefinitionException {
		this.setAuditUri(RdfConstants.DCTERMS_CREATOR, changeUser);
	}

	/**
	 * Gets the {@link Uri} of the <code>pd:owner</code> associated with this object, or {@code null} if no such triple
	 * has been stored.
	 * 
	 * @return The {@link Uri} of the <code>pd:owner</code> property of this {@link TrsChangeResource}, or {@code null}
	 *         if no such property has been stored.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	Uri getAssociatedOwnerUri() throws ProductDefinitionException {
		// Returns null when no pd:owner is stored, whereas getChangeUser throws when
		// dcterms:creator is missing.
		return this.getAuditUri(RdfConstants.PD_OWNER, /* throwIfNull */false);
	}

	/**
	 * Sets the {@link Uri} of the <code>pd:owner</code> property associated with this object. This method will allow
	 * {@code null} for {@code ownerUri}, in cases where there is no <code>pd:owner</code> for this change resource;
	 * this will result in the <code>pd:owner</code> predicate being removed from the model.
	 * 
	 * @param ownerUri
	 *            The new {@link Uri} of the <code>pd:owner</code> property of this {@link TrsChangeResource}, or
	 *            {@code null} if no such triple should be stored in the model.
	 * @throws ProductDefinitionException
	 *             If an error occurs writing the property to the underlying model.
	 */
	void setAssociatedOwnerUri(Uri ownerUri) throws ProductDefinitionException {
		this.setAuditUri(RdfConstants.PD_OWNER, ownerUri);
	}

	/**
	 * Sets the {@link Uri} of the <code>pd_ext:itemVersion</code> associated with this object. This method will allow
	 * {@code null} for {@code itemVersionUri}, in cases where there is no <code>pd_ext:itemVersion</code> for this
	 * change resource; this will result in the <code>pd_ext:itemVersion</code> predicate being removed from the model.
	 * 
	 * @param itemVersionUri
	 *            The new {@link Uri} of the <code>pd_ext:itemVersion</code> property of this
	 *            {@link TrsChangeResource}, or {@code null} if no such triple should be stored in the model.
	 * @throws ProductDefinitionException
	 *             If an error occurs writing the property to the underlying model.
	 */
	@Deprecated
	void setAssociatedItemVersionUri(Uri itemVersionUri) throws ProductDefinitionException {
		this.setAuditUri(RdfConstants.PD_EXT_ITEM_VERSION, itemVersionUri);
	}

	/**
	 * Get the rdf type of the resource that was changed, as stored when this change resource was created.
	 * 
	 * @return The rdf type of the resource that was changed, or {@code null} if no such triple is present.
	 * @throws ProductDefinitionException
	 *             If an error occurs retrieving the triple from the underlying model.
	 */
	Uri getChangeRdfType() throws ProductDefinitionException {
		// Returns null when the type was never set.
		return this.getAuditUri(PD_EXT_AUDIT_TYPE_OF_CHANGED_RESOURCE, /* throwIfNull */false);
	}

	/**
	 * Set the rdf type of the resource that was changed.
	 * 
	 * @param rdfTypeUri
	 *            The rdf type of the resource that was changed, or {@code null} if no such triple should be stored in
	 *            the model.
	 * @throws ProductDefinitionException
	 *             If an error occurs writing the triple to the underlying model.
	 */
	void setChangeRdfType(Uri rdfTypeUri) throws ProductDefinitionException {
		this.setAuditUri(PD_EXT_AUDIT_TYPE_OF_CHANGED_RESOURCE, rdfTypeUri);
	}

	/**
	 * Gets the {@link RDFNode} associated with the right side of the triple with the specified predicate and subject
	 * {@link Resource} objects.
	 * 
	 * @param subject
	 *            The {@link Resource} representing the subject of the triple to be read.
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triple.
	 * @param throwIfNull
	 *            {@code true} if a {@link ProductDefinitionException} is to be thrown if the triple does not exist, or
	 *            {@code false} if a {@code null} reference should be returned if the triple does not exist.
	 * @return The {@link RDFNode} value of the correct triple, or {@code null} if the triple does not exist and the
	 *         value of {@code throwIfNull} is {@code false}.
	 * @throws ProductDefinitionException
	 *             If the triple does not exist and the value of {@code throwIfNull} is {@code true}, or if a triple
	 *             with the specified subject {@link Resource} and predicate {@link Uri} cannot be retrieved
	 *             successfully.
	 */
	private RDFNode getObjectRdfNode(Resource subject, Uri predicateUri, boolean throwIfNull)
			throws ProductDefinitionException {
		try {
			return ModelUtils.getObjectForSubjectAndPredicate(this.getModel(), subject, predicateUri.asProperty(),
					throwIfNull);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Gets all triples recorded under the specified predicate of this change resource's audit resource.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triples to be found.
	 * @return The found {@link Triple} objects. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If a triple with the specified subject {@link Resource} and predicate {@link Uri} cannot be
	 *             retrieved successfully.
	 */
	private Set<Triple> getAuditTriples(Uri predicateUri) throws ProductDefinitionException {
		Set<Triple> result = new HashSet<Triple>();
		List<Resource> tripleSubjects = null;
		try {
			tripleSubjects = ModelUtils.getResourcesForSubjectAndPredicate(this.getModel(), this.getAuditResource(),
					predicateUri.asProperty(), /* throwIfInvalid */false);
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}
		// Each recorded triple is a blank node off the audit resource carrying its subject,
		// predicate and object. All three parts are mandatory, so a record missing one makes the
		// whole read fail rather than being skipped. The HashSet collapses duplicates: two records
		// of the same triple come back as one element. A new set is built on every call, so
		// callers may modify it.
		for (Resource tripleSubject : tripleSubjects) {
			RDFNode subject = this.getObjectRdfNode(tripleSubject, PD_EXT_AUDIT_STATEMENT_SUBJECT, /* throwIfNull */
					true);
			RDFNode predicate = this.getObjectRdfNode(tripleSubject, PD_EXT_AUDIT_STATEMENT_PREDICATE, /* throwIfNull */
					true);
			RDFNode object = this.getObjectRdfNode(tripleSubject, PD_EXT_AUDIT_STATEMENT_OBJECT, /* throwIfNull */true);
			Triple triple = Triple.create(subject.asNode(), predicate.asNode(), object.asNode());
			result.add(triple);
		}
		return result;
	}

	/**
	 * Gets all "existing" statements for this object.
	 * 
	 * @return The {@link Triple} objects stored in this {@link TrsChangeResource} as "existing" triples. This method
	 *         will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link Resource} or {@link Triple} objects from the underlying model.
	 */
	Set<Triple> getExistingTriples() throws ProductDefinitionException {
		return this.getAuditTriples(PD_EXT_AUDIT_STATEMENT);
	}

	/**
	 * Gets all "added" statements for this object.
	 * 
	 * @return The {@link Triple} objects stored in this {@link TrsChangeResource} which represent those triples that
	 *         have been added as a result of the object being changed. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link Resource} or {@link Triple} objects from the underlying model.
	 */
	Set<Triple> getAddedTriples() throws ProductDefinitionException {
		return this.getAuditTriples(PD_EXT_AUDIT_STATEMENT_CREATION);
	}

	/**
	 * Gets all "changed" statements for this object.
	 * 
	 * @return The {@link Triple} objects stored in this {@link TrsChangeResource} which represent those triples that
	 *         have been modified as a result of the object being changed. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link Resource} or {@link Triple} objects from the underlying model.
	 */
	Set<Triple> getChangedTriples() throws ProductDefinitionException {
		return this.getAuditTriples(PD_EXT_AUDIT_STATEMENT_MODIFICATION);
	}

	/**
	 * Gets all "removed" statements for this object.
	 * 
	 * @return The {@link Triple} objects stored in this {@link TrsChangeResource} which represent those triples that
	 *         have been removed as a result of the object being changed. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link Resource} or {@link Triple} objects from the underlying model.
	 */
	Set<Triple> getRemovedTriples() throws ProductDefinitionException {
		return this.getAuditTriples(PD_EXT_AUDIT_STATEMENT_DELETION);
	}

	/**
	 * Adds the corresponding triples for each of the specified triples to this change resource's audit information,
	 * using the specified {@link Uri} predicate.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the triples being set.
	 * @param triples
	 *            The {@link Collection} of {@link Triple} objects representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	private void setTriples(Uri predicateUri, Collection<Triple> triples) throws ProductDefinitionException {
		Model model = this.getModel();
		Resource changeSubject = this.getAuditResource();
		// Appends: records already stored under the predicate are kept. Calling twice with the
		// same triple therefore stores two records, which getAuditTriples later merges into one.
		// An empty collection adds nothing beyond creating the audit node if it was missing.
		for (Triple triple : triples) {
			Resource tripleSubject = this.createBlankNode();
			// Add the triple to the audit information first
			model.add(changeSubject, predicateUri.asProperty(), tripleSubject);
			// Add the individual components of the triple
			Statement statement = model.asStatement(triple);
			model.add(tripleSubject, PD_EXT_AUDIT_STATEMENT_SUBJECT.asProperty(), statement.getSubject());
			model.add(tripleSubject, PD_EXT_AUDIT_STATEMENT_PREDICATE.asProperty(), statement.getPredicate());
			model.add(tripleSubject, PD_EXT_AUDIT_STATEMENT_OBJECT.asProperty(), statement.getObject());
		}
	}

	/**
	 * Adds the corresponding triples for each of the specified triples to this change resource's audit information, as
	 * "existing" triples (as opposed to added, changed, or removed triples).
	 * 
	 * @param triples
	 *            The {@link Collection} of {@link Triple} objects to be recorded.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void setExistingTriples(Collection<Triple> triples) throws ProductDefinitionException {
		this.setTriples(PD_EXT_AUDIT_STATEMENT, triples);
	}

	/**
	 * Adds the corresponding triples for each of the specified triples to this change resource's audit information, as
	 * "added" triples (as opposed to existing, changed, or removed triples).
	 * 
	 * @param triples
	 *            The {@link Collection} of {@link Triple} objects representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void setAddedTriples(Collection<Triple> triples) throws ProductDefinitionException {
		this.setTriples(PD_EXT_AUDIT_STATEMENT_CREATION, triples);
	}

	/**
	 * Adds the corresponding triples for each of the specified triples to this change resource's audit information, as
	 * "changed" triples (as opposed to added, existing, or removed triples).
	 * 
	 * @param triples
	 *            The {@link Collection} of {@link Triple} objects representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void setChangedTriples(Collection<Triple> triples) throws ProductDefinitionException {
		this.setTriples(PD_EXT_AUDIT_STATEMENT_MODIFICATION, triples);
	}

	/**
	 * Adds the corresponding triples for each of the specified triples to this change resource's audit information, as
	 * "removed" triples (as opposed to added, changed, or existing triples).
	 * 
	 * @param triples
	 *            The {@link Collection} of {@link Triple} objects representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void setRemovedTriples(Collection<Triple> triples) throws ProductDefinitionException {
		this.setTriples(PD_EXT_AUDIT_STATEMENT_DELETION, triples);
	}

	/**
	 * Gets the part information recorded under the specified predicate of this change resource's audit resource.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the resources to be found.
	 * @return The found {@link PartAuditInfo} objects. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If a {@link PartAuditInfo} with the specified predicate {@link Uri} cannot be retrieved
	 *             successfully.
	 */
	private List<PartAuditInfo> getPartInfo(Uri predicateUri) throws ProductDefinitionException {
		try {
			Model model = this.getModel();
			List<Resource> childSubjects = ModelUtils.getResourcesForSubjectAndPredicate(model, this.getAuditResource(),
					predicateUri.asProperty(), /* throwIfInvalid */false);
			List<PartAuditInfo> result = new ArrayList<PartAuditInfo>();
			for (Resource childSubject : childSubjects) {
				boolean isConfiguration = true;
				Resource concept = ModelUtils.getResourceForSubjectAndPredicate(model, childSubject,
						RdfConstants.PD_CONFIGURATION.asProperty(), /* throwException */false);
				// pd:configuration wins when present. Otherwise pd:item is required, and its
				// absence fails the read. Example: a node holding only pd:item becomes a
				// PartAuditInfo with isConfiguration false.
				if (concept == null) {
					isConfiguration = false;
					concept = ModelUtils.getResourceForSubjectAndPredicate(model, childSubject, RdfConstants.PD_ITEM
							.asProperty(), /* throwException */true);
				}
				PartAuditInfo info = new PartAuditInfo(new Uri(concept.getURI()), isConfiguration);
				result.add(info);
			}
			return result;
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
					.getFrontsideUriForErrorReporting())));
		}

	}

	/**
	 * Gets all "added" parts with for this object.
	 * 
	 * @return The {@link PartAuditInfo} objects stored in this {@link TrsChangeResource} which represent those parts
	 *         that have been added as a result of the object being changed. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link PartAuditInfo} objects from the underlying model.
	 */
	List<PartAuditInfo> getAddedParts() throws ProductDefinitionException {
		return this.getPartInfo(PD_EXT_AUDIT_CHILD_ADDED);
	}

	/**
	 * Gets all "removed" parts for this object.
	 * 
	 * @return The {@link PartAuditInfo} objects stored in this {@link TrsChangeResource} which represent those parts
	 *         that have been removed as a result of the object being changed. This method will never return
	 *         {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link PartAuditInfo} objects from the underlying model.
	 */
	List<PartAuditInfo> getRemovedParts() throws ProductDefinitionException {
		return this.getPartInfo(PD_EXT_AUDIT_CHILD_REMOVED);
	}

	/**
	 * Adds part information retrieved from the specified {@link PartAuditInfo} to this change resource's audit
	 * information, using the specified {@link Uri} predicate.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the {@link PartAuditInfo} being added.
	 * @param partAuditInfo
	 *            The {@link PartAuditInfo} to been added.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	private void addPartInfo(Uri predicateUri, PartAuditInfo partAuditInfo) throws ProductDefinitionException {
		Model model = this.getModel();
		Resource subject = this.createBlankNode();
		model.add(this.getAuditResource(), predicateUri.asProperty(), subject);
		// getPartInfo reads this back by looking only for pd:configuration and then pd:item on the
		// blank node. A concept predicate other than those two cannot be read back.
		model.add(subject, partAuditInfo.getPredicateForConcept().asProperty(), partAuditInfo.getConceptUri()
				.asResource());
	}

	/**
	 * Adds the corresponding triples for the specified {@link PartAuditInfo} to this change resource's audit
	 * information, as an "added" part.
	 * 
	 * @param partAuditInfo
	 *            The {@link PartAuditInfo} representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void addAddedPart(PartAuditInfo partAuditInfo) throws ProductDefinitionException {
		this.addPartInfo(PD_EXT_AUDIT_CHILD_ADDED, partAuditInfo);
	}

	/**
	 * Adds the corresponding triples for the specified {@link PartAuditInfo} to this change resource's audit
	 * information, as an "removed" part.
	 * 
	 * @param partAuditInfo
	 *            The {@link PartAuditInfo} representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void addRemovedPart(PartAuditInfo partAuditInfo) throws ProductDefinitionException {
		this.addPartInfo(PD_EXT_AUDIT_CHILD_REMOVED, partAuditInfo);
	}

	/**
	 * Adds part binding information to this change resource's audit information, using the specified {@link Uri}
	 * predicate.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the {@link PartBinding} being added.
	 * @param partBinding
	 *            The {@link PartBinding} to been added.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	private void addPartBinding(Uri predicateUri, PartBinding partBinding) throws ProductDefinitionException {
		Model model = this.getModel();
		Resource subject = this.createBlankNode();
		// Add the binding internal identifier as a member of the audit information
		model.add(this.getAuditResource(), predicateUri.asProperty(), subject);
		// Add the "part" part of the partBinding information as a triple
		model.add(subject, RdfConstants.DCTERMS_HAS_PART.asProperty(), partBinding.getPartUri().asResource());
		// Add the "owner" part of the partBinding information as a triple
		model.add(subject, RdfConstants.PD_OWNER.asProperty(), partBinding.getOwnerUri().asResource());
		// Add the "concept" part of the partBinding information as the object of a triple
		model.add(subject, partBinding.getPredicateToConcept().asProperty(), partBinding.getConceptUri().asResource());
		// Set the "pin mode" for this part binding
		PinMode pinMode = partBinding.getPinMode();
		// Stored as the pin mode's URI value, which getBindings turns back into a PinMode with
		// PinMode.getPinMode.
		model.add(subject, RdfConstants.PD_EXT_PIN_MODE.asProperty(), pinMode.getValue().asResource());
		// If the partBinding has a "version", add it
		Uri partBindingVersionUri = partBinding.getVersionUri();
		if (partBindingVersionUri != null) {
			// Optional. getBindings reads pd:binding back as the version URI and passes null when
			// it is absent.
			model.add(subject, RdfConstants.PD_BINDING.asProperty(), partBindingVersionUri.asResource());
		}
		// If the "pin mode" indicates a "branch" value, populate it too
		if (pinMode.equals(PinMode.BRANCH_PINNED) || pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
			// Both branch-pinned modes dereference the binding's branch URI, so it must be set for
			// them. getBindings reads pd_ext:branch back only for item-version bindings.
			model.add(subject, RdfConstants.PD_EXT_BRANCH.asProperty(), partBinding.getBranchUri().asResource());
		}
	}

	/**
	 * Adds the corresponding triples for the specified {@link PartBinding} to this change resource's audit information,
	 * as an "added" {@link PartBinding}.
	 * 
	 * @param partBinding
	 *            The {@link PartBinding} representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void addAddedPartBinding(PartBinding partBinding) throws ProductDefinitionException {
		this.addPartBinding(PD_EXT_AUDIT_BINDING_ADDED, partBinding);
	}

	/**
	 * Adds the corresponding triples for the specified {@link PartBinding} to this change resource's audit information,
	 * as a "changed" {@link PartBinding}.
	 * 
	 * @param partBinding
	 *            The {@link PartBinding} representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void addChangedPartBinding(PartBinding partBinding) throws ProductDefinitionException {
		this.addPartBinding(PD_EXT_AUDIT_BINDING_CHANGED, partBinding);
	}

	/**
	 * Adds the corresponding triples for the specified {@link PartBinding} to this change resource's audit information,
	 * as an "removed" {@link PartBinding}.
	 * 
	 * @param partBinding
	 *            The {@link PartBinding} representing an intended change.
	 * @throws ProductDefinitionException
	 *             If the audit resource cannot be retrieved successfully.
	 */
	void addRemovedPartBinding(PartBinding partBinding) throws ProductDefinitionException {
		this.addPartBinding(PD_EXT_AUDIT_BINDING_REMOVED, partBinding);
	}

	/**
	 * Gets the part bindings recorded under the specified predicate of this change resource's audit resource.
	 * 
	 * @param predicateUri
	 *            The {@link Uri} predicate used to identify the resources to be found.
	 * @return The found {@link PartBinding} objects. This method will never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If a {@link PartBinding} with the specified predicate {@link Uri} cannot be retrieved successfully.
	 */
	private Set<PartBinding> getBindings(Uri predicateUri) throws ProductDefinitionException {
		Set<PartBinding> result = new HashSet<PartBinding>();
		Model model = this.getModel();
		List<Resource> bindingSubjects = null;
		try {
			bindingSubjects = ModelUtils.getResourcesForSubjectAndPredicate(model, this.getAuditResource(),
					predicateUri.asProperty(), /* throwIfInvalid */false);
			for (Resource bindingSubject : bindingSubjects) {
				// Part, owner and pin mode are mandatory on read. The concept, version and branch
				// are optional and may come back null.
				Uri partUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject, RdfConstants.DCTERMS_HAS_PART
						.asProperty(), true);
				Uri ownerUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject, RdfConstants.PD_OWNER
						.asProperty(), true);
				Uri pinModeUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject,
						RdfConstants.PD_EXT_PIN_MODE.asProperty(), /* throwIfInvalid */true);
				PinMode pinMode = PinMode.getPinMode(pinModeUri);
				boolean isConfiguration = true;
				Uri conceptUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject,
						RdfConstants.PD_CONFIGURATION.asProperty(), false);
				// Same precedence as getPartInfo: pd:configuration first, then pd:item. Here a
				// missing pd:item is not an error. The concept stays null and an item-version
				// binding is built.
				if (conceptUri == null) {
					isConfiguration = false;
					conceptUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject, RdfConstants.PD_ITEM
							.asProperty(), /* throwIfInvalid */false);
				}
				Uri pdBindingUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject,
						RdfConstants.PD_BINDING.asProperty(), /* throwIfInvalid */false);
				PartBinding partBindingEntry = null;
				if (isConfiguration) {
					// EMPTY_EQUIV_ID, because addPartBinding never stores the equivalence ID.
					partBindingEntry = new PartBindingToConfigurationVersion(partUri, EMPTY_EQUIV_ID, pinMode, ownerUri,
							conceptUri, pdBindingUri);
				} else {
					partBindingEntry = new PartBindingToItemVersion(partUri, EMPTY_EQUIV_ID, pinMode, ownerUri,
							conceptUri, pdBindingUri);
					Uri branchUri = ModelUtils.getUriForSubjectAndPredicate(model, bindingSubject,
							RdfConstants.PD_EXT_BRANCH.asProperty(), /* throwIfInvalid */false);
					// Any stored pd_ext:branch is applied, whatever the pin mode. Configuration
					// bindings never receive one.
					if (branchUri != null) {
						partBindingEntry.setBranchUri(branchUri);
					}
				}
				result.add(partBindingEntry);
			}
		} catch (ModelUtils.BadStatementException exception) {
			throw new ProductDefinitionInternalException(exception.getError(this.getFrontsideUriForErrorReporting()));
		}
		return result;
	}

	/**
	 * Gets all "added" {@link PartBinding}s for this object.
	 * 
	 * @return The {@link PartBinding} objects stored in this {@link TrsChangeResource} which represent those
	 *         {@link PartBinding}s that have been added as a result of the object being changed. This method will
	 *         never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link PartBinding} objects from the underlying model.
	 */
	Set<PartBinding> getAddedBindings() throws ProductDefinitionException {
		return this.getBindings(PD_EXT_AUDIT_BINDING_ADDED);
	}

	/**
	 * Gets all "changed" {@link PartBinding}s for this object.
	 * 
	 * @return The {@link PartBinding} objects stored in this {@link TrsChangeResource} which represent those
	 *         {@link PartBinding}s that have been changed as a result of the object being changed. This method will
	 *         never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link PartBinding} objects from the underlying model.
	 */
	Set<PartBinding> getChangedBindings() throws ProductDefinitionException {
		return this.getBindings(PD_EXT_AUDIT_BINDING_CHANGED);
	}

	/**
	 * Gets all "removed" {@link PartBinding}s for this object.
	 * 
	 * @return The {@link PartBinding} objects stored in this {@link TrsChangeResource} which represent those
	 *         {@link PartBinding}s that have been removed as a result of the object being changed. This method will
	 *         never return {@code null}.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the {@link PartBinding} objects from the underlying model.
	 */
	Set<PartBinding> getRemovedBindings() throws ProductDefinitionException {
		return this.getBindings(PD_EXT_AUDIT_BINDING_REMOVED);
	}

	/**
	 * Returns a fully initialized {@link List} containing all {@link AuditEntry} objects for this object.
	 * 
	 * @param uri
	 *            A {@link Uri} used by the implementation to build the {@link AuditEntry} objects.
	 * @return The <code>AuditEntry</code> objects for this change resource.
	 * @throws ProductDefinitionException
	 *             If any errors occur while getting information for the <code>AuditEntry</code> objects.
	 */
	abstract List<AuditEntry> getAuditEntries(Uri uri) throws ProductDefinitionException;

	/**
	 * Returns a fully initialized {@link List} containing all {@link AuditEntry} objects, for this object, regarding
	 * additions, changes, or deletions of property statements and check-in.
	 * 
	 * @return The <code>AuditEntry</code> objects regarding additions, changes, or deletions of property statements and
	 *         check-in; this method will never return a {@code null} reference.
	 * @throws ProductDefinitionException
	 *             If any errors occur while getting information for the <code>AuditEntry</code> objects.
	 */
	List<AuditEntry> getAuditEntriesForItemVersionModification() throws ProductDefinitionException {
		Set<Triple> addedTriples = this.getAddedTriples();
		Set<Triple> changedTriples = this.getChangedTriples();
		Set<Triple> removedTriples = this.getRemovedTriples();

		// The empty case returns an immutable list, unlike the ArrayList returned otherwise, so
		// callers must not add to the result.
		if (addedTriples.isEmpty() && changedTriples.isEmpty() && removedTriples.isEmpty()) {
			return Collections.emptyList();
		}

		List<AuditEntry> result = new ArrayList<AuditEntry>();

		// If an "oslc_config:mutable false" statement was added or changed, the item version became a snapshot, so a
		// check-in entry is returned in addition to any modification entry.
		Literal falseLiteral = ResourceFactory.createTypedLiteral(Boolean.FALSE);
		// The match uses exact node equality. The subject must be the empty URI node and the
		// object must be the typed literal that ResourceFactory builds from Boolean.FALSE, i.e.
		// "false"^^xsd:boolean. A stored value with another lexical form or datatype, or another
		// subject, is not recognised as a check-in. Only the added and changed sets are checked,
		// so removing this statement never yields a check-in.
		Triple immutableTriple = Triple.create(Uri.EMPTY.asResource().asNode(), RdfConstants.OSLC_CONFIG_MUTABLE
				.asProperty().asNode(), falseLiteral.asNode());
		boolean wasSnapshot = changedTriples.contains(immutableTriple) || addedTriples.contains(immutableTriple);
		if (wasSnapshot) {
			// The check-in entry covers this statement, so leave it out of the modification entry
			addedTriples.remove(immutableTriple);
			changedTriples.remove(immutableTriple);
		}

		// This can be false even though the early check above passed, when the mutable statement
		// was the only recorded change.
		if (!addedTriples.isEmpty() || !changedTriples.isEmpty() || !removedTriples.isEmpty()) {
			// This is the backing data model for the generated audit entry
			AuditEntryItemVersionModificationImpl audit = new AuditEntryItemVersionModificationImpl(this);
			// Determine which statements are actually "changes" before setting sets on the impl object
			this.determineChangedTriples(addedTriples, changedTriples, removedTriples);
			audit.setAddedTriples(addedTriples);
			audit.setChangedTriples(changedTriples);
			audit.setRemovedTriples(removedTriples);
			result.add(audit);
		}

		// If the item version became a snapshot, add a check-in entry
		if (wasSnapshot) {
			// The check-in entry always comes after any modification entry in the returned list.
			result.add(new AuditEntryItemVersionCheckInImpl(this));
		}

		return result;
	}

	/**
	 * Used to re-organize the given triples from the change resource into added, changed and removed triples which are
	 * used to build the audit entry.
	 */
	private void determineChangedTriples(Set<Triple> addedTriples, Set<Triple> changedTriples, Set<Triple> removedTriples) {
		// Compare added and removed triples
		List<StatementMatcher> matchersToIgnore = Collections.emptyList();
		// No statement matchers are ignored. The non-singleton predicate list is read from the
		// audit.nonsingleton.ItemVersion property on every call.
		List<Uri> nonSingletonPredicates = ProductDefinitionProperties.getUris("audit.nonsingleton.ItemVersion"); //$NON-NLS-1$
		ModelComparison modelComparison = new ModelComparison(ModelUtils.createModelFromTriples(removedTriples),
				ModelUtils.createModelFromTriples(addedTriples), matchersToIgnore, nonSingletonPredicates);
		// Determine which statements are actually "changes" before setting sets on the impl object
		changedTriples.addAll(modelComparison.getChangedTriples());
		addedTriples.clear();
		addedTriples.addAll(modelComparison.getAddedTriples());
		removedTriples.clear();
		removedTriples.addAll(modelComparison.getRemovedTriples());
	}

	/**
	 * Returns a fully initialized {@link List} containing all {@link AuditEntry} objects, for this object, regarding
	 * additions or removals of this resource's children.
	 * 
	 * @return The <code>AuditEntry</code> objects regarding additions or removals of this resource's children; this
	 *         method will never return a {@code null} reference.
	 * @throws ProductDefinitionException
	 *             If any errors occur while getting information for the <code>AuditEntry</code> objects.
	 */
	List<AuditEntry> getAuditEntriesForChildren() throws ProductDefinitionException {
		List<AuditEntry> result = new ArrayList<AuditEntry>();
		for (PartAuditInfo auditRecord : this.getAddedParts()) {
			// Added-part entries precede removed ones. The owner is looked up again for each entry
			// and is null when no pd:owner is stored.
			result.add(new AuditEntryChildAddedImpl(this, this.getAssociatedOwnerUri(), auditRecord));
		}
		for (PartAuditInfo auditRecord : this.getRemovedParts()) {
			result.add(new AuditEntryChildRemovedImpl(this, this.getAssociatedOwnerUri(), auditRecord));
		}
		return result;
	}

	/**
	 * Gets the public {@link Model} used as response entity by the proper web services
	 */
	@Override
	public Model getPublicModel() {
		Model response = ModelFactory.createDefaultModel();
		Map<String, String> namespaceMap = ProductDefinitionProperties.getNamespacesMap();
		// Only these three prefixes are declared in the response, whatever prefixes the internal
		// model carries.
		for (String prefix : Arrays.asList(new String[] { "rdf", "dcterms", "trs" })) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			response.setNsPrefix(prefix, namespaceMap.get(prefix));
		}
		// The cast to RDFNode is required because Jena's Model also has a listStatements overload
		// taking a String object, and a bare null would be ambiguous. Only statements whose
		// subject is the empty URI are copied, so statements held on the audit blank nodes are
		// never visited.
		StmtIterator stmtIt = this.getModel().listStatements(Uri.EMPTY.asResource(), null, (RDFNode) null);
		while (stmtIt.hasNext()) {
			/*
			 * The pd_ext:audit statements are internal audit information, so they are omitted from the public model.
			 */
			Statement stmt = stmtIt.next();
			// Skipping pd_ext:audit keeps the reference to the internal audit blank node out of
			// the response. The node's own statements are never listed here anyway.
			if (!stmt.getPredicate().equals(RdfConstants.PD_EXT_AUDIT.asProperty())) {
				response.add(stmt.getSubject(), stmt.getPredicate(), stmt.getObject());
			}
		}
		// Remove the internal pd_ext:order and pd_ext:inTrsBacklog statements
		ModelUtils.removeStatements(response, /* subject */null, RdfConstants.PD_EXT_ORDER.asProperty());
		ModelUtils.removeStatements(response, /* subject */null, RdfConstants.PD_EXT_TRS_BACKLOG.asProperty());

		// Always return absolute Uris in the response entity
		return ModelUtils.convertModelToAbsoluteUris(response, this.getFrontsideUri());
	}

	/**
	 * Sets the {@link RdfConstants#PD_EXT_TRS_BACKLOG} flag.
	 */
	void setInTrsBacklog() {
		this.removeStatements(RdfConstants.PD_EXT_TRS_BACKLOG);
		// Set as a boolean typed literal. clearInTrsBacklog removes the statement rather than
		// writing false.
		this.addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_TRS_BACKLOG, true);
	}

	/**
	 * Clears the {@link RdfConstants#PD_EXT_TRS_BACKLOG} flag.
	 */
	void clearInTrsBacklog() {
		this.removeStatements(RdfConstants.PD_EXT_TRS_BACKLOG);
	}

	/**
	 * Gets the {@link RdfConstants#PD_EXT_TRS_BACKLOG} flag.
	 * 
	 * @return {@code true} if this change resource is in the Trs backlog; {@code false} otherwise.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	boolean isInTrsBacklog() throws ProductDefinitionException {
		Literal literal = this.getObjectLiteral(RdfConstants.PD_EXT_TRS_BACKLOG, false);
		// A missing flag reads as false, so a cleared flag and a never-set flag look the same.
		if (literal == null) {
			// Flag not set
			return false;
		}
		return literal.getBoolean();
	}

	/**
	 * Removes the audit information from this change resource, keeping its creation date.
	 * 
	 * @throws ProductDefinitionException
	 *             If an error occurs redacting the audit triples from the model.
	 */
	void redactAudit() throws ProductDefinitionException {
		// First copy the creation date so that it can be returned to users.
		Date createdDate = this.getCreated();
		// When getCreated already returns a date, nothing is copied. Otherwise the audit
		// dcterms:created literal is mandatory: with throwIfNull true, its absence makes redaction
		// fail before anything is removed.
		if (createdDate == null) {
			Literal createdTimestamp = this.getAuditLiteral(RdfConstants.DCTERMS_CREATED, true);
			if (createdTimestamp != null) {
				try {
					createdDate = ModelUtils.getDateFromLiteral(createdTimestamp);
				} catch (ModelUtils.IncorrectDataTypeException exception) {
					throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
							ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(this
							.getFrontsideUriForErrorReporting(), this.getAuditResource(), RdfConstants.DCTERMS_CREATED
							.asProperty())));
				}
				// Must happen before the audit container is removed below, since that literal is
				// the only other copy of the date.
				this.setChangeDate(createdDate);
			}
		}

		// Remove the container of the audit info.
		ModelUtils.recursiveRemoveStatements(this.getModel(), Uri.EMPTY.asResource(), RdfConstants.PD_EXT_AUDIT
				.asProperty());
	}

	/**
	 * Upgrades the data of this object to version 5.0.
	 * 
	 * @throws ProductDefinitionException
	 *             If an error occurs reading, updating, or removing resources from the underlying model.
	 */
	void upgradeTo50() throws ProductDefinitionException {
		// Copy the value of pd_ext:itemVersion and set it as the value of pd:owner (if present).
		Uri owner = this.getAuditUri(RdfConstants.PD_EXT_ITEM_VERSION, /* throwIfNull */false);
		// Only a present value is moved. It is held in a local before pd_ext:itemVersion is
		// cleared on the next line, so a second run of the upgrade finds nothing to move.
		if (owner != null) {
			this.setAssociatedOwnerUri(owner);
			// Remove the old statement
			this.setAssociatedItemVersionUri(null);
		}

		// Remove pd_ext:inTrsBacklog
		this.removeStatements(RdfConstants.PD_EXT_TRS_BACKLOG);

		// Remove the obsolete view, child item and child item version audits
		this.setAuditUri(RdfConstants.PD_VIEW, null);
		// Each null setAuditUri call only deletes, removing every statement with that predicate on
		// the audit resource.
		this.setAuditUri(PD_EXT_AUDIT_CHILD_ITEM, null);
		this.setAuditUri(PD_EXT_AUDIT_CHILD_ITEM_VERSION, null);
		// Iterate through the modified statements
		for (Resource addRemoveBlankNode : this.getObjectResources(this.getAuditResource(),
				PD_EXT_AUDIT_STATEMENT_MODIFICATION, /* throwIfNull */false)) {
			// Every modification record must carry a predicate; a record without one stops the
			// upgrade with an exception.
			Uri predicateUri = this.getObjectUri(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_PREDICATE, /* throwIfNull */
				true);
			// Only modification records are rewritten. Creation, deletion and existing records
			// keep pd_ext:immutable.
			if (predicateUri.equals(RdfConstants.PD_EXT_IMMUTABLE)) {
				// If any pd_ext:immutable triples have changed, change it to the proper oslc_config:mutable triple
				boolean previousImmutableFlag = this.getObjectLiteral(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_OBJECT,
						/* throwIfNull */true).getBoolean();
				// The value is inverted, so an immutable true record becomes oslc_config:mutable
				// false. getAuditEntriesForItemVersionModification treats that form as a check-in
				// when its subject is the empty URI and the literal typing matches.
				this.removeStatements(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_PREDICATE);
				this.removeStatements(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_OBJECT);
				this.addStatementForObjectUri(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_PREDICATE,
						RdfConstants.OSLC_CONFIG_MUTABLE);
				// Also, invert the boolean value, since pd_ext:immutable means "the opposite of oslc_config:mutable"
				this.addStatementForObjectTypedLiteral(addRemoveBlankNode, PD_EXT_AUDIT_STATEMENT_OBJECT,
						!previousImmutableFlag);
			}
		}
	}

	/**
	 * Gets the {@link Uri} of the <code>pd_ext:auditChildItem</code> predicate associated with this object, or
	 * {@code null} if no such predicate is defined.
	 * 
	 * @return The {@link Uri} of the <code>pd_ext:auditChildItem</code> property of this {@link TrsChangeResource}, or
	 *         {@code null} if no such property is defined.
	 * @throws ProductDefinitionException
	 *             If an error occurs reading the property from the underlying model.
	 */
	@Deprecated
	Uri getAuditChildItem() throws ProductDefinitionException {
		return this.getAuditUri(PD_EXT_AUDIT_CHILD_ITEM, /* throwIfNull */false);
	}

}
