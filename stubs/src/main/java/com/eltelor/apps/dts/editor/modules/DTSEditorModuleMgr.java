// Stand-in for the editor host program (not available here): the host services a module gets in initModule.
package com.eltelor.apps.dts.editor.modules;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;

import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** What the editor host offers its modules. */
public interface DTSEditorModuleMgr {

	/** The open server connection, or null while not connected. */
	ServerConnection getServerConnection();

	/** The listener hears connectionOpened/WillClose/Closing/Closed from now on. */
	void registerConnectionListener(DtsConnectionListener listener);

	void unregisterConnectionListener(DtsConnectionListener listener);

	/**
	 * A dialog owned by the host window holding panel, titled title, width by height (packed to
	 * the panel's preferred size when either is not positive), centred on the host. Not yet
	 * visible: the caller sets modality and close operation and shows it.
	 */
	JDialog createDialog(JPanel panel, String title, int width, int height);

	/** Shows an error message to the user. */
	void showErrorMessage(String message);

	/** Shows the page at url in a help window. */
	void showHelpPanel(URL url);

	/** The host's left tabbed pane, where modules add their navigation panels. */
	JTabbedPane getLeftTabbedPane();

	/** The host's right tabbed pane, where modules add their work panels. */
	JTabbedPane getRightTabbedPane();
}
