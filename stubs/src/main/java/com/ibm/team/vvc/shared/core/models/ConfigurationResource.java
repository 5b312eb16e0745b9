// Stand-in for the versioning service's configuration: a titled, possibly mutable selection of a point.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Resource;

public class ConfigurationResource extends AbstractModel {

	private String title;
	private String point;
	private boolean mutable;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public boolean isMutable() {
		return mutable;
	}

	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	@Override
	public String getRdfTypeName() {
		return "Configuration"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addLiteral(subject, DCTERMS_TITLE, title);
		addResource(subject, vvc("point"), point); //$NON-NLS-1$
		subject.addLiteral(vvc("mutable"), mutable); //$NON-NLS-1$
	}

	@Override
	public void readFrom(Resource subject) {
		title = getString(subject, DCTERMS_TITLE);
		point = getString(subject, vvc("point")); //$NON-NLS-1$
		mutable = Boolean.parseBoolean(getString(subject, vvc("mutable"))); //$NON-NLS-1$
	}
}
