package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Base for product definition resources stored as RDF. It tracks a comparison model for change
 * detection, per-key snapshots of that model, display-only cached values, and audit and TRS
 * switches.
 */
public abstract class AbstractPdRdfResource extends AbstractRdfResource implements JazzUsersAssociation {
	static final String RELM_IDENTIFIER_PREFIX = "relm_";
	/**
	 * Produces "<repository GUID>___<UUID>". For example, GUID "G1" and UUID "u1" give "G1___u1".
	 */
	private static final String RELM_IDENTIFIER_FORMAT = "{0}___{1}";

	private final Uri predicateToThisResource;

	/**
	 * Stays null until the resource exists, is created, updated or cloned.
	 * hasChangesSinceComparisonModel throws while it is null.
	 */
	private Model comparisonModel = null;
	/**
	 * Keyed by the same snapshot keys as the base state. A key may map to null to record that no
	 * comparison model existed.
	 */
	private final Map<Object, Model> snapshotComparisonModel = new HashMap<Object, Model>();

	private final Map<String, Object> cachedDisplayOnlyProperties = new HashMap<String, Object>();

	private boolean auditEnabled = true;
	private boolean trsEnabled = true;

	private boolean isCreatedByImport = false;
	private boolean isCreatedByUpgrade = false;

	AbstractPdRdfResource(IResourceService<AbstractPdRdfResource> resourceService,
						  Uri expectedRdfType,
						  Uri predicateToThisResource,
						  Model model) {
		super(resourceService, expectedRdfType, model);
		if (predicateToThisResource == null)
			throw new NullPointerException("null predicateToThisResource.");
		if (model == null)
			throw new NullPointerException("null model.");

		this.predicateToThisResource = predicateToThisResource;
	}

	/**
	 * Construct a resource of the given type using the product definition storage service.
	 *
	 * @param expectedRdfType         the expected {@code rdf:type} of the resource
	 * @param predicateToThisResource the predicate that would be used in another resource to create a statement
	 *                                that refers to this resource, may not be <code>null</code>
	 * @param model                   model of the resource, may not be <code>null</code>
	 * @throws NullPointerException   if <code>predicateToThisResource</code> or <code>model</code> is <code>null</code>
	 */
	protected AbstractPdRdfResource(Uri expectedRdfType,
									Uri predicateToThisResource,
									Model model) {
		this(ProductDefinitionUtils.getPdStorageService(), expectedRdfType, predicateToThisResource, model);
	}

	Uri getPredicateToThisResource() {
		return predicateToThisResource;
	}

	/**
	 * Returns the frontside URI of this resource if it has one, otherwise the anticipated frontside URI
	 * for this resource when it is created.
	 */
	public Uri getResourceFrontsideUriForAuditing() throws ProductDefinitionException {
		Uri frontsideUri = getFrontsideUri();
		return frontsideUri == null ? getFrontsideUriForNewResource() : frontsideUri;
	}

	/**
	 * Generate and set a new identifier for this resource.
	 * This will do nothing if the resource already has a relm_ identifier, or if the resource is marked
	 * as originating in an import.
	 * @return true if the identifier was set, false otherwise
	 */
	boolean setIdentifier() throws ProductDefinitionException {
		// An existing relm_ identifier is kept, and imported resources keep whatever identifier
		// they arrived with.
		String identifier = getIdentifier();
		if (identifier != null && identifier.startsWith(RELM_IDENTIFIER_PREFIX))
			return false;
		if (isImported())
			return false;
		setIdentifier(generateNewIdentifier());
		return true;
	}

	static String generateNewIdentifier() throws ProductDefinitionException {
		String repoId = CounterResource.getRepositoryGuid();
		if (repoId == null)
			new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "null repository GUID").log();
		return MessageFormat.format(RELM_IDENTIFIER_FORMAT, repoId, UUID.randomUUID().toString());
	}

	/**
	 * Validate that all the predicates are present for the given subject in the resource's model,
	 * with objects that are not empty. (It's fine if there are extra predicates not in the list.)
	 * If a required statement is missing, this method throws a ProductDefinitionException with an
	 * appropriate error message.
	 *
	 * @param subject    subject whose statements are checked
	 * @param predicates required predicates
	 */
	protected void validateRequiredStatements(Uri subject,
											  List<Uri> predicates) throws ProductDefinitionException {
		// The caller's list is copied because matched predicates are removed from it. An empty
		// list always passes. A predicate listed twice needs two non-blank statements to be
		// satisfied.
		List<Uri> missingPredicates = new ArrayList<Uri>(predicates);
		StmtIterator stmtIterator = getModel().listStatements(subject.asResource(), null, (com.hp.hpl.jena.rdf.model.RDFNode) null);
		while (stmtIterator.hasNext()) {
			Statement stmt = stmtIterator.next();
			// Objects whose string form is blank count as absent.
			if (stmt.getObject().toString().trim().isEmpty())
				continue;
			Uri predicate = new Uri(stmt.getPredicate().toString());
			if (missingPredicates.contains(predicate)) {
				missingPredicates.remove(predicate);
			}
		}
		if (!missingPredicates.isEmpty()) {
			throw new ProductDefinitionInternalException(Arrays.asList(
					new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					getErrorForMissingRequiredData(subject, missingPredicates)));
		}
	}

	private PdError getErrorForMissingRequiredData(Uri subject,
												   Collection<Uri> missingPredicates) {
		return new PdError(
				ErrorDefinition.RESOURCE_MISSING_REQUIRED_DATA,
				Arrays.asList(
						this.getFrontsideUriForErrorReporting(),
						subject == null ? "" : subject.asUriString(),
						missingPredicates.toString()));
	}

	@SuppressWarnings("unchecked")
	protected static <T extends AbstractPdRdfResource> T mergeResources(T resource1,
																		T resource2,
																		Class<T> resourceClass)
			throws ProductDefinitionException {
		T mergedResource = null;
		try {
			// The resource class needs an accessible no-arg constructor. Otherwise the reflection
			// error is wrapped as an internal exception.
			mergedResource = (T) resourceClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new ProductDefinitionInternalException(e);
		} catch (InstantiationException e) {
			throw new ProductDefinitionInternalException(e);
		}

		// A prefix must not be bound to different namespaces in the two models.
		Map<String, String> mergedPrefixMap = new HashMap<String, String>();
		mergedPrefixMap.putAll(resource1.getModel().getNsPrefixMap());
		for (Map.Entry<String, String> entry : resource2.getModel().getNsPrefixMap().entrySet()) {
			String prefix = entry.getKey();
			if (mergedPrefixMap.containsKey(prefix)) {
				if (!mergedPrefixMap.get(prefix).equals(entry.getValue())) {
					throw new ProductDefinitionInternalException(
							new PdError(ErrorDefinition.RDF_NAMESPACE_CONFLICT, prefix));
				}
			} else {
				mergedPrefixMap.put(prefix, entry.getValue());
			}
		}
		mergedResource.getModel().setNsPrefixes(mergedPrefixMap);

		// resource1 is added whole first, so its values win for every subject and predicate it
		// has.
		mergedResource.getModel().add(resource1.getModel());

		StmtIterator stmtIterator = resource2.getModel().listStatements();
		while (stmtIterator.hasNext()) {
			Statement stmt = stmtIterator.next();
			// A resource2 statement is dropped whenever any statement with the same subject and
			// predicate is already present. That includes one added earlier from resource2, so
			// only one of several resource2 values for a new pair survives, depending on iteration
			// order.
			if (modelContainsStatementForSameSubjectAndPredicate(mergedResource.getModel(), stmt))
				continue;
			mergedResource.getModel().add(stmt);
		}

		return mergedResource;
	}

	private static boolean modelContainsStatementForSameSubjectAndPredicate(Model model,
																			Statement theStatement) {
		StmtIterator stmtIterator = model.listStatements(theStatement.getSubject(),
				theStatement.getPredicate(),
				(com.hp.hpl.jena.rdf.model.RDFNode) null);
		return stmtIterator.hasNext();
	}

	/**
	 * Set the model to use for detecting change from the comparison model of the provided
	 * resourceModel, which must be of the same class as this resource. See the
	 * {@link #setComparisonModel(Model, Collection, Collection)} method for more detail.
	 */
	synchronized void setComparisonModel(AbstractPdRdfResource resourceModel,
										 Collection<Uri> predicatesToRemove,
										 Collection<Statement> statementsToAdd) {
		// Exact class match is required; a subclass or superclass is rejected. The given resource
		// must already have a comparison model, since its prefixes are read.
		if (!resourceModel.getClass().equals(this.getClass()))
			throw new IllegalArgumentException("resourceModel's class "
					+ resourceModel.getClass().getName()
					+ " is not "
					+ this.getClass().getName());
		setComparisonModel(resourceModel.getComparisonModel(),
				predicatesToRemove, statementsToAdd);
	}

	/**
	 * Set the comparison model to a copy of the comparison model of a provided resource.
	 */
	synchronized void setComparisonModel(AbstractPdRdfResource resourceModel) {
		setComparisonModel(resourceModel,
				Uri.EMPTY_SET,
				ModelUtils.NO_STATEMENTS);
	}

	synchronized void setComparisonModel() {
		setComparisonModel(getModel(),
				Uri.EMPTY_SET,
				ModelUtils.NO_STATEMENTS);
	}

	/**
	 * Set the model to use for detecting change. The comparison model is a copy of
	 * modelToUseAsComparison from which the statements with subject Uri.EMPTY and any of the
	 * given predicates are removed, and to which the given statements are added.
	 *
	 * @param modelToUseAsComparison model to copy
	 * @param predicatesToRemove must not be null
	 * @param statementsToAdd    must not be null
	 */
	void setComparisonModel(Model modelToUseAsComparison,
							Collection<Uri> predicatesToRemove,
							Collection<Statement> statementsToAdd) {
		Model updatedComparisonModel = ModelFactory.createDefaultModel();
		// The prefix map and statements are copied, so later edits to the source model do not
		// change the comparison model.
		Map<String, String> prefixMap = new HashMap<String, String>();
		prefixMap.putAll(modelToUseAsComparison.getNsPrefixMap());
		updatedComparisonModel.setNsPrefixes(prefixMap);
		updatedComparisonModel.add(modelToUseAsComparison);
		for (Uri predicateToRemove : predicatesToRemove) {
			// Only statements whose subject is Uri.EMPTY are removed; the same predicates on other
			// subjects stay.
			ModelUtils.removeStatements(updatedComparisonModel,
					Uri.EMPTY.asResource(),
					predicateToRemove.asProperty());
		}
		for (Statement stmt : statementsToAdd) {
			updatedComparisonModel.add(stmt);
		}
		setComparisonModel(updatedComparisonModel);
	}

	void setComparisonModel(Model theModel) {
		comparisonModel = theModel;
	}

	synchronized Model getComparisonModel() {
		return comparisonModel;
	}

	public synchronized boolean hasChangesSinceComparisonModel() {
		if (comparisonModel == null)
			throw new IllegalStateException("no comparison model has been set");
		ModelComparison comparison = new ModelComparison(getModel(),
				getComparisonModel(),
				new ArrayList<>(),
				Uri.EMPTY_SET);
		return !comparison.isEmpty();
	}

	public String getIdentifier() throws ProductDefinitionException {
		Literal identifier = getObjectLiteral(RdfConstants.DCTERMS_IDENTIFIER, false);
		return identifier == null ? null : identifier.getString();
	}

	/**
	 * Set the identifier (dcterms:identifier value). This replaces any existing identifier.
	 *
	 * @param identifier the new identifier
	 */
	protected void setIdentifier(String identifier) {
		// Removing first keeps at most one identifier value.
		removeStatements(RdfConstants.DCTERMS_IDENTIFIER);
		addStatementForObjectLiteral(RdfConstants.DCTERMS_IDENTIFIER, identifier);
	}

	public boolean isMutable() throws ProductDefinitionException {
		Literal isMutable = getObjectLiteral(RdfConstants.OSLC_CONFIG_MUTABLE, false);
		// A missing mutable flag means the resource is mutable.
		return isMutable == null ? true : isMutable.getBoolean();
	}

	public boolean isImmutable() throws ProductDefinitionException {
		return !isMutable();
	}

	protected void setImmutable(boolean immutable) {
		removeStatements(RdfConstants.OSLC_CONFIG_MUTABLE);
		// Stored as the mutable flag, so true here writes false.
		addStatementForObjectTypedLiteral(RdfConstants.OSLC_CONFIG_MUTABLE, !immutable);
	}

	public Map<String, Object> getCachedDisplayOnlyProperties() {
		// A read-only view, so later setDisplayOnlyProperty calls show through it.
		return Collections.unmodifiableMap(cachedDisplayOnlyProperties);
	}

	void setDisplayOnlyProperty(String name,
								Object property) {
		cachedDisplayOnlyProperties.put(name, property);
	}

	ResourceSummary getResourceSummary() throws ProductDefinitionException {
		// Throws IllegalStateException if there is no frontside URI and no resource name for
		// create.
		ResourceSummaryImpl summary = new ResourceSummaryImpl(this.getFrontsideUriForExistingOrNewResource());
		summary.setExists(this.resourceExists());
		summary.setTitle(getTitleString());
		if (this.getCreated() == null)
			throw new IllegalStateException("ResourceModel " + this.toString() + " has missing creation date");
		summary.setCreationDate(this.getCreated());
		summary.setCreatedBy(this.getCreator());
		return summary;
	}

	/**
	 * Determine whether auditing is enabled for this resource.
	 *
	 * @return true if auditing has not been disabled for this resource and the resource is {@link Auditable}.
	 */
	public boolean isAuditEnabled() {
		// Both conditions are needed. Disabling has no counterpart here to turn auditing back on.
		if (auditEnabled && this instanceof Auditable)
			return true;
		return false;
	}

	void disableAudit() {
		auditEnabled = false;
	}

	/**
	 * Determine whether TRS is enabled for this resource.
	 *
	 * @return true if TRS has not been disabled for this resource and the resource is an {@link IPublicModel}.
	 */
	public boolean isTrsEnabled() {
		if (trsEnabled && this instanceof IPublicModel)
			return true;
		return false;
	}

	void disableTrs() {
		trsEnabled = false;
	}

	boolean isChangeResourceRequired() {
		// A change resource is needed if either auditing or TRS applies.
		if (isAuditEnabled() || isTrsEnabled())
			return true;
		return false;
	}

	/**
	 * Moves a creator stored under the deprecated extension creator property to dcterms:creator,
	 * keeping an existing dcterms:creator, and makes the creator a contributor. This returns true
	 * only when the model was changed.
	 */
	@SuppressWarnings("deprecation")
	boolean upgradeCreatorContributorModifiedFor403() throws ProductDefinitionException {
		Uri extensionCreator = getObjectUri(RdfConstants.PD_EXT_CREATOR, false);
		if (extensionCreator == null) {
			return false;
		}
		removeStatements(RdfConstants.PD_EXT_CREATOR);
		if (getCreator() == null) {
			addStatementForObjectUri(RdfConstants.DCTERMS_CREATOR, extensionCreator);
		}
		if (!getContributors().contains(getCreator())) {
			addStatementForObjectUri(RdfConstants.DCTERMS_CONTRIBUTOR, getCreator());
		}
		return true;
	}

	/**
	 * Return the set of all Jazz User Uris associated with this resource. This includes
	 * the creator, contributors, and any cached display-only properties that implement
	 * {@link JazzUsersAssociation}.
	 *
	 * @returns a set, possibly empty, that contains the user Uri of each Jazz User associated
	 * with this resource.
	 */
	@Override
	public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {
		Set<Uri> userUris = new HashSet<Uri>();
		Uri creator = getCreator();
		if (creator != null)
			userUris.add(creator);
		userUris.addAll(getContributors());
		for (Object associatedObj : cachedDisplayOnlyProperties.values()) {
			if (associatedObj instanceof JazzUsersAssociation)
				userUris.addAll(((JazzUsersAssociation) associatedObj).getAssociatedJazzUsers());
		}
		return userUris;
	}

	/**
	 * This method overrides the same method in {@link AbstractResource} so that
	 * it can automatically generate a new identifier. The identifier is
	 * generated only if the resource did not originate from an import, and only if
	 * the resource does not already have a relm_ identifier.
	 */
	@Override
	protected void setResourceNameForCreate(String resourceName)
			throws ProductDefinitionException {
		super.setResourceNameForCreate(resourceName);
		// The name and derived URIs are set before the identifier is generated.
		setIdentifier();
	}

	/**
	 * Overridden so that once the resource is set to exist, the comparison model
	 * is set if it has not been set already.
	 */
	@Override
	synchronized void setResourceExists(boolean resourceExists) {
		super.setResourceExists(resourceExists);
		// Only fills a missing comparison model, so an existing baseline is not overwritten when
		// existence is set again.
		if (resourceExists && comparisonModel == null)
			setComparisonModel();
	}

	/**
	 * Override from {@link AbstractRdfResource} so that the comparison model
	 * is also included in the snapshot.
	 */
	@Override
	protected synchronized void snapshotState(Object key) {
		super.snapshotState(key);
		if (comparisonModel == null) {
			// A null is stored explicitly so that restoring this key clears the comparison model
			// instead of keeping a newer one.
			snapshotComparisonModel.put(key, null);
		} else {
			snapshotComparisonModel.put(key,
					ModelUtils.copyModel(comparisonModel));
		}
	}

	/**
	 * Override from {@link AbstractRdfResource} so that the comparison model
	 * is also restored from the snapshot.
	 */
	@Override
	protected synchronized void restoreStateFromSnapshot(Object key) {
		// The base call throws if the key was never snapshotted, so the lookup below only runs for
		// known keys.
		super.restoreStateFromSnapshot(key);
		Model model = snapshotComparisonModel.get(key);
		// Copied again so the snapshot stays reusable for later restores.
		comparisonModel = model == null ? null : ModelUtils.copyModel(snapshotComparisonModel.get(key));
	}
	/**
	 * Override from {@link AbstractResource} to remove the snapshot of the comparison model.
	 */
	@Override
	protected void removeSnapshotState(Object key) {
		super.removeSnapshotState(key);
		snapshotComparisonModel.remove(key);
	}
	/**
	 * Override from {@link AbstractResource} so that this resource's comparison
	 * model is set.
	 */
	@Override
	protected void processSuccessfulCreate() {
		setComparisonModel();
	}

	/**
	 * Override from {@link AbstractResource} so that this resource's comparison
	 * model is set.
	 */
	@Override
	protected void processSuccessfulUpdate() {
		setComparisonModel();
	}

	@Override
	protected Model getModelForEntity() throws ProductDefinitionException {
		// Convert a copy of this resource's model to JPI form.
		Model jpiModel = ModelUtils.copyModel(getModel());
		IRdfJPIMappingService mappingService = ProductDefinitionUtils.getRdfJpiMappingService();
		try {
			mappingService.convertRdfModel(jpiModel,
					com.ibm.team.jfs.app.resource.format.IRdfJPIMappingService.MappingDirection.TO_JPI, null, true);
		} catch (TeamRepositoryException e) {
			throw new ProductDefinitionInternalException(e);
		}
		return jpiModel;
	}

	/**
	 * Is this a resource that was imported via a product version import.
	 * @throws ProductDefinitionException
	 */
	public boolean isImported() throws ProductDefinitionException {
		Literal literal = getObjectLiteral(RdfConstants.PD_EXT_IS_IMPORTED, false);
		// Only the string "true", in any letter case, counts; any other value reads as not
		// imported.
		return literal == null ? false : Boolean.valueOf(literal.getString()).booleanValue();
	}

	void setImported(boolean isImported) {
		removeStatements(RdfConstants.PD_EXT_IS_IMPORTED);
		// False is stored by leaving the statement out, not by writing false.
		if (isImported)
			addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_IS_IMPORTED, isImported);
	}

	@Override
	public AbstractPdRdfResource cloneResource() throws ProductDefinitionException {
		AbstractPdRdfResource clonedResource = (AbstractPdRdfResource)super.cloneResource();

		// Ensure the comparison model is set to a copy of usable data.
		clonedResource.setComparisonModel();

		clonedResource.cachedDisplayOnlyProperties.putAll(cachedDisplayOnlyProperties);
		// The snapshot models are shared with this resource. restoreStateFromSnapshot copies them,
		// so a restore in one resource does not hand the other's live model a shared object.
		clonedResource.snapshotComparisonModel.putAll(snapshotComparisonModel);

		return clonedResource;
	}

	/**
	 * Determine whether this resource originated from an import.
	 */
	public boolean isCreatedByImport() {
		return isCreatedByImport;
	}

	/**
	 * Indicate that this resource originated from an import.
	 */
	void setCreatedByImport() {
		isCreatedByImport = true;
	}

	/**
	 * Determine whether this resource originated from an upgrade.
	 */
	public boolean isCreatedByUpgrade() {
		return isCreatedByUpgrade;
	}

	/**
	 * Indicate that this resource originated from an upgrade.
	 */
	void setCreatedByUpgrade() {
		isCreatedByUpgrade = true;
	}
}
