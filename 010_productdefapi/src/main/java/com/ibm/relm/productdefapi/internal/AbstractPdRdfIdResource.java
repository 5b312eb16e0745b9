package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.math.BigInteger;

/**
 * Resource whose name is a prefix followed by a numeric id, assigned through setId.
 */
public abstract class AbstractPdRdfIdResource extends AbstractPdRdfResource {
	private Uri counterPredicate;
	private String resourceNamePrefix;
	
	/** Construct a new resource with the specified type and containing model. The resource itself is
	 * not stored into the model until setId is called.
	 * @param counterPredicate The predicate in the parent resource that provides the unique id.
	 * @param resourceNamePrefix The non-numeric portion of the resource name, which can be empty.
	 */
	protected AbstractPdRdfIdResource(Uri expectedRdfType, Uri predicateToThisResource, Uri counterPredicate,
			String resourceNamePrefix, Model frontsideModelForTesting) {
		super(expectedRdfType, predicateToThisResource, frontsideModelForTesting);
		// Checked at construction, so a bad argument fails here instead of later in setId.
		if (counterPredicate == null) {
			throw new NullPointerException("null counterName");
		}
		if (resourceNamePrefix == null) {
			throw new NullPointerException("null resourceNamePrefix");
		}
		this.counterPredicate = counterPredicate;
		// The prefix may be empty. With prefix "item_" and id 7, setId names the resource
		// "item_7".
		this.resourceNamePrefix = resourceNamePrefix;
	}

	/**
	 * @return the counter name used to set the id for this resource into the parent
	 * resource
	 */
	/* package */ Uri getCounterPredicate() {
		return counterPredicate;
	}

	/**
	 * This method is NOT THREAD SAFE.  DO NOT CALL unless you understand the 
	 * locking model for the front side models.  One exception to this rule 
	 * is that it is currently ALWAYS safe to call this as the first call on the
	 * newly constructed object.
	 * 
	 * SIDE EFFECTS:
	 * 1. Adds statement(s) to the Model in which the current resource lives.
	 * 2. Changes the resource name to include the id.
	 * 
	 * @param id The id to set into the resource
	 * @throws ProductDefinitionException 
	 */
	protected void setId(BigInteger id) throws ProductDefinitionException {
		// NO TRY/CATCH -- always let this fall thru.
		setResourceNameForCreate(resourceNamePrefix + id.toString());
	}
}
