package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * Table director implementation for retrieving Subset content.
 */
class TableViewerSubsetPanel extends TableViewerDirectorPanel implements TableViewerTableDirector
{
	static final ConceptAttributeSetDescriptor allCASD = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
	static final int MAX_SUBSET_SIZE = 500;
	/**
	 * -1 means no subset is loaded. loadTable sets it to -1 before loading and stores the id only
	 * after the table has been filled.
	 */
	private int subsetId;
	
	TableViewerSubsetPanel( DTSEditorModuleMgr mgr, TableViewerTablePanel parent)
	{
		super( mgr, parent, LOAD);
	}
	
	
	
	/**
	 *  Returns the currently active Subset's namespace ID
	 *
	 *@return    active Subset namespace
	 */
	public int getActiveNamespaceId() 
	{
		try 
		{
			// With no loaded subset, no namespace is looked up. -1 is also returned when the
			// subset has no namespaces or the query throws.
			if ( subsetId < 0) return -1;

			// We assume that a Subset is associated with only one namespace,
			// and set the namespace ID to the Subset's first associated namespace.
			int namespaceIds[] = DTSAppManager.getQuery().getSubsetQuery().fetchNamespaces( subsetId);
			// Only the first namespace counts. Any further namespaces of the subset are ignored.
			return( namespaceIds.length > 0 ? namespaceIds[0] : -1);
		} 
        catch ( Exception ex) 
        {
			Category.getInstance( "tableviewer").error(ex);
			ex.printStackTrace();

			return -1;
		}
	}



	/**
	 *  Returns a label describing this director
	 *
	 *@return    director label
	 */
	public String getDirectorLabel() 
	{
		return "Subset";
	}


	
	/**
	 *  Returns the available Subset names
	 *
	 *@return    Subset names
	 */
	protected String[] getDirectorNames() 
	{
		Subset subsets[] = getSubsets();
		String names[] = new String[ subsets.length];
		for ( int n = 0; n < subsets.length; ++n) names[n] = subsets[n].getName();

		Arrays.sort( names, 0, names.length, new Comparator <String>() 
			{
				public int compare (String n1, String n2)
				{
					return n1.compareToIgnoreCase (n2);
				}
			});

		return names;
	}



	/**
	 *  Returns all Subsets in the database
	 *
	 *@return    Subsets
	 */
	private Subset[] getSubsets() 
	{
		try 
		{
			return DTSAppManager.getQuery().getSubsetQuery().findAll( 
				SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);
		} 
        catch ( Exception ex) 
        {
			Category.getInstance( "tableviewer").error(ex);
			ex.printStackTrace();
		}
		return new Subset[ 0];
	}



	/**
	 *  Returns id for a Subset
	 *
	 *@param  name  Subset name
	 *@return       Subset id
	 */
	private int getSubsetId ( String name) 
	{
		try 
		{
			Subset subset = DTSAppManager.getQuery().getSubsetQuery().fetch( name);
			// -2 covers both an unknown name and a failed query. loadTable rejects any negative
			// id.
			return( subset == null ? -2 : subset.getId());
		} 
        catch ( Exception ex) 
        {
			Category.getInstance( "tableviewer").error(ex);
			ex.printStackTrace();

			return -2;
		}
	}



	/**
	 *  Returns a Subset by id
	 *
	 *@param  id  subset id
	 *@return     Subset
	 */
	private Subset getSubsetById( int id) 
	{
		try 
		{
			return DTSAppManager.getQuery().getSubsetQuery().fetch( id);
		} 
        catch ( Exception ex) 
        {
			Category.getInstance( "tableviewer").error(ex);
			ex.printStackTrace();
		}
		// The result is null whenever the fetch throws.
		return null;
	}



	/**
	 *  Returns a table key
	 *
	 *@param  name  Subset name
	 *@return       key
	 */
	private String getKey ( String name) 
	{
		// A name is wrapped in braces to form its table key, so "Core" becomes "{Core}".
		return "{" + name + "}";
	}

	
	
	/**
	 *  Loads the table with a set of Subset concepts.
	 *
	 *@param  name      Subset name
	 *@param  function  Subset function
	 *@return           true if successful
	 */
	protected boolean loadTable ( String name, int function)
	{
		boolean done = false;
		// Clearing the id first means a failed or refused load leaves no active subset.
		subsetId = -1;

		setCursor( busyCursor);

		try 
		{
			// Retrieve the Subset concept set
			System.out.println("TableViewer.getting concepts for Subset '" + name + "'");
            int sid = getSubsetId( name);
            if (sid < 0)
            {
				throw new Exception ("Invalid Subset name '" + name + "'.");
            }

            Subset subset = queryMgr.getSubsetQuery().fetch( sid);
            int size = queryMgr.getSubsetQuery().fetchConceptCount( subset);
            System.out.println( name + " size=" + size + " (" + subset.getConceptCount() + ")"); 

			// Make sure Subset is not too large to load
			if ( size <= MAX_SUBSET_SIZE) 
			{
				// Load all concept attributes
                DTSConcept concepts[] = queryMgr.getSubsetQuery().fetchConcepts( sid);
                // Each concept is replaced in place by a fetch carrying all attributes. This costs
                // one query per concept.
                for ( int n = 0; n < concepts.length; ++n)
                {
                	concepts[n] = queryMgr.getSearchQuery().findConceptById( 
                		concepts[n].getId(), concepts[n].getNamespaceId(), allCASD);
                }

                System.out.println("TableViewer.found " + concepts.length + " concepts");
				tablePanel.loadTableViewer( this, getKey(name), concepts, 0);
				// This runs only after loadTableViewer returns, so an exception leaves the id at
				// -1.
				subsetId = sid;
				done = true;
			} 
            else
            { 
				JOptionPane.showMessageDialog( null,
					"Subset size of " + size + " exceeds Viewer maximum.", 
					"Table Viewer Error", JOptionPane.ERROR_MESSAGE);
            }
		} 
        catch ( Exception ex) 
        {
			Category.getInstance( "tableviewer").error(ex);
			System.out.println("Error loading concepts!");
			ex.printStackTrace();
			moduleMgr.showErrorMessage("Error retrieving Subset concepts.");
		}

		// Exceptions are caught above, so the cursor is restored on every path.
		setCursor( defCursor);
		return( done);
	}

	/**
	 * Process subset update
	 */

	void processSubsetEvent( SubsetEvent subsetEvent)
	{
		System.out.println("subset action:" + subsetEvent + "=" + subsetEvent.getAction());

		// Subset created
		if ( subsetEvent.getAction() == 1)
		{
			System.out.println("subset add:" + getSubsetById( subsetEvent.getSubsetId()).getName());
			loadKeyCombo( "", "");
		}

		// Subset deleted
		if ( subsetEvent.getAction() == 3)
		{
		    // The active name is kept only when the deleted subset is the loaded one.
		    String name = subsetEvent.getSubsetId() == subsetId ? getActiveName() : "";
			loadKeyCombo( name, "");
		}

		// Subset modified
		if ( subsetEvent.getAction() == 2)
		{
			String name = getSubsetById( subsetEvent.getSubsetId()).getName();
			System.out.println("subset modify:" + name);
			// Modified subsets are matched to the active one by name, not id.
			if ( name.equals( getActiveName()))
			{
                JOptionPane.showMessageDialog(null, "Subset '" + getActiveName() + "' has been modified. Press Load to refresh subset data.", "Subset Update", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * These row callbacks do nothing for subset tables.
	 */
	public void addRows( Object rowArray) {}
	public void newConcept() {}
	public void removeRows( int rows[]) {}
	public void deleteConcepts( int rows[]) {}
	public void clear() {}
}
