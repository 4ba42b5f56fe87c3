/*
 * ModelUtilsTest shows how urlDecodeList treats file and http URLs, a string that is not a URL,
 * and a mailto URL.
 */
package org.jalsavex.pv.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ModelUtilsTest {

	@Test
	public void urlDecodeListGivesTheDecodedPathsAndKeepsInvalidOnes() {
		assertEquals(Arrays.asList("/a b", "/pool/c++.deb", "not a url", null),
				ModelUtils.urlDecodeList(Arrays.asList("file:/a%20b", "http://host/pool/c%2b%2b.deb", "not a url",
						"mailto:x")));
	}
}
