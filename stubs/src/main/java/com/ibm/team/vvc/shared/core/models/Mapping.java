// Stand-in for the versioning service's mapping: the version of a concept that applies at a point.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Resource;

public class Mapping extends AbstractModel {

	private String concept;
	private String point;
	private String version;

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getRdfTypeName() {
		return "Mapping"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addResource(subject, vvc("concept"), concept); //$NON-NLS-1$
		addResource(subject, vvc("point"), point); //$NON-NLS-1$
		addResource(subject, vvc("version"), version); //$NON-NLS-1$
	}

	@Override
	public void readFrom(Resource subject) {
		concept = getString(subject, vvc("concept")); //$NON-NLS-1$
		point = getString(subject, vvc("point")); //$NON-NLS-1$
		version = getString(subject, vvc("version")); //$NON-NLS-1$
	}
}
