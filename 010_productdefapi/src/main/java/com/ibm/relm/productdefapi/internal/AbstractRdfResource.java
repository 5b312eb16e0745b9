package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * Base class for product definition resources backed by an RDF model. Provides
 * support for managing the RDF model and RDF statements.<br>
 * <br>
 * Subclasses should define a constructor such as:
 * 
 * <pre>
 * protected SubClass(IResourceService&lt;? extends SubClass&gt; resourceService, Model model)
 * {
 *     super(resourceService, RdfConstants.RESOURCETYPE_SUBCLASS, model);
 * }
 * </pre>
 */
public class AbstractRdfResource extends AbstractResource {
	/** The RdfConstants RESOURCETYPE_ value for the type of the resource. */
	private final Uri expectedRdfType;

	/**
	 * The model for the resource, in Apache Jena form. Subclasses should generally
	 * use the getters to access structured data within the model without exposing
	 * it to the clients of the subclass.
	 */
	private Model model;

	/**
	 * Copies of the model, keyed by the snapshotKey objects passed to
	 * snapshotState().
	 */
	private final Map<Object, Model> snapshotModel;

	/**
	 * Constructor. If no model is passed, an empty default model is used.
	 * 
	 * @param resourceService service that manages this resource
	 * @param expectedRdfType the RdfConstants.RESOURCETYPE_xxx value denoting the
	 *                        expected rdf:type of the resource
	 * @param model           the incoming model, may be null
	 */
	protected AbstractRdfResource(IResourceService<? extends AbstractRdfResource> resourceService, Uri expectedRdfType,
			Model model) {
		super(resourceService);
		// The default model is created first so the field is never null, even when the caller
		// passes no model.
		this.model = ModelFactory.createDefaultModel();
		this.snapshotModel = new HashMap<Object, Model>();

		// expectedRdfType is mandatory. A null value throws NullPointerException before any model
		// is kept.
		if (expectedRdfType == null) {
			throw new NullPointerException("null expectedRdfType"); //$NON-NLS-1$
		}
		this.expectedRdfType = expectedRdfType;
		if (model != null) {
			this.model = model;
		}
	}

	Uri getExpectedRdfType() {
		return this.expectedRdfType;
	}

	/**
	 * Returns an HTTP entity used to store this resource.
	 */
	@Override
	HttpEntity getHttpEntity() throws ProductDefinitionException {
		HttpEntity entity;
		// This step changes the resource's own model, not a copy. After a call, this.model holds
		// NFC-normalised literals and has lost any statements in reserved-for-Jena namespaces,
		// even if building the entity fails later.
		try {
			// Make sure all string literals that go to the server are NFC-normalized
			ModelUtils.nfcNormalizeLiterals(this.model);

			// Remove any statements with reserved-for-Jena namespaces
			ModelUtils.removeReservedForJenaNamespaces(model);

			// The cleanup above acts on this.model only. A subclass whose getModelForEntity()
			// returns a different model gets no normalisation or namespace removal on that model
			// from this method. An IOException from building the entity is rethrown as an internal
			// exception.
			entity = new RdfJsonEntity(getModelForEntity(), "", "application/rdf+xml", null); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new ProductDefinitionInternalException(e);
		}
		return entity;
	}

	/**
	 * Return the model to be used to generate the HTTP body of an entity for this
	 * object in getHttpEntity. Normally, this returns the main model for the
	 * resource, which includes any resources embedded in the model. Subclasses that
	 * need to be placed in an entity of their own override this method.
	 * 
	 * @return the model for the entity
	 * @throws ProductDefinitionException
	 */
	protected Model getModelForEntity() throws ProductDefinitionException {
		return this.model;
	}

	/**
	 * Return the RDF model for this resource. For internal access by subclasses and
	 * unit tests only. <b>Don't recklessly insert statements into model returned by
	 * this method!</b>
	 * 
	 * @return the RDF model for the resource
	 */
	protected Model getModel() {
		// This is the live model, not a copy, so changes made through it bypass the automatic
		// prefix handling of the add methods.
		return this.model;
	}

	/**
	 * Set the internal model of this object.
	 * 
	 * @param model the new model
	 */
	void setModel(Model model) {
		// This replaces the live model only. Stored snapshots and anything holding the old model
		// are left as they were.
		this.model = model;
	}

	/**
	 * Returns a list of all the RDF statements that the subclass currently has in
	 * its RDF model. Warning: reified statements are returned in all their gory
	 * detail. You will probably want to group these, e.g. using
	 * getReifiedDataForStatementWithObjectUri()
	 * 
	 * @see #getReifiedDataForPredicateWithObjectUri(Uri, Uri)
	 * 
	 * @return an unmodifiable list of triples
	 */
	protected List<Triple> getTriples() {
		List<Triple> list = new ArrayList<Triple>();
		StmtIterator it = this.model.listStatements();
		while (it.hasNext()) {
			Statement statement = it.nextStatement();
			Triple triple = statement.asTriple();
			list.add(triple);
		}

		// This is a snapshot taken now. Statements added to or removed from the model later are
		// not reflected in the returned list.
		return Collections.unmodifiableList(list);
	}

	/**
	 * Return a copy of the model for this resource.
	 * 
	 * @return a copy of the model
	 */
	public Model getCopyOfModel() {
		// Changes to the returned copy never reach this resource.
		return ModelUtils.copyModel(this.model);
	}

	/**
	 * Return a list of object nodes for a given subjectResource and predicate. This
	 * returns a list in order to support things like multiple dc:creator
	 * statements.
	 * 
	 * @param subjectResource   the subject of the predicate to search for in the
	 *                          model
	 * @param predicateProperty the predicate to search for in the model map
	 * @return the object nodes, or an empty list if the statements are not valid
	 */
	protected List<RDFNode> getObjectsForSubjectAndPredicate(Resource subjectResource, Property predicateProperty) {
		try {
			return ModelUtils.getObjectsForSubjectAndPredicate(this.model, subjectResource, predicateProperty, false);
		} catch (ModelUtils.BadStatementException e) {
			// Unlike the other getters, bad statements give an empty list here instead of an
			// exception. Callers cannot tell "no values" apart from "invalid content".
			return Collections.emptyList();
		}
	}

	/**
	 * Gets an object node details for a given subject (basically, the URI of this
	 * resource) and predicate from the model map.
	 * 
	 * @param subjectResource   the subject for the predicate to search for in the
	 *                          model
	 * @param predicateProperty the predicate to search for in the model map
	 * @param required          if true, then there must be exactly one object found
	 * @return RDF node representing the value of the object
	 * @throws ProductDefinitionException
	 */
	protected RDFNode getObjectForSubjectAndPredicate(Resource subjectResource, Property predicateProperty,
			boolean required) throws ProductDefinitionException {
		try {
			return ModelUtils.getObjectForSubjectAndPredicate(this.model, subjectResource, predicateProperty, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	protected RDFNode getObjectForSubjectAndPredicate(Uri subjectUri, Uri predicateUri, boolean required)
			throws ProductDefinitionException {
		return getObjectForSubjectAndPredicate(subjectUri.asResource(), predicateUri.asProperty(), required);
	}

	/**
	 * Gets literal object details from the model map, for a given predicate. Note:
	 * this is not intended to be used for the retrieval of reified predicates.
	 * 
	 * @param predicate the predicate to search for in the model map
	 * @return List of literals from the object nodes
	 * @throws ProductDefinitionException
	 */
	protected List<Literal> getObjectLiterals(Uri predicate) throws ProductDefinitionException {
		try {
			return ModelUtils.getLiteralsForPredicate(this.model, predicate);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Gets a literal instance for a single-valued predicate.
	 * 
	 * @param predicate the predicate to query
	 * @param required  if true then throw exception if the predicate value is
	 *                  missing
	 * @return the value, or null if it is missing
	 * @throws ProductDefinitionException if required==true and the value is missing
	 */
	protected Literal getObjectLiteral(Uri predicate, boolean required) throws ProductDefinitionException {
		try {
			return ModelUtils.getLiteralForPredicate(this.model, predicate, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Gets a literal string for a single-valued predicate.
	 * 
	 * @param predicate the predicate to query
	 * @param required  if true then throw exception if the predicate value is
	 *                  missing
	 * @return the value, or null if it is missing
	 * @throws ProductDefinitionException if required==true and the value is missing
	 */
	protected String getObjectLiteralString(Uri predicate, boolean required) throws ProductDefinitionException {
		Literal literal = getObjectLiteral(predicate, required);
		return (literal == null ? null : XmlLiteral.getUnescapedString(literal));
	}

	/**
	 * Get the string value of a single-valued literal for a given subject resource
	 * and predicate .
	 * 
	 * @param subjectResource
	 * @param predicate
	 * @param required
	 * @return the value, or null if this is not a required value and it is unset
	 * @throws ProductDefinitionException if the value is required and the value is
	 *                                    unset
	 */
	protected String getObjectLiteralString(Resource subjectResource, Uri predicate, boolean required)
			throws ProductDefinitionException {
		Literal literal = getObjectLiteral(subjectResource, predicate.asProperty(), required);
		return (literal == null ? null : XmlLiteral.getUnescapedString(literal));
	}

	protected String getObjectLiteralString(Uri subjectUri, Uri predicate, boolean required)
			throws ProductDefinitionException {
		return getObjectLiteralString(subjectUri.asResource(), predicate, required);
	}

	/**
	 * Get the string values for a given predicate. This returns a Set of strings,
	 * as it is safe (and may be convenient for the caller) to ignore the order.
	 * 
	 * @param predicate the predicate
	 * @return Set of strings
	 * @throws ProductDefinitionException
	 */
	protected Set<String> getObjectLiteralStrings(Uri predicate) throws ProductDefinitionException {
		Set<String> set = new HashSet<String>();
		for (Literal literal : getObjectLiterals(predicate)) {
			// Values that are equal after unescaping collapse into one entry, so the set can be
			// smaller than the number of statements.
			set.add(XmlLiteral.getUnescapedString(literal));
		}

		return set;
	}

	/**
	 * Gets a literal instance for a single-valued predicate and an explicitly
	 * specified subject.
	 * 
	 * @param subjectUri the subject
	 * @param predicate  the predicate to query
	 * @param required   if true then throw exception if the predicate value is
	 *                   missing
	 * @return the value, or null if it is missing
	 * @throws ProductDefinitionException if required==true and the value is missing
	 */
	protected Literal getObjectLiteral(Uri subjectUri, Uri predicate, boolean required)
			throws ProductDefinitionException {
		if (subjectUri == null) {
			throw new NullPointerException("null subject"); //$NON-NLS-1$
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate"); //$NON-NLS-1$
		}
		try {
			return ModelUtils.getLiteralForSubjectAndPredicate(this.model, subjectUri.asResource(),
					predicate.asProperty(), required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	protected Literal getObjectLiteral(Resource subjectResource, Property predicate, boolean required)
			throws ProductDefinitionException {
		if (subjectResource == null) {
			throw new NullPointerException("null subject"); //$NON-NLS-1$
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate"); //$NON-NLS-1$
		}
		try {
			return ModelUtils.getLiteralForSubjectAndPredicate(this.model, subjectResource, predicate, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	protected Literal getObjectLiteral(Resource subjectResource, Uri predicate, boolean required)
			throws ProductDefinitionException {
		return getObjectLiteral(subjectResource, predicate.asProperty(), required);
	}

	Date getObjectDate(Resource subjectResource, Uri predicate, boolean required) throws ProductDefinitionException {
		Literal literal = getObjectLiteral(subjectResource, predicate.asProperty(), required);

		if (literal == null) {
			return null;
		}

		try {
			return ModelUtils.getDateFromLiteral(literal);
		} catch (ModelUtils.IncorrectDataTypeException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting(), subjectResource, predicate.asProperty())));
		}
	}

	/**
	 * Get the URI values for predicate
	 * 
	 * @param predicate
	 * @param required
	 * @return the URI values
	 * @throws ProductDefinitionException
	 */
	protected List<Uri> getObjectUris(Uri predicate, boolean required) throws ProductDefinitionException {
		try {
			return ModelUtils.getUrisForPredicate(this.model, predicate.asProperty(), required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Return a URI referenced by a particular subjectResource and predicate.
	 * 
	 * @param subjectResource
	 * @param predicate
	 * @param required
	 * @return a URI
	 * @throws ProductDefinitionException
	 */
	protected Uri getObjectUri(Resource subjectResource, Property predicate, boolean required)
			throws ProductDefinitionException {
		try {
			return ModelUtils.getUriForSubjectAndPredicate(this.model, subjectResource, predicate, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	protected Uri getObjectUri(Resource subjectResource, Uri predicate, boolean required)
			throws ProductDefinitionException {
		return getObjectUri(subjectResource, predicate.asProperty(), required);
	}

	protected Uri getObjectUri(Uri uri, Uri predicate, boolean required) throws ProductDefinitionException {
		// A null subject Uri is passed on as a null Resource rather than rejected here, unlike the
		// predicate, which must not be null.
		return getObjectUri(uri == null ? null : uri.asResource(), predicate.asProperty(), required);
	}

	protected List<Uri> getObjectUris(Resource subjectResource, Property predicate, boolean required)
			throws ProductDefinitionException {
		try {
			return ModelUtils.getUrisForSubjectAndPredicate(this.model, subjectResource, predicate, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Return first URI found for a predicate.
	 * 
	 * @param predicate
	 * @param required
	 * @return a URI
	 * @throws ProductDefinitionException
	 */
	protected Uri getObjectUri(Uri predicate, boolean required) throws ProductDefinitionException {
		try {
			return ModelUtils.getUriForPredicate(this.model, predicate, required);
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	/**
	 * Return the resources that are objects of a given subject and predicate.
	 * 
	 * @param subjectResource
	 * @param predicate
	 * @param required
	 * @return the object resources
	 * @throws ProductDefinitionException if an object is not a resource
	 */
	List<Resource> getObjectResources(Resource subjectResource, Uri predicate, boolean required)
			throws ProductDefinitionException {
		try {
			List<RDFNode> objects = ModelUtils.getObjectsForSubjectAndPredicate(getModel(), subjectResource,
					predicate.asProperty(), required);
			List<Resource> returnedResources = new ArrayList<Resource>(objects.size());
			for (RDFNode object : objects) {
				// Blank nodes count as resources here. Only a literal object fails, and it fails
				// on the first one met, so no partial list is returned.
				if (!object.isResource()) {
					throw new ProductDefinitionInternalException(
							Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
									new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE, Arrays.asList(
											getFrontsideUriForErrorReporting(), subjectResource.toString(),
											predicate.asUriString()))));
				}
				returnedResources.add(object.asResource());
			}
			return returnedResources;
		} catch (ModelUtils.BadStatementException e) {
			throw new ProductDefinitionInternalException(
					Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
							e.getError(getFrontsideUriForErrorReporting())));
		}
	}

	List<Resource> getObjectResources(Uri subjectUri, Uri predicate, boolean required)
			throws ProductDefinitionException {
		return getObjectResources(subjectUri.asResource(), predicate, required);
	}

	/**
	 * Add the namespaces of any Qnames to the model for prefixes that are not
	 * already defined
	 */
	protected void addNameSpacesAutomatically(Collection<Uri> uris) {
		for (Uri uri : uris) {
			if (uri instanceof Qname) {
				Qname qname = (Qname) uri;
				String prefix = qname.getNamespace();
				String uri2 = qname.getNamespaceUri();

				/**
				 * This does one of 3 things: 1. adds the missing namespace prefix binding, if it
				 * did not exist already; 2. does nothing if the association is already present
				 * in the model's namespace map; 3. throws an exception if the pairing in the
				 * model's namespace map is not consistent with the given qname.
				 */
				String existingNamespaceUri = this.model.getNsPrefixURI(prefix);
				// When an earlier Qname in the collection gets its prefix bound and a later one
				// conflicts, the earlier binding stays in the model after the exception. Uris that
				// are not Qnames are skipped without any check.
				if (existingNamespaceUri == null) {
					// No conflict
					this.model.setNsPrefix(prefix, uri2);
					continue;
				}
				if (existingNamespaceUri.equals(uri2)) {
					// No conflict, the URI's are identical
					continue;
				}
				// Conflict
				throw new IllegalStateException(
						"Model for resource '" + getFrontsideUriForErrorReporting() + "' already has a namespace \"" //$NON-NLS-1$ //$NON-NLS-2$
								+ prefix + "\" with URI \"" + existingNamespaceUri + " which conflicts with the URI \"" //$NON-NLS-1$ //$NON-NLS-2$
								+ uri2 + " used with Qname " + qname.toString()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Explicitly add a namespace prefix. Well-known namespace prefixes should not
	 * be added this way; they are added automatically when they are needed.
	 * 
	 * @param namespace the namespace prefix to use in patterns like prefix:localname
	 * @param uriPrefix the URI prefix that is the first part of a fully-qualified
	 *                  URI
	 * @throws ProductDefinitionException if the prefix is already defined
	 */
	protected void addNameSpace(String namespace, String uriPrefix) throws ProductDefinitionException {
		// This throws even when the existing mapping equals uriPrefix, so calling it twice with
		// the same pair fails. The conflict check in addNameSpacesAutomatically is unchecked,
		// whereas this one throws a checked exception.
		String existingMapping = this.model.getNsPrefixURI(namespace);
		if (existingMapping != null)
		{
			// The prefix is already defined
			throw new ProductDefinitionInternalException(Arrays.asList(
					new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_USER),
					new PdError(ErrorDefinition.RDF_NAMESPACE_ALREADY_DEFINED, namespace)));
		}
		this.model.setNsPrefix(namespace, uriPrefix);
	}

	/**
	 * Return the namespace prefix map of the model.
	 * 
	 * @return unmodifiable map of prefixes to URIs
	 */
	protected Map<String, String> getNameSpaces() {
		return Collections.unmodifiableMap(this.model.getNsPrefixMap());
	}

	/**
	 * Add an RDF statement to the model in the default domain
	 * 
	 * @param subject   resource
	 * @param predicate property
	 * @param object    RdfNode
	 */
	protected void addStatement(Resource subject, Property predicate, RDFNode object) {
		Statement statement = this.model.createStatement(subject, predicate, object);
		this.model.add(statement);
	}

	protected void addStatement(Uri subject, Property predicate, RDFNode object) {
		Statement statement = this.model.createStatement(subject.asResource(), predicate, object);
		this.model.add(statement);
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param subject   subject
	 * @param predicate predicate
	 * @param object    object
	 */
	protected void addStatementForObjectUri(Uri subject, Uri predicate, Uri object) {
		addNameSpacesAutomatically(Arrays.asList(subject, predicate, object));
		Statement statement = this.model.createStatement(subject.asResource(), predicate.asProperty(),
				object.asResource());
		this.model.add(statement);
	}

	protected void addStatementForObjectUri(Resource subject, Uri predicate, Uri object) {
		// The subject is already a Resource, so only the predicate and object take part in
		// automatic prefix registration.
		addNameSpacesAutomatically(Arrays.asList(predicate, object));
		Statement statement = this.model.createStatement(subject, predicate.asProperty(), object.asResource());
		this.model.add(statement);
	}

	protected void addStatementForObjectUri(Uri subject, Uri predicate, String objectUriAsString) {
		addStatementForObjectUri(subject, predicate, new Uri(objectUriAsString));
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param predicate predicate
	 * @param object    object
	 */
	protected void addStatementForObjectUri(Uri predicate, Uri object) {
		addStatementForObjectUri(Uri.EMPTY, predicate, object);
	}

	/**
	 * Get a map of reification data for the reification statement corresponding to
	 * an object URI.
	 * 
	 * @param predicate predicate
	 * @param object    object
	 * @return map of predicates to objects
	 */
	protected Map<Uri, RDFNode> getReifiedDataForPredicateWithObjectUri(Uri predicate, Uri object) {
		return ModelUtils.getReifiedDataForStatementWithObjectUri(getModel(), Uri.EMPTY, predicate, object);
	}

	/**
	 * Add an RDF object node to the model in the default domain for a given
	 * subjectUri and predicateUri
	 * 
	 * @param subjectUri   subjectUri
	 * @param predicateUri predicateUri
	 * @param objectString object
	 */
	protected void addStatementForObjectLiteral(Uri subjectUri, Uri predicateUri, String objectString) {
		// This creates a plain literal with no datatype and no language tag.
		addStatementForObjectLiteral(subjectUri, predicateUri, ResourceFactory.createPlainLiteral(objectString));
	}

	/**
	 * Add an RDF object node to the model in the default domain for a given
	 * subjectResource and predicate
	 * 
	 * @param subjectResource subjectResource
	 * @param predicateUri    predicateUri
	 * @param objectString    object
	 */
	protected void addStatementForObjectLiteral(Resource subjectResource, Uri predicateUri, String objectString) {
		addStatementForObjectLiteral(subjectResource, predicateUri, ResourceFactory.createPlainLiteral(objectString));
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param subject   subject
	 * @param predicate predicate
	 * @param object    object
	 */
	protected void addStatementForObjectLiteral(Uri subject, Uri predicate, Literal object) {
		addStatementForObjectLiteral(subject.asResource(), predicate, object);
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param subject   subject
	 * @param predicate predicate
	 * @param object    object
	 */
	protected void addStatementForObjectLiteral(Resource subject, Uri predicate, Literal object) {
		addNameSpacesAutomatically(Collections.singleton(predicate));
		Statement statement = this.model.createStatement(subject, predicate.asProperty(), object);
		this.model.add(statement);
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param predicate   predicate
	 * @param objectValue object
	 */
	protected void addStatementForObjectLiteral(Uri predicate, String objectValue) {
		addStatementForObjectLiteral(Uri.EMPTY, predicate, objectValue);
	}

	/**
	 * Add an RDF object node to the model in the default domain
	 * 
	 * @param predicate  predicate
	 * @param xmlLiteral the literal value
	 */
	protected void addStatementForObjectTypedLiteral(Uri predicate, XmlLiteral xmlLiteral)
			throws DatatypeFormatException {
		addStatementForObjectLiteral(Uri.EMPTY, predicate, xmlLiteral.getLiteral());
	}

	/**
	 * Add an RDF typed boolean literal to the model in the default domain
	 * 
	 * @param subjectUri         subjectUri
	 * @param predicateUri       predicateUri
	 * @param objectBooleanValue object
	 */
	protected void addStatementForObjectTypedLiteral(Uri subjectUri, Uri predicateUri, boolean objectBooleanValue) {
		addNameSpacesAutomatically(Arrays.asList(subjectUri, predicateUri));
		// Jena's createLiteralStatement stores the boolean as a typed literal rather than a plain
		// string.
		Statement statement = this.model.createLiteralStatement(subjectUri.asResource(), predicateUri.asProperty(),
				objectBooleanValue);
		this.model.add(statement);
	}

	/**
	 * Add an RDF typed boolean literal to the model in the default domain
	 * 
	 * @param subjectResource    subject
	 * @param predicateUri       predicate
	 * @param objectBooleanValue object
	 */
	protected void addStatementForObjectTypedLiteral(Resource subjectResource, Uri predicateUri,
			boolean objectBooleanValue) {
		addNameSpacesAutomatically(Arrays.asList(predicateUri));
		Statement statement = this.model.createLiteralStatement(subjectResource, predicateUri.asProperty(),
				objectBooleanValue);
		this.model.add(statement);
	}

	/**
	 * Add a typed boolean literal RDF statement to the model in the default domain
	 * 
	 * @param predicate          predicate
	 * @param objectBooleanValue object
	 */
	protected void addStatementForObjectTypedLiteral(Uri predicate, boolean objectBooleanValue) {
		addStatementForObjectTypedLiteral(Uri.EMPTY, predicate, objectBooleanValue);
	}

	/**
	 * Add a typed integer literal RDF statement to the model in the default domain
	 * 
	 * @param subjectUri         subjectUri
	 * @param predicateUri       predicateUri
	 * @param objectIntegerValue int
	 */
	protected void addStatementForObjectTypedLiteral(Uri subjectUri, Uri predicateUri, int objectIntegerValue) {
		addNameSpacesAutomatically(Arrays.asList(subjectUri, predicateUri));
		Statement statement = this.model.createLiteralStatement(subjectUri.asResource(), predicateUri.asProperty(),
				objectIntegerValue);
		this.model.add(statement);
	}

	/**
	 * Add a typed integer literal RDF statement to the model in the default domain
	 * 
	 * @param predicate          predicate
	 * @param objectIntegerValue object
	 */
	protected void addStatementForObjectTypedLiteral(Uri predicate, int objectIntegerValue) {
		addStatementForObjectTypedLiteral(Uri.EMPTY, predicate, objectIntegerValue);
	}

	protected void addStatementForObjectTypedLiteral(Uri predicateUri, BigInteger objectValue) {
		// The literal is built before the namespaces are registered. If registration throws,
		// nothing is added to the model.
		Literal objectLiteral = ModelUtils.createTypedLiteral(objectValue);
		addNameSpacesAutomatically(Arrays.asList(Uri.EMPTY, predicateUri));
		addStatement(Uri.EMPTY, predicateUri.asProperty(), objectLiteral);
	}

	/**
	 * Add a typed date RDF statement to the model in the default domain. A null
	 * date stands for the current date and time.
	 * 
	 * @param resourceUri     resourceUri
	 * @param predicateUri    predicateUri
	 * @param objectDateValue object
	 */
	protected void addStatementForObjectTypedLiteral(Uri resourceUri, Uri predicateUri, Date objectDateValue) {
		addNameSpacesAutomatically(Arrays.asList(resourceUri, predicateUri));
		// A null date stands for "now", taken at the moment this line runs.
		Literal literal = (objectDateValue == null ? ModelUtils.createTypedLiteralForCurrentDateTime()
				: ModelUtils.createTypedLiteralFromDate(objectDateValue));
		Statement statement = this.model.createLiteralStatement(resourceUri.asResource(), predicateUri.asProperty(),
				literal);
		this.model.add(statement);
	}

	protected void addStatementForObjectTypedLiteral(Resource subjectResource, Uri predicateUri, Date objectDateValue) {
		addNameSpacesAutomatically(Arrays.asList(predicateUri));
		Literal literal = (objectDateValue == null ? ModelUtils.createTypedLiteralForCurrentDateTime()
				: ModelUtils.createTypedLiteralFromDate(objectDateValue));
		Statement statement = this.model.createLiteralStatement(subjectResource, predicateUri.asProperty(), literal);
		this.model.add(statement);
	}

	/**
	 * Add a typed date RDF statement to the model in the default domain
	 * 
	 * @param predicate       predicate
	 * @param objectDateValue object
	 */
	protected void addStatementForObjectTypedLiteral(Uri predicate, Date objectDateValue) {
		addStatementForObjectTypedLiteral(Uri.EMPTY, predicate, objectDateValue);
	}

	protected void addStatementForCurrentDateTime(Uri predicate)

	{
		// The cast selects the Date overload, in which null stands for the current date and time.
		addStatementForObjectTypedLiteral(Uri.EMPTY, predicate, (Date) null);
	}

	/**
	 * Creates a blank node with a unique ID but does not enter it in the model.
	 * 
	 * @return the blank node
	 */
	protected Resource createBlankNode() {
		// AnonId.create() gives a fresh id on every call, so two calls never return the same blank
		// node. The node appears in the model only once a statement uses it.
		return this.model.createResource(AnonId.create());
	}

	/**
	 * Remove all statements from this resource's model matching a given subject and
	 * predicate
	 * 
	 * @param subjectResource the subject of statements to remove
	 * @param predicate       the predicate of statements to remove. May be null to
	 *                        match all predicates.
	 */
	protected void removeStatements(Resource subjectResource, Property predicate) {
		List<Statement> statementsToRemove = new ArrayList<Statement>();

		// The matches are collected first and removed afterwards, because changing a Jena model
		// while its StmtIterator is still open is not allowed. A null subject or predicate acts as
		// a wildcard in listStatements.
		StmtIterator it = this.model.listStatements(subjectResource, predicate, (RDFNode) null);
		while (it.hasNext()) {
			statementsToRemove.add(it.nextStatement());
		}
		if (!statementsToRemove.isEmpty()) {
			this.model.remove(statementsToRemove);
		}
	}

	/**
	 * Remove all statements from this resource's model matching a given subject
	 * 
	 * @param subjectResource the subject of statements to remove
	 */
	protected void removeStatements(Resource subjectResource) {
		removeStatements(subjectResource, (Property) null);
	}

	/**
	 * Remove all statements from this resource's model matching a given subject and
	 * predicate
	 * 
	 * @param subjectResource the subject of statements to remove
	 * @param predicate       the predicate of statements to remove
	 */
	protected void removeStatements(Resource subjectResource, Uri predicate) {
		removeStatements(subjectResource, predicate.asProperty());
	}

	protected void removeStatements(Uri subjectUri, Uri predicate) {
		// A null predicate here removes every statement about the subject, not just one property.
		removeStatements(subjectUri.asResource(), predicate == null ? null : predicate.asProperty());
	}

	/**
	 * Remove all statements from this resource's model matching a given predicate
	 * 
	 * @param predicate the predicate of statements to remove
	 */
	protected void removeStatements(Uri predicate) {
		// Passing a null predicate removes every statement whose subject is Uri.EMPTY.
		removeStatements(Uri.EMPTY, predicate);
	}

	protected void removeStatements(Uri subjectUri, Collection<Uri> predicates) {
		for (Uri predicateUri : predicates) {
			removeStatements(subjectUri, predicateUri);
		}
	}

	protected void removeStatementForPredicateAndObject(Uri predicate, Uri objectUri) {
		// Only the one matching triple is removed. Any reification data about it stays in the
		// model; the next method also handles that data.
		model.remove(Uri.EMPTY.asResource(), predicate.asProperty(), objectUri.asResource());
	}

	protected void removeStatementForPredicateAndObjectWithReification(Uri predicate, Uri objectUri)
			throws ProductDefinitionException {
		ModelUtils.removeStatementForObjectUriWithReification(this.model, Uri.EMPTY, predicate, objectUri);
	}

	/**
	 * Remove all statements from this resource's model matching any of the
	 * predicates in the specified list
	 * 
	 * @param predicatesList list of predicates to be removed
	 */
	protected void removeStatements(List<Uri> predicatesList) {
		removeStatements(Uri.EMPTY, predicatesList);
	}

	/**
	 * Add an RDF statement for the predicate-object pair. This method can be used,
	 * for example, to add an embedded referenced resource.
	 * 
	 * @see ModelFactory#createDefaultModel()
	 * @see Model#createResource()
	 * @see #createBlankNode()
	 * 
	 * @param predicate
	 * @param objectNode
	 * @throws ProductDefinitionException
	 */
	protected void addStatementForPredicateAndRdfNode(Uri predicate, RDFNode objectNode)
			throws ProductDefinitionException {
		addStatement(Uri.EMPTY, predicate.asProperty(), objectNode);
	}

	protected void addStatementForPredicateAndUri(Uri predicate, Uri objectUri) throws ProductDefinitionException {
		addStatementForObjectUri(predicate, objectUri);
	}

	/**
	 * Add the RDF data from a Jena model to this resource's model. Statements are
	 * added until one with a reserved predicate is found.
	 * 
	 * @param sourceModel
	 * @throws ProductDefinitionException if a statement uses a reserved predicate
	 */
	protected void addStatementsFromModel(Model sourceModel) throws ProductDefinitionException {

		// This is not atomic. Statements read before one with a reserved predicate stay in this
		// model when the exception is thrown. Because Jena's statement order is unspecified, which
		// ones got in first is not predictable.
		StmtIterator it = sourceModel.listStatements();
		while (it.hasNext()) {
			Statement statement = it.nextStatement();

			Property predicate = statement.getPredicate();
			// Every statement is compared against every entry of RESERVED_PREDICATES, so the cost
			// is statements times reserved predicates.
			for (Uri reservedPredicate : RdfConstants.RESERVED_PREDICATES) {
				if (predicate.equals(reservedPredicate.asProperty())) {
					throw new ProductDefinitionInternalException(
							new PdError(ErrorDefinition.RESERVED_PREDICATE, reservedPredicate.asUriString()));
				}
			}
			// Only statements are copied. The source model's namespace prefixes are not carried
			// over.
			this.model.add(statement);
		}
	}

	Uri getRdfTypeForEmbeddedResourceRelativeUri(Uri uri) throws ProductDefinitionException {
		// rdf:type may be null for an indirectly-embedded resource, i.e. it has no
		// predicate from its parent to itself
		return getObjectUri(uri.asResource(), RdfConstants.RDF_TYPE.asProperty(), false);
	}

	Uri getRdfTypeForEmbeddedResourceAbsoluteUri(Uri uri) throws ProductDefinitionException {
		Uri putativeParentUri = getFrontsideUri();
		// The frontside URI is needed as the base for making the URI relative, so without one this
		// throws IllegalStateException instead of returning null.
		if (putativeParentUri == null) {
			throw new IllegalStateException("Cannot convert to relative URI when frontsideUri is null"); //$NON-NLS-1$
		}

		// When relativeTo() gives null, the result is null without looking in the model.
		Uri relativeUri = uri.relativeTo(putativeParentUri);
		return (relativeUri == null ? null : getRdfTypeForEmbeddedResourceRelativeUri(relativeUri));
	}

	/**
	 * Get the rdf:type value of the resource.
	 * 
	 * @return the rdf:type value
	 * @throws ProductDefinitionException
	 */
	public Uri getRdfType() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.RDF_TYPE, true);
	}

	/**
	 * Get the title of the resource.
	 * 
	 * @return the parsed title
	 * @throws ProductDefinitionException
	 */
	public XmlLiteral getTitle() throws ProductDefinitionException {
		// The title is required, so this throws when the resource has no dcterms:title.
		return new XmlLiteral(getObjectLiteral(RdfConstants.DCTERMS_TITLE, true));
	}

	public String getTitleString() throws ProductDefinitionException {
		// This returns the unescaped string, so XML escaping in the stored literal does not appear
		// in the result.
		return getObjectLiteralString(RdfConstants.DCTERMS_TITLE, true);
	}

	/**
	 * Sets the title of the resource from an XmlLiteral.
	 * 
	 * @param xmlLiteral the title
	 */
	public void setTitle(XmlLiteral xmlLiteral) {
		// Remove existing titles (if any)
		this.removeStatements(RdfConstants.DCTERMS_TITLE);
		// Add the new title
		addStatementForObjectLiteral(Uri.EMPTY, RdfConstants.DCTERMS_TITLE, xmlLiteral.getLiteral());
	}

	/**
	 * Sets the title of the resource from a String. The string must not have been
	 * previously XML-escaped.
	 * 
	 * @param string the title as a plain string
	 */
	public void setTitleString(String string) {
		setTitle(new XmlLiteral(string, false));
	}

	/**
	 * Set the date created to now and set the date last modified to now.
	 */
	protected void setCreated() {
		removeStatements(RdfConstants.DCTERMS_CREATED);
		addStatementForCurrentDateTime(RdfConstants.DCTERMS_CREATED);
		// setModified() takes its own current time, so the modified date can be a little later
		// than the created date rather than equal to it.
		setModified();
	}

	/**
	 * Set the date modified to now. If there are any currently-defined modified
	 * dates, delete them.
	 */
	protected void setModified() {
		removeStatements(RdfConstants.DCTERMS_MODIFIED);
		addStatementForCurrentDateTime(RdfConstants.DCTERMS_MODIFIED);
	}

	/**
	 * If this resource does not already have a creator, then set the creator to the
	 * currently authenticated user. This results in the setting of dcterms:creator
	 * and the adding a contributor to dcterms:contributor.
	 * 
	 * @throws ProductDefinitionException
	 */
	protected void setCreatorIfNotAlreadySet() throws ProductDefinitionException {
		Uri currentAuthenticatedUser = ProductDefinitionUtils.getCurrentUser();
		if (currentAuthenticatedUser != null) {
			// If a creator is already present, this returns before the contributor line as well. A
			// resource created by one user therefore gets no contributor entry here for a later
			// user.
			if (getCreator() != null) {
				// Creator was already set
				return;
			}
			// Model.add ignores a triple that is already present, so repeating these two adds
			// never duplicates the creator or the contributor.
			addStatementForObjectUri(RdfConstants.DCTERMS_CREATOR, currentAuthenticatedUser);

			// Creator is always a contributor
			addStatementForObjectUri(RdfConstants.DCTERMS_CONTRIBUTOR, currentAuthenticatedUser);
		}
	}

	public Uri getCreator() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.DCTERMS_CREATOR, false);
	}

	public Date getCreated() throws ProductDefinitionException {
		return getDate(RdfConstants.DCTERMS_CREATED);
	}

	public Date getModified() throws ProductDefinitionException {
		return getDate(RdfConstants.DCTERMS_MODIFIED);
	}

	private Date getDate(Uri predicate) throws ProductDefinitionException {
		// A missing date gives null. A date that is present but not parseable throws instead.
		Literal dateLiteral = getObjectLiteral(predicate, false);

		if (dateLiteral == null) {
			return null;
		}

		try {
			return ModelUtils.getDateFromLiteral(dateLiteral);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			// The error names Uri.EMPTY as the subject, because getObjectLiteral(predicate, ...)
			// reads the default subject.
			throw new ProductDefinitionInternalException(Arrays.asList(
					new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					exception.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY, predicate)));
		}
	}

	/**
	 * If the currently-authenticated user is not in the list of contributors,
	 * update the contributor list on this object with the currently-authenticated
	 * user. This method does nothing if there is no current user.
	 * 
	 * @throws ProductDefinitionException
	 */
	protected void addContributor() throws ProductDefinitionException {
		Uri currentAuthenticatedUser = ProductDefinitionUtils.getCurrentUser();
		if (currentAuthenticatedUser != null) {
			Set<Uri> contributorSet = getContributors();
			// If there is no current user, nothing changes. Only a user who is not yet among the
			// contributors causes a statement to be added.
			if (!contributorSet.contains(currentAuthenticatedUser)) {
				// We need to add a statement for the new contributor
				addStatementForObjectUri(RdfConstants.DCTERMS_CONTRIBUTOR, currentAuthenticatedUser);
			}
		}
	}

	public Set<Uri> getContributors() throws ProductDefinitionException {
		// This is a new HashSet, so changing it does not touch the model, and duplicate
		// contributor URIs collapse to one.
		return new HashSet<Uri>(getObjectUris(RdfConstants.DCTERMS_CONTRIBUTOR, false));
	}

	/**
	 * Get the PROV_WAS_DERIVED_FROM value.
	 * 
	 * @return the URI, or null if it is not set
	 * @throws ProductDefinitionException
	 */
	public Uri getDerivedFrom() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.PROV_WAS_DERIVED_FROM, false);
	}

	/**
	 * Set PROV_WAS_DERIVED_FROM, replacing any existing value. A null value only
	 * removes the existing value.
	 * 
	 * @param derivedFrom the URI
	 */
	public void setDerivedFrom(Uri derivedFrom) {
		removeStatements(RdfConstants.PROV_WAS_DERIVED_FROM);
		// The old value is removed first, so there is at most one PROV_WAS_DERIVED_FROM statement
		// on the default subject afterwards.
		if (derivedFrom != null) {
			addStatementForObjectUri(RdfConstants.PROV_WAS_DERIVED_FROM, derivedFrom);
		}
	}

	/**
	 * Creates a copy of this resource's model in the given resourceClass.
	 * <p>
	 * This resource's class must be the same as the given class.
	 * </p>
	 * <p>
	 * Removes any statements having subject {@link Uri#EMPTY} whose predicate is
	 * {@link RdfConstants#DCTERMS_IDENTIFIER} or
	 * {@link RdfConstants#PD_EXT_IS_IMPORTED}.
	 * </p>
	 * 
	 * @param resourceClass class of resource to be initialized.
	 * @return a new instance of the resourceClass holding the copied model
	 * @throws ProductDefinitionException
	 */
	@SuppressWarnings("unchecked")
	public <T extends AbstractRdfResource> T copyResource(Class<T> resourceClass) throws ProductDefinitionException {
		// The class must match exactly. Asking for a superclass or a subclass of this resource's
		// class is rejected, even though the cast would succeed.
		if (!resourceClass.equals(this.getClass())) {
			throw new IllegalArgumentException("This resource's class is not " + resourceClass.getName());
		}
		T resource = null;
		// The local variable named model shadows the field from here to the end of the method.
		// Plain "model" means the new copy, and "this.model" means the source being copied. Mixing
		// them up would write into, or strip statements from, this resource instead of the copy.
		Model model = null;
		try {
			// newInstance() needs an accessible no-argument constructor. If there is none, the
			// reflective failure is rethrown as a ProductDefinitionInternalException. Whatever
			// model that constructor set up is replaced on the next line.
			resource = (T) resourceClass.newInstance();
			model = ModelFactory.createDefaultModel();
			// The new resource holds a reference to this model, so the prefixes and statements
			// added below show up in it without another setModel call.
			resource.setModel(model);
		} catch (IllegalAccessException e) {
			throw new ProductDefinitionInternalException(e);
		} catch (InstantiationException e) {
			throw new ProductDefinitionInternalException(e);
		}

		// Prefixes are copied before the statements so the copy serialises with the same prefix
		// bindings as the source.
		Map<String, String> nsPrefixMap = new HashMap<String, String>();
		nsPrefixMap.putAll(this.model.getNsPrefixMap());
		model.setNsPrefixes(nsPrefixMap);
		model.add(this.model);

		// Only statements whose subject is Uri.EMPTY lose these two predicates. Identifier or
		// imported statements on any other subject, such as embedded resources, are copied
		// unchanged.
		ModelUtils.removeStatements(model, Uri.EMPTY.asResource(), RdfConstants.DCTERMS_IDENTIFIER.asProperty());
		ModelUtils.removeStatements(model, Uri.EMPTY.asResource(), RdfConstants.PD_EXT_IS_IMPORTED.asProperty());

		return resource;
	}

	/**********************************************************************************************************************************
	 * Cloning and snapshots
	 *********************************************************************************************************************************/

	@Override
	protected void snapshotState(Object snapshotKey) {
		// A copy is stored so that later edits to the live model do not change the snapshot. The
		// superclass state is recorded under the same key first.
		super.snapshotState(snapshotKey);
		snapshotModel.put(snapshotKey, ModelUtils.copyModel(model));
	}

	@Override
	protected void restoreStateFromSnapshot(Object snapshotKey) {
		// Stored snapshots are never handed out. The model is copied again on restore, so edits
		// after a restore leave the snapshot intact and it can be restored more than once.
		super.restoreStateFromSnapshot(snapshotKey);
		// Restore internal state from a copy of the snapshot
		model = ModelUtils.copyModel(snapshotModel.get(snapshotKey));
	}

	@Override
	protected void removeSnapshotState(Object snapshotKey) {
		super.removeSnapshotState(snapshotKey);
		// The stored model is dropped along with the superclass snapshot state. Removing an
		// unknown key leaves the map unchanged.
		snapshotModel.remove(snapshotKey);
	}

	@Override
	public AbstractRdfResource cloneResource() throws ProductDefinitionException {
		AbstractRdfResource o = (AbstractRdfResource) super.cloneResource();
		// The clone gets its own copy of the model, so statements added to the clone never land in
		// this resource's model.
		o.model = this.getCopyOfModel();
		return o;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append('(').append(getFrontsideUriForErrorReporting());
		// getDisplayName() returns "?" instead of throwing when the title is missing or invalid,
		// so toString() still works on incomplete resources.
		String displayName = getDisplayName();
		if (displayName != null) {
			builder.append(", ").append(displayName);
		}
		builder.append(",\n");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole model is serialised as Turtle, so the output grows with the number of
		// statements.
		model.write(os, "TURTLE");
		try {
			builder.append(os.toString("UTF-8")).append(")\n");
		} catch (UnsupportedEncodingException ux) {
			// Should never happen
		}
		return builder.toString();
	}

	public String getDisplayName() {
		try {
			return getTitleString();
		} catch (ProductDefinitionException e) {
			return "?";
		}
	}

}
