/*
 * Lets the user pick a template by name from a combo box and edit it in a TemplatePanel, with a
 * one-line status label underneath. Template names and any load error come from the TemplateFileIO
 * singleton, and a property-change listener on it reloads the list while keeping the current
 * selection. The reload flag masks the combo box events that reloading fires, so only user choices
 * load a template. A pending load error is shown once the panel is visible: when its dialog opens
 * in floating use, or when its tab is or becomes selected. Host connection events enable and
 * disable the panel, and unsaved entry data vetoes closing the connection.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.beans.dts.plugin.connection.VetoCloseDescriptor;
import com.eltelor.modules.dts.editor.templateeditor.Template;
import com.eltelor.modules.dts.editor.templateeditor.TemplateFileIO;
import com.eltelor.modules.dts.editor.templateeditor.TemplateMessagePanel;
import com.eltelor.modules.dts.editor.templateeditor.TemplatePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TemplateEditorPanel extends JPanel implements TemplateMessagePanel, 
      DtsConnectionListener {
  
  /**
   * Set just before a programmatic selection change; the combo box listener skips that one event
   * and always resets the flag, so it masks only the next event.
   */
  private boolean reload = false;
  private DTSEditorModuleMgr moduleMgr;
  private JTabbedPane tabPanel = null;
  /**
   * Stays -1 unless addNotify finds an enclosing JTabbedPane; a negative value means the panel is
   * not shown as a tab.
   */
  private int tabIndex = -1;

  TemplateEditorPanel(){
    this(null);
  }
  
  public TemplateEditorPanel(DTSEditorModuleMgr mgr){
    this.moduleMgr = mgr;
    setLayout(new BorderLayout());

    add(createMessagePanel(), BorderLayout.SOUTH);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
    split.setLeftComponent(createTemplateSelectPanel());
    split.setRightComponent(createTemplateEntryPanel());
    split.setOneTouchExpandable(true);
    add(split, BorderLayout.CENTER);

    TemplateFileIO.getInstance().addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent pce){
        // Reload template names, keeping the current selection
        String name = (String)templateList.getSelectedItem();
        loadTemplates();
        // Set again because the selection event inside loadTemplates has already reset it; it
        // masks the event from the setSelectedItem call below.
        reload = true;
        templateList.setSelectedItem(name);
      }
    });
    
    // Load Templates
    if (mgr == null) {
      // Used for standalone version
      enableModule(false);
    } else {
      // Used for plugin version
      // Register window after the visual components are initialized
      mgr.registerConnectionListener(this);
      // Starts enabled only if the host already holds a server connection; later changes arrive
      // through the connection events below.
      enableModule(mgr.getServerConnection() != null);
    }
  }

  /**
   * The entry panel is cleared on both paths; enabling refills the names from the store, disabling
   * empties the list.
   */
  void enableModule(boolean enabled) {
    templateList.setEnabled(enabled);
    entryPanel.clearEditPanel();
    if (enabled) {
      loadTemplates();
    } else {
      emptyTemplates();
    }
  }
  
  public void showMessage(String mess) {
    // A null message clears the label; any other text is indented three spaces.
    if (mess == null)
      message.setText("");
    else
      message.setText("   " + mess);
  }

  public void clearMessage() {
    message.setText("");
  }

  boolean hasUnsavedData() {
    return entryPanel.hasUnsavedData();
  }

  /**
   * Closing is allowed when the entry panel agrees its contents may be overwritten.
   */
  boolean isOkayToClose() {
    return entryPanel.isOkayToOverwrite();
  }

  /**
   * The enclosing dialog or tab pane exists only once the panel joins a displayable hierarchy,
   * which is why the hooks are attached here and not in the constructor.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    final Window parent = SwingUtilities.getWindowAncestor(this);
    if (parent instanceof JDialog) {
      ((JDialog)parent).addWindowListener(new WindowAdapter() {
        @Override
        public void windowOpened(WindowEvent e) {
          // A negative tabIndex means no tab pane was found, so the error is shown once the dialog
          // has finished opening.
          if (tabIndex < 0) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                showLoadError();
              }
            });
          }
        }
        @Override
        public void windowClosing(WindowEvent e) {
          if (isOkayToClose()) {
            // Stops listening for connection events before the dialog goes, so the closed panel no
            // longer reacts to the host connection.
            TemplateEditorPanel.this.moduleMgr.unregisterConnectionListener(TemplateEditorPanel.this);
            ((JDialog)parent).dispose();
          }
        }
      });
    } else {
      // Walks up the parents, stopping at the first Window, to find a tab pane holding this panel.
      Container comp = this;  
      while((comp = comp.getParent()) != null) {
        if (comp instanceof Window)
          break;
        if (comp instanceof JTabbedPane) {
          tabPanel = (JTabbedPane)comp;
          tabIndex = tabPanel.indexOfComponent(this);
          // If this tab is already selected the error is shown now; otherwise a listener waits
          // until the selection moves to this tab.
          if (tabPanel.getSelectedIndex() == tabIndex)
            showLoadError();
          else {
            tabPanel.getModel().addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent ce) {
                int index = ((SingleSelectionModel)ce.getSource()).getSelectedIndex();
                if (index == tabIndex)
                  showLoadError();
              }
            });
          }
        }
      }
    }
  }

  /**
   * An empty string means nothing is pending; a leading "*" marks an informational message, so
   * "*abc" shows "abc" as information while "abc" shows as an error.
   */
  private void showLoadError() {
    if (loadErr.equals(""))
      return;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {     
        if (loadErr.startsWith("*")) {
          showMessage(loadErr.substring(1), JOptionPane.INFORMATION_MESSAGE);
        } else {
          showMessage(loadErr, JOptionPane.ERROR_MESSAGE);
        }
        // Cleared after showing, so each message appears only once.
        loadErr = "";
      }
    });
  }

  private void showMessage(String msg, int type) {
    Frame frame = JOptionPane.getFrameForComponent (this);
    // The dialog title says Error even when the message type is informational.
    JOptionPane.showMessageDialog (frame, msg, TemplateEditor.TITLE + " Error", type);
  }

  String loadErr = "";

  private void loadTemplates() {

    // Get up to date template names
    String[] list = TemplateFileIO.getInstance().getTemplateNames();
    // A message not shown yet is kept; the store hands each message out only once.
    if (loadErr.equals(""))
      loadErr = TemplateFileIO.getInstance().getLoadErrorString();
    // A DefaultComboBoxModel built from a non-empty array preselects its first name, which the
    // next two lines clear without loading that template.
    templateList.setModel(new DefaultComboBoxModel<String>(list));
    reload = true;
    templateList.setSelectedIndex(-1);
    // Shown immediately only when this panel's tab is the selected one; floating and hidden panels
    // wait for the hooks set in addNotify.
    if (tabIndex >= 0 && tabPanel.getSelectedIndex() == tabIndex)
      showLoadError();
  }

  private void emptyTemplates() {
    templateList.setModel(new DefaultComboBoxModel<String>());
  }

  public void connectionOpened (DtsConnectionEvent event) {
    System.out.println("TemplateEditorPanel.connectionOpened(): event received");
    enableModule(true);
  }
  
  public void connectionClosed (DtsConnectionEvent event) {
    System.out.println("TemplateEditorPanel.connectionClosed(): event received");
    enableModule(false);
  }
  
  /**
   * Nothing is done at this stage; unsaved data is checked in connectionWillClose instead.
   */
  public void connectionClosing (DtsConnectionEvent event) {
  }
  
  public void connectionWillClose (DtsConnectionEvent event, ConnectionCloseVeto veto) {
    System.out.println("TemplateEditorPanel.connectionWillClose(): event received");
    // The veto carries the entry panel and a description of the unsaved data, so the host can tell
    // which editor blocks the close.
    if (entryPanel != null && entryPanel.hasUnsavedData()) {
      veto.setVeto (new VetoCloseDescriptor(entryPanel, TemplateEditor.TITLE, "Unsaved Concept/Term data"));
    }
  }
  
  /**
   * Assigned by the create methods the constructor calls, so they exist before enableModule first
   * touches them.
   */
  JComboBox<String> templateList;
  JLabel spaceLabel;
  TemplatePanel entryPanel;
  

  private JPanel createTemplateSelectPanel() {
    final int topInset = 5;
    final int sideInset = 10;

    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createTitledBorder(" Template Select "));
    GridBagLayout gb = new GridBagLayout();
    panel.setLayout(gb);
    GridBagConstraints gc = new GridBagConstraints();

    gc.anchor = GridBagConstraints.EAST;
    gc.fill = GridBagConstraints.BOTH;
    gc.gridheight = 1;
    gc.gridwidth = 1;
    gc.gridy = 0;
    gc.gridx = 0;
    gc.weighty = 0;
    gc.weightx = 0;
    gc.insets = new Insets(topInset, sideInset, topInset, 5);
    panel.add(new JLabel("Template Name: ", SwingConstants.RIGHT), gc);

    templateList = new JComboBox<String>();
    templateList.setEditable(false);
    templateList.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Skips events from reloading and those with no selection, such as the clearing to index
        // -1.
        if (!reload && templateList.getSelectedIndex() >= 0) {
          templateList.hidePopup();
          entryPanel.loadEditPanel((String)templateList.getSelectedItem());
          Template tmpl = entryPanel.getTemplate();
          // When no template loads, the selection and the description line are cleared; that
          // clearing fires an event that the index check above then skips.
          if (tmpl == null) {
            templateList.setSelectedIndex(-1);
            spaceLabel.setText("");
          } else {
            templateList.setSelectedItem(tmpl.getName());
            String desc = tmpl.getDescription();
            String space = tmpl.getConceptNamespace();
            String subset = tmpl.getConceptSubset();
            // For description "Drug", namespace "NS", empty subset, update namespace "UP" and an
            // edit-only template, the label reads " Drug [NS], [UP] *".
            spaceLabel.setText(" " + 
                (desc.equals("") ? "" : desc + " ") +
                "[" + space + "]" +
                (subset.equals("") ? "" : "{" + subset + "}") +
                ", [" + tmpl.getUpdateNamespace() + "]" +
                (tmpl.isEditonly() ? " *" : ""));
          }
        }
        reload = false;
      }

    });
    gc.gridx++;
    gc.weightx = 1;
    gc.insets = new Insets(topInset, 5, topInset, sideInset);
    panel.add(templateList, gc);

    gc.gridy++;
    gc.insets = new Insets(topInset, 5, topInset, sideInset);
    spaceLabel = new JLabel("  ", SwingConstants.LEFT);
    panel.add(spaceLabel, gc);

    return panel;
  }

  JPanel createTemplateEntryPanel() {
    // The entry panel gets this panel as its message panel, so its messages land in the status
    // label.
    entryPanel = new TemplatePanel(this, " Template Entry ");
    entryPanel.setPreferredSize(new Dimension(400, 300));
    return entryPanel;
  }

  private JLabel message;

  JPanel createMessagePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createLoweredBevelBorder());

    message = new JLabel("", SwingConstants.LEFT);
    panel.add(message);
    
    return panel;
  }


}
