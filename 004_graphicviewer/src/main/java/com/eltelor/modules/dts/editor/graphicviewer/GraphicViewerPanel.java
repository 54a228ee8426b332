/*
 * Builds a viewer with a view-axis bar on top, a card stack of two scrollable boards (neighborhood
 * and ancestor tree) in the centre, and a one-line message label at the bottom. The panel listens
 * to the axis bar and both boards and routes their property changes: hover text goes to the
 * message label, a panel name switches the visible card, a focus concept goes to all three
 * children, a view axis goes to both boards, and every other property is written to the shared
 * configuration. Display settings are read from the configuration at construction and again on
 * each controller action. Server connection events enable or disable the children.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class GraphicViewerPanel extends JPanel
    implements DtsConnectionListener, PropertyChangeListener {

  /**
   * Card names serve both as the keys under which the scroll panes are added to the CardLayout and
   * as PANEL_PROPERTY values passed to layout.show, so the two uses must match exactly.
   */
  public static final String NEIGHBORHOOD_PANEL_NAME = "Neighborhood";
  public static final String ANCESTOR_TREE_PANEL_NAME = "Ancestor Tree";

  /**
   * Each name is both a property-change event name and a configuration key: updateConfig stores a
   * child's event under its event name, which is the same key that loadConfiguration and buildMask
   * read back.
   */
  static final String FIELD_WIDTH_PROPERTY = "fieldwidth";
  static final String FOCUS_CONCEPT_PROPERTY = "focusconcept";
  static final String SELECTED_CONCEPT_PROPERTY = "selectedconcept";
  static final String HOVER_CONCEPT_PROPERTY = "hoverconcept";
  static final String PANEL_PROPERTY = "panel";
  static final String VIEW_AXIS_PROPERTY = "viewaxis";
  static final String BACKGROUND_PROPERTY = "background";
  static final String SHOW_RAY_PROPERTY = "showrays";
  static final String SHOW_TOOLTIP_PROPERTY = "showtooltip";
  static final String SHOW_PREFERRED_PROPERTY = "showpreferred";
  static final String SHOW_NAMESPACE_PROPERTY = "shownamespace";
  static final String SHOW_CODE_PROPERTY = "showcode";
  static final String SHOW_ID_PROPERTY = "showid";
  static final String SHOW_SYNONYMS_PROPERTY = "showsynonyms";
  static final String SHOW_PROPERTIES_PROPERTY = "showproperties";
  static final String SHOW_ROLES_PROPERTY = "showroles";
  static final String SHOW_ASSOCIATIONS_PROPERTY = "showassociations";
  static final String SHOW_INV_ROLES_PROPERTY = "showinverseroles";
  static final String SHOW_INV_ASSOCIATIONS_PROPERTY = "showinverseassociations";

  /**
   * Each flag is a distinct power of two, so the additions in buildMask act as a bitwise OR; for
   * example, namespace plus synonyms gives 1 + 8 = 9.
   */
  static final int SHOW_NAMESPACE = 1;
  static final int SHOW_CODE = 2;
  static final int SHOW_ID = 4;
  static final int SHOW_SYNONYMS = 8;
  static final int SHOW_PROPERTIES = 16;
  static final int SHOW_ROLES = 32;
  static final int SHOW_ASSOCIATIONS = 64;
  static final int SHOW_INV_ROLES = 128;
  static final int SHOW_INV_ASSOCIATIONS = 256;
  static final int SHOW_PREFERRED = 512;

  JLabel message;
  JPanel boards;
  CardLayout layout;
  NeighborhoodBoard neighborhood;
  AncestorTreeBoard ancestorTree;
  JScrollPane neighborScroll, ancestorScroll;
  ViewAxisPanel axisPanel;
  DTSModuleConfig config;
  GraphicViewerController controller;

  public GraphicViewerPanel(DTSEditorModuleMgr mgr, DTSModuleConfig config) {
    super(new BorderLayout());

    this.config = config;
    controller = GraphicViewerController.getInstance(config);
    // On each controller action, all settings are re-applied and the focus is refreshed with null,
    // which NeighborhoodBoard.newFocus treats as redrawing its current focus.
    controller.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadConfiguration();
        updateFocus(null);
      }
    });
    controller.init();

    // set up the message pane
    //
    JPanel messageP = new JPanel();
    messageP.setLayout(new GridBagLayout());

    // Makes the label stretch across the full width with 5-pixel margins on the left, right and
    // bottom.
    GridBagConstraints g = new GridBagConstraints();
    g.anchor = g.WEST;
    g.fill = g.HORIZONTAL;
    g.gridwidth = 1;
    g.gridheight = 1;
    g.gridx = 0;
    g.gridy = 0;
    g.weightx = 1.0;
    g.insets = new Insets(0,5,5,5);

    message = new JLabel("  ");
    message.setForeground(Color.black);
    message.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    // The minimum size is taken from the two-space placeholder. Together with setMessage never
    // passing an empty string, this keeps the message row from collapsing.
    message.setMinimumSize(message.getPreferredSize());

    messageP.add(message, g);
    add(messageP, BorderLayout.SOUTH);

    axisPanel = new ViewAxisPanel();
    // The panel listens to all three children, so every property change they fire is handled in
    // propertyChange.
    axisPanel.addPropertyChangeListener(this);
    add(axisPanel, BorderLayout.NORTH);

    // CardLayout shows one board at a time with 5-pixel gaps; the neighborhood card is added
    // first, so it is the one shown initially.
    layout = new CardLayout(5,5);
    boards = new JPanel(layout);

    neighborhood = new NeighborhoodBoard(mgr, this.config);
    neighborhood.addPropertyChangeListener(this);

    // With no horizontal scrollbar, the board is laid out to the viewport width and only scrolls
    // vertically.
    neighborScroll = new JScrollPane(neighborhood, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    boards.add(NEIGHBORHOOD_PANEL_NAME, neighborScroll);

    ancestorTree = new AncestorTreeBoard();
    ancestorTree.addPropertyChangeListener(this);
    ancestorScroll = new JScrollPane(ancestorTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    boards.add(ANCESTOR_TREE_PANEL_NAME, ancestorScroll);
    add(boards, BorderLayout.CENTER);

    // Must run after both boards exist, because each update method calls setters on them.
    loadConfiguration();
    setVisible(true);
    setMessage("");

    // Registers for connection events, then enables the children at once if a connection already
    // exists, since no opened event will arrive for it.
    mgr.registerConnectionListener(this);
    this.enableModule(mgr.getServerConnection() != null);
  }

  public void enableModule(boolean enabled) {
    axisPanel.enableModule(enabled);
    neighborhood.enableModule(enabled);
    ancestorTree.enableModule(enabled);
  }


  /**
   * The argument must not be null. An empty string becomes a single space so the label keeps its
   * text height.
   */
  public void setMessage(String message) {
    if (message.equals(""))
      message = " ";

    this.message.setText(message);
  }

  /**
   * Implementation of the DtsConnectionListener interface
   *
   * @param event - the DtsConnectionEvent
   */
  public void connectionOpened(DtsConnectionEvent event) {
    System.out.println("GraphicViewerPanel.connectionOpened(): event received");
    enableModule(true);
  }

  /**
   * Implementation of the DtsConnectionListener interface
   *
   * @param event - the DtsConnectionEvent
   */
  public void connectionClosed(DtsConnectionEvent event) {
    System.out.println("GraphicViewerPanel.connectionClosed(): event received");
    enableModule(false);
  }

  /**
   * Implementation of the DtsConnectionListener interface
   *
   * @param event - the DtsConnectionEvent
   */
  public void connectionClosing(DtsConnectionEvent event){
  }
  /**
   * Implementation of the DtsConnectionListener interface
   *
   * @param event - the DtsConnectionEvent
   */
  public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto){
  }

  /**
   * Tooltips and rays default to on, and the show flags default to off; background and field width
   * are passed through as raw strings. Rays apply only to the neighborhood board.
   */
  private void loadConfiguration() {
    updateBackground(config.getProperty(BACKGROUND_PROPERTY));
    updateToolTips(config.getBooleanProperty(SHOW_TOOLTIP_PROPERTY, true));
    updateDrawRays(config.getBooleanProperty(SHOW_RAY_PROPERTY, true));
    updateFieldWidth(config.getProperty(FIELD_WIDTH_PROPERTY));
    updateMask(buildMask());
  }

  private int buildMask() {
    int mask = 0;
    if (config.getBooleanProperty(SHOW_NAMESPACE_PROPERTY, false))
      mask += SHOW_NAMESPACE;
    if (config.getBooleanProperty(SHOW_CODE_PROPERTY, false))
      mask += SHOW_CODE;
    if (config.getBooleanProperty(SHOW_ID_PROPERTY, false))
      mask += SHOW_ID;
    if (config.getBooleanProperty(SHOW_SYNONYMS_PROPERTY, false))
      mask += SHOW_SYNONYMS;
    if (config.getBooleanProperty(SHOW_PROPERTIES_PROPERTY, false))
      mask += SHOW_PROPERTIES;
    if (config.getBooleanProperty(SHOW_ROLES_PROPERTY, false))
      mask += SHOW_ROLES;
    if (config.getBooleanProperty(SHOW_ASSOCIATIONS_PROPERTY, false))
      mask += SHOW_ASSOCIATIONS;
    if (config.getBooleanProperty(SHOW_INV_ROLES_PROPERTY, false))
      mask += SHOW_INV_ROLES;
    if (config.getBooleanProperty(SHOW_INV_ASSOCIATIONS_PROPERTY, false))
      mask += SHOW_INV_ASSOCIATIONS;
    if (config.getBooleanProperty(SHOW_PREFERRED_PROPERTY, false))
      mask += SHOW_PREFERRED;
    return mask;
  }

  private void updateBackground(String ref) {
    neighborhood.setBackground(ref);
    ancestorTree.setBackground(ref);
  }

  private void updateToolTips(boolean show) {
    neighborhood.setToolTipsEnabled(show);
    ancestorTree.setToolTipsEnabled(show);
  }

  private void updateDrawRays(boolean show) {
    neighborhood.setDrawRays(show);
  }

  private void updateMask(int mask) {
    neighborhood.setMask(mask);
    ancestorTree.setMask(mask);
  }

  /**
   * A width that is not an integer, including a missing (null) one, throws NumberFormatException
   * and leaves the current field width unchanged.
   */
  private void updateFieldWidth(String width) {
    try {
      neighborhood.setFieldWidth(Integer.parseInt(width));
    }
    catch (NumberFormatException e) {
    }
  }

  /**
   * The event's new value must be a String or the cast fails. Only the mask is rebuilt and
   * re-applied here, because any show flag may have changed; background, tooltips, rays and width
   * are not re-applied by this method.
   */
  private void updateConfig(PropertyChangeEvent e) {
    String prop = e.getPropertyName();
    String ref = (String) e.getNewValue();

    // update the configuration
    //
    config.storeProperty(prop, ref);

    updateMask(buildMask());

    if (! controller.save()) {
      setMessage("Error saving Configuration!/b");
    }
  }

  public void propertyChange(PropertyChangeEvent e) {
    String name = e.getPropertyName();

    if (name.equals(HOVER_CONCEPT_PROPERTY)) {
      GraphicViewerField hoverField = (GraphicViewerField) e.getNewValue();

      // A null hover blanks the message. Otherwise the field name is shown, followed by ": " and
      // the relation when the relation is not empty; for example, name "Heart" with relation "part
      // of" shows "Heart: part of".
      setMessage(hoverField == null ? "" :
          hoverField.name + (hoverField.relation.equals("") ? "" : (": " + hoverField.relation)));
    }
    else if (name.equals(PANEL_PROPERTY)) {
      layout.show(boards, (String) e.getNewValue());
    }
    else if (name.equals(BACKGROUND_PROPERTY)) {
      updateConfig(e);
    }
    else if (name.equals(FOCUS_CONCEPT_PROPERTY)) {
      // A null concept asks each child to refresh its current focus.
      updateFocus((DTSConcept) e.getNewValue());
    }
    else if (name.equals(VIEW_AXIS_PROPERTY)) {
      AssociationType axis = (AssociationType) e.getNewValue();

      neighborhood.setViewAxis(axis);
      ancestorTree.setViewAxis(axis);
    }
    else if (name.equals(SHOW_TOOLTIP_PROPERTY)) {
      updateConfig(e);
    }
    else if (name.equals(SHOW_RAY_PROPERTY)) {
      updateConfig(e);
    }
    else if (name.equals(FIELD_WIDTH_PROPERTY)) {
      updateConfig(e);
    }
    else {
      // Every remaining property, including all the show flags, is stored in the configuration.
      updateConfig(e);
    }
  }

  /**
   * Each child receives the same concept; the neighborhood board keeps its own history of earlier
   * focuses.
   */
  private void updateFocus(DTSConcept con) {
    axisPanel.newFocus(con);
    neighborhood.newFocus(con);
    ancestorTree.newFocus(con);
  }

}
