package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class TableViewerTablePanel extends JPanel implements ActionListener, PropertyChangeListener, TableModelListener, TableColumnModelListener {

	static final boolean debug = false;
	static final ConceptAttributeSetDescriptor allCASD = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;

	static final int ADD_REMOVE_ROWS = 1;
	static final int NEW_DELETE_CONCEPTS = 2;

	static final String SORT_ASCENDING = "+";
	static final String SORT_DESCENDING = "-";
	static final String SORT_NONE = "0";

	JLabel title;
	TableViewerConfig config;
	TableViewerTable viewTable;
	TableViewerSorter tableModel;
	int options = 0;
	TableViewerTableDirector director;
	JButton findButton;
	JButton clearButton;
	JButton newButton;
	JButton remButton;
	JButton delButton;
	JButton exportButton;
	DropButton dropButton;
	DTSEditorModuleMgr moduleMgr;
	
	DTSQuery queryMgr;
	DTSSearchOptions sopts = new DTSSearchOptions(9999,-1,allCASD);

	//
	//	Construct Swing components for module
	//
	//		highest level container is  ----> BorderLayout
	//		TableViewTable ----------------> Center BorderLayout
	//
	public TableViewerTablePanel (DTSEditorModuleMgr mgr, DTSModuleConfig cfg) {
		super(new BorderLayout());
		moduleMgr = mgr;
		queryMgr = DTSAppManager.getQuery();
		director = null;

		config = new TableViewerConfig(cfg);

		//	create table label at top of table
		title = new JLabel("");
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder( new EmptyBorder(5,10,5,10) );
		panel.add(title, BorderLayout.NORTH);
		add(panel, BorderLayout.NORTH);

		//	create table containing concept information
		viewTable = new TableViewerTable(moduleMgr, this);
		tableModel = (TableViewerSorter) viewTable.getModel();
		viewTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		viewTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				// Selecting a row only enables buttons matching the load options; disabling is
				// left to clearSelection and updateButtons.
				if ( (options & ADD_REMOVE_ROWS) > 0 ) {
					remButton.setEnabled(true);
				}
				if ( (options & NEW_DELETE_CONCEPTS) > 0 ) {
					delButton.setEnabled(true);
				}
			}
		});
		JScrollPane scroll = new JScrollPane(viewTable);
		add(scroll, BorderLayout.CENTER);

		//	add action buttons at bottom of table
		JPanel butPanel = new JPanel();
		Insets margin = new Insets(2,5,2,5);
		dropButton = new DropButton ("Drop/Add");
		dropButton.setMargin( margin );
		dropButton.setVisible( false );
		dropButton.setEnabled( false );
		dropButton.addActionListener( this );
		remButton = new DropButton ("Remove");
		remButton.setMargin( margin );
		remButton.setVisible( false );
		remButton.setEnabled( false );
		remButton.addActionListener( this );
		newButton = new JButton ("New Concept");
		newButton.setMargin( margin );
		newButton.setVisible( false );
		newButton.addActionListener( this );
		delButton = new JButton ("Delete Concept");
		delButton.setMargin( margin );
		delButton.setVisible( false );
		delButton.setEnabled( false );
		delButton.addActionListener( this );
		findButton = new JButton ("Find");
		findButton.setMargin( margin );
		findButton.setVisible( false );
		findButton.setEnabled( false );
		findButton.addActionListener( this );
		clearButton = new JButton ("Clear");
		clearButton.setMargin( margin );
		clearButton.setVisible( false );
		clearButton.setEnabled( false );
		clearButton.addActionListener( this );
		exportButton = new JButton ("Export");
		exportButton.setMargin( margin );
		exportButton.setVisible( false );
		exportButton.setEnabled( false );
		exportButton.addActionListener( this );
		butPanel.add(dropButton);
		butPanel.add(remButton);
		butPanel.add(newButton);
		butPanel.add(delButton);
		butPanel.add(findButton);
		butPanel.add(clearButton);
		butPanel.add(exportButton);
		add(butPanel, BorderLayout.SOUTH);
	}

	public void enableModule(boolean enable) {
		clearTable();
		dropButton.setVisible(false);
		dropButton.setEnabled(false);
		remButton.setVisible(false);
		remButton.setEnabled(false);
		newButton.setVisible(false);
		newButton.setEnabled(false);
		delButton.setVisible(false);
		delButton.setEnabled(false);
		findButton.setVisible(false);
		findButton.setEnabled(false);
		clearButton.setVisible(false);
		clearButton.setEnabled(false);
		exportButton.setVisible(false);
		exportButton.setEnabled(false);
	}

    public TableViewerConfig getConfig() {
        return config;
    }

	TableViewerTableDirector getDirector() { return director; }

	boolean isLoaded() {
		if ( director != null ) { 
			return true;
		}
		return false;
	}

    public void actionPerformed(ActionEvent ae) {
    	Object src = ae.getSource();
    	// Any cell edit in progress is cancelled first so a button action never works on a
    	// half-edited value.
    	viewTable.getDefaultEditor(String.class).cancelCellEditing();
		if ( src == newButton ) {
			clearSelection();
			// Selection is cleared before the director adds rows or a concept, and after it
			// removes rows by the selected indices, since those indices are needed first.
			director.newConcept();
		} else if ( src == delButton ) {
			director.deleteConcepts( viewTable.getSelectedRows() );
			clearSelection();
		} else if ( src == dropButton ) {
			clearSelection();
			director.addRows( dropButton.getDropEvent() );
		} else if ( src == remButton ) {
			director.removeRows( viewTable.getSelectedRows() );
			clearSelection();
		} else if ( src == findButton ) {
			edit();
		} else if ( src == clearButton ) {
			director.clear();
		} else if ( src == exportButton ) { 
			export();
	    }
    }

    private void clearSelection() {
    	viewTable.clearSelection();
    	remButton.setEnabled(false);
    	delButton.setEnabled(false);
    }

	// figures out which buttons should be enabled/disabled
    private void updateButtons() {
    	// getSelectedRow returns -1 when nothing is selected.
    	boolean selection = (viewTable.getSelectedRow()>=0);
		if ( dropButton.isVisible() ) {
			dropButton.setEnabled(true);
		}
		if ( remButton.isVisible() ) {
			remButton.setEnabled(selection);
		}
		if ( newButton.isVisible() ) {
			newButton.setEnabled(true);
		}
		if ( delButton.isVisible() ) {
			delButton.setEnabled(selection);
		}
		boolean rows = (viewTable.getRowCount()>0);
		// Find and Export are always shown once loaded, so they are enabled by row count alone.
		findButton.setEnabled(rows);
		if ( clearButton.isVisible() ) {
			clearButton.setEnabled(rows);
		}
		exportButton.setEnabled(rows);
    }

	// sets top label to name of table director
    void setTitle() {
		if( isLoaded() ) {
			title.setText(director.getDirectorLabel() + ": " + director.getActiveName());
		} else {
			title.setText("");
		}
	}

    void clearTable() {
    	// Clears the state first so saves triggered while models are emptied find no active state
    	// and do nothing.
    	activeState = null;
		director = null;
		setTitle();
		clearModels();
    }
    
    void clearTableData() {
    	DTSConcept[] cons = new DTSConcept[0];
		// Requires a loaded table; activeState is null after clearTable and this would throw.
		resetTableState(activeState.key);
		loadTableViewer(director, activeState.key, cons, options);
    }

    // sets up whole table -- includes loading data
    void loadTableViewer(TableViewerTableDirector dir, String key, DTSConcept[] cons, int opts) {

    	director = dir;
    	options = opts;

		//	column widths are stored as percentages of half the table width
    	DefaultTableColumnModel colModel = (DefaultTableColumnModel) viewTable.getColumnModel();
    	// Half the current table width is the base for the stored percentages; before the table is
    	// laid out getWidth() is 0 and every preferred width becomes 0.
    	int totalWidth = viewTable.getWidth() * 50 / 100;
        
        //	remove listeners from models temporarily
		colModel.removeColumnModelListener(this);
		tableModel.removeTableModelListener(this);

		clearModels();
        
        //	add columns to column model in order specified in configuration file

        System.out.println( "TableViewer.getting state for " + key );
		TableState state = getTableState(key);
		TableViewerAttribute[] attrs = state.attrs;
		Integer[] widths = state.widths;
        
        System.out.println( "TableViewer.building column model" );
		int n = attrs.length;
        // Column zero holds the concept object itself and never gets a view column; view columns
        // start at model index 1.
        for ( int i = 1; i < n; i++ ) {
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(attrs[i].toString());
			int width = widths[i].intValue();
			// Stored widths are percentages of half the table width, so "25" on a 600px table
			// gives 25*300/100 = 75px. A stored width of 0 falls back to 100%, which is the whole
			// half width.
			column.setPreferredWidth( (width>0?width:100) * totalWidth / 100 );
			column.addPropertyChangeListener(this);
            colModel.addColumn(column);
        }
        
        //	set model column identifiers (including concept column zero) and sorting
        tableModel.cancelSorting();
        tableModel.setColumnIdentifiers(attrs);
        if ( state.sortColumn >= 0 ) {
        	// Any stored flag other than "+" is treated as descending (-1), matching
        	// sortModelToState.
        	tableModel.setSortingStatus(state.sortColumn, (state.sortValue.equals(SORT_ASCENDING)?TableViewerSorter.ASCENDING:TableViewerSorter.DESCENDING) );
        }

    	System.out.println( "TableViewer.getting table data" );
		for ( int i = 0; i < cons.length; i++ ) {
			tableModel.addRow( cons[i] );
		}        

        System.out.println( "TableViewer.completing load" );

        //	restore listeners for models
		colModel.addColumnModelListener(this);
		tableModel.addTableModelListener(this);

        //	configure "Add  Remove  Clear" buttons
        if ( (options & ADD_REMOVE_ROWS) > 0 ) {
        	dropButton.setVisible(true);
        	remButton.setVisible(true);
        	clearButton.setVisible(true);
		} else {
	    	dropButton.setVisible(false);
        	remButton.setVisible(false);
        	clearButton.setVisible(false);
		}

        //	configure "New  Delete" Concept buttons
        if ( (options & NEW_DELETE_CONCEPTS) > 0 ) {
        	newButton.setVisible(true);
        	delButton.setVisible(true);
		} else {
	    	newButton.setVisible(false);
        	delButton.setVisible(false);
		}

        //	configure "Find  Export" buttons
    	findButton.setVisible(true);
        exportButton.setVisible(true);

		updateButtons();
	}
    
    private void clearModels() {
        //	remove any existing rows from the model
        System.out.println( "TableViewer.clearing table models" );
        tableModel.setRowCount(0);    
        
        //	remove all columns from the column model
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) viewTable.getColumnModel();
        // Columns are removed from the last one down so the indices still to visit are not
        // shifted.
        for( int i = colModel.getColumnCount() - 1; i >= 0  ; i-- ) {
        	colModel.removeColumn( colModel.getColumn(i) );
        }

    }

    // is this concept present??
    boolean isRowPresent(String name) {
		if ( findRowForConcept(name) >= 0 ) {
			return true;
		}
    	return false;
	}

	//
	//	finds a row in the table with the same name as the supplied concept.
	//
	//	Returns -1 if concept is not found.
	//
	int findRowForConcept(String name) {
    	int n = viewTable.getRowCount();
    	for ( int row = 0; row < n; row++ ) {
			// Matches by qualified name of the concept in model column 0; rows are compared in
			// view order.
			if ( name.equals(QualifiedObject.getNameForObject((DTSConcept)viewTable.getModel().getValueAt(row, 0))) ) {
				return row;
			}
    	}
    	return -1;
	}

	// returns concept from given row
    DTSConcept getConceptForRow(int row) {
		return (DTSConcept) (viewTable.getModel().getValueAt(row, 0));
	}

	//	add concept passed in to table
	void addRow(DTSConcept con) { 
		((TableViewerSorter) viewTable.getModel()).addRow(con);
	}

	//	delete row passed in from table
	void removeRow(int row) { 
		((DefaultTableModel) viewTable.getModel()).removeRow(row);
	}
	
	/**	
	*	This is required to support tracking of changes to the JTable since Swing does not keep track of 
	*	things like column positions and column width.
	**/
    public void propertyChange(PropertyChangeEvent pce) {
		if( pce.getPropertyName().equals("preferredWidth") ) {
        	// The save is deferred to the event thread's queue so it reads widths after Swing has
        	// finished the current resize.
        	SwingUtilities.invokeLater( new Runnable() {
				public void run() {	saveTableState("pc"); }
	        });
		}
    }

	/**	
	*	Saves the table state when the model reports a change beyond the current rows,
	*	and refreshes the buttons.
	**/
	public void tableChanged(TableModelEvent tme) {
		if ( tme.getColumn() == -1 ) {
			// Only inserts reaching past the current row count trigger a save; ordinary cell
			// updates leave the stored state alone. Buttons are refreshed for any whole-row
			// change.
			if ( tme.getLastRow() > ((DefaultTableModel)tme.getSource()).getRowCount() ) {
				final String mess = "tme " + tme.getLastRow();
		    	SwingUtilities.invokeLater( new Runnable() {
					public void run() {	saveTableState(mess); }
				});
			}
			updateButtons();
	    }
	}

	/**	
	*	This is required to support tracking of changes to the JTable since Swing does not keep track of 
	*	things like column positions.
	**/
	public void columnAdded(TableColumnModelEvent tcme) {
    	SwingUtilities.invokeLater( new Runnable() {
			public void run() {	saveTableState("tcme add"); }
        });
	}

	/**	
	*	This is required to support tracking of changes to the JTable since Swing does not keep track of 
	*	things like column positions.
	**/
	public void columnMoved(TableColumnModelEvent tcme) {
		// columnMoved fires repeatedly during a drag with equal indices; only real moves trigger a
		// save.
		if ( tcme.getFromIndex() != tcme.getToIndex() ) {
	    	SwingUtilities.invokeLater( new Runnable() {
				public void run() { saveTableState("tcme move"); } 
			});
		}
	}

	/**	
	*	This is required to support tracking of changes to the JTable since Swing does not keep track of 
	*	things like column positions.
	**/
	public void columnRemoved(TableColumnModelEvent tcme) {
    	SwingUtilities.invokeLater( new Runnable() {
			public void run() { saveTableState("tcme rem"); }
		});
	}

	public void columnMarginChanged(ChangeEvent ce) {
	}

	public void columnSelectionChanged(ListSelectionEvent lse) {
	}

	TableViewerFindDialog findDlg = null;
    private void edit() {
    	if ( findDlg == null ) { 
    		findDlg = new TableViewerFindDialog( this );
		}
		findDlg.load(activeState.attrs);
		findDlg.show();
    }

    JFileChooser chooser = null;
    private boolean export() {
		if ( chooser == null ) { 
	    	chooser = new JFileChooser();
	        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        
	        String dir = System.getProperty("user.dir");
	        if (dir != null) {
	            chooser.setCurrentDirectory(new File(dir));
	        }
	        SimpleFileFilter filter = new SimpleFileFilter(new String[]{"txt"}, "Text Files");
	        chooser.setFileFilter(filter);
    	}
        chooser.setDialogTitle("Export Output File");
        int res = chooser.showSaveDialog(null);
        if ( res != JFileChooser.APPROVE_OPTION ) {
        	return false;
		}
        String fname = chooser.getSelectedFile().getAbsolutePath();
        String fext = getFileExtension(fname);
        if ( !fext.equals("txt") ) {
			moduleMgr.showErrorMessage( "Invalid export file extension." );
        	return false;
        }
        if ( fileExists( fname ) ) {
        	int ans = JOptionPane.showConfirmDialog(null, 
               	"Export file exists. Overwrite?", "Table Viewer Warning", JOptionPane.YES_NO_OPTION);
        	// Only an explicit Yes (0) continues; No or closing the dialog cancels the export.
        	if ( ans != JOptionPane.YES_OPTION ) {
        		return false;
        	}
        }
        System.out.println( "TableViewer.exporting ..." );
        if ( TableViewerExport.export( viewTable, fname ) ) {
        	JOptionPane.showMessageDialog(null, 
        		"Export to '" + fname + "' completed.", "Table Viewer Message", JOptionPane.INFORMATION_MESSAGE);
        	return true;
        } else {
			moduleMgr.showErrorMessage( "Error writing export file." );
        	return false;
        }
    }

	private boolean fileExists( String filen ) {
   		File file = new File( filen );
   		return file.exists();
	}
        	
	private String getFileExtension( String filen ) {
		int i = filen.lastIndexOf( '.' );
		// A dot at position 0 or as the last character gives no extension, so names like ".txt" or
		// "file." are rejected.
		if ( i > 0 && i < (filen.length()-1) ) {
			return filen.substring(i+1).toLowerCase();
		}
		return "";
	}

// -----------------------------------------------
// supporting code for input/output of state info
// -----------------------------------------------
	class TableState {
		String key;
		TableViewerAttribute[] attrs;
		Integer[] widths;
		int sortColumn;
		String sortValue;
		TableState(String s) {
			key = s;
			attrs = null;
			widths = null;
			sortColumn = -1;
			sortValue = SORT_NONE;
		}
	}
	private TableState activeState = null;

	private static final String STATE_DELIM = "|";
	private TableState getTableState(String key) {
    	Vector<TableViewerAttribute> attrs = new Vector<TableViewerAttribute>();
    	Vector<Integer> widths = new Vector<Integer>();
    	TableState state = new TableState(key);

    	// get table state string; add default if not found
		String str = config.getEntry(key);
		// A missing or empty entry is replaced by the default single Name column and written back
		// to the configuration.
		if ( str == null || str.equals("") ) {
			str = getInitialStateString();
			config.addEntry( key, str );
		}

		// start with concept column (col 0)
		attrs.add( new TableViewerAttribute(TableViewerAttribute.CONCEPT) );
		widths.add( new Integer(0) );

		// parse attribute columns
		StringTokenizer st = new StringTokenizer( str, STATE_DELIM );
		while ( st.hasMoreTokens() ) {
			String s = st.nextToken();
			// Each token is one sort flag character, two width digits, then the attribute name, as
			// in "+25Name". A token shorter than three characters makes substring throw.
			TableViewerAttribute attr = new TableViewerAttribute( s.substring(3) );
			if ( attr.isValid() ) {
				if ( !s.substring(0,1).equals(SORT_NONE) ) {
					// the model column this attribute gets
					state.sortColumn = attrs.size();
					state.sortValue = s.substring(0,1);
				}
				widths.add( new Integer(s.substring(1,3)) );
				attrs.add(attr);
			} else {
				JOptionPane.showMessageDialog(null, "Invalid column attribute '" + s.substring(3) + "'.\nColumn ignored.", 
					"Table Viewer Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
		
		//	update state object and return
		state.attrs = attrs.toArray(new TableViewerAttribute[0]);
		state.widths = widths.toArray(new Integer[0]);
		activeState = state;
		return state;
	}

	/**
	 * Nothing is reset if no table state has been loaded.
	 */
	private void resetTableState(String key) {
		if ( activeState == null ) {
			return;
		}
		config.updateEntry( key, getInitialStateString() );
	}
	
	private String getInitialStateString() {
		// Default state: no sort, width digits "00" (so the load uses 100%), attribute Name.
		return SORT_NONE + "00" + TableViewerAttribute.NAME;
	}

	private boolean saveTableState(String src) {
		String newval = "";
		// Before a table is loaded, or after clearTable, there is no active state and nothing is
		// saved.
		if ( activeState == null ) {
			return false;
		}

		// get existing (old) state string
		String oldval = config.getEntry(activeState.key);

		// get new widths and attributes
		TableViewerAttribute[] attrs = new TableViewerAttribute[viewTable.getColumnCount()+1];
		Integer[] widths = new Integer[viewTable.getColumnCount()+1];
		int col = 0;
		int totalWidth = viewTable.getWidth();

		// start with concept column (col 0)
		attrs[0] = new TableViewerAttribute(TableViewerAttribute.CONCEPT);
		widths[0] = new Integer(0);

		// walk thru remaining columns -- building state string and updating attr/width arrays
    	Enumeration col_enum = viewTable.getColumnModel().getColumns();
    	while ( col_enum.hasMoreElements() ) {
    		TableColumn column = (TableColumn) col_enum.nextElement();
    		// Each saved width is a percentage of the full table width, offset by 100 so
    		// substring(1,3) yields two digits. Example: a 150px column in a 600px table gives
    		// 150*100/600+100 = 125, stored as "25". A column at 100% or wider would give "200" or
    		// more and store its last two digits instead.
    		String swidth = String.valueOf(column.getWidth()*100/totalWidth+100);
			newval += STATE_DELIM + 
					  sortModelToState( tableModel.getSortingStatus( viewTable.convertColumnIndexToModel(col++) ) ) + 
					  swidth.substring(1,3) + 
					  column.getHeaderValue();
			attrs[col] = new TableViewerAttribute( (String) column.getHeaderValue() );
			widths[col] = new Integer( column.getWidth() );
		}
		// Drops the leading delimiter. With no view columns newval is empty and substring(1)
		// throws.
		newval = newval.substring(1);

		// return false (state not updated) if states identical
		if ( newval.equals(oldval) ) {
			return false;
		}

		// update state object and configuration file
		activeState.attrs = attrs;
		activeState.widths = widths;
		config.updateEntry( activeState.key, newval );

		System.out.println( "TableViewer.state saved from " + src );
		return true;
	}

	// maps sorter status (1 ascending, -1 descending) to state string flag
	private String sortModelToState(int n) {
		if ( n == TableViewerSorter.ASCENDING ) { 
			return SORT_ASCENDING; 
		} else if ( n == TableViewerSorter.DESCENDING ) {
			return SORT_DESCENDING; 
		} else {
			return SORT_NONE; 
		}
	}

	// just for debugging
	private void dumpTableState(TableState state) {
		System.out.println("Table State:");
		System.out.println("  Key = '" + state.key + "'");
		TableViewerAttribute[] attrs = state.attrs;
		for ( int i = 0; i < attrs.length; i++ ) {
			System.out.println("  " + i + "='" + attrs[i].toString() + 
					(state.sortColumn==i?"' [" + state.sortValue + "]":"'") +
					" (." + state.widths[i].intValue() + ")" );
		}
	}

// -----------------------------------------------------------
// concept event processing
// -----------------------------------------------------------
    int processConceptEvent(final ConceptEvent evt) {
	// Events before a table is loaded change nothing and return 0.
	if (!isLoaded()) {
            return 0;
        }

		// modify event and table based on event type
        DTSConcept con = evt.getConcept();
           // Row count is taken before a new row may be added, so the new concept is not rechecked
           // below.
           int cnt = viewTable.getRowCount();
           int n = 0;
        
        // new concept (event type 1000)
        if ( evt.getEventType() == 1000 ) {
        
        // concept created -- if "New  Delete" buttons shown and concept belongs to active namespace, add a row for it
        if ( (options & NEW_DELETE_CONCEPTS) > 0 && 
			 director.getActiveFunction() == TableViewerDirectorPanel.LOAD &&
			 con.getNamespaceId() == director.getActiveNamespaceId() &&
			 !isRowPresent( QualifiedObject.getNameForObject(con) ) ) {
			// A created concept is added only when New/Delete is enabled, the active function is 1,
			// the namespace matches and its row is not there yet.
			addRow( con );
			n++;
		 }
		 }
		
		for ( int row = 0; row < cnt; row++ ) { 

			// match events concepts with model table concepts
			if ( evt.isConceptAffected( (DTSConcept) viewTable.getModel().getValueAt(row, 0) )) {
System.out.println("row " + row + " affected"); 
			
			// concept deleted (event type 1001)
			if ( evt.getEventType() == 1001 ) {
				// A deletion removes the row of the deleted concept and returns -1 at once; other
				// affected rows are left in place.
				if ( con.getId() == ((DTSConcept) viewTable.getModel().getValueAt(row, 0)).getId() ) {
					removeRow(row);
					return( -1 );
				}
			}

			// concept updated (event type 1002)
			if ( evt.getEventType() == 1002 ) {
				// just re-populate the atts for the row
				if ( con.getId() == ((DTSConcept) viewTable.getModel().getValueAt(row, 0)).getId() ) {
					((TableViewerSorter) viewTable.getModel()).updateRow(row,con);
				} else {
					((TableViewerSorter) viewTable.getModel()).updateRow( row );
				}
				n++;
			}

			}
		}
		// Returns the count of rows added or updated, -1 after a deletion, or 0 when nothing
		// changed.
		return(n);
	}
}
