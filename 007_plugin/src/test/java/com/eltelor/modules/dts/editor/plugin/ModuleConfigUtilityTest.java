/*
 * Checks that ModuleConfigUtility.getDTSModuleConfig creates a missing config file in the editor
 * directory, that a property saved through one config is read back by a fresh lookup of the same
 * name, and that a null name gives null.
 */
package com.eltelor.modules.dts.editor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;

public class ModuleConfigUtilityTest {

	@Test
	public void createsAMissingConfigAndReloadsAStoredProperty() throws Exception {
		new File("editor").mkdirs();
		File file = new File("editor", "plugintest.xml");
		// Deleting the file first lets the exists check prove that the lookup created it.
		file.delete();
		DTSModuleConfig config = ModuleConfigUtility.getDTSModuleConfig("plugintest.xml");
		assertTrue(file.exists());
		assertNull(config.getProperty("ejbHost"));
		config.storeProperty("ejbHost", "localhost");
		config.saveProperties();
		assertEquals("localhost", ModuleConfigUtility.getDTSModuleConfig("plugintest.xml").getProperty("ejbHost"));
		assertNull(ModuleConfigUtility.getDTSModuleConfig(null));
	}
}
