/*
 * Registers an Import module, version 1.1, with the editor's module framework, naming its
 * configuration file and supplying two tool menu items and two help menu items. Each tool item
 * builds a new panel, an ImportPanel or an ActionPanel, from the module manager and the module's
 * configuration, and shows it in a non-modal dialog. The help items show the user guide page and
 * an about box.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

public class ImportManager extends AbstractModuleManager
{
    public ImportManager()
    {
	super("Import", "1.1");
    }


    protected String getConfigFilename()
    {
	return "importconfig.xml";
    }


    protected JMenuItem[] getToolMenuItems()
    {
	return new JMenuItem[] {
		buildMenuItem(
			"ImportModuleImportItem",
			"New Import Panel",
			"Open New Import Panel",
			new ActionListener() {
			    public void actionPerformed(ActionEvent ae)
			    {
				importSelected(ae);
			    }
			}),
		buildMenuItem(
			"ImportModuleActionItem",
			"New Import Action Panel",
			"Open New Import Action Panel",
			new ActionListener() {
			    public void actionPerformed(ActionEvent ae)
			    {
				importManageSelected(ae);
			    }
			})
	};
    }


    protected JMenuItem[] getHelpMenuItems()
    {
	return new JMenuItem[] {
		buildMenuItem(
			"ImportModuleHelpItem",
			"Import Module User Guide",
			"Open Import Module User Guide",
			new ActionListener() {
			    public void actionPerformed(ActionEvent ae)
			    {
				showHelpPanel("importmoduleuserguide.htm");
			    }
			}),
		buildMenuItem(
			"ImportModuleAboutItem",
			"About Import Module",
			"Show About Import Module",
			new ActionListener() {
			    public void actionPerformed(ActionEvent ae)
			    {
				showAboutPanel("Import Module", "1.1", 2014);
			    }
			})
	};
    }



    void importSelected(ActionEvent ae)
    {
	// Each click builds a fresh panel and dialog, so several can be open at once.
	ImportPanel panel = new ImportPanel(moduleMgr, getDTSModuleConfig());
	JDialog dialog = moduleMgr.createDialog(
				panel,
				"Import",
				0,
				0);

	dialog.setModal(false);
	// The dialog itself ignores the close button, so any close handling must come from the panel
	// inside it.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	dialog.setVisible(true);
    }


    void importManageSelected(ActionEvent ae)
    {
	ActionPanel panel = new ActionPanel(moduleMgr, getDTSModuleConfig());
	JDialog dialog = moduleMgr.createDialog(
				panel,
				ActionPanel.TITLE,
				0,
				0);

	dialog.setModal(false);
	// Closing is left to ActionPanel's own window listener, which disposes the dialog only after
	// any discard prompt.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	dialog.setVisible(true);
    }
}
