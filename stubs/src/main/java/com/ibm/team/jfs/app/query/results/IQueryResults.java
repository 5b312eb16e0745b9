// Stand-in for the application server's query results: one page of SPARQL query solutions with its paging links.
package com.ibm.team.jfs.app.query.results;

public interface IQueryResults extends Iterable<QueryResult> {

	enum QueryType {
		INDEX, TEXT
	}

	enum LinkType {
		NEXT
	}

	/** The number of solutions on this page. */
	int getTotalResults();

	/** The href of the page link with this relation, or null when the page has none. */
	String getLink(LinkType linkType);

	/** Releases the solutions of this page. */
	void terminate();
}
