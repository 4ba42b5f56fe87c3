package net.timbusproject.extractors.helpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in (see README) for the helper that identifies this machine.
 */
public class MachineID {
	private static final File MACHINE_ID = new File("/etc/machine-id");

	/**
	 * The machine id from /etc/machine-id, or the host name where that file is missing.
	 */
	public String getXRN() throws IOException {
		if (MACHINE_ID.isFile()) {
			return "xrn:machine:" + FileUtils.readFileToString(MACHINE_ID, StandardCharsets.UTF_8).trim();
		}
		return "xrn:host:" + InetAddress.getLocalHost().getHostName();
	}
}
