/*
 * Plugs the TQL tools into the DTS module framework under three component names: the module
 * itself, the editor and the commander. It answers the framework's questions about those names,
 * and it builds the help, menu and toolbar items. The editor and commander each open either as a
 * panel embedded in a layout or as a floating dialog. Both routes go through getEditorComponent or
 * getCommanderComponent, and the isLayout flag tells them apart: true for layout panels and false
 * for dialogs. Every menu and toolbar getter builds new components with new listeners on each
 * call.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;
import com.eltelor.modules.dts.editor.tql.commander.CommanderPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Manager class for the TQL Module within the DTS Module Framework.
 *
 */
public class TQLManager extends AbstractModuleManager {

	/**
	 * Passed to the superclass constructor as the module title.
	 */
	private static final String TITLE = "TQL";

	/**
	 * Component names are matched with equals in several methods, so these constants must stay the
	 * single source of each name.
	 */
	private static final String EDITOR_COMPONENT = "TQL.TQL Editor";
	private static final String COMMANDER_COMPONENT = "TQL.TQL Commander";

	public static final String CONFIG_FILE = "tqlconfig.xml";

	public TQLManager() {
		// The same "4.9" appears again, as a literal, in the editor's About box.
		super(TITLE, "4.9");
	}

	//
	//  INHERITED DTS MODULE MANAGER METHODS
	//

	/** Config file name */
	public String getDTSModuleConfigFile() {
		return CONFIG_FILE;
	}

	/** All components are menu components */
	public boolean isMenuComponent(String compName) {
		// The answer ignores compName, so unknown names also count as menu components.
		return true;
	}

	/** All components are toolbar components */
	public boolean isToolbarComponent(String compName) {
		return true;
	}

	/** No components with options */
	public boolean hasOptions(String compName) {
		return false;
	}

	/** Three Components: Module, Editor, and Commander */
	public String[] getComponentNames() {
		// The order is module, editor, commander; each element must also be handled by
		// getComponentShortName.
		return new String[] {getModuleName(),
				             EDITOR_COMPONENT,
				             COMMANDER_COMPONENT};
	}

	/** Short names */
	public String getComponentShortName(String compName) {
		// An unknown name gives an empty string rather than null; a null compName throws
		// NullPointerException at the first equals.
		if (compName.equals(getModuleName()))
			return "TQL";
		else if (compName.equals(EDITOR_COMPONENT))
			return "TQL Editor";
		else if (compName.equals(COMMANDER_COMPONENT))
			return "TQL Commander";
		else
			return "";
	}

	/** Both TQL components!. */
	public boolean isLayoutComponent(String compName) {
		// The module's own name is not a layout component, so only the editor and commander can be
		// placed in layouts.
		if (compName.equals(EDITOR_COMPONENT))
			return true;
		else if (compName.equals(COMMANDER_COMPONENT))
			return true;
		else
			return false;
	}


	/** Get layout component. */
	public JComponent getModuleComponent(String compName, HashMap<String,String> props) {
		// Passes isLayout=true, so the panel is built for embedding; unmatched names return null.
		if (compName.equals(EDITOR_COMPONENT))
			return getEditorComponent(true);
		else if (compName.equals(COMMANDER_COMPONENT))
			return getCommanderComponent(true);
		else
			return null;
	}

	//
	//  MENU AND TOOLBAR ITEMS
	//

	/** No additional menus beyond "Help" */
	protected JMenu[] getPluginMenus() {
		// Returns null rather than an empty array.
		return null;
	}

	/** Both menu items on any menu */
	protected JMenuItem[] getMenuItems(String menuName) {
		// menuName is ignored, so both items go on whichever menu asks.
		return new JMenuItem [] {
				getEditorMenuItem(),
				getCommanderMenuItem()};
	}


	/** Both menu items on Tools menu */
	protected JMenuItem[] getToolMenuItems() {
		return new JMenuItem[] {
				getEditorMenuItem(),
				getCommanderMenuItem()};
	}

	/** Both menu items for Module Menu */
	public JMenuItem[] getModuleMenuItems(String menuName, String moduleName) {
		// The module name yields both items, and a component name yields only its own item; any
		// other name returns null.
		if (moduleName.equals(getModuleName()))
			return (JMenuItem[])registerSelectItems(new JMenuItem [] {
							getEditorMenuItem(),
							getCommanderMenuItem()});
		else if (moduleName.equals(EDITOR_COMPONENT))
			return (JMenuItem[])registerSelectItems(new JMenuItem [] {getEditorMenuItem()});
		else if (moduleName.equals(COMMANDER_COMPONENT))
			return (JMenuItem[])registerSelectItems(new JMenuItem [] {getCommanderMenuItem()});
		else
			return null;
	}

	/** Module Menu toolbar items */
	public JComponent[] getModuleToolbarItems(String moduleName) {
		// Same selection as getModuleMenuItems, but with toolbar buttons.
		if (moduleName.equals(getModuleName()))
			return registerSelectItems(new JComponent[] {
				getEditorToolbarItem(),
				getCommanderToolbarItem()});
		else if (moduleName.equals(EDITOR_COMPONENT))
			return registerSelectItems(new JComponent[] {getEditorToolbarItem()});
		else if (moduleName.equals(COMMANDER_COMPONENT))
			return registerSelectItems(new JComponent[] {getCommanderToolbarItem()});
		else
			return null;
	}

	/** Gets Help menu Items */
	protected JMenuItem[] getHelpMenuItems() {
		// The four items come in two pairs: a user guide opened by page name, and an About box
		// with its own version and year for each tool.
		return new JMenuItem[] {
			buildMenuItem(
				"TQLEditorHelpItem",
				"TQL Editor User Guide",
				"Open TQL Editor User Guide",
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						showHelpPanel("tqleditoruserguide.htm");
					}
				}),
			buildMenuItem(
				"TQLEditorAboutItem",
				"About TQL Editor",
				"Show TQL Editor About Dialog",
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						ApelApp.showAboutBox("About TQL Editor", "TQL Editor", "4.9", 2026, null);
					}
				}),
			buildMenuItem(
				"CommanderHelpItem",
				"TQL Commander User Guide",
				"Open TQL CommanderUser Guide",
				new ActionListener() {
					public void actionPerformed(ActionEvent e){
						showHelpPanel("tqlcommanderuserguide.htm");
					}
				}),
			buildMenuItem(
				"CommanderAboutItem",
				"About TQL Commander",
				"Show TQL Commander About Dialog",
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						ApelApp.showAboutBox("About TQL Commander", "TQL Commander", "4.3", 2015, null);
					}
				})
		};
	}

	/**
	 * A JButton[] is returned where JComponent[] is declared, which Java's array covariance
	 * allows.
	 */
	protected JComponent[] getToolbarButtons() {
		return new JButton[] {
				getEditorToolbarItem(),
				getCommanderToolbarItem()};
	}

	/**
	 * The menu item and the toolbar button both call tqlEditorSelected, so each activation opens
	 * another editor.
	 */
	private JMenuItem getEditorMenuItem() {
		return buildMenuItem(
			"TQLEditorMenuItem",
			"New TQL Editor",
			"Open new TQL Editor",
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					tqlEditorSelected(ae);
				}
			});
	}

	private JMenuItem getCommanderMenuItem() {
		return buildMenuItem(
			"CommanderMenuItem",
			"New TQL Commander",
			"Open new TQL Commander",
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					tqlCommanderSelected(ae);
				}
			});
	}

	private JButton getEditorToolbarItem() {
		return buildToolBarButton(this,
				"tqleditor.gif",
				"Open TQL Editor",
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						tqlEditorSelected(ae);
					}
				});
	}

	private JButton getCommanderToolbarItem() {
		return buildToolBarButton(this,
				"tqlcommander.gif",
				"Open TQL Commander",
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						tqlCommanderSelected(ae);
					}
				});
	}

	//
	//  ACTION METHODS
	//


	/** TQLEditor in a floating panel. */
	private void tqlEditorSelected(ActionEvent ae) {
		System.out.println("TQLEditor.starting floating Editor panel");
		JPanel panel = getEditorComponent(false);
		// The editor dialog is 600x600, and the commander's is 500x500.
		JDialog dialog = moduleMgr.createDialog(panel, "TQL Editor", 600, 600);
		// Non-modal, so the rest of the application stays usable and several editors can be open
		// at once.
		dialog.setModal(false);
		// With DO_NOTHING_ON_CLOSE, the window's close button neither hides nor disposes the
		// dialog by itself; closing has to come from a window listener or an explicit dispose.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setVisible(true);
	}

	/** Get TQLEditor. */
	private JPanel getEditorComponent(boolean isLayout) {
		JPanel panel = new JPanel(new BorderLayout());
		TQLEditorPanel editor = new TQLEditorPanel(moduleMgr, getDTSModuleConfig(), isLayout);
		panel.add(editor, BorderLayout.CENTER);
		// The editor's menu bar goes in the panel's NORTH slot, not in a frame menu bar, so the
		// same panel works both embedded and in a dialog.
		panel.add(editor.getMenuBar(),BorderLayout.NORTH);
		return panel;
	}

	/** TQLCommander in a floating panel. */
	private void tqlCommanderSelected(ActionEvent ae) {
		System.out.println("TQLCommander.starting floating panel");
		JPanel panel = getCommanderComponent(false);
		JDialog dialog = moduleMgr.createDialog(panel, "TQL Commander", 500, 500);
		dialog.setModal(false);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setVisible(true);
	}

	/** Get TQLCommander. */
	private JPanel getCommanderComponent(boolean isLayout) {
		JPanel panel = new JPanel(new BorderLayout());
		// The variable name is editor, but it holds a CommanderPanel; the wrapping matches
		// getEditorComponent.
		CommanderPanel editor = new CommanderPanel(moduleMgr, getDTSModuleConfig(), isLayout);
		panel.add(editor, BorderLayout.CENTER);
		panel.add(editor.getMenuBar(),BorderLayout.NORTH);
		return panel;
	}
}
