/*
 * Checks that the server's built-in tracked resource set (TRS) is well formed and agrees with the
 * resources it tracks, and reports the outcome on a results stream. The execute method reads the
 * TRS model, checks its type and empty base, then follows the trs:previous links from change log
 * to change log, checking each change in every list. The per-change checks share two instance
 * fields, the latest change type per resource and the last order value, which are reset at the
 * start and end of each run. Problems found along the way are gathered in a StringBuilder and
 * thrown together at the end, while malformed RDF, a bad change type or a circular chain stops the
 * run at once.
 */
package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ModelUtils.BadStatementException;
import com.ibm.relm.productdefapi.ModelUtils.IncorrectDataTypeException;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.IPublicModel;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetResource;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetUpdater;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * The implementation of the PdTestAction that validates the existing TRS
 * and change records.
 */
class PdTestValidateTrsAction extends PdTestAction {

    // RDF/RDFS/TRS namespaces and URIs that are frequently referenced
    private static final String NAMESPACE_TRS					    = "http://jazz.net/ns/trs#";
    private static final String NAMESPACE_RDFS					    = "http://www.w3.org/2000/01/rdf-schema#";
    private static final Resource TRS_RDF_TYPE_TRACKED_RESOURCE_SET = ResourceFactory.createResource(NAMESPACE_TRS + "TrackedResourceSet");
    private static final Property TRS_BASE 						    = ResourceFactory.createProperty(NAMESPACE_TRS + "base");
    private static final Resource TRS_RDF_TYPE_CHANGELOG 		    = ResourceFactory.createResource(NAMESPACE_TRS + "ChangeLog");
    private static final Property TRS_CHANGE_LOG 				    = ResourceFactory.createProperty(NAMESPACE_TRS + "changeLog");
    private static final Property TRS_CHANGES 					    = ResourceFactory.createProperty(NAMESPACE_TRS + "changes");
    private static final Resource TRS_RDF_TYPE_CREATION             = ResourceFactory.createResource(NAMESPACE_TRS + "Creation");
    private static final Resource TRS_RDF_TYPE_MODIFICATION         = ResourceFactory.createResource(NAMESPACE_TRS + "Modification");
    private static final Resource TRS_RDF_TYPE_DELETION             = ResourceFactory.createResource(NAMESPACE_TRS + "Deletion");
    private static final Property TRS_CHANGED 					    = ResourceFactory.createProperty(NAMESPACE_TRS + "changed");
    private static final Property TRS_ORDER 					    = ResourceFactory.createProperty(NAMESPACE_TRS + "order");
    private static final Property TRS_PREVIOUS 					    = ResourceFactory.createProperty(NAMESPACE_TRS + "previous");
    private static final Property TRS_CUTOFF_EVENT 				    = ResourceFactory.createProperty(NAMESPACE_TRS + "cutoffEvent");
    private static final Property RDFS_MEMBER 					    = ResourceFactory.createProperty(NAMESPACE_RDFS + "member");

    /**
     * For each resource that is tracked, we keep track of the type of the
     * most recent change that was made. The key of this Map is the URI of
     * the resource. The value of the Map is the rdf:type of the most
     * recent change made to the resource.
     */
	private Map<Uri,Resource> lastChangeTypeForResource = new HashMap<Uri,Resource>();

	/**
	 * The last order value (from the most recent change record viewed).
	 */
	private BigInteger lastOrder = null;

    /**
     * No validation is necessary for the 'validate-trs' action.
     * 
     * @param arguments the arguments to the 'validate-trs' action
     * @throws PdTestException if the validation fails
     * @throws BadStatementException if there is an unrecoverable problem parsing RDF 
     */
    @Override
    void validate(PdTestActionArguments arguments) throws PdTestException, BadStatementException {
    	// nothing to validate
    }

    /**
     * The 'validate-trs' action executes the check to make sure the current
     * TRS and change records are valid.
     * 
     * @param arguments the arguments to the 'validate-trs' action
     * @param resultsStream the PrintStream where any results should be written
     * @throws PdTestException if the action fails
     * @throws BadStatementException if there is an unrecoverable problem parsing RDF 
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream resultsStream) throws PdTestException, BadStatementException {

    	// Called before any resource is read, so all the checks below see the TRS state as it
    	// stands once this call returns.
    	TrackedResourceSetUpdater.waitForZeroBacklog();

    	// The dump of TRS contents is off unless requested; a null stream is how every helper
    	// below knows to print nothing, as each print is guarded by a null check.
    	Boolean showTrs = arguments.getShowTrs(false);
    	PrintStream showTrsStream = (Boolean.TRUE.equals(showTrs) ? resultsStream : null);

    	// Both fields carry state from one change to the next, so they must start empty; the
    	// finally block clears them again so a reused action instance never starts with stale
    	// data.
    	lastChangeTypeForResource.clear();
    	lastOrder = null;
		StringBuilder errors = new StringBuilder();

    	try {

	    	// validate the TRS
        	Uri trsUri = TrackedResourceSetResource.getBuiltInTrackedResourceSetUri();
			Model trsModel = getModelFromResource(trsUri, true, errors);
			if (trsModel == null) {
				throw new PdTestException(errors.toString());
			}
        	// Also walks the change list embedded in the TRS model, so the returned value is the
        	// trs:previous of that first change log, or null when there is none.
        	Uri changeLogUri = validateTrsModelAndGetNextChangeLogUri(trsUri, trsModel, showTrsStream, errors);

        	// we'll keep a set of all of the changeLogs that we process so that we can detect error conditions
        	// (corruption in the data that incorrectly includes a circularity in the changeLog list)
        	Set<Uri> changeLogUris = new HashSet<Uri>();
        	// The set starts with the first change log so a later log pointing back to it is
        	// caught as a circularity rather than looping forever.
        	changeLogUris.add(changeLogUri);

        	// validate all of the changeLogs referenced by the TRS
        	while ((changeLogUri != null) && !changeLogUri.equals(RdfConstants.RDF_NIL) ) {

        		// Each later change log is a separate resource, fetched with mustExist set, so a
        		// missing log raises a PdTestException instead of quietly ending the chain.
        		Model changeLogModel = getModelFromResource(changeLogUri, true, errors);
        		if (changeLogModel == null) {
        			break;
        		}
        		Uri nextChangeLogUri = validateChangeLogModelAndGetNextUri(changeLogUri, changeLogModel, showTrsStream, errors);
	        	// For example, logs A→B→A: after A, the set holds {A, B}; B's previous is A, which
	        	// is already present, so the run stops here.
	        	if (changeLogUris.contains(nextChangeLogUri)) {
	        		String message = new StringBuilder("Error: There is a circularity in changeLog ").append(changeLogUri.asUriString())
	        							.append(" referencing a previous changeLog ").append(nextChangeLogUri.asUriString()).append(".").toString();
	        		resultsStream.println(message);
	        		errors.append(message).append("\n");
	        		throw new PdTestException(errors.toString());
	        	}
	        	changeLogUris.add(nextChangeLogUri);
	        	changeLogUri = nextChangeLogUri;
        	}

        	// Checks that only append to errors let the walk finish, so a single failure reports
        	// every problem found instead of only the first.
        	if (errors.length() > 0) {
        		throw new PdTestException(errors.toString());
        	}

        	resultsStream.print("TRS validated successfully");

		} finally {
	    	lastChangeTypeForResource.clear();
	    	lastOrder = null;
		}
    }

	/*
	 * private methods used
	 */

    private Model getModelFromResource(Uri uri, boolean mustExist, StringBuilder errors) throws PdTestException {
    	// The current thread context is saved and replaced with the admin one for the fetch, and
    	// the finally block restores it even when the fetch throws.
    	HttpContext oldContext = ThreadContext.get();
    	ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
     	ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
    	try {
        	AbstractResource resource = ResourceUtils.getResource(uri, AbstractResource.class);
        	// A resource that is not RDF yields an empty model rather than null, so for the
        	// existence check it counts as present.
        	if (!(resource instanceof AbstractRdfResource)) {
        		return ModelFactory.createDefaultModel();
        	}
        	// Lookups below use the absolute resource URI as subject, so relative URIs in the
        	// fetched model are first resolved against the resource's own URI.
        	Model model = (resource instanceof IPublicModel) ? ((IPublicModel)resource).getPublicModel() : ((AbstractRdfResource)resource).getCopyOfModel();
        	return ModelUtils.convertModelToAbsoluteUris(model, uri);
    	} catch (ProductDefinitionException exception) {
    		StatusLine statusLine = exception.getStatusLineForFirstInternalError();
    		if (statusLine != null) {
    			// Only a 404 on a fetch that may be absent maps to null; any other failure, or a
    			// 404 when the resource must exist, becomes a PdTestException.
    			if ((statusLine.getStatusCode() == 404) && !mustExist) {
    				return null;
    			}
    		}
    		throw new PdTestException(exception);
    	} finally {
    		ThreadContext.set(oldContext);
    	}
    }

    /**
     * Prints the TRS header when dumping, then returns the next change log URI to follow, or null
     * when the TRS names no change log or names rdf:nil.
     */
    private Uri validateTrsModelAndGetNextChangeLogUri(Uri trsUri, Model trsModel, PrintStream showTrsStream, StringBuilder errors) throws PdTestException {
        if (showTrsStream != null) {
        	showTrsStream.println(new StringBuilder("\ntrs:TrackedResourceSet at ").append(trsUri.asUriString()).toString());
    	}
    	try {
	        Resource trsSubject = trsUri.asResource();
	        RDFNode rdfType = ModelUtils.getObjectForSubjectAndPredicate(trsModel, trsSubject, RdfConstants.RDF_TYPE.asProperty(), true);
	        assertEquals("TRS rdf:type", TRS_RDF_TYPE_TRACKED_RESOURCE_SET, rdfType, errors);

	        // validate that we have an empty base
	        Resource trsBase = ModelUtils.getObjectForSubjectAndPredicate(trsModel, trsSubject, TRS_BASE, true).asResource();
	        Resource cutoff = ModelUtils.getObjectForSubjectAndPredicate(trsModel, trsBase, TRS_CUTOFF_EVENT, true).asResource();
	        // The cutoff event must be rdf:nil and the base must list zero rdfs:member entries;
	        // mismatches are recorded in errors without stopping the run.
	        assertEquals("TRS trs:base trs:cutoffEvent", RdfConstants.RDF_NIL.asResource(), cutoff, errors);
	        List<RDFNode> baseMembers = ModelUtils.getObjectsForSubjectAndPredicate(trsModel, trsBase, RDFS_MEMBER, false);
	        assertEquals("TRS trs:base number of members", 0, baseMembers.size(), errors);

	       	Resource changeLogResource = ModelUtils.getResourceForSubjectAndPredicate(trsModel, trsSubject, TRS_CHANGE_LOG, false);
	        Uri changeLogUri = (changeLogResource == null) ? null : new Uri(changeLogResource.getURI());
        	if (showTrsStream != null) {
        		showTrsStream.println(new StringBuilder("    changeLog=").append(changeLogUri).toString());
        	}
	        return ((changeLogUri == null) || changeLogUri.equals(RdfConstants.RDF_NIL)) ? null : validateChangeLogModelAndGetNextUri(changeLogUri, trsModel, showTrsStream, errors);
    	} catch (BadStatementException exception) {
    		// Malformed RDF is fatal; the N-Triples dump of the whole TRS model is appended so the
    		// bad statement can be located.
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(trsModel)).toString());
    	}
    }

    /**
     * Checks one change log's type, validates every change in its trs:changes list, and returns
     * its trs:previous URI, or null when it has none.
     */
    private Uri validateChangeLogModelAndGetNextUri(Uri changeLogUri, Model changeLogModel, PrintStream showTrsStream, StringBuilder errors) throws PdTestException {
    	try {
	        Resource changeLogSubject = changeLogUri.asResource();
	        RDFNode rdfType = ModelUtils.getObjectForSubjectAndPredicate(changeLogModel, changeLogSubject, RdfConstants.RDF_TYPE.asProperty(), true);
	        assertEquals("TRS ChangeLog rdf:type", TRS_RDF_TYPE_CHANGELOG, rdfType, errors);

	        Resource changes = ModelUtils.getResourceForSubjectAndPredicate(changeLogModel, changeLogSubject, TRS_CHANGES, true);
	        Resource previous = ModelUtils.getResourceForSubjectAndPredicate(changeLogModel, changeLogSubject, TRS_PREVIOUS, false);
	        if (showTrsStream != null) {
	        	showTrsStream.println(new StringBuilder("\ntrs:ChangeLog at ").append(changeLogUri.asUriString()).toString());
	        	if (previous != null) {
	        		showTrsStream.println(new StringBuilder("    trs:previous=").append(previous.getURI()).toString());
	        	}
	        }

	    	// The changes are an RDF list: each cell gives a change via rdf:first and the next
	    	// cell via rdf:rest, ending at rdf:nil; a list (c1 c2) visits c1, then c2, then stops.
	    	while (!changes.equals(RdfConstants.RDF_NIL.asResource())) {
	    		Resource change = ModelUtils.getResourceForSubjectAndPredicate(changeLogModel, changes, RdfConstants.RDF_FIRST.asProperty(), true);
	    		Uri changeUri = new Uri(change.getURI());
	    		validateChangeModel(changeUri, changeLogModel, showTrsStream, errors);
	    		changes = ModelUtils.getResourceForSubjectAndPredicate(changeLogModel, changes, RdfConstants.RDF_REST.asProperty(), true);
	    	}

	    	return (previous == null) ? null : new Uri(previous.getURI());
    	} catch (BadStatementException exception) {
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(changeLogModel)).toString());
    	} catch (PdTestException exception) {
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(changeLogModel)).toString(), exception);
    	}
    }

    /**
     * Checks one change: its type must be Creation, Modification or Deletion, the first change met
     * for each resource must match whether that resource exists now, and order values must fall
     * strictly from change to change.
     */
    private void validateChangeModel(Uri changeUri, Model changeModel, PrintStream showTrsStream, StringBuilder errors) throws PdTestException {
    	try {
	        Resource changeSubject = changeUri.asResource();
	        RDFNode rdfType = ModelUtils.getObjectForSubjectAndPredicate(changeModel, changeSubject, RdfConstants.RDF_TYPE.asProperty(), true);
	        Resource changed = ModelUtils.getResourceForSubjectAndPredicate(changeModel, changeSubject, TRS_CHANGED, true);
	        Uri changedUri = new Uri(changed.getURI());
	        Literal orderLiteral = ModelUtils.getLiteralForSubjectAndPredicate(changeModel, changeSubject, TRS_ORDER, true);

	        if (showTrsStream != null) {
	        	showTrsStream.println(new StringBuilder("    trs:Change at ").append(changeUri.asUriString()).toString());
	        	showTrsStream.println(new StringBuilder("        rdf:type=").append(rdfType.toString()).toString());
	        	showTrsStream.println(new StringBuilder("        trs:changed=").append(changedUri.asUriString()).toString());
	        	showTrsStream.println(new StringBuilder("        trs:order=").append(orderLiteral.getString()).toString());
	    	}

	        // An unknown change type is fatal at once, unlike the existence and order checks,
	        // which only append to errors.
	        if (!rdfType.equals(TRS_RDF_TYPE_CREATION) && !rdfType.equals(TRS_RDF_TYPE_MODIFICATION) && !rdfType.equals(TRS_RDF_TYPE_DELETION)) {
	    		throw new PdTestException("Invalid change rdf:type");
	    	}

	        // Only the first change seen for a resource is its last operation; check that the
	        // resource's existence matches that change type.
	        if (!lastChangeTypeForResource.containsKey(changedUri)) {
	        	// The entry is stored before the fetch, so any later change seen for the same URI
	        	// skips this block; e.g. Deletion seen before Creation means only the deletion is
	        	// checked, and the resource must be absent.
	        	lastChangeTypeForResource.put(changedUri, rdfType.asResource());
	        	// Passing false lets a 404 come back as null, which is how "resource does not
	        	// exist" is detected here.
	        	Model model = getModelFromResource(changedUri, false, errors);
	        	if (rdfType.equals(TRS_RDF_TYPE_CREATION) || rdfType.equals(TRS_RDF_TYPE_MODIFICATION)) {
	        		if (model == null) {
	        			errors.append("Change ").append(changeUri.asUriString()).append(" is the last operation on ").append(changedUri.asUriString()).append(" but the referenced resource does not exist but should exist.\n");
	        		}
	        	} else {
	        		if (model != null) {
	        			errors.append("Change ").append(changeUri.asUriString()).append(" is the last operation on ").append(changedUri.asUriString()).append(" but the referenced resource exists when it should not.\n");
	        		}
	        	}
	        }
	    	
	    	BigInteger order = ModelUtils.getBigIntegerFromLiteral(orderLiteral);
	    	// lastOrder is not reset between change logs, so the strict decrease spans the whole
	    	// chain; e.g. orders 12, 11, 11 record an error at the third change because 11 is not
	    	// below 11.
	    	if ((lastOrder != null) && (order.compareTo(lastOrder) >= 0)) {
	    		errors.append("TRS order value of ").append(order.toString()).append(" for change ").append(changeUri.asUriString()).append(" is less than the previous order value of ").append(lastOrder.toString()).append("\n");
	    	}
	    	// Updated even after a violation, so each change is compared only with the one just
	    	// before it.
	    	lastOrder = order;

    	} catch (BadStatementException exception) {
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(changeModel)).toString());
    	} catch (PdTestException exception) {
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(changeModel)).toString(), exception);
    	} catch (IncorrectDataTypeException exception) {
    		throw new PdTestException(new StringBuilder(String.valueOf(exception.getMessage())).append('\n').append(modelToString(changeModel)).toString());
    	}
    }

    /**
     * Records a mismatch in errors and returns false instead of throwing, so validation continues
     * past it; equality uses the expected value's equals method.
     */
    private boolean assertEquals(String message, Object expectedValue, Object actualValue, StringBuilder errors) {
    	if (expectedValue == null) {
    		if (actualValue != null) {
        		errors.append(message).append(", expected=null, actual=").append(actualValue.toString()).append('\n');
        		return false;
    		}
    	} else {
    		if (!expectedValue.equals(actualValue)) {
        		errors.append(message).append(", expected=").append(expectedValue.toString()).append(", actual=").append(actualValue.toString()).append('\n');
        		return false;
    		}
    	}
    	return true;
    }

    /**
     * Serializes the model as N-Triples, one statement per line, for the diagnostic text attached
     * to fatal exceptions.
     */
    private String modelToString(Model model) {
    	StringWriter w = new StringWriter();
    	model.write(w, "N-TRIPLE");
    	return w.toString();
    }

}
