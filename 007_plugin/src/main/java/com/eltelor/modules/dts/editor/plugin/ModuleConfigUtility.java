package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.apps.dts.editor.DTSModuleConfigImpl;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelconfig.ApelConfig;
import com.eltelor.beans.properties.db.XMLPropertyHandler;

import java.io.File;
import java.util.Properties;

public class ModuleConfigUtility {
  private static final String  CONFIG_DIRECTORY = "editor";

  /**
   * Create a DTSModuleConfig object using the config file name specified in configFile
   *
   */ 
  public static DTSModuleConfig getDTSModuleConfig(String configFile) {
    // A null name gives a null config rather than an exception.
    if (configFile == null) return null;
    // Check for a properties file, and create it if does not exist
    ApelConfig config = new ApelConfig();
    // A bare name goes under the editor directory, relative to the working directory. On Unix,
    // "test" becomes "editor/test".
    if (configFile.indexOf(File.separator)<0) {
      // If no separator is found, then assume in directory -- user should pass in a relative name
      // e.g. test needs to be changed to editor\test
        configFile = CONFIG_DIRECTORY+File.separator+configFile;
    }
      File f = new File(configFile);
    if (f.exists() == false) {
      try {
        System.out.println("creating config '"+configFile+"'");
        // Throws if the parent directory does not exist, and the method then returns null.
        f.createNewFile();
        XMLPropertyHandler handler = new XMLPropertyHandler(f);
        Properties props = new Properties();
        // Writes an empty property set so that loadProperties can read the new file.
        handler.saveProperties(configFile,props);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    config.setConfigName(configFile);
    config.loadProperties();
      return new DTSModuleConfigImpl(config);
  }
}
