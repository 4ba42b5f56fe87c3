/*
 * Static helpers that read names out of a model with SPARQL. Each query unions two sub-selects
 * that bind ?subject. The first gives the rdfs:label string of resources that have one, and the
 * second gives a value built from the IRI of resources without a label. query runs the text
 * through JenaQueryFacade and keeps only the subject column. It then removes the model's ontology
 * IRI plus '#' from the values. urlDecodeList reduces URI strings to their decoded path.
 */
package org.jalsavex.pv.common;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.sbaresearch.owl.JenaQueryFacade;
import org.sbaresearch.owl.OwlApiFacade;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class ModelUtils {
	/**
	 * Packages are cudf:Package resources; unlabeled ones yield the part of their IRI after '#',
	 * and a package with several labels yields one row per label.
	 */
	private static final String extractPackagesQuery = "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
			+ "PREFIX cudf: <http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#>\n"
			+ "SELECT * WHERE {\n" + "{\n" + "  SELECT (str(?packageLabel) as ?subject) WHERE {\n"
			+ "    ?pkg a cudf:Package. ?pkg rdfs:label ?packageLabel.\n" + "  }\n"
			+ "} UNION {\n"
			+ "  SELECT (strafter(str(?pkg), \"#\") as ?subject) WHERE {\n"
			+ "    ?pkg a cudf:Package. FILTER NOT EXISTS {?pkg rdfs:label ?packageLabel}\n"
			+ "  }\n" + "}\n" + "}";

	/**
	 * Data and configuration files; unlabeled ones return the whole IRI rather than strafter, and
	 * query() then removes the ontology prefix from it.
	 */
	private static final String extractFilesQuery = "" + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
			+ "PREFIX sw: <http://timbus.teco.edu/ontologies/DSOs/software.owl#>\n"
			+ "SELECT * WHERE {\n" + "{\n"
			+ "   SELECT (str(?label) as ?subject) WHERE {\n"
			+ "     { ?file a sw:ConfigurationFile } UNION { ?file a sw:DataFile }\n"
			+ "     ?file rdfs:label ?label\n" + "  }\n" + "} UNION {\n"
			+ "  SELECT (?file as ?subject) WHERE {\n"
			+ "   { ?file a sw:ConfigurationFile } UNION { ?file a sw:DataFile }\n"
			+ "   FILTER NOT EXISTS { ?file rdfs:label ?subject }\n" + "  }\n" + "}\n" + "}";

	/**
	 * Users are sec:User resources, resolved like packages: label string if present, otherwise the
	 * IRI part after '#'.
	 */
	private static final String extractUsernames = "" + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
			+ "PREFIX sec: <http://timbus.teco.edu/ontologies/DSOs/security.owl#>\n"
			+ "SELECT * WHERE {\n" + "{\n"
			+ "  SELECT (str(?label) as ?subject) WHERE { ?username a sec:User . ?username rdfs:label ?label }\n"
			+ "} UNION {\n"
			+ "    SELECT (strafter(str(?username), \"#\") as ?subject) WHERE { ?username a sec:User . FILTER NOT EXISTS {?username rdfs:label ?label } }\n"
			+ "}\n" + "}";

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private ModelUtils() {
	}

	public static List<String> urlDecodeList(List<String> urls) {
		return Lambda.convert(urls, new Converter<String, String>() {
			@Override
			public String convert(String from) {
				try {
					return new URI(from).getPath();
				} catch (URISyntaxException e) {
					return from;
				}
			}
		});
	}

	// returns the "subject" column with the ontology IRI prefix stripped
	public static List<String> query(final OwlApiFacade model,
			final JenaQueryFacade queryFacade, final String query)
					throws OWLOntologyStorageException {
		return JenaQueryFacade.removeInColumn(JenaQueryFacade.extractColumn(queryFacade.query(query), "subject"),
				getOntologyIRIPrefix(model));
	}

	public static String getOntologyIRIPrefix(OwlApiFacade model) {
		return model.getOntology().getOntologyID().getOntologyIRI().toString() + "#";
	}

	public static List<String> getPackages(OwlApiFacade model, JenaQueryFacade queryFacade)
			throws OWLOntologyStorageException {
		return query(model, queryFacade, extractPackagesQuery);
	}

	public static List<String> getFiles(OwlApiFacade model, JenaQueryFacade queryFacade)
			throws OWLOntologyStorageException {
		return query(model, queryFacade, extractFilesQuery);
	}

	public static List<String> getUsernames(OwlApiFacade model, JenaQueryFacade queryFacade)
			throws OWLOntologyStorageException {
		return query(model, queryFacade, extractUsernames);
	}
}
