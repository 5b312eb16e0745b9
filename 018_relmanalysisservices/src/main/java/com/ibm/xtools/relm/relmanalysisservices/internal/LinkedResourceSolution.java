/*
 * Reads one row of a link query in which one end of the link is known and the other end was
 * discovered. The direction decides which variable plays each role: for OUT the subject is known
 * and the object is unknown, and for any other direction the roles are swapped. The unknown end is
 * exposed as a ResourceSolution whose type list comes from the matching types variable. The
 * predicate label and URI are read directly from the row, and the source domain is fixed.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;

import java.util.List;

public class LinkedResourceSolution extends AbstractSolution {

	/**
	 * The constructors use string literals equal to these constants, so renaming a constant does
	 * not change which variables are read.
	 */
	public static final String VAR_OBJECT_URI = "object";
	public static final String VAR_PREDICATE_LABEL = "predicateLabel";
	public static final String VAR_PREDICATE_URI = "predicateUri";
	public static final String VAR_SUBJECT_URI = "subject";
	public static final String VAR_SUBJECT_TYPE = "subjectType";
	public static final String VAR_SUBJECT_TYPES = "subjectTypes";
	public static final String VAR_OBJECT_TYPE = "objectType";
	public static final String VAR_OBJECT_TYPES = "objectTypes";

	private final RELMServicesHelper.Direction direction;
	private final String knownResourceUriVariable;
	private final String knownResourceTypesVariable;
	private final String unknownResourceTypesVariable;
	private final ResourceSolution unknownResourceSolution;

	public LinkedResourceSolution(QuerySolution soln, RELMServicesHelper.Direction direction) {
		super(soln);
		// For OUT, the unknown end uses the "object" URI variable; for any other direction it uses
		// "subject". The known end takes whichever of the two is left.
		this.unknownResourceSolution = new ExtendedResourceSolution(soln, direction == RELMServicesHelper.Direction.OUT ? "object" : "subject", direction);
		this.knownResourceUriVariable = (direction == RELMServicesHelper.Direction.OUT ? "subject" : "object");
	    this.knownResourceTypesVariable = (direction == RELMServicesHelper.Direction.OUT ? "subjectTypes" : "objectTypes");
	    this.unknownResourceTypesVariable = (direction == RELMServicesHelper.Direction.OUT ? "objectTypes" : "subjectTypes");
	    this.direction = direction;
	}

	private static class ExtendedResourceSolution extends ResourceSolution {

		private String typesVariable;

		protected ExtendedResourceSolution(QuerySolution soln,
				String resourceUriVariable, RELMServicesHelper.Direction direction) {
			super(soln, resourceUriVariable);
			// This repeats the outer constructor's direction test, so the types variable always
			// belongs to the same end as the URI variable passed to super.
			this.typesVariable = (direction == RELMServicesHelper.Direction.OUT ? "objectTypes" : "subjectTypes");
			}

		@Override
		public List<String> resourceTypeUris() {
			return getQueryNodeAsListOfString(typesVariable);
		}

		
	}


	public RELMServicesHelper.Direction getDirection() {
		return direction;
	}

	public ResourceSolution getUnknownResourceSolution() {
		return this.unknownResourceSolution;
	}

	public String knownResourceUri() {
		return getQueryNodeAsString(this.knownResourceUriVariable);
	}

	public String predicateLabel() {
		return getQueryNodeAsString("predicateLabel");
	}

	public String predicateUri() {
		return getQueryNodeAsString("predicateUri");
	}

	public String sourceResourceDomainUri() {
		// This value equals RELMCommonDomainConstants.DOMAIN_URI but is written out separately.
		return ("http://ibm.com/relm/static/domain");
	}

	public List<String> getKnownResourceTypes() {
		return getQueryNodeAsListOfString(this.knownResourceTypesVariable);
	}

	public List<String> getUnknownResourceTypes() {
		return getQueryNodeAsListOfString(this.unknownResourceTypesVariable);
	}
}
