/*
 * OwlApiFacade holds one ontology per instance, set by create or load. Most other methods read
 * that field, so one of those two must come first. Individuals are found by rdfs:label through a
 * scan of all annotation assertions, and by name when no label matches. getJenaModel writes the
 * ontology, with its imports closure when asked, as RDF/XML into a new Jena model.
 */
package org.sbaresearch.owl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.semanticweb.owlapi.io.FileDocumentSource;
import org.semanticweb.owlapi.io.RDFXMLOntologyFormat;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.RemoveAxiom;
import org.semanticweb.owlapi.vocab.OWL2Datatype;

/**
 * Stand-in (see README) for the facade over OWL API 3 that the capture modules work through.
 * Individuals are named: their IRI is the ontology IRI + "#" + name.
 */
public class OwlApiFacade {
	private final OWLOntologyManager manager;
	private final OWLDataFactory factory;
	private OWLOntology ontology;

	public OwlApiFacade(OWLOntologyManager manager, OWLDataFactory factory) {
		this.manager = manager;
		this.factory = factory;
	}

	public void create(String ontologyIRI) throws OWLOntologyCreationException {
		ontology = manager.createOntology(IRI.create(ontologyIRI));
	}

	/**
	 * Imports that cannot be fetched are skipped silently.
	 */
	public void load(String path) throws OWLOntologyCreationException {
		OWLOntologyLoaderConfiguration configuration = new OWLOntologyLoaderConfiguration()
				.setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT);
		ontology = manager.loadOntologyFromOntologyDocument(new FileDocumentSource(new File(path)), configuration);
	}

	/**
	 * Declares the import only; the imported ontology is not fetched.
	 */
	public void addOntology(String ontologyIRI) {
		manager.applyChange(new AddImport(ontology, factory.getOWLImportsDeclaration(IRI.create(ontologyIRI))));
	}

	public OWLOntology getOntology() {
		return ontology;
	}

	public void save(String path) throws OWLOntologyStorageException {
		manager.saveOntology(ontology, new RDFXMLOntologyFormat(), IRI.create(new File(path).getAbsoluteFile()));
	}

	public Model getJenaModel(boolean includeImports) throws OWLOntologyStorageException {
		Model model = ModelFactory.createDefaultModel();
		Set<OWLOntology> ontologies = new HashSet<OWLOntology>();
		ontologies.add(ontology);
		if (includeImports) {
			ontologies.addAll(ontology.getImportsClosure());
		}
		for (OWLOntology part : ontologies) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			manager.saveOntology(part, new RDFXMLOntologyFormat(), out);
			model.read(new ByteArrayInputStream(out.toByteArray()), null);
		}
		return model;
	}

	private IRI iri(String name) {
		return IRI.create(ontology.getOntologyID().getOntologyIRI() + "#" + name);
	}

	public OWLNamedIndividual addIndividual(String name, String classIRI) {
		OWLNamedIndividual individual = factory.getOWLNamedIndividual(iri(name));
		manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(individual));
		manager.addAxiom(ontology,
				factory.getOWLClassAssertionAxiom(factory.getOWLClass(IRI.create(classIRI)), individual));
		return individual;
	}

	public OWLNamedIndividual addIndividualByLabel(String label, String name, String classIRI) {
		OWLNamedIndividual individual = addIndividual(name, classIRI);
		addLabel(individual, label);
		return individual;
	}

	public boolean containsIndividual(String name) {
		return ontology.containsIndividualInSignature(iri(name));
	}

	public OWLNamedIndividual getIndividual(String name) throws OwlElementNotFoundException {
		if (!containsIndividual(name)) {
			throw new OwlElementNotFoundException("No individual named " + name);
		}
		return factory.getOWLNamedIndividual(iri(name));
	}

	/**
	 * The individual with that rdfs:label, or where none has it, the one with that name; null when
	 * neither exists.
	 */
	private OWLNamedIndividual findByLabel(String label) {
		for (OWLAnnotationAssertionAxiom axiom : ontology.getAxioms(AxiomType.ANNOTATION_ASSERTION)) {
			if (axiom.getProperty().isLabel() && axiom.getSubject() instanceof IRI
					&& axiom.getValue() instanceof OWLLiteral
					&& ((OWLLiteral) axiom.getValue()).getLiteral().equals(label)
					&& ontology.containsIndividualInSignature((IRI) axiom.getSubject())) {
				return factory.getOWLNamedIndividual((IRI) axiom.getSubject());
			}
		}
		return containsIndividual(label) ? factory.getOWLNamedIndividual(iri(label)) : null;
	}

	public boolean containsIndividualByLabel(String label) {
		return findByLabel(label) != null;
	}

	public OWLNamedIndividual getIndividualByLabel(String label) throws OwlElementNotFoundException {
		OWLNamedIndividual individual = findByLabel(label);
		if (individual == null) {
			throw new OwlElementNotFoundException("No individual labelled " + label);
		}
		return individual;
	}

	/**
	 * By full IRI, else by label or name.
	 */
	public boolean containsIndividualByIRIOrLabel(String s) {
		return ontology.containsIndividualInSignature(IRI.create(s)) || containsIndividualByLabel(s);
	}

	public OWLNamedIndividual getIndividualByIRIOrLabel(String s) throws OwlElementNotFoundException {
		if (ontology.containsIndividualInSignature(IRI.create(s))) {
			return factory.getOWLNamedIndividual(IRI.create(s));
		}
		return getIndividualByLabel(s);
	}

	/**
	 * The individuals asserted in that class.
	 */
	public Set<OWLNamedIndividual> getIndividualsByClass(IRI classIRI) {
		Set<OWLNamedIndividual> individuals = new HashSet<OWLNamedIndividual>();
		for (OWLClassAssertionAxiom axiom : ontology.getClassAssertionAxioms(factory.getOWLClass(classIRI))) {
			if (axiom.getIndividual().isNamed()) {
				individuals.add(axiom.getIndividual().asOWLNamedIndividual());
			}
		}
		return individuals;
	}

	public String getLabel(OWLNamedIndividual individual) throws AnnotationNotFoundException {
		for (OWLAnnotationAssertionAxiom axiom : ontology.getAnnotationAssertionAxioms(individual.getIRI())) {
			if (axiom.getProperty().isLabel() && axiom.getValue() instanceof OWLLiteral) {
				return ((OWLLiteral) axiom.getValue()).getLiteral();
			}
		}
		throw new AnnotationNotFoundException("No label on " + individual.getIRI());
	}

	public void addLabel(OWLNamedIndividual individual, String label) {
		addAnnotation(label, individual, factory.getRDFSLabel().getIRI());
	}

	public void deleteLabels(OWLNamedIndividual individual) {
		for (OWLAnnotationAssertionAxiom axiom : ontology.getAnnotationAssertionAxioms(individual.getIRI())) {
			if (axiom.getProperty().isLabel()) {
				manager.applyChange(new RemoveAxiom(ontology, axiom));
			}
		}
	}

	public void addComment(OWLNamedIndividual individual, String comment) {
		addAnnotation(comment, individual, factory.getRDFSComment().getIRI());
	}

	public void addAnnotation(String value, OWLNamedIndividual individual, IRI property) {
		OWLAnnotationProperty annotationProperty = factory.getOWLAnnotationProperty(property);
		manager.addAxiom(ontology, factory.getOWLAnnotationAssertionAxiom(annotationProperty, individual.getIRI(),
				getOWLLiteralString(value)));
	}

	public void addObjectProperty(OWLNamedIndividual subject, String propertyIRI, OWLNamedIndividual object) {
		manager.addAxiom(ontology, factory.getOWLObjectPropertyAssertionAxiom(
				factory.getOWLObjectProperty(IRI.create(propertyIRI)), subject, object));
	}

	public void addDataProperty(OWLNamedIndividual individual, String propertyIRI, OWLLiteral value) {
		manager.addAxiom(ontology, factory.getOWLDataPropertyAssertionAxiom(
				factory.getOWLDataProperty(IRI.create(propertyIRI)), individual, value));
	}

	public Set<OWLLiteral> getDataProperty(OWLNamedIndividual individual, String propertyIRI) {
		return individual.getDataPropertyValues(factory.getOWLDataProperty(IRI.create(propertyIRI)), ontology);
	}

	public OWLLiteral getOWLLiteral(String value, OWLDatatype datatype) {
		return factory.getOWLLiteral(value, datatype);
	}

	public OWLLiteral getOWLLiteralString(String value) {
		return factory.getOWLLiteral(value, factory.getOWLDatatype(OWL2Datatype.XSD_STRING.getIRI()));
	}
}
