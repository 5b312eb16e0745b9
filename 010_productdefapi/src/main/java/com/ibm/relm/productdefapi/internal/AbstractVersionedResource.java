/*
 * Reads and writes the version data of an RDF-backed resource held in a Jena model: branch name,
 * version id, predecessor URIs, a history-root flag, a concept URI, part URIs and a point
 * descriptor, each through the base class's statement helpers. User properties are any statements
 * on the empty subject whose predicate is outside a reserved set, and they are read back into a
 * map that holds single values bare and several values as a Set. Artifact links are stored as a
 * plain triple, or as a reified statement plus a separate private-baseline triple when the link
 * carries extra data. Removing a link drops private baselines that no remaining link references.
 * Successor URIs live only in an in-memory set and are never written to the model.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for versioned resources. In addition to the base class properties, versioned
 * resources have the following inherent properties:<br>
 * <br>
 * <ul>
 * <li>the branch name</li>
 * <li>a version id</li>
 * <li>a set of predecessor versions (the versions from which this versioned object directly
 * evolved)</li>
 * <li>a flag indicating if that versioned object is the root of its history</li>
 * </ul>
 */
public abstract class AbstractVersionedResource extends AbstractPdRdfIdResource {

	/**
	 * Predicates that user-property calls must not touch: the shared reserved predicates plus the
	 * reification predicates, the title, the artifact-link predicate and the private-baseline
	 * predicate. Setting or getting one of them by name throws RESERVED_PREDICATE, and
	 * getUserProperties skips them, so link and reification triples never appear as user
	 * properties.
	 */
	private static final Set<Uri> IGNORED_PREDICATES_FOR_USER_PROPERTIES = new HashSet<Uri>(RdfConstants.RESERVED_PREDICATES);
	static {
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(RdfConstants.RDF_SUBJECT);
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(RdfConstants.RDF_PREDICATE);
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(RdfConstants.RDF_OBJECT);
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(RdfConstants.DCTERMS_TITLE);
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(ArtifactLink.PREDICATE);
		IGNORED_PREDICATES_FOR_USER_PROPERTIES.add(RdfConstants.PD_EXT_PRIVATE_BASELINE);
	}

	/**
	 * The object's version successors.
	 */
	private final Set<Uri> cachedSuccessorUris;

	/**
	 * @see AbstractPdRdfIdResource#AbstractPdRdfIdResource(Uri, Uri, Uri, String, Model)
	 */
	AbstractVersionedResource(Uri expectedRdfType, Uri predicateToThisResource, Uri counterName,
			String resourceNamePrefix, Model model) {
		super(expectedRdfType, predicateToThisResource, counterName, resourceNamePrefix, model);
		// Successors start empty on every new instance and are filled only by
		// addCachedSuccessorUri, never from the model.
		cachedSuccessorUris = new HashSet<Uri>();
	}

	public String getBranchName() throws ProductDefinitionException {
		return getObjectLiteralString(RdfConstants.PD_EXT_BRANCH_NAME, false);
	}

	/**
	 * Removes any old value before adding the new one, so at most one branch-name statement
	 * remains; a null name is rejected before the model is changed.
	 */
	void setBranchName(String branchName) {
		if (branchName == null) {
			throw new NullPointerException("null name");
		}
		removeStatements(RdfConstants.PD_EXT_BRANCH_NAME);
		addStatementForObjectLiteral(RdfConstants.PD_EXT_BRANCH_NAME, branchName);
	}

	public String getVersionId() throws ProductDefinitionException {
		return getObjectLiteralString(RdfConstants.OSLC_CONFIG_VERSION_ID, false);
	}

	/**
	 * Replaces rather than appends, so a second call leaves only the latest version id.
	 */
	void setVersionId(String id) {
		removeStatements(RdfConstants.OSLC_CONFIG_VERSION_ID);
		addStatementForObjectLiteral(RdfConstants.OSLC_CONFIG_VERSION_ID, id);
	}

	public Set<Uri> getPredecessorUris() throws ProductDefinitionException {
		// Copied into a new HashSet, so the caller gets a duplicate-free set that it may change
		// without touching the model.
		return new HashSet<Uri>(getObjectUris(RdfConstants.PROV_WAS_REVISION_OF, false));
	}

	protected void setPredecessorUris(Collection<? extends Uri> predecessorUris) {
		removeStatements(RdfConstants.PROV_WAS_REVISION_OF);
		for (Uri predecessorUri : predecessorUris) {
			addStatementForObjectUri(RdfConstants.PROV_WAS_REVISION_OF, predecessorUri);
		}
	}

	/**
	 * A missing statement reads as false, which matches setHistoryRoot(false) writing no statement
	 * at all.
	 */
	public boolean isHistoryRoot() throws ProductDefinitionException {
		Literal historyRootLiteral = getObjectLiteral(RdfConstants.PD_EXT_HISTORY_ROOT, false);
		if (historyRootLiteral == null) {
			return false;
		}
		return historyRootLiteral.getBoolean();
	}

	void setHistoryRoot(boolean historyRoot) {
		// This implementation sets the history root to false by omitting the statement.
		removeStatements(RdfConstants.PD_EXT_HISTORY_ROOT);
		// Only true is written, so the model holds either one true literal or nothing.
		if (historyRoot) {
			addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_HISTORY_ROOT, true);
		}
	}

	/* ----- Cached Successors ----- */

	public Set<Uri> getCachedSuccessorUris() {
		// Read-only view of the live set; callers see later add and clear calls but cannot change
		// it themselves.
		return Collections.unmodifiableSet(cachedSuccessorUris);
	}

	void clearCachedSuccessors() {
		cachedSuccessorUris.clear();
	}

	/**
	 * Null is rejected so the set never holds null.
	 */
	void addCachedSuccessorUri(Uri successorUri) {
		if (successorUri == null) {
			throw new NullPointerException("null successor.");
		}
		cachedSuccessorUris.add(successorUri);
	}

	/* ----- User Properties ----- */

	public void setUserProperties(Map<Uri, ?> propertyMap) throws ProductDefinitionException {

		// Validate that there are no reserved predicates in the map.

		for (Uri predicateUri : propertyMap.keySet()) {
			// All keys are checked before anything is removed, so a map with one reserved key
			// throws and leaves the existing user properties unchanged.
			if (IGNORED_PREDICATES_FOR_USER_PROPERTIES.contains(predicateUri)) {
				throw new ProductDefinitionUserException(new PdError(
						ErrorDefinition.RESERVED_PREDICATE, predicateUri.asUriString()));
			}
		}

		// Delete existing user properties.

		removeAllUserproperties();

		// Store user properties in the map.

		for (Map.Entry<Uri, ?> propertyEntry : propertyMap.entrySet()) {
			Uri predicateUri = propertyEntry.getKey();
			Object propertyValueObject = propertyEntry.getValue();
			// A Collection value becomes one statement per element, so {p: [a, b]} yields two
			// triples with predicate p; any other value becomes a single triple.
			if (propertyValueObject instanceof Collection) {
				for (Object propertyValue : (Collection<?>) propertyValueObject) {
					addStatement(Uri.EMPTY, predicateUri.asProperty(), ModelUtils
							.getRDFNodeForObject(propertyValue));
				}
			}
			else {
				addStatement(Uri.EMPTY, predicateUri.asProperty(), ModelUtils
						.getRDFNodeForObject(propertyValueObject));
			}
		}
	}

	/**
	 * Predicates come from getUserProperties, so reserved predicates are never removed here, and
	 * predicates whose only objects are blank nodes are skipped because that map leaves them out.
	 */
	public void removeAllUserproperties() throws ProductDefinitionException {
		Map<Uri, Object> existingPropertyMap = getUserProperties();
		for (Uri existingPredicateUri : existingPropertyMap.keySet()) {
			removeStatements(existingPredicateUri);
		}
	}

	public void removeUserProperty(Uri predicateUri) throws ProductDefinitionException {
		Map<Uri, Object> existingPropertyMap = getUserProperties();
		Set<Uri> predicateUris = existingPropertyMap.keySet();
		// Acts only when the predicate currently has a non-blank value on the empty subject;
		// otherwise the call changes nothing.
		if (predicateUris.contains(predicateUri)) {
			removeStatements(predicateUri);
		}
	}

	@SuppressWarnings("unchecked")
	public void setUserProperty(Uri predicateUri, Object propertyValue) throws ProductDefinitionException {

		// Checked before removeUserProperty runs, so a reserved predicate leaves the model
		// untouched.
		if (IGNORED_PREDICATES_FOR_USER_PROPERTIES.contains(predicateUri)) {
			throw new ProductDefinitionUserException(new PdError(ErrorDefinition.RESERVED_PREDICATE,
					predicateUri.asUriString()));
		}

		// Delete the current property, if any.

		removeUserProperty(predicateUri);

		// Store the property.

		if (propertyValue instanceof Collection) {
			Collection<Object> multivaluedObject = (Collection<Object>) propertyValue;
			for (Object value : multivaluedObject) {
				addStatement(Uri.EMPTY, predicateUri.asProperty(), ModelUtils.getRDFNodeForObject(value));
			}
		}
		else {
			addStatement(Uri.EMPTY, predicateUri.asProperty(), ModelUtils.getRDFNodeForObject(propertyValue));
		}
	}

	public Object getUserProperty(Uri predicateUri) throws ProductDefinitionException {

		if (IGNORED_PREDICATES_FOR_USER_PROPERTIES.contains(predicateUri)) {
			throw new ProductDefinitionUserException(new PdError(ErrorDefinition.RESERVED_PREDICATE,
					predicateUri.asUriString()));
		}

		// Returns a single converted node, or null when there is none; unlike getUserProperties it
		// does not gather several values into a Set.
		RDFNode propertyValueNode = getObjectForSubjectAndPredicate(Uri.EMPTY.asResource(), predicateUri
				.asProperty(), false);
		return (propertyValueNode == null ? null : ModelUtils.getObjectFromRDFNode(propertyValueNode));
	}

	public Map<Uri, Object> getUserProperties() {
		return getUserProperties(getModel());
	}

	/**
	 * Static so it can read user properties from any model, not only the one owned by an instance.
	 */
	public static Map<Uri, Object> getUserProperties(Model model) {
		Map<Uri, Object> propertyMap = new HashMap<Uri, Object>();
		// Takes every statement whose subject is the empty URI, whatever its predicate or object.
		Collection<Statement> statements = ModelUtils
				.getStatements(model, Uri.EMPTY.asResource(), null, null);
		for (Statement statement : statements) {
			Uri predicate = new Uri(statement.getPredicate().getURI());

			// Ignore reserved predicates.

			if (IGNORED_PREDICATES_FOR_USER_PROPERTIES.contains(predicate)) {
				continue;
			}

			// Handle the object according to its type.

			RDFNode objectNode = statement.getObject();
			// Blank-node objects carry no user value here and are skipped entirely.
			if (objectNode.isAnon()) {
				// Do nothing.
			}
			else {
				Object newValue = ModelUtils.getObjectFromRDFNode(objectNode);
				Object cachedValue = propertyMap.get(predicate);
				// The first value is stored bare, and a second value turns the entry into a Set;
				// for example "a" then "b" gives {"a","b"}, and a later "c" gives {"a","b","c"}.
				// Equal values collapse inside the Set.
				if (cachedValue == null) {
					propertyMap.put(predicate, newValue);
				}
				else {
					if (cachedValue instanceof Set<?>) {
						@SuppressWarnings("unchecked")
						Set<Object> multivaluedObject = (Set<Object>) cachedValue;
						multivaluedObject.add(newValue);
					}
					else {
						Set<Object> multivaluedObject = new HashSet<Object>();
						multivaluedObject.add(cachedValue);
						multivaluedObject.add(newValue);
						propertyMap.put(predicate, multivaluedObject);
					}
				}
			}
		}
		// Callers cannot add or remove entries; a single-valued predicate maps to a bare object
		// and a multi-valued one maps to a Set.
		return Collections.unmodifiableMap(propertyMap);
	}

	/* ----- Artifact Links ----- */

	public Set<ArtifactLink> getArtifactLinks() throws ProductDefinitionException {
		try {
			// The frontside URI is used when the resource exists and Uri.EMPTY otherwise; the
			// static method passes this URI on only for error messages.
			return getArtifactLinks(getModel(), resourceExists() ? getFrontsideUri()
					: Uri.EMPTY);
		}
		catch (ProductDefinitionException exception) {
			// Logs before rethrowing so the caller still receives the same exception.
			exception.log();
			throw exception;
		}
	}

	static Set<ArtifactLink> getArtifactLinks(Model model, Uri resourceUri)
			throws ProductDefinitionException {
		try {
			// Get each of the artifact link statements from the model.

			Set<ArtifactLink> artifactLinks = new HashSet<ArtifactLink>();
			// Each object URI of the link predicate becomes one ArtifactLink, built with its
			// reified data when there is any.
			List<Uri> artifactUris = ModelUtils.getUrisForPredicate(model, ArtifactLink.PREDICATE
					.asProperty(), false);
			for (Uri artifactUri : artifactUris) {
				artifactLinks.add(getArtifactLink(model, resourceUri, artifactUri));
			}
			return artifactLinks;
		}
		catch (ModelUtils.BadStatementException exception) {
			// A malformed statement is reported as an internal error that pairs a generic
			// invalid-content error with the statement-specific error for resourceUri.
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(
					ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(resourceUri
					.asUriString())));
		}
	}

	/**
	 * linkParentResourceUri is used only in error messages; the reified data is looked up for the
	 * triple (empty subject, link predicate, artifactUri) and keyed by predicate.
	 */
	private static ArtifactLink getArtifactLink(Model model, Uri linkParentResourceUri,
			Uri artifactUri) throws ProductDefinitionException {

		// Get the reified link info.

		Map<Uri, RDFNode> reifiedData = ModelUtils.getReifiedDataForStatementWithObject(model,
				Uri.EMPTY, ArtifactLink.PREDICATE, artifactUri.asResource());
		// The link predicate is passed as the subject argument of getXmlLiteral, where it only
		// fills the error text.
		XmlLiteral title = getXmlLiteral(ArtifactLink.PREDICATE, RdfConstants.DCTERMS_TITLE,
				reifiedData, linkParentResourceUri);
		XmlLiteral description = getXmlLiteral(ArtifactLink.PREDICATE, RdfConstants.DCTERMS_DESCRIPTION,
				reifiedData, linkParentResourceUri);

		// Get the artifact concept URI, if any.

		Uri artifactConceptUri = null;
		// A concept value that is not a URI resource throws, whereas a malformed private baseline
		// below is silently ignored.
		RDFNode conceptNode = reifiedData.get(RdfConstants.DCTERMS_IS_VERSION_OF);
		if (conceptNode != null) {
			if (!conceptNode.isURIResource()) {
				throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE, Arrays.asList(linkParentResourceUri.asUriString(), artifactUri.asUriString(), RdfConstants.RDF_OBJECT.asUriString()))));
			}
			artifactConceptUri = new Uri(conceptNode.asResource());
		}

		ArtifactLink link = new ArtifactLink(artifactUri, title, description, artifactConceptUri);

		// Get the reification private baseline and public status.

		RDFNode privateBaselineNode = reifiedData.get(RdfConstants.PD_EXT_PRIVATE_BASELINE);
		// Only a URI-resource baseline is taken; any other node leaves the link without a private
		// baseline.
		if (privateBaselineNode != null && privateBaselineNode.isURIResource()) {
			link.setPrivateBaseline(new Uri(privateBaselineNode.asResource().getURI()));
		}

		RDFNode isPublicNode = reifiedData.get(RdfConstants.PD_EXT_TRS_EXPOSED);
		// The public flag is set only when a literal is present; otherwise the ArtifactLink keeps
		// whatever value its constructor gives it.
		if (isPublicNode != null && isPublicNode.isLiteral()) {
			boolean isPublic = isPublicNode.asLiteral().getBoolean();
			link.setReifiedDataPublic(isPublic);
		}

		return link;
	}

	private static XmlLiteral getXmlLiteral(Uri subject, Uri predicate, Map<Uri, RDFNode> reifiedData, Uri resourceUri)
			throws ProductDefinitionException {
		// A missing key returns null; a present value must be a literal whose datatype is
		// XMLLiteral or absent.
		if (reifiedData.containsKey(predicate)) {
			RDFNode objectNode = reifiedData.get(predicate);
			if (!objectNode.isLiteral()) {
				    throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE, Arrays.asList(resourceUri.asUriString(), subject.asUriString(), RdfConstants.RDF_OBJECT.asUriString()))));
			}
			Literal objectLiteral = objectNode.asLiteral();
			String datatypeUri = objectLiteral.getDatatypeURI();
			String requiredDatatypeUri = XMLLiteralType.theXMLLiteralType.getURI();
			// A null datatype passes this check, so an untyped literal is accepted as well.
			if (datatypeUri != null && !requiredDatatypeUri.equals(datatypeUri)) {
				    throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), new PdError(ErrorDefinition.RESOURCE_STATEMENT_OBJECT_LITERAL_INCORRECT_DATATYPE, Arrays.asList(resourceUri.asUriString(), subject.asUriString(), predicate.asUriString(), datatypeUri, requiredDatatypeUri))));
			}
			return new XmlLiteral(objectLiteral);
		}
		return null;
	}

	public void addArtifactLinks(Collection<ArtifactLink> artifactLinks) throws ProductDefinitionException {
		for (ArtifactLink artifactLink : artifactLinks) {
			addArtifactLink(artifactLink);
		}
	}

	/**
	 * Removing by artifact URI first gives replace semantics: adding a link for an artifact
	 * already linked swaps its data instead of adding a second triple, and also prunes baselines
	 * that became unreferenced.
	 */
	public void addArtifactLink(ArtifactLink link) throws ProductDefinitionException {

		// Delete any existing statements for the artifact link's URI.

		removeArtifactLinkByUri(link.getArtifactUri());

		// Add the artifact link.

		addArtifactLink(getModel(), link);
	}

	/**
	 * Static version that writes straight into the given model, with no existing-link removal and
	 * no exception logging.
	 */
	static void addArtifactLink(Model linkParentModel, ArtifactLink link) {
		if (linkParentModel == null) {
			throw new NullPointerException("null model");
		}
		if (link == null) {
			throw new NullPointerException("null link");
		}

		// Get the reification data.

		Map<Uri, RDFNode> reifiedData = getLinkReifiedData(link);

		// If no reified data, use a regular RDF statement,
		// otherwise use a reified statement (RDF 1.0 statement).

		if (reifiedData.isEmpty()) {
			linkParentModel.add(Uri.EMPTY.asResource(), ArtifactLink.PREDICATE.asProperty(), link
					.getArtifactUri().asResource());
		}
		else {
			ModelUtils.addStatementForObjectUriWithReification(linkParentModel, Uri.EMPTY,
					ArtifactLink.PREDICATE, link.getArtifactUri(), reifiedData);
			Uri privateBaseline = link.getPrivateBaseline();
			if (privateBaseline != null) {
				linkParentModel.add(Uri.EMPTY.asResource(), RdfConstants.PD_EXT_PRIVATE_BASELINE
						.asProperty(), privateBaseline.asResource());
			}
		}
	}

	/**
	 * Collects title, description, concept URI and private baseline under their predicates,
	 * skipping null ones.
	 */
	private static Map<Uri, RDFNode> getLinkReifiedData(ArtifactLink link) {
		Map<Uri, RDFNode> reifiedData = new HashMap<Uri, RDFNode>();
		if (link.getTitle() != null) {
			reifiedData.put(RdfConstants.DCTERMS_TITLE, link.getTitle().getLiteral());
		}
		if (link.getDescription() != null) {
			reifiedData.put(RdfConstants.DCTERMS_DESCRIPTION, link.getDescription().getLiteral());
		}
		if (link.getArtifactConceptUri() != null) {
			reifiedData.put(RdfConstants.DCTERMS_IS_VERSION_OF, link.getArtifactConceptUri().asResource());
		}
		Uri privateBaseline = link.getPrivateBaseline();
		if (privateBaseline != null) {
			reifiedData.put(RdfConstants.PD_EXT_PRIVATE_BASELINE, privateBaseline.asResource());
		}
		// The exposed flag is added only when some other data exists, so a link with no title,
		// description, concept or baseline stays a plain triple whatever its public flag.
		if (!reifiedData.isEmpty()) {
			reifiedData.put(RdfConstants.PD_EXT_TRS_EXPOSED, ResourceFactory.createTypedLiteral(Boolean.valueOf(link
					.isReifiedDataPublic())));
		}
		return reifiedData;
	}

	public void removeArtifactLink(ArtifactLink link) throws ProductDefinitionException {
		if (link == null) {
			throw new NullPointerException("null link");
		}
		// Removal goes by artifact URI alone; other fields of the given link are not compared.
		removeArtifactLinkByUri(link.getArtifactUri());
	}

	public void removeArtifactLinks(Collection<ArtifactLink> links) throws ProductDefinitionException {
		for (ArtifactLink link : links) {
			removeArtifactLink(link);
		}
	}

	/**
	 * After the link and its reification go, the baselines still referenced by the remaining links
	 * are collected, and only unreferenced baseline triples are deleted. For example, if links A
	 * and B share baseline X, removing A keeps X and removing B afterwards deletes it.
	 */
	public void removeArtifactLinkByUri(Uri linkUri) throws ProductDefinitionException {
		if (linkUri == null) {
			throw new NullPointerException("null linkUri");
		}

		try {
			// Remove the statement and its reification statements for the object (artifact Uri)
			// specified.

			removeStatementForPredicateAndObjectWithReification(ArtifactLink.PREDICATE, linkUri);

			// Determine if any private baselines are still being referenced by the artifact links.

			Set<Uri> privateBaselinesReferencedByLinks = new HashSet<Uri>();
			// Reads the links again after the removal, so the removed link no longer counts as a
			// reference.
			for (ArtifactLink link : getArtifactLinks()) {
				Uri privateBaseline = link.getPrivateBaseline();
				if (privateBaseline != null) {
					privateBaselinesReferencedByLinks.add(privateBaseline);
				}
			}

			// Determine if there are any private baselines that are no longer being referenced
			// and, if so, remove them.

			Set<Uri> allPrivateBaselines = new HashSet<Uri>(getObjectUris(
					RdfConstants.PD_EXT_PRIVATE_BASELINE, false));
			allPrivateBaselines.removeAll(privateBaselinesReferencedByLinks);
			for (Uri privateBaseline : allPrivateBaselines) {
				removeStatementForPredicateAndObject(RdfConstants.PD_EXT_PRIVATE_BASELINE,
						privateBaseline);
			}
		}
		catch (ProductDefinitionException exception) {
			exception.log();
			throw exception;
		}
	}

	public void removeArtifactLinksByUri(Collection<Uri> linkUris) throws ProductDefinitionException {
		for (Uri linkUri : linkUris) {
			removeArtifactLinkByUri(linkUri);
		}
	}

	/**
	 * With every link gone no baseline can still be referenced, so all baseline triples are
	 * dropped without the per-link check.
	 */
	public void removeAllArtifactLinks() throws ProductDefinitionException {
		try {
			Collection<Uri> linkUris = getObjectUris(ArtifactLink.PREDICATE, false);
			for (Uri linkUri : linkUris) {
				removeStatementForPredicateAndObjectWithReification(ArtifactLink.PREDICATE, linkUri);
			}
			removeStatements(RdfConstants.PD_EXT_PRIVATE_BASELINE);
		}
		catch (ProductDefinitionException exception) {
			exception.log();
			throw exception;
		}
	}

	/**
	 * Clears first and adds second, so the result holds exactly the given links even where they
	 * overlap with the old ones.
	 */
	public void setArtifactLinks(Collection<ArtifactLink> links) throws ProductDefinitionException {
		removeAllArtifactLinks();
		addArtifactLinks(links);
	}

	/* ----- DisplayOnlyProperties ----- */

	public String getBranchNameForClient() throws ProductDefinitionException {
		// Depends on a display-only property under "branchDimensionEnumerationValuePairMap" having
		// been cached beforehand.
		VvcDimensionEnumerationValuePairMap vvcDimensionEnumerationValuePairMap = (VvcDimensionEnumerationValuePairMap) getCachedDisplayOnlyProperties()
				.get("branchDimensionEnumerationValuePairMap");
		return vvcDimensionEnumerationValuePairMap.getBranchNameForClient();
	}

	/* ----- Relationships ----- */

	public Uri getConceptUri() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.DCTERMS_IS_VERSION_OF, true);
	}

	/**
	 * Replaces any earlier concept URI, leaving one statement.
	 */
	void setConceptUri(Uri conceptUri) {
		removeStatements(RdfConstants.DCTERMS_IS_VERSION_OF);
		addStatementForObjectUri(RdfConstants.DCTERMS_IS_VERSION_OF, conceptUri);
	}

	public Set<Uri> getPartUris() throws ProductDefinitionException {
		// Copied into a new set, so duplicate part URIs collapse.
		Collection<Uri> partUrisCollection = getObjectUris(RdfConstants.DCTERMS_HAS_PART, false);
		return new HashSet<Uri>(partUrisCollection);
	}

	/**
	 * Adds without removing earlier part statements, so parts build up across calls.
	 */
	void addPartUri(Uri partUri) {
		addStatementForObjectUri(RdfConstants.DCTERMS_HAS_PART, partUri);
	}

	void addPartUris(Collection<Uri> partUris) {
		for (Uri partUri : partUris) {
			addPartUri(partUri);
		}
	}

	void removePartUri(Uri partUri) {
		removeStatementForPredicateAndObject(RdfConstants.DCTERMS_HAS_PART, partUri);
	}

	void removePartUris(Collection<Uri> partUris) {
		for (Uri partUri : partUris) {
			removePartUri(partUri);
		}
	}

	void removeAllPartUris() {
		removeStatements(RdfConstants.DCTERMS_HAS_PART);
	}

	/**
	 * Builds an unsaved PartResource for each current part and returns a map from each old part
	 * URI to its new part's frontside URI. The new parts receive IDs in one batch and are
	 * registered as create requests in the cache; the model of this resource is not changed.
	 */
	Map<Uri, Uri> copyPartsUsingRequestCache(ResourceRequestCache resourceRequestCache, Uri versionedObjectOwnerUri)
			throws ProductDefinitionException {

		// Create a new empty part resource for each existing part.

		Map<Uri, InternalPartResource> newPartForExistingUri = new HashMap<Uri, InternalPartResource>();
		for (Uri partUri : getPartUris()) {

			// The existing part is loaded through the request cache, so repeated lookups of the
			// same URI can be served from the cache.
			InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri,
					PartResource.class);
			InternalPartResource newPart = new PartResource();
			newPart.setCreated();
			newPart.setCreatorIfNotAlreadySet();
			newPart.setEquivalenceId(part.getEquivalenceId());
			newPart.setTitle(part.getTitle());
			// Owner, creation and checkout state come from the arguments and the new part itself;
			// only equivalence id, title and the configuration or item link are copied from the
			// old part.
			newPart.setOwnerUri(versionedObjectOwnerUri); // Overwrite the existing ownerUri.
			newPart.setIsForCheckOut();

			Uri configurationUri = part.getConfigurationUri();
			// The configuration URI is preferred; the item URI is copied only when there is no
			// configuration, so a new part gets one of the two, not both.
			if (configurationUri != null) {
				newPart.setConfigurationUri(configurationUri);
			}
			else {
				newPart.setItemUri(part.getItemUri());
			}

			newPartForExistingUri.put(partUri, newPart);
		}

		// Allocate URIs for the new parts.

		if (!newPartForExistingUri.isEmpty()) {
			// IDs are allocated for all new parts in one call, and this is skipped when the
			// resource has no parts; the new parts' frontside URIs are read only after this step.
			CounterResource.allocateIdsForResources(newPartForExistingUri.values());
		}

		// Register the new parts.

		Map<Uri, Uri> newPartUriForExistingUri = new HashMap<Uri, Uri>();
		Set<Map.Entry<Uri, InternalPartResource>> entrySet = newPartForExistingUri.entrySet();
		for (Map.Entry<Uri, InternalPartResource> entry : entrySet) {

			InternalPartResource part = entry.getValue();
			resourceRequestCache.addCreateRequest(part);
			newPartUriForExistingUri.put(entry.getKey(), part.getFrontsideUri());
		}

		return newPartUriForExistingUri;
	}

	Uri getVvcForeignConfigurationUri() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.VVC_FOREIGN_CONFIGURATION, false);
	}

	/**
	 * Passing null clears the foreign configuration and leaves no statement.
	 */
	void setVvcForeignConfigurationUri(Uri vvcForeignConfigurationUri) {
		removeStatements(RdfConstants.VVC_FOREIGN_CONFIGURATION);
		if (vvcForeignConfigurationUri != null) {
			addStatementForObjectUri(RdfConstants.VVC_FOREIGN_CONFIGURATION, vvcForeignConfigurationUri);
		}
	}

	/**
	 * Scans every rdf:subject statement in the given model; for each blank-node reification it
	 * either keeps the node and strips its exposed marker, or marks the whole node for deletion.
	 * Marked nodes are deleted in a second pass, after the scan has finished.
	 */
	void removeNonTrsExposedReifiedStatements(Model model) throws ProductDefinitionException {
		try {
			Set<Resource> reifiedStatementSubjects = new HashSet<Resource>();
			Collection<Statement> reifiedStatementSubjectStatements = ModelUtils.getStatements(
					model, null, RdfConstants.RDF_SUBJECT.asProperty(), null);
			for (Statement reifiedStatementSubjectStatement : reifiedStatementSubjectStatements) {
				Resource statmentResourceSubject = reifiedStatementSubjectStatement.getSubject();
				// Reification nodes with a URI subject are left alone; only blank nodes are
				// examined.
				if (statmentResourceSubject.isAnon()) {
					Literal isExposedLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model,
							statmentResourceSubject, RdfConstants.PD_EXT_TRS_EXPOSED.asProperty(), false);
					// Only an explicit true keeps the node; false, a missing literal or a null
					// result all lead to deletion.
					if (isExposedLiteral != null && isExposedLiteral.getBoolean() == true) {
						// is exposed, keep the reified statement and drop only the exposed marker
						ModelUtils.removeStatements(model, statmentResourceSubject,
								RdfConstants.PD_EXT_TRS_EXPOSED.asProperty());
					}
					else {
						// is not exposed (false or null) mark the reified statement we found to be
						// removed
						reifiedStatementSubjects.add(statmentResourceSubject);
					}
				}
			}
			// remove all marked reified statements
			for (Resource reifiedStatementSubject : reifiedStatementSubjects) {
				// Deletes every statement whose subject is the marked node, which removes the
				// whole reification including its data triples.
				ModelUtils.removeStatements(model, reifiedStatementSubject, null);
			}
		}
		catch (ModelUtils.BadStatementException exception) {
			// product definition service statements validation failed
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/* ------ PointDescriptor property ---------- */

	/**
	 * <p>
	 * Gets the pointDescriptor of the versioned resource.
	 * </p>
	 * 
	 * @return the point descriptor of the versioned resource.
	 * @throws ProductDefinitionException if it failed to get pointDescriptor
	 *         from the versioned resource.
	 */
	public PointDescriptor getPointDescriptor() throws ProductDefinitionException {
		// The descriptor is read from the empty subject of this resource.
		return new PointDescriptor(this, Uri.EMPTY.asResource());
	}

	/**
	 * <p>
	 * Set a pointDescriptor.
	 * </p>
	 * 
	 * @param pointDescriptor the pointDescriptor to set.
	 * @throws ProductDefinitionException if the versioned resource cannot write to the model
	 */
	void setPointDescriptor(PointDescriptor pointDescriptor) throws ProductDefinitionException {
		// Always overwrite existing point descriptor
		Resource subject = Uri.EMPTY.asResource();
		// Removing before storing stops the old and new descriptor statements from mixing on the
		// empty subject.
		PointDescriptor.removeFromResource(this, subject);
		pointDescriptor.storeInResource(this, subject);
	}

	@Override
	public String getDisplayName() {
		try {
			// Joins title and version id with a dash, e.g. "Engine" and "3" give "Engine-3"; a
			// null version id yields "Engine-null", and any ProductDefinitionException yields "?".
			return getTitleString()+"-"+getVersionId();
		} catch (ProductDefinitionException e) {
			return "?";
		}
	}
}
