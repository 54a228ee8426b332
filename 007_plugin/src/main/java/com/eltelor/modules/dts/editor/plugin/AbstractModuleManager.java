/*
 * Gives editor plugins a base that supplies menus, menu items and toolbar controls to the editor's
 * module manager and enables or disables them as the server connection opens and closes. The host
 * calls initModule first, which stores the manager and registers this object as a connection
 * listener. Each public getter caches what its protected hook returns, and enableModule later
 * toggles exactly those cached arrays. Static helpers resolve help file URLs and icons and turn
 * command-line style arguments into a lowercased key/value map.
 */
package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.common.log4j.Categories;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class AbstractModuleManager extends DTSEditorModule implements DtsConnectionListener
{
	private static final boolean debug = true;

	private String moduleName;
	private String versionName;
	/**
	 * Each array below holds whatever its matching public getter last returned; enableModule walks
	 * only these arrays, so a control the host never fetched through a getter is not toggled on
	 * connection changes.
	 */
	private JMenu menus[];
	private JMenuItem fileMenuItems[];
	private JMenuItem viewMenuItems[];
	private JMenuItem toolMenuItems[];
	private JMenuItem optionsMenuItems[];
	private JMenuItem helpMenuItems[];
	private JComponent toolbarButtons[];
	private DTSModuleConfig moduleConfig;

	/**
	 * Set by initModule; showFloatingPanel and showHelpPanel dereference it, so they need
	 * initModule to have run first.
	 */
	protected DTSEditorModuleMgr moduleMgr;

	@Deprecated
	public AbstractModuleManager(String moduleName)
	{
		// Passes "NA" as the version, so a module named X prints "XVNA.()" at startup.
		this(moduleName, "NA");
	}

	public AbstractModuleManager(String moduleName, String moduleVersion)
	{
		this.moduleName = moduleName;
		versionName = moduleVersion;
		// moduleVersion must be non-null because equals is called on it; an empty version drops
		// the suffix, so name "X" with version "2" prints "XV2.()" and with "" prints "X.()".
		System.out.println(this.moduleName + (versionName.equals("") ? "" : new StringBuilder("V").append(versionName).toString()) + ".()");
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getModuleVersion()
	{
		return versionName;
	}

	public String[] getComponentNames()
	{
		return (new String[] {
				moduleName
			});
	}

	public String getComponentShortName(String name)
	{
		// Only the single name from getComponentNames is recognised; any other name gets an empty
		// string rather than null.
		return name.equals(moduleName) ? moduleName : "";
	}

	public void initModule(DTSEditorModuleMgr editorCallback)
	{
		System.out.println((new StringBuilder(String.valueOf(moduleName))).append(".initModule()").toString());
		moduleMgr = editorCallback;
		// After registration, connectionOpened and connectionClosed drive enableModule for every
		// control cached by the getters.
		moduleMgr.registerConnectionListener(this);
	}

	public JComponent getModuleComponent(String componentName, HashMap<String, String> argumentMap)
	{
		return null;
	}

	public String getDTSModuleConfigFile()
	{
		// Resolves through getConfigFilename to getPluginConfigFilename, which returns null unless
		// a subclass overrides one of the two.
		return getConfigFilename();
	}

	protected String getConfigFilename()
	{
		return getPluginConfigFilename();
	}

	protected String getPluginConfigFilename()
	{
		return null;
	}

	protected DTSModuleConfig getDTSModuleConfig()
	{
		// Loaded on first use and reused afterwards; if loading yields null, the field stays null
		// and the next call tries again.
		if (moduleConfig == null)
			moduleConfig = ModuleConfigUtility.getDTSModuleConfig(getDTSModuleConfigFile());
		return moduleConfig;
	}

	public JMenu[] getModuleMenus()
	{
		// The assignment caches the menus so enableModule can toggle them later; getMenus falls
		// through to getPluginMenus, which returns null by default.
		return menus = getMenus();
	}

	protected JMenu[] getMenus()
	{
		return getPluginMenus();
	}

	protected JMenu[] getPluginMenus()
	{
		return null;
	}

	public JMenuItem[] getModuleMenuItems(String menuKey)
	{
		return getMenuItems(menuKey);
	}

	protected JMenuItem[] getMenuItems(String menuKey)
	{
		// The string-keyed lookup yields an empty array unless overridden and, unlike the numeric
		// overload, its result is not cached for enableModule.
		return (new JMenuItem[0]);
	}

	public JMenuItem[] getModuleMenuItems(int id)
	{
		// Ids 1 to 5 select the file, view, tool, options and help hooks and cache the result,
		// which is null with the default hooks; any other id, such as 0 or 6, gets a fresh empty
		// array that is not cached.
		if (id == 1)
			return fileMenuItems = getFileMenuItems();
		if (id == 2)
			return viewMenuItems = getViewMenuItems();
		if (id == 3)
			return toolMenuItems = getToolMenuItems();
		if (id == 4)
			return optionsMenuItems = getOptionsMenuItems();
		if (id == 5)
			return helpMenuItems = getHelpMenuItems();
		else
			return (new JMenuItem[0]);
	}

	public JComponent[] getModuleToolbarItems()
	{
		// Cached so connection events can enable and disable the buttons; null by default, which
		// enableModule skips.
		return toolbarButtons = getToolbarButtons();
	}

	protected String getPluginFolder()
	{
		return null;
	}

	protected JMenuItem[] getFileMenuItems()
	{
		return (null);
	}

	protected JMenuItem[] getViewMenuItems()
	{
		return (null);
	}

	protected JMenuItem[] getToolMenuItems()
	{
		return (null);
	}

	protected JMenuItem[] getOptionsMenuItems()
	{
		return (null);
	}

	protected JMenuItem[] getHelpMenuItems()
	{
		return (null);
	}

	protected JComponent[] getToolbarButtons()
	{
		return (null);
	}

	protected JMenuItem buildMenuItem(String menuItemName, String menuItemText, String tooltipText, ActionListener l)
	{
		// Items from this builder start disabled and are switched on by enableModule once a
		// connection opens, provided they reach a cached array through a getter.
		JMenuItem item = new JMenuItem();
		item.setSelected(false);
		item.setName(menuItemName);
		item.setText(menuItemText);
		item.setToolTipText(tooltipText);
		item.setEnabled(false);
		item.addActionListener(l);
		return (item);
	}

	/**
	 * Items built here start enabled; callers disable the ones that need a connection.
	 */
	protected JMenuItem buildMenuItem(String menuItemText, int mnemonic, String tooltipText, KeyStroke accelerator, Icon icon, String menuItemName, ActionListener l)
	{
		JMenuItem item = new JMenuItem(menuItemText, icon);
		// A mnemonic of -1 means none is set.
		if (mnemonic != -1)
			item.setMnemonic(mnemonic);
		item.setToolTipText(tooltipText);
		item.setAccelerator(accelerator);
		item.setName(menuItemName);
		item.addActionListener(l);
		return (item);
	}

	protected JComponent buildToolbarItem(ImageIcon icon, String tooltipText, ActionListener l)
	{
		JButton button = new JButton(icon);
		// Buttons from this builder stay enabled as created; only buttons from buildToolBarButton
		// start disabled.
		button.setMargin(new Insets(4, 2, 4, 4));
		button.setToolTipText(tooltipText);
		button.addActionListener(l);
		return button;
	}

	protected JButton buildToolBarButton(Object obj, String iconName, String tooltipText, ActionListener l)
	{
		// The icon is looked up relative to obj's runtime class; a missing resource yields a null
		// icon and a button with no image rather than an error.
		ImageIcon icon = getIconResource(obj, iconName);
		JButton button = new JButton();
		button.setIcon(icon);
		button.setMargin(new Insets(4, 2, 4, 4));
		button.setToolTipText(tooltipText);
		button.addActionListener(l);
		button.setEnabled(false);
		return button;
	}

	public void connectionOpened(DtsConnectionEvent evt)
	{
		System.out.println((new StringBuilder(String.valueOf(moduleName))).append(".connectionOpened(): event received").toString());
		enableModule(true);
	}

	public void connectionClosed(DtsConnectionEvent evt)
	{
		System.out.println((new StringBuilder(String.valueOf(moduleName))).append(".connectionClosed(): event received").toString());
		enableModule(false);
	}

	/**
	 * Closing and will-close notices are ignored, so this listener never vetoes a close.
	 */
	public void connectionClosing(DtsConnectionEvent evt)
	{
	}

	public void connectionWillClose(DtsConnectionEvent evt, ConnectionCloseVeto veto)
	{
	}

	protected void enableModule(boolean bIsEnabled)
	{
		// Each array is handled only when non-null, but each element is dereferenced, so a null
		// entry inside a returned array throws here.
		if (menus != null)
		{
			JMenu list[] = menus;
			for (int i = 0; list.length > i; i++)
			{
				JMenu menu = list[i];
				menu.setEnabled(bIsEnabled);
			}

		}
		if (fileMenuItems != null)
		{
			JMenuItem list[] = fileMenuItems;
			for (int i = 0; list.length > i; i++)
			{
				JMenuItem item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
		if (viewMenuItems != null)
		{
			JMenuItem list[] = viewMenuItems;
			for (int i = 0; list.length > i; i++)
			{
				JMenuItem item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
		if (toolMenuItems != null)
		{
			JMenuItem list[] = toolMenuItems;
			for (int i = 0; list.length > i; i++)
			{
				JMenuItem item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
		if (optionsMenuItems != null)
		{
			JMenuItem list[] = optionsMenuItems;
			for (int i = 0; list.length > i; i++)
			{
				JMenuItem item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
		if (helpMenuItems != null)
		{
			JMenuItem list[] = helpMenuItems;
			for (int i = 0; list.length > i; i++)
			{
				JMenuItem item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
		if (toolbarButtons != null)
		{
			JComponent list[] = toolbarButtons;
			for (int i = 0; list.length > i; i++)
			{
				JComponent item = list[i];
				item.setEnabled(bIsEnabled);
			}

		}
	}

	protected void showFloatingPanel(JPanel panel, int width, int height, int closeOp)
	{
		System.out.println((new StringBuilder(String.valueOf(moduleName))).append(".starting floating panel").toString());
		// The dialog is titled with the module name and made modeless so the editor stays usable
		// while it is open; closeOp is passed to setDefaultCloseOperation unchanged.
		JDialog frame = moduleMgr.createDialog(panel, moduleName, width, height);
		frame.setModal(false);
		frame.setDefaultCloseOperation(closeOp);
		frame.setVisible(true);
	}

	protected void showAboutPanel(String productName, String productVersion, int year)
	{
		// The about box title is "About " followed by the product name.
		ApelApp.showAboutBox((new StringBuilder("About ")).append(productName).toString(), productName, productVersion, year, null);
	}

	protected void showHelpPanel(String aFileName)
	{
		URL doc = getHelpURL(aFileName);
		// A null URL, which getHelpURL returns on any failure, is reported through the module
		// manager instead of opening the help panel.
		if (doc == null)
			moduleMgr.showErrorMessage((new StringBuilder("Exception getting help file '")).append(aFileName).append("'.").toString());
		else
			moduleMgr.showHelpPanel(doc);
	}

	public static URL getHelpURL(String helpFileName)
	{
		try
		{
			StringBuffer urlSbf = new StringBuffer();
			File myFile = new File(System.getProperty("user.dir"));
			String workingDirPath = myFile.getCanonicalPath();
			String fileSeparator = System.getProperty("file.separator");
			File mylocalFile = new File(workingDirPath);
			String rootDirPath = mylocalFile.getParent();
			urlSbf.append((new StringBuilder("file:")).append(fileSeparator).append(fileSeparator).append(rootDirPath).append(fileSeparator).append("docs").append(fileSeparator).append("help").append(fileSeparator).append(helpFileName).toString());
			System.out.println((new StringBuilder("locating Help File: url = ")).append(urlSbf.toString()).toString());
			return new URL(urlSbf.toString());
		}
		catch (Exception ex)
		{
			// Any failure, such as resolving the canonical path or building the URL, is swallowed
			// and signalled by null.
			return null;
		}
	}

	public static ImageIcon getIconResource(Object location, String path)
	{
		try
		{
			// Class.getResource resolves a relative path against the package of location's runtime
			// class, so a subclass finds icons beside itself; a null location throws and lands in
			// the catch.
			URL url = location.getClass().getResource(path);
			if (url == null)
				return null;
			else
				return new ImageIcon(url);
		}
		catch (Exception e)
		{
			System.out.println((new StringBuilder("Error loading image: ")).append(path).toString());
			e.printStackTrace();
			return null;
		}
	}

	public static HashMap<String, String> buildArgumentMap(String args[])
	{
		// Each argument must start with "-"; the text up to the first colon, lowercased, is the
		// key and the rest is the value, so "-Mode:a:b" maps mode to "a:b" and "-verbose" maps
		// verbose to null. Malformed entries are reported by argErr and skipped, and a later
		// duplicate key overwrites an earlier one.
		HashMap<String, String> map = new HashMap<String, String>();
		String argList[] = args;
		int argCount = argList.length;
		for (int index = 0; argCount > index; index++)
		{
			String thisArg = argList[index];
			if (thisArg.startsWith("-"))
			{
				int colonIndex = thisArg.indexOf(":");
				String key;
				String val;
				if (colonIndex < 0)
				{
					key = thisArg.substring(1).toLowerCase();
					val = null;
				} else
				{
					key = thisArg.substring(1, colonIndex).toLowerCase();
					val = thisArg.substring(colonIndex + 1);
					if (val.equals(""))
					{
						argErr(thisArg);
						continue;
					}
					if (val.equals(""))
					{
						argErr(thisArg);
						continue;
					}
					// Surrounding double quotes are stripped, so a value written as "a b" with its
					// quotes becomes a b; a lone quote or a missing closing quote is rejected, and
					// a value of just two quotes becomes an empty string.
					if (val.charAt(0) == '"')
					{
						if (val.length() < 2)
						{
							argErr(thisArg);
							continue;
						}
						if (val.charAt(val.length() - 1) != '"')
						{
							argErr(thisArg);
							continue;
						}
						val = val.substring(1, val.length() - 1);
					}
				}
				// Keys must follow Java identifier rules, so "-1x:y" or a bare "-" is rejected.
				if (!isToken(key))
					argErr(thisArg);
				else
					map.put(key, val);
			} else
			{
				argErr(thisArg);
			}
		}

		System.out.println("Argument map:");
		// HashMap keeps no order, so this listing may differ from the order of the arguments.
		for (String key : map.keySet())
			System.out.println((new StringBuilder("  ")).append(key).append("=").append(map.get(key)).toString());

		return map;
	}

	private static void argErr(String arg)
	{
		String msg = (new StringBuilder("Argument error on '")).append(arg).append("'.").toString();
		// Errors go both to the application log category and to standard output.
		Categories.app().info(msg);
		System.out.println(msg);
	}

	private static boolean isToken(String str)
	{
		// Null or empty text never counts as a token; otherwise the first character must be able
		// to start a Java identifier and the rest must be able to continue one.
		if (str == null || str.equals(""))
			return false;
		if (!Character.isJavaIdentifierStart(str.charAt(0)))
			return false;
		for (int i = 1; i < str.length(); i++)
			if (!Character.isJavaIdentifierPart(str.charAt(i)))
				return false;

		return true;
	}

}
