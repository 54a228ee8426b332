package com.eltelor.modules.dts.editor.tableviewer;

/**
 * Callback interface for directors managing the loading of table content.
 */

interface TableViewerTableDirector
{
	/**
	 * Returns the currently active namespace identifier.
	 */
	
	public int getActiveNamespaceId();
	
	
	/**
	 * Returns a director label.
	 */
	
	public String getDirectorLabel();



	/**
	 * Returns the currently active function.
	 */

    public int getActiveFunction();
    
    
    
    /**
     * Returns the currently active name, the name currently loaded into the table.
     */
    
    public String getActiveName();
	
	
	
	/**
	 * Callback for removing concepts from the database.
	 */

	public void deleteConcepts (int rows[]);



	/**
	 * Callback for adding a new concept to the table.
	 */
	
	public void newConcept();
	

	/**
	 * Row-management callbacks. A director that allows no row edits may leave these empty, as the
	 * subset director does.
	 */
	public void removeRows( int rows[]);
	public void addRows( Object rowArray);
	public void clear();
}
