/*
 * Wraps a TemplateBuilder with an editable combo box of template names and keeps both in step with
 * the connection. Picking or typing a name asks the builder to load it; the builder's template
 * events and the store's change events set the combo back, each under the reload flag so the
 * combo's own listener does not start another load. The panel is enabled only while a server
 * connection exists, vetoes closing the connection while the builder has unsaved data, and closes
 * its dialog only if the builder agrees.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.beans.dts.plugin.connection.VetoCloseDescriptor;
import com.eltelor.modules.dts.editor.templateeditor.TemplateFileIO;

import java.awt.BorderLayout;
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel for choosing a template by name (or typing a new name) and defining it in a
 * TemplateBuilder; it tracks the DTS connection and enables itself while one is open.
 */
class TemplateBuilderPanel extends JPanel implements DtsConnectionListener {

  /**
   * Set before the selection is changed in code, so the combo box listener skips loading once.
   */
  private boolean reload = false;
  private DTSEditorModuleMgr moduleMgr;

  JComboBox<String> templateList;
  TemplateBuilder builder;

  /**
   * Standalone use: with no module manager the panel starts disabled.
   */
  TemplateBuilderPanel() {
    this(null);
  }

  TemplateBuilderPanel(DTSEditorModuleMgr mgr) {
    this.moduleMgr = mgr;
    setLayout(new BorderLayout());

    add(createTemplateSelectPanel(), BorderLayout.NORTH);
    // Created after the select panel exists and before enableModule runs, which uses both
    // templateList and builder.
    builder = new TemplateBuilder(" Template Definition ");
    add(builder, BorderLayout.CENTER);

    // follow the builder: ("",n) loaded, (n,n) saved, (n,"") deleted, (null,null) cleared,
    // ("","") load failed
    builder.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pce) {
        if (!TemplateBuilder.TEMPLATE_PROPERTY.equals(pce.getPropertyName()))
          return;
        String name = (String) pce.getNewValue();
        if (name == null || name.equals(""))
          selectTemplate(null);
        else
          selectTemplate(name);
      }
    });

    // Template store changes (saved, deleted, published): reload names, keep the selection
    TemplateFileIO.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pce) {
        // Only while enabled; a disabled panel keeps its empty list.
        if (templateList.isEnabled())
          loadTemplates();
      }
    });

    if (mgr == null) {
      // standalone version
      enableModule(false);
    } else {
      // plugin version
      mgr.registerConnectionListener(this);
      // Starts enabled only if the manager already has a connection; later changes arrive through
      // connectionOpened and connectionClosed.
      enableModule(mgr.getServerConnection() != null);
    }
  }

  void enableModule(boolean enabled) {
    templateList.setEnabled(enabled);
    builder.enableModule(enabled);
    if (enabled) {
      loadTemplates();
    } else {
      // reload is raised around the model change so the combo's listener ignores any event it
      // raises.
      reload = true;
      templateList.setModel(new DefaultComboBoxModel<String>());
      reload = false;
    }
  }

  /**
   * Closing is allowed only when the builder agrees that its contents may be discarded.
   */
  boolean isOkayToClose() {
    return builder.isOkayToOverwrite();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Only a JDialog ancestor gets a close handler; other windows are left as they are.
    final Window parent = SwingUtilities.getWindowAncestor(this);
    if (parent instanceof JDialog) {
      ((JDialog) parent).addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          // The connection listener is removed and the dialog disposed only when the builder
          // agrees its contents may be discarded.
          if (isOkayToClose()) {
            if (moduleMgr != null)
              moduleMgr.unregisterConnectionListener(TemplateBuilderPanel.this);
            ((JDialog) parent).dispose();
          }
        }
      });
    }
  }

  private void loadTemplates() {
    String[] list = TemplateFileIO.getInstance().getTemplateNames();
    reload = true;
    templateList.setModel(new DefaultComboBoxModel<String>(list));
    reload = false;
    // Restores the builder's current template as the selection, since a DefaultComboBoxModel built
    // from an array selects its first name.
    selectTemplate(builder.getTemplateName());
  }

  /**
   * Changes only what the combo shows; reload keeps the listener from treating it as a user
   * choice.
   */
  private void selectTemplate(String name) {
    reload = true;
    if (name == null || name.equals(""))
      templateList.setSelectedIndex(-1);
    else
      templateList.setSelectedItem(name);
    reload = false;
  }

  public void connectionOpened(DtsConnectionEvent event) {
    enableModule(true);
  }

  public void connectionClosed(DtsConnectionEvent event) {
    enableModule(false);
  }

  public void connectionClosing(DtsConnectionEvent event) {
  }

  /**
   * Vetoes closing the connection while the builder has unsaved data, passing the builder and a
   * description in the veto.
   */
  public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto) {
    if (builder.hasUnsavedData()) {
      veto.setVeto(new VetoCloseDescriptor(builder, TemplateBuilder.TITLE, "Unsaved Template definition"));
    }
  }

  private JPanel createTemplateSelectPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder(" Template Select "));
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.EAST;
    gc.fill = GridBagConstraints.BOTH;
    gc.gridy = 0;
    gc.gridx = 0;
    gc.insets = new Insets(5, 10, 5, 5);
    panel.add(new JLabel("Template Name: ", SwingConstants.RIGHT), gc);

    // editable: a new name starts a new template
    templateList = new JComboBox<String>();
    templateList.setEditable(true);
    templateList.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (reload)
          return;
        // Null when nothing is selected; otherwise the chosen or typed name.
        String name = (String) templateList.getSelectedItem();
        if (name == null)
          return;
        name = name.trim();
        // Blank input and the already loaded name are ignored, so confirming the current template
        // again does not reload it.
        if (name.equals("") || name.equals(builder.getTemplateName()))
          return;
        templateList.hidePopup();
        // A refused or failed load puts the builder's current name back in the combo, or clears
        // the selection when the builder has none.
        if (!builder.loadTemplate(name))
          selectTemplate(builder.getTemplateName());
      }
    });
    gc.gridx++;
    gc.weightx = 1;
    gc.insets = new Insets(5, 5, 5, 10);
    panel.add(templateList, gc);
    return panel;
  }
}
