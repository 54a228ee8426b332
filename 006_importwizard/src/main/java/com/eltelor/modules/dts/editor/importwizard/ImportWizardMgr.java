/*
 * Registers the import wizard as an editor module and provides its entry points. A tool menu item
 * and a toolbar button open a new wizard, and two further items open help and about panels. Both
 * openers call importWizardSelected, which builds the wizard deck inside a non-modal dialog and
 * starts it. The opener item and button are created disabled.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**********************************************************************************
 * <p>
 * Import namespace data from external files.
 * </p>
 */
public class ImportWizardMgr extends AbstractModuleManager implements DtsConnectionListener {
  private static final String NAME = "ImportWizard";
  
  private static final boolean debug = false;
  
	/** Constructor for Module Manager Registration **/

	public ImportWizardMgr() {
		// Registers under NAME with the wizard's version.
		super(NAME, ImportWizard.VERSION);
	}
	
  
  //----------------------------------------------------------------------
  // UI construction
  //----------------------------------------------------------------------

	protected JMenuItem[] getMenuItems(String menuName) {
		// The requested menu name is ignored; every menu asked for gets the same opener item.
		return new JMenuItem[] {
				getWizardToolItem()
		};
	}

	@Override
	public boolean isLayoutComponent(String name) {
		// Reports false for every name, so no component of this module takes part in layout.
		return false;
	}
	@Override
	protected JMenuItem[] getToolMenuItems() {
		return new JMenuItem[] {
				getWizardToolItem()
		};
	}

	@Override
	protected JMenuItem[] getHelpMenuItems() {
		return new JMenuItem[] {
				getWizardHelpItem(),				
				getWizardAboutItem()
		};
	}

	@Override
	protected JComponent[] getToolbarButtons() {
		return new JComponent[] {
				getToolbarButton()
		};				
	}

	/**
	 * Return the toolbar button for this module.
	 */
	
	protected JComponent getToolbarButton() {
		JButton button = (JButton)buildToolbarItem(getIconResource(this, "importwizard.gif"),
                                               "Open New Import Wizard",
                                               new ActionListener() {
														    		public void actionPerformed(ActionEvent ae) {
														    			importWizardSelected(ae);
																}
                                               });
  	// The button starts disabled and does nothing until it is enabled.
  	button.setEnabled(false);
  	return button;
	}
	
  /**
   * Return an ImportWizard menu item.
   */
	private JMenuItem getWizardToolItem() {
		JMenuItem item = buildMenuItem("New Import Wizard", -1, "Open New Import Wizard", 
                   null, null, null,
                   new ActionListener() {
											    	public void actionPerformed(ActionEvent ae) {
											    		importWizardSelected(ae);
													}
                   });
  	item.setEnabled(false);
  	return item;
	}

  /**
   * Return an ImportWizard -> ImportWizard User Guide menu item.
   */

  private JMenuItem getWizardHelpItem() {
    return buildMenuItem("Import Wizard User Guide", -1, "Open Import Wizard User Guide", 
                         null, null, null,
                         new ActionListener() {
											    	public void actionPerformed(ActionEvent ae) {
											    		// The page name is the module name in lower case
											    		// plus a suffix, giving 'importwizarduserguide.htm'.
											    		showHelpPanel(ImportWizardMgr.NAME.toLowerCase() + "userguide.htm");
											    	}
											    });
  }
  
  /**
   * Return an ImportWizard -> About menu item.
   */
  
  private JMenuItem getWizardAboutItem() {
    return buildMenuItem("About Import Wizard", -1, "Show Import Wizard About Dialog",
                         null, null, null,
                         new ActionListener() {
											    	public void actionPerformed(ActionEvent ae) {
											    		showAboutPanel(ImportWizard.TITLE, ImportWizard.VERSION, ImportWizard.YEAR);
											    	}
											    });
  }
  
  /**
   * Perform Import Wizard build procedure upon menu item selected
   */

  private void importWizardSelected(ActionEvent ae) {
  	System.out.println("ImportWizard.starting");

  	// Each selection builds a fresh deck in its own non-modal dialog, so several wizards can be
  	// open at once.
  	ImportWizardDeck wiz = new ImportWizardDeck(moduleMgr, true);
  	// When the deck fires an action, the window holding it is found and disposed, which closes the
  	// dialog; the null check covers a deck that is no longer inside a window.
  	wiz.addActionListener(new ActionListener() {
  		public void actionPerformed(ActionEvent ae) {
  			Window win = SwingUtilities.getWindowAncestor(wiz);
  			if (win != null) {
  				win.dispose();
  			}
  		}
  	});

  	// Dialog sized 700 by 370. It is non-modal so the editor stays usable, and it is disposed
  	// rather than hidden when closed.
  	JDialog dialog = moduleMgr.createDialog(wiz, "Import Wizard", 700, 370);

  	dialog.setModal(false);
  	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setVisible(true);
  	// The wizard is started only after its dialog is visible.
  	wiz.start();
	}
	
}
