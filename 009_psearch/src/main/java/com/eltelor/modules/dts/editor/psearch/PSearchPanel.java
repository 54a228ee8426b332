/*
 * Builds the pSearch query form and result list, and wires each choice to a PSearchController that
 * runs the searches. Each form change writes one setting into the controller and then calls
 * refresh; the namespace and subset listeners ignore events while loadChoices refills those lists.
 * The namespace and subset lists come from DTSAppManager's query. They are loaded at construction
 * when there is no manager or it is already connected, and again on each connectionOpened. A
 * closed connection disables the form and clears the results.
 */
package com.eltelor.modules.dts.editor.psearch;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  The <i>pSearch</i> panel: a pattern field, the search choices (object
 * kind, match kind, namespace, subset, status and snapshot date) and the
 * result list. Searching starts as the user types; see PSearchController.
 *
 * @see PSearchController
 * @see PResultPanel
 */
public class PSearchPanel extends JPanel
    implements DtsConnectionListener
{
    /** Number of results per page. */
    static final int PAGE_SIZE  = 50;

    /** Delay in milliseconds between the last key stroke and the search. */
    static final int KEY_DELAY  = 300;

    /** Minimum number of pattern characters before a search is run. */
    static final int START_COUNT  = 1;

    /** Snapshot date format. */
    static final String DATE_FORMAT  = "yyyy-MM-dd";

    /**
     * Parallel to OBJECT_VALUES: the selected index of the Find choice picks the value, so both
     * arrays must keep the same length and order; for example index 2, Terms, gives TERM_SEARCH.
     */
    private static final String[] OBJECT_CHOICES  =
        { "Concepts", "Concepts and Synonyms", "Terms" };
    private static final int[] OBJECT_VALUES  =
        { PSearchController.CONCEPT_SEARCH, PSearchController.CONCEPT_SYNONYM_SEARCH,
          PSearchController.TERM_SEARCH };

    /**
     * Parallel to MATCH_VALUES in the same way; index 1, Contains, gives CONTAINS_SEARCH.
     */
    private static final String[] MATCH_CHOICES  =
        { "Starts with", "Contains", "Ends with" };
    private static final int[] MATCH_VALUES  =
        { PSearchController.STARTS_WITH_SEARCH, PSearchController.CONTAINS_SEARCH,
          PSearchController.ENDS_WITH_SEARCH };

    /**
     * First entries of their choice lists; because they are plain strings, the listeners map them
     * to an id of -1 or, for ANY_STATUS, a null status.
     */
    private static final String ALL_NAMESPACES  = "All Namespaces";
    private static final String NO_SUBSET  = "No Subset";
    private static final String ANY_STATUS  = "Any Status";

    /**
     * Null when the caller manages the connection; then no connection listener is registered and
     * the choices are loaded once in the constructor.
     */
    private DTSEditorModuleMgr moduleMgr ;
    private JTextField field ;
    private JComboBox<String> objectCombo ;
    private JComboBox<String> matchCombo ;
    /**
     * The namespace and subset lists hold a placeholder string followed by Namespace or Subset
     * objects, shown by name through NameRenderer; the status list holds ANY_STATUS followed by
     * every ItemStatus value.
     */
    private JComboBox<Object> spaceCombo ;
    private JComboBox<Object> subsetCombo ;
    private JComboBox<Object> statusCombo ;
    private JTextField dateField ;
    private PResultPanel results ;
    private PSearchController controller ;

    /**
     *  True while the namespace and subset choices are being refilled, so
     * their events do not trigger searches.
     */
    private boolean loading ;


    /**
     *  Create a new pSearch panel.
     *
     * @param mgr the editor module manager, used for connection events; may be null.
     */
    public PSearchPanel(DTSEditorModuleMgr mgr)
    {
        super(new BorderLayout());
        moduleMgr = mgr;
        add(buildQueryPanel(), BorderLayout.NORTH);
        results = new PResultPanel();
        add(results, BorderLayout.CENTER);

        // The controller needs the pattern field built by buildQueryPanel, so the query panel must
        // be built first; the choice listeners call controller, so no selection may change before
        // this assignment.
        controller = new PSearchController(this, field, results);
        controller.setPageSize(PAGE_SIZE);
        controller.setKeyDelay(KEY_DELAY);
        controller.setStartCount(START_COUNT);
        // Index 0 of each parallel array matches the initial selection of the Find and Match
        // choices, which no listener reports.
        controller.setSearchObject(OBJECT_VALUES[0]);
        controller.setSearchType(MATCH_VALUES[0]);

        // Without a manager the caller owns the connection; with one, the panel
        // follows its connection events.
        if (mgr == null)
            loadChoices();
        else if (mgr.getServerConnection() != null)
            loadChoices();
        else
            enablePanel(false);
    }

    /**
     * Lays out one label and input per row, rows 0 to 6, and attaches the listeners that push each
     * change into the controller; the pattern field gets no listener here, because it is handed to
     * PSearchController itself.
     */
    private JPanel buildQueryPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        field = new JTextField(20);
        field.setToolTipText("Type a name pattern; the search runs as you type");
        addRow(panel, 0, "Search:", field);

        objectCombo = new JComboBox<String>(OBJECT_CHOICES);
        objectCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // The check on objectCombo.isEnabled() keeps the subset choice disabled while
                    // the whole panel is disabled, even when the Find choice changes.
                    controller.setSearchObject(OBJECT_VALUES[objectCombo.getSelectedIndex()]);
                    // A subset narrows concepts only.
                    subsetCombo.setEnabled(objectCombo.isEnabled() &&
                        OBJECT_VALUES[objectCombo.getSelectedIndex()] != PSearchController.TERM_SEARCH);
                    controller.refresh();
                }
            });
        addRow(panel, 1, "Find:", objectCombo);

        matchCombo = new JComboBox<String>(MATCH_CHOICES);
        matchCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    controller.setSearchType(MATCH_VALUES[matchCombo.getSelectedIndex()]);
                    controller.refresh();
                }
            });
        addRow(panel, 2, "Match:", matchCombo);

        spaceCombo = new JComboBox<Object>(new Object[] { ALL_NAMESPACES });
        spaceCombo.setRenderer(new NameRenderer());
        spaceCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // Skips the events fired by removeAllItems and addItem during loadChoices,
                    // which resets the namespace id itself.
                    if (loading) return;
                    Object o = spaceCombo.getSelectedItem();
                    controller.setNamespaceId((o instanceof Namespace) ? ((Namespace)o).getId() : -1);
                    controller.refresh();
                }
            });
        addRow(panel, 3, "Namespace:", spaceCombo);

        subsetCombo = new JComboBox<Object>(new Object[] { NO_SUBSET });
        subsetCombo.setRenderer(new NameRenderer());
        subsetCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    if (loading) return;
                    Object o = subsetCombo.getSelectedItem();
                    controller.setSubsetId((o instanceof Subset) ? ((Subset)o).getId() : -1);
                    controller.refresh();
                }
            });
        addRow(panel, 4, "Subset:", subsetCombo);

        statusCombo = new JComboBox<Object>();
        statusCombo.addItem(ANY_STATUS);
        for (ItemStatus st : ItemStatus.values())
            statusCombo.addItem(st);
        statusCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    Object o = statusCombo.getSelectedItem();
                    // Unlike the namespace and subset listeners this one needs no loading check,
                    // because loadChoices never refills the status list.
                    controller.setStatus((o instanceof ItemStatus) ? (ItemStatus)o : null);
                    controller.refresh();
                }
            });
        addRow(panel, 5, "Status:", statusCombo);

        dateField = new JTextField(10);
        dateField.setToolTipText("Snapshot date (" + DATE_FORMAT + "); empty for the current content");
        // Enter and focus loss both apply the date, so pressing Enter and then leaving the field
        // calls refresh twice.
        dateField.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    applySnapshotDate();
                }
            });
        dateField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent fe)
                {
                    applySnapshotDate();
                }
            });
        addRow(panel, 6, "Snapshot:", dateField);
        return panel;
    }

    /**
     * Column 0 holds the label at its natural width; column 1 takes all extra width (weightx 1.0)
     * and stretches the input horizontally.
     */
    private void addRow(JPanel panel, int row, String label, java.awt.Component comp)
    {
        panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(2,2,2,5), 0, 0));
        panel.add(comp, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
    }

    /**
     *  Read the snapshot date field. An empty field means current content; a
     * date that cannot be read is marked red and not used.
     */
    private void applySnapshotDate()
    {
        // Surrounding spaces are ignored; an empty or blank field leaves date null, and null is
        // what reaches the controller.
        String text = dateField.getText().trim();
        Date date = null;
        if (!text.equals(""))
        {
            try
            {
                SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
                // Strict parsing rejects out-of-range fields, such as a month of 13, instead of
                // rolling them into a later date.
                fmt.setLenient(false);
                date = fmt.parse(text);
            }
            catch (ParseException ex)
            {
                // The controller keeps its previous date and no refresh runs; the red text stays
                // until a later entry parses.
                dateField.setForeground(Color.RED);
                return;
            }
        }
        // Restores the normal colour by copying the pattern field's, undoing an earlier red mark.
        dateField.setForeground(field.getForeground());
        controller.setSnapshotDate(date);
        controller.refresh();
    }

    /**
     *  Fill the namespace and subset choices from the connected server and
     * enable the panel.
     */
    void loadChoices()
    {
        // Set before the lists are cleared, because removeAllItems and addItem fire action events
        // that would otherwise reach the controller with half-filled lists.
        loading = true;
        try
        {
            spaceCombo.removeAllItems();
            // Adding the placeholder first to the emptied list makes it the selected item,
            // matching the -1 ids set after loading.
            spaceCombo.addItem(ALL_NAMESPACES);
            subsetCombo.removeAllItems();
            subsetCombo.addItem(NO_SUBSET);
            try
            {
                // Both lists come from the query connection held by DTSAppManager, so that
                // connection must be open before this runs.
                for (Namespace ns : DTSAppManager.getQuery().getNamespaceQuery().getNamespaces())
                    spaceCombo.addItem(ns);
                for (Subset ss : DTSAppManager.getQuery().getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR))
                    subsetCombo.addItem(ss);
            }
            catch (Exception ex)
            {
                System.out.println("PSearch.error loading namespaces and subsets");
                ex.printStackTrace();
            }
        }
        finally
        {
            loading = false;
        }
        // The ids are reset directly because the listeners were muted while the placeholders
        // became selected; no refresh is requested here.
        controller.setNamespaceId(-1);
        controller.setSubsetId(-1);
        enablePanel(true);
    }

    /**
     *  Enable or disable the query components.
     *
     * @param b true to enable.
     */
    void enablePanel(boolean b)
    {
        field.setEnabled(b);
        objectCombo.setEnabled(b);
        matchCombo.setEnabled(b);
        spaceCombo.setEnabled(b);
        // Even when enabling, the subset stays disabled for term searches, the same rule the Find
        // listener applies.
        subsetCombo.setEnabled(b && OBJECT_VALUES[objectCombo.getSelectedIndex()] != PSearchController.TERM_SEARCH);
        statusCombo.setEnabled(b);
        dateField.setEnabled(b);
        // Disabling also empties the result list and disables its pager.
        if (!b)
            results.clearList();
    }

    /**
     * Registers for connection events once the panel is added to a displayable container; the
     * manager then calls the listener methods below.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        if (moduleMgr != null)
            moduleMgr.registerConnectionListener(this);
    }

    /**
     * Unregisters before super.removeNotify, pairing each registration in addNotify so a removed
     * panel stops receiving connection events.
     */
    @Override
    public void removeNotify()
    {
        if (moduleMgr != null)
            moduleMgr.unregisterConnectionListener(this);
        super.removeNotify();
    }

    // The Connection Listener interface methods.
    @Override
    public void connectionOpened(DtsConnectionEvent event)
    {
        // A new connection refills both lists and resets their ids; the pattern and the other
        // choices keep their values.
        loadChoices();
    }

    @Override
    public void connectionClosing(DtsConnectionEvent event)
    {
    }

    @Override
    public void connectionClosed(DtsConnectionEvent event)
    {
        // The namespace and subset lists keep their old items until the next connectionOpened.
        enablePanel(false);
    }

    @Override
    public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto)
    {
    }

    /**
     *  Shows namespaces and subsets by name in the choices.
     */
    private static class NameRenderer extends javax.swing.DefaultListCellRenderer
    {
        /**
         * Namespaces and subsets are shown by getName; anything else, such as the placeholder
         * strings, goes to the default renderer unchanged.
         */
        @Override
        public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
            int index, boolean isSelected, boolean hasFocus)
        {
            if (value instanceof Namespace)
                value = ((Namespace)value).getName();
            else if (value instanceof Subset)
                value = ((Subset)value).getName();
            return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        }
    }
}
