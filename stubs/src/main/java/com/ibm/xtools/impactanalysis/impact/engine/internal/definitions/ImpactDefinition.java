// Stand-in for the impact analysis engine's analysis definition: what an analysis follows (its impact profile).
package com.ibm.xtools.impactanalysis.impact.engine.internal.definitions;

import java.util.Collections;
import java.util.Set;

public class ImpactDefinition {

	private final Set<String> impactProfile;

	/** The impact profile is the set of link type (predicate) URIs to follow; empty follows every link. */
	public ImpactDefinition(Set<String> impactProfile) {
		this.impactProfile = impactProfile == null ? Collections.<String> emptySet() : impactProfile;
	}

	public Set<String> getImpactProfile() {
		return impactProfile;
	}
}
