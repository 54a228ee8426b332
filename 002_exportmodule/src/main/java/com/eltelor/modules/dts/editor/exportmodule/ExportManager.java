/*
 * Plugs the Export module into the host editor. It reports that it supplies menu, toolbar and
 * layout components, builds the menu items and the toolbar button, and returns an embedded
 * ExportTabPanel for layouts. The New Export Panel menu item and toolbar button both call
 * exportSelected, which opens a separate non-modal dialog holding its own panel.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

public class ExportManager extends AbstractModuleManager implements DtsConnectionListener {


	public ExportManager() {
		// The version and config file name come from the ExportModule constants, so the
		// stand-alone frame and the plugin share them.
		super("Export", ExportModule.VERSION);
	}

	@Override
	public boolean isMenuComponent(String name) {
		// Claims every requested name, whatever it is; the toolbar and layout checks below do the
		// same.
		return true;
	}

	@Override
	public boolean isToolbarComponent(String name) {
		return true;
	}

	@Override
	public boolean isLayoutComponent(String name) {
		return true;
	}

	@Override
	public String getDTSModuleConfigFile() {
		return ExportModule.CONFIG_FILE;
	}

	@Override
	public JComponent getModuleComponent(String name, HashMap<String,String> options) {
		// name and options are ignored. Each call builds a new panel and passes false as the third
		// argument, where exportSelected passes true.
		return new ExportTabPanel(moduleMgr, getDTSModuleConfig(), false);
	}

	@Override
	protected JMenuItem[] getMenuItems(String menuName) {
		JMenuItem[] menuItems = {};
		if (menuName.equals("Tools")) {
			menuItems = new JMenuItem[] { getExportToolItem() };
		} else if (menuName.equals("Help")) {
			menuItems = new JMenuItem[] { getExportHelpItem() };
		} else if (menuName.equals("About")) {
			menuItems = new JMenuItem[] { getExportAboutItem() };
		} else {
			// Any other menu name gets the tool item; menuName must not be null.
			menuItems = new JMenuItem[] { getExportToolItem() };
		}
		return menuItems;
	}

	@Override
	protected JMenuItem[] getToolMenuItems() {
		return new JMenuItem[] {
				getExportToolItem()
		};
	}

	@Override
	protected JMenuItem[] getHelpMenuItems() {
		return new JMenuItem[] {
				getExportHelpItem(),
				getExportAboutItem()
		};
	}

	@Override
	protected JComponent[] getToolbarButtons() {
		return new JComponent [] {
				getToolbarButton()
		};
	}

	private JComponent getToolbarButton() {
		JButton button = (JButton)buildToolbarItem(getIconResource(this,"exportmodule.gif"),"Open New Export Panel",
				new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				exportSelected(ae);	
			}
		});
		// Built disabled, like the tool menu item, so clicking does nothing until something
		// enables it.
		button.setEnabled(false);
		return button;
	}

	private JMenuItem getExportToolItem() {
		JMenuItem item = buildMenuItem("New Export Panel", -1, "Open New Export Panel", null, null, null,
				new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				exportSelected(ae);
			}

		});
		item.setEnabled(false);
		return item;
	}

	private JMenuItem getExportHelpItem() {
		return buildMenuItem("Export User Guide", -1, "Open Export User Guide", null, null, null,
				new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showHelpPanel(ExportModule.USER_GUIDE);
			}
		});
	}

	private JMenuItem getExportAboutItem() {
		return buildMenuItem("About Export", -1, "Show Export About Dialog", null, null, null,
				new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showAboutPanel(ExportModule.TITLE, ExportModule.VERSION, ExportModule.YEAR);
			}
		});
	}

	public void exportSelected(ActionEvent ae) {
		ExportTabPanel panel = new ExportTabPanel(moduleMgr, getDTSModuleConfig(), true);
		// Each call creates a fresh panel and dialog, so several export dialogs can be open at
		// once, and being non-modal they do not block the editor.
		JDialog dialog = moduleMgr.createDialog(panel, ExportModule.TITLE, JDialog.DO_NOTHING_ON_CLOSE, 0);
		dialog.setModal(false);
		// With DO_NOTHING_ON_CLOSE, the close button does not hide or dispose the dialog by
		// itself.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setVisible(true);
	}

}
