package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardFileIO;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;
import com.eltelor.modules.dts.editor.importwizard.QualifiedObject;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportFieldQualifier;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;
import com.eltelor.modules.dts.editor.importwizard.panels.ModifierEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.AbstractEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.ParameterFilters;
import com.eltelor.modules.dts.editor.importwizard.panels.ParameterValidators;
import com.eltelor.modules.dts.editor.importwizard.panels.PrimitiveEditPanel;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Holds the state of a single import run, which is reset or rebuilt by process, so one instance
 * should run one import at a time. It is a Thread so that a caller can start it in the background
 * and follow its progress through action listeners.
 */
public class DTSImport
    extends Thread
    implements Runnable {

    /**
     * Property values longer than this are cut to MAX_PROP_LENGTH - 1 characters, the last three
     * of which are "...".
     */
    public final static int MAX_PROP_LENGTH = 4000;
    /**
     * Prefix of the time-stamp line that logInit writes at the head of each execution log.
     */
    public final static String LOG_PREFIX = "DTSImport";

    /**
     * Encode names that getConceptFromValue checks first: a key encoded by "Concept Code" or
     * "Concept Id" is found by code or by numeric id, and any other encode name is taken as a
     * property type to search on.
     */
    public final static String CONCEPT_CODE_NAME = "Concept Code";
    public final static String CONCEPT_ID_NAME = "Concept Id";
    /**
     * The term counterparts of the concept encode names, checked the same way by getTermFromValue.
     */
    public final static String TERM_CODE_NAME = "Term Code";
    public final static String TERM_ID_NAME = "Term Id";

    /**
     * Message codes passed to log. Each one becomes the id of the ActionEvent sent to listeners,
     * and decode turns it into the bracketed label; WARNING, ERROR and FATAL_ERROR also raise the
     * counters.
     */
    public final static int PROGRESS = 1;
    public final static int STATUS = 2;
    public final static int COMPLETED = 3;
    public final static int INTERRUPTED = 4;
    public final static int WARNING = 5;
    public final static int ERROR = 6;
    public final static int FATAL_ERROR = 7;
    public final static int NAMESPACE_ADDED = 8;
    public final static int SUBSET_ADDED = 9;
    public final static int SUBSET_UPDATED = 10;

    /**
     * Argument names that main reads from the map built from the command line and shows in its
     * usage text.
     */
    private final static String USER_NAME = "user";
    private final static String PSW_NAME = "psw";
    private final static String HOST_NAME = "host";
    private final static String PORT_NAME = "port";
    private final static String INSTANCE_NAME = "instance";
    private final static String INFILE_NAME = "infile";
    private final static String SPECFILE_NAME = "specfile";
    private final static String NAMESPACE_NAME = "space";
    private final static String OPTIONS_NAME = "options";
    private final static String LOG_FILE = "log";
    /**
     * NONE means no action has been chosen yet. ADD is set only by an add modifier on the key
     * value and never from the text of an Action column.
     */
    private enum Action {NONE, CREATE, REPLACE, UPDATE, DELETE, ADD}
    /**
     * Default texts for the Action column. Their order must match the comparisons in
     * processNamespaceLine: indexes 0 to 3 map to CREATE, REPLACE, UPDATE and DELETE.
     */
    private final static String[] ACTION_VALUES = {Action.CREATE.toString(),
                                                   Action.REPLACE.toString(),
                                                   Action.UPDATE.toString(),
                                                   Action.DELETE.toString()};
    /**
     * Default texts for the Status column, compared in order: index 0 is ACTIVE, 1 is INACTIVE and
     * 2 is DELETED.
     */
    private final static String[] STATUS_VALUES = {ItemStatus.ACTIVE.toString(),
                                                   ItemStatus.INACTIVE.toString(),
                                                   ItemStatus.DELETED.toString()};
    private final static boolean debug = false;
    /**
     * Tab is used when the D option is absent or empty.
     */
    private static final String defValueDelim = "\t";
    /**
     * A status line is logged after each block of 1000 input rows.
     */
    private final static int REPORT_SIZE = 1000;
    /**
     * Tells the import session how to apply one attribute value. getAttributeMode picks it from
     * the value's update, create and pdelete flags, and SET is used when none of them is set.
     */
    enum Mode {SET, CREATE, UPDATE, PDELETE}

    /**
     * Attribute descriptors that compileFields fills with the synonym, property, association and
     * role types to fetch along with a key. They are static, so each compile replaces them for
     * every instance.
     */
    private static ConceptAttributeSetDescriptor casd = null;
    private static TermAttributeSetDescriptor tasd = null;

    PrintWriter outWriter = null;
    PrintWriter logWriter = null;
    /**
     * Filled once in the constructor from the server. Namespaces are keyed both by name and by
     * their id written as a decimal string.
     */
    private Hashtable<String,Subset> subsetNameHash;
    private Hashtable<String,Namespace> spaceNameHash;
    private Hashtable<String,Namespace> spaceIdHash;
    /**
     * Used only for subset imports. Key concepts are grouped under namespace id * 10 + modifier
     * index, and the TreeMap hands them to buildSubset in ascending key order.
     */
    private TreeMap<Integer,ArrayList<DTSConcept>> contentMap;
    /**
     * Caches the validator for each validated item. A null result is cached too, so each item is
     * looked up on the server once per instance.
     */
    private HashMap<ValidatedItem,Validator> validatorMap;
    /**
     * Every input row is padded to this many columns: one more than the highest column index used
     * by any compiled field.
     */
    private int maxFields;
    /**
     * The target namespace id for a namespace import, or the subset id for a subset import.
     */
    private int id;
    /**
     * Counts every row read, header and empty lines included; messages use records + 1 as the
     * one-based row number.
     */
    private int records;
    /**
     * With execute true the import writes changes; with it false the import only validates. abort
     * is set by abort() or by a FATAL_ERROR log, and the row loop checks it before each row.
     */
    private boolean execute, abort;
    /**
     * Values of the row being processed, read by ValueObj by column index.
     */
    private String[] input;
    /**
     * For each column, the last non-empty value seen in an earlier row. ValueObj uses it for
     * fields whose value has the blank flag.
     */
    private String[] prev;
    /**
     * Compiled fields in specification order. Index 0 is always the key field, which compileFields
     * enforces.
     */
    private ImpObject[] objects;
    /**
     * Index of the ACTION field in objects, or -1 when there is none. Since index 0 is always the
     * key, callers test for > 0.
     */
    private int actionField;
    private int modifierField;
    private int filterField;
    /**
     * Texts that column values are matched against, ignoring case. Each comes from the
     * specification's action text or from the defaults, through getActionValues.
     */
    private String[] actionText;
    private String[] statusText;
    private String[] modifierText;
    private String[] primitiveText;
    private String[] preferredText;
    /**
     * Single-letter uppercase option keys, parsed from optString by makeOptionProperties.
     */
    private Properties options;
    private String optString;
    /**
     * Set by logInit. log prints the time elapsed since then with every message.
     */
    private long starttime;
    private String importfile;
    private String specfile;
    private String logfile;
    private int warnings;
    private int errors;
    /**
     * True when the specification targets a namespace, false when it builds a subset.
     */
    boolean nsImport;

    /**
     * Property types already found by name for encoded concept-key lookups, so that the server is
     * not asked again for the same name.
     */
    private HashMap<String,DTSPropertyType> cptypeMap = new HashMap<String,DTSPropertyType>();
    private ConceptAttributeSetDescriptor NO_CASD = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
    /**
     * Search options shared by every concept property lookup. getConceptFromValue sets their
     * namespace and descriptor before each search.
     */
    private DTSSearchOptions sopts = new DTSSearchOptions(Integer.MAX_VALUE, 0, NO_CASD);
    /**
     * Property types already found by name for encoded term-key lookups.
     */
    private HashMap<String,DTSPropertyType> tptypeMap = new HashMap<String,DTSPropertyType>();
    private TermAttributeSetDescriptor NO_TASD = TermAttributeSetDescriptor.NO_ATTRIBUTES;
    /**
     * Search options shared by every term property lookup. getTermFromValue sets their namespace
     * and descriptor before each search.
     */
    private TermSearchOptions topts = new TermSearchOptions(Integer.MAX_VALUE, 0, NO_TASD);

    /**
     * Only one input source is active at a time: inReader for .txt files, or wb, sheet and
     * rowIterator for spreadsheets. readInputRecord chooses between them by whether inReader is
     * null.
     */
    private BufferedReader inReader;
    private Workbook wb;
    private Sheet sheet;
    /**
     * Created lazily by getCellValue and then reused for every cell.
     */
    private DataFormatter formatter;
    private Iterator<Row> rowIterator;

    /**
     * log uses this to add the free memory to each log-file line.
     */
    Runtime runner;
    /**
     * Called synchronously from log, on the thread that is running the import.
     */
    private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

    //-----------------------------------------------------------------------------------
    //
    public DTSImport(String importfile, String specfile, String opts) {
        // An empty log name makes logInit choose a default file name with the current date when
        // executing.
        this(importfile, specfile, opts, "");
    }
    //-----------------------------------------------------------------------------------
    //
    public DTSImport(String importfile, String specfile, String opts, String logfile) {
        // Parses the options and caches the server's subsets and namespaces. No file is opened
        // until a run starts.
        super();
        this.specfile = specfile;
        this.importfile = importfile;
        this.logfile = logfile;
        this.optString = opts;
        // Parsed once here, because process reads the options again on every run.
        options = makeOptionProperties(opts);

        // Cache names of Subsets locally
        Subset[] subsets = ImportWizardUtils.getSubsets();
        // A later subset with the same name overwrites an earlier one in this map.
        subsetNameHash = new Hashtable<String,Subset>();
        for (int i = 0; i < subsets.length; i++) {
            subsetNameHash.put(subsets[i].getName(), subsets[i]);
        }

        // Cache names and ids of Namespaces locally
        Namespace[] spaces = ImportWizardUtils.getNamespaces();
        spaceNameHash = new Hashtable<String,Namespace>();
        for (int i = 0; i < spaces.length; i++) {
            spaceNameHash.put(spaces[i].getName(), spaces[i]);
        }
        // The id is keyed as a string, so getSpaceName and getBaseSpaceName look it up with id +
        // "".
        spaceIdHash = new Hashtable<String,Namespace>();
        for (int i = 0; i < spaces.length; i++) {
            spaceIdHash.put(spaces[i].getId() + "", spaces[i]);
        }

        // Starts empty; validateValue fills it as values are checked.
        validatorMap = new HashMap<ValidatedItem,Validator>();
    }
    //-----------------------------------------------------------------------------------
    //
    public void abort() {
        System.out.println("ImportWizard.import aborted");
        // The import stops only before its next row, so the row being processed is finished first.
        abort = true;
    }
    //-----------------------------------------------------------------------------------
    //
    public void run() {
        // Thread entry point. It uses whatever setExecute stored, so call setExecute before
        // start().
        run(execute);
    }
    //-----------------------------------------------------------------------------------
    //
    public void run(boolean exe) {
        // Clears any earlier abort and then runs the whole import on the calling thread.
        abort = false;
        this.execute = exe;
        process();
    }
    //-----------------------------------------------------------------------------------
    //
    public void setExecute(boolean exe) {
        // Must be set before start(), because run() reads this field.
        execute = exe;
    }
    //-----------------------------------------------------------------------------------
    //
    public int getRecordCount() {
        // After a text or spreadsheet run, this is the number of rows read, including a header.
        // After an XML run it is the count returned by the XML importer.
        return this.records;
    }
    //-----------------------------------------------------------------------------------
    //
    public int getWarningCount() {
        return warnings;
    }
    //-----------------------------------------------------------------------------------
    //
    public int getErrorCount() {
        return errors;
    }

    //-----------------------------------------------------------------------------------
    //
    private void process() {
        // Only a subset import sets this. buildSubset needs it after the row loop.
        Subset subset = null;
        try {

            // logInit resets the counters and, when executing, opens the log before the first
            // message, so that even early failures reach the file.
            logInit(logfile);

            String encoding = options.getProperty("E");
            // "8859_1" is Java's alias for ISO-8859-1. The encoding matters only for .txt input,
            // since spreadsheets are read by the workbook library.
            if (encoding == null) encoding = "8859_1";
            log("Encoding is '" + encoding + "'", PROGRESS);

            // Both the XML path and the row path need the import file, so this check comes before
            // the branch.
            if (!fileExists(importfile)) throw new DTSImportException("Import file '" + importfile + "' does not exist.");

            // An .xml extension or the L option sends the whole file to DTSImportXML. The
            // specification-file check and the row loop below are then skipped.
            if (ImportWizardUtils.getFileExtension(importfile).equals("xml") || options.getProperty("L") != null) {
                log("Starting XML "+(execute ? "load" : "validation")+
                                   " from '"+importfile+"' with options '"+optString+"'.", PROGRESS);

                log("Starting XML "+(execute ? "load" : "validation")+" ...", STATUS);
                DTSImportXML importer = new DTSImportXML(this, importfile, specfile, options, execute);
                // The XML importer reports back through this object, so its warnings and errors
                // land in the same counters that the summary reports.
                records = importer.load();
                String outcome = (execute ? "Load" : "Validation")+(abort ? " terminated" : " completed");
                log("XML "+outcome, STATUS);
                log(outcome + ". " + records + " object" + (records == 1 ? "" : "s")+" created, "+
                                    warnings + " warning" + (warnings == 1 ? " and " : "s and ")+
                                    errors+" error" + (errors == 1 ? "." : "s."), COMPLETED);
                return;
            }

            // The specification file is needed only for text and spreadsheet input.
            if (!fileExists(specfile)) throw new DTSImportException("Specification file '" + specfile + "' does not exist.");

            String valueDelim = options.getProperty("D");
            if (valueDelim == null || valueDelim.length() == 0) valueDelim = defValueDelim;
            // Only the first character is used, so D=';;' gives ';'.
            valueDelim = valueDelim.substring(0,1);
            log("Delimiter is '" + valueDelim + "'", PROGRESS);

            // Only the presence of H counts; its value is ignored.
            boolean header = options.getProperty("H") != null;
            log("Header is " + header, PROGRESS);

            int maxRecords;
            if (options.getProperty("R") == null) {
                maxRecords = Integer.MAX_VALUE;
            }
            else {
                // The header row is added to the limit because it is counted as a record. For
                // example, R=100 with a header reads 101 rows and processes 100. A non-numeric R
                // value reaches the general catch and ends the run with a fatal error.
                maxRecords = Integer.parseInt(options.getProperty("R")) + (header ? 1 : 0);
                log("Processing " + maxRecords + " records", PROGRESS);
            }

            // An empty sheet name makes getSheet take the first sheet.
            String sheetName = options.getProperty("S", "");
            log("Sheet name is '" + sheetName + "'", PROGRESS);

            log("Starting text import from '"+importfile+"' using"+
                " specification '"+specfile+"' with options '"+
                optString+"'.", PROGRESS);

            // Create the Java Bean equivalent of the import specification file
            log("Reading specification file", STATUS);
            ImportBean bean = ImportWizardFileIO.readSpecFile(specfile);

            // For a namespace import, getSpaceId resolves the target name through the
            // constructor's cache; an unknown name throws and ends the run.
            if (bean.isNamespaceImport()) {
                nsImport = true;
                // Get the target Namespace id
                id = getSpaceId(bean.getNamespace());
            }
            else {
                nsImport = false;
                // A subset import needs a subset that already exists. Its id becomes the id used
                // by the row handlers.
                subset = ImportWizardUtils.getSubset(bean.getSubset());
                if (subset == null) throw new DTSImportException("Error accessing Subset '" + bean.getSubset() + "'");
                id = subset.getId();
                // A fresh map for each run, so concepts from an earlier run are not carried over.
                contentMap = new TreeMap<Integer,ArrayList<DTSConcept>>();
            }

            // Create the Java representation of the specification file fields
            // and embedded Qualifier objects
            objects = compileFields(bean.getFields());
            maxFields = getRequiredLength(objects);
            // prev must have the same width as the padded rows, because the loop below copies
            // column by column up to maxFields.
            prev = new String[maxFields];
            // Initialize previous row values
            for (int n = 0; n < maxFields; n++) prev[n] = "";

            // Open the input file and process each record individually
            log("Opening input file '" + importfile + "'", PROGRESS);
            openInputFile(importfile, sheetName, encoding);

            log("Processing input file", STATUS);
            records = 0;
            // The loop ends at the end of the input, when maxRecords rows have been read, or once
            // the import is aborted by abort() or by a FATAL_ERROR log.
            while (!aborted() && records < maxRecords) {
               // Each row is stored in the field so that ValueObj instances created by the row
               // handlers can read it.
               input = readInputRecord(valueDelim);
               if (input == null) break;
               // Skip processing of header line
               if (!(header && records == 0) && input.length != 0) {
                   // Process one line of input, using specifications bean
                   if (nsImport)
                       processNamespaceLine();
                   else
                       processSubsetLine();
                   // Set 'previous row' values
                   for (int n = 0; n < maxFields; n++) if (!input[n].equals("")) prev[n] = input[n];
                   // With REPORT_SIZE 1000, this fires when records is 999, 1999 and so on, and
                   // logs 1000, 2000.
                   if (records % REPORT_SIZE == REPORT_SIZE - 1) {
                       log((records + 1) + " records processed ...", STATUS);
                   }
               }
               records++;
            }
            closeInputFile();

            // If execution, build the Subset membership
            if (bean.isSubsetImport() && execute) {
                // Subset membership is written once, after all rows have been read, from the
                // concepts gathered in contentMap.
                DTSImportSubset.buildSubset(this, subset, contentMap);
            }

            log((execute ? "Load" : "Analysis") + " completed", STATUS);
            // The summary comes after the loop, so a run stopped by a fatal error or by abort
            // reports "terminated" with the counts reached so far.
            String outcome = (abort ? "Load terminated" : "Load completed");
            log(outcome + ". " + records + " record" + (records == 1 ? "" : "s")+" processed, "+
                               warnings + " warning" + (warnings == 1 ? " and " : "s and ")+
                               errors+" error" + (errors == 1 ? "." : "s."), COMPLETED);

        } catch (DTSImportException ie) {
            ie.printStackTrace();
            // A FATAL_ERROR log also sets abort and adds one to errors before the final message.
            log(ie.getMessage(), FATAL_ERROR);
            log("Load terminated.", COMPLETED);
        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected exceptions are logged with toString, so their class name appears in the
            // message.
            log(e.toString(), FATAL_ERROR);
            log("Load terminated.", COMPLETED);
        } finally {
            // The writers are closed on every path, including fatal errors, so a later run starts
            // with no open log. The shared connection stays open for the next pass; main closes it.
            if (outWriter != null) outWriter.close();
            outWriter = null;
            if (logWriter != null) logWriter.close();
            logWriter = null;
        }
    } // end process
    //-----------------------------------------------------------------------------------
    //
    void processNamespaceLine() {
        int n;
        String nspace, bspace;
        boolean permDel = false;
        ImpObject impObj = null;
        Action action = Action.NONE;
        DTSConcept con, keycon = null;
        Term term, keyterm = null;
        DTSImportConcept cimport = null;
        DTSImportTerm timport = null;

        // These lists are reused by every property and association field in the row;
        // makeQualifierLists clears them on each call.
        ArrayList<DTSQualifier> qualList = new ArrayList<DTSQualifier>();
        ArrayList<Mode> qmodeList = new ArrayList<Mode>();
        // Maps a role group name to the roles collected from DEF_ROLE fields that have a group
        // value. Each group is built only after all fields are done.
        HashMap<String,ArrayList<DTSRole>> groupMap = new HashMap<String,ArrayList<DTSRole>>();
        // Stays true until the key field succeeds. While it is true, every other field in the row
        // is skipped.
        boolean noKey = true;
        // Set when REPLACE creates the new item already carrying its name, so that a NAME field
        // does not rename it again.
        boolean replaceRename = false;

        // Get the target Namespace names
        try {
            // If the target namespace is unknown, the failure is fatal: the FATAL_ERROR log sets
            // abort, and process stops after this row.
            nspace = getSpaceName(id);
            bspace = (isOntylogExtNamespace(nspace) ? getBaseSpaceName(id) : "");
        } catch (DTSImportException e) {
            log(e.getMessage(), FATAL_ERROR);
            return;
        }

        // If we're filtering, check for pass
        if (filterField > 0) {
            ValueObj values;
            ImportValue filterObj = objects[filterField].valueVal;
            try {
                values = new ValueObj(filterObj);
                values.next();
            } catch(DTSImportException ie) {
                log("Input row " + (records + 1) + " skipped.", PROGRESS);
                log("Input row " + (records + 1) + " skipped.", STATUS);
                return;
            }
        }

        // Determine any Action to take
        if (actionField > 0) {
            String actionVal;
            try {
                // The action is read once per row, before any field is processed, so it applies to
                // the key field whichever order the columns are in.
                actionVal = new ValueObj(objects[actionField].valueVal).next();
                if (actionVal.equals("")) throw new DTSImportException("Missing Action value");

                // These are separate if statements rather than else-if, so if two custom action
                // texts are equal ignoring case, the later one wins.
                if (actionVal.equalsIgnoreCase(actionText[0]))
                    action = Action.CREATE;
                if (actionVal.equalsIgnoreCase(actionText[1]))
                    action = Action.REPLACE;
                if (actionVal.equalsIgnoreCase(actionText[2]))
                    action = Action.UPDATE;
                if (actionVal.equalsIgnoreCase(actionText[3]))
                    action = Action.DELETE;
                // A pdelete flag on the Action field makes a DELETE or REPLACE remove the item
                // permanently instead of setting its status to DELETED.
                if (objects[actionField].valueVal.pdelete) permDel = true;

                // Valid action?
                if (action == Action.NONE)
                    throw new DTSImportException("Unrecognized Action value '"+actionVal+"'");

            } catch(DTSImportException ie) {
                // An unusable action skips the whole row and counts as an error.
                log(ie.getMessage() + " in Action element for input row "+(records+1)+".", ERROR);
                return;
            }
        }

        for (n = 0; n < objects.length; n++) {
            try {

                // Field 0 is always the key, so this lets nothing else run until the key has been
                // resolved.
                if (n > 0 && noKey) continue;

                impObj = objects[n];

                boolean required = impObj.valueVal.required;
                // The mode is worked out per field from that field's own value flags.
                Mode mode = getAttributeMode(impObj.valueVal);

                switch(impObj.type) {
                    case CONCEPT_KEY:
                        ValueObj values;
                        String name;
                        Object obj;
                        String space = new ValueObj(impObj.spaceVal).next();
                        // An empty namespace value means the target namespace.
                        if (space.equals("")) space = getSpaceName(id);

                        // If no Action given, check for delete, permdel & add modifiers
                        if (action == Action.NONE) {
                            if (impObj.valueVal.delete)
                                action = Action.DELETE;
                            else
                            if (impObj.valueVal.pdelete) {
                                action = Action.DELETE;
                                permDel = true;
                            }
                            else
                            if (impObj.valueVal.add) action = Action.ADD;
                        }

                        // Get the Key Concept name
                        name = new ValueObj(impObj.valueVal).next();
                        // Check if Key Concept exists
                        obj = getConceptFromValue(name, impObj.valueVal, space, casd,
                                                  action == Action.ADD || action == Action.CREATE ? false : true);

                        // Create new import Concept session object
                        cimport = new DTSImportConcept(this, id, casd);

                        // The instanceof test also turns a null lookup result into a null keycon.
                        keycon = (obj instanceof DTSConcept ? (DTSConcept)obj : null);
                        // nameObj, codeObj and idObj are the row's NAME, CODE and ID fields, which
                        // compileFields links to the key object.
                        String nameVal = (impObj.nameObj == null ? null : new ValueObj(impObj.nameObj.valueVal).next());
                        String codeVal;
                        if (impObj.codeObj == null)
                            codeVal = null;
                        else {
                            codeVal = new ValueObj(impObj.codeObj.valueVal).next();
                            // impObj is switched to the CODE field before throwing, so the error
                            // message at the end of the loop names that field instead of the key.
                            if (codeVal.equals("") && impObj.codeObj.valueVal.required) {
                                impObj = impObj.codeObj;
                                throw new DTSImportException("Null value");
                            }
                        }
                        String idVal;
                        if (impObj.idObj == null)
                            idVal = null;
                        else {
                            idVal = new ValueObj(impObj.idObj.valueVal).next();
                            if (idVal.equals("")) {
                                if (impObj.idObj.valueVal.required) {
                                    impObj = impObj.idObj;
                                    throw new DTSImportException("Null value");
                                }
                            } else {
                                try {
                                    // The id must be a positive integer. For example, "0" gives
                                    // "Non-positive value" and "12a" gives "Non-integer value".
                                    // The exception thrown for a non-positive value is not a
                                    // NumberFormatException, so it passes through the catch below.
                                    int val = Integer.parseInt(idVal);
                                    if (val <= 0) {
                                        impObj = impObj.idObj;
                                        throw new DTSImportException("Non-positive value");
                                    }
                                } catch(NumberFormatException nfe) {
                                    // Error if value isn't an integer
                                    impObj = impObj.idObj;
                                    throw new DTSImportException("Non-integer value");
                                }
                            }
                        }

                        switch(action) {
                            case NONE:
                            case UPDATE:
                                // With no action or UPDATE, the concept must already exist, and
                                // the later fields then change it.
                                if (keycon == null)
                                    throw new DTSImportException(
                                        "Unknown Key Concept '" + name + "[" + space + "]'");
                                else
                                    noKey = false;
                                break;

                            // When the concept is absent, CREATE has no break and falls through
                            // into ADD, so both add the concept the same way.
                            case CREATE:
                                // If concept already exists, report
                                if (keycon != null) {
                                    throw new DTSImportException(
                                        "CREATE Action specified but Concept '"+name+
                                        "["+space+"]' already exists");
                                }
                                // Otherwise add the new Concept as for ADD

                            case ADD:
                                // If named Concept exists, do nothing
                                if (keycon == null) {
                                    // New concepts may be added only in the target namespace.
                                    if (getSpaceId(space) != this.id) {
                                        throw new DTSImportException(
                                            "Cannot add Concept '"+name+
                                            "' in non-target Namespace");
                                    }
                                    // If encoded by, need Name value
                                    if (impObj.valueVal.encode != null) {
                                        if (nameVal == null || nameVal.equals(""))
                                            throw new DTSImportException(
                                                "No Name for new Concept encoded by '"+name+"'");
                                        else
                                            name = nameVal;
                                    }
                                    // If execution, create new concept
                                    if (execute)
                                        keycon = cimport.addConcept(name, space, codeVal, idVal);
                                }
                                // ADD on a concept that already exists goes on to update it with
                                // the row's other fields.
                                noKey = false;
                                break;

                            case REPLACE:
                                // If not already existing, report
                                if (keycon == null) {
                                    throw new DTSImportException(
                                        "REPLACE Action specified but Concept '"+name+
                                        "["+space+"]' does not exist");
                                }

                                // Delete the Key Concept anyway
                                if (execute) {
                                    // REPLACE first removes the existing concept, permanently or
                                    // by setting DELETED status, and then adds a new one.
                                    if (permDel)
                                        cimport.deleteConcept(keycon, space);
                                    else
                                        keycon = cimport.setStatus(keycon, ItemStatus.DELETED);
                                }

                                // If no name value given, use key value
                                if (nameVal == null) nameVal = name;

                                // Report error of trying to add Key Concept in wrong Namespace
                                if (getSpaceId(space) != this.id) {
                                    throw new DTSImportException(
                                        "Cannot add Concept '"+nameVal+
                                        "' in non-target Namespace");
                                }

                                // If execution, create new concept
                                if (execute) {
                                    keycon = cimport.addConcept(nameVal, space, codeVal, idVal);
                                    // Set only when execute created the concept, because only then
                                    // is there a new concept whose name is already correct.
                                    replaceRename = true;
                                }

                                noKey = false;
                                break;

                            case DELETE:
                                // Report if doesn't exist
                                if (keycon == null) {
                                    // This path leaves noKey true, so the rest of the row's fields
                                    // are skipped.
                                    log(action+" Action specified but Concept '"+
                                        name+"["+space+"]' does not exist", WARNING);
                                    break;
                                } else {
                                    if (execute) {
                                        if (permDel)
                                            cimport.deleteConcept(keycon, space);
                                        else
                                            keycon = cimport.setStatus(keycon, ItemStatus.DELETED);
                                    }
                                }
                                noKey = false;
                                break;
                        }
                        break;

                    // Handles a term key the same way as a concept key, through a term session.
                    // The only difference is the CREATE rule, since terms may share names.
                    case TERM_KEY:
                        space = new ValueObj(impObj.spaceVal).next();
                        if (space.equals("")) space = getSpaceName(id);

                        // If no Action given, check for delete, permdel & add modifiers
                        if (action == Action.NONE) {
                            if (impObj.valueVal.delete)
                                action = Action.DELETE;
                            else
                            if (impObj.valueVal.pdelete) {
                                action = Action.DELETE;
                                permDel = true;
                            }
                            else
                            if (impObj.valueVal.add) action = Action.ADD;
                        }

                        // Get the Key Term name
                        name = new ValueObj(impObj.valueVal).next();
                        // Check if Key Term exists
                        obj = getTermFromValue(name, impObj.valueVal, space, tasd,
                                               action == Action.ADD || action == Action.CREATE ? false : true);

                        // Create new import Term session object
                        timport = new DTSImportTerm(this, id, tasd);

                        // keyterm is non-null only when a Term was found.
                        keyterm = (obj instanceof Term ? (Term)obj : null);
                        nameVal = (impObj.nameObj == null ? null : new ValueObj(impObj.nameObj.valueVal).next());
                        if (impObj.codeObj == null)
                            codeVal = null;
                        else {
                            codeVal = new ValueObj(impObj.codeObj.valueVal).next();
                            if (codeVal.equals("") && impObj.codeObj.valueVal.required) {
                                impObj = impObj.codeObj;
                                throw new DTSImportException("Null value");
                            }
                        }
                        if (impObj.idObj == null)
                            idVal = null;
                        else {
                            idVal = new ValueObj(impObj.idObj.valueVal).next();
                            if (idVal.equals("")) {
                                if (impObj.idObj.valueVal.required) {
                                    impObj = impObj.idObj;
                                    throw new DTSImportException("Null value");
                                }
                            } else {
                                try {
                                    int val = Integer.parseInt(idVal);
                                    if (val <= 0) {
                                        impObj = impObj.idObj;
                                        throw new DTSImportException("Non-positive value");
                                    }
                                } catch(NumberFormatException nfe) {
                                    // Error if value isn't an integer
                                    impObj = impObj.idObj;
                                    throw new DTSImportException("Non-integer value");
                                }
                            }
                        }

                        switch(action) {
                            case NONE:
                            case UPDATE:
                                if (keyterm == null)
                                    throw new DTSImportException(
                                        "Unknown Key Term '" + name + "[" + space + "]'");
                                else
                                    noKey = false;
                                break;

                            case CREATE:
                                // If term already exists, report
                                if (keyterm != null) {
                                    // A new Term can have the same name as another, but it must
                                    // have a unique code or id
                                    if (codeVal != null && !codeVal.equals("") &&
                                        keyterm.getCode().equals(codeVal))
                                    {
                                        // For example, an existing term with the same name and
                                        // code "X1" blocks a row with code "X1". A row with code
                                        // "X2" clears keyterm and creates a second term of that
                                        // name.
                                        throw new DTSImportException(
                                            "CREATE Action specified but Term '"+name+
                                            "["+space+"]' with code '"+codeVal+"' already exists");
                                    } else
                                    if (idVal != null && !idVal.equals("") &&
                                        keyterm.getId() == Integer.parseInt(idVal))
                                    {
                                        throw new DTSImportException(
                                            "CREATE Action specified but Term '"+name+
                                            "["+space+"]' with id '"+idVal+"' already exists");
                                    }
                                    // If unique, continue with adding Term
                                    keyterm = null;
                                }
                                // Add the new Term as for ADD

                            case ADD:
                                // If named Term exists, do nothing
                                if (keyterm == null) {
                                    if (getSpaceId(space) != this.id) {
                                        throw new DTSImportException(
                                            "Cannot add Term '"+name+
                                            "' in non-target Namespace");
                                    }
                                    // If encoded by, need Name value
                                    if (impObj.valueVal.encode != null) {
                                        if (nameVal == null || nameVal.equals(""))
                                            throw new DTSImportException(
                                                "No  Name for new Term encoded by '"+name+"'");
                                        else
                                            name = nameVal;
                                    }
                                    // If execution, create new Term
                                    if (execute)
                                        keyterm = timport.addTerm(name, space, codeVal, idVal);
                                }
                                noKey = false;
                                break;

                            case REPLACE:
                                // If not already existing, report
                                if (keyterm == null) {
                                    throw new DTSImportException(
                                        "REPLACE Action specified but Term '"+name+
                                        "["+space+"]' does not exist");
                                }

                                // Delete the Key Term anyway
                                if (execute) {
                                    if (permDel)
                                        timport.deleteTerm(keyterm, space);
                                    else
                                        keyterm = timport.setStatus(keyterm, ItemStatus.DELETED);
                                }

                                // If no name value given, use key value
                                if (nameVal == null) nameVal = name;

                                // Report error of trying to add Key Term in wrong Namespace
                                if (getSpaceId(space) != this.id)
                                    throw new DTSImportException(
                                        "Cannot add Term '"+nameVal+
                                        "' in non-target Namespace");

                                // If execution, create new term
                                if (execute) {
                                    keyterm = timport.addTerm(nameVal, space, codeVal, idVal);
                                    replaceRename = true;
                                }

                                noKey = false;
                                break;

                            case DELETE:
                                // Report if doesn't exist
                                if (keyterm == null) {
                                    log(action+" Action specified but Term '"+
                                        name+"["+space+"]' does not exist", WARNING);
                                    break;
                                } else {
                                    if (execute) {
                                        if (permDel)
                                            timport.deleteTerm(keyterm, space);
                                        else
                                            keyterm = timport.setStatus(keyterm, ItemStatus.DELETED);
                                    }
                                }
                                noKey = false;
                                break;
                        }
                        break;

                    case NAME:
                        String value = new ValueObj(impObj.valueVal).next();
                        // A non-null cimport means the key was a concept, so the rename goes to
                        // the concept session. Otherwise it goes to the term session.
                        if (cimport != null)  {
                            // Renames only when there is a non-empty value that differs from the
                            // current name, only when executing, and not after a REPLACE that
                            // already named the item.
                            if (keycon != null && !value.equals("") && !value.equals(keycon.getName()) && execute && !replaceRename) {
                                keycon = cimport.rename(keycon, value);
                            }
                        }
                        else
                            if (keyterm != null && !value.equals("") && !value.equals(keyterm.getName()) && execute && !replaceRename) {
                                keyterm = timport.rename(keyterm, value);
                            }
                        break;

                    case STATUS:
                        value = new ValueObj(impObj.valueVal).next();
                        // An empty status is an error only for a required field; otherwise the
                        // field is ignored.
                        if (value.equals("")) {
                            if (required) throw new DTSImportException("Null value");
                            else break;
                        }

                        ItemStatus status = null;
                        // Separate if statements, so if custom texts repeat ignoring case, the
                        // last match wins.
                        if (value.equalsIgnoreCase(statusText[0]))
                            status = ItemStatus.ACTIVE;
                        if (value.equalsIgnoreCase(statusText[1]))
                            status = ItemStatus.INACTIVE;
                        if (value.equalsIgnoreCase(statusText[2]))
                            status = ItemStatus.DELETED;

                        // Valid status value?
                        if (status == null)
                            throw new DTSImportException("Unrecognized Status value '"+value+"'");

                        if (execute) {
                            // The status is set on the concept or the term, depending on which
                            // session the key created.
                            if (cimport != null)
                                keycon = cimport.setStatus(keycon, status);
                            else
                                keyterm = timport.setStatus(keyterm, status);
                        }
                        break;

                    case PRIMITIVE:
                        value = new ValueObj(impObj.valueVal).next();
                        boolean b;
                        // The first primitive text means primitive (true) and the second means
                        // defined (false); any other value is an error.
                        if (value.equalsIgnoreCase(primitiveText[0]))
                            b = true;
                        else
                        if (value.equalsIgnoreCase(primitiveText[1]))
                            b = false;
                        else
                            throw new DTSImportException("Improper Primitive/Defined value");
                        if (execute) {
                            // The key is cast to OntylogConcept, so this field is meant for
                            // concept keys.
                            keycon = cimport.updatePrimitive((OntylogConcept)keycon, b);
                        }
                        break;

                    case DEF_CONCEPT:
                        space = new ValueObj(impObj.spaceVal).next();
                        // Defining concepts are looked up in the field's namespace, or in the
                        // target namespace when none is given.
                        if (space.equals("")) space = nspace;

                        values = new ValueObj(impObj.valueVal);
                        // Each part of a multiple value is handled separately. An empty part is
                        // skipped unless the field is required.
                        while (values.hasNext()) {
                            name = values.next();

                            if (name.equals("")) {
                                if (required) {
                                    throw new DTSImportException("Null Defining Concept value");
                                } else
                                    continue;
                            }

                            // Check if Defining Concept exists
                            obj = getConceptFromValue(name, impObj.valueVal, space, NO_CASD, false);
                            // The defining concept must exist and must be an OntylogConcept,
                            // whatever the execute setting.
                            if (obj == null || !(obj instanceof OntylogConcept)) {
                                throw new DTSImportException(
                                    "Unknown Defining Concept '" + name + "[" + space + "]'");
                            }

                            if (execute) {
                                keycon = cimport.addDefiningConcept((OntylogConcept)keycon, (OntylogConcept)obj, mode);
                            }
                        }
                        break;

                    case SYNONYM:
                        values = new ValueObj(impObj.valueVal);
                        // Set the Synonym Type by name
                        QualifiedObject qobj = getTypeObject(impObj, nspace);
                        if (qobj == null) {
                            // A field with no type and no values is ignored, but values without a
                            // type are an error.
                            if (values.hasValues())
                                throw new DTSImportException("Missing SynonymType");
                            else
                                break;
                        }
                        DTSObject typeObj = qobj.getObject();

                        // Check if modifier is appropriate
                        String msg;
                        // There is no parent field here. For synonyms, checkModifier rejects every
                        // term key, so only concept keys accept synonyms.
                        if ((msg = checkModifier(cimport != null, null, impObj.type, typeObj)) != null)
                            throw new DTSImportException(msg);

                        while (values.hasNext()) {
                            value = values.next();
                            // Null or empty Synonym?
                            if (value.equals("")) {
                                if (required) {
                                    throw new DTSImportException("Null Synonym value");
                                } else
                                    continue;
                            }

                            // Check if 'preferred' property
                            boolean preferred = impObj.valueVal.preferred;
                            if (impObj.groupVal != null) {
                                String prefStr = new ValueObj(impObj.groupVal).next();
                                if (!prefStr.equals("")) {
                                    preferred |= prefStr.equalsIgnoreCase(impObj.groupVal.action);
                                }
                            }

                            if (execute) {
                                // If Type name not existing, create new Type
                                if (typeObj == null) {
                                    typeObj = cimport.newSynonymType(new ValueObj(impObj.typeVal).next());
                                }
                                // Get target Attribute Term to Synonym
                                space = getSpaceName(id);
                                obj = getTermFromValue(value, impObj.valueVal, space, NO_TASD, !impObj.valueVal.add);
                                // Add Synonym
                                keycon = cimport.addSynonym(keycon, (AssociationType)typeObj, value,
                                                            (Term)obj, preferred, mode);
                            }
                        }
                        break;

                    case PROPERTY:
                        values = new ValueObj(impObj.valueVal);
                        // Set the Property Type by name
                        qobj = getTypeObject(impObj, nspace);
                        // As with synonyms, no type and no values means the field is ignored,
                        // while values without a type are an error.
                        if (qobj == null) {
                            if (values.hasValues())
                                throw new DTSImportException("Missing PropertyType");
                            else
                                break;
                        }
                        typeObj = qobj.getObject();

                        // Check if modifier is appropriate
                        if ((msg = checkModifier(cimport != null, null, impObj.type, typeObj)) != null)
                            throw new DTSImportException(msg);

                        while (values.hasNext()) {
                            value = values.next();
                            // Null or empty Property?
                            if (value.equals("")) {
                               if (required) {
                                   throw new DTSImportException("Null Property value");
                               } else
                                   continue;
                            }

                            // If value is longer than allowed, truncate
                            if (value.length() > MAX_PROP_LENGTH) {
                               log("Oversize Property value '"+value+"' in row "+
                                    (records + 1)+". Value will be truncated.", WARNING);
                               value = value.substring(0,MAX_PROP_LENGTH-4)+"...";
                            }

                            // Validate value, if necessary
                            validateValue((DTSPropertyType)typeObj, value);

                            // Get any qualifier types
                            List<String> errList = makeQualifierLists(impObj, qualList, qmodeList, nspace, cimport != null);
                            for (String err : errList) {
                                log(err + " in row "+(records + 1), ERROR);
                            }

                            if (execute) {
                                // Concept keys write through the concept session and term keys
                                // through the term session, each creating the property type if
                                // needed.
                                if (cimport != null) {
                                    // If Type not yet existing, create new Type
                                    if (typeObj == null) {
                                        typeObj = cimport.newPropertyType(new ValueObj(impObj.typeVal).next());
                                    }
                                    keycon = cimport.addProperty(keycon, (DTSPropertyType)typeObj, value, mode, qualList, qmodeList);
                                } else {
                                    // If Type not yet existing, create new Type
                                    if (typeObj == null) {
                                        typeObj = timport.newPropertyType(new ValueObj(impObj.typeVal).next());
                                    }
                                    keyterm = timport.addProperty(keyterm, (DTSPropertyType)typeObj, value, mode, qualList, qmodeList);
                                }
                            }
                        }
                        break;

                    case ASSOCIATION:
                        space = new ValueObj(impObj.spaceVal).next();
                        // Association targets are looked up in the field's namespace, or in the
                        // target namespace when none is given.
                        if (space.equals("")) space = nspace;

                        values = new ValueObj(impObj.valueVal);
                        // Set the Association Type by name
                        qobj = getTypeObject(impObj, nspace);
                        if (qobj == null) {
                            if (values.hasValues())
                                throw new DTSImportException("Missing AssociationType");
                            else
                                break;
                        }
                        typeObj = qobj.getObject();

                        // Check if modifier is appropriate
                        if ((msg = checkModifier(cimport != null, null, impObj.type, typeObj)) != null)
                            throw new DTSImportException(msg);

                        // The inverse flag comes from the type name's inverse prefix, or from the
                        // flag compileFields set.
                        boolean inverse = qobj.isInverse();
                        while (values.hasNext()) {
                            name = values.next();
                            if (name.equals("")) {
                                if (required)
                                    throw new DTSImportException("Null Association value");
                                else
                                    continue;
                            }

                            // Get any qualifier types
                            List<String> errList = makeQualifierLists(impObj, qualList, qmodeList, nspace, cimport != null);
                            for (String err : errList) {
                                log(err + " in row "+(records + 1), ERROR);
                            }

                            // A concept key associates concepts, and a term key associates terms.
                            if (cimport != null) {
                                // Get target Attribute AssociationType to Association
                                obj = getConceptFromValue(name, impObj.valueVal, space, NO_CASD, false);
                                if (obj == null || !(obj instanceof DTSConcept)) {
                                    throw new DTSImportException(
                                        "Unknown Association target Concept '" + name + "[" + space + "]'");
                                }

                                con = (DTSConcept)obj;

                                if (execute) {
                                    // If Type not yet existing, create new Type
                                    if (typeObj == null) {
                                        // A newly created type replaces both the type object and
                                        // the inverse flag for the values that follow.
                                        qobj = cimport.newAssociationType(new ValueObj(impObj.typeVal).next());
                                        typeObj = qobj.getObject();
                                        inverse = qobj.isInverse();
                                    }
                                    keycon = cimport.addAssociation(keycon, (AssociationType)typeObj, con, inverse, mode, qualList, qmodeList);
                                }

                            } else {
                                // Get target Attribute AssociationType to Association
                                obj = getTermFromValue(name, impObj.valueVal, space, NO_TASD, false);
                                if (obj == null || !(obj instanceof Term)) {
                                    throw new DTSImportException(
                                        "Unknown Term '" + name + "[" + space + "]'");
                                }

                                term = (Term)obj;

                                if (execute) {
                                    // If Type not yet existing, create new Type
                                    if (typeObj == null) {
                                        qobj = timport.newAssociationType(new ValueObj(impObj.typeVal).next());
                                        typeObj = qobj.getObject();
                                        inverse = qobj.isInverse();
                                    }
                                    keyterm = timport.addAssociation(keyterm, (AssociationType)typeObj, term, inverse, mode, qualList, qmodeList);
                                }
                            }
                        }
                        break;

                    case DEF_ROLE:
                        space = new ValueObj(impObj.spaceVal).next();
                        if (space.equals("")) space = nspace;

                        values = new ValueObj(impObj.valueVal);

                        // Set the Role Type by name
                        qobj = getTypeObject(impObj, nspace);
                        if (qobj == null) {
                            if (values.hasValues())
                                throw new DTSImportException("Missing RoleType");
                            else
                                break;
                        }
                        typeObj = qobj.getObject();

                        // Role types are never created automatically. If the type does not exist,
                        // the field is an error even when the add flag is set.
                        if (typeObj == null) {
                            throw new DTSImportException("Unable to create new Role Type '"+
                                                         new ValueObj(impObj.typeVal).next()+"'");
                        }

                        while (values.hasNext()) {
                            name = values.next();

                            if (name.equals("")) {
                                if (required)
                                    throw new DTSImportException("Null Role value");
                                else
                                    continue;
                            }

                            // Get target Attribute DTSRoleType to Role
                            obj = getConceptFromValue(name, impObj.valueVal, space, NO_CASD, false);
                            // A role target must be an existing OntylogConcept in the field's
                            // namespace.
                            if (obj == null || !(obj instanceof OntylogConcept)) {
                                throw new DTSImportException(
                                    "Unknown Role target Concept '" + name + "[" + space + "]'");
                            }

                            DTSRoleType roleType = (DTSRoleType)typeObj;
                            roleType.getRangeKind();
                            roleType.getDomainKind();

                            // If within a named Group, add Role to Group Map
                            // Otherwise add Role as a single
                            String group;
                            // With no group part in the field, every role of the field is added on
                            // its own.
                            if (impObj.groupVal == null)
                                group = "";
                            else
                                group = new ValueObj(impObj.groupVal).next();

                            if (group.equals("")) {
                                // An empty group value is an error only when the group part is
                                // required; otherwise the role is added singly.
                                if (impObj.groupVal != null && impObj.groupVal.required)
                                    throw new DTSImportException("No Role Group specified");
                                if (execute) {
                                    keycon = cimport.addDefiningRole((OntylogConcept)keycon, (DTSRoleType)typeObj,
                                                                     (OntylogConcept)obj, impObj.modifier, mode);
                                }
                            } else {
                                if (!groupMap.containsKey(group)) {
                                    groupMap.put(group, new ArrayList<DTSRole>());
                                }
                                // Grouped roles wait in groupMap until all fields are done, so a
                                // group can gather roles from several DEF_ROLE fields in the row.
                                groupMap.get(group).add(new DTSRole((DTSRoleType)typeObj, (OntylogConcept)obj, impObj.modifier, 0));
                            }
                        }
                        break;

                    default:
                }
            } catch (DTSImportException e) {
                // impObj may have been switched to the CODE or ID field, in which case the message
                // names that field.
                log(e.getMessage() + " in " + impObj.type.toString() +" element for input row "+(records+1)+".", ERROR);
            }
        } // end for each field in line

        // Create any Role Group Concepts using Role Group Map
        for (String grp : groupMap.keySet()) {
            try {
                ArrayList<DTSRole> roleList = groupMap.get(grp);
                if (roleList.size() < 2) {
                    throw new DTSImportException("Role Group '"+grp+"' must have more than one Role");
                }
                if (execute) {
                    // Each role group is added to the concept resolved by the key field after all
                    // fields ran, and only when executing.
                    cimport.addRoleGroup((OntylogConcept)keycon, roleList.toArray(new DTSRole[]{}), grp);
                }
            } catch (DTSImportException e) {
                log(e.getMessage() + " in row "+(records+1), ERROR);
            }
        }
    } // end processNamespaceLine
    //-----------------------------------------------------------------------------------
    //
    private Mode getAttributeMode(ImportValue val) {
        Mode mode = Mode.SET;
        if (val != null) {
            if (val.update)
                mode = Mode.UPDATE;
            else
            if (val.create)
                mode = Mode.CREATE;
            else
                if (val.pdelete) mode = Mode.PDELETE;
        }
        return mode;
    }
    //-----------------------------------------------------------------------------------
    //
    void processSubsetLine() {
        String name;
        DTSConcept con;
        ImpObject impObj = null;

        boolean noKey = true;
        // Stays -1 until a modifier text matches. A row whose modifier matches nothing is skipped.
        int modifier = -1;

        // If we're filtering, check for pass
        if (filterField > 0) {
            ValueObj values;
            ImportValue filterObj = objects[filterField].valueVal;
            try {
                values = new ValueObj(filterObj);
                values.next();
            } catch(DTSImportException ie) {
                log("Input row " + (records + 1) + " skipped.", PROGRESS);
                log("Input row " + (records + 1) + " skipped.", STATUS);
                return;
            }
        }

        // Determine any Modifier to take
        if (modifierField > 0) {
            String modifierVal;
            try {
                // A literal modifier in the specification is used as written, without reading a
                // column or running filters and validators.
                if (objects[modifierField].valueVal.literal == null)
                    modifierVal = new ValueObj(objects[modifierField].valueVal).next();
                else
                    modifierVal = objects[modifierField].valueVal.literal;
                if (modifierVal.equals("")) throw new DTSImportException("Missing Modifier value");

                // Only the first eight modifier names are compared; getActionValues pads a shorter
                // custom list with entries that match nothing.
                for (int i = 0; i < 8; i++) {
                    if (modifierVal.equalsIgnoreCase(modifierText[i])) {
                        // The index found becomes the last decimal digit of the content map key,
                        // so it must stay below 10.
                        modifier = i;
                        break;
                    }
                }

                // Valid modifier?
                if (modifier == -1)
                    throw new DTSImportException("Unrecognized Modifier value '"+modifierVal+"'");

            } catch(DTSImportException ie) {
                log(ie.getMessage() + " in Modifier element for input row "+(records+1)+".", ERROR);
                return;
            }
        } else
            // If no Modifier, use the first one
            modifier = 0;

        for (int n = 0; n < objects.length; n++) {
            try {

                // noKey is never cleared in this method, so only field 0, the key, is processed.
                if (n > 0 && noKey) continue;

                impObj = objects[n];

                switch(impObj.type) {
                    case CONCEPT_KEY:
                        String space = new ValueObj(impObj.spaceVal).next();
                        name = new ValueObj(impObj.valueVal).next();
                        // Unlike the namespace path, an empty namespace value is not replaced by a
                        // default here, so getSpaceId must find the name as given. The concept is
                        // required, so a missing one throws and the row adds nothing.
                        con = getConceptFromValue(name, impObj.valueVal, space, casd, true);
                        // For example, a concept in namespace 32 with modifier index 3 is filed
                        // under key 323.
                        int mapKey = con.getNamespaceId()*10+modifier;
                        ArrayList<DTSConcept> list = contentMap.get(mapKey);
                        if (list == null) {
                            list = new ArrayList<DTSConcept>();
                            contentMap.put(mapKey, list);
                        }
                        list.add(con);
                        break;

                    default:
                }
            } catch (DTSImportException e) {
                log(e.getMessage() + " in " + impObj.type.toString() +" element for input row "+(records+1)+".", ERROR);
            }
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private void validateValue(ValidatedItem item, String value)
        throws DTSImportException
    {
        // No validator requested if no item
        if (item == null) return;

        Validator validator;
        // Get the cached Validator used to check the value of the Property or Qualifier
        if (!validatorMap.containsKey(item)) {
			validator = DTSAppManager.getQuery().getNamespaceQuery().getValidatorForItem(item);
            validatorMap.put(item, validator);
        } else {
            validator = validatorMap.get(item);
        }

        if (validator != null) {
            ImportObject.validateItem(value, validator);
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private QualifiedObject getTypeObject(ImpObject obj, String space)
       throws DTSImportException
    {
        // Set the Type by name
        DTSObject typeObj = obj.object;
        if (typeObj == null) {
            String name = new ValueObj(obj.typeVal).next();
            if (name.equals("")) return null;

            if (!name.endsWith("]")) {
                // An unqualified name is qualified with the namespace. For example, a type column
                // "Has Part" with namespace "Base" becomes "Has Part[Base]".
                name += "["+space+"]";
            }
            QualifiedObject qobj = new QualifiedObject(name, obj.type.getQOCode());
            if (qobj.getObject() == null) {
                // Support auto-creation of missing Types
                if (obj.typeVal.add)
                    return qobj;
                // The inverse prefix is removed only so that the error message shows the plain
                // type name.
                if (name.startsWith(QualifiedObject.INVERSE_PREFIX)) name = name.substring(QualifiedObject.INVERSE_PREFIX.length());
                throw new DTSImportException(
                    "No such " + obj.type + " Type '" + name + "'");
            }
            return qobj;

        }

        // The inverse flag is the one compileFields set for association types.
        return new QualifiedObject(typeObj, obj.inverse);
    }
    //-----------------------------------------------------------------------------------
    //
    int getSubsetId(String name) throws DTSImportException {
        // Uses only the subsets cached by the constructor, so subsets created after that are not
        // found here.
        if (subsetNameHash.containsKey(name)) {
            return subsetNameHash.get(name).getId();
        }
        throw new DTSImportException("Unknown Subset '" + name + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    int getSpaceId(String name) throws DTSImportException {
        // Uses only the namespaces cached by the constructor.
        if (spaceNameHash.containsKey(name)) {
            return spaceNameHash.get(name).getId();
        }
        throw new DTSImportException("Unknown Namespace '" + name + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    String getSpaceName(int id) throws DTSImportException {
        // Looks up the id's decimal string in the id cache.
        if (spaceIdHash.containsKey(id+"")) {
            return (spaceIdHash.get(id+"")).getName();
        }
        throw new DTSImportException("Unknown Namespace id '" + id + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    String getBaseSpaceName(int id) throws DTSImportException {
        if (spaceIdHash.containsKey(id+"")) {
            // The base namespace is the one named by the namespace's linked id.
            int bid = (spaceIdHash.get(id+"")).getLinkedNamespaceId();
            return getSpaceName(bid);
        }
        throw new DTSImportException("Unknown Base Namespace for Namespace '" + getSpaceName(id) + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    boolean isOntylogNamespace(String space) throws DTSImportException {
        // Both ONTYLOG and ONTYLOG_EXTENSION namespaces count.
        if (spaceNameHash.containsKey(space)) {
            NamespaceType type = spaceNameHash.get(space).getNamespaceType();
            if (type == NamespaceType.ONTYLOG || type == NamespaceType.ONTYLOG_EXTENSION)
                return true;
            else
                return false;
        }
        throw new DTSImportException("Unknown Namespace '" + space + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    boolean isOntylogExtNamespace(String space) throws DTSImportException {
        if (spaceNameHash.containsKey(space)) {
            // Any linked namespace id of 0 or more marks the namespace as an extension.
            if (spaceNameHash.get(space).getLinkedNamespaceId() >= 0)
                return true;
            else
                return false;
        }
        throw new DTSImportException("Unknown Namespace '" + space + "'");
    }
    //-----------------------------------------------------------------------------------
    //
    private List<String> makeQualifierLists(ImpObject obj, ArrayList<DTSQualifier> qualList,
                                            ArrayList<Mode> modeList, String space, boolean isConcept) {
        List<String> errList = new ArrayList<String>();
        // Cleared so that qualifiers from the previous field or value are not carried over.
        qualList.clear();
        modeList.clear();

        String msg;
        for (ImpObject modObj : obj.qualifiers) {
            try {
                ValueObj values = new ValueObj(modObj.valueVal);
                QualifiedObject qo = getTypeObject(modObj, space);
                if (qo == null) {
                    if (values.hasValues())
                        throw new DTSImportException("Missing QualifierType");
                    else
                        continue;
                }
                // A null type here means auto-creation was allowed. The modifier check is then
                // skipped, and the type is created below when executing.
                QualifierType qualType = (QualifierType)qo.getObject();

                // Check if modifier is appropriate
                if (qualType != null &&
                    (msg = checkModifier(isConcept, obj.type, modObj.type, qualType)) != null)
                    throw new DTSImportException(msg);

                while (values.hasNext()) {
                    String value = values.next();
                    if (value.equals("")) {
                       if (modObj.valueVal.required)
                           throw new DTSImportException("Empty qualifier value");
                       else
                           continue;
                    }

                    // Validate the value, if necessary
                    validateValue(qualType, value);

                    if (execute) {
                        // If Type doesn't already exist, create new QualifierType
                        if (qualType == null) {
                            // The type is created for the first value and reused for any later
                            // values of the same qualifier.
                            qualType = newQualifierType(obj, modObj, isConcept);
                        }

                        DTSQualifier qual = new DTSQualifier(qualType, value);
                        qualList.add(qual);
                        modeList.add(getAttributeMode(modObj.valueVal));
                    }
                }

            } catch (DTSImportException e) {
                errList.add(e.getMessage());
            }
        }
        return errList;
    }
    //-----------------------------------------------------------------------------------
    //
    QualifierType newQualifierType(ImpObject obj, ImpObject qualObj, boolean isConcept)
        throws DTSImportException
    {
        String name = new ValueObj(qualObj.typeVal).next();
        // Need to know what this QualifierType is qualifying
        QualifiesItemType type;
        if (obj.type == ImportField.Type.PROPERTY)
            type = (isConcept ? QualifiesItemType.CONCEPT_PROPERTY :
                                QualifiesItemType.TERM_PROPERTY);
        else
            type = (isConcept ? QualifiesItemType.CONCEPT_ASSOCIATION :
                                QualifiesItemType.TERM_ASSOCIATION);

        String typeName = getQualifiesTypeName(type);

        try {
            QualifierType qualType = new QualifierType(name, id, type);
            // A failure on the server becomes a DTSImportException, which makeQualifierLists
            // collects as an error.
            qualType = DTSAppManager.getQuery().getDTSConceptQuery().addQualifierType(qualType);
            log(typeName + " Qualifier Type '" + name + "' created", PROGRESS);
            return qualType;
        } catch(Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error creating " + typeName + " Qualifier Type '" + name + "'");
        }

    }
    //-----------------------------------------------------------------------------------
    //
    private String getQualifiesTypeName(QualifiesItemType type) {
        switch(type) {
            case CONCEPT_ASSOCIATION:
                return "Concept Association";

            case TERM_ASSOCIATION:
                return "Term Association";

            case CONCEPT_PROPERTY:
                return "Concept Property";

            case TERM_PROPERTY:
                return "Term Property";

            default:
                return null;
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private DTSConcept getConceptFromValue(String value, ImportValue impVal, String space,
                                           ConceptAttributeSetDescriptor casd, boolean required)
        throws DTSImportException
    {
        int id = getSpaceId(space);

        if (impVal.encode == null) {
           if (value != null && !value.equals("")) {
               DTSConcept con;
               try {
                   // A search failure on the name path is treated like a miss: it is printed and
                   // the result is null.
                   con = DTSAppManager.getQuery().getSearchQuery().findConceptByName(value, id, casd);
               } catch (Exception e) {
                   e.printStackTrace();
                   con = null;
               }
               if (con == null && required)
                   throw new DTSImportException(
                       "No Concept with Name having value '"+value+"'");

               return con;
           } else
               throw new DTSImportException("Null Key Concept Name");
        }

        String typename = impVal.encode;
        // sopts is shared, so its namespace and descriptor are reset on every call before use.
        sopts.setContentId(id);
        sopts.setAttributeSetDescriptor(casd);

        try {
            DTSPropertyType ptype;

            // Set key for Property Type by name
            if (typename.equals(CONCEPT_CODE_NAME)) {
                DTSConcept con = DTSAppManager.getQuery().getSearchQuery().findConceptByCode(value, id, casd);
                if (con == null && required)
                    throw new DTSImportException(
                        "No Concept with Code having value '"+value+"'");
                return con;

            } else if (typename.equals(CONCEPT_ID_NAME)) {
                DTSConcept con = DTSAppManager.getQuery().getSearchQuery().findConceptById(getIntegerIdValue(value), id, casd);
                if (con == null && required)
                    throw new DTSImportException(
                        "No Concept with Id having value '"+value+"'");
                return con;

            } else {
                if (cptypeMap.containsKey(typename)) {
                    ptype = cptypeMap.get(typename);
                } else {
                    QualifiedObject qobj = new QualifiedObject(typename, QualifiedObject.PROPERTY);
                    ptype = (DTSPropertyType)qobj.getObject();
                    if (ptype == null)
                        throw new DTSImportException(
                            "Property Type '" + typename + "' not found");
                    cptypeMap.put(space, ptype);
                }

                // A clone is used so that the shared descriptor is not changed. Adding ptype
                // ensures that the fetched concepts carry that property for the exact comparison
                // below.
                ConceptAttributeSetDescriptor newCASD = (ConceptAttributeSetDescriptor)casd.clone();
                newCASD.addPropertyType(ptype);
                sopts.setAttributeSetDescriptor(newCASD);

                DTSConcept[] cons = DTSAppManager.getQuery().getSearchQuery().findConceptsWithPropertyMatching(ptype, value, sopts);
                ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
                fetch:
                for (DTSConcept fetched : cons) {

                    // Each search hit is fetched again with newCASD and kept only when one of its
                    // properties of ptype equals value exactly.
                    fetched = DTSAppManager.getQuery().getSearchQuery().findConceptById(fetched.getId(), fetched.getNamespaceId(), newCASD);

                    for (DTSProperty prop1 : fetched.getFetchedProperties()) {
                        if (prop1.getPropertyType().equals(ptype) &&
                            prop1.getValue().equals(value)) {
                            conList.add(fetched);
                            continue fetch;
                        }
                    }
                }

                if (conList.size() == 0) {
                    if (required)
                        throw new DTSImportException(
                            "No Concept with '" + typename + "' having value '"+value+"'");
                    else
                        return null;
                }
                // More than one exact match is an error even when required is false.
                if (conList.size() > 1) {
                    throw new DTSImportException(
                        "Multiple Concepts with '" + typename + "' having value '"+value+"'");
                }
                return conList.get(0);

            }

        } catch(DTSImportException ie) {
            // The method's own exceptions pass through unchanged; every other failure is wrapped
            // with the encode name and value.
            throw ie;
        } catch(Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error accessing '" + typename + "' Attribute with value '"+value+"'");
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private Term getTermFromValue(String value, ImportValue impVal, String space,
                                  TermAttributeSetDescriptor tasd, boolean required)
        throws DTSImportException
    {
        int id = getSpaceId(space);

        if (impVal.encode == null) {
           if (value != null && !value.equals("")) {
               Term term;
               try {
                   Term[] terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsByName(value, id, tasd);
                   if (terms.length > 0) {
                       // Terms may share names, so several matches give a warning rather than an
                       // error.
                       if (terms.length > 1)
                           log("Multiple Terms with name '"+value+"' in Namespace '"+space+"' are present. First has been used.",WARNING);
                       term = terms[0];
                   } else
                       term = null;

               } catch (Exception e) {
                   e.printStackTrace();
                   term = null;
               }
               if (term == null && required)
                   throw new DTSImportException(
                       "No Term with Name having value '"+value+"'");

               return term;
           } else
               throw new DTSImportException("Null Key Term Name");
        }

        required = true;
        String typename = impVal.encode;
        // topts is shared, so its namespace and descriptor are reset on every call.
        topts.setNamespaceId(id);
        topts.setAttributeSetDescriptor(tasd);

        try {
            DTSPropertyType ptype;

            if (typename.equals(TERM_CODE_NAME)) {
                Term term = DTSAppManager.getQuery().getTermSearchQuery().findTermByCode(value, id, tasd);
                if (term == null && required)
                    throw new DTSImportException(
                        "No Term with Code having value '"+value+"'");
                return term;

            } else
            if (typename.equals(TERM_ID_NAME)) {
                Term term = DTSAppManager.getQuery().getTermSearchQuery().findTermById(getIntegerIdValue(value), id, tasd);
                if (term == null && required)
                    throw new DTSImportException(
                        "No Term with Id having value '"+value+"'");
                return term;
            } else {

                if (tptypeMap.containsKey(typename)) {
                    ptype = cptypeMap.get(typename);
                } else {
                    QualifiedObject qobj = new QualifiedObject(typename, QualifiedObject.PROPERTY);
                    ptype = (DTSPropertyType)qobj.getObject();
                    if (ptype == null)
                        throw new DTSImportException(
                            "Property Type '" + typename + "' not found");
                    tptypeMap.put(space, ptype);
                }

                // Unlike the concept path, term hits are not fetched again and filtered; the
                // search result is used as returned.
                Term[] terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithPropertyMatching(ptype, value, topts);
                Term term;
                if (terms.length == 0) {
                    if (required)
                        throw new DTSImportException(
                            "No Term with '" + typename + "' having value '"+value+"'");
                    else
                        term = null;
                }
                else
                if (terms.length > 1)
                    throw new DTSImportException(
                        "Multiple Terms with '" + typename + "' having value '"+value+"'");
                else
                    term = terms[0];

                return term;
            }

        } catch(DTSImportException ie) {
            throw ie;
        } catch(Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error accessing '" + typename + "' Attribute with value '"+value+"'");
        }
    }

    //-----------------------------------------------------------------------------------
    //
    private int getIntegerIdValue(String s)
        throws DTSImportException
    {
        try {
            return Integer.parseInt(s);

        } catch(NumberFormatException nfe) {
            // Alert if value isn't an integer
            throw new DTSImportException("Id value '" + s + "' must be an integer.");
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private String replace(String text, String code, String value) {
        int j, i = 0;
        String res = "";
        while ((j = text.indexOf(code, i)) >= 0) {
            res += (text.substring(i, j) + value);
            i = j + code.length();
        }
        res += (text.substring(i, text.length()));
        return res;
    }
    //-----------------------------------------------------------------------------------
    //
    private ImpObject[] compileFields(Vector<ImportField> fields)
        throws DTSImportException
    {
        ImportField field;
        ImportField.Type type;
        ImpObject obj;
        String space = null, bspace = null;

        ImpObject[] objects = new ImpObject[fields.size()];

        // Initialize internal structures for DTSImport
        casd = new ConceptAttributeSetDescriptor("import");
        tasd = new TermAttributeSetDescriptor("import");

        // Namespace names are needed only for namespace imports; for subset imports space and
        // bspace stay null.
        if (nsImport) {
            space = getSpaceName(id);
            bspace = (isOntylogExtNamespace(space) ? getBaseSpaceName(id) : "");
        }

        // First field must be a key field
        field = fields.get(0);
        type = field.getType();
        // The key must come first, because the row handlers skip every later field until the key
        // has been resolved.
        if (type != ImportField.Type.CONCEPT_KEY &&
            type != ImportField.Type.TERM_KEY)
            throw new DTSImportException("Specification Error: Initial Field is not Concept or Term Key.");

        obj = new ImpObject(field);
        boolean isConcept = (type == ImportField.Type.CONCEPT_KEY);
        objects[0] = obj;

        // Process remaining fields
        actionField = -1;
        modifierField = -1;
        filterField = -1;
        for (int n = 1; n < fields.size(); n++) {
            field = fields.get(n);
            type = field.getType();
            obj = new ImpObject(field);

            switch(type) {
                case ACTION:
                    actionField = n;
                    actionText = getActionValues(obj, ACTION_VALUES);
                    break;

                case MODIFIER:
                    modifierField = n;
                    modifierText = getActionValues(obj, ModifierEditPanel.getModifierNames());
                    break;

                case NAME:
                case CODE:
                case ID:
                    break;

                case STATUS:
                    statusText = getActionValues(obj, STATUS_VALUES);
                    break;

                case PRIMITIVE:
                    primitiveText = getActionValues(obj, PrimitiveEditPanel.getPrimitiveNames());
                    break;

                case DEF_CONCEPT:
                    // Defining concepts need the defined view attributes fetched with the key.
                    casd.setDefinedViewAttributes(true);
                    break;

                case SYNONYM:
                    // setTypeObject returns null when the type name comes from a column on each
                    // row. Since the type cannot be known yet, all synonym types are fetched.
                    QualifiedObject qObj = setTypeObject(obj, space);
                    if (qObj == null)
                        casd.setAllSynonymTypes(true);
                    else
                        casd.addSynonymType((AssociationType)obj.object);
                    break;

                case PROPERTY:
                    qObj = setTypeObject(obj, space);
                    if (qObj == null) {
                        // Indicate all Property Types for this Concept or Term
                        // should be retrieved
                        if (isConcept)
                            casd.setAllPropertyTypes(true);
                        else
                            tasd.setAllPropertyTypes(true);
                    } else {
                        // Add the Property Type
                        if (isConcept)
                            casd.addPropertyType((DTSPropertyType)obj.object);
                        else
                            tasd.addPropertyType((DTSPropertyType)obj.object);
                    }
                    // Qualifiers become child ImpObjects of this field, resolved in the same
                    // namespace.
                    setQualifiers(field, obj, space);
                    break;

                case ASSOCIATION:
                    qObj = setTypeObject(obj, space);
                    if (qObj == null) {
                        // Indicate all Association Types for this Concept or Term
                        // should be retrieved
                        if (isConcept)
                            casd.setAllConceptAssociationTypes(true);
                        else
                            tasd.setAllTermAssociationTypes(true);
                    } else {
                        // Add the Association Type
                        boolean inv = qObj.isInverse();
                        if (inv) {
                            if (isConcept)
                                casd.addInverseConceptAssociationType((AssociationType)obj.object);
                            else
                                tasd.addInverseTermAssociationType((AssociationType)obj.object);
                        } else {
                            if (isConcept)
                                casd.addConceptAssociationType((AssociationType)obj.object);
                            else
                                tasd.addTermAssociationType((AssociationType)obj.object);
                        }
                        obj.inverse = inv;
                    }
                    setQualifiers(field, obj, space);
                    break;

                case DEF_ROLE:
                    // Role types are resolved in the base namespace of an extension. For any other
                    // namespace bspace is "", so a type name X becomes "X[]".
                    qObj = setTypeObject(obj, bspace);
                    casd.setDefinedViewAttributes(true);
                    // Add the new Role Type
                    if (qObj == null)
                        casd.setAllRoleTypes(true);
                    else
                        casd.addRoleType((DTSRoleType)obj.object);
                    // Set the Modifier
                    String s = obj.modStr;
                    // The role modifier must be SOME or ALL, ignoring case; any other value is a
                    // specification error.
                    if (s.equalsIgnoreCase(RoleModifier.SOME.toString()))
                        obj.modifier = RoleModifier.SOME;
                    else if (s.equalsIgnoreCase(RoleModifier.ALL.toString()))
                        obj.modifier = RoleModifier.ALL;
                    else
                        throw new DTSImportException("Specification Error: Unknown Role Modifier: "+s+".");
                    break;

                case ROW_FILTER:
                    filterField = n;
                    break;

                default:
                    // Any field type not listed here is rejected.
                    throw new DTSImportException("Specification Error: Unknown Field of Type '"+field.getType()+"'.");
            }
            objects[n] = obj;
        }

        // Link any Name, Code or Id fields to the key field
        for (int n = 1; n < objects.length; n++) {
            if (objects[n].type == ImportField.Type.NAME) {
                objects[0].nameObj = objects[n];
            }
            if (objects[n].type == ImportField.Type.CODE) {
                objects[0].codeObj = objects[n];
            }
            if (objects[n].type == ImportField.Type.ID) {
                objects[0].idObj = objects[n];
            }
        }

        // This local flag is separate from the errors counter field. Each bad field is logged,
        // which also raises that counter, before one exception ends the compile.
        boolean errors = false;
        String mess;
        for (ImpObject impObj : objects) {
            if (impObj.object != null) {
                if ((mess = checkModifier(isConcept, null, impObj.type, impObj.object)) != null) {
                    log("SpecificationError: " + mess, ERROR);
                    errors = true;
                }
                // Qualifiers are checked here only when their parent field's type was resolved at
                // compile time.
                for (ImpObject child : impObj.qualifiers) {
                    if ((mess = checkModifier(isConcept, impObj.type,
                                              child.type, child.object)) != null) {
                        log("SpecificationError: " + mess, ERROR);
                        errors = true;
                    }
                }
            }
        }
        if (errors) throw new DTSImportException("Specification Error: Invalid fields.");

        return objects;
    }
    //-----------------------------------------------------------------------------------
    //
    private String[] getActionValues(ImpObject obj, String[] defaults) {
        String[] values;
        // An action text given in the spec is a list separated by ':' that replaces the defaults,
        // in the same order. Example: "new:repl:upd:del" maps to CREATE, REPLACE, UPDATE, DELETE.
        // A shorter list leaves the remaining entries null, which match no value.
        if (obj.valueVal.action.equals(""))
            values = defaults;
        else {
            String[] names = obj.valueVal.action.split(AbstractEditPanel.ACTION_DELIM);
            // The array is at least as long as the defaults, so reads such as modifierText[7] stay
            // in bounds even with a shorter custom list.
            values = new String[Math.max(names.length, defaults.length)];
            for (int i = 0; i < names.length; i++)
                values[i] = names[i];
        }
        return values;
    }
    //-----------------------------------------------------------------------------------
    //
    private QualifiedObject setTypeObject(ImpObject obj, String space)
        throws DTSImportException
    {
        QualifiedObject qObj;

        String name = obj.typeVal.literal;
        if (name == null) {
            obj.object = null;
        } else {
            if (!name.endsWith("]")) {
                name += "["+space+"]";
            }
            qObj = new QualifiedObject(name, obj.type.getQOCode());
            obj.object = qObj.getObject();
            return qObj;
        }
        return null;
    }
    //-----------------------------------------------------------------------------------
    //
    private void setQualifiers(ImportField field, ImpObject impObj, String space)
        throws DTSImportException
    {
        // Each qualifier of a PROPERTY or ASSOCIATION field becomes a child ImpObject with its own
        // type resolved the same way.
        for (ImportFieldQualifier qual : field.getQualifiers()) {
            ImpObject obj = new ImpObject(qual);
            setTypeObject(obj, space);
            impObj.qualifiers.add(obj);
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private int getRequiredLength(ImpObject[] objects) {
        int max = -1;
        for (int i = 0; i < objects.length; i++) {
            max = Math.max(objects[i].valueVal.fieldn, max);
            if (objects[i].typeVal != null)
                max = Math.max(objects[i].typeVal.fieldn, max);
            if (objects[i].spaceVal != null)
                max = Math.max(objects[i].spaceVal.fieldn, max);
            if (objects[i].groupVal != null)
                max = Math.max(objects[i].groupVal.fieldn, max);
            for (ImpObject qualObj : objects[i].qualifiers) {
                max = Math.max(qualObj.typeVal.fieldn, max);
                max = Math.max(qualObj.valueVal.fieldn, max);
            }
        }
        return max+1;
    }
    //-----------------------------------------------------------------------------------
    //
    private static String checkModifier(boolean isConcept,
                                        ImportField.Type parentType,
                                        ImportField.Type childType,
                                        DTSObject object)
    {
        if (object == null) return null;

        // Filled with a type kind and a type name, for example "PropertyType 'X' has incorrect
        // modifier."
        String err = "%1$s '%2$s' has incorrect modifier.";

        switch(childType) {
            case SYNONYM:
                AssociationType atype = (AssociationType)object;
                // Synonym types are accepted only for concept keys, and only when they connect a
                // concept with a synonymous term.
                if (isConcept &&
                     atype.getItemsConnected() == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)
                     return null;
                return String.format(err, "SynonymTpe", atype.getName(), ERROR);

            case PROPERTY:
                DTSPropertyType ptype = (DTSPropertyType)object;
                if (isConcept &&
                    ptype.getAttachesTo() == ModifiesItemType.CONCEPT)
                    return null;
                if (!isConcept &&
                    ptype.getAttachesTo() == ModifiesItemType.TERM)
                    return null;
                return String.format(err, "PropertyType", ptype.getName(), ERROR);

            case ASSOCIATION:
                atype = (AssociationType)object;
                if (isConcept &&
                    atype.getItemsConnected() == ItemsConnected.CONCEPTS)
                    return null;
                if (!isConcept &&
                    atype.getItemsConnected() == ItemsConnected.TERMS)
                    return null;
                return String.format(err, "AssociationType", atype.getName(), ERROR);

            case QUALIFIER:
                QualifierType qtype = (QualifierType)object;
                // A qualifier type must qualify the same kind of item as its parent field,
                // property or association, for the same key kind. Qualifiers under any other
                // parent pass.
                switch(parentType) {
                    case PROPERTY:
                        if (isConcept &&
                            qtype.getQualifies() == QualifiesItemType.CONCEPT_PROPERTY)
                            return null;
                        if (!isConcept &&
                            qtype.getQualifies() == QualifiesItemType.TERM_PROPERTY)
                            return null;
                        return String.format(err, "QualifierType", qtype.getName(), ERROR);
                    case ASSOCIATION:
                        if (isConcept &&
                            qtype.getQualifies() == QualifiesItemType.CONCEPT_ASSOCIATION)
                            return null;
                        if (!isConcept &&
                            qtype.getQualifies() == QualifiesItemType.TERM_ASSOCIATION)
                            return null;
                        return String.format(err, "QualifierType", qtype.getName(), ERROR);

                    default:
                        return null;
                }

            default:
                return null;
        }
    }

    //-----------------------------------------------------------------------------------
    //
    boolean aborted() {
        return abort;
    }
    //-----------------------------------------------------------------------------------
    //
    private Properties makeOptionProperties(String opts) {
        Properties props = new Properties();
        int i = 0;
        if (opts == null) return props;
        while ((i = opts.indexOf("/", i)) >= 0) {
            String key = opts.substring(i+1, i+2).toUpperCase();
            String value = "";
            // A value is read only when "='" follows the key letter and at least one more
            // character comes after it. An unclosed quote leaves the value empty.
            if ((i += 2) + 2 < opts.length() && opts.substring(i, i+2).equals("='")) {
                int j;
                // Read value of option
                if ((j = opts.indexOf("'", i+2)) > 0) value = opts.substring(i+2, j);
                else j = opts.length()-1;
                // The search for the next "/" restarts at the closing quote, so a "/" inside a
                // quoted value is not taken as a new option.
                i = j++;
            }
            props.setProperty(key, value);
        }
        return props;
    }
    //-----------------------------------------------------------------------------------
    //
    private void openInputFile(String filename, String sheetname, String encoding)
         throws Exception {
         inReader = null;
         sheet = null;

         String ext = ImportWizardUtils.getFileExtension(filename);
         if (ext.equals("txt")) {
             try {
                 inReader = new BufferedReader(new InputStreamReader(new FileInputStream(importfile), encoding));
             } catch (Exception e) {
                 e.printStackTrace();
                 throw new DTSImportException("Error opening file '"+filename+"'.");
             }

         } else {
             wb = getWorkbook(filename);
             sheet = getSheet(wb, sheetname);
             // A row iterator skips rows that have no data, so such rows are neither read nor
             // counted.
             rowIterator = sheet.rowIterator();

         }
    }
    //-----------------------------------------------------------------------------------
    //
    private void closeInputFile()
         throws Exception {
         if (inReader != null) {
             inReader.close();
             inReader = null;
         }
    }
    //-----------------------------------------------------------------------------------
    //
    private String[] readInputRecord(String delim)
         throws Exception {

         if (inReader != null) {
             String line = inReader.readLine();
             if (line == null)
                 return null;
             else
             if (line.length() == 0)
                 return new String[0];
             return tokenize(line, delim);

         } else {
             if (!rowIterator.hasNext())
                 return null;
             Row row = rowIterator.next();
             ArrayList<String> list = new ArrayList<String>();
             // getLastCellNum is one past the last cell index. Missing cells inside the row become
             // "" through getCellValue's null check.
             for (int col = 0; col < row.getLastCellNum(); col++) {
                 list.add(getCellValue(row.getCell(col)));
             }
             // Spreadsheet rows are padded too, so the row handlers can read any compiled column
             // index.
             for (int i = list.size(); i < maxFields; i++) list.add("");
             return list.toArray(new String[0]);

         }
    }
    //-----------------------------------------------------------------------------------
    //
    private Workbook getWorkbook(String filename)
         throws Exception {

        Workbook wb;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // WorkbookFactory detects the workbook format from the stream's content.
            wb = WorkbookFactory.create(fis);
            return wb;

        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException("Error accessing file '"+filename+"'.");
        }
    }

    //-----------------------------------------------------------------------------------
    //
    private Sheet getSheet(Workbook wb, String sheetname)
         throws Exception {

         try {
             if (sheetname.equals("")) return wb.getSheetAt(0);

             int nsheets = wb.getNumberOfSheets();
             for (int i = 0; i < nsheets; i++)
                 if (wb.getSheetName(i).equals(sheetname)) return wb.getSheetAt(i);

             throw new DTSImportException("No such sheet '"+sheetname+"'.");

         } catch (Exception e) {
             e.printStackTrace();
             if (sheetname.equals(""))
                 throw new DTSImportException("Error accessing default sheet.");
             else
                 throw new DTSImportException("Error accessing sheet '"+sheetname+"'.");
         }
    }

    //-----------------------------------------------------------------------------------
    //
    private String getCellValue(Cell cell) {
        // A null cell is a cell that is missing from the row, and it reads as empty.
        if (formatter == null) formatter = new DataFormatter();
        if (cell == null) return "";

        int type = cell.getCellType();
        if (type == Cell.CELL_TYPE_FORMULA) type = cell.getCachedFormulaResultType();

        // Formula cells are read by their cached result type.
        switch (type) {
            case Cell.CELL_TYPE_NUMERIC:
                // DataFormatter gives the number as the cell displays it, so an integer cell under
                // the General format reads "12" rather than "12.0".
                return formatter.formatCellValue(cell);
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_BLANK:
                return "";
            case Cell.CELL_TYPE_BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue());
            case Cell.CELL_TYPE_ERROR:
                // Error cells give their numeric error code as text.
                return cell.getErrorCellValue()+"";
            default:
        }
        return "";
    }

    //-----------------------------------------------------------------------------------
    //
    private String[] tokenize(String text, String delim) {
        Vector<String> v = new Vector<String>();
        int j, i = 0;
        while (i < text.length()) {
            // A field counts as quoted only when its closing quote is followed by a delimiter or
            // ends the line. Otherwise the quote characters are kept as part of the value.
            if (text.charAt(i) == '\"' && (j = text.indexOf('\"', i+1)) > 0 &&
                (j == text.length()-1 || text.substring(j+1).startsWith(delim))) {
                v.addElement(text.substring(i+1, j));
                i = j+1+delim.length();
            } else {
                if ((j = text.indexOf(delim, i)) < 0) j = text.length();
                v.addElement(text.substring(i, j));
                i = j+delim.length();
            }
        }
        // Rows longer than maxFields keep their extra values; shorter rows are filled out with "".
        String[] tokens = new String[Math.max(v.size(), maxFields)];
        v.copyInto(tokens);
        for (i = v.size(); i < maxFields; i++) tokens[i] = "";
        return tokens;
    }
    //-----------------------------------------------------------------------------------
    //
    public static String getLogFileName() {
        return getLogFileName(Calendar.getInstance());
    }
    //-----------------------------------------------------------------------------------
    //
    private static String getLogFileName(Calendar date) {
        // Adding 101 to the zero-based month and 100 to the day, then dropping the first digit,
        // gives two-digit fields. For example, month index 2 gives "103", which becomes "03".
        return "DTSImport-"+date.get(Calendar.YEAR)+"-"+
                ((date.get(Calendar.MONTH)+101)+"").substring(1,3)+"-"+
                (date.get(Calendar.DATE)+100+"").substring(1,3)+".log";
    }
    //-----------------------------------------------------------------------------------
    //
    private void logInit(String log) throws IOException {
        abort = false;
        this.warnings = 0;
        this.errors = 0;
        starttime = new Date().getTime();

        Calendar date = Calendar.getInstance();
        runner = Runtime.getRuntime();
        if (execute) {
            String logname = log;
            if (log == null || log.equals(""))
                logname = getLogFileName(date);
            // The file is opened in append mode, so runs that use the same name add to one file.
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logname, true)));
            // Calendar.HOUR is the 12-hour field (0 to 11), and adding 100 to the minute before
            // cutting keeps two digits.
            logWriter.println(LOG_PREFIX+": "+(date.get(Calendar.MONTH)+1)+"/"+
                         date.get(Calendar.DATE)+"/"+date.get(Calendar.YEAR)+" "+
                         date.get(Calendar.HOUR)+":"+(((100+date.get(Calendar.MINUTE))+"").substring(1,3))+
                         " "+(date.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));
        }
    }
    //-----------------------------------------------------------------------------------
    //
    void log(String mess, int code) {
        // Every message carries the time elapsed since logInit, formatted by getStringTime.
        String t = getStringTime(getElapsedTime(starttime));

        System.out.println("["+decode(code)+"] "+mess+" "+t);
        // The log file is written only on execute, once logInit has opened it.
        // Status and add notices go to the console and to listeners only.
        if (execute && logWriter != null && code != STATUS &&
            code != NAMESPACE_ADDED && code != SUBSET_ADDED && code != SUBSET_UPDATED)
            logWriter.println("["+decode(code)+"] "+mess+" "+t+"["+runner.freeMemory()+"]");

        // Listeners receive every code, STATUS included, even when the file does not.
        fireActionEvent(code, mess);

        if (code == WARNING) warnings++;
        if (code == ERROR)   errors++;

        // A fatal error counts as an error and also sets abort, so process stops before the next
        // row.
        if (code == FATAL_ERROR) {
            errors++;
            abort = true;
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private String decode(int code) {
         switch (code) {
             case PROGRESS        : return "Progress";
             case STATUS          : return "Status";
             case COMPLETED       : return "Completed";
             case INTERRUPTED     : return "Interrupted";
             case WARNING         : return "Warning";
             case ERROR           : return "Error";
             case FATAL_ERROR     : return "Fatal Error";
             case NAMESPACE_ADDED : return "Namespace Added";
             case SUBSET_ADDED    : return "Subset Added";
             case SUBSET_UPDATED  : return "Subset Updated";
         }
         return "Completed";
    }
    //-----------------------------------------------------------------------------------
    //
    private long getElapsedTime(long time) {
        Date d = new Date();
        return d.getTime()-time;
    }
    //-----------------------------------------------------------------------------------
    //
    private String getCurrentDate() {
        Calendar date = Calendar.getInstance();
        return (date.get(Calendar.MONTH)+1)+"/"+date.get(Calendar.DATE)+"/"+date.get(Calendar.YEAR);
    }
    //-----------------------------------------------------------------------------------
    //
    private String getStringTime(long time) {
        StringBuffer sb = new StringBuffer();
        sb.append((time/1000)/3600);
        sb.append("::");
        sb.append(new Long(100+((time/1000)%3600)/60).toString().substring(1));
        sb.append(":");
        sb.append(new Long(100+(time/1000%60)).toString().substring(1));
        return sb.toString();
    }
    //-----------------------------------------------------------------------------------
    //
    public void addActionListener(ActionListener al) {
        listeners.add(al);
    }
    //-----------------------------------------------------------------------------------
    //
    public void removeActionListener(ActionListener al) {
        listeners.remove(al);
    }
    //-----------------------------------------------------------------------------------
    //
    private void fireActionEvent(int id, String mess) {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(new ActionEvent(this, id, mess));
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private static ServerConnection getEJBConnection(String host, int port, String jndiContext, String user,
        String pass) {
        try
        {
            ServerConnectionEJB connection =
                new ServerConnectionEJB(host, port, jndiContext, user, pass);

            return connection;
        }
        catch (Exception pe)
        {
           return null;
        }
    }
    //-----------------------------------------------------------------------------------
    //
    public static void main(String args[]) {
        String host, portstr, user, psw, instance, infile, specfile, space, opts, log;
        user = psw = specfile = space = "";

        // If no args, prompt for values
        if (args.length == 0) {
            // Host defaults to localhost
            host = mainString("Host: <localhost>");
            // Each prompt reads one line, and an empty answer takes the shown default.
            if (host.equals("")) host = "localhost";

            // Port defaults to 4447
            portstr = mainString("Port: <4447>");
            if (portstr.equals("")) portstr = "4447";

            instance = mainString("Instance: ");

            user = mainString("Username: ");
            psw = mainString("Password: ");
            infile = mainString("Import File: ");
            if (ImportWizardUtils.getFileExtension(infile).equals("xml")) {
                space = mainString("Namespace: ");
            } else {
                specfile = mainString("Spec File: ");
            }
            opts = mainString("Options: ");
            log = mainString("Log file: ");
        } else {
            HashMap<String,String> argMap = AbstractModuleManager.buildArgumentMap(args);
            user = argMap.get(USER_NAME);
            psw = argMap.get(PSW_NAME);
            host = argMap.get(HOST_NAME);
            portstr = argMap.get(PORT_NAME);
            instance = argMap.get(INSTANCE_NAME);
            infile = argMap.get(INFILE_NAME);
            space = argMap.get(NAMESPACE_NAME);
            specfile = argMap.get(SPECFILE_NAME);
            opts = argMap.get(OPTIONS_NAME);
            log = argMap.get(LOG_FILE);
        }

        int port;
        try {
            testEmpty(host, HOST_NAME);
            testEmpty(portstr, PORT_NAME);
            port = Integer.parseInt(portstr);

            testEmpty(instance, INSTANCE_NAME);

            testEmpty(user, USER_NAME);
            testEmpty(psw, PSW_NAME);
            testEmpty(infile, INFILE_NAME);
            if (ImportWizardUtils.getFileExtension(infile).equals("xml")) {
                testEmpty(space, NAMESPACE_NAME);
                // For XML input the namespace goes in the specification slot, which process hands
                // to DTSImportXML.
                specfile = space;
            } else {
                testEmpty(specfile, SPECFILE_NAME);
            }
        } catch(Exception e) {
            // A port that is not a number also ends up here, with the parser's message after
            // "Missing argument".
            System.out.println("Missing argument: " + e.getMessage());
            System.out.println("Usage (.txt or .xls input files):");
            System.out.println("   DTSImport -user:user -psw:password -host:host -port:port -instance:instance " +
                               "-infile:inputfile -specfile:specfile [-options:option string] [-log:log file]");
            System.out.println("Usage (.xml input files):");
            System.out.println("   DTSImport -user:user -psw:password -host:host -port:port -instance:instance " +
                               "-infile:inputfile -space:namespace [-options:option string] [-log:log file]");
            return;
        }

        ServerConnection sc = DTSImport.getEJBConnection(host, port, instance, user, psw);

        if (sc == null) {
            System.out.println("Unable to connect using specified parameters!");
            return;
        }

        try
        {

            DTSQuery queryMgr = DTSAppManager.getQuery();
            // The connection is set on the shared query manager that every lookup and write in the
            // import uses.
            queryMgr.setConnection(sc);

            System.out.println("QueryManager is "+( queryMgr.isOpen()? "" : "not ")+"open.");

            DTSImport me = new DTSImport(infile, specfile, opts, log);
            // Runs on the main thread rather than through start(), so main waits for the import to
            // finish.
            me.run(true);

        } catch (Exception e) {
            System.out.println("Error creating server connection. Import terminated.");
            e.printStackTrace();
        } finally {
            // The shared query is closed even when the import or the connection setup fails.
            DTSAppManager.getQuery().close();
        }
    }

    private static void testEmpty(String value, String name)
        throws Exception {
        // The exception message is the argument's name, which main prints after "Missing
        // argument".
        if (value == null || value.equals(""))
            throw new Exception(name);
    }

    private static String mainString(String prompt) {

        // Reads at most 80 characters, so longer input is cut off.
        char[] buf = new char[80];
        try {

            System.out.print(prompt);
            Reader in = new InputStreamReader(System.in);
            in.read(buf, 0, 80);

        } catch(Exception e) {
            System.out.println("Error: "+e);
            return "";
        }

        String text = new String(buf);
        // Cut the line at its end, which may be CR or LF
        int end = text.indexOf((char)13);
        if (end < 0) end = text.indexOf((char)10);
        // A NUL marks the unfilled part of the buffer when no line end was read. For example,
        // typing "abc" and Enter gives "abc".
        if (end < 0) end = text.indexOf((char)0);
        if (end < 0) end = text.length();
        return text.substring(0, end);
    }

    private static int mainInt(String prompt) {

        String s = mainString(prompt);
        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException nfe) {
            // A value that is not an integer gives -1.
            return -1;
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private boolean fileExists(String filen) {
        File file = new File(filen);
        // A directory also counts as existing here.
        return file.exists();
    }
    //-----------------------------------------------------------------------------------
    //
    private class ImpObject {
        ImportField.Type type;
        /**
         * The server type resolved from a literal type name; null when the name comes from a
         * column or was not found.
         */
        DTSObject object;
        /**
         * Set only for ASSOCIATION fields whose type name carries the inverse prefix.
         */
        boolean inverse;
        /**
         * modStr is the raw modifier text from the specification; compileFields parses it into
         * modifier for DEF_ROLE fields only.
         */
        String modStr;
        RoleModifier modifier;
        ImportValue typeVal;
        ImportValue valueVal;
        ImportValue spaceVal;
        ImportValue groupVal;
        List<ImpObject> qualifiers;
        /**
         * Set only on the key object, pointing at the row's NAME, CODE and ID fields.
         */
        ImpObject nameObj, codeObj, idObj;

        ImpObject(ImportField field) throws DTSImportException {
            this.type = field.getType();
            this.object = null;
            this.inverse = false;
            this.modStr = field.getModifier();
            this.qualifiers = new ArrayList<ImpObject>();
            this.modifier = null;
            this.nameObj = this.codeObj = this.idObj = null;
            // An empty parameter string leaves that part null.
            this.typeVal = (field.getTypeParms().equals("") ? null :
                                                              getImportValue(field.getTypeParms()));
            this.valueVal = (field.getValueParms().equals("") ? null :
                                                                getImportValue(field.getValueParms()));
            this.spaceVal = (field.getSpaceParms().equals("") ? null :
                                                                getImportValue(field.getSpaceParms()));
            this.groupVal = (field.getGroupParms().equals("") ? null :
                                                                getImportValue(field.getGroupParms()));
        }

        /**
         * Qualifiers have only type and value parts, with no namespace or group.
         */
        ImpObject(ImportFieldQualifier qualifier) throws DTSImportException {
            this.type = ImportField.Type.QUALIFIER;
            this.object = null;
            this.inverse = false;
            this.modStr = "";
            this.qualifiers = new ArrayList<ImpObject>();
            this.modifier = null;
            this.nameObj = this.codeObj = this.idObj = null;
            this.typeVal = (qualifier.getTypeParms().equals("") ? null :
                                                                  getImportValue(qualifier.getTypeParms()));
            this.valueVal = (qualifier.getValueParms().equals("") ? null :
                                                                    getImportValue(qualifier.getValueParms()));
            this.spaceVal = null;
            this.groupVal = null;
        }

        /**
         * Parses a parameter string into an ImportValue and compiles it. A non-empty error text
         * from the parser becomes a specification error.
         */
        ImportValue getImportValue(String parms) throws DTSImportException {
            ImportValue impVal = new ImportValue();
            String err = impVal.parseParameters(parms);
            if (!err.equals("")) {
                throw new DTSImportException(err);
            }
            impVal.compile();
            return impVal;
        }
    }
    //-----------------------------------------------------------------------------------
    //
    private class ValueObj {
        private ImportValue impVal;
        private int valp;
        private String[] values;

        ValueObj(ImportValue impV) {
            this.impVal = impV;
            // -1 means next() has not yet been called.
            valp = -1;
            values = new String[1];
            String val;

            if (impVal.literal == null) {
                val = input[impVal.fieldn];
                // With the blank flag, an empty cell takes the last non-empty value of the same
                // column from earlier rows.
                if (val.equals("") && impVal.blank)
                    val = prev[impVal.fieldn];
            } else {
                val = impVal.literal;
            }

            if (impVal.multiple == null)
                values[0] = val;
            else
                values = val.split(makeRegex(impVal.multiple));
        }

        boolean hasValues() {
            // False only for a single empty value, which the row handlers use to tell an unused
            // field from missing data.
            return (values.length != 1 || !values[0].equals(""));
        }

        boolean hasNext() {
            if (valp < values.length-1) return true;
            return false;
        }

        String next() throws DTSImportException {
            // Returns null once every value has been taken.
            if (!hasNext()) return null;
            String val = values[++valp];
            val = ParameterFilters.performFilters(val, impVal);
            // Validators may throw, which the filter check in the row handlers uses to skip a row.
            ParameterValidators.performValidators(val, impVal);
            // "@D" is replaced after filtering and validation, with the current date as
            // month/day/year.
            val = replace(val, "@D", getCurrentDate());

            return val;
        }

        private String makeRegex(String s) {
            // A separator that is a regex metacharacter is escaped so that split treats it
            // literally. For example, "|" becomes "\|".
            if ("\\[^$.|?*+()".indexOf(s) >= 0) s = "\\"+s;
            return s;
        }
    }
}
