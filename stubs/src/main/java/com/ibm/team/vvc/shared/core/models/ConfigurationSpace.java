// Stand-in for the versioning service's configuration space: a titled set of dimensions.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConfigurationSpace extends AbstractModel {

	private String title;
	private String description;
	private List<String> dimensions = new ArrayList<String>();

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

	public Collection<String> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = new ArrayList<String>(dimensions);
	}

	@Override
	public String getRdfTypeName() {
		return "ConfigurationSpace"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addLiteral(subject, DCTERMS_TITLE, title);
		addLiteral(subject, DCTERMS_DESCRIPTION, description);
		for (String dimension : dimensions) {
			addResource(subject, vvc("dimension"), dimension); //$NON-NLS-1$
		}
	}

	@Override
	public void readFrom(Resource subject) {
		title = getString(subject, DCTERMS_TITLE);
		description = getString(subject, DCTERMS_DESCRIPTION);
		dimensions = new ArrayList<String>();
		for (StmtIterator iterator = subject.listProperties(vvc("dimension")); iterator.hasNext();) { //$NON-NLS-1$
			Statement statement = iterator.next();
			if (statement.getObject().isURIResource()) {
				dimensions.add(statement.getResource().getURI());
			}
		}
	}
}
