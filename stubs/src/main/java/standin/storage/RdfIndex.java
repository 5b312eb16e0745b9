// Stand-in for the team server's indexes: each stored RDF resource is a named graph whose name is its storage
// (server-side) URI, while its statements name resources by their front-side URIs; the default graph is the union of
// them (kept up to date on every write); resources of full-text indexed areas are also searched by the words of their
// literals (or, for plain text, of their content). Guarded by one read/write lock.
package standin.storage;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.DatasetGraphMap;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class RdfIndex {

	/** The owning context of resources every user may read. */
	public static final String PUBLIC_CONTEXT = "_PUBLIC_CONTEXT"; //$NON-NLS-1$

	private static final class Entry {
		final Node name;
		final Node graphName;
		final Graph graph;
		final String text;
		final String context;
		final boolean rdf;
		final boolean fullText;

		Entry(Node name, Node graphName, Graph graph, String text, String context, boolean rdf, boolean fullText) {
			this.name = name;
			this.graphName = graphName;
			this.graph = graph;
			this.text = text;
			this.context = context;
			this.rdf = rdf;
			this.fullText = fullText;
		}

		boolean visibleIn(String securityContext) {
			return securityContext == null || context == null || PUBLIC_CONTEXT.equals(context) || context.equals(securityContext);
		}
	}

	/** A full-text hit: a resource (or the subject whose literal matched) and its score. */
	public static final class TextHit {
		public final String resource;
		public final float score;

		TextHit(String resource, float score) {
			this.resource = resource;
			this.score = score;
		}
	}

	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private final Graph union = Factory.createGraphMem();
	private final Map<Triple, int[]> counts = new HashMap<Triple, int[]>();

	public ReadWriteLock getLock() {
		return lock;
	}

	/**
	 * Indexes (or re-indexes) a resource; the caller holds the write lock.
	 *
	 * @param uri its front-side URI
	 * @param graphName its storage URI, the name of its graph in queries
	 * @param graph its RDF, or null
	 * @param text its plain text, or null
	 */
	void put(String uri, String graphName, Graph graph, String text, String context, boolean rdf, boolean fullText) {
		remove(uri);
		Entry entry = new Entry(NodeFactory.createURI(uri), NodeFactory.createURI(graphName), graph, text, context, rdf && graph != null, fullText);
		entries.put(uri, entry);
		if (entry.rdf) {
			ExtendedIterator<Triple> triples = graph.find(Node.ANY, Node.ANY, Node.ANY);
			try {
				while (triples.hasNext()) {
					Triple triple = triples.next();
					int[] count = counts.get(triple);
					if (count == null) {
						counts.put(triple, new int[] { 1 });
						union.add(triple);
					} else {
						count[0]++;
					}
				}
			} finally {
				triples.close();
			}
		}
	}

	/** Drops a resource from the index; the caller holds the write lock. */
	void remove(String uri) {
		Entry entry = entries.remove(uri);
		if (entry == null || !entry.rdf) {
			return;
		}
		ExtendedIterator<Triple> triples = entry.graph.find(Node.ANY, Node.ANY, Node.ANY);
		try {
			while (triples.hasNext()) {
				Triple triple = triples.next();
				int[] count = counts.get(triple);
				if (count != null && --count[0] == 0) {
					counts.remove(triple);
					union.delete(triple);
				}
			}
		} finally {
			triples.close();
		}
	}

	/** The union of all indexed RDF (the default graph); read it under the read lock. */
	public Graph getUnion() {
		return union;
	}

	/** Front-side URI to graph of the indexed RDF resources; read it under the read lock. */
	public Map<Node, Graph> getGraphs() {
		Map<Node, Graph> graphs = new LinkedHashMap<Node, Graph>();
		for (Entry entry : entries.values()) {
			if (entry.rdf) {
				graphs.put(entry.name, entry.graph);
			}
		}
		return graphs;
	}

	/**
	 * The dataset a query runs over (under the read lock): the named graphs of the resources readable in the security
	 * context (all when it is null) and their union as the default graph.
	 */
	public DatasetGraph dataset(String securityContext) {
		List<Graph> visible = new ArrayList<Graph>();
		boolean all = true;
		for (Entry entry : entries.values()) {
			if (entry.rdf) {
				if (entry.visibleIn(securityContext)) {
					visible.add(entry.graph);
				} else {
					all = false;
				}
			}
		}
		DatasetGraphMap dataset = new DatasetGraphMap(all ? union : new MultiUnion(visible.toArray(new Graph[visible.size()])));
		for (Entry entry : entries.values()) {
			if (entry.rdf && entry.visibleIn(securityContext)) {
				dataset.addGraph(entry.graphName, entry.graph);
			}
		}
		return dataset;
	}

	/**
	 * The full-text hits (under the read lock), best first: for RDF the subject of each matching literal (the resource
	 * itself for a blank node), for plain text the resource; each with its best score.
	 */
	public List<TextHit> search(TextQuery query, String securityContext) {
		Map<String, Float> best = new LinkedHashMap<String, Float>();
		for (Entry entry : entries.values()) {
			if (!entry.fullText || !entry.visibleIn(securityContext)) {
				continue;
			}
			if (entry.text != null) {
				keepBest(best, entry.name.getURI(), query.score(entry.text));
			}
			if (entry.graph != null) {
				ExtendedIterator<Triple> triples = entry.graph.find(Node.ANY, Node.ANY, Node.ANY);
				try {
					while (triples.hasNext()) {
						Triple triple = triples.next();
						if (triple.getObject().isLiteral()) {
							String subject = triple.getSubject().isURI() ? triple.getSubject().getURI() : entry.name.getURI();
							keepBest(best, subject, query.score(triple.getObject().getLiteralLexicalForm()));
						}
					}
				} finally {
					triples.close();
				}
			}
		}
		List<TextHit> hits = new ArrayList<TextHit>();
		for (Map.Entry<String, Float> hit : best.entrySet()) {
			hits.add(new TextHit(hit.getKey(), hit.getValue()));
		}
		hits.sort((first, second) -> Float.compare(second.score, first.score));
		return hits;
	}

	private static void keepBest(Map<String, Float> best, String resource, float score) {
		if (score > 0 && (!best.containsKey(resource) || best.get(resource) < score)) {
			best.put(resource, score);
		}
	}
}
