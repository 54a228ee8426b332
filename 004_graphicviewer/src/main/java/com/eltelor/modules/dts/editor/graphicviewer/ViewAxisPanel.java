package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
   Enable selection of viewaxis. The viewaxis is a relationship type off of
   which to build the graph or tree. The relationships shown are the declared
   relationships for the current focusconcept.
   <P>For ontylog the viewaxis is Superconcepts/Subconcepts. For
   thesaurus the axis is a specified associationtype.
   <P>Fires viewaxis when the combo is changed by the user, followed by
   focusconcept to trigger a graph or tree update using the new viewaxis.
**/
public class ViewAxisPanel extends JPanel implements ActionListener
{
  private static final String ONTYLOG_AXIS = "Superconcepts/Subconcepts";
  private static final String THESAURUS_AXIS = "Parent Of";

  private int currentId;
  private QualifiedType[] systemList;
  private QualifiedType[] thesaurusList;
  private QualifiedType[] ontylogList;
  private JComboBox combo;
  Vector listeners;

  public ViewAxisPanel()
  {
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 5, 0, 0);
    JLabel lbl = new JLabel("<html><b>View Axis: </b></html>", JLabel.RIGHT);
    lbl.setMinimumSize(lbl.getPreferredSize());
    add(lbl, gbc);

    gbc.gridx++;
    gbc.weightx = 1;
    gbc.insets = new Insets(5, 0, 0, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    combo = new JComboBox();
    combo.addActionListener(this);
    combo.setEditable(false);
    add(combo, gbc);

    currentId = -999;
  }

  /**
     Enable or disable the viewaxis module. Disabling clears the combo
     and the current namespace.
  **/
  public void enableModule(boolean onOff)
  {
    if ( ! onOff) {
      combo.setModel(new DefaultComboBoxModel());
      currentId = -999;
    }
  }

  /**
     Input focusconcept
  **/
  public void newFocus(DTSConcept c)
  {
    if ( c != null) {
      setNamespace(c); // match the axis list to the concept's namespace
    }
  }

  private void setNamespace(DTSConcept concept)
  {
    int nsId = concept.getNamespaceId();
    // Same namespace as last time: the list and selection stay as they are, so a user's chosen
    // axis survives refocusing within one namespace. -999 forces a rebuild on first use and after
    // disabling.
    if (nsId == currentId) return;

    // Re-reads every association type from the DTS on each namespace change, so types added since
    // the last change are picked up.
    buildAssociationTypes(); // build on demand
    // Detached while the model is swapped and the default selected, so setModel and
    // setSelectedIndex do not reach actionPerformed and fire a spurious focusconcept; it is
    // reattached only after the viewaxis has been fired once.
    combo.removeActionListener(this);
    DefaultComboBoxModel model;
    String defaultAxis;

    if (nsId < 0) { // negative namespace id: system axis only
      model = new DefaultComboBoxModel(systemList);
      defaultAxis = ONTYLOG_AXIS;
    } else {
      DTSQuery dtsq = DTSAppManager.getQuery();
      Namespace ns;
      try {
        ns = dtsq.getNamespaceQuery().findNamespaceById(nsId);
        if (ns.getNamespaceType().equals(NamespaceType.ONTYLOG)
            || ns.getNamespaceType().equals(NamespaceType.ONTYLOG_EXTENSION)) {
          model = new DefaultComboBoxModel(ontylogList);
          defaultAxis = ONTYLOG_AXIS;
        } else {
          model = new DefaultComboBoxModel(thesaurusList);
          // Must match the "name[namespace]" format built in buildAssociationTypes, e.g. "Parent
          // Of[MyThesaurus]", or the search below falls back to index 0.
          defaultAxis = THESAURUS_AXIS + "[" + ns.getName() + "]";
        }
      } catch (Exception ex) {
        System.out.println("GraphicViewer.unknown namespace");
        model = new DefaultComboBoxModel(ontylogList);
        defaultAxis = ONTYLOG_AXIS;
      }
    }

    int idx = 0;
    for (; (idx < model.getSize()); idx++) {
      if (((QualifiedType) model.getElementAt(idx)).name.equals(defaultAxis)) {
        break;
      }
    }
    // No entry matched the default name; the first entry is used. For ontylog and system lists
    // that is always the Superconcepts/Subconcepts entry. An empty thesaurus list gives size 0,
    // leaves the combo without a selection and is built again at the next focus.
    if (idx == model.getSize()) idx = 0; // default to first

    combo.setModel(model);
    if (idx < model.getSize()) {
      currentId = nsId;
      combo.setSelectedIndex(idx);      // fires not listening
      // Fires only viewaxis, not focusconcept; the caller is already handling a new focus.
      setViewAxis((QualifiedType) model.getElementAt(idx));
    }
    combo.addActionListener(this);
  }

  private void setViewAxis(QualifiedType qt)
  {
    // The ontylog axis carries a null type, so listeners receive null as the new value for
    // Superconcepts/Subconcepts.
    firePropertyChange("viewaxis", qt.type);
  }

  /**
      Read all defined association types from the DTS and build the
      sorted thesaurus, ontylog and system axis lists.
  **/
  private void buildAssociationTypes()
  {
    try {
      DTSQuery dtsq = DTSAppManager.getQuery();
      AssociationType[] types =
        dtsq.getAssociationQuery().getAllConceptAssociationTypes();

      // initialize with namespace as suffix
      thesaurusList = new QualifiedType[types.length];
      for (int idx=0; (idx < types.length); idx++) {
        int nsId = types[idx].getNamespaceId();
        // One namespace lookup per association type; any failure here discards the whole list, not
        // just the one entry.
        String nsName = dtsq.getNamespaceQuery().findNamespaceById(nsId).getName();
        String s = types[idx].getName() + "[" + nsName + "]";
        thesaurusList[idx] = new QualifiedType(types[idx], s);
      }
    } catch (Exception ex) {
      System.out.println("GraphicViewer.error loading associations");
      // Empty list: ontylog namespaces then offer only the system axis.
      thesaurusList = new QualifiedType[0];
    }
    // Sorted case-insensitively by display name, which orders the combo entries.
    Arrays.sort(thesaurusList);

    // initialize ontylog axis and system axis
    ontylogList = new QualifiedType[thesaurusList.length + 1];
    // The synthetic ontylog axis is placed first, ahead of the sorted types, so it is the fallback
    // at index 0.
    ontylogList[0] = new QualifiedType(null, ONTYLOG_AXIS);
    for (int idx=0; (idx < thesaurusList.length); idx++) {
      ontylogList[idx+1] = thesaurusList[idx];
    }
    systemList = new QualifiedType[1];
    systemList[0] = new QualifiedType(null, ONTYLOG_AXIS);
  }

  //==========================================================

  /**
     Fires viewaxis for the selected item, followed by focusconcept.
  **/
  public void actionPerformed(ActionEvent av)
  {
    // Index is -1 when the model is empty, e.g. after enableModule(false).
    if (combo.getSelectedIndex() >= 0) {
      setViewAxis((QualifiedType) combo.getSelectedItem());
      // Fired after viewaxis so listeners rebuild the graph or tree with the new axis already set;
      // the null value carries no concept.
      firePropertyChange("focusconcept", null);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    if (listeners != null) {
      listeners.removeElement(l);
    }
  }

  protected void firePropertyChange(String property, Object newValue)
  {
    if (listeners != null) {
      // Old value is always null, so the event is delivered even when the value did not change.
      PropertyChangeEvent e =
        new PropertyChangeEvent(this, property, null, newValue);
      // Listeners are called in the order they were added; a listener removed during delivery can
      // cause the next one to be skipped.
      for (int idx=0; (idx < listeners.size()); idx++) {
        ((PropertyChangeListener) listeners.elementAt(idx)).propertyChange(e);
      }
    }
  }


  /**
     An association loaded from the DTS has a name and a namespace
     name. It is desirable to indicate to the user the namespace name
     as well as the association type name. Instances of
     QualifiedType hold the combined AssociationType with an
     appropriately formatted name for the ViewAxisPanel.
     <p>
     toString() returns the formatted name.
  **/
  private class QualifiedType implements Comparable
  {
    AssociationType type;
    String name;

    QualifiedType(AssociationType t, String n)
    {
      type = t;
      name = n;
    }

    public String toString() { return name; }

    public boolean equals(Object o)
    {
      // Equality and hashing go by display name only, consistent with compareTo apart from letter
      // case.
      return (o instanceof QualifiedType && ((QualifiedType) o).name.equals(name));
    }

    public int hashCode() { return name.hashCode(); }

    public int compareTo(Object o)
    {
      // Throws ClassCastException for anything other than a QualifiedType.
      return name.compareToIgnoreCase(((QualifiedType) o).name);
    }
  }

}
