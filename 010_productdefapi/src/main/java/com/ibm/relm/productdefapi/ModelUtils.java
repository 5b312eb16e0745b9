package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.graph.GraphFactory;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/******************************************************************************
 * ModelUtils
 *
 * Jena model manipulation utilities.
 *
 ******************************************************************************/
public final class ModelUtils {

	/***************************************************************************
	 * Flag for empty statements list.
	 ***************************************************************************/
	public static final Collection<Statement> NO_STATEMENTS = Collections.emptyList();

	/***************************************************************************
	 * XSD data type URIs.
	 ***************************************************************************/
	static final String XSD_DATE_TIME = "http://www.w3.org/2001/XMLSchema#dateTime";
	/**
	 * Both constants are compared by exact string equality with a literal's datatype URI. A
	 * different integer type such as xsd:long therefore does not match XSD_INTEGER.
	 */
	static final String XSD_INTEGER = "http://www.w3.org/2001/XMLSchema#integer";

	/***************************************************************************
	 * Set of URIs for predicates which are part of reified data that should be
	 * ignored.
	 ***************************************************************************/
	private static final HashSet<Uri> REIFIED_PREDICATES_TO_IGNORE = new HashSet<>(
			Arrays.asList(RdfConstants.RDF_SUBJECT, RdfConstants.RDF_PREDICATE, RdfConstants.RDF_OBJECT, RdfConstants.RDF_TYPE));

	/***************************************************************************
	 * Properties used to access lists.
	 ***************************************************************************/
	private static final Property rdfFirst = RdfConstants.RDF_FIRST.asProperty();
	private static final Property rdfRest = RdfConstants.RDF_REST.asProperty();
	private static final Resource rdfNil = RdfConstants.RDF_NIL.asResource();

	/***************************************************************************
	 * Utility class therefore disallow instantiation.
	 ***************************************************************************/
	private ModelUtils() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Do not instantiate");
	}

	/***************************************************************************
	 * Returns the objects for the specified subject and predicate. The specified
	 * predicate must not be null. The specified subject can be null.
	 **************************************************************************/
	public static List<RDFNode> getObjectsForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException {
		// With required=true an empty result raises MissingStatementException. With false an empty
		// list is returned.
		List<RDFNode> objects = getObjectsForSubjectAndPredicate(model, subject, predicate);
		if (required && objects.isEmpty()) {
			throw new MissingStatementException(subject, predicate);
		}
		return objects;
	}

	public static List<RDFNode> getObjectsForSubjectAndPredicate(Model model, Resource subject, Property predicate) {
		if (model == null) {
			throw new NullPointerException("null model.");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		List<RDFNode> objects = new ArrayList<>();
		// A null subject is replaced by the resource from Uri.EMPTY instead of being passed to
		// listStatements as a wildcard. This applies to every ...ForPredicate helper that passes a
		// null subject through here.
		StmtIterator iterator = model.listStatements(subject == null ? Uri.EMPTY.asResource() : subject, predicate, (RDFNode) null);
		while (iterator.hasNext()) {
			Statement statement = iterator.next();
			objects.add(statement.getObject());
		}
		return objects;
	}

	public static List<RDFNode> getObjectsForSubjectAndPredicate(Model model, Uri subject, Uri predicate, boolean required)
			throws MissingStatementException {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getObjectsForSubjectAndPredicate(model, subject == null ? null : subject.asResource(), predicate.asProperty(), required);
	}

	public static List<RDFNode> getObjectsForPredicate(Model model, Property predicate) {
		try {
			return getObjectsForSubjectAndPredicate(model, null, predicate, false);
		} catch (MissingStatementException e) {
			// should never happen, because required is false
			return Collections.emptyList();
		}
	}

	public static List<RDFNode> getObjectsForPredicate(Model model, Uri predicate) {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getObjectsForPredicate(model, predicate.asProperty());
	}

	/***************************************************************************
	 * Returns the literals for the specified subject and predicate. The
	 * specified predicate must not be null. The specified subject can be null.
	 **************************************************************************/
	public static List<Literal> getLiteralsForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotLiteralException {
		List<Literal> literals = new ArrayList<>();
		for (RDFNode object : getObjectsForSubjectAndPredicate(model, subject, predicate, required)) {
			// The first non-literal object raises the exception, so no partial list is returned.
			if (object.isLiteral()) {
				literals.add(object.asLiteral());
			} else {
				throw new StatementObjectIsNotLiteralException(subject, predicate);
			}
		}
		return literals;
	}

	public static List<Literal> getLiteralsForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		return getLiteralsForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static List<Literal> getLiteralsForPredicate(Model model, Property predicate) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		return getLiteralsForPredicate(model, predicate, false);
	}

	public static List<Literal> getLiteralsForPredicate(Model model, Uri predicate) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getLiteralsForPredicate(model, predicate.asProperty(), false);
	}

	/***************************************************************************
	 * Returns the literal strings for the specified subject and predicate. The
	 * specified predicate must not be null. The specified subject can be null.
	 * Will throw an exception if any of the literal statement objects are not
	 * the right type.
	 **************************************************************************/
	public static List<String> getLiteralStringsForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotLiteralException {
		List<String> strings = new ArrayList<>();
		for (Literal objectLiteral : getLiteralsForSubjectAndPredicate(model, subject, predicate, required)) {
			strings.add(objectLiteral.getString());
		}
		return strings;
	}

	public static List<String> getLiteralStringsForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		return getLiteralStringsForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static List<String> getLiteralStringsForPredicate(Model model, Property predicate) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		return getLiteralStringsForSubjectAndPredicate(model, (Resource) null, predicate, false);
	}

	public static List<String> getLiteralStringsForPredicate(Model model, Uri predicate) throws MissingStatementException,
			StatementObjectIsNotLiteralException {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getLiteralStringsForPredicate(model, predicate.asProperty());
	}

	/***************************************************************************
	 * Returns the resources for the specified subject and predicate. The
	 * specified predicate must not be null. The specified subject can be null.
	 **************************************************************************/
	public static List<Resource> getResourcesForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotResourceException {
		List<Resource> resources = new ArrayList<>();
		for (RDFNode object : getObjectsForSubjectAndPredicate(model, subject, predicate, required)) {
			// Blank nodes pass this test; only literals are rejected.
			if (object.isResource()) {
				resources.add(object.asResource());
			} else {
				throw new StatementObjectIsNotResourceException(subject, predicate);
			}
		}
		return resources;
	}

	/***************************************************************************
	 * Returns the URIs for the specified subject and predicate. The specified
	 * predicate must not be null. The specified subject can be null. Will throw
	 * an exception if the statement objects are not resources.
	 **************************************************************************/
	public static List<Uri> getUrisForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotResourceException {
		List<Uri> uris = new ArrayList<>();
		for (RDFNode object : getObjectsForSubjectAndPredicate(model, subject, predicate, required)) {
			// isURIResource is false for blank nodes, so a blank-node object raises
			// StatementObjectIsNotResourceException here even though it is a resource.
			if (object.isURIResource()) {
				uris.add(new Uri(object.asResource().getURI()));
			} else {
				throw new StatementObjectIsNotResourceException(subject, predicate);
			}
		}
		return uris;
	}

	public static List<Uri> getUrisForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotResourceException {
		return getUrisForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static List<Uri> getUrisForPredicate(Model model, Property predicate) throws MissingStatementException,
			StatementObjectIsNotResourceException {
		return getUrisForSubjectAndPredicate(model, (Resource) null, predicate, false);
	}

	/***************************************************************************
	 * Returns the object for the specified subject and predicate. Multiple
	 * statements is an exception. The specified predicate must not be null. The
	 * specified subject can be null. The object can be null.
	 **************************************************************************/
	public static RDFNode getObjectForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, MultipleStatementsException {
		return getSingleton(subject, predicate, getObjectsForSubjectAndPredicate(model, subject, predicate, required));
	}

	public static RDFNode getObjectForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			MultipleStatementsException {
		return getObjectForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static RDFNode getObjectForPredicate(Model model, Uri predicate, boolean required) throws MissingStatementException,
			MultipleStatementsException {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getObjectForSubjectAndPredicate(model, (Resource) null, predicate.asProperty(), required);
	}

	/***************************************************************************
	 * Returns the literal object for the specified subject and predicate.
	 * Multiple statements is an exception. The specified predicate must not be
	 * null. The specified subject can be null. The literal can be null.
	 **************************************************************************/
	public static Literal getLiteralForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotLiteralException, MultipleStatementsException {
		return getSingleton(subject, predicate, getLiteralsForSubjectAndPredicate(model, subject, predicate, required));
	}

	public static Literal getLiteralForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException, MultipleStatementsException {
		return getLiteralForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static Literal getLiteralForPredicate(Model model, Uri predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException, MultipleStatementsException {
		if (predicate == null) {
			throw new NullPointerException("null predicate.");
		}
		return getLiteralForPredicate(model, predicate.asProperty(), required);
	}

	public static String getLiteralStringForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotLiteralException, MultipleStatementsException {
		return getSingleton(subject, predicate, getLiteralStringsForSubjectAndPredicate(model, subject, predicate, required));
	}

	public static String getLiteralStringForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException, MultipleStatementsException {
		return getLiteralStringForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static String getLiteralStringForPredicate(Model model, Uri predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotLiteralException, MultipleStatementsException {
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		return getLiteralStringForPredicate(model, predicate.asProperty(), required);
	}

	/***************************************************************************
	 * Returns the resource object for the specified subject and predicate.
	 * Multiple statements is an exception. The specified predicate must not be
	 * null. The specified subject can be null. The resource can be null.
	 **************************************************************************/
	public static Resource getResourceForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotResourceException, MultipleStatementsException {
		return getSingleton(subject, predicate, getResourcesForSubjectAndPredicate(model, subject, predicate, required));
	}

	/***************************************************************************
	 * Returns the URI for the specified subject and predicate. Multiple
	 * statements is an exception. The specified predicate must not be null. The
	 * specified subject can be null. Will throw an exception if the statement
	 * object is not a resource.
	 **************************************************************************/
	public static Uri getUriForSubjectAndPredicate(Model model, Resource subject, Property predicate, boolean required)
			throws MissingStatementException, StatementObjectIsNotResourceException, MultipleStatementsException {
		return getSingleton(subject, predicate, getUrisForSubjectAndPredicate(model, subject, predicate, required));
	}

	public static Uri getUriForPredicate(Model model, Property predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		return getUriForSubjectAndPredicate(model, (Resource) null, predicate, required);
	}

	public static Uri getUriForPredicate(Model model, Uri predicate, boolean required) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		return getUriForPredicate(model, predicate.asProperty(), required);
	}

	/***************************************************************************
	 * Returns the singleton from a list of objects. Returns null if the list is
	 * empty. Throws an exception if there are multiple statements.
	 **************************************************************************/
	private static <T> T getSingleton(Resource subject, Property predicate, List<T> objects) throws MultipleStatementsException {
		// An empty list gives null, which is what callers using required=false see for a missing
		// statement. More than one element raises MultipleStatementsException carrying the count.
		int numberOfObjects = objects.size();
		if (numberOfObjects == 0) {
			return null;
		}
		if (numberOfObjects > 1) {
			throw new MultipleStatementsException(subject, predicate, numberOfObjects);
		}
		return objects.get(0);
	}

	/***************************************************************************
	 * Appends the specified objects to the list contained within the specified
	 * model for the specified subject and predicate. If there is no list
	 * currently in the model it will be created. The specified model, subject,
	 * predicate and objects cannot be null. The list of objects cannot be
	 * empty. Returns all objects of the list. Throws an exception if there are
	 * multiple statements.
	 **************************************************************************/
	public static List<RDFNode> appendListOfObjects(Model model, Resource subject, Property predicate, Collection<? extends RDFNode> objects)
			throws MissingStatementException, StatementObjectIsNotResourceException, MultipleStatementsException {
		if (model == null) {
			throw new NullPointerException("null model.");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (objects == null) {
			throw new NullPointerException("null objects.");
		}
		if (objects.isEmpty()) {
			throw new IllegalArgumentException("empty objects");
		}

		// Create a blank node for the first list member if a list does not
		// exist.
		List<RDFNode> result = new ArrayList<>();
		// The head is read as a single resource. If the subject has two values for the predicate,
		// MultipleStatementsException is raised; if its value is a literal,
		// StatementObjectIsNotResourceException is raised. Both happen before anything is written.
		Resource blankNode = getResourceForSubjectAndPredicate(model, subject, predicate, false);
		if (blankNode != null) {
			// Walk through the existing list until reaching the rdf:nil at the
			// end.
			RDFNode first;
			while (true) {
				// Every cell reached must have exactly one rdf:first and one rdf:rest. A missing
				// one raises MissingStatementException and a repeated one raises
				// MultipleStatementsException. Nothing has been written by the time these can be
				// raised.
				first = getObjectForSubjectAndPredicate(model, blankNode, rdfFirst, true);
				result.add(first);
				// Walk through the list one step.
				Resource next = getResourceForSubjectAndPredicate(model, blankNode, rdfRest, true);
				// The existing rdf:nil terminator is unlinked and replaced by a new blank node, so
				// the appended cells continue the same chain rather than starting a second list.
				if (next.equals(RdfConstants.RDF_NIL.asResource())) {
					// We have found the rdf:nil at the end of the list.
					// Switch it to be rdf:rest to a newly created blank node.
					model.remove(blankNode, rdfRest, rdfNil);
					next = model.createResource(AnonId.create());
					model.add(blankNode, rdfRest, next);
					blankNode = next;
					break;
				}
				blankNode = next;
			}
		} else {
			// Create a blank node for the first list member.
			blankNode = model.createResource(AnonId.create());
			model.add(subject, predicate, blankNode);
		}

		// Add the list of objects.
		Iterator<? extends RDFNode> i = objects.iterator();
		while (i.hasNext()) {
			RDFNode next = i.next();
			model.add(blankNode, rdfFirst, next);
			result.add(next);
			// The last new cell gets rdf:nil as its rest; every other cell gets a fresh blank node
			// that the next pass fills. Example: appending [a, b] to [x] turns x's rdf:nil into
			// N1, then N1 = (a, N2) and N2 = (b, nil), giving [x, a, b].
			Resource nextBlankNode = i.hasNext() ? model.createResource(AnonId.create()) : rdfNil;
			model.add(blankNode, rdfRest, nextBlankNode);
			blankNode = nextBlankNode;
		}

		return result;
	}

	public static List<Uri> appendListOfUris(Model model, Uri subject, Uri predicate, Collection<Uri> uris) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		if (model == null) {
			throw new NullPointerException("null model.");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (uris == null) {
			throw new NullPointerException("null urisToAdd.");
		}
		if (uris.isEmpty()) {
			throw new IllegalArgumentException("empty urisToAdd");
		}

		List<RDFNode> rdfNodes = appendListOfObjects(model, subject.asResource(), predicate.asProperty(), getRdfNodesFromUris(uris));
		List<Uri> result = new ArrayList<>();
		// Non-URI members already in the list are left out of the result rather than raising.
		// getUris raises in the same case.
		for (RDFNode node : rdfNodes) {
			if (node.isURIResource()) {
				result.add(new Uri(node.asResource().getURI()));
			}
		}
		return result;
	}

	private static List<RDFNode> getRdfNodesFromUris(Collection<Uri> uris) {
		if (uris == null) {
			throw new NullPointerException("null uris");
		}
		List<RDFNode> rdfNodes = new ArrayList<>();
		for (Uri uri : uris) {
			// A Property is an RDFNode with the same URI, so it can serve directly as a list
			// member object.
			rdfNodes.add(uri.asProperty());
		}
		return rdfNodes;
	}

	/***************************************************************************
	 * Inserts the specified objects into the list contained within the
	 * specified model for the specified subject and predicate. The specified
	 * model, subject, predicate and objects cannot be null. The list of objects
	 * cannot be empty. Returns all objects of the list. Throws an exception if
	 * there are multiple statements.
	 **************************************************************************/
	public static List<RDFNode> insertListOfObjects(Model model, Resource subject, Property predicate, Collection<? extends RDFNode> objects)
			throws MissingStatementException, StatementObjectIsNotResourceException, MultipleStatementsException {
		if (model == null) {
			throw new NullPointerException("null model.");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (objects == null) {
			throw new NullPointerException("null objects.");
		}
		if (objects.isEmpty()) {
			throw new IllegalArgumentException("empty objects");
		}

		// Insert each object at the front of the list.
		List<RDFNode> result = new ArrayList<>();
		// The old head is captured before any push. The walk below then reads only the members
		// that were already there, and they follow the new ones in the result.
		Resource originalFirstBlankNode = getResourceForSubjectAndPredicate(model, subject, predicate, false);
		Iterator<? extends RDFNode> i = objects.iterator();
		// Each pass pushes one object onto the current head, so objects end up in reverse
		// iteration order. Example: inserting [a, b] in front of [x] gives [b, a, x];
		// result.add(0, ...) mirrors that reversal.
		while (i.hasNext()) {
			Resource firstBlankNode = getResourceForSubjectAndPredicate(model, subject, predicate, false);
			if (firstBlankNode != null) {
				model.remove(subject, predicate, firstBlankNode);
			}
			Resource blankNode = model.createResource(AnonId.create());
			model.add(subject, predicate, blankNode);
			RDFNode object = i.next();
			result.add(0, object);
			model.add(blankNode, rdfFirst, object);
			model.add(blankNode, rdfRest, firstBlankNode == null ? rdfNil : firstBlankNode);
		}

		// Now get the objects from the rest of the list.
		Resource blankNode = originalFirstBlankNode;
		while (blankNode != null && !blankNode.equals(rdfNil)) {
			RDFNode object = getObjectForSubjectAndPredicate(model, blankNode, rdfFirst, true);
			result.add(object);
			// Here rdf:rest is optional, so a member without one ends the walk instead of raising
			// MissingStatementException; getListMemberSubjects requires it.
			blankNode = getResourceForSubjectAndPredicate(model, blankNode, rdfRest, false);
		}

		return result;
	}

	public static List<Uri> insertListOfUris(Model model, Uri subject, Uri predicate, Collection<Uri> uris) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		if (model == null) {
			throw new NullPointerException("null model.");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (uris == null) {
			throw new NullPointerException("null urisToAdd.");
		}
		if (uris.isEmpty()) {
			throw new IllegalArgumentException("empty urisToAdd");
		}

		List<RDFNode> rdfNodes = insertListOfObjects(model, subject.asResource(), predicate.asProperty(), getRdfNodesFromUris(uris));
		List<Uri> result = new ArrayList<>();
		for (RDFNode node : rdfNodes) {
			if (node.isURIResource()) {
				result.add(new Uri(node.asResource().getURI()));
			}
		}
		return result;
	}

	/***************************************************************************
	 * Adds the specified objects at the specified index of the list contained
	 * within the model for the specified subject and predicate. If there is no
	 * list currently in the model it will be created. Returns all objects of
	 * the list.
	 **************************************************************************/
	public static List<RDFNode> addListOfObjects(Model model, Resource subject, Property predicate, int insertionIndex,
			Collection<? extends RDFNode> objects) throws MissingStatementException, StatementObjectIsNotResourceException,
			MultipleStatementsException {
		if (!objects.isEmpty()) {
			// First get a sequential list of member subjects.
			List<Resource> memberSubjects = getListMemberSubjects(model, subject, predicate);

			// The index is validated only when objects is non-empty. An empty collection changes
			// nothing and just returns the current list. An index past the end is clamped to the
			// size, which turns the call into an append.
			if (insertionIndex < 0) {
				throw new IllegalArgumentException("insertionIndex cannot be negative");
			} else if (insertionIndex > memberSubjects.size()) {
				insertionIndex = memberSubjects.size();
			}

			Resource next = rdfNil;
			if (insertionIndex < memberSubjects.size()) {
				next = memberSubjects.get(insertionIndex);
			}

			List<RDFNode> objectsList = new ArrayList<>(objects);
			// New cells are built from the last object backwards. Each cell can then point its
			// rdf:rest at a successor that already exists, and next ends up as the first new cell.
			// Example: list [x, y], insertionIndex 1, objects [a, b] builds b→y and then a→b; x's
			// rdf:rest is then repointed at a, giving [x, a, b, y].
			for (int i = objectsList.size() - 1; i >= 0; --i) {
				Resource newMember = model.createResource(AnonId.create());
				model.add(newMember, rdfFirst, objectsList.get(i));
				model.add(newMember, rdfRest, next);
				next = newMember;
			}

			// Index 0 replaces the head link held by the subject. Any other index replaces the
			// rdf:rest of the member just before the insertion point. removeStatements clears the
			// old link first so the node keeps exactly one, which the singleton lookups used by
			// the list walkers require.
			if (insertionIndex == 0) {
				// The new member goes at the beginning of the list.
				removeStatements(model, subject, predicate);
				model.add(subject, predicate, next);
			} else {
				// Otherwise insert the new member after the
				// previous member.
				Resource previousMember = memberSubjects.get(insertionIndex - 1);
				removeStatements(model, previousMember, rdfRest);
				model.add(previousMember, rdfRest, next);
			}
		}

		return getObjectsFromList(model, subject, predicate);
	}

	public static List<Uri> addListOfUris(Model model, Uri subject, Uri predicate, int insertionIndex, Collection<Uri> uris)
			throws StatementObjectIsNotResourceException, MissingStatementException, MultipleStatementsException {
		List<RDFNode> rdfNodes = getRdfNodesFromUris(uris);
		// getUris raises StatementObjectIsNotResourceException if any member of the resulting
		// list, old or new, is not a URI.
		return getUris(subject, predicate, addListOfObjects(model, subject.asResource(), predicate.asProperty(), insertionIndex, rdfNodes));
	}

	/***************************************************************************
	 * Removes the list contained within the model for the specified subject and
	 * predicate.
	 **************************************************************************/
	public static void removeList(Model model, Resource subject, Property predicate) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		// Remove the member statements for the list.
		List<Resource> memberSubjects = getListMemberSubjects(model, subject, predicate);
		for (Resource memberSubject : memberSubjects) {
			// A null predicate removes every statement whose subject is the member cell, both
			// rdf:first and rdf:rest. Statements about the member objects themselves are left in
			// the model.
			removeStatements(model, memberSubject, null);
		}

		// Remove the predicate from the subject which removes the list.
		removeStatements(model, subject, predicate);
	}

	public static void removeList(Model model, Uri subject, Uri predicate) throws MissingStatementException, StatementObjectIsNotResourceException,
			MultipleStatementsException {
		removeList(model, subject.asResource(), predicate.asProperty());
	}

	/***************************************************************************
	 * Removes the list member at the specified index for the specified subject
	 * and predicate.
	 **************************************************************************/
	public static void removeMemberFromList(Model model, Resource subject, Property predicate, int index) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		List<Resource> memberSubjects = getListMemberSubjects(model, subject, predicate);
		// Any out-of-range index raises IllegalArgumentException. This includes every index on an
		// empty or absent list.
		if (index >= 0 && index < memberSubjects.size()) {
			// A lone member is removed by dropping the whole list, so the subject loses the
			// predicate entirely instead of pointing at rdf:nil.
			if (index == 0 && memberSubjects.size() == 1) {
				removeList(model, subject, predicate);
			} else {
				// Get the subject of the member.
				Resource memberSubject = memberSubjects.get(index);

				// Get the rdf:rest for the member and add it the previous list
				// member links to it to connect the list back together.
				Resource rdfRestNode = getResourceForSubjectAndPredicate(model, memberSubject, rdfRest, true);
				// The successor was read before the member's statements are deleted below, because
				// removeAll on the member would also erase its rdf:rest.
				if (index == 0) {
					// Removing the first member within a list.
					model.remove(subject, predicate, memberSubject);
					model.add(subject, predicate, rdfRestNode);
				} else {
					// Not removing the first member within a list.
					Resource previousMemberSubject = memberSubjects.get(index - 1);
					model.remove(previousMemberSubject, rdfRest, memberSubject);
					model.add(previousMemberSubject, rdfRest, rdfRestNode);
				}

				// Remove the statements for the member being removed.
				model.removeAll(memberSubject, null, null);
			}
		} else {
			throw new IllegalArgumentException("index is not valid for the specified list");
		}
	}

	/***************************************************************************
	 * Removes the list member with the specified object for the specified
	 * subject and predicate.
	 **************************************************************************/
	public static void removeObjectFromList(Model model, Resource subject, Property predicate, RDFNode object) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		// Get the list objects.
		List<RDFNode> objects = getObjectsFromList(model, subject, predicate);

		// Get the index of the specified object and remove the list member
		// which is positionally equivalent.
		int index = objects.indexOf(object);
		// indexOf uses equals, so only the first member equal to the object is removed; later
		// duplicates stay in the list.
		if (index >= 0) {
			removeMemberFromList(model, subject, predicate, index);
		} else {
			throw new IllegalArgumentException("object is not in the list");
		}
	}

	public static void removeUriFromList(Model model, Uri subject, Uri predicate, Uri uri) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		removeObjectFromList(model, subject.asResource(), predicate.asProperty(), uri.asResource());
	}

	/***************************************************************************
	 * Returns a list of member subjects for the list contained within the model
	 * for the specified subject and predicate.
	 **************************************************************************/
	private static List<Resource> getListMemberSubjects(Model model, Resource subject, Property predicate) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		List<Resource> memberSubjects = new ArrayList<>();
		Resource memberSubject = getResourceForSubjectAndPredicate(model, subject, predicate, false);
		// The walk stops at rdf:nil. If the subject has no value for the predicate, it stops at
		// once and returns an empty list. Every member reached must carry exactly one
		// resource-valued rdf:rest.
		while (memberSubject != null && !rdfNil.equals(memberSubject)) {
			memberSubjects.add(memberSubject);
			memberSubject = getResourceForSubjectAndPredicate(model, memberSubject, rdfRest, true);
		}
		return memberSubjects;
	}

	/***************************************************************************
	 * Returns a list of objects for a list within a model for the specified
	 * subject and predicate.
	 **************************************************************************/
	public static List<RDFNode> getObjectsFromList(Model model, Resource subject, Property predicate) throws MissingStatementException,
			StatementObjectIsNotResourceException, MultipleStatementsException {
		List<RDFNode> objects = new ArrayList<>();
		for (Resource memberSubject : getListMemberSubjects(model, subject, predicate)) {
			objects.add(getObjectForSubjectAndPredicate(model, memberSubject, rdfFirst, true));
		}
		return objects;
	}

	public static List<Uri> getUris(Uri subject, Uri predicate, List<RDFNode> objects) throws StatementObjectIsNotResourceException {
		List<Uri> uriList = new ArrayList<>();
		for (RDFNode nodeObject : objects) {
			if (nodeObject.isURIResource()) {
				uriList.add(new Uri(nodeObject.asResource().getURI()));
			} else {
				throw new StatementObjectIsNotResourceException(subject.asResource(), predicate.asProperty());
			}
		}
		return uriList;
	}

	public static List<Uri> getUrisFromList(Model model, Uri subject, Uri predicate) throws StatementObjectIsNotResourceException,
			MissingStatementException, MultipleStatementsException {
		return getUris(subject, predicate, getObjectsFromList(model, subject.asResource(), predicate.asProperty()));
	}

	/***************************************************************************
	 * Removes all statements from the model that match the specified subject
	 * and predicate. The specified model cannot be null. The specified subject
	 * can be null which declines to filter on subject, predicate can be null
	 * which declines to filter on predicate.
	 **************************************************************************/
	public static void removeStatements(Model model, Resource subject, Property predicate) {
		if (model == null) {
			throw new NullPointerException("null model.");
		}

		// Matching statements are copied into a list before removal so the model is not changed
		// while its iterator is open.
		List<Statement> statementsToRemove = new ArrayList<>();
		StmtIterator iterator = model.listStatements(subject, predicate, (RDFNode) null);
		while (iterator.hasNext()) {
			statementsToRemove.add(iterator.next());
		}
		if (!statementsToRemove.isEmpty()) {
			model.remove(statementsToRemove);
		}
	}

	/***************************************************************************
	 * Recursively removes all statements that match the specified subject and
	 * predicate or reachable from the object of a statement previously removed.
	 * The specified model cannot be null. The specified subject can be null
	 * which declines to filter on subject, predicate can be null which declines
	 * to filter on predicate. Use with extreme care, potentially all statements
	 * reachable from the specified subject will be removed.
	 **************************************************************************/
	public static void recursiveRemoveStatements(Model model, Resource subject, Property predicate) {
		if (model == null) {
			throw new NullPointerException("null model.");
		}

		// Gather up all the statements to remove.
		List<Statement> statementsToRemove = new ArrayList<>();
		List<Resource> subjects = new ArrayList<>();
		// With a null subject and a null predicate this matches every statement, so the entire
		// model is removed.
		StmtIterator iterator = model.listStatements(subject, predicate, (RDFNode) null);
		while (iterator.hasNext()) {
			Statement statement = iterator.next();
			RDFNode object = statement.getObject();
			if (object.isResource()) {
				subjects.add(object.asResource());
			}
			statementsToRemove.add(statement);
		}

		// Gather up all the statements to remove that are subjects of the
		// objects from the statements previously added for removal.
		Set<Resource> doneSubjects = new HashSet<>();
		// The starting subject is marked done so that a path leading back to it is not walked
		// again. Literal objects are never followed.
		doneSubjects.add(subject);
		while (!subjects.isEmpty()) {
			List<Resource> nextSubjects = new ArrayList<>();

			for (Resource linkedSubject : subjects) {
				iterator = model.listStatements(linkedSubject, (Property) null, (RDFNode) null);
				while (iterator.hasNext()) {
					Statement statement = iterator.next();
					RDFNode object = statement.getObject();
					// doneSubjects keeps the breadth-first walk from revisiting a resource, so
					// cyclic graphs still terminate.
					if (object.isResource() && !doneSubjects.contains(object)) {
						nextSubjects.add(object.asResource());
					}
					statementsToRemove.add(statement);
				}
				doneSubjects.add(linkedSubject);
			}

			subjects = nextSubjects;
		}

		// Now remove the statements.
		model.remove(statementsToRemove);
	}

	/***************************************************************************
	 * Verifies if a statement exists. No argument can be null.
	 **************************************************************************/
	public static boolean statementExists(Model model, Resource subject, Property predicate, RDFNode object) {
		if (model == null) {
			throw new NullPointerException("null model");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (object == null) {
			throw new NullPointerException("null object");
		}

		StmtIterator i = model.listStatements(subject, predicate, object);
		return i.hasNext();
	}

	public static boolean statementExists(Model model, Uri subject, Uri predicate, RDFNode object) {
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		return statementExists(model, subject.asResource(), predicate.asProperty(), object);
	}

	public static boolean statementExists(Model model, Uri subjectUri, Uri predicateUri, Uri objectUri) {
		if (objectUri == null) {
			throw new NullPointerException("null object");
		}
		return statementExists(model, subjectUri, predicateUri, objectUri.asProperty());
	}

	/***************************************************************************
	 * Adds a statement and its reified statement to the model.
	 **************************************************************************/
	public static void addStatementForObjectWithReification(Model model, Uri subjectUri, Uri predicateUri, RDFNode object,
			Map<Uri, RDFNode> reifiedDataMap) {
		// Validate the parameters.
		if (model == null) {
			throw new NullPointerException("null model");
		}
		if (subjectUri == null) {
			throw new NullPointerException("null subject");
		}
		if (predicateUri == null) {
			throw new NullPointerException("null predicate");
		}
		if (object == null) {
			throw new NullPointerException("null object");
		}
		if (reifiedDataMap == null) {
			throw new NullPointerException("null reifiedDataMap");
		}
		// An empty map is rejected. getReifiedDataForStatementWithObject returns an empty map when
		// there is no attached data, and copyStatementsWithNewSubject takes that to mean the
		// statement is not reified.
		if (reifiedDataMap.isEmpty()) {
			throw new IllegalArgumentException("empty reifiedDataMap");
		}

		// Add the statement from the subject through the specified predicate to
		// the specified object, then reify the statement.
		Statement statement = model.createStatement(subjectUri.asResource(), predicateUri.asProperty(), object);
		model.add(statement);
		// The plain statement is added first and then reified. The map entries are attached to the
		// reification resource, not to the statement's subject.
		ReifiedStatement reifiedStatement = model.createReifiedStatement(statement);

		// Add any added data.
		for (Map.Entry<Uri, RDFNode> entry : reifiedDataMap.entrySet()) {
			model.add(reifiedStatement, entry.getKey().asProperty(), entry.getValue());
		}
	}

	/***************************************************************************
	 * See above comments.
	 **************************************************************************/
	public static void addStatementForObjectUriWithReification(Model model, Uri subjectUri, Uri predicateUri, Uri object,
			Map<Uri, RDFNode> reifiedDataMap) {
		if (object == null) {
			throw new NullPointerException("null object");
		}
		addStatementForObjectWithReification(model, subjectUri, predicateUri, object.asResource(), reifiedDataMap);
	}

	/***************************************************************************
	 * See above comments.
	 **************************************************************************/
	public static void addStatementForObjectPlainLiteralWithReification(Model model, Uri subjectUri, Uri predicateUri, String object,
			Map<Uri, RDFNode> reifiedDataMap) {
		if (object == null) {
			throw new NullPointerException("null object");
		}
		addStatementForObjectWithReification(model, subjectUri, predicateUri, ResourceFactory.createPlainLiteral(object), reifiedDataMap);
	}

	/***************************************************************************
	 * Removes a statement and its reified statement from the model.
	 **************************************************************************/
	public static void removeStatementForObjectWithReification(Model model, Uri subjectUri, Uri predicateUri, RDFNode objectUri) {

		// Validate the parameters.
		if (model == null) {
			throw new NullPointerException("null model");
		}
		if (subjectUri == null) {
			throw new NullPointerException("null subject");
		}
		if (predicateUri == null) {
			throw new NullPointerException("null predicate");
		}
		if (objectUri == null) {
			throw new NullPointerException("null object");
		}

		StmtIterator i = model.listStatements(subjectUri.asResource(), predicateUri.asProperty(), objectUri);
		// Reifications are looked up for each matching statement while it is still present, before
		// the statements are removed below.
		List<ReifiedStatement> reifiedStatements = new ArrayList<>();
		List<Statement> statements = new ArrayList<>();
		while (i.hasNext()) {
			Statement statement = i.next();
			RSIterator j = model.listReifiedStatements(statement);
			while (j.hasNext()) {
				ReifiedStatement reifiedStatement = j.next();
				reifiedStatements.add(reifiedStatement);
			}
			statements.add(statement);
		}

		// First remove any old statements.
		if (!statements.isEmpty()) {
			model.remove(statements);
		}

		// Remove the old reification(s).
		for (ReifiedStatement oldReifiedStatement : reifiedStatements) {
			// removeAll drops the extra data attached to the reification resource.
			// removeReification then drops the rdf:subject, rdf:predicate, rdf:object and rdf:type
			// statements that make up the reification.
			model.removeAll(oldReifiedStatement, null, null);
			model.removeReification(oldReifiedStatement);
		}
	}

	/***************************************************************************
	 * See above comments.
	 **************************************************************************/
	public static void removeStatementForObjectUriWithReification(Model model, Uri subjectUri, Uri predicateUri, Uri objectUri) {
		if (objectUri == null) {
			throw new NullPointerException("null object");
		}
		removeStatementForObjectWithReification(model, subjectUri, predicateUri, objectUri.asResource());
	}

	/***************************************************************************
	 * See above comments.
	 **************************************************************************/
	public static void removeStatementForObjectPlainLiteralWithReification(Model model, Uri subjectUri, Uri predicateUri, String object) {
		if (object == null) {
			throw new NullPointerException("null object");
		}
		removeStatementForObjectWithReification(model, subjectUri, predicateUri, ResourceFactory.createPlainLiteral(object));
	}

	/***************************************************************************
	 * Returns any reified data for a statement.
	 **************************************************************************/
	public static Map<Uri, RDFNode> getReifiedDataForStatementWithObject(Model model, Uri subjectUri, Uri predicateUri, RDFNode object) {
		Map<Uri, RDFNode> reifiedDataMap = new HashMap<>();

		// If the statement is reified then process it.
		Statement statement = model.createStatement(subjectUri.asResource(), predicateUri.asProperty(), object);
		RSIterator i = model.listReifiedStatements(statement);
		while (i.hasNext()) {
			ReifiedStatement reifiedStatement = i.next();

			// Gather up all the statements for the reification.
			StmtIterator j = model.listStatements(reifiedStatement, null, (RDFNode) null);
			while (j.hasNext()) {
				statement = j.next();
				Uri reifiedPredicateUri = new Uri(statement.getPredicate().getURI());

				// Don't include any of the statements that are part of the
				// complete reified statement.
				if (!REIFIED_PREDICATES_TO_IGNORE.contains(reifiedPredicateUri)) {
					// When a statement has several reifications, a predicate found on more than
					// one of them keeps the value seen last.
					reifiedDataMap.put(reifiedPredicateUri, statement.getObject());
				}
			}
		}

		return reifiedDataMap;
	}

	/***************************************************************************
	 * See above comments.
	 **************************************************************************/
	public static Map<Uri, RDFNode> getReifiedDataForStatementWithObjectUri(Model model, Uri subjectUri, Uri predicateUri, Uri objectUri) {
		if (objectUri == null) {
			throw new NullPointerException("null object");
		}
		return getReifiedDataForStatementWithObject(model, subjectUri, predicateUri, objectUri.asResource());
	}

	public static Map<Uri, RDFNode> getReifiedDataForStatementWithObjectPlainLiteral(Model model, Uri subjectUri, Uri predicateUri,
			String object) {
		if (object == null) {
			throw new NullPointerException("null object");
		}
		return getReifiedDataForStatementWithObject(model, subjectUri, predicateUri, ResourceFactory.createPlainLiteral(object));
	}

	/***************************************************************************
	 * Creates a typed literal from a date.
	 **************************************************************************/
	public static Literal createTypedLiteralFromDate(Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		// A Calendar typed literal becomes an xsd:dateTime, which is the type getDateFromLiteral
		// and getObjectFromRDFNode accept.
		return ResourceFactory.createTypedLiteral(calendar);
	}

	/***************************************************************************
	 * Creates a typed literal for the current date and time.
	 **************************************************************************/
	public static Literal createTypedLiteralForCurrentDateTime() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return ResourceFactory.createTypedLiteral(calendar);
	}

	/***************************************************************************
	 * Gets a date from a literal.
	 **************************************************************************/
	public static Date getDateFromLiteral(Literal l) throws IncorrectDataTypeException {
		// A plain literal has no datatype URI and is rejected here as well.
		if (!ModelUtils.XSD_DATE_TIME.equals(l.getDatatypeURI())) {
			throw new IncorrectDataTypeException(l.getDatatypeURI(), XSD_DATE_TIME);
		}
		XSDDateTime xsdDateTime = (XSDDateTime) l.getValue();
		return xsdDateTime.asCalendar().getTime();
	}

	public static Date getDateFromBinding(QueryResult.Binding binding) throws IncorrectDataTypeException {
		if (!ModelUtils.XSD_DATE_TIME.equals(binding.getDataType())) {
			throw new IncorrectDataTypeException(binding.getDataType(), XSD_DATE_TIME);
		}
		// The binding value is parsed as the lexical form of an xsd:dateTime through a typed
		// literal.
		Literal l = ResourceFactory.createTypedLiteral(binding.getValue(), XSDDatatype.XSDdateTime);
		XSDDateTime xsdDateTime = (XSDDateTime) l.getValue();
		return xsdDateTime.asCalendar().getTime();
	}

	/***************************************************************************
	 * Creates a typed literal from a BigInteger.
	 **************************************************************************/
	public static Literal createTypedLiteral(BigInteger value) {
		return ResourceFactory.createTypedLiteral(value);
	}

	/***************************************************************************
	 * Gets a BigInteger from a literal.
	 **************************************************************************/
	public static BigInteger getBigIntegerFromLiteral(Literal l) throws IncorrectDataTypeException {
		if (!ModelUtils.XSD_INTEGER.equals(l.getDatatypeURI())) {
			throw new IncorrectDataTypeException(l.getDatatypeURI(), XSD_INTEGER);
		}
		Object o = l.getValue();
		// For small xsd:integer values Jena can return a narrower Number. Any value that is not
		// already a BigInteger is rebuilt from its decimal text.
		return o instanceof BigInteger ? (BigInteger) o : new BigInteger(o.toString());
	}

	/***************************************************************************
	 * Converts an RDF model to absolute URIs with the specified resource base.
	 **************************************************************************/
	public static Model convertModelToAbsoluteUris(Model source, Uri resourceBaseUri) {
		return convertModel(source, resourceBaseUri.asUriString(), resourceBaseUri.asUriString());
	}

	/***************************************************************************
	 * Converts an RDF model to RDF with relative URIs in the model relative to
	 * the specified resource base.
	 **************************************************************************/
	public static Model convertModelToRelativeUris(Model source, Uri resourceBaseUri) {
		return convertModel(source, "", resourceBaseUri.asUriString());
	}

	public static Model convertModelToRelativeUris(Model source, String resourceBaseUri) {
		return convertModel(source, "", resourceBaseUri);
	}

	/***************************************************************************
	 * Converts an RDF model based on the specified read and write base URIs.
	 **************************************************************************/
	private static Model convertModel(Model source, String readBaseUri, String writeBaseUri) {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		try {
			// Create response model and copy RDF namespace prefixes.
			Model target = ModelFactory.createDefaultModel();
			target.setNsPrefixes(source.getNsPrefixMap());

			// Now convert the model.
			baos = new ByteArrayOutputStream();

			// Remove the runtime generated j. namespace prefixes.
			removeReservedForJenaNamespaces(source);
			// The writer can express URIs under writeBaseUri relative to it. Reading back against
			// readBaseUri resolves them to that base, or leaves them relative when reading against
			// an empty base. The source model's j. prefixes are removed in place first, so callers
			// see their model changed.
			source.write(baos, "RDF/XML", writeBaseUri);

			bais = new ByteArrayInputStream(baos.toByteArray());

			// Use a reader to be able to turn off the warning about resolving
			// URIs against an empty base.
			RDFReader r = new com.hp.hpl.jena.rdfxml.xmlinput.JenaReader();
			r.setProperty("WARN_RESOLVING_URI_AGAINST_EMPTY_BASE", "EM_IGNORE");
			r.read(target, bais, readBaseUri);

			return target;
		} finally {
			// Closing byte-array streams does not affect their contents; the IOException catches
			// only satisfy the checked signature.
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/***************************************************************************
	 * Creates a Jena model from the specified triples.
	 **************************************************************************/
	public static Model createModelFromTriples(Collection<Triple> triples) {
		Graph g = GraphFactory.createDefaultGraph();
		for (Triple triple : triples) {
			g.add(triple);
		}
		return ModelFactory.createModelForGraph(g);
	}

	/***************************************************************************
	 * Creates a copy of the specified model where URIs which match keys within
	 * the rename map have been renamed to the value within the rename map.
	 **************************************************************************/
	public static Model renameUris(Model source, Map<Uri, Uri> renameMap) {
		Model target = ModelFactory.createDefaultModel();
		// Copy over any namespace prefixes.
		target.setNsPrefixes(source.getNsPrefixMap());

		StmtIterator iterator = source.listStatements();
		while (iterator.hasNext()) {
			Statement statement = iterator.next();

			// Check to see whether the subject needs to be renamed.
			Resource subject = statement.getSubject();
			// Blank-node subjects and literal objects are copied unchanged; only URI nodes pass
			// through rename.
			if (subject.isURIResource()) {
				Uri subjectUri = new Uri(subject.asResource().getURI());
				subjectUri = subjectUri.rename(renameMap);
				subject = subjectUri.asResource();
			}

			// Check to see whether the predicate needs to be renamed.
			Property predicate = statement.getPredicate();
			// Predicates are always URIs, so they are renamed without a check.
			Uri predicateUri = new Uri(predicate.getURI());
			predicateUri = predicateUri.rename(renameMap);
			predicate = predicateUri.asProperty();

			// Check to see whether the object needs to be renamed.
			RDFNode object = statement.getObject();
			if (object.isURIResource()) {
				Uri objectUri = new Uri(object.asResource().getURI());
				objectUri = objectUri.rename(renameMap);
				object = objectUri.asResource();
			}

			// Now add the properly renamed statement to the target.
			target.add(subject, predicate, object);
		}

		// The target holds a set of statements, so source statements that rename to the same
		// triple collapse into one.
		return target;
	}

	/***************************************************************************
	 * Normalizes all literals within a model which are not normalized.
	 **************************************************************************/
	public static void nfcNormalizeLiterals(Model model) {
		List<Statement> statementsToBeRemoved = new ArrayList<>();
		List<Statement> statementsToBeAdded = new ArrayList<>();
		StmtIterator iter = model.listStatements();
		while (iter.hasNext()) {
			Statement s = iter.next();
			RDFNode n = s.getObject();
			if (n.isLiteral()) {
				Literal literal1 = n.asLiteral();
				Literal literal2 = nfcNormalize(literal1);
				// nfcNormalize returns the same literal when nothing changes, so this test selects
				// only literals whose text was altered.
				if (!literal2.equals(literal1)) {
					statementsToBeRemoved.add(s);
					statementsToBeAdded.add(model.createStatement(s.getSubject(), s.getPredicate(), literal2));
				}
			}
		}

		// Remove the statements.
		if (!statementsToBeRemoved.isEmpty()) {
			// Changes are collected during iteration and applied afterwards so the model is not
			// modified while it is being listed.
			model.remove(statementsToBeRemoved);
		}

		// Add the statements.
		if (!statementsToBeAdded.isEmpty()) {
			model.add(statementsToBeAdded);
		}
	}

	/***************************************************************************
	 * Returns a list of statements in a model which match the specified subject,
	 * predicate and object. The specified model cannot be null. The specified
	 * subject can be null which declines to filter on subject, predicate can be
	 * null which declines to filter on predicate, object can be null which
	 * declines to filter on object.
	 **************************************************************************/
	public static List<Statement> getStatements(Model model, Resource subject, Property predicate, RDFNode object) {
		if (model == null) {
			throw new NullPointerException("null model");
		}

		List<Statement> result = new ArrayList<>();
		StmtIterator iterator = model.listStatements(subject, predicate, object);
		while (iterator.hasNext()) {
			result.add(iterator.next());
		}

		return result;
	}

	public static Collection<Statement> getStatements(Model model, Uri subject, Uri predicate) {
		return getStatements(model, subject == null ? null : subject.asResource(), predicate == null ? null : predicate.asProperty(), null);
	}

	/***************************************************************************
	 * Returns the Unicode normalized literal.
	 **************************************************************************/
	public static Literal nfcNormalize(Literal l) {
		String value1 = l.getString();
		String value2 = UnicodeUtils.nfcNormalize(value1);
		// The same instance is returned when the text is already normalized.
		if (value2.equals(value1)) {
			return l;
		}

		RDFDatatype dataType = l.getDatatype();
		Model model = l.getModel();
		// A plain literal keeps its language tag. A typed literal keeps its datatype and takes the
		// normalized lexical form. The replacement is created through the literal's own model.
		if (dataType == null) {
			return model.createLiteral(value2, l.getLanguage());
		}
		return model.createTypedLiteral(value2, dataType);
	}

	/***************************************************************************
	 * Make a copy of the specified model. Note that blank nodes will be
	 * preserved in the copy. The namespaces will be copied.
	 **************************************************************************/
	public static Model copyModel(Model model) {
		Model copy = ModelFactory.createDefaultModel();
		// The prefix map is copied into a new map before being set on the copy.
		copy.setNsPrefixes(new HashMap<>(model.getNsPrefixMap()));
		// The same nodes are added, so blank nodes keep their identity in the copy.
		copy.add(model);
		return copy;
	}

	/***************************************************************************
	 * Returns an RDFNode regardless of input type
	 **************************************************************************/
	public static RDFNode getRDFNodeForObject(Object o) {
		if (o instanceof String) {
			return ResourceFactory.createPlainLiteral((String) o);
		} else if (o instanceof XmlLiteral) {
			XmlLiteral xmlLiteral = (XmlLiteral) o;
			return xmlLiteral.getLiteral();
		} else if (o instanceof Date) {
			// Dates become xsd:dateTime literals, which getObjectFromRDFNode turns back into Date.
			return createTypedLiteralFromDate((Date) o);
		} else if (o instanceof Uri) {
			Uri uri = (Uri) o;
			return uri.asResource();
		} else {
			// For any other type, Jena infers the literal's datatype from the Java class.
			return ResourceFactory.createTypedLiteral(o);
		}
	}

	/***************************************************************************
	 * Converts an RDF node to an object. The node is expected to not be blank.
	 * If it is blank an exception is thrown.
	 **************************************************************************/
	public static Object getObjectFromRDFNode(RDFNode node) {
		// Blank nodes are rejected before the literal and URI branches are tried.
		if (node.isAnon()) {
			throw new IllegalArgumentException("node cannot be a blank node");
		}

		if (node.isLiteral()) {
			// Literal values within a model have more than just a value, they
			// have a data type. Create the right data type for the returned
			// value.
			Literal literal = node.asLiteral();
			RDFDatatype rdfDataType = literal.getDatatype();
			if (rdfDataType == null) {
				// No datatype means a plain literal; only its text is returned and any language
				// tag is dropped.
				return literal.getString();
			} else if (rdfDataType.equals(XMLLiteralType.theXMLLiteralType)) {
				return new XmlLiteral(literal);
			} else if (rdfDataType.equals(XSDDatatype.XSDdateTime)) {
				XSDDateTime xsdDateTime = (XSDDateTime) literal.getValue();
				return xsdDateTime.asCalendar().getTime();
			} else if (rdfDataType.equals(XSDDatatype.XSDinteger)) {
				// xsd:integer always comes back as a BigInteger built from the lexical form,
				// whatever its size.
				return new BigInteger(literal.getString());
			} else {
				return literal.getValue();
			}
		} else if (node.isURIResource()) {
			return new Uri(node.asResource().getURI());
		} else {
			throw new IllegalArgumentException("Unsupported type");
		}
	}

	/***************************************************************************
	 * Removes the namespace prefixes starting with "j.", which are generated by
	 * the runtime for namespace URIs that have no prefix.
	 **************************************************************************/
	public static void removeReservedForJenaNamespaces(Model model) {
		Map<String, String> prefixes = model.getNsPrefixMap();
		// Keys are copied to a list first so prefixes can be removed while looping.
		List<String> keyList = new ArrayList<>(prefixes.keySet());
		for (String key : keyList) {
			if (key.startsWith("j.")) {
				model.removeNsPrefix(key);
			}
		}
	}

	/***************************************************************************
	 * Copies the statements with the specified subject and predicate to the
	 * newly specified subject.
	 **************************************************************************/
	public static void copyStatementsWithNewSubject(Model model, Uri subject, Uri predicate, Uri newSubject) {
		// Validate input parameters.
		if (model == null) {
			throw new NullPointerException("null model");
		}
		if (subject == null) {
			throw new NullPointerException("null subject");
		}
		if (predicate == null) {
			throw new NullPointerException("null predicate");
		}
		if (newSubject == null) {
			throw new NullPointerException("null newSubject");
		}
		if (newSubject.equals(subject)) {
			throw new IllegalArgumentException("newSubject equals subject");
		}

		try {
			// Now copy selected statements to a new subject.
			List<RDFNode> objects = ModelUtils.getObjectsForSubjectAndPredicate(model, subject, predicate, false);
			// Only additions happen here; the original statements on subject stay in the model.
			for (RDFNode object : objects) {

				// Check to see if the statement is reified.
				Map<Uri, RDFNode> reifiedDataMap = ModelUtils.getReifiedDataForStatementWithObject(model, subject, predicate, object);
				if (reifiedDataMap.isEmpty()) {
					// There is no reification and the statement can simply by
					// added to the actual subject.
					model.add(newSubject.asResource(), predicate.asProperty(), object);
				} else {
					// The statement to be added is reified, recreate the
					// statement and its reification for the new subject.
					ModelUtils.addStatementForObjectWithReification(model, newSubject, predicate, object, reifiedDataMap);
				}
			}
		} catch (MissingStatementException mse) {
			// The lookup above passes required=false and so does not raise this. If it is raised
			// anyway, it is logged with an empty id and the method returns normally.
			mse.getError("").log();
		}
	}

	/***************************************************************************
	 * Base exception for a problem with the statements for a subject and
	 * predicate.
	 **************************************************************************/
	public static abstract class BadStatementException extends Exception {
		private static final long serialVersionUID = 1L;

		private final Resource subject;
		private final Property predicate;
		/**
		 * The subject may be null and is then reported as "" by getSubjectString. Every getMessage
		 * and getError calls predicate.toString(), so the predicate must not be null.
		 */
		protected BadStatementException(Resource subject, Property predicate) {
			this.subject = subject;
			this.predicate = predicate;
		}
		public Resource getSubject() {
			return subject;
		}
		public String getSubjectString() {
			return subject == null ? "" : subject.toString();
		}
		public Property getPredicate() {
			return predicate;
		}
		public abstract PdError getError(String id);
	}

	/***************************************************************************
	 * There was a problem finding a required statement.
	 **************************************************************************/
	public static class MissingStatementException extends BadStatementException {
		private static final long serialVersionUID = 1L;

		MissingStatementException(Resource subject, Property predicate) {
			super(subject, predicate);
		}

		@Override
		public PdError getError(String id) {
			return new PdError(ErrorDefinition.RESOURCE_MISSING_REQUIRED_DATA, Arrays.asList(id, getSubjectString(), getPredicate()
					.toString()));
		}

		@Override
		public String getMessage() {
			return "Missing statement for subject " + getSubjectString() + " and predicate " + getPredicate().toString() + ".";
		}
	}

	/***************************************************************************
	 * There were multiple statements found for a single statement. There was a
	 * problem.
	 **************************************************************************/
	public static class MultipleStatementsException extends BadStatementException {
		private static final long serialVersionUID = 1L;

		private final int numberOfStatements;

		public MultipleStatementsException(Resource subject, Property predicate, int numberOfStatements) {
			super(subject, predicate);
			this.numberOfStatements = numberOfStatements;
		}

		@Override
		public PdError getError(String id) {
			return new PdError(ErrorDefinition.RESOURCE_HAS_MULTIPLE_STATEMENTS, Arrays.asList(new Object[] { id, getSubjectString(),
					getPredicate().toString(), Integer.valueOf(numberOfStatements) }));
		}

		@Override
		public String getMessage() {
			return "There are " + numberOfStatements + " statements for subject " + getSubjectString() + " and predicate "
					+ getPredicate().toString() + " when only a maximum of one is allowed.";
		}
	}

	/***************************************************************************
	 * There exists a statement, but the statement's object is not a literal.
	 **************************************************************************/
	public static class StatementObjectIsNotLiteralException extends BadStatementException {
		private static final long serialVersionUID = 1L;

		public StatementObjectIsNotLiteralException(Resource subject, Property predicate) {
			super(subject, predicate);
		}

		@Override
		public PdError getError(String id) {
			return new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_LITERAL, Arrays.asList(id, getSubjectString(), getPredicate()
					.toString()));
		}

		@Override
		public String getMessage() {
			return "Statement for subject " + getSubjectString() + " and predicate " + getPredicate().toString() + " is not a literal.";
		}
	}

	/***************************************************************************
	 * There exists a statement, but the statement's object is not a resource.
	 **************************************************************************/
	public static class StatementObjectIsNotResourceException extends BadStatementException {
		private static final long serialVersionUID = 1L;

		public StatementObjectIsNotResourceException(Resource subject, Property predicate) {
			super(subject, predicate);
		}

		@Override
		public PdError getError(String id) {
			return new PdError(ErrorDefinition.RESOURCE_STATEMENT_NOT_OBJECT_RESOURCE, Arrays.asList(id, getSubjectString(), getPredicate()
					.toString()));
		}

		@Override
		public String getMessage() {
			return "Statement for subject " + getSubjectString() + " and predicate " + getPredicate().toString() + " is not a resource.";
		}
	}

	/***************************************************************************
	 * A literal has an incorrect datatype.
	 **************************************************************************/
	public static class IncorrectDataTypeException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String actualDataTypeUri;
		private final String requiredDataTypeUri;

		public IncorrectDataTypeException(String actualDataTypeUri, String requiredDataTypeUri) {
			// A null actual datatype URI, as from a plain literal, is stored as "" so messages and
			// errors never carry null for it.
			this.actualDataTypeUri = actualDataTypeUri == null ? "" : actualDataTypeUri;
			this.requiredDataTypeUri = requiredDataTypeUri;
		}

		public String getActualDataTypeUri() {
			return actualDataTypeUri;
		}

		public String getRequiredDataTypeUri() {
			return requiredDataTypeUri;
		}

		public PdError getError(String id, Resource subject, Property predicate) {
			// subject.getURI() is null for a blank-node subject, and that null goes into the error
			// arguments.
			return new PdError(ErrorDefinition.RESOURCE_STATEMENT_OBJECT_LITERAL_INCORRECT_DATATYPE, Arrays.asList(id, subject.getURI(),
					predicate.getURI(), actualDataTypeUri, requiredDataTypeUri));
		}

		public PdError getError(String id, Uri subject, Uri predicate) {
			return getError(id, subject.asResource(), predicate.asProperty());
		}

		@Override
		public String getMessage() {
			StringBuilder sb = new StringBuilder("Incorrect datatype, ");
			sb.append("requiredDataTypeUri=");
			sb.append(requiredDataTypeUri);
			sb.append(", ");
			sb.append("actualDataTypeUri=");
			sb.append(actualDataTypeUri);
			return sb.toString();
		}
	}
}
