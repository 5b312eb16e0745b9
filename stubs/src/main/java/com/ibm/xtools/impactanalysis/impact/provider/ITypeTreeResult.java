// Stand-in for the impact analysis engine's type tree entry: an artifact with its type and domain.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface ITypeTreeResult {

	String getArtifactUri();

	String getTypeUri();

	String getTypeLabel();

	String getDomainUri();

	String getDomainLabel();
}
