// Stand-in for the versioning service's enumeration value: a titled value of one dimension, ordered by the value it is one greater than.
package com.ibm.team.vvc.shared.core.models;

import com.hp.hpl.jena.rdf.model.Resource;

import java.math.BigInteger;

public class EnumerationValue extends AbstractModel {

	private String title;
	private String dimension;
	private String oneGreaterThan;
	private BigInteger maxIntValueOfNextLesserDimension;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getOneGreaterThan() {
		return oneGreaterThan;
	}

	public void setOneGreaterThan(String oneGreaterThan) {
		this.oneGreaterThan = oneGreaterThan;
	}

	public BigInteger getMaxIntValueOfNextLesserDimension() {
		return maxIntValueOfNextLesserDimension;
	}

	public void setMaxIntValueOfNextLesserDimension(BigInteger maxIntValueOfNextLesserDimension) {
		this.maxIntValueOfNextLesserDimension = maxIntValueOfNextLesserDimension;
	}

	@Override
	public String getRdfTypeName() {
		return "EnumerationValue"; //$NON-NLS-1$
	}

	@Override
	public void writeTo(Resource subject) {
		addLiteral(subject, DCTERMS_TITLE, title);
		addResource(subject, vvc("dimension"), dimension); //$NON-NLS-1$
		addResource(subject, vvc("oneGreaterThan"), oneGreaterThan); //$NON-NLS-1$
		if (maxIntValueOfNextLesserDimension != null) {
			subject.addLiteral(vvc("maxIntValueOfNextLesserDimension"), //$NON-NLS-1$
					subject.getModel().createTypedLiteral(maxIntValueOfNextLesserDimension));
		}
	}

	@Override
	public void readFrom(Resource subject) {
		title = getString(subject, DCTERMS_TITLE);
		dimension = getString(subject, vvc("dimension")); //$NON-NLS-1$
		oneGreaterThan = getString(subject, vvc("oneGreaterThan")); //$NON-NLS-1$
		String maxValue = getString(subject, vvc("maxIntValueOfNextLesserDimension")); //$NON-NLS-1$
		maxIntValueOfNextLesserDimension = maxValue == null ? null : new BigInteger(maxValue);
	}
}
