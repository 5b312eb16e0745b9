// Stand-in for the versioning service's dimension: a titled axis of variation, ordered by the dimension it is one greater than.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Resource;

public class Dimension extends AbstractModel {

	private String title;
	private String description;
	private String oneGreaterThan;
	private String namespacePrefix;
	private String namespaceUri;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOneGreaterThan() {
		return oneGreaterThan;
	}

	public void setOneGreaterThan(String oneGreaterThan) {
		this.oneGreaterThan = oneGreaterThan;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	@Override
	public String getRdfTypeName() {
		return "Dimension"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addLiteral(subject, DCTERMS_TITLE, title);
		addLiteral(subject, DCTERMS_DESCRIPTION, description);
		addResource(subject, vvc("oneGreaterThan"), oneGreaterThan); //$NON-NLS-1$
		addLiteral(subject, vvc("namespacePrefix"), namespacePrefix); //$NON-NLS-1$
		addLiteral(subject, vvc("namespaceUri"), namespaceUri); //$NON-NLS-1$
	}

	@Override
	public void readFrom(Resource subject) {
		title = getString(subject, DCTERMS_TITLE);
		description = getString(subject, DCTERMS_DESCRIPTION);
		oneGreaterThan = getString(subject, vvc("oneGreaterThan")); //$NON-NLS-1$
		namespacePrefix = getString(subject, vvc("namespacePrefix")); //$NON-NLS-1$
		namespaceUri = getString(subject, vvc("namespaceUri")); //$NON-NLS-1$
	}
}
