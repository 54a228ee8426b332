package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.SearchQuery;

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
 * Singleton that reads, writes, deletes and lists concept collection files named "tql_<name>.tqc"
 * in the working directory, and notifies listeners when one is written or deleted.
 */
public class TQLConset {

    // _____________________________________________________________ //
    //                    private declarations

    private static final String TQCV1HEADER = "<!-- DTS Export Collection File Version 1 -->";
    /**
     * Only this header is accepted by readConset and written by writeConset; a file starting with
     * the version 1 header is rejected.
     */
    private static final String TQCV2HEADER = "<!-- TQL Concept Collection File Version 2 -->";

    private static final String COMMENT_START = "<!-- ";
    private static final String COMMENT_END = " -->";

    private static final String CONSET_PREFIX = "tql_";
    private static final String CONSET_EXT = "tqc";

    private static final String DATE_FORMAT = "dd MMM yyyy HH:mm:ss";

    private static final TQLConset INSTANCE = new TQLConset();

    private TQLConset() {
        super();
    }

    public static TQLConset getInstance() {
        return INSTANCE;
    }

    // _____________________________________________________________ //
    //                   public core methods

    /** Read a list of concept keys, namespaces, and snapshot dates from the named TQC file.
     * @param name ConSet name.
     * @param desc desired content of the returned concepts
     * @return Array of DTSConcepts.
     * @throws Exception if an I/O error occurs on the TQC file.
    */
    public DTSConcept[] readConset(String name, ConceptAttributeSetDescriptor desc) throws Exception {
        ConceptAttributeSetDescriptor casd = desc;

        String filename = getConsetFilename(name);
        if (casd == null) {
            /*
             * if no CASD then get the key fields only to build the set,
             * can get whatever fields later if necessary
             */
            casd = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
        }
        // Works on a copy because the snapshot date is set on it for each group below, which would
        // otherwise change the caller's descriptor or the shared NO_ATTRIBUTES constant.
        casd = (ConceptAttributeSetDescriptor) casd.clone();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
    
            String s = reader.readLine();
            // An empty file makes s null, so this throws a NullPointerException, which the catch
            // below reports as improper content.
            if (!s.equals(TQCV2HEADER)) {
                throw new Exception("Improper TQC file content.");
            }
            // Every line after the header that begins with the comment marker is skipped; the
            // first line that does not is taken as the concept count, and reaching end of file
            // here ends in a NullPointerException.
            while ( (s = reader.readLine()).startsWith(COMMENT_START)) {
                // skip all comment lines up to the concept count
            }
    
            // Each concept then takes three lines: code, namespace id and snapshot time in epoch
            // milliseconds, in the same order writeConset writes them.
            int n = Integer.parseInt(s);
    
            DTSConcept[] cons = new DTSConcept[n];
            String[] codes = new String[n];
            int[] nsids = new int[n];
    
            /*
             * read all of the information into parallel arrays so we can batch
             * all the DTS API calls and hit the server less. Also sort out
             * concepts by snapshot date.
             */
            int start = 0;
            Date ssdate = null;
            // Consecutive entries with the same snapshot date are fetched in one call; a date
            // change flushes the range [start, i). For example, dates A,A,B,A give three fetches:
            // [0,2), [2,3) and [3,4).
            for (int i = 0; i < n; i++) {
                codes[i] = reader.readLine();
                nsids[i] = Integer.parseInt(reader.readLine());
                Date date = new Date(Long.parseLong(reader.readLine()));
                if (ssdate == null) {
                    ssdate = date;
                    start = i;
                } else if (!date.equals(ssdate)) {
                    casd.setSnapshotDate(ssdate);
                    fillConceptsWithAttributes(cons, start, i, codes, nsids, casd);
                    ssdate = date;
                    start = i;
                }
            }
            // get last set...or maybe just all
            casd.setSnapshotDate(ssdate);
            fillConceptsWithAttributes(cons, start, n, codes, nsids, casd);
    
            reader.close();
            reader = null;

            return cons;
            
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a short file or a number that does not parse, comes out as
            // this one message; the original exception is only printed.
            throw new Exception("Improper TQC file content.");
        } finally {
            if (reader != null)
                reader.close();
        }

    }

    /**
     * Largest number of codes sent to the server in one findConceptsByCode call; a value below 2
     * switches to one lookup per concept.
     */
    private int BATCH_SIZE = 500;

    /**
     * Retrieve attributes for an array of concept objects matching given <code>start/end index</code>.
     * 
     * @param cons Target array of <code>DTSConcept</code> objects (contain only keys on input).
     * @param start Start index.
     * @param end End index.
     * @param codes An array of <code>Concept.code</code>s.
     * @param nsids An array of <code>Concept.namespaceId</code>s
     * @param casd Requested set of concept attributes.
     */
    private void fillConceptsWithAttributes(DTSConcept[] cons, int start, int end, String[] codes, int[] nsids, ConceptAttributeSetDescriptor casd) {
        // Fills cons[start..end) in place. A DTSException is printed and not rethrown, so on
        // failure the affected entries stay null and the caller gets no error.
        SearchQuery searchQuery = DTSAppManager.getQuery().getSearchQuery();
        int total = end - start;

        try {
            if (BATCH_SIZE < 2) {
                for (int i = 0; i < total; i++) {
                    cons[start+i] = searchQuery.findConceptByCode(codes[start+i], nsids[start+i], casd);
                }

            } else {
                DTSConcept[] temp = new DTSConcept[BATCH_SIZE];
                for (int startIdx = 0; startIdx < total; startIdx += BATCH_SIZE) {
                    // The last batch can be shorter; for example, 1200 concepts give batches of
                    // 500, 500 and 200.
                    int size = Math.min(total-startIdx, BATCH_SIZE);
                    String[] batchCodes = new String[size];
                    int[] batchNsids = new int[size];
                    for(int i=0; i<size; i++ ){
                        batchCodes[i] = codes[start+startIdx+i];
                        batchNsids[i] = nsids[start+startIdx+i];
                    }
                    // Results are copied back by position, which relies on the server returning
                    // them in the same order as the requested codes.
                    temp = searchQuery.findConceptsByCode(batchCodes,batchNsids, casd);
                    for (int i = 0; i < size; i++) {
                        cons[start+startIdx+i] = temp[i];
                    }
                }
            }
        } catch (DTSException e) {
            e.printStackTrace();
        }
    }

    /** Write list of concepts to the named TQC file.
     * Input <code>DTSConcept</code>s must already have valid <code>Namespace</code> and <code>code</code> fields.
     * @param name Name for the new ConSet.
     * @param objs Array of DTSConcepts.
     * @throws Exception if an I/O error occurs writing TQC file content.
     */
    public void writeConset(String name, DTSObject[] objs) throws Exception {
        PrintWriter outWriter = null;

        String filename = getConsetFilename(name);

        try {
            outWriter = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
            outWriter.println(TQCV2HEADER);
                // Comment lines come before the count, so readConset skips them when it reads the
                // file back.
                outWriter.println(COMMENT_START + "Created by '"+ DTSAppManager.getUser() + "' on "
                     + TQLUtils.getDateString(new Date(), DATE_FORMAT) + COMMENT_END);
            outWriter.println(objs.length);
            for (int i = 0; i < objs.length; i++) {
                // Every element must be a DTSConcept, or this cast throws; a partly written file
                // is then left on disk.
                DTSConcept con = (DTSConcept) objs[i];
                outWriter.println(con.getCode());
                outWriter.println(con.getNamespaceId());
                // The snapshot time is stored in epoch milliseconds, which readConset turns back
                // into a Date.
                outWriter.println(TQLUtils.getVersionDate(con).getTime());
            }
            outWriter.close();
            outWriter = null;

            // Listeners receive the ConSet name as the property name on write.
            firePropertyChange(name, null);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (outWriter != null)
                outWriter.close();
        }

    }

    public boolean deleteConset(String name) {
        String filename = getConsetFilename(name);
        File file = new File(filename);
        boolean b = file.delete();
        // On delete the property name is the full file name, not the ConSet name as on write.
        if (b)
            firePropertyChange(filename, null);
        return b;
    }

    public boolean consetExists(String name) {
        File file = new File(getConsetFilename(name));
        return file.exists();
    }

    /** Return list of available ConSet TQC file names.
     * @return Array of filenames.
     */
    public String[] getConsetNames() {
        // Resolves the current working directory, the same place that the relative file names from
        // getConsetFilename point to.
        File file = new File("foo").getAbsoluteFile().getParentFile();
        String[] names = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // only take our own files
                if (name.startsWith(CONSET_PREFIX))
                    if (getFileExtension(name).equals(CONSET_EXT))
                        return true;
                return false;
            }
        });
        // make sure we never return null so users don't get NPE
        if (names == null)names = new String[0];
        // chop off the prefix and file extension
        for (int i = 0; i < names.length; i++) {
            // Removes "tql_" and ".tqc"; for example, "tql_heart.tqc" becomes "heart". The
            // extension check is not case sensitive, but its length is fixed, so this removal
            // still works.
            names[i] = names[i].substring(CONSET_PREFIX.length(), names[i].length()
                    - CONSET_EXT.length() - 1);
        }
        // put in alphabetical order
        Arrays.sort(names, 0, names.length, new Comparator<String>()
        {
            @Override
            public int compare(String first, String second) {
                return first.compareToIgnoreCase(second);
            }
        });
        return names;
    }

    // _____________________________________________________________ //
    //                   TQC utility methods

    private static String getConsetFilename(String name) {
        // The name is used without any checks, so path separators in it change the location of the
        // file.
        return CONSET_PREFIX + name + "." + CONSET_EXT;
    }

    private String getFileExtension(String filen) {
        int i = filen.lastIndexOf('.');
        // Files whose only dot is at the start or at the very end have no extension.
        if (i > 0 && i < filen.length() - 1) {
            return filen.substring(i + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Gives an empty array instead of throwing when the file is missing or cannot be read.
     */
    public static DTSConcept[] getConsetConcepts(String name) {
        try {
            return getInstance().readConset(name, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DTSConcept[0];
    }
    
    public static HashSet<DTSConcept> getConsetSet(String name) {
        try {
            DTSConcept[] cons = getInstance().readConset(name, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
            List<DTSConcept> list = Arrays.asList(cons);
            return new HashSet<DTSConcept>(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashSet<DTSConcept>();
    }

    // _____________________________________________________________ //
    //               PropertyChangeListener handling

    final Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

    public void addPropertyChangeListener(PropertyChangeListener al) {
        listeners.addElement(al);
    }

    public void removePropertyChangeListener(PropertyChangeListener al) {
        listeners.removeElement(al);
    }

    /**
     * Listeners are called on the calling thread, in the order they were added.
     */
    protected void firePropertyChange(String property, Object obj) {
        PropertyChangeEvent pce = new PropertyChangeEvent(this, property, null, obj);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).propertyChange(pce);
        }
    }

}
