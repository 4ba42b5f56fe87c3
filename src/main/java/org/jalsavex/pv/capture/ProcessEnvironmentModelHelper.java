/*
 * Holds the ontology IRIs used to type and link individuals in a captured process environment
 * model, plus a helper that turns raw captured text into a URL-safe name. The constants are plain
 * strings that callers pass straight to model lookups; the package collector, for example, reads
 * OWL_PMF_FILENAME from each package individual to find what to download.
 */
package org.jalsavex.pv.capture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class ProcessEnvironmentModelHelper {

	public static final String OWL_DATAFILE = "http://timbus.teco.edu/ontologies/DSOs/software.owl#DataFile";
	public static final String OWL_CONFIGFILE = "http://timbus.teco.edu/ontologies/DSOs/software.owl#ConfigurationFile";
	public static final String OWL_USERNAME = "http://timbus.teco.edu/ontologies/DSOs/security.owl#User";
	public static final String OWL_REMOTESERVICE = "http://timbus.teco.edu/ontologies/DSOs/service.owl#Service";
	/**
	 * Ends at the fragment separator, so it is a namespace prefix rather than a complete class
	 * IRI.
	 */
	public static final String OWL_BASE_REMOTESERVICE_INTERFACE = "http://timbus.teco.edu/ontologies/DSOs/service.owl#";
	public static final String REMOTESERVICE_INTERFACE_POSTFIX = "ServiceInterface";
	public static final String OWL_HAS_ENDPOINT = "http://timbus.teco.edu/ontologies/DSOs/service.owl#hasEndpoint";
	public static final String OWL_HAS_PROTOCOL = "http://timbus.teco.edu/ontologies/DSOs/service.owl#hasProtocol";
	public static final String OWL_PACKAGE = "http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#Package";
	public static final String OWL_OSNAME = "http://timbus.teco.edu/ontologies/DSOs/software.owl#OperatingSystem";
	public static final String OWL_FLOWTO = "http://timbus.teco.edu/ontologies/DIO.owl#flowTo";
	public static final String OWL_PROCESS = "http://timbus.teco.edu/ontologies/DIO.owl#InfrastructureFunction";
	public static final String OWL_BUSINESS_PROCESS = "http://timbus.teco.edu/ontologies/DIO.owl#ApplicationFunction";
	public static final String OWL_ACCESSES = "http://timbus.teco.edu/ontologies/DIO.owl#accesses";
	public static final String OWL_SYSTEM_SOFTWARE = "http://timbus.teco.edu/ontologies/DIO.owl#SystemSoftware";
	public static final String OWL_COMPOSED_OF = "http://timbus.teco.edu/ontologies/DIO.owl#composedOf";
	public static final String OWL_TRIGGERS = "http://timbus.teco.edu/ontologies/DIO.owl#triggers";
	public static final String OWL_ASSOCIATION = "http://timbus.teco.edu/ontologies/DIO.owl#association";
	public static final String OWL_ASSIGNED_FROM = "http://timbus.teco.edu/ontologies/DSOs/service.owl#assignedFrom";
	public static final String OWL_CUDF_DEPENDS = "http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#hasDependency";
	public static final String OWL_CUDF_HAS_VERSION = "http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#hasVersion";
	public static final String OWL_CUDF_HAS_NAME = "http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#hasName";
	/**
	 * On package individuals the collector parses this property's value as a URL, and the last
	 * path segment becomes the downloaded file's name.
	 */
	public static final String OWL_PMF_FILENAME = "http://localhost/pmf.owl#sourceFileName";

	public static final String OWL_PMF_ENVIRONMENT_VARS = "http://localhost/pmf.owl#environmentVars";
	public static final String OWL_PMF_NETWORK_SETTINGS = "http://localhost/pmf.owl#networkSettings";

	/**
	 * A plain name, unlike the IRI constants above.
	 */
	public static final String LOCAL_SYSTEM = "local_system";

	/**
	 * Strips runs of spaces and double quotes from both ends only, then form-encodes as UTF-8, so
	 * ` "my file" ` becomes `my+file`. A null line stays null after strip, and URLEncoder then
	 * throws NullPointerException. The checked exception does not occur in practice, since every
	 * Java platform must support UTF-8.
	 */
	public static String encodeName(String line) throws UnsupportedEncodingException {
		return URLEncoder.encode(StringUtils.strip(line, " \""), "UTF-8");
	}

}
