/*
 * Opens the given URL by running the Windows rundll32 file protocol handler, and prints any launch
 * failure instead of throwing.
 */
package com.eltelor.modules.dts.editor.importwizard;

import java.net.URL;

public class ShowHelp {

	static final String WIN_PATH = "rundll32";
	static final String WIN_FLAG = "url.dll,FileProtocolHandler";

	static void showHelpPage(URL url) {
		try {
			String cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
			Runtime.getRuntime().exec(cmd);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
