package com.eltelor.modules.dts.editor.psearch;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

/**
 *  The <code>PSearchManager</code> class manages the interface and control 
 * logic the specific <i>pSearch</i> components. The <i>pSearch</i> a the main 
 * user interface to a modified Auto Completion component. It uses a
 * visual aide; a subset of the connected ontology space to help fill in either
 * name, synonyms, or other designation, of a concept.
 *
 * @see PSearchPanel
 * @see PResultPanel
 * @see PSearchController
 */
public class PSearchManager extends AbstractModuleManager
{

	/**
	 * Module title string.
	 */
    static final String TITLE  = "pSearch";

	/**
	 * Module release year.
	 */
    static final int YEAR  = 2015;

	/**
	 * Module version string.
	 */
    static final String VERSION  = "2.2";

	/**
	 * Module configuration file name.
	 */
    static final String CONFIG_FILE  = "psearchconfig.xml";

	/**
	 * Module help guide file name.
	 */
    static final String USER_GUIDE  = "psearchuserguide.htm";

	/**
	 * Module plug-in name.
	 */
    static final String PLUGIN_NAME  = "pSearch";

	/**
	 * Module log messages debug flag.
	 */
    private static final boolean debug  = false;

    
    /**
     *  Creates a new <code>PSearchManager</code> module manager.
     */
    public PSearchManager()
    {
        super(TITLE,VERSION);
    }

    
    /**
     * Determine if the specified menu component is a member of the
     * plug-ins menu or a submenu of the plug-ins menu. Returns true
     * if so.
     *
     * @param menuName the name of the menu component to test.
     * @return whether the component is a plug-in menu or submenu.
     */
	public boolean isMenuComponent(String menuName)
    {
        // Every menu name is accepted as a plug-in menu.
        return true;
    }

    /**
     * Determine if the specified toolbar component is a member of the
     * plug-ins toolbar or a sub-toolbar of the plug-ins toolbar. Returns true
     * if so.
     *
     * @param toolbarName the name of the toolbar component to test.
     * @return whether the component is a plug-in toolbar or sub-toolbar.
     */
	public boolean isToolbarComponent(String toolbarName)
    {
        // The module adds nothing to any toolbar.
        return false;
    }

    /**
     * Determine if the specified JComponent is a member of the
     * plug-ins window component or a JPanel component of the plug-ins window.
     * Returns true if so.
     *
     * @param panelName the name of the window component to test.
     * @return whether the component is a plug-in panel.
     */
	public boolean isLayoutComponent(String panelName)
    {
        // Every panel name is accepted as a plug-in layout component.
        return true;
    }

    /**
     * Initialize the <i>pSearch</i> plug-in module.
     *
     * @param moduleMgr the plug-in module's parent manager.
     * @param usage the type of usage either plug-in module or standalone application.
     * @see DTSEditorModule.UsageType
     */
    @Override
	public void initModule(DTSEditorModuleMgr moduleMgr,
        DTSEditorModule.UsageType usage)
    {
        super.initModule(moduleMgr, usage);
        // The panel goes into the left tabbed pane only in plug-in use; other usage types add
        // nothing here.
        if (usage == DTSEditorModule.UsageType.PLUGIN)
            initModulePanels();
    }


    /**
     * Gets the module configuration file to initalize connection in
     * stand alone mode.
     *
     * @return the module configuration file name.
     */
	public String getDTSModuleConfigFile()
    {
        // A null result means no configuration file name is supplied for standalone connection.
        return null;
    }

    /**
     * Initialize the interface panels for the <i>pSearch</i> plug-in.
     */
    private void initModulePanels()
    {
        moduleMgr.getLeftTabbedPane().add("pSearch", new PSearchPanel(moduleMgr));
    }


    /**
     * Returns the specific panel component for the given component name.
     *
     * @param panelName the name of the plug-in panel.
     * @return the plug-in panel component.
     */
	public JComponent getModuleComponent(
        String panelName, HashMap<String,String> props)
    {
        // The name and properties are ignored; each call builds a new panel with its own
        // controller.
        return new PSearchPanel(moduleMgr);
    }

    /**
     * Returns an array of menu components to be added as submenus to the
     * plug-ins menu.
     *
     * @return the array of menu components; null - no submenus.
     */
	protected JMenu[] getPluginMenus()
    {
        // A null result means no submenus are added.
        return null;
    }

    /**
     * Returns the specific list of menu items for the given plug-ins menu
     * component.
     *
     * @param menuName the name of the plug-ins menu component.
     * @return the specific list of menu items for the given plug-ins
     *      menu component.
     */
	protected JMenuItem[] getMenuItems(String menuName)
    {
        JMenuItem [] menuItems  = new JMenuItem[0];
        // Any menu name besides Tools, Help and About also gets the tool item, so the result is
        // never empty.
        if (menuName.equals("Tools"))
            menuItems = new JMenuItem[] { getToolMenuItem() };
        else if (menuName.equals("Help"))
            menuItems = new JMenuItem[] { getHelpMenuItem() };
        else if (menuName.equals("About"))
            menuItems = new JMenuItem[] { getAboutMenuItem() };
        else
            menuItems = new JMenuItem[] { getToolMenuItem() };
        return menuItems;
    }

    /**
     * Returns the list of specific tool menu items of this plug-in.
     *
     * @return the list of specific tool menu items.
     */
	protected JMenuItem[] getToolMenuItems()
    {
        return new JMenuItem[] { getToolMenuItem() };
    }

    /**
     * Returns the list of specific help menu items to be added to the
     * standard help menus.
     *
     * @return the list of specific help menu items.
     */
	protected JMenuItem[] getHelpMenuItems()
    {
        // The About item is offered alongside the user guide in the help menus.
        return new JMenuItem[] { getHelpMenuItem(), getAboutMenuItem() };
    }


    /**
     * Gets the pSearch tool bar/menu item.
     *
     * @return the pSearch tool bar/menu item.
     */
    private JMenuItem getToolMenuItem()
    {
        return buildMenuItem("pSearchMenuItem",
            "New " + TITLE,
            "Open new " + TITLE,
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    pSearchSelected(ae);
                }
            }
        );
    }

    /**
     * Gets the pSearch user guide menu item.
     *
     * @return the pSearch user guide menu item.
     */
    private JMenuItem getHelpMenuItem()
    {
        return buildMenuItem("pSearchGuideItem",
            TITLE + " User Guide",
            "Open " + TITLE + " User Guide",
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    showHelpPanel(USER_GUIDE);
                }
            }
        );
    }

    /**
     * Gets the pSearch about menu item.
     *
     * @return the pSearch about menu item.
     */
    private JMenuItem getAboutMenuItem()
    {
        return buildMenuItem("pSearchAboutItem",
            "About " + TITLE,
            "Show about " + TITLE,
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    showAboutPanel(TITLE, VERSION, YEAR);
                }
            }
        );
    }

    /**
     * Opens a new pSearch panel in a floating window.
     *
     * @param ae the ActionEvent fired by the menu item.
     */
    private void pSearchSelected(ActionEvent ae)
    {
        showFloatingPanel(
            new PSearchPanel(moduleMgr),
            0, 0, WindowConstants.DISPOSE_ON_CLOSE);
    }
}
