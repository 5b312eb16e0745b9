// Stand-in for the impact analysis host contract's indexer kinds of a storage area.
package com.ibm.xtools.impactanalysis.hostintegration;

public enum IndexerKind {
	none, all, rdf, text
}
