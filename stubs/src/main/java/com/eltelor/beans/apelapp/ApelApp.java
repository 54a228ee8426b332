// Stand-in for the editor host program's beans (not available here): application helpers; only the About box is used.
package com.eltelor.beans.apelapp;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ApelApp {

	/**
	 * Shows a modal About box: product, version and copyright year, with the icon when one is
	 * given. The box is owned by the active window.
	 */
	public static void showAboutBox(final String title, String product, String version, int year, final Icon icon) {
		final String text = product + "\nVersion " + version + "\nCopyright (c) " + year;
		Runnable show = new Runnable() {
			public void run() {
				Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				JOptionPane.showMessageDialog((Component) owner, text, title, JOptionPane.INFORMATION_MESSAGE, icon);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}
}
