package com.eltelor.modules.dts.editor.tql.commander;

import com.eltelor.modules.dts.editor.tql.TQLFileIO;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * TemplatePanel provides a JPanel implementation for displaying
 * a template.
 */
public class TemplatePanel
    extends JPanel
    implements ActionListener
{

    /** Indicates that the parameters instance has changed */
    public static final String PARAMETER_PROPERTY = "TQL Parameter Values";

    /** Flags that can be passed to the constructor. Used to enable or display
     * corresponding control buttons.
     */
    public static final int APPLY = 0x01;

    /** Flags that can be passed to the constructor. Used to enable or display
     * corresponding control buttons.
     */
    public static final int RUN = 0x02;

    /** Flags that can be passed to the constructor. Used to enable or display
     * corresponding control buttons.
     */
    public static final int CLEAR = 0x04;

    /** Flags that can be passed to the constructor. Used to enable or display
     * corresponding control buttons.
     */
    public static final int CANCEL = 0x08;

    /** Predetermined preferred display width of the parameter panel */
    private static final int WIDTH = 400;

    private static final String helpIconFile = "question.gif";
    private List<TQLParameter> parameterList;
    private ArrayList<TemplateField> fieldList;
    private String queryString;
    private List<StatementBean> queryList;
    private JPanel buttonPanel;
    private JFileChooser chooser;
    private ImageIcon helpIcon;
    private static final boolean debug = false;


    /**
     * Constructor takes a combination of the APPLY, RUN, CLEAR and CANCEL
     * flags selecting which control buttons are shown. The parameter
     * fields are built once a query is loaded.
     */
    TemplatePanel(int flags) {
	// Placeholder so the first loadQuery call always finds a NORTH component to remove and
	// replace.
	super(new BorderLayout());
	add(new JPanel(), BorderLayout.NORTH);
	this.buttonPanel = createButtonPanel(flags);
	add(buttonPanel, BorderLayout.SOUTH);
	// Buttons stay hidden until a query has been loaded, because enableModule and clear need
	// fieldList, which is only created by loadQuery.
	buttonPanel.setVisible(false);
	//initialize file chooser
	chooser = new JFileChooser();
	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	String dir = System.getProperty("user.dir");
	if (dir != null)
	    chooser.setCurrentDirectory(new File(dir));
	helpIcon = getIcon(helpIconFile);
    }


    void loadQuery(File file)
	throws TQLParseException, Exception 
    {
	queryString = TQLFileIO.readSpecFile(file.getAbsolutePath());
	TQLParser parser = new TQLParser();
	queryList = parser.parse(queryString);

	loadQuery(queryList);
    }


    /**
     * Each call rebuilds fieldList and the NORTH entry panel from scratch. Values typed for an
     * earlier query are discarded.
     */
    void loadQuery(List<StatementBean> query) {
	//save query beans
	queryList = query;
	//create new list of parameter fields
	fieldList = new ArrayList<TemplateField>();
	//load parameter list
	parameterList = buildOrderedParameterList(extractParameterList(query));
	//rebuild panel
	BorderLayout layout = (BorderLayout)getLayout();
	// Removing the old entry panel first keeps BorderLayout from holding two NORTH components.
	remove(layout.getLayoutComponent(BorderLayout.NORTH));
	add(buildEntryPanel(parameterList), BorderLayout.NORTH);
	// validate is needed because components were swapped after the panel may already have been
	// laid out.
	validate();
	enableModule(true);
	buttonPanel.setVisible(true);
    }


    /**
     * Returns the formatted query (as unparsed from query string
     * specification
     */
    String getQueryString() {
	return queryString;
    }


    /**
     * Returns the formatted query (as parsed from specification
     */
    List<StatementBean> getQueryList() {
	return queryList;
    }


    /**
     * Returns list of all parameters used in template
     */
    List<TQLParameter> getParameterList() {
	return parameterList;
    }


    /**
     * Clear all parameter fields.
     */
    void clear() {
	// Safe on an empty template. Focus goes to the first field only when one exists.
	for (int i=0; i<fieldList.size(); i++)
	    fieldList.get(i).clear();
	if (fieldList.size() > 0)
	    fieldList.get(0).requestFocus();
    }


    /**
     * Enable or disable parameter fields and buttons
     */
    void enableModule(boolean enable) {
	for (int i=0; i<fieldList.size(); i++)
	    fieldList.get(i).setEnabled(enable);
	applyButton.setEnabled(enable);
	runButton.setEnabled(enable);
	// Clear stays disabled when the template has no parameters, since there is nothing to clear.
	clearButton.setEnabled(enable && fieldList.size()>0);
	cancelButton.setEnabled(enable);
    }


    /**
     * Show the template in a non-modal parameter dialog. The entered
     * parameters (or null on cancel) are delivered to comp as a
     * PARAMETER_PROPERTY change.
     */
    public static boolean showDialog(final JComponent comp,
				     List<StatementBean> query,
				     int enabledFlags)
    {
	Window ancestor = SwingUtilities.getWindowAncestor(comp);

	//create dialog owned by the ancestor window
	final JDialog dialog;
	// The dialog is non-modal, so this returns right away. Results reach comp only through the
	// PARAMETER_PROPERTY event, and comp must implement PropertyChangeListener or the cast below
	// throws.
	if (ancestor instanceof JDialog) 
	    dialog =  new JDialog((JDialog)ancestor,
				  "Enter Parameters", false);
	else 
	    dialog =  new JDialog((JFrame)ancestor,
				  "Enter Parameters", false);

	final TemplatePanel template = new TemplatePanel(enabledFlags);

	//load query and parameters into panel
	try {
	    template.loadQuery(query);
	}
	catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}

	//register template panel listener
	template.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    // RUN and CANCEL both land here and are reported as a cancel with a null value. Only
		    // APPLY delivers the parameter list.
		    if (ae.getID() == APPLY)
			template.firePropertyChange(PARAMETER_PROPERTY,
						    null,
						    template.parameterList);
		    else  //notify that parameter entry was canceled
			template.firePropertyChange(PARAMETER_PROPERTY,
						    null,
						    null);

		    //destroy dialog
		    dialog.dispose();
		}
	    });

	//add component as a listener for parameter changes
	template.addPropertyChangeListener(PARAMETER_PROPERTY, 
					   (PropertyChangeListener)comp);

	//finish constructing frame
	dialog.setContentPane(template);
	// Closing the window must go through the listener so comp still gets the null "canceled"
	// notification before the dialog is disposed.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    //notify that parameter entry was canceled
		    template.firePropertyChange(PARAMETER_PROPERTY,
						null,
						null);

		    //destroy dialog
		    dialog.dispose();
		}
	    });

	//display
	dialog.pack();
	//reset width to the predetermined display width
	dialog.setSize(new Dimension(WIDTH, dialog.getPreferredSize().height));
	dialog.setLocationRelativeTo(comp);
	dialog.setVisible(true);

	return true;
    }


    /**
     * Loads the named image as an ImageIcon
     */
    static ImageIcon getIcon(String imagename) {
        try {
            // Resources are looked up with an absolute path, so the icon is found on the
            // classpath root. A missing file yields a null icon, not an exception.
            Class clr = TemplatePanel.class;
            URL imageURL = clr.getResource("/com/eltelor/modules/dts/editor/tql/commander/" + imagename);
            if (imageURL == null) return null;
            return new ImageIcon(imageURL);
        } catch (Exception e) {
	    e.printStackTrace();
            return null;
        }
    }


    /**
     * Extract a list of parameters used in query.
     */
    private static List<TQLParameter> extractParameterList(List<StatementBean> query) {
	ArrayList<TQLParameter> parmList = new ArrayList<TQLParameter>();
	for (StatementBean bean : query) {
	    extractParameters(bean, parmList);
	}
	return parmList;
    }


    /**
     * Extract unique parameters from the statement and all nested statements.
     */
    private static void extractParameters(StatementBean bean, List<TQLParameter> parmList) {
	// Deduplication relies on TQLParameter.equals. A parameter repeated in nested statements keeps
	// its first-seen position.
	for (TQLParameter parm : bean.getParameters())
	    if (!parmList.contains(parm))
		parmList.add(parm);
	for (StatementBean subbean : bean.getNestedStatements())
	    extractParameters(subbean, parmList);
    }


    /**
     * Build a list of parameters optimized to order parameter display.
     */
    private static List<TQLParameter> buildOrderedParameterList(List<TQLParameter> parmList) {
	// Insertion sort that is stable: a parameter goes before the first entry with a strictly
	// greater order, so equal orders keep discovery order. For example, orders 2, 1, 2 become 1,
	// 2(first), 2(second).
	ArrayList<TQLParameter> orderedList = new ArrayList<TQLParameter>();
	for (TQLParameter parm : parmList) {
	    int order = parm.getOrder();
	    int i = 0;
	    for (i=0; i<orderedList.size(); i++)
		if (orderedList.get(i).getOrder() > order) {
		    orderedList.add(i, parm);
		    break;
		}
	    // No larger order was found, so the parameter is appended at the end.
	    if (i == orderedList.size())
		orderedList.add(parm);
	}
	return orderedList;
    }


    /**
     * Test each parameter to see if a required parameter is NULL.
     */
    private boolean testParameters() {
	for (int i=0; i<fieldList.size(); i++) {
	    TemplateField field = fieldList.get(i);

	    //make sure text value validates (e.g. numbers)
	    if (!field.validateText()) {
		final TemplateField errorField = field;
		// Focus is requested later so it lands after the field's own validation error dialog has
		// been queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    errorField.requestFocus();
			}
		    });
		return false;
	    }

	    //make sure entries are not left blank
	    if (field.getText().equals("")) {
		// The error is routed through actionPerformed with the APPLY id, which is what makes it
		// show as a message dialog.
		actionPerformed(new ActionEvent(this, APPLY, 
						"Value for '" + 
						field.getParameter().getName() +
						"' parameter is required."));
		field.requestFocus();
		return false;
	    }
	}
	return true;
    }


    /**
     * Copy values from fieldList into parameterList
     */
    private void loadParameters() {
	// Relies on fieldList and parameterList being in the same order. addField appends in
	// parameterList order, so index i matches in both lists.
	for (int i=0; i<fieldList.size(); i++) 
	    parameterList.get(i).setValue(fieldList.get(i).getText());
    }

    private static int PARAMETER_SPACING = 10;

    /**
     * Builds the panel of parameter entry rows
     */
    private JPanel buildEntryPanel(List<TQLParameter> parmList) {
	//Create gridbag container and grid bag constraints for components
	GridBagLayout gb = new GridBagLayout();
	GridBagConstraints gc = new GridBagConstraints();
	JPanel panel = new JPanel(gb);
	
	gc.anchor = GridBagConstraints.EAST;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.gridheight = 1;
	gc.gridwidth = 1;
	gc.gridy = 0;
	gc.gridx = 0;
	gc.weighty = 0;
	gc.weightx = 0;
	
	// The check uses the parameterList field rather than parmList, which are the same list only
	// when called from loadQuery.
	if (parameterList.size() == 0) {
	    gc.insets = new Insets(PARAMETER_SPACING, 10, 
				   PARAMETER_SPACING, 10);
	    panel.add(new JLabel("No Parameters", SwingConstants.CENTER), gc);
	}
	else {
	    //load parameter labels and fields in display panel
	    for (int i=0; i<parmList.size(); i++)
		addParameter(panel, parmList.get(i), gc);
	}

	return panel;
    }


    /**
     * Adds a parameter row to entryPanel and fieldList
     */
    private void addParameter(JPanel panel, TQLParameter parm, GridBagConstraints gc) {
	//load label component
	panel.add(addLabel(parm, gc), gc);
	//load the field model and field at the given location
	panel.add(addField(parm, gc), gc);
	//add coded concept type
	panel.add(addDropCode(parm, gc), gc);
	//add browse button
	panel.add(addBrowse(parm, gc), gc);

	//load help button into panel
	panel.add(addHelp(parm, gc), gc);
	//increment row count
	gc.gridy++;
    }


    /**
     * Creates label for named label component
     */
    private JComponent addLabel(TQLParameter parm, GridBagConstraints gc) {
	gc.gridx = 0;
	gc.weightx = 0;
	// Only the first row gets top spacing. Later rows rely on the previous row's bottom inset,
	// giving PARAMETER_SPACING between rows.
	gc.insets = new Insets((gc.gridy==0) ? PARAMETER_SPACING : 0, 
			       10, PARAMETER_SPACING, 2);
	JLabel lab = new JLabel(parm.getName() + ":",
				SwingConstants.RIGHT);
	return lab;
    }


    /**
     * Creates text field for given component parameter
     */
    private JComponent addField(TQLParameter parm, GridBagConstraints gc) {
	gc.gridx = 1;
	gc.weightx = 1;
	gc.insets = new Insets((gc.gridy==0) ? PARAMETER_SPACING : 0, 
			       2, PARAMETER_SPACING, 2);
	TemplateField field = new TemplateField(this, parm);
	fieldList.add(field);
	//register panel to receive validation failure event messages
	field.addErrorListener(this);
	return field;
    }


    /**
     * Creates marker showing a concept-typed parameter
     */
    private JComponent addDropCode(TQLParameter parm, GridBagConstraints gc) {
	String code = "";
	gc.gridx = 2;
	gc.weightx = 0;
	gc.insets = new Insets((gc.gridy==0) ? PARAMETER_SPACING : 0, 
			       2, PARAMETER_SPACING, 2);
	if (parm.isConceptType()) {
	    code = "C";
	    return new JLabel("<html><font color=\"gray\"><sup>" +
			      code + "</sup></font></html>");
	}
	else 
	    return new Filler();
    }


    /**
     * Label used to reserve space when no other component is used.
     */
    class Filler extends JLabel {
	Filler() {
	    super(" ");
	}
    }


    /**
     * Creates help label
     */
    private JComponent addHelp(TQLParameter parm, GridBagConstraints gc) {
	gc.gridx = 3;
	gc.weightx = 0;
	gc.insets = new Insets((gc.gridy==0) ? PARAMETER_SPACING : 0, 
			       2, PARAMETER_SPACING, 10);
	JLabel label = new JLabel(helpIcon);
	label.setToolTipText(parm.getParameterHelp());
	return label;
    }


    /**
     * Creates browse button for file parameters
     */
    private JComponent addBrowse(TQLParameter parm, GridBagConstraints gc) {
	gc.gridx = 4;
	gc.weightx = 0;
	gc.insets = new Insets((gc.gridy==0) ? PARAMETER_SPACING : 0, 
			       2, PARAMETER_SPACING, 10);
	if (parm.getType().equals(TQLParameter.Type.FILE)) {
	    JButton button = new JButton(" Browse ");
	    button.setMargin(new Insets(2, 5, 2, 5));
	    // The row index is kept as the action command so the listener can find its field. This
	    // works because gridy equals the field's index in fieldList.
	    button.setActionCommand(gc.gridy + "");
	    button.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			int i = Integer.parseInt(ae.getActionCommand());
			chooser.setDialogTitle("Select File");
			if (chooser.showOpenDialog(SwingUtilities.windowForComponent(TemplatePanel.this)) == JFileChooser.APPROVE_OPTION)
			    fieldList.get(i).setText(chooser.getSelectedFile().getAbsolutePath());
		    }
		});
	    return button;
	}
	else 
	    return new Filler();
    }


    /**
     * Set while an error dialog is queued, so Apply, Run and Clear ignore clicks until the dialog
     * has been shown.
     */
    private boolean errorPending = false;
    private JButton applyButton;
    private JButton runButton;
    private JButton clearButton;
    private JButton cancelButton;


    /**
     * Obtain validation error from a TemplateField component.  Show alert
     * message indicating field value required.  Assume that a failed
     * TemplateField get a focus request.
     */
    public void actionPerformed(final ActionEvent ae) {
	// The dialog is deferred to the event queue so it does not interrupt the focus change that
	// raised the validation error. Events with ids other than APPLY only toggle errorPending.
	errorPending = true;
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if (ae.getID() == APPLY)
			JOptionPane.showMessageDialog(TemplatePanel.this,
						      ae.getActionCommand(),
						      "Parameter Error",
						      JOptionPane.ERROR_MESSAGE);
		    errorPending = false;
		}
	    });
    }


    private JPanel createButtonPanel(int flags) {
	JPanel buttons = new JPanel();

	applyButton = new JButton(" Apply ");
	applyButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    if (errorPending) return;
		    if (!testParameters()) return;
		    loadParameters();
		    fireActionEvent(APPLY, "apply");
		}
	    });

	runButton = new JButton(" Run ");
	runButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    if (errorPending) return;
		    if (!testParameters()) return;
		    loadParameters();
		    fireActionEvent(RUN, "run");
		}
	    });

	clearButton = new JButton(" Clear ");
	clearButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    if (errorPending) return;
		    clear();
		}
	    });

	cancelButton = new JButton(" Cancel ");
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    // Cancel ignores errorPending so the user can always leave.
		    fireActionEvent(CANCEL, "cancel");
		}
	    });

	//add all active buttons to panel
	if ((flags & APPLY) > 0)
	    buttons.add(applyButton);
	if ((flags & RUN) > 0)
	    buttons.add(runButton);
	if ((flags & CLEAR) > 0)
	    buttons.add(clearButton);
	if ((flags & CANCEL) > 0)
	    buttons.add(cancelButton);

	return buttons;
    }


    /**
     * A custom jpanel implementing Scrollable used to avoid horizontal scrolling.
     */
    private class TmplPanel
	extends JPanel 
	implements Scrollable
    {
	TmplPanel(LayoutManager mgr) { 
	    super(mgr);
	}

	/**
	 * Returns the preferred size of the viewport if this component is
	 * embedded in a JScrollPane.
	 */
	public Dimension getPreferredScrollableViewportSize() {
	    return getPreferredSize();
	}


	/**
	 * Returns false to indicate that the height of the viewport does not
	 * determine the height of the layout cells.   
	 */
	public boolean getScrollableTracksViewportHeight() {
	    return false;
	}

	
	/**
	 * Returns true to indicate that the width of the viewport determines
	 * the size of the layout cells. 
	 */
	public boolean getScrollableTracksViewportWidth() {
	    return true;
	}

	
	/**
	 * Blocks scroll by the viewport width or height, according to
	 * the orientation.
	 */
	public int getScrollableBlockIncrement(Rectangle vRect, int orient, int dir) {
	    if (orient == SwingConstants.HORIZONTAL) 
		return vRect.width;
	    else
		return vRect.height;
	}


	/**
	 * Return the increment associated with the component at the top of the 
	 * current view.
	 * <p>Limitation:
	 * Only works where all the components are to be
	 * of the same height
	 */

	// 2 is the border around component
	public int getScrollableUnitIncrement(Rectangle vrect, int orient, int dir) {
	    int height = 0;
	    // Every row is assumed to be as tall as the first field, plus the row spacing and a
	    // 2-pixel border.
	    if (parameterList == null || parameterList.size() == 0)
		return 0;
	    JComponent comp = (JComponent )fieldList.get(0);
	    height =  comp.getPreferredSize().height + PARAMETER_SPACING + 2;
	    return height;
	}
    }


    ArrayList<ActionListener> alisteners = new ArrayList<ActionListener>();

    /**
     * Adds an ActionListener.
     *
     * @param l  The listener to add.
     */
    public void addActionListener(ActionListener l) {
        alisteners.add( l);
    }


    /**
     * Removes an ActionListener.
     *
     * @param l  The listener to remove.
     */
    public void removeActionListener(ActionListener l) {
        alisteners.remove( l);
    }


    /**
     * Fire an ActionEvent with ID selected.
     */
    private void fireActionEvent(int id, String cmd) {
	// A new ActionEvent is made for each listener, all carrying this panel as the source.
	Iterator<ActionListener> iter = alisteners.iterator();
	while ( iter.hasNext() ) {
	    ActionListener listener = iter.next();
	    listener.actionPerformed(new ActionEvent(this, id, cmd));
	}
    }
}
