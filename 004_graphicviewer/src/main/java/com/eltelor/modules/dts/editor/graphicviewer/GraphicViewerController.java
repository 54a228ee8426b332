/*
 * A singleton that holds the viewer's module configuration, seeds defaults for missing settings,
 * and notifies registered ActionListeners after a save. The config passed to the first getInstance
 * call is the one kept; later arguments are ignored. init should run before other code reads the
 * settings, since it only fills in keys that are absent.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

public class GraphicViewerController {
    private static GraphicViewerController gvc = null;
    private static DTSModuleConfig config = null;

    /**
     * Listeners are registered under the ActionListener class, so add, remove and fire must all
     * use that same key.
     */
    EventListenerList listenerList = new EventListenerList();

    private GraphicViewerController(DTSModuleConfig config) {
        this.config = config;
    }

    static GraphicViewerController getInstance(DTSModuleConfig config) {
        if (gvc == null) {
            gvc = new GraphicViewerController(config);
        }
        return gvc;
    }

    /**
     * Defaults are written only for keys the config lacks, so saved user choices survive; every
     * value is stored as a string.
     */
    void init() {
        initProperty( "background", "white" );
        initProperty( "showrays", "true" );
        initProperty( "showtooltip", "true" );
        initProperty( "shownamespace", "false" );
		initProperty( "showcode", "false" );
        initProperty( "showid", "false" );
        initProperty( "showsynonyms", "false" );
        initProperty( "showproperties", "false" );
        initProperty( "showroles", "false" );
        initProperty( "showassociations", "false" );
        initProperty( "showinverseroles", "false" );
        initProperty( "showinverseassociations", "false" );
        initProperty( "showpreferred", "false" );
        initProperty( "fieldwidth", "150" );
        initProperty( "showrays", "true" );
    }

    void initProperty( String name, String defaultValue ) {
        if ( config.getProperty(name) == null )
            config.storeProperty(name, defaultValue);
    }

    // save config changes and notify listeners of config change.
    boolean save() {
        // Listeners are notified only after saveProperties returns; any exception makes this
        // return false with no event fired.
        try {
            config.saveProperties();
            fireActionEvent(0, "config updated");
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Resolved lazily on first use and then reused as the listener-list key.
     */
    static Class actionListenerClass;

    public void addActionListener(ActionListener l) {
        listenerList.add((actionListenerClass ==null?actionListenerClass = loadClass("java.awt.event.ActionListener"):actionListenerClass), l);
    }
    
    public void removeActionListener(ActionListener l) {
        listenerList.remove((actionListenerClass ==null?actionListenerClass = loadClass("java.awt.event.ActionListener"):actionListenerClass), l);
    }

    protected void fireActionEvent(int id, String command) {
        Object[] listeners = listenerList.getListeners(
            (actionListenerClass ==null?actionListenerClass = loadClass("java.awt.event.ActionListener"):actionListenerClass));
        // Listeners run from last added to first, and each receives a new event with this
        // controller as its source.
        for (int i = listeners.length-1; i>=0; i--) {
            ((ActionListener)listeners[i]).actionPerformed(new ActionEvent(this, id, command));
        }
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError that keeps
            // the original exception as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    
    }
}
