/*
 * A non-modal dialog that lists namespaces, authorities, subsets, consets, termsets and typed
 * attribute names, and hands the chosen item out as TQL text, either by a copy drag or by an
 * action event on double-click. Choosing a namespace or subset drives actionPerformed, which
 * reloads the version combo, the attribute-type list and the element list; the type combo's index
 * picks which query or keyword table fills the list. Listeners on namespace, KB type, subset,
 * conset and termset changes rebuild the matching combo and reselect the earlier choice while it
 * is still listed. Both drag handlers and both double-click paths build their text with
 * getListExportString or getComboExportString. The editor that regains focus after a drag is a
 * static field, shared by every chooser.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.events.KBTypeEvent;
import com.eltelor.dts.client.events.KBTypeListener;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;
import com.eltelor.modules.dts.editor.tql.TQLConset;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLTokenizer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 *
 * <p>Title: TQLAttributeChooser </p>
 * <p>Description: Drag and drop for certain elements of a TQL statement.
 */
public class TQLAttributeChooser extends JDialog implements ActionListener {
    /**
     * Preferred size in pixels of the content panel; pack() sizes the dialog from it.
     */
    private static final int HEIGHT = 400;
    private static final int WIDTH = 400;
    
    /**
     * Indexes into NS_TYPES, compared with typeCombo's selected index in getElementsModel and
     * getListExportString. BASE_TYPES starts with the same two entries, so ATTRIBUTES and
     * VARIABLES mean the same whichever list the combo shows.
     */
    private static final int ATTRIBUTES = 0;
    private static final int VARIABLES = 1;
    private static final int KINDS = 2;
    private static final int SYNONYMS = 3;
    private static final int CON_PROPS = 4;
    private static final int CON_PROP_QUALS = 5;
    private static final int ROLES = 6;
    private static final int CON_ASSNS = 7;
    private static final int CON_ASSN_QUALS = 8;
    private static final int TERM_PROPS = 9;
    private static final int TERM_PROP_QUALS = 10;
    private static final int TERM_ASSNS = 11;
    private static final int TERM_ASSN_QUALS = 12;
    /**
     * Full type list, shown only while a namespace is selected; its order must match the index
     * constants above.
     */
    private static final String[] NS_TYPES =
        {"TQL Attributes", "TQL Variables", "Kinds", "Synonyms", "Concept Properties",
         "Concept Property Qualifiers", "Roles", "Concept Associations", "Concept Association Qualifiers",
         "Term Properties", "Term Property Qualifiers", "Term Associations", "Term Association Qualifiers"
        };
    /**
     * Types offered when no namespace is selected; loadTypes treats any model of this size or
     * smaller as this base list.
     */
    private static final String[] BASE_TYPES =
        {"TQL Attributes", "TQL Variables"};
    
    // Where to place inserted text.
    private static JTextComponent editor;
    /**
     * Both order names case-insensitively. They are assigned in buildChooser before load(), the
     * first code that sorts.
     */
    private Comparator<DTSObject> objectComparator;
    private Comparator<String> stringComparator;
    
    /**
     * Apart from typeCombo these are DraggableComboBox instances. The chooser is an action
     * listener only on spaceCombo, subsetCombo and typeCombo, so only changes in those three
     * reload dependent lists.
     */
    JComboBox<String> spaceCombo;
    JComboBox<String> spaceVersionCombo;
    JComboBox<String> subsetCombo;
    JComboBox<String> subsetVersionCombo;
    JComboBox<String> authorityCombo;
    JComboBox<String> consetCombo;
    JComboBox<String> termsetCombo;
    JComboBox<String> typeCombo;
    JList<String> elements;

    /**
     * Non-modal, titled dialog owned by a dialog; comp becomes the component that gets focus back
     * after each drag.
     */
    public TQLAttributeChooser(Dialog owner, JTextComponent comp) {
        super(owner, "TQL Attribute Chooser", false);
        buildChooser(owner, comp);
    }
    
    /**
     * Same as the dialog-owned form, for a frame owner.
     */
    public TQLAttributeChooser(Frame owner, JTextComponent comp) {
        super(owner, "TQL Attribute Chooser", false);
        buildChooser(owner, comp);
    }
    
    /**
     * Order matters: the widgets are built first, then the comparators, then the model listeners,
     * and only then load(), which fills the combos made by getChooserPanel and sorts with the
     * comparators.
     */
    private void buildChooser(Window owner, JTextComponent comp) {
        // The field is static, so each new chooser sets the focus target for every chooser already
        // built.
        editor = comp;
        // Hiding instead of disposing keeps the loaded lists and the selections for the next show.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setContentPane(getChooserPanel());
        
        stringComparator = new Comparator<String>() {
            public int compare(String first, String second) {
                return first.compareToIgnoreCase(second);
            }
        };
        objectComparator = new Comparator<DTSObject>() {
            public int compare(DTSObject first, DTSObject second) {
                return first.getName().compareToIgnoreCase(second.getName());
            }
        };
        // Event listening.
        DTSAppManager.getQuery().getNamespaceQuery().addNamespaceListener(new NamespaceListener() {
            public void namespaceActionOccurred(NamespaceEvent ne) {
                // Selections are read before the reload, because loadNamespaces swaps the model,
                // clears the selection and empties the version combo.
                String ns = (String)spaceCombo.getSelectedItem();
                String nsver = (String)spaceVersionCombo.getSelectedItem();
                String type = (String)typeCombo.getSelectedItem();
                // This calls guts of chooser stuff which does not concern us.
                spaceCombo.removeActionListener(TQLAttributeChooser.this);
                // Removing the chooser first keeps it registered once, since loadNamespaces adds
                // it again. Because it is registered again, the setSelectedItem below fires
                // actionPerformed, which reloads versions, types and elements for the restored
                // namespace.
                loadNamespaces();
                spaceCombo.setSelectedItem(ns);
                // If the namespace originally selected is gone, reset the chooser. Otherwise,
                // reset values to what they were before the namespaces changed.
                if (ns == null || !ns.equals((String)spaceCombo.getSelectedItem())) {
                    reset();
                } else {
                    // Runs after actionPerformed has already picked the first version; a version
                    // no longer listed cannot be selected in this non-editable combo, so the first
                    // one stays.
                    spaceVersionCombo.setSelectedItem(nsver);
                    // Selecting the type fires actionPerformed from typeCombo, which reloads the
                    // elements for that type.
                    typeCombo.setSelectedItem(type);
                }
            }
        });
        DTSAppManager.getQuery().getNamespaceQuery().addKBTypeListener(new KBTypeListener() {
            public void kbtypeActionOccurred(KBTypeEvent kbe) {
                // Only events of this KB type rebuild the authority list; the earlier authority is
                // reselected if it is still present. No element reload follows, since the chooser
                // does not listen on this combo.
                if (kbe.getKBType() == 2000) {
                    String auth = (String)authorityCombo.getSelectedItem();
                    authorityCombo.removeActionListener(TQLAttributeChooser.this);
                    loadAuthorities();
                    authorityCombo.setSelectedItem(auth);
                }
            }
        });
        DTSAppManager.getQuery().getSubsetQuery().addSubsetListener(new SubsetListener() {
            public void subsetActionOccurred(SubsetEvent se) {
                // Captured before the reload for the same reason as in the namespace listener:
                // loadSubsets clears the subset selection and empties the subset version combo.
                String ss = (String)subsetCombo.getSelectedItem();
                String ssver = (String)subsetVersionCombo.getSelectedItem();
                String type = (String)typeCombo.getSelectedItem();
                // This calls guts of chooser stuff which does not concern us.
                subsetCombo.removeActionListener(TQLAttributeChooser.this);
                // loadSubsets adds the chooser back, so the reselection below reaches
                // actionPerformed, which reloads the subset versions and the elements.
                loadSubsets();
                subsetCombo.setSelectedItem(ss);
                // If the subset originally selected is gone, reset the chooser. Otherwise,
                // reset the subset version and element values to what they were
                if (ss == null || !ss.equals((String)subsetCombo.getSelectedItem())) {
                    reset();
                } else {
                    // No element load needed, here, because by the way that loadSubsets works,
                    // the removal and reselection of the combo will automatically fire an event
                    // that will load the elements.
                    typeCombo.setSelectedItem(type);
                    // Set last, after actionPerformed has loaded the version list and picked its
                    // first entry.
                    subsetVersionCombo.setSelectedItem(ssver);
                }
            }
        });
        TQLConset.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pce) {
                // Any property change of the conset singleton rebuilds this combo; the earlier
                // name is reselected if still present, otherwise the combo is left with no
                // selection.
                String cs = (String)consetCombo.getSelectedItem();
                consetCombo.removeActionListener(TQLAttributeChooser.this);
                loadConsets();
                consetCombo.setSelectedItem(cs);
            }
        });
        TQLTermset.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pce) {
                // Same rebuild and reselect as for consets, driven by the termset singleton.
                String ts = (String)termsetCombo.getSelectedItem();
                termsetCombo.removeActionListener(TQLAttributeChooser.this);
                loadTermsets();
                termsetCombo.setSelectedItem(ts);
            }
        });
        // load() fills every combo with nothing selected, and reset() leaves the base type list
        // with its first entry selected. The chooser therefore opens on the keyword list when the
        // query connection is open, and on an empty list when it is not.
        load();
        reset();
        pack();
        // The dialog's top-left corner goes to the owner's centre: an owner at (100, 50) sized 800
        // by 600 gives (500, 350).
        if (owner != null) {
            // Place the chooser's corner at the centre of the owner window.
            int x = owner.getLocation().x + owner.getSize().width / 2;
            int y = owner.getLocation().y + owner.getSize().height / 2;
            setLocation(x, y);
        }
    }
    
    /**
     * Pixel insets. As field initializers they are set before the constructor body calls
     * buildChooser, so getChooserPanel sees them. topInset pads the top of the first row and the
     * bottom of the last, sideInset the outer edges, and dyInset the gap between rows.
     */
    int topInset = 15;
    int sideInset = 15;
    int dyInset = 3;
    
    /**
     * Two-column grid: labels in column 0 with no horizontal weight, controls in column 1 with
     * weight 1 so they take the spare width. Rows 0 to 8 hold the labels and combos, row 9 the
     * list across both columns with the only vertical weight, and row 10 the hint.
     */
    private JPanel getChooserPanel() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        GridBagLayout gb = new GridBagLayout();
        panel.setLayout(gb);
        
        addComponent(panel, new JLabel("Namespace: ", JLabel.LEFT), 0, 0, 1, 0, 0, new Insets(topInset, sideInset, dyInset, 5));
        spaceCombo = new DraggableComboBox();
        spaceCombo.setEditable(false);
        addComponent(panel, spaceCombo, 1, 0, 1, 1, 0, new Insets(topInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("     Version: ", JLabel.LEFT), 0, 1, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        spaceVersionCombo = new DraggableComboBox();
        spaceVersionCombo.setEditable(false);
        addComponent(panel, spaceVersionCombo, 1, 1, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        
        addComponent(panel, new JLabel("Authority: ", JLabel.LEFT), 0, 2, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        authorityCombo = new DraggableComboBox();
        authorityCombo.setEditable(false);
        addComponent(panel, authorityCombo, 1, 2, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        
        addComponent(panel, new JLabel("Subset: ", JLabel.LEFT), 0, 3, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        subsetCombo = new DraggableComboBox();
        subsetCombo.setEditable(false);
        addComponent(panel, subsetCombo, 1, 3, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("     Version: ", JLabel.LEFT), 0, 4, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        subsetVersionCombo = new DraggableComboBox();
        subsetVersionCombo.setEditable(false);
        addComponent(panel, subsetVersionCombo, 1, 4, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("ConSet: ", JLabel.LEFT), 0, 5, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        consetCombo = new DraggableComboBox();
        consetCombo.setEditable(false);
        addComponent(panel, consetCombo, 1, 5, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("TermSet: ", JLabel.LEFT), 0, 6, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        termsetCombo = new DraggableComboBox();
        termsetCombo.setEditable(false);
        addComponent(panel, termsetCombo, 1, 6, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("Attribute Type: ", JLabel.LEFT), 0, 7, 1, 0, 0, new Insets(dyInset, sideInset, dyInset, 5));
        // A plain JComboBox, so the type cannot be dragged. Its listener is added once here, while
        // spaceCombo and subsetCombo get theirs in their load methods.
        typeCombo = new JComboBox<String>();
        typeCombo.addActionListener(this);
        typeCombo.setEditable(false);
        addComponent(panel, typeCombo, 1, 7, 1, 1, 0, new Insets(dyInset, 5, dyInset, sideInset));
        addComponent(panel, new JLabel("Attributes: ", JLabel.LEFT), 0, 8, 1, 0, 0, new Insets(dyInset, sideInset, 0, 5));
        elements = new DraggableList();
        elements.setDragEnabled(true);
        // Single selection, because the export reads one selected value.
        elements.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(elements);
        addComponent(panel, scroll, 0, 9, 2, 1, 1, new Insets(dyInset, sideInset, dyInset, sideInset));
        addComponent(panel, new JLabel("Double click or Drag and Drop to insert Attribute.", JLabel.CENTER), 0, 10, 2, 1, 0,
            new Insets(0, sideInset, topInset, sideInset));
        return panel;
    }
    
    /**
     * Each cell is one row high, anchored east and filled both ways with no internal padding;
     * width is the column span.
     */
    private void addComponent(JPanel panel, JComponent comp, int x, int y, int width, double weightx, double weighty, Insets insets) {
        panel.add(comp, new GridBagConstraints(x, y, width, 1, weightx, weighty, GridBagConstraints.EAST, GridBagConstraints.BOTH,
            insets, 0, 0));
    }
    
    /**
     * The chooser listens only on spaceCombo, subsetCombo and typeCombo, so the last branch
     * handles typeCombo. An index below zero means the selection was cleared or the chosen name is
     * not listed, and reset() returns to the base state. For a namespace, loadTypes swaps in
     * NS_TYPES only while the base list is showing, so switching namespaces keeps the chosen type.
     */
    public void actionPerformed(ActionEvent ae) {
        JComboBox<String> combo = (JComboBox<String>)ae.getSource();
        if (combo == spaceCombo) {
            if (spaceCombo.getSelectedIndex() < 0) {
                reset();
            } else {
                loadNamespaceVersions();
                loadTypes();
                loadElements();
            }
        } else if (combo == subsetCombo) {
            if (subsetCombo.getSelectedIndex() < 0) {
                reset();
            } else {
                loadSubsetVersions();
                loadElements();
            }
        } else {
            // A cleared type selection leaves the current element list in place.
            if ((typeCombo.getSelectedIndex() >= 0)) {
                loadElements();
            }
        }
    }
    
    /**
     * Built once and cached; the same model is set on the list each time the attributes type is
     * picked.
     */
    DefaultListModel<String> fixedModel = null;
    
    /**
     * Each entry is a keyword followed by a flag group: S when it is a concept or term select
     * keyword, E when it is a concept or term export keyword. A keyword that is both reads "name
     * (SE)" and one that is neither reads "name ()". Sorting happens before the suffix is added,
     * and getListExportString removes the group again.
     */
    private DefaultListModel<String> getKeywordModel() {
        if (fixedModel == null) {
            fixedModel = new DefaultListModel<String>();
            String[] fixed = TQLKeyword.getKeywordList(15);
            Arrays.sort(fixed, stringComparator);
            for (int i = 0; i < fixed.length; i++) {
                boolean s = TQLKeyword.isConceptSelectKeyword(fixed[i]) || TQLKeyword.isTermSelectKeyword(fixed[i]);
                boolean e = TQLKeyword.isConceptExportKeyword(fixed[i]) || TQLKeyword.isTermExportKeyword(fixed[i]);
                fixedModel.addElement(fixed[i] + " (" + (s ? "S" : "") + (e ? "E" : "") + ")");
            }
        }
        return fixedModel;
    }
    
    /**
     * Cached like fixedModel; holds the variable keywords, sorted case-insensitively, with no
     * suffix.
     */
    DefaultListModel<String> varModel = null;
    
    private DefaultListModel<String> getVariableModel() {
        if (varModel == null) {
            varModel = new DefaultListModel<String>();
            String[] vars = TQLKeyword.getKeywordList(TQLKeyword.VARIABLE);
            Arrays.sort(vars, stringComparator);
            for (int i = 0; i < vars.length; i++) {
                varModel.addElement(vars[i]);
            }
        }
        return varModel;
    }
    
    /**
     * The namespace id comes from the selected name, or stays 0 when none is selected, and the
     * type index picks the source. Nothing runs unless the query connection is open, so with it
     * closed every type, keywords and variables included, gives an empty list. Each query result
     * is assigned only after the call returns, so an exception is printed and leaves refs empty.
     */
    private DefaultListModel<String> getElementsModel() {
        // Only values between 0 and 12 are valid for the attribute type combo.
        int id = 0;
        DTSObjectRef[] refs = new DTSObject[0];
        DTSQuery queryMgr = DTSAppManager.getQuery();
        if (queryMgr.isOpen()) {
            try {
                String space = (String)spaceCombo.getSelectedItem();
                if (space != null) {
                    id = TQLUtils.getNamespaceId(space);
                }
                switch (typeCombo.getSelectedIndex()) {
                    case ATTRIBUTES: return getKeywordModel();
                    case VARIABLES: return getVariableModel();
                    case KINDS:
                        // Kinds come from the linked namespace when its id is above 0, otherwise
                        // from the selected namespace itself.
                        int nsid = TQLUtils.getNamespace(id).getLinkedNamespaceId();
                        nsid = nsid > 0 ? nsid : id;
                        refs = queryMgr.getOntylogConceptQuery().getKinds(nsid);
                        break;
                    case SYNONYMS: refs = queryMgr.getAssociationQuery().getSynonymTypes(id); break;
                    case CON_PROPS: refs = queryMgr.getSearchQuery().getConceptPropertyTypes(id); break;
                    case CON_PROP_QUALS: refs = queryMgr.getSearchQuery().getConceptPropertyQualifierTypes(id); break;
                    case ROLES: refs = queryMgr.getNavQuery().getRoleTypes(id); break;
                    case CON_ASSNS: refs = queryMgr.getAssociationQuery().getConceptAssociationTypes(id); break;
                    case CON_ASSN_QUALS: refs = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(id); break;
                    case TERM_PROPS: refs = queryMgr.getTermSearchQuery().getTermPropertyTypes(id); break;
                    case TERM_PROP_QUALS: refs = queryMgr.getTermSearchQuery().getTermPropertyQualifierTypes(id); break;
                    case TERM_ASSNS: refs = queryMgr.getAssociationQuery().getTermAssociationTypes(id); break;
                    case TERM_ASSN_QUALS: refs = queryMgr.getAssociationQuery().getTermAssociationQualifierTypes(id); break;
                    default: break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DefaultListModel<String> model = new DefaultListModel<String>();
        // Sorting by name happens before NO_KIND is inserted, so that entry always heads the Kinds
        // list.
        Arrays.sort(refs, (Comparator) objectComparator);
        // NO_KIND is added even when refs is empty, for example when the query connection is
        // closed.
        if (typeCombo.getSelectedIndex() == KINDS) {
            // Arrays.asList returns a fixed-size list, hence the copy into an ArrayList before
            // inserting at index 0.
            ArrayList<DTSObject> list = new ArrayList<DTSObject>((List) Arrays.asList(refs));
            list.add(0, Kind.NO_KIND);
            refs = list.toArray(new DTSObject[0]);
        }
        // Only names reach the model; the export later works from the name string alone.
        for (int i = 0; i < refs.length; i++) {
            model.addElement(((DTSObject) refs[i]).getName());
        }
        return model;
    }
    
    // LOAD methods
    
    private void load() {
        // Fills every combo. The namespace and subset loaders also register the chooser on their
        // combos, so this must run before their action events are relied on.
        loadNamespaces();
        loadAuthorities();
        loadSubsets();
        loadConsets();
        loadTermsets();
        loadTypes();
        loadElements();
    }
    
    private void reset() {
        // Only the version selections are cleared; their items stay. When loadTypes changes the
        // type list, its selection event reloads the elements.
        spaceVersionCombo.setSelectedIndex(-1);
        subsetVersionCombo.setSelectedIndex(-1);
        loadTypes();
    }
    
    private void loadNamespaces() {
        // Names are sorted case-insensitively and shown with no selection, and the version combo
        // is emptied because it belonged to the old choice. The chooser is added last, after the
        // selection is cleared, so clearing does not reach actionPerformed; callers must remove it
        // first or it is registered twice.
        String[] names = TQLUtils.getNamespaceNames(false);
        Arrays.sort(names, stringComparator);
        spaceCombo.setModel(new DefaultComboBoxModel<String>(names));
        spaceCombo.setSelectedIndex(-1);
        spaceVersionCombo.removeAllItems();
        spaceCombo.addActionListener(this);
    }
    private void loadNamespaceVersions() {
        // The first version is picked whenever a name is chosen.
        String name = (String)spaceCombo.getSelectedItem();
        if (name == null) {
            spaceVersionCombo.removeAllItems();
        } else {
            String[] names = TQLUtils.getNamespaceVersionNames(name);
            spaceVersionCombo.setModel(new DefaultComboBoxModel<String>(names));
            spaceVersionCombo.setSelectedIndex(0);
        }
    }
    
    private void loadAuthorities() {
        // Sorted authority descriptions with none selected; the combo's text is used only when
        // exported.
        String[] names = TQLUtils.getAuthorityDescriptions();
        Arrays.sort(names, stringComparator);
        authorityCombo.setModel(new DefaultComboBoxModel<String>(names));
        authorityCombo.setSelectedIndex(-1);
    }
    
    private void loadSubsets() {
        // Works like loadNamespaces for subsets, including adding the chooser last.
        String[] names = TQLUtils.getSubsetNames();
        Arrays.sort(names, stringComparator);
        subsetCombo.setModel(new DefaultComboBoxModel<String>(names));
        subsetCombo.setSelectedIndex(-1);
        subsetVersionCombo.removeAllItems();
        subsetCombo.addActionListener(this);
    }
    private void loadSubsetVersions() {
        // Works like loadNamespaceVersions; each newly chosen subset gets its first version
        // selected.
        String name = (String)subsetCombo.getSelectedItem();
        if (name == null) {
            subsetVersionCombo.removeAllItems();
        } else {
            String[] names = TQLUtils.getSubsetVersionNames(name);
            subsetVersionCombo.setModel(new DefaultComboBoxModel<String>(names));
            subsetVersionCombo.setSelectedIndex(0);
        }
    }
    
    private void loadConsets() {
        // Names come from the TQLConset singleton whose property changes trigger this reload;
        // nothing is selected afterwards.
        String[] names = TQLConset.getInstance().getConsetNames();
        Arrays.sort(names, stringComparator);
        consetCombo.setModel(new DefaultComboBoxModel<String>(names));
        consetCombo.setSelectedIndex(-1);
    }
    
    private void loadTermsets() {
        // Names come from the TQLTermset singleton, sorted, with nothing selected.
        String[] names = TQLTermset.getInstance().getTermsetNames();
        Arrays.sort(names, stringComparator);
        termsetCombo.setModel(new DefaultComboBoxModel<String>(names));
        termsetCombo.setSelectedIndex(-1);
    }
    
    private void loadTypes() {
        // Three cases: with no namespace the base list is shown with its first entry selected.
        // With a namespace and the base list showing, at most two entries, NS_TYPES is swapped in
        // with its first entry selected. With the full list already showing, nothing changes, so
        // the user's type survives. Each setSelectedIndex fires typeCombo's action event, which
        // reloads the elements.
        if (spaceCombo.getSelectedIndex() < 0) {
            typeCombo.setModel(new DefaultComboBoxModel<String>(BASE_TYPES));
            typeCombo.setSelectedIndex(0);
        } else if (typeCombo.getModel().getSize() <= BASE_TYPES.length) {
            typeCombo.setModel(new DefaultComboBoxModel<String>(NS_TYPES));
            typeCombo.setSelectedIndex(0);
        }
    }
    
    private void loadElements() {
        // The list model is replaced each time; the keyword and variable models are reused, and
        // all others are built fresh.
        elements.setModel(getElementsModel());
    }
    
    protected String getListExportString() {
        // Text depends on the type. A keyword entry "name (S)" is cut at its last " (" and the
        // name is escaped and wrapped in ^ marks. Variables pass unchanged, and kinds are
        // double-quoted. Any other type gives ^ plus the escaped name, the namespace in brackets,
        // and ^. The result is null when nothing is selected.
        if (elements.getSelectedIndex() >= 0) {
            String value = elements.getSelectedValue();
            // Clearing here means a second call returns null until the user selects again.
            elements.clearSelection();
            if (typeCombo.getSelectedIndex() == ATTRIBUTES) {
                return '^' + TQLTokenizer.escapeAttributeLiteral(value.substring(0, value.lastIndexOf(" ("))) + '^';
            } else if (typeCombo.getSelectedIndex() == VARIABLES) {
                return value;
            } else if (typeCombo.getSelectedIndex() == KINDS) {
                return "\"" + value + "\"";
            } else { 
                return '^' + TQLTokenizer.escapeAttributeLiteral(value) + "[" + (String)spaceCombo.getSelectedItem() + "]" + '^';
            }
        } else {
            return null;
        }
    }
    
    protected String getComboExportString(JComboBox<String> combo) {
        // Namespace, authority and subset names are escaped, wrapped in ^ marks and then in [], <>
        // or {} respectively. Conset and termset names pass raw. The remaining draggable combos,
        // the two version combos, give double-quoted text.
        if (combo == spaceCombo) {
            return "[^" + TQLTokenizer.escapeAttributeLiteral((String)spaceCombo.getSelectedItem()) + '^' + "]";
        } else if (combo == authorityCombo) {
            return "<^" + TQLTokenizer.escapeAttributeLiteral((String)authorityCombo.getSelectedItem()) + '^' + ">";
        } else if (combo == subsetCombo) {
            return "{^" + TQLTokenizer.escapeAttributeLiteral((String)subsetCombo.getSelectedItem()) + '^' + "}";
        } else if (combo == consetCombo || combo == termsetCombo) {
            return (String)combo.getSelectedItem();
        } else {
            return "\"" + (String)combo.getSelectedItem() + "\"";
        }
    }
    
    // INNER CLASSES
    
    public class ListTransferHandler extends TransferHandler {
        protected Transferable createTransferable(JComponent c) {
            // Null when nothing is selected, so nothing is exported. Otherwise the text comes from
            // getListExportString, which also clears the list selection.
            JList<String> list = (JList<String>)c;
            if (list.getSelectedIndex() < 0) {
                return null;
            } else {
                return new StringSelection(getListExportString());
            }
        }
        
        public int getSourceActions(JComponent c) {
            // Copy only; with canImport false, nothing can be dropped onto the list.
            return TransferHandler.COPY;
        }
        
        public boolean canImport(JComponent c, Transferable t, int action) {
            return false;
        }
        
        protected void exportDone(JComponent source, Transferable data, int action) {
            // After each export, focus goes to the static editor, the component of the most
            // recently built chooser.
            editor.requestFocus();
        }
    }
    
    /**
     * Starts drags itself: a press is remembered, and a drag begins once the pointer moves more
     * than 5 pixels on either axis. A double click instead fires the chooser's action event with
     * the export text.
     */
    public class DraggableList extends JList<String> implements MouseListener, MouseMotionListener {
        
        public DraggableList() {
            setTransferHandler(new ListTransferHandler());
            addMouseListener(this);
            addMouseMotionListener(this);
        }
        
        MouseEvent firstMouseEvent = null;
        
        public void mousePressed(MouseEvent e) {
            // The press is kept as the trigger event that exportAsDrag needs.
            firstMouseEvent = e;
            e.consume();
        }
        
        public void mouseReleased(MouseEvent e) {
            // Clearing on release means motion without a new press starts no drag.
            firstMouseEvent = null;
        }
        
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // The command is null when no element is selected.
                TQLAttributeChooser.this.fireActionPerformed(getListExportString());
            }
        }
        
        public void mouseEntered(MouseEvent e) {}
        
        public void mouseExited(MouseEvent e) {}
        
        public void mouseDragged(MouseEvent e) {
            if (firstMouseEvent != null) {
                e.consume();
                
                int action = TransferHandler.COPY;
                // Example: a press at (10, 10) and a drag to (13, 16) give dx 3 and dy 6, so the y
                // movement alone starts the drag.
                int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                if (dx > 5 || dy > 5) {
                    JComponent c = (JComponent) e.getSource();
                    TransferHandler handler = c.getTransferHandler();
                    handler.exportAsDrag(c, firstMouseEvent, action);
                    // Cleared so each press exports at most once.
                    firstMouseEvent = null;
                }
            }
        }
        
        public void mouseMoved(MouseEvent e) {}
    }
    
    public class ComboTransferHandler extends TransferHandler {
        protected Transferable createTransferable(JComponent c) {
            // Always returns text, built by getComboExportString from the combo's current
            // selection; like the list handler, it is copy-only, accepts no drops and returns
            // focus to the editor when done.
            return new StringSelection(getComboExportString((JComboBox<String>)c));
        }
        
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY;
        }
        
        public boolean canImport(JComponent c, Transferable t, int action) {
            return false;
        }
        
        protected void exportDone(JComponent source, Transferable data, int action) {
            editor.requestFocus();
        }
    }
    
    /**
     * Uses the same press-then-move rule as DraggableList; a double click exports this combo's own
     * text.
     */
    public class DraggableComboBox extends JComboBox<String> implements MouseListener, MouseMotionListener {
        
        public DraggableComboBox() {
            setTransferHandler(new ComboTransferHandler());
            addMouseListener(this);
            addMouseMotionListener(this);
        }
        
        MouseEvent firstMouseEvent = null;
        
        public void mousePressed(MouseEvent e) {
            firstMouseEvent = e;
            e.consume();
        }
        
        public void mouseReleased(MouseEvent e) {
            firstMouseEvent = null;
        }
        
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                TQLAttributeChooser.this.fireActionPerformed(getComboExportString((JComboBox<String>)e.getSource()));
            }
        }
        
        public void mouseEntered(MouseEvent e) {}
        
        public void mouseExited(MouseEvent e) {}
        
        public void mouseDragged(MouseEvent e) {
            if (firstMouseEvent != null) {
                e.consume();
                
                int action = TransferHandler.COPY;
                int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                if (dx > 5 || dy > 5) {
                    // The popup is closed first so it does not stay open over the drag.
                    setPopupVisible(false);
                    JComponent c = (JComponent) e.getSource();
                    TransferHandler handler = c.getTransferHandler();
                    handler.exportAsDrag(c, firstMouseEvent, action);
                    firstMouseEvent = null;
                }
            }
        }
        
        public void mouseMoved(MouseEvent e) {}
    }
    
    // ACTION EVENT CODE
    
    ArrayList<ActionListener> listeners;
    
    public void addActionListener(ActionListener al) {
        // The list is created on the first add; ArrayList keeps duplicates, so a listener added
        // twice is called twice.
        if (listeners == null) {
            listeners = new ArrayList<ActionListener>();
        }
        listeners.add(al);
    }
    
    public void removeActionListener(ActionListener al) {
        if (listeners != null) {
            // Removes one registration of the listener, if present.
            listeners.remove(al);
        }
    }
    
    protected void fireActionPerformed(String value) {
        // Each listener gets an ActionEvent whose source is the chooser, whose id is 0 and whose
        // command is the exported TQL text. Listeners run in the order they were added, on the
        // calling thread, and nothing happens if none were ever added.
        if (listeners != null) {
            ActionEvent ae = new ActionEvent(this, 0, value);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).actionPerformed(ae);
            }
        }
    }
}
