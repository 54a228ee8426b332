package com.eltelor.modules.dts.editor.plugin;

import java.net.URL;

/**
 * The <i>ShowHelp</i> class provides a method to open a
 * help page URL through the Windows URL handler, or xdg-open elsewhere.
 *
 */
public class ShowHelp {
  static final String WIN_PATH = "rundll32";
  static final String WIN_FLAG = "url.dll,FileProtocolHandler";
  static final String XDG_PATH = "xdg-open";

  /**
   * Show HTML help page in browser.
   */
  public static void showHelpPage(URL url) {
    try {
      // Only an os.name starting with "Windows" uses rundll32. Every other system uses xdg-open.
      String cmd = System.getProperty("os.name").startsWith("Windows")
        ? WIN_PATH + " " + WIN_FLAG + " " + url : XDG_PATH + " " + url;
      // Failures are only printed, so the user gets no message.
      Runtime.getRuntime().exec(cmd);
    } catch (Exception e){
      e.printStackTrace();
    }	  
  }
}
