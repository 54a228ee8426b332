package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.common.log4j.Categories;

import java.awt.Insets;
import java.io.File;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Abstract implementation of a DTSEditor Module.
 */
public abstract class AbstractModuleManager extends DTSEditorModule {

  // =============================================================
  // Implement the APIs required by the DTSEditorModule interface.
  // Certain methods are fully implemented and do not need
  // to be overridden.  Other methods have implemeations that do
  // not perform any action and must be overridden if the module
  // is to support the method in question.
  // =============================================================
  private String moduleName ;      // name of the DTS Editor Module
  private String versionName;      // dts module version number

  /**
   * @deprecated
   */
  public AbstractModuleManager( String name )   {
    this(name, "NA");
  }

  public AbstractModuleManager( String name, String version )   {
    moduleName = name;
    versionName = version;
    // A version of "" prints no "V" suffix. A null version throws here, since equals is called on
    // it.
    System.out.println(moduleName + (versionName.equals("")?"":("V"+versionName)) + ".()");
  }

  public String getModuleName()   { return moduleName ; }

  public String getModuleVersion() { return versionName; }

  public String[] getComponentNames() {
    return new String[] { moduleName };
  }

  public String getComponentShortName(String name) {
  // Only the module's own name is recognized; any other component name maps to "".
  if (name.equals(moduleName)) {
      return moduleName;
    } else {
      return "";
    }
  }

  protected DTSEditorModuleMgr moduleMgr ;   // reference to application module manager.
  private static final boolean debug = true;

  /**
   * This method is called by the Module Manager to pass this a reference to itself,
   * so that this module manager can make callbacks to the main module functions.
   */
  public void initModule( DTSEditorModuleMgr mgr )  {
    System.out.println(moduleName + ".initModule()");
    // The manager reference is needed by showFloatingPanel and showHelpPanel, so initModule must
    // run before either one is called.
    moduleMgr = mgr;
  }


  /**
   * Access to the user interface GUI for this module.  This method is intended for use by
   * the module manager for the DTS Editor.  It provides an interface that allows the
   * Editor front end to access the front-end UI components for this module which may 
   * include, for example, toolbars, menus, or panels to be displayed by the editor.
   * 
   * @param compName name of the module component requested.
   * @return JComponent with the UI component.  It can be a JMenuItem, a JToolbarButton
   * or it can be a JPanel.  The Editor must test the incoming JComponent's
   * class to determine the specific JComponent subclass for the desired UI component.
   * @see JComponent
   */
  public JComponent getModuleComponent( String compName, HashMap<String,String> options) {
    // Returns null by default; subclasses that supply a UI component must override this.
    return null;
  }

  public String getDTSModuleConfigFile(){
    return getConfigFilename();
  }

  /**
   * Provides the subclass an opportunity to specify a configuration file.
   * @return full name of the xml file with matching specifications.
   */
  protected String getConfigFilename(){
    return null;
  }

  public JMenu[] getModuleMenus(){
    return getMenus();
  }

  /**
   * Get menus for the Plugin library.
   */
  protected JMenu[] getMenus()  {
    return null;
  }

  /**
   * Return array of menu items for menu with specified JMenu name.
   */
  public JMenuItem[] getModuleMenuItems( String menuName )   {
    // This cast succeeds only if the array that registerSelectItems returns has runtime type
    // JMenuItem[].
    return  (JMenuItem[])registerSelectItems(getMenuItems(menuName));
  }

  public JMenuItem[] getModuleMenuItems( String menuName, String menuShortName )   {
    // Items are returned only when the short name matches this module's name; otherwise an empty
    // array is returned, never null.
    if (menuShortName.equals(getModuleName()))
      return  (JMenuItem[])registerSelectItems(getMenuItems(menuName));
    
    return new JMenuItem[0];
  }

  /**
   * Retrieve an array of menu items for a specified menu by menu name.
   * This array is retrieved from user-implemented methods; the menuName
   * identifies the menu for which the menu list is wanted.
   */
  protected JMenuItem[] getMenuItems(String menuName){
    return new JMenuItem[0];
  }

  /**
   * Return menu items for the menu group: 1 = File, 2 = View, 3 = Tools, 4 = Options, 5 = Help.
   * The matching get-method must be overridden if a Plugin library is to have entries for that menu.
   */
  public JMenuItem[] getModuleMenuItems( int whichMenu){
    // Menu groups are numbered 1 to 5; any other number yields an empty array rather than null.
    if(whichMenu == 1)              return (JMenuItem[])registerSelectItems(getFileMenuItems());
    else if (whichMenu == 2)        return (JMenuItem[])registerSelectItems(getViewMenuItems());
    else if (whichMenu == 3)        return (JMenuItem[])registerSelectItems(getToolMenuItems());
    else if (whichMenu == 4)        return (JMenuItem[])registerSelectItems(getOptionsMenuItems());
    else if (whichMenu == 5)        return (JMenuItem[])registerSelectItems(getHelpMenuItems());
    
    return new JMenuItem[0];
  }

  public JComponent[] getModuleToolbarItems(){
    return registerSelectItems(getToolbarButtons());
  }

  public JComponent[] getModuleToolbarItems(String compName){
    // As with menus, a non-matching component name yields an empty array.
    if (compName.equals(getModuleName()))
      return registerSelectItems(getToolbarButtons());

    return new JComponent[0];
  }

  /**
   * Subclasses may override this to return the folder or jar path
   * holding their plugin resources.
   */
  protected String getPluginFolder() {
    return null;
  }

  // ============================================
  // Subclasses that define their own menu systems
  // must override the corresponding method below.
  // Subclasses that use the single menu list
  // get-method specified by the super class 
  // definition: 'getMenuItems(String)' need not
  // override these.
  // ============================================
  protected JMenuItem[] getFileMenuItems() {
    return new JMenuItem[0];
  }

  protected JMenuItem[] getViewMenuItems() {
    return new JMenuItem[0];
  }

  protected JMenuItem[] getToolMenuItems() {
    return new JMenuItem[0];
  }

  protected JMenuItem[] getOptionsMenuItems() {
    return new JMenuItem[0];
  }

  protected JMenuItem[] getHelpMenuItems() {
    return new JMenuItem[0];
  }

  protected JComponent[] getToolbarButtons() {
    return new JComponent[0];
  }

  // =================================================
  //  Utility methods used by subclasses
  //  to help construct various Dts Editor interface
  //  components.
  // =================================================

  protected JMenuItem buildMenuItem(String name, String text, String tip, java.awt.event.ActionListener action ) {
    // Items start out disabled and have no selection, so something else must enable them before
    // they can be used.
    JMenuItem temp = new JMenuItem();
    temp.setSelected(false);
    temp.setName(name);
    temp.setText(text);
    temp.setToolTipText( tip );
    temp.setEnabled(false);
    temp.addActionListener(action);

    return temp;
  }


  /**
   * Constructs and returns a JButton for the <code>main toolbar</code>.
   *
   */
  protected JButton buildToolBarButton(Object anchor, String imgname, String tip, java.awt.event.ActionListener listener )  
  {   ImageIcon ii = getIconResource( anchor, imgname);
    JButton temp = new JButton();
    temp.setIcon(ii);
    temp.setMargin(new Insets(4,2,4,4));
    temp.setToolTipText(tip);
    temp.addActionListener(listener);
    // Like menu items, toolbar buttons are created disabled. If the resource is not found, the
    // icon may be null and the button then shows no image.
    temp.setEnabled(false);

    return temp;
  }


  /**
   * Method called when the application layer needs to start a floating window;
   * that is, a separate free-standing window that will be used to display some information.
   * The JPanel argument must contain the body of information to be displayed within the window;
   * the window is modeless and uses the given close operation.
   */
  protected void showFloatingPanel(JPanel pan, int width, int height, int closeop)
  {
    System.out.println(moduleName + ".starting floating panel");
    // This relies on initModule having set moduleMgr; if it is called earlier, moduleMgr is still
    // null.
    JDialog diag = moduleMgr.createDialog(pan, moduleName, width, height);
    // The dialog is made non-modal so it does not block the rest of the editor while it stays
    // open.
    diag.setModal(false);
    diag.setDefaultCloseOperation(closeop);
    diag.setVisible(true);
  }

  /**
   * Show the About box for this Plugin module.
   */
  protected void showAboutPanel(String modName, String modVersion, int year )  {
    ApelApp.showAboutBox( "About " + modName, modName, modVersion, year, null);
  }

  /**
   * Display the specified html file in a help window.
   */
  protected void showHelpPanel( String helpFilename) {
    java.net.URL url = getHelpURL( helpFilename );
    if (url == null)  {
      moduleMgr.showErrorMessage( "Exception getting help file '" + helpFilename + "'." );
      return;
    }

    moduleMgr.showHelpPanel(url);
  }

  /**
    * Returns the URL for the given help file.
    *
    * @param filename The help file for which the URL is required
    *
    * @return Returns the URL for the given help file, or null on error.
    */
  public static java.net.URL getHelpURL(String filename) {
    java.net.URL myURL;

    try {
      StringBuffer urlSbf = new StringBuffer();

      File dir = new java.io.File(System.getProperty("user.dir"));
      String absPath = dir.getCanonicalPath();
      String sep = System.getProperty("file.separator");

      File parentFile = new File(absPath);
      String parent = parentFile.getParent();
      urlSbf.append("file:");
      urlSbf.append(sep);
      urlSbf.append(sep);
      urlSbf.append(parent);
      urlSbf.append(sep);
      urlSbf.append("docs");
      urlSbf.append(sep);
      urlSbf.append("help");
      urlSbf.append(sep);
      urlSbf.append(filename);

      System.out.println("locating Help File: url = "+urlSbf.toString());
      myURL = new java.net.URL(urlSbf.toString());
    } catch (Exception e) {
	   	return null;
    }

    return myURL;
  }


  /**
   * Load an icon resource using the specified file name.
   * Image filename is relative to package of the supplied object.
   */
  public static javax.swing.ImageIcon getIconResource(Object anchor, String resname)
  {  try {
      // Class.getResource resolves a relative name against the anchor class's package, and a name
      // with a leading '/' against the classpath root. A null anchor throws here; the catch
      // reports it and null is returned.
      java.net.URL url = anchor.getClass().getResource(resname);
      if (url == null) return null;
      return new javax.swing.ImageIcon( url);
    } catch (Exception oops) {
      System.out.println("Error loading image: " + resname);
      oops.printStackTrace();
    }
    return null;
  }

  /**
   * Routine to parse the string[] list of arguments into a 1-1 map of name,value pairs.
   * Each argument must begin with a '-', and may or may not specify a value using the ':' character.
   * Erroneous arguments are reported and skipped.
   * @param args string array from main.
   * @return hashmap with name, value pairs.
   */
  public static HashMap<String,String> buildArgumentMap( String[] args )  {

    // locals
                     // Single command line argument.
    HashMap<String,String> map = new HashMap<String,String>(); // result map

    for (String arg : args) {
      if (!arg.startsWith("-") ) {
        argErr(arg);
      } else {
        String key;
        String val = null;
        // Only the first ':' splits name from value, so the value may itself contain colons;
        // "-u:c:\x" gives key "u" and value "c:\x".
        int j = arg.indexOf(":");
        if (j < 0) {
          // A bare flag such as "-V" is stored as key "v" with a null value; keys are always
          // lower-cased, so "-Port" and "-port" collide and the later one wins.
          key = arg.substring(1).toLowerCase();
        } else {
          key = arg.substring(1, j).toLowerCase();       // name of parameter
          val = arg.substring(j + 1);               // value of parameter (may not exist)

          // An empty value after ':' is an error; a quoted empty value (-p:"") is accepted.
          if (val.equals("")) {  // Look for empty values
            argErr(arg);
            continue;
          }
          if( val.equals(""))  {
            argErr(arg);
            continue;
          }

          // Strip surrounding '"' from a quoted value
          if( val.charAt(0) == '"' )   {
            boolean errf = false;
            if (val.length() < 2)  {
              errf = true;
            } else {
              if( val.charAt(val.length()-1) != '\"' )  errf = true;
              else
                val = val.substring(1, val.length()-1);
            }

            if( errf )  {
              argErr(arg);
              continue;
            }
          }
        }

        // once here, name and val have been set.
        boolean errf = false;
        // The key must be a Java identifier, so "-:x" (empty key) and "-1a" are rejected.
        if (! isToken(key))  {
          argErr(arg);
          errf = true;
        }       // error on this pair of arguments.
        // A duplicate key overwrites the value from an earlier argument.
        if( !errf ) map.put( key, val );
      }
    }
    // debug output
    if (debug)  {
      System.out.println("Argument map:");
      for (String k : map.keySet()) {
        System.out.println("  " + k + "=" + map.get(k));
      }
    }
    // done
    return map;
  }

  /**
   * String argument error handler.
   * @param st the erroneous arg.
   */
  static private void argErr(String st)  {
    String s = "Argument error on '" + st +"'.";
    Categories.app().info(s);
    System.out.println(s);
  }

  /**
   * Test for whether the passed string is a valid Java token, suitable for
   * use as a key in the map.
   * @param v string to test.
   * @return TRUE if it can be used as a java identifier.
   */
  static private boolean isToken(String v) {
    // Null and "" are rejected up front, so charAt(0) below never fails.
    if( (v == null) || v.equals(""))
      return false;
    if (!Character.isJavaIdentifierStart(v.charAt(0)))
      return false;
    for (int k = 1; k < v.length(); k++) {
      if (!Character.isJavaIdentifierPart(v.charAt(k))) 
        return false;
    }

    return true;
  }
  
  
}
