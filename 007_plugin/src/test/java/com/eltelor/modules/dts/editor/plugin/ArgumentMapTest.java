/*
 * Checks that buildArgumentMap lowercases keys, removes enclosing quotes, maps a bare flag to
 * null, and leaves malformed tokens out.
 */
package com.eltelor.modules.dts.editor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ArgumentMapTest {

	@Test
	public void parsesTheCommandLineFormsOfTqlAndDtsImport() {
		HashMap<String, String> map = AbstractModuleManager.buildArgumentMap(new String[] {
				"-host:localhost", "-PORT:7447", "-query:\"a b.tql\"", "-header", "-url:http://x:1",
				"bad", "-psw:", "-quote:\"", "-open:\"x", "-:x", "-1a:b" });
		assertEquals("localhost", map.get("host"));
		assertEquals("7447", map.get("port"));
		assertEquals("a b.tql", map.get("query"));
		assertTrue(map.containsKey("header"));
		assertNull(map.get("header"));
		assertEquals("http://x:1", map.get("url"));
		// An empty value and an unbalanced quote both drop the key.
		assertFalse(map.containsKey("psw"));
		assertFalse(map.containsKey("quote"));
		assertFalse(map.containsKey("open"));
		// Five keys: host, port, query, header and url; "bad", "-:x" and "-1a:b" add nothing.
		assertEquals(5, map.size());
	}
}
