package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Management class for stored list of TQL query results.
 */

public class TQLTermset {
	private static final String TQTV2HEADER = "<!-- TQL Term Collection File Version 2 -->";
	private static final String COMMENT_START	= "<!-- ";
	private static final String COMMENT_END		= " -->";
	private static final String TERMSET_PREFIX 	= "tql_";
	private static final String TERMSET_EXT 	= "tqt";
	private static final String DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
	private static final TQLTermset INSTANCE = new TQLTermset();

	private TQLTermset() {}

	public static TQLTermset getInstance() {
		return INSTANCE;
	} //getInstance()

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	/**
	 * Return the stored term collection's list of Term objects.
	 * @param termsetName name of stored query results.
	 * @param attr optional attributes to return with Term object specification, or null.
	 * @throws Exception
	 */
	public Term[] readTermset(String termsetName, TermAttributeSetDescriptor attr) throws Exception {
	    TermAttributeSetDescriptor desc=attr;
	    String code, fileName = getTermsetFilename(termsetName);

	    if(desc == null)
	    	desc = TermAttributeSetDescriptor.NO_ATTRIBUTES;
		// The clone keeps the snapshot date changes below out of the caller's descriptor and out
		// of the shared NO_ATTRIBUTES.
		desc = (TermAttributeSetDescriptor)desc.clone();
		TermSearchQuery tsq = DTSAppManager.getQuery().getTermSearchQuery();
		BufferedReader bf = null;
		try {
		    bf = new BufferedReader(new FileReader(fileName));
		    code = bf.readLine();
		    if(!code.equals(TQTV2HEADER)) throw new Exception("Improper TQT file content.");
		    /** skip comments */
		    do {
		    	code = bf.readLine();
		    } while(code.startsWith(COMMENT_START));
		    // Comment lines, of which the writer adds one, come after the header and before the
		    // term count.
		    int n = Integer.parseInt(code);
		    Term termArr[] = new Term[n];
		    Date d;
		    // Each term uses three lines: code, namespace id, then the version date in epoch
		    // milliseconds.
		    for(int i=0;i<n;i++) {
		    	code = bf.readLine();
		    	int nsId = Integer.parseInt(bf.readLine());
		    	d = new Date(Long.parseLong(bf.readLine()));
		    	// The one cloned descriptor is reused, and its snapshot date is reset for each
		    	// term before the lookup.
		    	desc.setSnapshotDate(d);
		    	termArr[i] = tsq.findTermByCode(code, nsId, desc);
		    }
		    bf.close();
		    bf = null;
		    return termArr;
		} catch(Exception e) {e.printStackTrace(); throw new Exception("Improper TQT file content.");}
		finally {
			if(bf != null) bf.close();
		}
	} //readTermset(String,TermAttributeSetDescriptor)

	/**
	 * Store the given list of terms in the termset.
	 * @param termsetName name to store query results in.
	 * @param terms objects to store.
	 * @throws Exception
	 */
	public void writeTermset(String termsetName, DTSObject terms[])
			throws Exception {
		String fileName = getTermsetFilename(termsetName);
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
			out.println(TQTV2HEADER);
			out.println(COMMENT_START+"Created by '" + DTSAppManager.getUser()
					+ "' on " + TQLUtils.getDateString(new Date(), DATE_FORMAT)+COMMENT_END);
			out.println(terms.length);
			for (int i = 0; i < terms.length; i++) {
				// Each element must be a Term, or the cast fails and the file is left part
				// written.
				Term term =	(Term) terms[i];
				out.println(term.getCode());
				out.println(term.getNamespaceId());
				out.println(TQLUtils.getVersionDate(term).getTime());
			}
			out.close();
			out = null;
			// Listeners hear of the change only after the writer is closed, so they can read the
			// finished file.
			firePropertyChange(termsetName, null);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(out != null) out.close();
		}
	} //writeTermset(String,DTSObject[])

	/**
	 * Delete the term collection.
	 * @param termsetName file containing query results to delete.
	 */
	public boolean deleteTermset(String termsetName) {
		String fileName = getTermsetFilename(termsetName);
		File f = new File(fileName);
		boolean deleted = f.delete();
		if (deleted)
			firePropertyChange(fileName, null);
		return deleted;
	} //deleteTermset(String)

	/**
	 * Test whether a termset exists for the given name.
	 * @param termsetName name of query results to test for.
	 */
	public boolean termsetExists(String termsetName) {
		File f = new File(getTermsetFilename(termsetName));
		return f.exists();
	} //termsetExists(String)

	/**
	 * @return sorted names of all termsets in the working directory.
	 */
	public String[] getTermsetNames() {
	    // The parent of a relative file is the working directory, the same place the relative
	    // termset file names resolve to.
	    File dir = new File("foo").getAbsoluteFile().getParentFile();
	    String [] names = dir.list(
		new FilenameFilter() {
		    public boolean accept(File f, String s) {
			if(s.startsWith(TERMSET_PREFIX)) {
			    if(getFileExtension(s).equals(TERMSET_EXT)) {
				return true;
			}
			}
			return false;
		    }
		});
	    if (names == null) names = new String[0];
	    for (int i = 0; i < names.length; i++) {
		// Removes the prefix and the dot plus extension, so "tql_ab.tqt" becomes "ab".
		names[i] = names[i].substring(TERMSET_PREFIX.length(),names[i].length()-TERMSET_EXT.length()-1);
	    }
	    Arrays.sort(names,0,names.length,
		new Comparator<String>() {
		    public int compare(String sa, String sb) {
			return sa.compareToIgnoreCase(sb);
		    }
		});
	    return names;
	} //getTermsetNames()

	/**
	 * Create termset file name.
	 * @param termsetName the termset name
	 * @return the termset file name
	 */
	private static String getTermsetFilename(String termsetName)
	{
	    return TERMSET_PREFIX+termsetName+"."+TERMSET_EXT;
	} //getTermsetFilename(String)

	/**
	 * Get file extension. Return "" if not found.
	 * @param fileN file name to get extension from.
	 * @return extension file extension
	 */
	private String getFileExtension(String fileN)
	{
	    String extension = "";
	    int i = fileN.lastIndexOf('.');

	    // A dot at position 0 or at the end is not taken as an extension, so ".tqt" and "x." both
	    // give "".
	    if (i > 0 && i < fileN.length() - 1)
	    {
		extension = fileN.substring(i + 1).toLowerCase();
	    }
	    return extension;
	} //getFileExtension(String)

	/**
	 * Get an array of the terms in the given termset. Return an empty array
	 * if it cannot be read.
	 *
	 * @param termsetName
	 * @return array of terms.
	 */
	static public Term[] getTermsetTerms(String termsetName) {
	    try {
		return getInstance().readTermset(termsetName, TermAttributeSetDescriptor.NO_ATTRIBUTES);
	    } catch(Exception e) {
		e.printStackTrace();
		return new Term[0];
	    }
	} //getTermsetTerms(String)

	/**
	 * Get a set of the terms in the given termset. Return an empty set
	 * if it cannot be read.
	 *
	 * @param termsetName
	 * @return set of terms.
	 */
	static public HashSet<Term> getTermsetSet(String termsetName) {
	    try {
			Term[] terms = getInstance().readTermset(termsetName, TermAttributeSetDescriptor.NO_ATTRIBUTES);
			List<Term> list = Arrays.asList(terms);
			return new HashSet<Term>(list);
	    } catch(Exception e) {
			e.printStackTrace();
			return new HashSet<Term>();
	    }
	} //getTermsetSet(String)

	//--------------------------------------------------------------------------
	// PROPERTY LISTENER
	//--------------------------------------------------------------------------

	final Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	// PROPERTY SUPPORT METHODS
	public void addPropertyChangeListener(PropertyChangeListener al) {
		listeners.addElement(al);
	}

	public void removePropertyChangeListener(PropertyChangeListener al) {
		listeners.removeElement(al);
	}

	protected void firePropertyChange(String property, Object obj) {
		PropertyChangeEvent pce = new PropertyChangeEvent(this, property, null,
				obj);
		// Listeners are called in the order they were added, on the thread that made the change.
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener taskListener = listeners
					.elementAt(i);
			taskListener.propertyChange(pce);
		}
	} //firePropertyChange(String,Object)

} //TQLTermset
