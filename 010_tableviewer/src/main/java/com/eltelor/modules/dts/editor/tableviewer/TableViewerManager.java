package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

/**
 * Plugs the table viewer into the host application: a Table Viewer tab and a Tools item opening a
 * table viewer in a window of its own (enabled while connected).
 */
public class TableViewerManager extends AbstractModuleManager {

	public static final String TITLE = "Table Viewer";
	public static final String VERSION = "1.0";
	public static final String CONFIG_FILE = "tableviewerconfig.xml";

	public TableViewerManager() {
		super(TITLE, VERSION);
	}

	@Override
	public boolean isLayoutComponent(String name) {
		// Every layout name receives this module's component.
		return true;
	}

	@Override
	public String getDTSModuleConfigFile() {
		return CONFIG_FILE;
	}

	@Override
	public JComponent getModuleComponent(String name, HashMap<String,String> options) {
		// Each call builds a new panel on the shared module configuration.
		return new TableViewerPanel(moduleMgr, getDTSModuleConfig());
	}

	@Override
	protected JMenuItem[] getToolMenuItems() {
		return new JMenuItem[] {
				buildMenuItem("tableviewer", "New Table Viewer", "Open a Table Viewer window",
					new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							// Opens a separate panel in an 800 by 600 window, disposed when
							// closed.
							showFloatingPanel(new TableViewerPanel(moduleMgr, getDTSModuleConfig()),
								800, 600, JDialog.DISPOSE_ON_CLOSE);
						}
					})
		};
	}
}
