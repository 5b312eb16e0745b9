package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.ple.service.BadResourceUriException;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rqm.TestPlanUtil;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.util.New;
import com.ibm.relm.util.SlicedIterator;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * Loads {@link HitProperties properties} for {@link Hit hits}.
 */
class HitLoader {

	/**
	 * One formatter instance is shared by every loader and every call.
	 */
	private static final PrettyTitleHitFormatter PRETTY_FORMATTER = new PrettyTitleHitFormatter();
	private final boolean filterTypesIgnore;
	private static final Logger log = Logger.getLogger(HitLoader.class);
	private static final String DOORS_VIEW_RDF_TYPE = "http://jazz.net/ns/rm#AppliedView";
	
	/**
	 * Hits whose rdf:type is exactly one of these URIs are dropped before de-duplication and type
	 * counting.
	 */
	public static final Set<String> IGNORED_RDF_TYPES = New.hashSet(new String[] {
		RdfConstants.PD_RDF_TYPE_PART.asUriString(),
		RdfConstants.VVC_RDF_TYPE_MAPPING.asUriString(),
		RdfConstants.VVC_RDF_TYPE_DIMENSION.asUriString(),
		RdfConstants.VVC_RDF_TYPE_CONFIGURATION_SPACE.asUriString(),
		"http://www.w3.org/2002/07/owl#Ontology",
		"http://jazz.net/ns/dm/rhapsody/uml#Class",
		"http://jazz.net/ns/dm/rhapsody/uml#Link",
		"http://jazz.net/ns/qm/rqm#Category"
	});
	private final int maxChunkSize;

	/**
	 * By default the types in the search filter are excluded from the results.
	 */
	public HitLoader(int maxChunkSize) {
		this(maxChunkSize, true);
	}
	
	/**
	 * filterTypesIgnore true drops hits whose type is in the filter set; false keeps only those
	 * hits.
	 */
	public HitLoader(int maxChunkSize, boolean filterTypesIgnore) {
		this.maxChunkSize = maxChunkSize;
		this.filterTypesIgnore = filterTypesIgnore;
	}

	/**
	 * Key for spotting the same subject within the same graph. equals and hashCode both accept
	 * null fields.
	 */
	private static class GraphAndSubject {

		private final String graph;
		private final String subject;

		private GraphAndSubject(String graph, String subject) {
			this.graph = graph;
			this.subject = subject;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((graph == null) ? 0 : graph.hashCode());
			result = prime * result
					+ ((subject == null) ? 0 : subject.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GraphAndSubject other = (GraphAndSubject) obj;
			if (graph == null) {
				if (other.graph != null)
					return false;
			} else if (!graph.equals(other.graph))
				return false;
			if (subject == null) {
				if (other.subject != null)
					return false;
			} else if (!subject.equals(other.subject))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append(graph)
					.append(" ")
					.append(subject)
					.toString();
		}
		
	}

	/**
	 * These patterns are used with find() and anchored with $, so they match a suffix of the
	 * rdf:type URI, e.g. ".../productdef/resource/item_42".
	 */
	private static final Pattern ITEM_PATTERN = Pattern.compile("/productdef/resource/item_\\d+$");
	private static final Pattern CONFIGURATION_PATTERN = Pattern.compile("/productdef/resource/configuration_\\d+$");
	private static final Pattern ENUMERATION_PATTERN = Pattern.compile("/productdef/resource/enumeration_\\d+(#member_\\d+)?$");
	private static final Pattern VVC_DIMENSION_PATTERN = Pattern.compile("/dimensions/dimension\\d+$");

	/**
	 * Loads and filters out the hits in the <tt>hits</tt> that don't match the filters in <tt>searchArgs</tt>.
	 * @param lqe the LQE backend to load from
	 * @param hits the hits to load + filter
	 * @param searchArgs specifies the types the user wants to load. The return value will be filtered according
	 * 	to these conditions.
	 * @param baselinedTestPlans a map from RQM server -> set of RQM baselined test plan
	 * URIs. For any test plan hits that match a URI found in this map, the dc:type of the hit is
	 * marked as baselined.
	 * @param removeDuplicates whether duplicate graph/subject pairs are dropped at every depth
	 * @return the filtered hits, the artifact types found and the RQM servers seen in the results
	 * @throws JfsException if there's a problem with LQE
	 */
	public SearchResults loadAndFilterHitProperties(LqeSparqlService lqe, List<Hit> hits, SearchArgs searchArgs, Map<String, Set<String>> baselinedTestPlans, boolean removeDuplicates) throws JfsException {
		// An empty input returns early without querying LQE, and the results list no RQM servers.
		if (hits.isEmpty()) {
			return new SearchResults(Collections.<HitProperties> emptyList(),
					Collections.<ArtifactType, ArtifactTypeSummary> emptyMap());
		}
		
		/* The hits list from LQE may have some duplicates, so let's filter them out here */
		Set<GraphAndSubject> alreadySeen = New.hashSet();
		Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypesToInfos = New.hashMap();
		List<HitProperties> filteredHits = New.arrayList();
		List<QuerySolution> solutions = selectPropertiesForValuesInChunks(lqe,
				hits, maxChunkSize);
		Set<String> rqmServersInResults = New.hashSet();
		Set<String> knowViewUris = New.hashSet();
		/* This set is only needed when people are not filtered out */
		Set<String> seenPersonMboxes = searchArgs.filterUsers ? null : New.<String> hashSet();
		
		for (QuerySolution solution : solutions) {
			RDFNode isDefinedByNode = solution.get("isDefinedBy");
			if (isDefinedByNode != null) {
				/* Solutions with an isDefinedBy value are not search hits */
				continue;
			}
			
			RDFNode subjectNode = solution.get("subject");
			RDFNode graphNode = solution.get("graph");
			String subject;
			String graph;
			try {
				// Blank-node subjects have no URI and are never hits.
				if (subjectNode.isAnon()) {
					continue;
				}
				subject = RdfUtil.getUri(subjectNode);
				graph = RdfUtil.getUri(graphNode);
			} catch (BadResourceUriException e) {
				log.debug("A search result subject is missing its URI: " + subjectNode);
				continue;
			}
			
			// A solution without a subject or graph URI cannot be keyed for de-duplication, so it
			// is skipped.
			if (subject == null || graph == null) {
				continue;
			}

			String dcType = RdfUtil.getString(solution
					.get("dcType"));
			String rdfType;
			try { 
				rdfType = RdfUtil.getUri(solution
						.get("rdfType"));
			} catch (BadResourceUriException e) {
				if (log.isDebugEnabled()) {
					log.debug("Skipping search hit without an rdf:type: " + subject);
				}
				continue;
			}
			
			// A view is never a hit. Its URI is remembered so later solutions for the same subject
			// are skipped and earlier ones are stripped after the loop.
			if (rdfType.equals(DOORS_VIEW_RDF_TYPE)) {
				knowViewUris.add(subject);
				continue;
			}
			if (knowViewUris.contains(subject)) {
				/* This subject is already known to be a view, so skip it. Views
				   found later in the loop are stripped after the loop. */
				continue;
			}
			
			// If it's a baselined test plan then modify the dc:type (add " baselined")
			boolean isBaselined = false;
			// The RQM server is recorded for every test plan solution, even ones dropped further
			// down. HitPager relies on this set to decide whether to reload with more servers
			// cached.
			if (rdfType.equals("http://open-services.net/ns/qm#TestPlan")) {
				String rqmServer = TestPlanUtil.serverForTestPlan(subject);
				rqmServersInResults.add(rqmServer);
				Set<String> baselines = baselinedTestPlans.get(rqmServer);
				if (baselines != null && baselines.contains(subject)) {
					// With no dc:type, the localized test plan name is used as the text bound into
					// the "baselined" message.
					dcType = dcType == null ? Messages
							.getClientString("HitLoader.RdfTypeTestPlan")
							: dcType;
					String resourceXBaselined = Messages
							.getClientString("HitLoader.RdfTypeXBaselined");
					String baselinedTestPlanType = NLS.bind(resourceXBaselined,
							dcType);
					dcType = baselinedTestPlanType;
					isBaselined = true;
				}
			}
			
			// Type and vocabulary filters run before de-duplication, so an ignored solution never
			// claims a graph/subject pair.
			if (IGNORED_RDF_TYPES.contains(rdfType)) {
				continue;
			}
			if (rdfType.startsWith("http://www.w3.org/2000/01/rdf-schema#")) continue;
			if (rdfType.startsWith("http://www.w3.org/1999/02/22-rdf-syntax-ns#")) continue;
			if (rdfType.startsWith("http://jazz.net/ns/pd/extensions#")) continue;
			if (rdfType.endsWith("/productdef/resource/enumeration_viewTypes")) continue;
			if (rdfType.startsWith("http://open-services.net/ns/core#")) continue;
			if (rdfType.startsWith("http://www.w3.org/2002/07/owl#")) continue;
			if (rdfType.startsWith("http://www.w3.org/ns/ldp#")) continue;
			if (VVC_DIMENSION_PATTERN .matcher(rdfType).find()) continue;
			if (ITEM_PATTERN .matcher(rdfType).find()) continue;
			if (CONFIGURATION_PATTERN .matcher(rdfType).find()) continue;
			if (ENUMERATION_PATTERN .matcher(rdfType).find()) continue;
			
			boolean isFoafPerson = rdfType.equals("http://xmlns.com/foaf/0.1/Person");
			// Filtered users are skipped before de-duplication and before type counting.
			if (searchArgs.isFilterUsers() && isFoafPerson) {
				/* Users are filtered out of the results */
				continue;
			}
			
			GraphAndSubject pair = new GraphAndSubject(graph, subject);
			int depth = RdfUtil.getInt(solution
					.get("depth"));
			// With removeDuplicates false, only depth-0 hits are recorded and checked. A depth-1
			// hit for a pair is then kept even after a depth-0 hit for that pair. A later depth-0
			// hit is also kept after a depth-1 hit, because depth-1 hits are never recorded.
			if (removeDuplicates || depth == 0) {
				/*
				 * Skip duplicate artifacts. When duplicates are kept, hits at
				 * depth 0 are still de-duplicated.
				 */
				if (alreadySeen.contains(pair)) {
					continue;
				}
				alreadySeen.add(pair);
			}

			boolean isItemVersion = RdfConstants.PD_RDF_TYPE_ITEM.asUriString().equals(rdfType);
			boolean isConfiguration = RdfConstants.PD_RDF_TYPE_CONFIGURATION.asUriString().equals(rdfType);
			// This check comes after de-duplication, so a filtered product still claims its pair.
			if (searchArgs.isFilterProducts() && (isItemVersion || isConfiguration)) {
				continue;
			}
			
			ArtifactType artifactType = new ArtifactType(rdfType, dcType);
			HitProperties hitProperties = PRETTY_FORMATTER.formatHit(graph, subject, artifactType, isItemVersion, isConfiguration, isBaselined, solution);
			// A null from the formatter drops the hit. It is then not counted in the type
			// summaries.
			if (hitProperties == null) {
				continue;
			}
			// Persons are also de-duplicated by mbox. A person without an mbox is never dropped
			// here.
			if (isFoafPerson) {
				String mbox = hitProperties.mbox;
				if (mbox != null) {
					if (seenPersonMboxes.contains(mbox)) {
						continue;
					} else {
						seenPersonMboxes.add(mbox);
					}
				}
			}
			
			/* Add the artifact that was found to the list. This should happen before type filtering! */
			ArtifactTypeSummary summary = foundArtifactTypesToInfos
					.get(artifactType);
			// Types are counted before the type filter below, so filtered-out types still appear
			// in the summaries. The flag is true when the type is not in the filter set.
			Set<ArtifactType> filteredArtifactTypes = searchArgs
					.getFilterTypes();
			if (summary == null) {
				summary = new ArtifactTypeSummary(artifactType, !filteredArtifactTypes.contains(artifactType));
				foundArtifactTypesToInfos.put(artifactType, summary);
			} else {
				/*
				 * Note that it is expected that each artifact type is only
				 * added to the list of found types once per hit, so we just
				 * need to increment the count
				 */
				summary.incrementCount();
			}
			
			// Example with filter set {A}: filterTypesIgnore true drops A and keeps the rest;
			// false keeps only A.
			if (filterTypesIgnore && filteredArtifactTypes.contains(artifactType) ||
					!filterTypesIgnore && !filteredArtifactTypes.contains(artifactType)) {
				continue;
			}

			filteredHits.add(hitProperties);
		}
		
		// Stripping after the loop catches hits whose subject was identified as a view only by a
		// later solution.
		List<HitProperties> filteredHitsWithNoViews = stripDoorsViews(
				filteredHits, knowViewUris);
		// Each stripped view is taken off the requirement collection count.
		subtractOutViewsFromModuleCount(filteredHits, filteredHitsWithNoViews,
				foundArtifactTypesToInfos);
		
		return new SearchResults(filteredHitsWithNoViews, foundArtifactTypesToInfos, rqmServersInResults);
	}
	
	/**
	 * Subtracts the number of stripped views from the count of requirement
	 * collections, removing that type when its count reaches zero.
	 */
	private void subtractOutViewsFromModuleCount(List<HitProperties> filteredHits,
			List<HitProperties> filteredHitsWithNoViews,
			Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypesToInfos) {
		// diff is the number of hits stripped as views. It is 0 when stripDoorsViews returned the
		// input list.
		int diff = filteredHits.size() - filteredHitsWithNoViews.size();
		if (diff < 1) {
			return;
		}
		
		// Only the summary stored under this type with a null dc:type is adjusted. If it is
		// absent, counts stay unchanged.
		ArtifactType requirementCollection = new ArtifactType("http://open-services.net/ns/rm#RequirementCollection", null);
		ArtifactTypeSummary requirementCollectionSummary = foundArtifactTypesToInfos.get(requirementCollection);
		if (requirementCollectionSummary != null) {
			// Decrements stop once the count reaches 0, and the type is then removed from the map.
			for (int i = 0; i < diff; i++) {
				int newCount = requirementCollectionSummary.decrementCountAndGet();
				if (newCount == 0) {
					foundArtifactTypesToInfos.remove(requirementCollection);
					return;
				}
			}
		}
	}
	
	/**
	 * Removes the hits whose subjects are in <tt>knownViewUris</tt>.
	 * Returns <tt>filteredHits</tt> itself when none of them is a known view.
	 */
	static List<HitProperties> stripDoorsViews(List<HitProperties> filteredHits, Set<String> knownViewUris) {
		// With no known views there is nothing to strip, so the input list itself is returned.
		if (knownViewUris.isEmpty()) {
			return filteredHits;
		}
		
		// The copy is allocated only when the first view is found.
		List<HitProperties> withoutViews = null;
		
		int filteredHitsSize = filteredHits.size();
		int start = 0;
		int end = 0;
		// Copies the runs between views. For [a, V, b]: at V, slice(0,1)=[a] is copied and start
		// becomes 2. After the loop slice(2,3)=[b] is added, giving [a, b].
		for (int i = 0; i < filteredHitsSize; ++i) {
			String subject = filteredHits.get(i).subject;
			if (knownViewUris.contains(subject)) {
				if (withoutViews == null) {
					withoutViews = New.arrayList(filteredHits.size());
				}
				
				List<HitProperties> slice = filteredHits.subList(start, end);
				withoutViews.addAll(slice);
				start = i + 1;
			}
			end = i + 1;
		}
		
		// start only moves past 0 when a view is found, so 0 here means no hit was a view.
		if (start == 0) {
			/* This list has no views in it. Return the input list
			   unaltered */
			return filteredHits;
		} else {
			List<HitProperties> slice = filteredHits.subList(start, end);
			withoutViews.addAll(slice);
			return withoutViews;
		}
	}

	/**
	 * Each chunk is queried and version-resolved on its own. The result is the chunks concatenated
	 * in order, and any score re-sort happens only inside a chunk.
	 */
	private static List<QuerySolution> selectPropertiesForValuesInChunks(
			LqeSparqlService lqe, List<Hit> hits, int maxChunkSize) throws JfsException {
		/* Split the hits into chunks of at most maxChunkSize and query each chunk */
		SlicedIterator<Hit> allChunks = SlicedIterator.forCollection(hits, maxChunkSize);
		// Presized for about two solutions per hit. This only affects the initial capacity.
		List<QuerySolution> allSolutions = New.arrayList(hits.size() * 2);
		
		while (allChunks.hasNext()) {
			List<Hit> chunk = New.arrayList(allChunks.next());
			List<QuerySolution> hitProperties = selectPropertiesForValues(lqe, chunk);
			List<QuerySolution> versionedHitProperties = loadVersionedProperties(lqe,
					hitProperties);
			allSolutions.addAll(versionedHitProperties);
		}
		
		return allSolutions;
	}

	/**
	 * A solution whose subject is its own graph and has isVersionOf is replaced by the properties
	 * of the isVersionOf resource, queried in that graph. The resulting list is re-sorted by
	 * descending score.
	 */
	private static List<QuerySolution> loadVersionedProperties(
			LqeSparqlService lqe, List<QuerySolution> solutions) throws JfsException {
		// Uses the same subject-equals-graph test as the loop below.
		if (!hasAnyVersionedArtifactsToLoad(solutions)) {
			/* Performance: if no versioned artifacts show up in the results, don't re-query */
			return solutions;
		}
		
		List<QuerySolution> allSolutions = New.arrayList(solutions.size());
		List<Hit> versionedHits = New.arrayList(solutions.size());
		
		for (QuerySolution solution : solutions) {
			RDFNode isVersionOfNode = solution.get("isVersionOf");
			if (isVersionOfNode != null) {
				String subject = RdfUtil.getUri(solution
						.get("subject"));
				String graph = RdfUtil
						.getUri(solution.get("graph"));
				if (subject.equals(graph)) {
					/*
					 * The subject is its own graph and is a version of another
					 * resource: query the properties of that resource instead,
					 * keeping the score and depth of this hit.
					 */
					String conceptUri = RdfUtil.getUri(isVersionOfNode);
					float score = RdfUtil.getFloat(solution
							.get("score"));
					int depth = RdfUtil.getInt(solution
							.get("depth"));
					versionedHits.add(new Hit(graph, conceptUri, score, depth));
					continue;
				}
			}

			allSolutions.add(solution);
		}

		// hasAnyVersionedArtifactsToLoad applies the same test, so this list is non-empty here.
		// The check still returns the input unchanged when assertions are off.
		assert !versionedHits.isEmpty();
		if (versionedHits.isEmpty()) {
			return solutions;
		}
		
		List<QuerySolution> versionedSolutions = selectPropertiesForValues(lqe, versionedHits);
		allSolutions.addAll(versionedSolutions);
		// Collections.sort is stable, so solutions with equal scores keep their relative order
		// while re-queried ones move to their score position.
		Collections.sort(allSolutions, SCORE_COMPARATOR);
		return allSolutions;
	}

	private static boolean hasAnyVersionedArtifactsToLoad(
			List<QuerySolution> solutions) {
		boolean hasVersionedArtifacts = false;
		for (QuerySolution solution : solutions) {
			RDFNode isVersionOfNode = solution
					.get("isVersionOf");
			if (isVersionOfNode != null) {
				String subject = RdfUtil.getUri(solution
						.get("subject"));
				String graph = RdfUtil.getUri(solution
						.get("graph"));
				if (subject.equals(graph)) {
					hasVersionedArtifacts = true;
					break;
				}
			}
		}
		return hasVersionedArtifacts;
	}

	/**
	 * Sorts by descending score and returns 0 for equal scores.
	 */
	private static final Comparator<QuerySolution> SCORE_COMPARATOR = new Comparator<QuerySolution>() {
		@Override
		public int compare(QuerySolution left, QuerySolution right) {
			float leftScore = RdfUtil.getFloat(left
					.get("score"));
			float rightScore = RdfUtil.getFloat(right
					.get("score"));
			if (leftScore > rightScore) {
				return -1;
			}
			if (rightScore > leftScore) {
				return 1;
			}
			return 0;
		}
	};

	private static List<QuerySolution> selectPropertiesForValues(
			LqeSparqlService lqe, List<Hit> hits) throws JfsException {
		// One VALUES row per hit, e.g. graph g, subject s, depth 1, score 0.5 gives "(<g><s> 1 0.5
		// )".
		StringBuilder values = new StringBuilder();

		for (Hit hit : hits) {
			values.append('(').append('<').append(hit.graph).append('>')
					.append('<').append(hit.subject).append('>').append(' ')
					.append(hit.depth).append(' ')
					.append(hit.score)
					.append(' ').append(')').append('\n');
		}
		
		/* Configuration switch to fall back to the older properties query */
		@SuppressWarnings("restriction")
		boolean useOldQuery = Boolean.parseBoolean(ConfigUtil
				.getConfigurationPropertiesService().getString(
						"relm.artifactPicker.oldQuery"));
		// The property is read on every call, but the info message is logged at most once per
		// class load.
		if (useOldQuery && !printedUseOldQueryMessage) {
			log.info("\"relm.artifactPicker.oldQuery\" is \"true\". Using OLD artifact picker query.");
			printedUseOldQueryMessage = true;
		}
		Sparql query = useOldQuery ? Sparql.PROPERTIES_FOR_SUBJECT_GRAPH_PAIRS_X_405
				: Sparql.PROPERTIES_FOR_SUBJECT_GRAPH_PAIRS_X ;
		String sparql = query.formatQuery(values.toString());
		List<QuerySolution> solutions = New.arrayList();
		// The result set is fully drained into a list before returning.
		ResultSet results = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
		while (results.hasNext()) {
			QuerySolution s = results.next();
			solutions.add(s);
		}
		return solutions;
	}

	private static boolean printedUseOldQueryMessage = false;

}
