/*
 * Holds the IRIs of the DIO Node class and its composedOf and association properties, as used when
 * linking captured elements.
 */
package org.jalsavex.pv.capture.integration;

public class TimbusConsts {
	public static final String nodeIRI = "http://timbus.teco.edu/ontologies/DIO.owl#Node";
	public static final String composedOfIRI = "http://timbus.teco.edu/ontologies/DIO.owl#composedOf";
	public static final String associationIRI = "http://timbus.teco.edu/ontologies/DIO.owl#association";
}
