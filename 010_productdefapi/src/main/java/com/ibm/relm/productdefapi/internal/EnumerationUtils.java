package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ExternalEnumerationMember;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Utilities to support the {@code Enumeration} class
 *
 */
final class EnumerationUtils
{
	/**
	 * Throwing here means the class is never instantiated, even by reflection; every member is
	 * static.
	 */
	private EnumerationUtils() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("Do not instantiate");
	}

	/**
	 * If the specified enumeration resource already exists then updates it and any associated triples, otherwise
	 * creates it and any associated triples.
	 *
	 * @param enumeration
	 *            the enumeration to write, may not be {@code null}
	 * @throws ProductDefinitionException
	 *             any problem encountered will result in a throw of this error from this method. The client should
	 *             address/correct the error and retry this operation.
	 */
	static void updateCreateEnumeration(EnumerationResource enumeration) throws ProductDefinitionException
	{
		// The label is checked before any transaction is opened, so a blank or null label fails
		// with IllegalArgumentException and nothing is written.
		String label = enumeration.getLabel();
		if (label == null || label.trim().isEmpty())
			throw new IllegalArgumentException("enumeration label is null or empty");

		ResourceTransaction transaction = new ResourceTransaction("Update or create enumeration");
		AuditStorageRequestListener auditStorageRequestListener = new AuditStorageRequestListener();
		try
		{
			AbstractResourceRequest updateCreateResourceRequest;
			// An existing resource gets contributor and modified stamps and an update request. A
			// new one gets creator and created stamps and a create request.
			if (enumeration.resourceExists())
			{
				enumeration.addContributor();
				enumeration.setModified();
				updateCreateResourceRequest = new UpdateResourceRequest(enumeration, transaction,
					auditStorageRequestListener);
			}
			else
			{
				enumeration.setCreatorIfNotAlreadySet();
				enumeration.setCreated();
				// A counter id is allocated only when no explicit resource name was set for
				// creation.
				if (enumeration.getResourceNameForCreate() == null)
					CounterResource.allocateIdForResource(enumeration);

				updateCreateResourceRequest = new CreateResourceRequest(enumeration, transaction,
					auditStorageRequestListener);
			}

			// Add the rdf:type triples from the enumerated resources
			Uri enumerationUri = enumeration.getFrontsideUri();
			// Each member URI gets an rdf:type triple whose object is this enumeration, so members
			// are typed as instances of it when the request runs.
			Collection<Uri> memberUris = enumeration.getMemberUris();
			for(Uri memberUri : memberUris)
				enumeration.addStatementForObjectUri(memberUri, RdfConstants.RDF_TYPE, enumerationUri);

			// The order matters: execute, then write audit resources into the same transaction,
			// then commit. Audit entries are only written if the request did not throw.
			ProductDefinitionUtils.executeResourceRequest(updateCreateResourceRequest);
			auditStorageRequestListener.writeAuditResources(transaction);
			transaction.commit();
		}
		catch(ResourceTransaction.CommitFailedException cfe)
		{
			// Only the first error of a failed commit is reported.
			throw new ProductDefinitionInternalException(cfe.getError(0));
		}
		finally
		{
			// The transaction is closed on every path, including after a successful commit.
			// Exceptions other than CommitFailedException pass through unchanged.
			transaction.close();
		}
	}

	/**
	 * Deletes the specified enumeration
	 *
	 * @param enumeration
	 *            the enumeration to delete, may not be {@code null}
	 * @throws ProductDefinitionException
	 *             any problem encountered will result in a throw of this error from this method. The client should
	 *             address/correct the error and retry this operation.
	 */
	static void deleteEnumeration(EnumerationResource enumeration) throws ProductDefinitionException
	{
		// Deleting requires an existing resource; a missing one is rejected before any transaction
		// is opened.
		if (!enumeration.resourceExists())
			throw new IllegalArgumentException("enumeration does not exist");

		ResourceTransaction transaction = new ResourceTransaction("Update or create enumeration");
		AuditStorageRequestListener auditStorageRequestListener = new AuditStorageRequestListener();
		try
		{
			DeleteResourceRequest deleteEnumerationRequest = new DeleteResourceRequest(enumeration, transaction,
				auditStorageRequestListener, false);

			ProductDefinitionUtils.executeResourceRequest(deleteEnumerationRequest);
			auditStorageRequestListener.writeAuditResources(transaction);
			transaction.commit();
		}
		catch(ResourceTransaction.CommitFailedException cfe)
		{
			throw new ProductDefinitionInternalException(cfe.getError(0));
		}
		finally
		{
			transaction.close();
		}
	}

	/**
	 * @param includeSystemDefined
	 *            if {@code true} then system defined enumerations are returned also, otherwise only non system defined
	 *            enumerations are returned
	 * @return the set of {@code EnumerationResource} instances managed by this product definition store, as an
	 *         unmodifiable set; if no enumerations exist then an empty set is returned. Uses a copy-on-write iterator,
	 *         i.e., changes made to the store after this call will not be reflected in paging through elements of the
	 *         iterator. The iterator does not support removal of any elements.
	 * @throws ProductDefinitionException
	 *             if a problem occurs while querying the store of enumeration resources. The client should address the
	 *             error or retry the operation.
	 */
	static Set<EnumerationResource> getEnumerations(boolean includeSystemDefined) throws ProductDefinitionException
	{
		// A fresh cache is used on every call, so the result reflects the store at call time
		// rather than earlier lookups.
		Set<Uri> enumerationUris = QueryUtils
			.queryResourcesOfSpecifiedType(RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION);

		ResourceCache resourceCache = new ResourceCache();
		ResourceUtils.getResources(enumerationUris, EnumerationResource.class, resourceCache);
		Set<EnumerationResource> enumerations = new HashSet<EnumerationResource>();
		for(EnumerationResource enumeration : resourceCache.getResources(EnumerationResource.class))
		{
			if (!includeSystemDefined && enumeration.isSystemDefined())
				continue;

			enumerations.add(enumeration);
		}

		// The unmodifiable view wraps a set local to this call, so later changes to the store do
		// not show in it.
		return Collections.unmodifiableSet(enumerations);
	}

	/**
	 * @param includeMembers
	 *            if {@code true} then the enumeration members will also be returned, otherwise the enumeration members
	 *            will not be returned
	 * @return a {@code Map<Uri, ExternalEnumeration>}; the keys being the {@code Uri}s of the
	 *         {@code ExternalEnumeration}s that have been registered, the values being {@code ExternalEnumeration}
	 *         instances, or {@code null} if an enumeration resource does not exist at the given {@code Uri} or has no
	 *         label; the {@code ExternalEnumeration}s contain the enumeration members only if {@code includeMembers}
	 *         is {@code true}; uses a snapshot iterator
	 * @throws ProductDefinitionException
	 *             if a problem occurs
	 */
	static Map<Uri, ExternalEnumeration> getExternalEnumerations(boolean includeMembers)
		throws ProductDefinitionException
	{
		Map<Uri, ExternalEnumeration> enumerationForUri = new HashMap<Uri, ExternalEnumeration>();
		ILqeServices lqeServices = ProductDefinitionUtils.getLqeServices();
		ExternalEnumerationsResource externalEnumerationsResource = getExternalEnumerationsResource();
		Set<Uri> rdfMemberUris = externalEnumerationsResource.getExternalEnumerationUris();
		for(Uri rdfMemberUri : rdfMemberUris)
		{
			try
			{
				ExternalEnumeration externalEnumeration = getExternalEnumerationFromLqe(lqeServices, rdfMemberUri);
				if (includeMembers == true)
				{
					Set<ExternalEnumerationMember> externalEnumerationMembers = getExternalEnumerationMembersFromLqe(
						externalEnumeration, lqeServices);
					externalEnumeration.setMembers(externalEnumerationMembers);
				}
				enumerationForUri.put(rdfMemberUri, externalEnumeration);
			}
			catch(ProductDefinitionException pde)
			{
				ErrorDefinition errorDefinition = pde.getFirstErrorDefinition();
				// An external enumeration that is missing or has no label is kept as a key with a
				// null value, so callers still see every registered URI. Any other error aborts
				// the whole call.
				if (errorDefinition.equals(ErrorDefinition.EXTERNAL_ENUMERATION_DOES_NOT_EXIST)
					|| errorDefinition.equals(ErrorDefinition.EXTERNAL_ENUMERATION_HAS_NO_LABEL))
					enumerationForUri.put(rdfMemberUri, null);
				else
					throw pde;
			}
		}
		return Collections.unmodifiableMap(enumerationForUri);
	}

	/**
	 * Adds and removes the members of the {@code externalEnumerations} resource. These enumerations are fetched via
	 * a SPARQL query to LQE by {@link #getExternalEnumerations(boolean)}.
	 *
	 * @param urisToAdd
	 *            the Uris to add, may be {@code null} or empty
	 * @param urisToRemove
	 *            the Uris to remove, may be {@code null} or empty
	 * @throws ProductDefinitionException
	 *             if a problem occurs whilst creating or updating the {@code externalEnumerations} resource
	 */
	static void updateExternalEnumerationUris(Collection<Uri> urisToAdd, Collection<Uri> urisToRemove)
		throws ProductDefinitionException
	{
		// At least one of the two collections must be non-empty. Otherwise
		// IllegalArgumentException is thrown.
		if (urisToAdd == null || urisToAdd.isEmpty())
		{
			if (urisToRemove == null || urisToRemove.isEmpty())
				throw new IllegalArgumentException("Both urisToAdd and UrisToRemove are null or empty");
		}
		else
		{
			// Every URI to add is looked up in LQE before anything is written; an unknown or
			// unlabelled enumeration throws here. The result is discarded. URIs to remove are not
			// checked.
			for(Uri newUriToAdd : urisToAdd)
				EnumerationUtils.getExternalEnumeration(newUriToAdd);
		}

		// This is optimistic retry. Each attempt re-reads the resource, reapplies the delta and
		// updates it. A 412 Precondition Failed means the resource changed since it was read, so
		// the loop tries again with a fresh copy. With a maximum of 3, at most 3 read-and-update
		// rounds run before contention is reported; with 0 or less, the loop never runs.
		int maximumAttemptsToUpdate = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		for(int attempt = 1; attempt <= maximumAttemptsToUpdate; attempt++)
		{
			try
			{
				ExternalEnumerationsResource externalEnumerationsResource = getExternalEnumerationsResource();
				Set<Uri> externalEnumerationUris = externalEnumerationsResource.getExternalEnumerationUris();
				// Additions are applied before removals, so a URI present in both collections ends
				// up removed.
				if (urisToAdd != null)
					externalEnumerationUris.addAll(urisToAdd);
				if (urisToRemove != null)
					externalEnumerationUris.removeAll(urisToRemove);
				externalEnumerationsResource.setExternalEnumerationUris(externalEnumerationUris);

				UpdateResourceRequest updateResourceRequest = new UpdateResourceRequest(externalEnumerationsResource);
				ProductDefinitionUtils.executeResourceRequest(updateResourceRequest);
				return;
			}
			catch (ProductDefinitionException pde)
			{
				StatusLine statusLine = pde.getStatusLineForFirstInternalError();
				if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED)
					continue;
				throw pde;
			}
		}

		// Reached only when every attempt hit 412. The error carries the resource URI and the
		// attempt limit.
		throw new ProductDefinitionInternalException(Arrays.asList(
			new PdError(ErrorDefinition.RESOURCE_CONTENTION),
			new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays.asList(
				getUriForExternalEnumerations().asUriString(), maximumAttemptsToUpdate))));
	}

	/**
	 * Returns the {@code ExternalEnumeration} found at the specified {@code Uri}.
	 *
	 * @param uri
	 *            the {@code Uri} of the enumeration that is to be returned, may not be {@code null}
	 * @throws ProductDefinitionException
	 *             if no resource exists at the given {@code Uri} within the configuration, or the enumeration fails
	 *             validation
	 */
	static ExternalEnumeration getExternalEnumeration(Uri uri) throws ProductDefinitionException
	{
		// Unlike getExternalEnumerations, this always fills in the members.
		ILqeServices lqeServices = ProductDefinitionUtils.getLqeServices();
		ExternalEnumeration externalEnumeration = getExternalEnumerationFromLqe(lqeServices, uri);
		Set<ExternalEnumerationMember> externalEnumerationMembers = getExternalEnumerationMembersFromLqe(
			externalEnumeration, lqeServices);
		externalEnumeration.setMembers(externalEnumerationMembers);

		return externalEnumeration;
	}

	/**
	 * @param uri
	 *            the URI of the enumeration, may not be {@code null}
	 * @return an {@code ExternalEnumeration} containing the label and comment for the external enumeration.
	 * @throws ProductDefinitionException
	 *             if the enumeration does not exist, or if its label does not exist or is blank
	 */
	private static ExternalEnumeration getExternalEnumerationFromLqe(ILqeServices lqeServices, Uri uri)
		throws ProductDefinitionException
	{
		// Only "resource" is bound to a value. The other names are bound to themselves as
		// variables, so they stay as result columns of the query.
		Map<String, Object> initialBindings = new HashMap<String, Object>();
		initialBindings.put("resource", uri);
		initialBindings.put("label", new SparqlVariable("label"));
		initialBindings.put("title", new SparqlVariable("title"));
		initialBindings.put("comment", new SparqlVariable("comment"));
		initialBindings.put("description", new SparqlVariable("description"));

		ResultSet resultSet = lqeServices.executeSparqlSelectQuery(
			SparqlQuery.LABEL_AND_COMMENT_FOR_RESOURCE, initialBindings);
		// Only the first solution is used; any further rows are ignored.
		if (resultSet.hasNext())
		{
			QuerySolution querySolution = resultSet.next();
			// The title is used only when the label is absent, not when it is blank. A blank
			// result from either source is then rejected.
			String label = getLiteralString(querySolution, "label");
			if (label == null)
				label = getLiteralString(querySolution, "title");
			if (label == null || label.trim().isEmpty())
			{
				throw new ProductDefinitionUserException(new PdError(
					ErrorDefinition.EXTERNAL_ENUMERATION_HAS_NO_LABEL, uri.asUriString()));
			}
			String comment = getLiteralString(querySolution, "comment");
			if (comment == null)
				comment = getLiteralString(querySolution, "description");
			return new ExternalEnumeration(uri, label, comment);
		}
		// No rows at all means LQE has nothing at this URI.
		throw new ProductDefinitionUserException(new PdError(
			ErrorDefinition.EXTERNAL_ENUMERATION_DOES_NOT_EXIST, uri.asUriString()));
	}

	private static String getLiteralString(QuerySolution querySolution, String variableName)
	{
		// A binding that is missing or is not a literal is treated as absent.
		RDFNode node = querySolution.get(variableName);
		if (node != null && node.isLiteral())
			return node.asLiteral().getString();
		return null;
	}

	/*
	 * Return the Uri of the URI resource bound to the variable {@code variableName}, or null if there is none.
	 */
	private static Uri getUri(QuerySolution querySolution, String variableName)
	{
		RDFNode node = querySolution.get(variableName);
		// Literals and blank nodes give null; only named URI resources yield a Uri.
		if (node != null && node.isURIResource())
			return new Uri(node.asResource().getURI());
		return null;
	}

	/**
	 * @param externalEnumeration
	 *            the enumeration being extracted, may not be {@code null}
	 * @return a non {@code null} but possibly empty set of the members for an enumeration
	 * @throws ProductDefinitionException
	 *             on any internal error
	 */
	private static Set<ExternalEnumerationMember> getExternalEnumerationMembersFromLqe(
		ExternalEnumeration externalEnumeration, ILqeServices lqeServices) throws ProductDefinitionException
	{
		// The ordered list is tried first. The unordered query runs only when it yields no
		// members, which includes the case where every ordered row was rejected for lacking a
		// member URI or label.
		Set<ExternalEnumerationMember> orderedMembers = getOrderedExternalEnumerationMembersFromLqe(externalEnumeration,
			lqeServices);
		if (orderedMembers.isEmpty())
			return getUnorderedExternalEnumerationMembersFromLqe(externalEnumeration, lqeServices);
		return orderedMembers;
	}

	/**
	 * @param externalEnumeration
	 *            the enumeration being extracted, may not be {@code null}
	 * @return a non {@code null} but possibly empty (if the enumeration is unordered) set of the members for an
	 *         enumeration
	 * @throws ProductDefinitionException
	 *             on any internal error
	 */
	private static Set<ExternalEnumerationMember> getOrderedExternalEnumerationMembersFromLqe(
		ExternalEnumeration externalEnumeration, ILqeServices lqeServices) throws ProductDefinitionException
	{
		Map<String, Object> initialBindings = new HashMap<String, Object>();
		initialBindings.put("enumeration", externalEnumeration.getUri());
		initialBindings.put("member", new SparqlVariable("member"));
		initialBindings.put("firstBlankNode", new SparqlVariable("firstBlankNode"));
		initialBindings.put("blankNode", new SparqlVariable("blankNode"));
		initialBindings.put("nextBlankNode", new SparqlVariable("nextBlankNode"));
		initialBindings.put("label", new SparqlVariable("label"));
		initialBindings.put("title", new SparqlVariable("title"));
		initialBindings.put("comment", new SparqlVariable("comment"));
		initialBindings.put("description", new SparqlVariable("description"));

		// Get the blank nodes used to order the enumeration members
		ResultSet resultSet = lqeServices.executeSparqlSelectQuery(
			SparqlQuery.OWL_ORDERED_ENUMERATION_MEMBERS, initialBindings);
		// Both maps are keyed by list cell (blank node): one holds the member at that cell, the
		// other holds the following cell.
		Map<Resource, ExternalEnumerationMember> globalMemberResource = new HashMap<Resource, ExternalEnumerationMember>();
		Map<Resource, Resource> globalNextBlankNodeForBlankNode = new HashMap<Resource, Resource>();
		Resource firstBlankNode = null;
		while (resultSet.hasNext())
		{
			QuerySolution querySolution = resultSet.next();
			ExternalEnumerationMember externalEnumerationMember = getExternalEnumerationMember(externalEnumeration,
				querySolution);
			// The first cell is taken from the first row; every row is expected to carry the same
			// value.
			if (firstBlankNode == null)
				firstBlankNode = querySolution.getResource("firstBlankNode");
			Resource thisBlankNode = querySolution.getResource("blankNode");
			Resource nextBlankNode = querySolution.getResource("nextBlankNode");
			globalNextBlankNodeForBlankNode.put(thisBlankNode, nextBlankNode);
			// Rows without a member URI or a non-blank label are left out of the member map.
			if (externalEnumerationMember != null)
				globalMemberResource.put(thisBlankNode, externalEnumerationMember);
		}
		// LinkedHashSet keeps members in list order while the cells are walked.
		Set<ExternalEnumerationMember> externalEnumerationMembers = new LinkedHashSet<ExternalEnumerationMember>();
		Resource thisBlankNode = firstBlankNode;
		Set<Resource> visitedBlankNodes = new HashSet<Resource>();
		// The walk follows the next-cell links from the first cell. It stops at rdf:nil or when a
		// cell has no recorded successor.
		while (thisBlankNode != null && !thisBlankNode.equals(RdfConstants.RDF_NIL.asResource()))
		{
			ExternalEnumerationMember externalEnumerationMember = globalMemberResource.get(thisBlankNode);
			// Stopping at a member or cell already seen keeps a cyclic list from looping forever; for
			// example, A→B→A yields [A, B].
			if (externalEnumerationMembers.contains(externalEnumerationMember)
				|| !visitedBlankNodes.add(thisBlankNode))
				break;
			if (externalEnumerationMember != null)
				externalEnumerationMembers.add(externalEnumerationMember);
			thisBlankNode = globalNextBlankNodeForBlankNode.get(thisBlankNode);
		}
		return Collections.unmodifiableSet(externalEnumerationMembers);
	}

	/**
	 * @param externalEnumeration
	 *            the enumeration the member belongs to
	 * @param querySolution
	 *            the query solution holding the member's URI, label and comment
	 * @return the enumeration member, or {@code null} if the solution has no member URI or no non-blank label
	 */
	private static ExternalEnumerationMember getExternalEnumerationMember(
		ExternalEnumeration externalEnumeration, QuerySolution querySolution)
	{
		// A member must be a named URI with a label, or a title when the label is absent. The
		// label must not be blank.
		Uri memberUri = getUri(querySolution, "member");
		if (memberUri == null)
			return null;
		String label = getLiteralString(querySolution, "label");
		if (label == null)
			label = getLiteralString(querySolution, "title");
		if (label == null || label.trim().isEmpty())
			return null;
		String comment = getLiteralString(querySolution, "comment");
		if (comment == null)
			comment = getLiteralString(querySolution, "description");
		return new ExternalEnumerationMember(externalEnumeration, memberUri, label, comment);
	}

	/**
	 * @return a non {@code null} but possibly empty set of the members for an unordered {@code externalEnumeration}
	 * @throws ProductDefinitionException
	 *             on any internal error
	 */
	private static Set<ExternalEnumerationMember> getUnorderedExternalEnumerationMembersFromLqe(
		ExternalEnumeration externalEnumeration, ILqeServices lqeServices) throws ProductDefinitionException
	{
		// A HashSet is used because this query gives no defined order.
		Set<ExternalEnumerationMember> externalEnumerationMembers = new HashSet<ExternalEnumerationMember>();

		// Look for unordered enumeration members
		Map<String, Object> initialBindings = new HashMap<String, Object>();
		initialBindings.put("enumeration", externalEnumeration.getUri());
		initialBindings.put("member", new SparqlVariable("member"));
		initialBindings.put("label", new SparqlVariable("label"));
		initialBindings.put("title", new SparqlVariable("title"));
		initialBindings.put("comment", new SparqlVariable("comment"));
		initialBindings.put("description", new SparqlVariable("description"));

		ResultSet resultSet = lqeServices.executeSparqlSelectQuery(
			SparqlQuery.UNORDERED_ENUMERATION_MEMBERS, initialBindings);
		while (resultSet.hasNext())
		{
			QuerySolution querySolution = resultSet.next();
			ExternalEnumerationMember externalEnumerationMember = getExternalEnumerationMember(externalEnumeration,
				querySolution);
			if (externalEnumerationMember != null)
				externalEnumerationMembers.add(externalEnumerationMember);
		}

		return Collections.unmodifiableSet(externalEnumerationMembers);
	}

	private static Uri getUriForExternalEnumerations()
	{
		// All callers share one resource under the fixed name "externalEnumerations".
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri("externalEnumerations");
	}

	private static ExternalEnumerationsResource getExternalEnumerationsResource() throws ProductDefinitionException
	{
		try
		{
			// Only RESOURCE_DOES_NOT_EXIST falls through to creation; any other read error
			// propagates.
			return ResourceUtils.getResource(getUriForExternalEnumerations(), ExternalEnumerationsResource.class);
		}
		catch(ProductDefinitionException pde)
		{
			ErrorDefinition errorDefinition = pde.getFirstInternalErrorDefinition();
			if (!errorDefinition.equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST))
				throw pde;
		}
		try
		{
			ExternalEnumerationsResource externalEnumerationsResource = new ExternalEnumerationsResource();
			externalEnumerationsResource
				.setResourceNameForCreate("externalEnumerations");
			ProductDefinitionUtils.executeResourceRequest(new CreateResourceRequest(externalEnumerationsResource));
			// The freshly created local instance is returned without re-reading it.
			return externalEnumerationsResource;
		}
		catch(ProductDefinitionException pde)
		{
			StatusLine statusLine = pde.getStatusLineForFirstInternalError();
			// A 409 Conflict means another caller created the resource first, so that copy is read
			// and returned instead.
			if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_CONFLICT)
				return ResourceUtils.getResource(getUriForExternalEnumerations(),
					ExternalEnumerationsResource.class);
			throw pde;
		}
	}
}
