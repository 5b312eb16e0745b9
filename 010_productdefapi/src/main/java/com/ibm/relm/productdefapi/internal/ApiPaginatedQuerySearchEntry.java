/*
 * Adds paging statistics to a query or search entry: it counts next-page fetches, sums their
 * elapsed time, and holds a solution count, then appends both to the base report.
 */
package com.ibm.relm.productdefapi.internal;

import java.text.MessageFormat;

abstract class ApiPaginatedQuerySearchEntry extends ApiQuerySearchEntry {

	private int numberOfSolutions = 0;
	
	private int numberOfNextPages = 0;
	
	private long totalGetNextPageTimeMillis = 0;
	
	private long startGetNextPageMillis;
	
	private boolean inGetNextPageServiceCall = false;
	
	
	ApiPaginatedQuerySearchEntry(ApiOperation apiOperation, String queryName, String sparqlQuery) {
		super(apiOperation, queryName, sparqlQuery);
	}

	
	
	/**
	 * Each start counts a page and stamps the time; a second start before its end restamps it,
	 * dropping the first page's time.
	 */
	void recordStartGetNextPage() {
		numberOfNextPages++;
		startGetNextPageMillis = System.currentTimeMillis();
		inGetNextPageServiceCall = true;
	}
	
	/**
	 * Adds time only when a start is pending, so an unmatched end is ignored.
	 */
	void recordEndGetNextPage() {
		if ( inGetNextPageServiceCall ) {
			totalGetNextPageTimeMillis += System.currentTimeMillis() - startGetNextPageMillis;
			inGetNextPageServiceCall = false;
		}
	}

	
	void setNumberOfSolutions(int numberOfSolutions) {
		this.numberOfSolutions = numberOfSolutions;
	}



	@Override
	String getReport(boolean includeSparqlQuery) {

		StringBuilder builder = new StringBuilder();
		
		builder.append(super.getReport(includeSparqlQuery));
		
		// The paging line is omitted when no next page was fetched.
		if ( numberOfNextPages > 0 ) {
			builder.append(MessageFormat.format("    Total get next page time of {0} for {1,choice,1#one page|2#{1} pages}.\n",
					ApiMonitor.getTimeSeconds(totalGetNextPageTimeMillis),
					numberOfNextPages
			));
		}
		
		builder.append(MessageFormat.format("  The operation found {0,choice,0#no solutions|1#one solution|2#{0} solutions}.\n", Long.valueOf(numberOfSolutions)));

		return builder.toString();
	}
}
