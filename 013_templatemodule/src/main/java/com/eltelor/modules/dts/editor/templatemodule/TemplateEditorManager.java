/*
 * Plugs the template editor into a host editor module manager: it names the configuration file,
 * adds a Template Editor tab to the host's right tabbed pane when used as a plugin, and supplies
 * Tools and Help menu items. The Tools items open a new editor or builder panel in a floating
 * window through the inherited showFloatingPanel; the Help items show the user guide and the about
 * panel through inherited helpers. Every panel it creates is given the inherited moduleMgr.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class TemplateEditorManager extends AbstractModuleManager implements DtsConnectionListener {
  /**
   * The standalone TemplateEditor reads the same configuration file name, and both help paths use
   * USER_GUIDE.
   */
  static final String CONFIG_FILE = "templateeditor.xml";
  static final String USER_GUIDE = "templateeditoruserguide.htm";
  private static final boolean debug = true;
  
  public TemplateEditorManager() {
    super("Template Editor", TemplateEditor.VERSION);
    if (debug)
    	System.out.println("TemplateEditor.TemplateEditor()");
  }
  
  @Override
  public void initModule(DTSEditorModuleMgr mgr, DTSEditorModule.UsageType usage) {
    // Runs before initModulePanels, which reads the inherited moduleMgr.
    super.initModule(mgr, usage);
    // Any other usage type adds no tab here.
    if (usage == DTSEditorModule.UsageType.PLUGIN) {
      // Initialize plugin panels
      initModulePanels();
    }
  }

  public String getDTSModuleConfigFile() {
    return CONFIG_FILE;
  }

  private void initModulePanels(){
    moduleMgr.getRightTabbedPane().add("Template Editor", new TemplateEditorPanel(moduleMgr));
  }
  
  public boolean isToolbarComponent(String name) {
    return false;
  }
  
  /**
   * The name and options are ignored; each call returns a new panel bound to moduleMgr.
   */
  public JComponent getModuleComponent(String name, HashMap<String, String> options) {
    return new TemplateEditorPanel(moduleMgr);
  }
  
  /**
   * Returning null supplies no menus of this module's own.
   */
  protected JMenu[] getPluginMenus() {
    return null;
  }
  
  /**
   * "Help" gets the guide and about items; "Tools" and any other name get the two Tools items. A
   * null name throws NullPointerException from equals.
   */
  protected JMenuItem[] getMenuItems(String menuName) {
    JMenuItem[] menuItems = new JMenuItem[0];
    if (menuName.equals("Tools"))
      menuItems = getToolMenuItems();
    else
    if (menuName.equals("Help"))
      menuItems = getHelpMenuItems();
    else
      menuItems = getToolMenuItems();

    return menuItems;
  }

  protected JMenuItem[] getToolMenuItems(){
    return new JMenuItem[] {
        buildMenuItem("TemplateEditorMenuItem", "New Template Editor", "Open new Template Editor", 
            new ActionListener() {
              public void actionPerformed(ActionEvent ae){
                editorSelected(ae);
              }
            }
        ),
        buildMenuItem("TemplateBuilderMenuItem", "New Template Builder", "Open new Template Builder", 
            new ActionListener() {
              public void actionPerformed(ActionEvent ae){
                builderSelected(ae);
              }
            }
        )
    };
  }

  protected JMenuItem[] getHelpMenuItems() {
    return new JMenuItem[] {
      buildMenuItem("TemplateEditorGuideItem", 
                    "Template Editor User Guide",
                    "Open Template Editor User Guide",
            new ActionListener(){
              public void actionPerformed(ActionEvent ae){
                showHelpPanel(USER_GUIDE);
              }
            }
        ),

      buildMenuItem("TemplateEditorAboutItem", "About Template Editor", "Show about Template Editor", 
            new ActionListener(){
              public void actionPerformed(ActionEvent ae){
                showAboutPanel("Template Editor", TemplateEditor.VERSION, TemplateEditor.YEAR);
              }
            }
        )
    };
  }
  
  private void editorSelected(ActionEvent ae){
    showFloatingPanel(new TemplateEditorPanel(moduleMgr), 
        0, 0, 0);
  }
  
  private void builderSelected(ActionEvent ae){
    TemplateBuilderPanel builder = new TemplateBuilderPanel(moduleMgr);
    showFloatingPanel(builder, 0, 0, 0);
    // The window ancestor is looked up only after showFloatingPanel has placed the builder, so the
    // cast assumes it sits in a JDialog; its title is then replaced.
    JDialog dialog = (JDialog)SwingUtilities.getWindowAncestor(builder);
    dialog.setTitle("Template Builder");
  }
}
