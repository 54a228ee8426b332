// Stand-in for the editor host program (not available here): the base class of every editor plug-in module.
package com.eltelor.apps.dts.editor.modules;

import com.eltelor.apps.dts.editor.DTSModuleConfigImpl;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A module of the editor host. The host makes one instance per module class (public no-argument
 * constructor), calls initModule(mgr, UsageType.PLUGIN), then asks for its menus
 * (getModuleMenus), its items for the File, View, Tools, Options and Help menus
 * (getModuleMenuItems(1..5)), its toolbar items (getModuleToolbarItems()) and, for each of its
 * getComponentNames() that isLayoutComponent, the component (getModuleComponent) for its tabbed
 * pane.
 */
public abstract class DTSEditorModule {

	/** How the module is used: inside the editor host, or by a program of its own. */
	public enum UsageType {
		PLUGIN, STANDALONE
	}

	private DTSEditorModuleMgr hostMgr;
	private UsageType usageType;
	private DTSModuleConfig moduleConfig;
	private final List<JComponent> selectItems = new ArrayList<JComponent>();
	private DtsConnectionListener selectItemListener;

	/** Module set-up: the host's services. Called once, before the host asks for menus. */
	public abstract void initModule(DTSEditorModuleMgr mgr);

	/** What the host calls: remembers mgr and the usage, then initModule(mgr). */
	public void initModule(DTSEditorModuleMgr mgr, UsageType usage) {
		hostMgr = mgr;
		usageType = usage;
		listenForSelectItems();
		initModule(mgr);
	}

	/** The module's configuration file name (a bare name lives in ./editor/), or null for none. */
	public abstract String getDTSModuleConfigFile();

	/** Menus of the module's own for the host's menu bar (null for none). */
	public abstract JMenu[] getModuleMenus();

	/** Items for a host menu: 1 File, 2 View, 3 Tools, 4 Options, 5 Help (null or empty for none). */
	public abstract JMenuItem[] getModuleMenuItems(int menuId);

	/** Items for the host's toolbar (null for none). */
	public abstract JComponent[] getModuleToolbarItems();

	/** Names of the module's components (none by default). */
	public String[] getComponentNames() {
		return new String[0];
	}

	/** The short (tab) name of a component. */
	public String getComponentShortName(String componentName) {
		return componentName;
	}

	/** The component named componentName for the host's layout, or null. */
	public JComponent getModuleComponent(String componentName, HashMap<String, String> arguments) {
		return null;
	}

	/** Whether the component takes part in the host's menus. */
	public boolean isMenuComponent(String componentName) {
		return true;
	}

	/** Whether the component takes part in the host's toolbar. */
	public boolean isToolbarComponent(String componentName) {
		return true;
	}

	/** Whether the host places the component (getModuleComponent) in its layout. */
	public boolean isLayoutComponent(String componentName) {
		return false;
	}

	/**
	 * The module's configuration: the file named by getDTSModuleConfigFile(), opened once
	 * (created when missing); null when the module names none.
	 */
	protected DTSModuleConfig getDTSModuleConfig() {
		if (moduleConfig == null)
			moduleConfig = DTSModuleConfigImpl.forFile(getDTSModuleConfigFile());
		return moduleConfig;
	}

	/**
	 * Hands menu and toolbar items to the host, which enables them only while a server
	 * connection is open (now: as the connection stands). Returns the same array.
	 */
	public JComponent[] registerSelectItems(JComponent[] items) {
		if (items == null)
			return null;
		boolean connected = hostMgr != null && hostMgr.getServerConnection() != null;
		synchronized (selectItems) {
			for (JComponent item : items) {
				if (item == null)
					continue;
				if (!selectItems.contains(item))
					selectItems.add(item);
				item.setEnabled(connected);
			}
		}
		listenForSelectItems();
		return items;
	}

	private void listenForSelectItems() {
		if (hostMgr == null || selectItemListener != null)
			return;
		selectItemListener = new DtsConnectionListener() {
			public void connectionOpened(DtsConnectionEvent event) {
				enableSelectItems(true);
			}

			public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto) {
			}

			public void connectionClosing(DtsConnectionEvent event) {
			}

			public void connectionClosed(DtsConnectionEvent event) {
				enableSelectItems(false);
			}
		};
		hostMgr.registerConnectionListener(selectItemListener);
	}

	private void enableSelectItems(boolean enabled) {
		synchronized (selectItems) {
			for (JComponent item : selectItems)
				item.setEnabled(enabled);
		}
	}
}
