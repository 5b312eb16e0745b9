// Stand-in for the query engine's full-text property function: (?literal ?score) fts:textMatch "search text" binds each
// literal of the active graph that matches the search text (see TextQuery), best score first.
package standin.storage;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterPlainWrapper;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArg;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionBase;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionRegistry;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextMatchFunction extends PropertyFunctionBase {

	public static final String URI = "http://jazz.net/ns/fts#textMatch"; //$NON-NLS-1$

	/** Makes fts:textMatch known to every SPARQL query run in this process. */
	public static synchronized void register() {
		if (!PropertyFunctionRegistry.get().isRegistered(URI)) {
			PropertyFunctionRegistry.get().put(URI, TextMatchFunction.class);
		}
	}

	@Override
	public QueryIterator exec(Binding binding, PropFuncArg subject, Node predicate, PropFuncArg object, ExecutionContext context) {
		Node search = substitute(object.isNode() ? object.getArg() : object.getArg(0), binding);
		if (search == null || !search.isLiteral()) {
			throw new QueryExecException("fts:textMatch needs the search text as a literal"); //$NON-NLS-1$
		}
		List<Node> arguments = subject.isList() ? subject.getArgList() : Collections.singletonList(subject.getArg());
		Node target = arguments.isEmpty() ? null : substitute(arguments.get(0), binding);
		Node score = arguments.size() > 1 ? substitute(arguments.get(1), binding) : null;
		TextQuery query = TextQuery.parse(search.getLiteralLexicalForm());

		Map<Node, Float> scores = new LinkedHashMap<Node, Float>();
		if (target != null && !target.isVariable()) {
			if (target.isLiteral()) {
				scores.put(target, query.score(target.getLiteralLexicalForm()));
			}
		} else {
			Graph graph = context.getActiveGraph();
			ExtendedIterator<Triple> triples = graph.find(Node.ANY, Node.ANY, Node.ANY);
			try {
				while (triples.hasNext()) {
					Node literal = triples.next().getObject();
					if (literal.isLiteral() && !scores.containsKey(literal)) {
						scores.put(literal, query.score(literal.getLiteralLexicalForm()));
					}
				}
			} finally {
				triples.close();
			}
		}

		List<Map.Entry<Node, Float>> hits = new ArrayList<Map.Entry<Node, Float>>();
		for (Map.Entry<Node, Float> entry : scores.entrySet()) {
			if (entry.getValue() > 0) {
				hits.add(entry);
			}
		}
		hits.sort((first, second) -> Float.compare(second.getValue(), first.getValue()));
		List<Binding> results = new ArrayList<Binding>();
		for (Map.Entry<Node, Float> hit : hits) {
			Node scoreNode = NodeFactory.createLiteral(Float.toString(hit.getValue()), XSDDatatype.XSDfloat);
			if (score != null && !score.isVariable() && !score.sameValueAs(scoreNode)) {
				continue;
			}
			BindingMap result = BindingFactory.create(binding);
			if (target != null && target.isVariable()) {
				result.add(Var.alloc(target), hit.getKey());
			}
			if (score != null && score.isVariable()) {
				result.add(Var.alloc(score), scoreNode);
			}
			results.add(result);
		}
		return new QueryIterPlainWrapper(results.iterator(), context);
	}

	private static Node substitute(Node node, Binding binding) {
		if (node != null && node.isVariable()) {
			Node value = binding.get(Var.alloc(node));
			return value == null ? node : value;
		}
		return node;
	}
}
