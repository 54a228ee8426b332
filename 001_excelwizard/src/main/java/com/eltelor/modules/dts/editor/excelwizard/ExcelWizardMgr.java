/*
 * Plugs the Excel Wizard into the editor's module framework under the name "Excel Wizard" and
 * version "1.5". It supplies the config file name, one tool menu item that opens a new
 * ExcelWizardDeck in a floating window, and two help items for the user guide and the About box.
 * Plugin menus and toolbar buttons are returned as null.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Manager class for Excel Wizard.
 */
public class ExcelWizardMgr extends AbstractModuleManager {

    public ExcelWizardMgr() {
        super("Excel Wizard", "1.5");
    }

    protected String getPluginConfigFilename() {
        return "excelwizardconfig.xml";
    }

    protected JMenu[] getPluginMenus() {
        return null;
    }

    protected JMenuItem[] getToolMenuItems() {
        return new JMenuItem[] {
            buildMenuItem("ExcelWizardMenuItem", "New Excel Wizard", "Open new Excel Wizard", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each click builds a new deck in its own window.
                    final ExcelWizardDeck wiz = new ExcelWizardDeck(moduleMgr, true);
                    wiz.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            // When the deck fires an action, its enclosing window is disposed; the
                            // null check covers a deck that is not inside any window.
                            Window win = SwingUtilities.getWindowAncestor(wiz);
                            if (win != null)
                                win.dispose();
                        }
                    });

                    // The deck goes into a 700 by 370 window that disposes itself on close, and
                    // only then is start() called.
                    showFloatingPanel(wiz, 700, 370, WindowConstants.DISPOSE_ON_CLOSE);
                    wiz.start();
                }
            }) };
    }

    protected JMenuItem[] getHelpMenuItems() {
        return new JMenuItem[] {
            buildMenuItem("ExcelWizardHelpItem", "Excel Wizard User Guide", "Open Excel Wizard User Guide", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showHelpPanel("excelwizarduserguide.htm");
                }
            }),
            buildMenuItem("ExcelWizardAboutItem", "About Excel Wizard", "Show Excel Wizard About Dialog", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ApelApp.showAboutBox("About Excel Wizard", "Excel Wizard", "1.5", 2014, null);
                }
            }) };
    }

    @Override
    protected JButton[] getToolbarButtons() {
        return null;
    }
}
