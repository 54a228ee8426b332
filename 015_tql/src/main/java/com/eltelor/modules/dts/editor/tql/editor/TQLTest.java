/*
 * Standalone harness that shows the TQL test panel in its own frame. main schedules the frame
 * build on the Swing event thread. The constructor sets the look-and-feel and system properties,
 * then builds a TQLTestPanel from "tqlconfig.xml" and installs its menu bar. Once the frame is
 * visible, a further event-thread task asks the panel for a connection.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TQLTest extends JFrame {
	
	private static final String TITLE = "TQL Test Harness";
	private TQLTestPanel panel;
	
	public TQLTest() {
		super(TITLE);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These properties are set before the panel is built, so it runs with them in place.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");

		Container content = getContentPane();
		panel = new TQLTestPanel(ModuleConfigUtility.getDTSModuleConfig("tqlconfig.xml"));
		content.add(panel, BorderLayout.CENTER);
		setJMenuBar(panel.getMenuBar());
		panel.setWindowListener();
	}
	
	@Override
	public void requestFocus() {
		panel.requestFocus();
	}
	
	public void getConnection() {
		panel.getConnection();
	}
	
	
	/**
	 * Shows the TQL Test panel.
	 */
	private static void showFrame() {
		final TQLTest editor = new TQLTest();
		// Centres the frame from its preferred size, lifted 25 pixels by the extra 50. Example: a
		// 1920-wide screen and an 800-wide frame give x = 560.
		editor.setLocation(
				(Toolkit.getDefaultToolkit().getScreenSize().width - editor.getPreferredSize().width)/2, 
				(Toolkit.getDefaultToolkit().getScreenSize().height - editor.getPreferredSize().height - 50)/2);
		editor.pack();
		editor.setVisible(true);
		// The frame does nothing on its own when closed; closing is left to the panel's window
		// handling.
		editor.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		editor.requestFocus();
		// Deferred until after the frame is shown, so the window is already on screen when the
		// connection is requested.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editor.getConnection();
			}
		});
	}

	
	/**
	 * Exercises the panel.
	 * @param args
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showFrame();
			}
		});
	}
	
}
