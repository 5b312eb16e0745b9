package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Concept resource that owns branches and local dimension URIs. It keeps its branch-number and
 * version-id counters as statements on the resource itself.
 */
public abstract class AbstractConceptResource extends AbstractPdRdfIdResource {

	/* package */ static final String BRANCH_PREFIX = "branch_";
	// Relative URI fragment prefix, including the "#"
	private static final String BRANCH_FRAGMENT_PREFIX = "#" + BRANCH_PREFIX;

	/* package */ AbstractConceptResource(
			Uri expectedRdfType, Uri predicateToThisResource, Uri counterPredicate,
			String idPrefix, Model frontsideModelForTesting)
	{
		// After super() runs, both counters are written to the new resource.
		super(expectedRdfType, predicateToThisResource, counterPredicate, idPrefix, frontsideModelForTesting);

		// The first allocated branch number will be 0
		addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_NEXT_BRANCH_NUMBER, BigInteger.ZERO);

		// Version ids start at 1, while branch numbers start at 0.
		addStatementForObjectTypedLiteral(NEXT_VERSION_NUMBER, BigInteger.ONE);
	}

	/**
	 * Get the next branch number (starting from 0) for the concept variant base. Increments the next branch number counter stored in this resource.
	 * @return The next branch number
	 * @throws ProductDefinitionException If something goes wrong
	 */
	/* package */ BigInteger allocateNextBranchNumber() throws ProductDefinitionException {
		return allocateNextNumber(RdfConstants.PD_EXT_NEXT_BRANCH_NUMBER);
	}

	private static final Uri NEXT_VERSION_NUMBER = new Qname("pd_ext", "nextVersionId");

	/* package */ String allocateNextVersionId() throws ProductDefinitionException {
		// If the counter holds 1, this returns "1" and stores 2.
		return allocateNextNumber(NEXT_VERSION_NUMBER).toString();
	}

	/* package */ void setNextVersionIdIfNotSet() throws ProductDefinitionException {
		// Adds the counter only when it is absent, so an existing counter is never reset.
		if (getObjectLiteral(NEXT_VERSION_NUMBER, false) == null) {
			addStatementForObjectTypedLiteral(NEXT_VERSION_NUMBER, BigInteger.ONE);
		}
	}

	/**
	 * Get a counter value and increment the one stored in the resource.
	 * @param counterPredicate Which counter to increment.
	 * @return The counter value as of the call to this method.
	 * @throws ProductDefinitionException
	 */
	private BigInteger allocateNextNumber(Uri counterPredicate) throws ProductDefinitionException {
		// Returns the value before the increment: if 3 is stored, this returns 3 and 4 is left
		// stored. The old statement is removed before the new one is added, so exactly one counter
		// statement remains. Adding first would let removeStatements delete both.
		try {
			Literal literal = getObjectLiteral(counterPredicate, true);
			BigInteger nextNumber = ModelUtils.getBigIntegerFromLiteral(literal);
			removeStatements(counterPredicate);
			addStatementForObjectTypedLiteral(counterPredicate, nextNumber.add(BigInteger.ONE));
			return nextNumber;
		} catch (ModelUtils.IncorrectDataTypeException imvcdte) {
			// A counter literal that is not an integer is reported as invalid RDF content for this
			// resource.
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					imvcdte.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY.asResource(),
									 counterPredicate.asProperty())));
		}
	}

	/**
	 * Gathers branches from the frontside model.
	 * @return A reference to a Set of the branches.
	 * @throws ProductDefinitionException 
	 */
	/* package */ Set<Branch> getBranches() throws ProductDefinitionException {
		// Built fresh from the model on each call. Changing the returned set does not change the
		// model.
		Set<Branch> branches = new HashSet<Branch>();
		for (Uri branchUri : getObjectUris(RdfConstants.PD_EXT_BRANCH, false)) {
			branches.add(new Branch(this, branchUri));
		}
		return branches;
	}

	/**
	 * Gets the branch absolute uris from the front side model.
	 * @return A Set of the branch URIs.
	 * @throws ProductDefinitionException 
	 */
	public Set<Uri> getBranchAbsoluteUris() throws ProductDefinitionException {
		Set<Uri> uris = new HashSet<Uri>();
		for (Branch branch : getBranches()) {
			uris.add(branch.getAbsoluteBranchUri());
		}
		return uris;
	}

	/**
	 * Gets the tips of the branches, i.e. the most recent version for each branch, if any.
	 * @return A Map whose keys are the URI of each branch and whose values are the URI of the version
	 * of the branch. The URI will be null if no version has been associated with the branch.
	 * @throws ProductDefinitionException 
	 */
	public Map<Uri, Uri> getTipItemVersionUrisForBranches() throws ProductDefinitionException {
		try {
			Map<Uri, Uri> tipItemVersionsForBranch = new HashMap<Uri, Uri>();
			for (Branch branch : getBranches()) {
				// The value is null for a branch with no version yet.
				tipItemVersionsForBranch.put(branch.getAbsoluteBranchUri(), branch.getTipItemVersionUri());
			}
			return Collections.unmodifiableMap(tipItemVersionsForBranch);
		} catch (ProductDefinitionException pde) {
			// Logged, then rethrown unchanged so that callers still see the exception.
			pde.log();
			throw pde;
		}
	}

	/**
	 * Gets the branch in the list that matches the parameter.
	 * @param absoluteBranchUri The absolute URI of the branch.
	 * @return The Branch that matches the parameter, if an exact match exists, otherwise null.
	 * @throws ProductDefinitionException 
	 */
	/* package */ Branch getBranch(Uri absoluteBranchUri) throws ProductDefinitionException {
		for (Branch branch : getBranches()) {
			if (branch.getAbsoluteBranchUri().equals(absoluteBranchUri)) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Gets the branch in the list that matches the parameter.
	 * @param pd The PointDescriptor to search for.
	 * @return The Branch that matches the parameter, if an exact match exists, otherwise null.
	 * @throws ProductDefinitionException 
	 */
	/* package */ Branch getBranchMatchingPointDescriptor(PointDescriptor pd) throws ProductDefinitionException {
		for (Branch branch : getBranches()) {
			if (pd.equals(branch.getPointDescriptor())) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Adds a branch with the dimensions specified in the Map to the list of branches and saves the branches.
	 * @param pointDescriptor The PointDescriptor that specifies this branch.
	 * @return The branch created, i.e. the uri of the branch.
	 * @throws ProductDefinitionException If a branch already exists for the user or there is a User or
	 * internal error failing to construct the URI of the branch.
	 */
	/* package */ Branch addBranch(PointDescriptor pointDescriptor) throws ProductDefinitionException {
		// Duplicates are checked before a number is allocated, so a rejected add does not use up a
		// branch number.
		Branch existingBranch = getBranchMatchingPointDescriptor(pointDescriptor);
		if (null != existingBranch) {
			throw new ProductDefinitionUserException(Arrays.asList(
				new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS_FOR_USER),
				new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS, existingBranch.getAbsoluteBranchUri().asUriString())
			));
		}

		// If the counter holds 2, the new branch is "#branch_2". The counter only rises and
		// removeBranch never lowers it, so numbers are not reused.
		Uri newBranchRelativeUri = new Uri(BRANCH_FRAGMENT_PREFIX + allocateNextBranchNumber().toString());
		addStatementForObjectUri(RdfConstants.PD_EXT_BRANCH, newBranchRelativeUri);
		Branch newBranch = new Branch(this, newBranchRelativeUri);
		newBranch.setPointDescriptor(pointDescriptor);
		return newBranch;
	}

	/**
	 * Whether local dimensions are supported by this AbstractConceptResource subclass. Defaults to true.
	 * @return TRUE if local dimensions are supported, otherwise FALSE.
	 */
	/* package */ boolean areLocalDimensionsSupported() {
		return true;
	}

	/**
	 * Adds a dimension uri to the list of dimensions for this AbstractConceptResource. If local dimensions
	 * are not supported, this method throws an UnsupportedOperationException.
	 * @param dimensionUri The absolute url of the dimension resource.
	 * @throws ProductDefinitionException 
	 */
	/* package */ void addLocalDimensionUri(Uri dimensionUri) throws ProductDefinitionException {
		if (!areLocalDimensionsSupported()) {
			// An unchecked exception, not a ProductDefinitionException.
			throw new UnsupportedOperationException("Local dimensions cannot be stored in a " + getClass().getName());
		}
		try {
			// Skips URIs already present, so the same dimension is never stated twice.
			if (!getLocalDimensionUris().contains(dimensionUri)) {
				addStatementForObjectUri(RdfConstants.VVC_DIMENSION, dimensionUri);
			}
		} catch (ProductDefinitionException pde) {
			pde.log();
			throw pde;
		}
	}

	/**
	 * Remove a dimension uri from the list of dimensions for this AbstractConceptResource.
	 * @param dimensionUri The absolute url of the dimension resource.
	 */
	/* package */ void removeLocalDimensionUri(Uri dimensionUri) {
		removeStatementForPredicateAndObject(RdfConstants.VVC_DIMENSION, dimensionUri);
	}

	/**
	 * Gets the dimension uris from the local list in the front side model.
	 * @return A Set of the dimension uris from the model.
	 * @throws ProductDefinitionException 
	 */
	public Set<Uri> getLocalDimensionUris()	throws ProductDefinitionException {
		try {
			return new HashSet<Uri>(getObjectUris(RdfConstants.VVC_DIMENSION, false));
		} catch (ProductDefinitionException pde) {
			pde.log();
			throw pde;
		}
	}

	/**
	 * Removes the branch and its type statement.
	 * @param absoluteBranchUri The absolute Uri of the branch resource.
	 * @throws ProductDefinitionException 
	 */
	/* package */ void removeBranch(Uri absoluteBranchUri) throws ProductDefinitionException {
		Branch branchToRemove = getBranch(absoluteBranchUri);
		if (branchToRemove == null) {
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.RESOURCE_DOES_NOT_EXIST, absoluteBranchUri.asUriString()));
		}
		// The branch's own content is deleted first, then the link from this resource is removed.
		branchToRemove.delete();
		removeStatementForPredicateAndObject(RdfConstants.PD_EXT_BRANCH, branchToRemove.getRelativeBranchUri());
	}

	/**
	 * Removes branches that are not associated with an item.
	 * @throws ProductDefinitionException
	 */
	/* package */ void pruneUnusedBranches() throws ProductDefinitionException {
		// Loop through all the branches and remove the unassociated ones.
		for (Branch branch : getBranches()) {
			// Removing inside the loop is allowed because getBranches returns a new set, not a
			// view of the model.
			if (branch.getTipItemVersionUri() == null) {
				removeBranch(branch.getAbsoluteBranchUri());
			}
		}
	}

	/**
	 * Update a branch and its frontside resource by changing the point descriptor that specifies the branch.
	 * Determines whether a back side model with the update frontside resource is required.
	 * The branch URI stays the same (i.e., #branch...).
	 * @param branch An existing branch.
	 * @param dimensionEnumerationValues The dimensions and enumeration values that make up the new point descriptor of the branch.
	 * @return TRUE if the back side model with the updated Branch is required, otherwise FALSE.
	 * @throws ProductDefinitionException 
	 */
	/* package */ boolean updateBranch(Branch branch,
			Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionEnumerationValues)
		throws ProductDefinitionException
	{
		PointDescriptor pointDescriptor = new PointDescriptor(dimensionEnumerationValues);
		Branch existingBranch = getBranchMatchingPointDescriptor(pointDescriptor);
		// A match on the same branch is allowed, so reapplying a branch's own descriptor is not an
		// error.
		if ((null != existingBranch) && !branch.equals(existingBranch)) {
			throw new ProductDefinitionUserException(Arrays.asList(
				new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS_FOR_USER),
				new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS, existingBranch.getAbsoluteBranchUri().asUriString())
			));
		}

		branch.setPointDescriptor(pointDescriptor);

		// Create a new VVC point unless the branch already matched the point descriptor.
		boolean backsideModelRequired = !branch.equals(existingBranch);
		if (backsideModelRequired) {
			branch.createVvcPoint();
		}

		// Update the dimensions.
		for (VvcDimensionResource dimensionResource : dimensionEnumerationValues.keySet()) {
			// Dimensions are only ever added here. A dimension dropped from the descriptor stays
			// in the local list.
			addLocalDimensionUri(dimensionResource.getFrontsideUri());
		}
		return backsideModelRequired;
	}

	/**
	 * Gets the absolute branch uris and associated dimension and enumeration value uris as on map of maps.
	 * @return A map with keys being absolute branch uris mapped to a map of the branches dimension
	 * uris mapped to the associated enumeration uri.
	 * @throws ProductDefinitionException
	 */
	public Map<Uri, Map<Uri, Uri>> getDimensionUrisAndEnumerationValueUrisForBranches() throws ProductDefinitionException {
		try {
			Map<Uri, Map<Uri, Uri>> dimensionUrisAndEvUrisForBranchUris = new HashMap<Uri, Map<Uri, Uri>>();
			for (Branch branch : getBranches()) {
				dimensionUrisAndEvUrisForBranchUris.put(branch.getAbsoluteBranchUri(),
							branch.getPointDescriptor().getDimensionAndValueUris());
			}
			return Collections.unmodifiableMap(dimensionUrisAndEvUrisForBranchUris);
		} catch (ProductDefinitionException pde) {
			pde.log();
			throw pde;
		}
	}

	/**
	 * Map the dimensionEnumerationValues map of resources to a map of their uris.
	 */
	/* package */ static Map<Uri, Uri> getDimensionAndEnumerationUris(
			Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionEnumerationValues) {
		Map<Uri, Uri> dimAndEvUris = new HashMap<Uri, Uri>();
		for (Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionEnumerationValues.entrySet()) {
			// Entries whose resources share a frontside URI collapse into one key, and the last
			// entry wins.
			dimAndEvUris.put(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
		}
		return dimAndEvUris;
	}
}
