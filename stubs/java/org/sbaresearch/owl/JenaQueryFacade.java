package org.sbaresearch.owl;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetRewindable;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;

/**
 * Stand-in (see README) for the facade that runs SPARQL queries on a Jena model.
 */
public class JenaQueryFacade {
	private final Model model;

	public JenaQueryFacade(Model model) {
		this.model = model;
	}

	/**
	 * The result of a SELECT, read to the end so that the execution can be closed.
	 */
	public ResultSetRewindable query(String sparql) {
		try (QueryExecution execution = QueryExecutionFactory.create(sparql, model)) {
			return execution.execSelect().rewindable();
		}
	}

	/**
	 * Each row's value in that column: a literal's lexical form, a resource's IRI.
	 */
	public static List<String> extractColumn(ResultSet result, String column) {
		List<String> values = new ArrayList<String>();
		while (result.hasNext()) {
			QuerySolution row = result.next();
			RDFNode node = row.get(column);
			if (node != null) {
				values.add(node.isLiteral() ? node.asLiteral().getLexicalForm() : node.toString());
			}
		}
		return values;
	}

	/**
	 * Each value with text removed.
	 */
	public static List<String> removeInColumn(List<String> values, String text) {
		List<String> result = new ArrayList<String>();
		for (String value : values) {
			result.add(value.replace(text, ""));
		}
		return result;
	}
}
