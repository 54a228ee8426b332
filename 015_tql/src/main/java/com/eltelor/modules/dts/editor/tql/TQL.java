/*
 * Runs TQL queries against a terminology server. A query comes from a string, a file or a
 * pre-parsed statement list, is parsed with TQLParser, and is then walked statement by statement
 * in executeBlock and executeBean. Along the way it builds concept or term collections, edits
 * concepts, terms, namespaces, authorities and subsets, and writes export, PRINT and LOG output to
 * a text or XML writer or to a spreadsheet. Option values such as axis, delimiters, export file
 * and flags live in fields that statement modifiers and SET change. A single shared Stack saves
 * those options around every block, and also holds the current ExtractorFactory and READ record,
 * so nested scopes revert cleanly. Progress and errors pass through log, which prints, appends to
 * a log file and notifies ActionListeners; an ERROR entry or abort() makes every later statement
 * stop.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;
import com.eltelor.dts.client.events.KBTypeEvent;
import com.eltelor.dts.client.events.KBTypeListener;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;
import com.eltelor.dts.client.events.TermEvent;
import com.eltelor.dts.client.events.TermListener;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dtsserver.types.TAdminPermission;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;
import com.eltelor.modules.dts.editor.tql.beans.ArgumentBean;
import com.eltelor.modules.dts.editor.tql.beans.AssignmentArgument;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.CollectionStatement;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.ContextStatement;
import com.eltelor.modules.dts.editor.tql.beans.ExportArgument;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.ExpressionElement;
import com.eltelor.modules.dts.editor.tql.beans.ForStatement;
import com.eltelor.modules.dts.editor.tql.beans.IfStatement;
import com.eltelor.modules.dts.editor.tql.beans.Modifier;
import com.eltelor.modules.dts.editor.tql.beans.ObjectContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.editor.TQLPrintWriter;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;
import com.eltelor.modules.dts.editor.tql.parser.TQLTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Class allowing programmatic execution of queries. A TQL query can be
 * specified by setting the query file, the query string or the parsed statement list.
 * 
 * TQL can be invoked at the command line:
 * 
 * java TQL -user:user -psw:password -host:host -port:port -instance:instance
 * -query:queryfile [-output:exportfile] [-delim:delimiter]
 * [-header:header] [-log]
 * 
 * As a thread, a query can run asynchronously. Registered action listeners
 * receive progress notifications and the query can be stopped with <code>abort()</code>.
 * 
 * The <code>setQuerystring()</code> or <code>setQueryfile()</code> method
 * must be called before the query executes.
 * 
 * The optional TQL String property <code>AXIS</code> enables you to specify an
 * axis for CONCEPT collections and concept attribute fields.
 * 
 * Other optional String properties include:
 * DELIMITER - specifies the output field separator (`|' is the default)
 * EXPORTFILE - the export and PRINT output filename
 * 
 * An optional TQL boolean property <code>HEADER</code> (false) specifies whether
 * the export includes a leading header line.
 * TQL boolean property <code>UNIQUE</code> (false) indicates whether
 * duplicate output rows should be removed.
 * TQL int property <code>LIMIT</code> (0) indicates the limit (if any) on the export size.
 * TQL boolean property <code>APPEND</code> (false) indicates whether
 * export output should append to the EXPORT file.
 * TQL boolean property <code>RETAIN_HEAD</code> (false) indicates whether
 * delete collection edit operations retain the root Concept.
 * 
 * The <code>SIZE</code> variable contains the number of objects in the most
 * recent TQL collection.
 */
public class TQL extends Thread implements Runnable {

	/**
	 * Field and group delimiters are single characters: setDelimiter keeps only the first two
	 * characters of a DELIMITER value, so the combined default reported by getDefaultDelimiter is
	 * "|:".
	 */
	public static final String DEFAULT_FIELD_DELIMITER	= "|";
    public static final String DEFAULT_DELIMITER		= DEFAULT_FIELD_DELIMITER;
	public static final String DEFAULT_GROUP_DELIMITER	= ":";
	/**
	 * Axis used by getAxisObject when no axis name is given and the namespace is neither ONTYLOG
	 * nor ONTYLOG_EXTENSION.
	 */
	public static final String DEFAULT_THESAURUS_AXIS	= "Parent Of";
	/**
	 * Log file used by the no-argument, ServerConnection and host constructors; passing a null log
	 * name to TQL(String) turns file logging off, because initLogWriter and openLogWriter both
	 * return early when logfileVar is null.
	 */
	public static final String DEFAULT_LOGFILE			= "TQL.log";
	public static final String DEFAULT_DATE_FORMAT		= "dd-MMM-yyyy";
	public static final String DEFAULT_TIME_FORMAT		= "h:mm a";

	/**
	 * Progress is logged every 100 objects or records, that is, when the counter is 100, 200, 300
	 * and so on.
	 */
	private static final int PROGRESS_INCR = 100;
	private static final ConceptAttributeSetDescriptor ALL_CASD = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
	private static final TermAttributeSetDescriptor ALL_TASD = TermAttributeSetDescriptor.ALL_ATTRIBUTES;
	/**
	 * Sheet used when a spreadsheet export name has no ":sheet" suffix; SHEET_DELIM separates the
	 * sheet from the extension, as in "out.xls:Data".
	 */
	static final String DEFAULT_SHEET	= "Sheet1";
	static final String SHEET_DELIM		= ":";

	/**
	 * Query option variables, readable and writable as TQL variables; saveState and restoreState
	 * push and pop these fields (all except size and logfileVar) around every block, so a change
	 * inside a block reverts when the block ends.
	 */
	private String axisVar;
	private String dateFormat;
	private String timeFormat;
	private String outfileVar;
	private String logfileVar;
	private String fieldDelim;
	private String groupDelim;
	private String optionsVar;
	private boolean headerVar;
	private boolean pruneVar;
	private boolean uniqueVar;
	private int limitVar;
	/**
	 * Object count of the most recent COLLECTION, read through the SIZE variable; it is not part
	 * of saveState, so it survives the end of the block that built the collection.
	 */
	private int size;
	private boolean appendVar;
	private boolean retainVar;
	private boolean typedefsVar;
	private boolean objectVar;
	/**
	 * Result of the latest IF or ELSEIF, read by the following ELSEIF or ELSE in the same block;
	 * it is saved and restored around each nested block, so IF statements inside a branch cannot
	 * change what the enclosing ELSE sees.
	 */
	private boolean ifVal;
	/**
	 * abort is set by abort(), and error is set by any log call with code ERROR; either one makes
	 * executeBean and executeBlock return false, which stops the remaining statements at every
	 * nesting level for the rest of the run.
	 */
	private boolean abort;
	private boolean error;
	/**
	 * Construction time in milliseconds; every non-INFO log line carries the time elapsed since
	 * this moment.
	 */
	private long starttime;
	private String queryfile;
	private String querystring;
	/**
	 * Parsed statements; when null, run parses querystring (reading queryfile first if needed)
	 * before executing.
	 */
	private List<StatementBean> queryList;
	/**
	 * Factory for field extractors in the current collection context; statements that build a
	 * collection push the current one onto stack, install a context-specific one, and pop it back
	 * afterwards.
	 */
	private ExtractorFactory factory;
	/**
	 * First EXPORT-type statement found anywhere inside the COLLECTION currently being executed,
	 * or null when the block has none.
	 */
	private StatementBean exportBean;
	/**
	 * Most recently built collection; the getCollection* accessors read it and decide between
	 * concepts and terms by its first element.
	 */
	private DTSObject[] collObjects;
	/**
	 * Per-statement caches, cleared at the start of each run, so the evaluator for a PRINT, LOG,
	 * IF or FOR statement is built once and reused each time the statement runs again inside a
	 * loop.
	 */
	private HashMap<StatementBean,ExportValuator> exporterMap;
	private HashMap<StatementBean,ConditionalEvaluator> conditionalMap;
	private HashMap<StatementBean,ForEvaluator> iteratorMap;
	/**
	 * Destination for text, XML and editor output; when it is null and outfileVar names a
	 * spreadsheet, records go to wb and sheet instead.
	 */
	private PrintWriter outWriter = null;
	private ExportValuator valuator = null;
	/**
	 * True once the export file has been opened in this run; openOutFile then appends instead of
	 * truncating, so successive PRINTs accumulate. Assigning EXPORTFILE resets it.
	 */
	private boolean fileIsActive;
	/**
	 * Column indices in sort priority, -1 meaning unused; writeData fills slots 0 to 2 from
	 * argument sort orders 1 to 3.
	 */
	private int[] sort = {-1, -1, -1, -1};
	private DTSQuery queryManager;
	/**
	 * User variables stored by SET; getUserVariableValue throws for a name that was never set.
	 */
	private HashMap<String,String> userTable;
	/**
	 * Fields of the current READ record; $1 reads index 0, $2 index 1, and so on.
	 */
	private List<String> readVars;
	private static final String[] WHO_TEXT = {"   The Terminology Query Language (TQL)",
			"was created by Sam Example, a.k.a. Dr. Query.", "            Happy querying!"};
	/**
	 * Shared LIFO for option snapshots (16 entries per saveState), saved factories and saved READ
	 * records; each push must be matched by a pop in reverse order, or restoreState will cast the
	 * wrong values.
	 */
	private Stack<Object> stack = new Stack<Object>();
	private Workbook wb;
	private Sheet sheet;
	/**
	 * Reusable buffer that writeRecord clears and refills for each text record.
	 */
	private StringBuffer resBuf = new StringBuffer();
	private PrintWriter logWriter = null;
	private Vector<ActionListener> listeners = new Vector<ActionListener>();

    /**
     * The default delimiters separating fields and groups when writing a TQL data file on export.
     * 
     * @return default field and group delimiters
     */
    public String getDefaultDelimiter() {
        // With the defaults this returns "|:", independent of the current DELIMITER setting.
        return TQL.DEFAULT_DELIMITER + TQL.DEFAULT_GROUP_DELIMITER;
    }
		
	/**
	 * Event codes passed to log, used as the ActionEvent id; decode maps COMPLETED, and any
	 * unknown code, to the label "Completed".
	 */
	public static final int    PROGRESS		= 1;
	public static final int    COMPLETED	= 2;
	public static final int    INTERRUPTED	= 3;
	public static final int    ERROR		= 4;
	public static final int    INFO			= 5;

	/**
	 * Set the TQL query string. This method is mutually exclusive to
	 * <code>setQueryfile()</code>.
	 */
	public void setQuerystring(String query)		{querystring = query; queryfile = null; queryList = null;}
	/**
	 * Sets the filename for the TQL query. The default TQL filename extension is <code>.tql</code>.
	 * 
	 * @see setQuerystring
	 */
	public void setQueryfile(String name)			{queryfile = name; querystring = null; queryList = null;}
	/**
	 * The <code>exportfile</code> is the file where TQL query output is
	 * directed. If the <code>exportfile</code> is a spreadsheet file,
	 * the spreadsheet sheet is specified by a colon
	 * following the file name:
	 * <br><code>spreadsheetfile.xls:sheetname</code>
	 * <br>If the sheet name is not specified, the default sheet name is 'Sheet1'.
	 * <br>If the sheet name does not exist in the file, a new sheet with that
	 * name is added while retaining the other sheets in that file.
	 */
	public void setExportfile(String name)			{outfileVar = name; outWriter = null;}
	/**
	 * A caller-supplied writer replaces the export file; because outfileVar is cleared,
	 * openOutFile and closeOutFile skip it, so the writer stays open for the caller. If the writer
	 * is a TQLPrintWriter, each record is printed together with its source object.
	 */
	public void setExportwriter(PrintWriter writer)	{outWriter = writer; outfileVar = null;}
	/**
	 * The list is used as given: run skips parsing whenever queryList is non-null.
	 */
	public void setQueryObject(List<StatementBean> array)			{queryList = array; querystring = null; queryfile = null;}
	
	/** Returns the delimiters used to separate fields and groups in a TQL-generated data file. */
	public String getDelimiter() {
		// Returns both characters, for example "|:" or ";:"; this is the value of the DELIMITER
		// variable.
		return fieldDelim + groupDelim;
	}
	
	/**
	 * For example, ";" gives field ";" and group ":"; ",#x" gives "," and "#" and ignores the
	 * rest; null or "" gives the two defaults.
	 */
	public void setDelimiter(String delim) {
		if (delim == null) delim = "";
		fieldDelim = (delim.length() > 0) ? delim.substring(0, 1) : DEFAULT_FIELD_DELIMITER;
		groupDelim = (delim.length() > 1) ? delim.substring(1, 2) : DEFAULT_GROUP_DELIMITER;
	}
	public boolean getHeader()				{return headerVar;} 
	public void setHeader(boolean header)	{headerVar = header;} 

	public String getAxisName() {
		return axisVar;
	}

	public void setAxisName(String axis) {
		axisVar = axis;
	}

	/**
	 * Resolves the current AXIS setting; on failure the message is logged as ERROR, which also
	 * stops query execution, and is then rethrown.
	 */
	public QualifiedObject getAxisObject(int nsid) throws Exception  {
		try {
			return getAxisObject(getAxisName(), nsid);
		}
		catch (Exception e) {
			String err = e.getMessage();
			log(err, ERROR);
			throw new Exception(err);
		}
	}

	/**
	 * Axis may be null in which case a default axis is used.
	 * The default axis is <code>DEFAULT_THESAURUS_AXIS</code>
	 * for non-ONTYLOG namespaces and null for ONTYLOG namespaces.
	 */
	public static QualifiedObject getAxisObject(String name, int nsid) throws Exception {
		// The namespace type decides the default when no axis name is given.
		Namespace space = NamespaceUtility.getInstance().getNamespace(nsid);
		if (name == null || name.equals("")) {
			// For ONTYLOG and ONTYLOG_EXTENSION namespaces with no axis name, the result is null
			// rather than an axis object.
			if (space.getNamespaceType().equals(NamespaceType.ONTYLOG) ||
			    space.getNamespaceType().equals(NamespaceType.ONTYLOG_EXTENSION))
				return null;
			name = DEFAULT_THESAURUS_AXIS;
		}
		boolean axisInv = false;
		// The "Inv " prefix is matched case-insensitively; for example, "INV Parent Of" sets
		// axisInv and leaves the name "Parent Of".
		if (name.toLowerCase().startsWith("Inv".toLowerCase() + " ")) {
			axisInv = true;
			name = name.substring("Inv".length()).trim();
		}
		// check if type is specified
		int type = 4608;
		String typeName = "";
		// A trailing "(TypeName)" is stripped only when QualifiedObject recognises the type name
		// (code > 0) and the parenthesis is not at index 0; otherwise the whole string stays the
		// name and the initial type code is kept.
		if (name.endsWith(")")) {
			int i = name.lastIndexOf("(");
			if (i > 0) {
				String s = name.substring(i+1, name.length()-1);
				int code = QualifiedObject.getCodeForTypeName(s);
				if (code > 0) {
					type = code;
					typeName = s;
					name = name.substring(0, i);
				}
			}
		}
		// axis name must be fully qualified with namespace name in square brackets
		if (!name.endsWith("]"))
			name += "[" + space.getName() + "]";
		// By this point the name is namespace-qualified; for example, "Parent Of" in namespace "N"
		// is looked up as "Parent Of[N]".
		DTSObject obj = QualifiedObject.getObjectForName(name, type, space.getName());
		
		String err = "";
		// Rebuilds the name as the user wrote it, with the "inv" prefix and the type suffix, so
		// error messages show it; for example, "inv Parent Of[N](X)".
		if (axisInv) name = "Inv".toLowerCase() + " " + name;
		if (!typeName.equals("")) name += "(" + typeName + ")";
		QualifiedObject qobj = null;
		if (obj == null) err = "Unknown Axis relationship '" + name + "'.";
		else if ((obj instanceof DTSRoleType) ||
			 ((obj instanceof AssociationType) && (((AssociationType)obj).getItemsConnected() == ItemsConnected.CONCEPTS))) { 
			// Accepted only for a role type, or for an association type whose items connected are
			// concepts; any other object type leads to the error message below.
			qobj = new QualifiedObject(obj, axisInv);
		}
		else err = "Axis relationship '" + name + "' must be a Role Type or Concept Association Type.";
		// Either the axis is returned, or an exception carrying the message built above is thrown.
		if (err.equals("")) return qobj;
		else throw new Exception(err);
	}


	public int getLimit() {
		return limitVar;
	}

	public void setLimit(int n) {
		limitVar = n;
	}


	public boolean getAppend() {
		return appendVar;
	}

	public void setAppend(boolean b) {
		appendVar = b;
	}

	public boolean getPruneTerms() {
		return pruneVar;
	}

	public void setPruneTerms(boolean b) {
		pruneVar = b;
	}

	public boolean getUnique() {
		return uniqueVar;
	}

	public void setUnique(boolean b) {
		uniqueVar = b;
	}


	public boolean getRetainHead() {
		return retainVar;
	}

	public void setRetainHead(boolean b) {
		retainVar = b;
	}

	public boolean getTypeDefs() {
		return typedefsVar;
	}

	public void setTypeDefs(boolean b) {
		typedefsVar = b;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String str) {
		dateFormat = str;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String str) {
		timeFormat = str;
	}

	/**
	 * Count of the last COLLECTION; stays 0 when an export of SUBSET or NAMESPACE skipped building
	 * the collection.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Inspects queryList, so the query must already be parsed.
	 */
	public boolean hasParameters() {
		return (TQLParser.hasParameters(queryList));
	}
	/**
	 * Replaces query parameters with the values in the supplied parameter map and parses
	 * the resulting query. Parsing errors, and queries without parameters, are logged
	 * as errors.
	 * 
	 * @return boolean True if the query is successfully parsed
	 */
	public boolean replaceParametersAndParse(HashMap<String,String> parameterMap) {
		// The order matters: read the file if there is no text, parse if there is no list
		// (hasParameters inspects the list), substitute values into the text, then parse that text
		// again and replace queryList. Any exception, including a query without parameters, is
		// logged as ERROR and yields false; the log writer is closed in every case.
		boolean exit;
		try {
			openLogWriter();
			// read and parse query if necessary
			if (querystring == null) {
				log("Reading " + queryfile, PROGRESS);
				querystring = TQLFileIO.readSpecFile(queryfile);
			}
			TQLParser parser = new TQLParser();
			// A list supplied through setQueryObject, or from an earlier parse, is reused here
			// instead of reparsing.
			if (queryList == null) {
				log("Parsing query string '" + querystring + "'", PROGRESS);
				queryList = parser.parse(querystring);
				log("Query successfully parsed", PROGRESS);
			}
			if (!hasParameters()) {
				throw new TQLParseException("Query does not have parameters.", null);				
			}
			// Substitution works on the raw query text, so querystring and queryList both reflect
			// the supplied values afterwards.
			querystring = TQLParser.replaceParameters(querystring, parameterMap);
			log("Parsing query string '" + querystring + "'", PROGRESS);
			queryList = parser.parse(querystring, true, true);
			log("Query successfully parsed", PROGRESS);
			exit = true;
			
		} catch (Exception e) {
			log(e.getMessage(), ERROR);
			exit = false;
		}
		finally {
			// Each public entry point opens the log in append mode and closes it here, so the log
			// file can be read between calls.
			if (logWriter != null) logWriter.close();
			logWriter = null;
		}
		return exit;
	}

	// -- Miscellaneous methods
	
	/** Terminates TQL query processing. */
	public void abort() {abort = true;}
		
	/**
	 * Returns a boolean state indicating whether TQL processing was aborted.
	 * Particularly important for asynchronous processing.
	 */
	public boolean isAborted() {return abort;}

	/** Parses the TQL statement(s) without running the query */	
	public boolean parse() {
		// Always reparses and replaces queryList; the file is read only when no query string is
		// set yet.
		boolean exit;
		try {
			openLogWriter();
			// read query if necessary
			if (querystring == null) {
				log("Reading " + queryfile, PROGRESS);
				querystring = TQLFileIO.readSpecFile(queryfile);
			}
			log("Parsing query string '" + querystring + "'", PROGRESS);
			TQLParser parser = new TQLParser();
			queryList = parser.parse(querystring);
			log("Query successfully parsed", PROGRESS);
			exit = true;

		} catch (Exception e) {
			e.printStackTrace();
			log(e.getMessage(), ERROR);
			exit = false;
		}
		finally {
			if (logWriter != null) logWriter.close();
			logWriter = null;
		}
		return exit;
	}

	/**
	 * Returns an array of the <code>StatementType</code>s in this query,
	 * including the types of nested statements.
	 */
	public StatementType[] getStatementTypes() {
		// Parses lazily; if parsing fails the result is an empty array, for which isReadonly
		// returns true.
		if (queryList == null) {
			if (!parse()) return new StatementType[0];
		}
		ArrayList<StatementType> types = new ArrayList<StatementType>();
		for (StatementBean bean : queryList) {
			getTypes(types, bean);
		}
		return types.toArray(new StatementType[0]);
	}
	
	/**
	 * Depth-first, parent before children; for example, a COLLECTION holding a FOR that holds a
	 * SET yields [COLLECTION, FOR, SET].
	 */
	private void getTypes(ArrayList<StatementType> list, StatementBean bean) {
		list.add(bean.getType());
		for (StatementBean subBean : bean.getNestedStatements()) {
			getTypes(list, subBean);
		}
	}

	/**
	 * Returns a flag indicating whether this TQL query should be considered
	 * read-only. This method returns true only if neither the query nor any of its nested
	 * statements edit the database.
	 */	
	public boolean isReadonly() {
		// The query counts as read-only only if every statement type, nested ones included, has
		// its readonly flag set.
		StatementType[] types = getStatementTypes();
		for (StatementType type : types) {
			if (!type.isReadonly()) return false;
		}
		return true;
	}


	// -- THREAD methods
	
	/**
	 * Runs the query specified by the query string, query file or statement list.
	 * The query can be stopped by calling abort().
	 */
	public void run() {
		// run can be invoked directly, as main does, or through Thread.start; either way it
		// executes on the calling thread.
		setPriority(Thread.NORM_PRIORITY);
		setName("TQL Query Thread " + this.getId());
		// The query service is fetched from DTSAppManager on each run, and event relays are
		// registered on it before execution begins.
		queryManager = DTSAppManager.getQuery();
		addListeners();
		try {
			// Resets per-run state, so one TQL object can run several times without keeping
			// collections, cached evaluators, user variables or READ records from a previous run.
			abort = false;
			error = false;
			collObjects = new DTSObject[0];
			exporterMap = new HashMap<StatementBean,ExportValuator>();
			conditionalMap = new HashMap<StatementBean,ConditionalEvaluator>();
			iteratorMap = new HashMap<StatementBean,ForEvaluator>();
			userTable = new HashMap<String,String>();
			readVars = new ArrayList<String>();
			openLogWriter();
			fileIsActive = false;
			try {
				log("Processing query" + ((queryfile == null) ? "" : " using file '" + queryfile + "'") + " ...", PROGRESS);
				// parse query if necessary
				if (queryList == null) {
					// parse() closes the log writer in its finally block, so it is reopened just
					// below.
					if (!parse()) throw new Exception("Processing terminated.");
					openLogWriter();
				}
				// Parameters must already be substituted, for example through
				// replaceParametersAndParse.
				if (hasUnresolvedParameters()) {
					throw new Exception("Unable to process query. Query has unresolved parameters.");
				}
				// The top-level factory has no collection context; COLLECTION and edit statements
				// install context-specific factories on top of it.
				factory = new ExtractorFactory(null, getAxisName(), getDateFormat());
				executeBlock(queryList, null);
				// Aborted and errored runs still end with a COMPLETED event, so listeners always
				// receive a final notification.
				if (isAborted()) log("Query processing aborted.", INTERRUPTED);
				if (isError()) log("Query processing terminated on error.", PROGRESS);
				log("Query processing completed.", COMPLETED);
				
			} catch (Exception e) {
				e.printStackTrace();
				log(e.getMessage(), ERROR);
			}
		}
		finally {
			// The log is closed and the query connection released even when execution throws.
			if (logWriter != null) logWriter.close();
			logWriter = null;
			try {
				DTSAppManager.getQuery().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the statements in order until one returns false; the options are restored afterwards.
	 * Because error is never cleared during a run, a single logged ERROR stops this block and
	 * every enclosing block.
	 */
	private boolean executeBlock(List<StatementBean> list, ObjectContext octx) throws Exception {
		saveState();
		for (int nq=0; nq<list.size(); nq++) {
			StatementBean bean = list.get(nq);
			if (!executeBean(bean, octx))
				break;
		}
		restoreState();
		return !isAborted() && !isError(); 
	}

	@SuppressWarnings("unchecked")
	private boolean executeBean(StatementBean bean, ObjectContext octx) throws Exception {
		StatementType type;
		List<ArgumentBean> args;
		String filen;
		boolean perm;
		String name;
		int n;
		DTSConcept[] cons;
		Term[] terms;
		DTSObject obj;
		
		try {
			// A null statement is skipped and counted as success.
			if (bean == null) {
				log("Null query statement.", PROGRESS);
				return true;
			}
			else type = bean.getType();
			
			// apply statement modifiers as TQL variables
			processModifiers(bean);
			// Modifiers become TQL variables before execution, and they stay set until the
			// enclosing block restores its state.
			args = bean.getArguments();
				
			// process bean
			switch(type) {
				// Export statements run only through doExport from their enclosing COLLECTION, so
				// reaching one here throws.
				case EXPORT:
				case EXPORT_NAMESPACE:
				case EXPORT_CONCEPTS:
				case EXPORT_SUBSET:
				{
					throw new Exception("EXPORT statement execution error.");
				}
				// When the statement has arguments, those resolved arguments select the concepts
				// to delete; otherwise the statement's collection is built under its own context.
				// For DELETE_TREES the third flag is the inverse of RETAIN_HEAD, which decides
				// whether the root concept is kept.
				case DELETE_CONCEPTS:
				case DELETE_TREES:
				{
					log("Deleting concepts ...", PROGRESS);
					Collection collx = ((CollectionStatement)bean).getCollection();
					if (collx.getType() != Collection.Type.CONCEPT) {
						log(type + " cannot be used in a Term context.", ERROR);
						break;
					}
					// PERMANENT is read as a statement modifier and passed to every delete call
					// below.
					perm = bean.getBooleanModifierValue("PERMANENT");
					// evaluate Namespace context for edit permission
					if (isEditableContext(collx)) {
						// IGNORE_EXISTENCE is passed through, so argument resolution can tolerate
						// names that do not resolve.
						if (args.size() != 0) {
							boolean ignoreExists = bean.getBooleanModifierValue("IGNORE_EXISTENCE");
							bean.resolveArguments(this, ignoreExists);
							if (type.equals(StatementType.DELETE_CONCEPTS))
								n = TQLEdit.deleteConcepts(this, bean, false, true, perm);
							else
								n = TQLEdit.deleteConcepts(this, bean, true, (!retainVar), perm);
						} else {
							// The current factory is saved so that the collection can be built
							// with one bound to its own context; it is popped back once the delete
							// is done.
							stack.push(factory);
							factory = new ExtractorFactory(collx.getContext(), getAxisName(), getDateFormat());
							cons = (DTSConcept[])collx.getObjects(this, factory);
							if (type.equals(StatementType.DELETE_CONCEPTS))
								n = TQLEdit.deleteConcepts(this, cons, false, true, perm);
							else
								n = TQLEdit.deleteConcepts(this, cons, true, (!retainVar), perm);
							factory = (ExtractorFactory)stack.pop();
						}
						// For example, n = 1 with PERMANENT logs "1 concept permanently deleted.",
						// while n = 3 logs "3 concepts deleted.".
						log("Delete operation " + (isAborted() ? "aborted. " : "completed. ") + n + " concept" + ((n == 1) ? "" : "s") + " " + (perm ? "permanently " : "") + "deleted.", PROGRESS);
					}
					break;
				}
				case DELETE_TERMS:
				{
					log("Deleting terms ...", PROGRESS);
					// This mirrors the concept delete: a concept collection is rejected with an
					// ERROR, and the terms come either from resolved arguments or from the
					// collection built under its own context.
					Collection collx = ((CollectionStatement)bean).getCollection();
					if (collx.getType() != Collection.Type.TERM) {
						log(type + " cannot be used in a Concept context.", ERROR);
						break;
					}
					perm = bean.getBooleanModifierValue("PERMANENT");
					if (isEditableContext(collx)) {
						if (args.size() != 0) {
							boolean ignoreExists = bean.getBooleanModifierValue("IGNORE_EXISTENCE");
							bean.resolveArguments(this, ignoreExists);
							n = TQLEdit.deleteTerms(this, bean, perm);
						} else {
							stack.push(factory);
							factory = new ExtractorFactory(collx.getContext(), getAxisName(), getDateFormat());
							terms = (Term[])collx.getObjects(this, factory);
							n = TQLEdit.deleteTerms(this, terms, perm);
							factory = (ExtractorFactory)stack.pop();
						}
						log("Delete operation " + (isAborted() ? "aborted. " : "completed. ") + n + " term" + ((n == 1) ? "" : "s") + " " + (perm ? "permanently " : "") + "deleted.", PROGRESS);
					}
					break;
				}
				// CREATE handles namespaces and authorities directly, after an admin-permission
				// check; subsets are checked for permission and then built from a collection, like
				// ConSets and TermSets. A missing permission logs an ERROR, which stops the query.
				case CREATE:
				{
					Context context = ((ContextStatement)bean).getContext();
					// The target context is resolved with the flag false here, whereas existing
					// contexts elsewhere are resolved with true.
					context.resolveContext(this, false);
					if (context.isNamespaceContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.NAMESPACE_ADMIN))) {
							log("No permission to create Namespace '" + context.getName() + "'.", ERROR);
							break;
						}
						if (TQLUtils.createNamespace(context))
							log("Namespace '" + context.getName() + "' created.", PROGRESS);
						else
							log("Error creating Namespace '" + context.getName() + "'.", ERROR);
						break;
					}
					if (context.isAuthorityContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.AUTHORITY_ADMIN))) {
							log("No permission to create Authority '" + context.getName() + "'.", ERROR);
							break;
						}
						if (TQLUtils.createAuthority(context))
							log("Authority '" + context.getName() + "' created.", PROGRESS);
						else
							log("Error creating Authority '" + context.getName() + "'.", ERROR);
						break;
					}
					if (context.isSubsetContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.SUBSET_ADMIN))) {
							log("No permission to create Subset '" + context.getName() + "'.", ERROR);
							break;
						}
					}
					
					// process Collection to create Subset, ConSet, or TermSet 
					stack.push(factory);
					Collection coll = ((ContextStatement)bean).getCollection();
					coll.getContext().resolveContext(this, true);
					factory = new ExtractorFactory(coll.getContext(), getAxisName(), getDateFormat());
					DTSObject[] objs = coll.getObjects(this, factory);
					// edit based on optional operator
					if (!((ContextStatement)bean).getOperator().equals("")) {
						DTSObject[] leftobjs = objs;
						((ContextStatement)bean).getRightCollection().getContext().resolveContext(this, true);
						objs = ((ContextStatement)bean).getRightCollection().getObjects(this, factory);
						// TQLUtils receives the right-hand objects first and the left-hand ones
						// second.
						String op = ((ContextStatement)bean).getOperator();
						if (op.equals("And")) {
							log("Performing Concept AND ...", PROGRESS);
							objs = TQLUtils.setAND(objs, leftobjs);			
						}
						else if (op.equals("And_Not")) {
							log("Performing Concept AND_NOT ...", PROGRESS);
							objs = TQLUtils.setANDNOT(objs, leftobjs);			
						}
						else if (op.equals("Or")) {
							log("Performing Concept OR ...", PROGRESS);
							objs = TQLUtils.setOR(objs, leftobjs);			
						}
						log(objs.length + " Concepts selected.", PROGRESS);
					}
					// Concept collections become a subset or a ConSet, term collections become a
					// TermSet; nothing is written once the query is aborted.
					if (coll.isConceptCollection()) {
						if (!isAborted()) {
							if (context.isSubsetContext()) {
								n = 0;
								log("Building definition for Subset '" + context.getName() + "' ...", PROGRESS);
								// The subset definition is an expression built from the selected
								// concepts; the subset is then created from it, and its reported
								// size is compared with the selection size.
								TSubsetExpression expr = TQLUtils.buildSubsetExpression(objs);
								if (expr == null)
									log("Error building definition for Subset '" + context.getName() + "'.", ERROR);
								else {
									log("Creating Subset '" + context.getName() + "' ...", PROGRESS);
									n = TQLUtils.createSubset(context, expr);
									// A count that differs from the number of selected concepts is
									// logged as ERROR, which stops further statements.
									if (n != objs.length) {
										log("Error building Subset '" + context.getName() + "'.", ERROR);
									}
								}
								// For example, n = 0 logs "Subset 'X' not created.", and n = 12
								// logs "created with 12 Concepts.".
								log("Create operation completed. Subset '" + context.getName() + "' " + ((n > 0) ? ("created with " + n + " Concepts.") : "not created."), PROGRESS);
							} else {
								log("Writing Concepts to ConSet '" + context.getName() + "' ...", PROGRESS);
								try {
									TQLConset.getInstance().writeConset(context.getName(), objs);
									log("ConSet operation completed. " + objs.length + " Concept records written.", PROGRESS);
								} catch (Exception e) {
									log("Error creating Conset '" + context.getName() + "':" + e.getMessage(), ERROR);
								}
							}
						}
					} else {
						// The count is logged before the abort check, so it appears even for an
						// aborted run.
						log(objs.length + " Terms selected.", PROGRESS);
						if (!isAborted()) {
							log("Writing Terms to TermSet '" + context.getName() + "' ...", PROGRESS);
							try {
								TQLTermset.getInstance().writeTermset(context.getName(), objs);
								log("TermSet operation completed. " + objs.length + " Term records written.", PROGRESS);
							} catch (Exception e) {
								log("Error creating TermSet '" + context.getName() + "':" + e.getMessage(), ERROR);
							}
						}
					}
					factory = (ExtractorFactory)stack.pop();
					break;
				}
				// The first matching context kind is handled and the statement ends; namespace,
				// subset and authority deletions require the matching admin permission, ConSet and
				// TermSet deletions do not.
				case DELETE:
				{
					Context ctx = ((ContextStatement)bean).getContext();
					ctx.resolveContext(this, true);
					if (ctx.isNamespaceContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.NAMESPACE_ADMIN))) {
							log("No permission to delete Namespace '" + ctx.getName() + "'.", ERROR);
							break;
						}
						if (TQLUtils.deleteNamespace(ctx.getName()))
							log("Namespace '" + ctx.getName() + "' deleted.", PROGRESS);
						else
							log("Error deleting Namespace '" + ctx.getName() + "'.", ERROR);
						break;
					}
					if (ctx.isSubsetContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.SUBSET_ADMIN))) {
							log("No permission to delete Subset '" + ctx.getName() + "'.", ERROR);
							break;
						}
						if (TQLUtils.deleteSubset(ctx.getName()))
							log("Subset '" + ctx.getName() + "' deleted.", PROGRESS);
						else
							log("Error deleting Subset '" + ctx.getName() + "'.", ERROR);
						break;
					}
					if (ctx.isAuthorityContext()) {
						if (!(DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.AUTHORITY_ADMIN))) {
							log("No permission to delete Authority '" + ctx.getName() + "'.", ERROR);
							break;
						}
						// The authority is fetched before deletion so that the KBTypeEvent fired
						// afterwards can still carry it.
						Authority auth = TQLUtils.getAuthority(ctx.getName());
						if (TQLUtils.deleteAuthority(ctx.getName())) {
							DTSAppManager.getQuery().getNamespaceQuery().fireKBTypeAction(new KBTypeEvent(this, auth, null));
							log("Authority '" + ctx.getName() + "' deleted.", PROGRESS);
						}
						else
							log("Error deleting Authority '" + ctx.getName() + "'.", ERROR);
						break;
					}
					if (ctx.isConSetContext()) {
						if (TQLConset.getInstance().deleteConset(ctx.getName()))
							log("ConSet '" + ctx.getName() + "' deleted.", PROGRESS);
						else
							log("Error deleting ConSet '" + ctx.getName() + "'.", ERROR);
						break;
					}
					if (ctx.isTermSetContext()) {
						if (TQLTermset.getInstance().deleteTermset(ctx.getName()))
							log("TermSet '" + ctx.getName() + "' deleted.", PROGRESS);
						else
							log("Error deleting TermSet '" + ctx.getName() + "'.", ERROR);
					}
					break;
				}
				// The old context must exist (resolved with true), while the new name is resolved
				// without that requirement (false).
				case RENAME:
				{
					Context ctx = ((ContextStatement)bean).getContext();
					ctx.resolveContext(this, true);
					Context newCtx = ((ContextStatement)bean).getCollection().getContext();
					newCtx.resolveContext(this, false);
					String newName = newCtx.getName();
					// An empty new name is logged as ERROR and nothing is renamed.
					if (newName.length() == 0) {
						log("New name cannot be null.", ERROR);
						break;
					}
					// Namespace and subset are alternatives; the authority check below is a
					// separate test, not part of that else chain.
					if (ctx.isNamespaceContext()) {
						if (TQLUtils.renameNamespace(ctx.getName(), newName))
							log("Namespace '" + ctx.getName() + "' renamed to '" + newName + "'.", PROGRESS);
						else
							log("Error renaming Namespace '" + ctx.getName() + "'.", ERROR);
					} else if (ctx.isSubsetContext()) {
						if (TQLUtils.renameSubset(ctx.getName(), newName))
							log("Subset '" + ctx.getName() + "' renamed to '" + newName + "'.", PROGRESS);
						else
							log("Error renaming Subset '" + ctx.getName() + "'.", ERROR);
					}
					if (ctx.isAuthorityContext()) {
						if (TQLUtils.renameAuthority(ctx.getName(), newName))
							log("Authority '" + ctx.getName() + "' renamed to '" + newName + "'.", PROGRESS);
						else
							log("Error renaming Authority '" + ctx.getName() + "'.", ERROR);
					}
					break;
				}
				// Arguments are resolved against the server before the edit; the last argument to
				// createConceptsTerms selects concepts (true) or terms (false).
				case CREATE_CONCEPTS:
				{
					log("Creating concepts ...", PROGRESS);
					if (isEditableContext(((CollectionStatement)bean).getCollection())) {
						boolean ignoreExists = bean.getBooleanModifierValue("IGNORE_EXISTENCE");
						// IGNORE_EXISTENCE is passed to argument resolution here, just as in the
						// delete statements.
						bean.resolveArguments(this, ignoreExists);
						n = TQLEdit.createConceptsTerms(this, (CollectionStatement)bean, true);
						log("Create operation " + (isAborted() ? "aborted. " : "completed. ") + n + " concept" + ((n == 1) ? "" : "s") + " created.", PROGRESS);
					}
					break;
				}
				case CREATE_TERMS:
				{
					log("Creating terms ...", PROGRESS);
					if (isEditableContext(((CollectionStatement)bean).getCollection())) {
						// resolve Attribute Assignment arguments
						boolean ignoreExists = bean.getBooleanModifierValue("IGNORE_EXISTENCE");
						bean.resolveArguments(this, ignoreExists);
						n = TQLEdit.createConceptsTerms(this, (CollectionStatement)bean, false);
						log("Create operation " + (isAborted() ? "aborted. " : "completed. ") + n + " term" + ((n == 1) ? "" : "s") + " created.", PROGRESS);
					}
					break;
				}
				// Requires an object context from an enclosing COLLECTION, FOR or READ, since octx
				// is dereferenced directly. The attribute set fetched for the edit comes from the
				// statement's own assignments.
				case DELETE_ATTRS:
				{
					obj = octx.getObject();
					Collection coll = ((CollectionStatement)bean).getCollection();
					perm = bean.getBooleanModifierValue("PERMANENT");
					
					// build edit Attribute Set
					if (coll.isConceptCollection()) {
						// Only the concept path receives the PERMANENT flag; term attribute
						// deletion takes no such argument.
						n = TQLEdit.deleteAttribute(this, factory, (ConceptContext)octx, (CollectionStatement)bean, 
								buildStatementCASD(bean), perm);
						name = "Concept";
					} else {
						n = TQLEdit.deleteAttributes(this, factory, (TermContext)octx, (CollectionStatement)bean, 
								buildStatementTASD(bean));
						name = "Term";
					}
					
					log(n + " attribute" + ((n == 1) ? "" : "s") + " deleted on " + name + " '" + obj.getName() + "'.", PROGRESS);
					break;
				}
				// SET and UPDATE_ATTRS share one path: each assignment to a variable is evaluated
				// against the context and stored, and only the remaining assignments edit
				// attributes of the context object. isSet is passed on to tell the two modes
				// apart.
				case SET:
				case UPDATE_ATTRS:
				{
					boolean isSet = (type == StatementType.SET);
					Collection coll = ((CollectionStatement)bean).getCollection();
					QualifiedObject qobj;
					String varName;
					String val;
					
					// process TQL Variable and User Variable assignments
					// build Attribute Assignment list
					ArrayList<ArgumentBean> attrArgs = new ArrayList<ArgumentBean>();
					// For example, SET DELIMITER = ";" changes fieldDelim at once, and the change
					// lasts until the enclosing block restores its state.
					for (ArgumentBean arg : args) {
						qobj = ((AssignmentArgument)arg).getAttribute();
						// TQL variables are set with logging on, unlike modifiers, which are
						// applied silently.
						if (TQLUtils.isVariable(qobj)) {
							varName = qobj.getName();
							// expand variable value and put in variable table
							val = evaluate(arg.getValue(), octx);
							if (TQLTokenizer.isUserVariable(varName))
								setUserVariable(varName, val);
							else
								setTQLVariable(varName, val, false);
						}
						else attrArgs.add(arg);
					}
					// apply remaining attribute assignments to the context object
					if (attrArgs.size() > 0) {
						// A statement that assigns only variables never touches the context
						// object; octx is needed here only when attribute assignments remain.
						if (coll.isConceptCollection()) {
							n = TQLEdit.setUpdateAttributes(this, factory, (ConceptContext)octx, attrArgs, coll, 
									buildStatementCASD(bean), isSet);
							name = "Concept";
						} else {
							n = TQLEdit.setUpdateAttributes(this, factory, (TermContext)octx, attrArgs, coll,
									buildStatementTASD(bean), isSet);
							name = "Term";
						}
						log(n + " attribute" + ((n == 1) ? "" : "s") + (isSet ? " set" : " updated") +
							" on " + name + " '" + octx.getObject().getName() + "'.", PROGRESS);
					}
					break;
				}
				// COLLECTION resolves its context and then does one of three things: run an edit
				// block without object context, export through doExport, or enumerate its objects
				// and run the nested block once for each.
				case COLLECTION:
				{
					Collection coll = ((CollectionStatement)bean).getCollection();
					coll.getContext().resolveContext(this, true);
					// if any nested statement edits objects execute the nested block without context and return
					if (isObjectEditBlock(bean)) {
						// Nested edit statements handle their own collections, so the block runs
						// once with a null context instead of once per object.
						return executeBlock(bean.getNestedStatements(), null);
					}
					// An export that does not fit the file type stops the query here; the reason
					// has already been logged as ERROR.
					if (!isValidExportBlock(bean)) return false;
					exportBean = getExportBean(bean);
					
					// build and cache collection with collection context factory
					stack.push(factory);
					// Reset first, so that SIZE and the getCollection* accessors report an empty
					// collection when it is not built.
					collObjects = new DTSConcept[0];
					size = 0;
					// the collection is not built for SUBSET or NAMESPACE exports
					if ((exportBean == null) || (exportBean.getType() != StatementType.EXPORT_SUBSET && exportBean.getType() != StatementType.EXPORT_NAMESPACE)) {
						log("Building collection ...", PROGRESS);
						factory = new ExtractorFactory(coll.getContext(), getAxisName(), getDateFormat());
						collObjects = coll.getObjects(this, factory);
						size = collObjects.length;
					}
					// A COLLECTION with no nested statements only builds the collection, which
					// stays available through getCollection* after the run.
					if (bean.getNestedStatements().size() > 0) {
						// if no export statement enumerate objects and execute nested statements
						if (exportBean == null) {
							// Each object is fetched again with all attributes and wrapped as a
							// concept or term context; enumeration stops as soon as the nested
							// block reports abort or error.
							for (int cnt=0; cnt<collObjects.length; cnt++) {
								// assign contextual object to local var
								ObjectContext xctx = (coll.isConceptCollection()) ?
									new ConceptContext(fillConcept((DTSConcept)collObjects[cnt], ALL_CASD)) :
									new TermContext(fillTerm((Term)collObjects[cnt], ALL_TASD));
								if (!executeBlock(bean.getNestedStatements(), xctx)) break;
								// Logged when cnt is 100, 200 and so on.
								if (cnt > 0 && cnt % PROGRESS_INCR == 0)
									log(cnt + " " + (coll.isConceptCollection() ? "Concept" : "Term") + ((cnt == 1) ? "" : "s") + " processed ...", PROGRESS);
							}
						}
						// else export collection
						else {
							// The collection context's effective date is passed on so that export
							// values are produced for that date.
							doExport(exportBean, collObjects, coll.getContext().getEffectiveDate());
						}
					}
					// Restores the factory that was current before this collection.
					factory = (ExtractorFactory)stack.pop();
					break;
				}
				// PRINT opens and closes the export file on each execution; after the first open
				// in a run, fileIsActive makes later PRINTs append.
				case PRINT:
				{
					// The extension is taken without any sheet suffix, so "out.xml" is refused
					// here.
					if ((outfileVar != null) && (getFileExtension(outfileVar, true).equals("xml")))
						throw new Exception("Cannot PRINT to xml file");
					// get output file, append, and close
					openOutFile();
					// build new export valuator if not cached for this statement
					if (exporterMap.get(bean) == null)
						exporterMap.put(bean, new ExportValuator(this, factory, args, new Date()));
					// A null context, as with a top-level PRINT, yields one row of empty field
					// values; literals and variables in the arguments are still evaluated.
					n = writeData(exporterMap.get(bean), args, new ObjectContext[] {octx}, false, false, false);
					closeOutFile();
					break;
				}
				// READ runs the nested block once for each record of a delimited file, whose
				// fields are reachable as $1, $2 and so on.
				case READ:
				{
					// The file name is an expression evaluated against the current context, so it
					// can include variables.
					filen = evaluate(((ArgumentBean)bean.getArguments().get(0)).getValue(), octx);
					// open new data section
					stack.push(readVars);
					n = 1;
					// The reader uses the current field delimiter, HEADER and LIMIT settings.
					TQLFileReader reader = new TQLFileReader(filen, fieldDelim, getHeader(), getLimit());
					log("Reading file '" + filen + "' ...", PROGRESS);
					while ((readVars = reader.nextRecord()) != null) {
						log("Processing record " + n + " of '" + filen + "'.", PROGRESS);
						// re-resolve nested conditionals against the current record
						resolveConditionals(bean);
						for (StatementBean bn : conditionalMap.keySet()) {
							ConditionalEvaluator evaluator = conditionalMap.get(bn);
							
						}
						
						// Processing of the file stops early once the nested block reports abort
						// or error.
						if (!executeBlock(bean.getNestedStatements(), octx)) break;
						n++;
					}
					// The outer READ record, or the empty list, is restored once the file is
					// finished.
					reader.close();
					readVars = (List<String>)stack.pop();
					log("File '" + filen + "' closed.", PROGRESS);
					break;
				}
				// LOG evaluates its arguments like PRINT, but writeData sends each record to log
				// as PROGRESS instead of to a file.
				case LOG:
				{
					// build new export valuator if not cached for this statement
					if (exporterMap.get(bean) == null)
						exporterMap.put(bean, new ExportValuator(this, factory, args, new Date()));
					n = writeData(exporterMap.get(bean), args, new ObjectContext[] {octx}, true, false, false);
					break;
				}
				// These statements are declarations handled by the parser and have no runtime
				// action.
				case PARAMETER:
				case CONSTRAIN:
					// nothing to execute for these statements
					break;
					
				// Needs a non-null context, since octx is dereferenced below. The ForEvaluator
				// yields the values of the attribute for the current object.
				case FOR:
				{
					// build new iterator if not cached for this statement
					if (iteratorMap.get(bean) == null)
						iteratorMap.put(bean, new ForEvaluator(this, ((ForStatement)bean).getAttribute(),
								factory, ((ForStatement)bean).getCollection()));
					// set attribute values into context object and call nested statements
					Object[] objs = iteratorMap.get(bean).evaluate(octx);
					// The context object carries the current iteration value, so fields inside the
					// nested block can refer to it.
					octx.setIteratingAttribute(((ForStatement)bean).getAttribute());
					for (int i = 0; i < objs.length; i++) {
						octx.setIteratingValue(objs[i]);
						if (!executeBlock(bean.getNestedStatements(), octx)) break;
					}
					break;
				}
				// Inside a chain, ELSEIF is skipped once an earlier IF or ELSEIF was true;
				// otherwise it is evaluated exactly like IF.
				case ELSEIF:
					// For example, IF false then ELSEIF true runs the ELSEIF block, and ifVal
					// becomes true, so a following ELSE is skipped.
					if (ifVal) break; // else fall-through to IF
				case IF:
					//call nestedBlock with nested statement list if conditional evaluates to true
					if (conditionalMap.get(bean) == null)
						conditionalMap.put(bean, new ConditionalEvaluator(this, ((IfStatement)bean).getSelectors(),
								factory, ((IfStatement)bean).getCollection()));
					// ifVal keeps this result for the ELSEIF and ELSE statements that follow.
					ifVal = conditionalMap.get(bean).evaluate(octx);
					if (ifVal) return executeBlock(bean.getNestedStatements(), octx);
					break;
				// Runs only when the preceding IF or ELSEIF chain left ifVal false.
				case ELSE:
					if (!ifVal) return executeBlock(bean.getNestedStatements(), octx);
					break;
					
				// The fixed text goes to listeners only, not to the console or the log file.
				case WHO:
					for (String mess : WHO_TEXT)
						fireActionEvent(PROGRESS, mess);
					break;

				default:
				{
					log("Unknown statement type '" + type + "'.", ERROR);
				}
			}
			// The same continuation test as executeBlock, so one logged ERROR ends the whole run.
			return !isAborted() && !isError(); 
		}
		catch (TQLParseException tpe) {
			// Parse errors raised during execution are rethrown as plain exceptions with the same
			// message, so run logs them as ERROR.
			throw new Exception(tpe.getMessage());
		}
	}

	// test if the Collection Context is editable in the current admin permission
	private boolean isEditableContext(Collection coll) {
		// Only namespace contexts are checked for write permission; any other kind of context is
		// treated as editable.
		Context ctx = coll.getContext();
		if (!ctx.isNamespaceContext()) return true;
		else if (TQLUtils.isWritableNamespace(ctx.getName())) return true;
		else {
			log("No permission to modify Namespace '" + ctx.getName() + "'.", ERROR);
			return false;
		}
	}

	/**
	 * Returns the Concept Collection from the most recent query.
	 * If the collection is a Term collection this method returns an empty array.
	 */
	public DTSConcept[] getCollection() {
		return getCollectionConcepts();
	}

	/**
	 * Returns the most recent query Collection as <code>DTSObject</code>s.
	 * This may be either DTSConcepts or Terms.
	 */
	public DTSObject[] getCollectionObjects() {
		return collObjects;
	}
	
	/**
	 * Returns the Concept Collection from the most recent query.
	 * If the collection is a Term collection this method returns an empty array.
	 */
	public DTSConcept[] getCollectionConcepts() {
		// Whether the collection holds concepts or terms is decided by the first element only.
		if (collObjects.length == 0 || collObjects[0] instanceof Term) return new DTSConcept[0];
		return (DTSConcept[])collObjects;
	}
	
	/**
	 * Returns the Term Collection from the most recent query.
	 * If the collection is a Concept collection this method returns an empty array.
	 */
	public Term[] getCollectionTerms() {
		if (collObjects.length == 0 || collObjects[0] instanceof DTSConcept) return new Term[0];
		return (Term[])collObjects;
	}

	/**
	 * Returns the Concept Collection as an array of <code>DTSConcept</code> 
	 * objects filled with the specified <code>ConceptAttributeSetDescriptor</code> 
	 * from the most recent query. 
	 * If the collection is a Term collection this method returns an empty array.
	 */
	public DTSConcept[] getCollection(ConceptAttributeSetDescriptor casd) throws DTSException {
		return getCollectionConcepts(casd);
	}
	
	/**
	 * Returns the Concept Collection as an array of <code>DTSConcept</code> 
	 * objects filled with the specified <code>ConceptAttributeSetDescriptor</code> 
	 * from the most recent query. 
	 * If the collection is a Term collection this method returns an empty array.
	 */
	public DTSConcept[] getCollectionConcepts(ConceptAttributeSetDescriptor casd) throws DTSException {
		// The fetched objects replace the entries of collObjects in place, so later accessors
		// return the filled objects too.
		if (collObjects.length == 0 || collObjects[0] instanceof Term) return new DTSConcept[0];
		// With a null descriptor the cached objects are returned as they are.
		if (casd != null) {
			for (int n=0; n<collObjects.length; n++) {
				collObjects[n] = queryManager.getSearchQuery().findConceptById(collObjects[n].getId(), 
					collObjects[n].getNamespaceId(), casd);
			}
		}
		return (DTSConcept[])collObjects;
	}
	
	/**
	 * Returns the Term Collection as an array of <code>Term</code> 
	 * objects filled with the specified <code>TermAttributeSetDescriptor</code> 
	 * from the most recent query. 
	 * If the collection is a Concept collection this method returns an empty array.
	 */
	public Term[] getCollectionTerms(TermAttributeSetDescriptor tasd) throws DTSException {
		if (collObjects.length == 0 || collObjects[0] instanceof DTSConcept) return new Term[0];
		if (tasd != null) {
			for (int n=0; n<collObjects.length; n++) {
				collObjects[n] = queryManager.getTermSearchQuery().findTermById(collObjects[n].getId(), 
					collObjects[n].getNamespaceId(), tasd);
			}
		}
		return (Term[])collObjects;
	}
	
	// -- private methods

	private void processModifiers(StatementBean bean) throws Exception {
		// Modifiers are set silently, which keeps the log free of one line per modifier.
		for (Modifier mod : bean.getModifiers()) {
			setTQLVariable(mod.getName(), mod.getValue(), true);
		}
	}

	/**
	 * True if any statement at any depth still carries parameters.
	 */
	private boolean hasUnresolvedParameters() {
		for (StatementBean bean : queryList) {
			if (hasUnresolvedParameters(bean)) return true;
		}
		return false;
	}

	private boolean hasUnresolvedParameters(StatementBean bean) {
		if (bean.getParameters().size() > 0) return true;
		for (StatementBean subBean : bean.getNestedStatements()) {
			if (hasUnresolvedParameters(subBean)) return true;
		}
		return false;
	}

	/**
	 * The object is fetched again by id and namespace with the requested attributes; a server
	 * failure becomes an exception naming the object.
	 */
	private DTSConcept fillConcept(DTSConcept con, ConceptAttributeSetDescriptor casd) throws Exception {
		try {
			return queryManager.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error fetching attributes for '" + QualifiedObject.getNameForObject(con) + "'.");			
		}
	}

	private Term fillTerm(Term term, TermAttributeSetDescriptor tasd) throws Exception {
		try {
			return queryManager.getTermSearchQuery().findTermById(term.getId(), term.getNamespaceId(), tasd);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error fetching attributes for '" + QualifiedObject.getNameForObject(term) + "'.");			
		}
	}

	// -- Expression evaluation

	// evaluate with a fixed field value
	private String evaluate(Expression expr, String value) throws Exception {
		// Fixed-value evaluation is used for export rows, where the extracted value stands in for
		// every field element.
		if (value == null) throw new Exception("Null expression value");
		return evaluate(expr, null, value);
	}

	// evaluate against an object context
	String evaluate(Expression expr, ObjectContext ctx) throws Exception {
		return evaluate(expr, ctx, null);
	}
	
	// String value, if given, is used for fields instead of the context values
	String evaluate(Expression expr, ObjectContext ctx, String value) throws Exception {
		// Elements alternate value, operator, value; for example, ["3", ADD_OP, "4"] evaluates to
		// "7", and ["a", CAT_OP, "b"] to "ab". An empty or null expression gives "".
		if ((expr == null) || (expr.getElements().size() == 0)) return ("");
		StringBuffer sb = new StringBuffer();
		String elementValue = "";
		ExpressionElement.Type op;
		String[] values;
		ExpressionElement element;
		float f1, f2;

		for (int n=0; n<expr.getElements().size(); n++) {
			// The first value has no operator in front of it, so it is concatenated onto the empty
			// buffer.
			if (n == 0) op = ExpressionElement.Type.CAT_OP;
			else op = expr.getElements().get(n++).getType();
			element = expr.getElements().get(n);
			// get element value for appropriate type
			switch (element.getType()) {
				case TQL_VARIABLE:
					elementValue = getTQLVariableValue((String)element.getValue());
					break;
				case SYSTEM_VARIABLE:
					elementValue = getReadVariableValue((String)element.getValue());
					break;
				case USER_VARIABLE:
					elementValue = getUserVariableValue((String)element.getValue());
					break;
				case LITERAL:
					elementValue = updateValue((String)element.getValue(), this);
					break;
				case FIELD:
					// if value is not passed use first value from context
					if (value == null) {
						// A field needs either a passed value or an object context; with neither,
						// the evaluation fails.
						if (ctx == null)
							throw new Exception("No object context for element '" + element.toString() + "'.");
						if (ctx.isConceptContext()) {
							values = factory.getExtractor(element.getField()).extractValues((ConceptContext)ctx);
						} else {
							values = factory.getExtractor(element.getField()).extractValues((TermContext)ctx);
						}
						// Only the first extracted value is used; a field with no values
						// contributes "".
						elementValue = (values.length == 0) ? "" : values[0];
					}
					else elementValue = value;
					break;
				default:
					throw new Exception("Unknown expression element: '" + element.getType() + "'.");
			}
			// concatenate depending on op.  all values are strings at this point
			switch (op) {
				// Arithmetic treats the whole result so far as the left operand; for example, "1"
				// CAT "2" ADD "3" gives 12 + 3 = "15".
				case ADD_OP:
					f1 = TQLUtils.parseFloat(sb.toString());
					f2 = TQLUtils.parseFloat(elementValue);
					sb.setLength(0);
					sb.append(floatToString(f1 + f2));
					break;
				case SUB_OP:
					f1 = TQLUtils.parseFloat(sb.toString());
					f2 = TQLUtils.parseFloat(elementValue);
					sb.setLength(0);
					sb.append(floatToString(f1 - f2));
					break;
				case CAT_OP:
					sb.append(elementValue);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Drops a trailing ".0"; for example, 7.0 becomes "7", while 2.5 stays "2.5".
	 */
	private String floatToString(float f) {
		String str = "" + f;
		if (str.endsWith(".0"))
			return (str.substring(0, str.length()-2));
		return str;
	}

	String updateValue(String value, TQL exporter) {
		if (value.indexOf("@D") >= 0)
			value = replace(value, "@D", getCurrentDate());
		if (value.indexOf("@T") >= 0)
			value = replace(value, "@T", getCurrentTime());
		if (value.indexOf("@d") >= 0)
			value = replace(value, "@d", getCurrentDate());
		if (value.indexOf("@t") >= 0)
			value = replace(value, "@t", getCurrentTime());
		return value;
	}

	private String replace(String str, String code, String value) {
		if (str.indexOf(code) < 0) return str;
		String res = "";
		int i = 0;
		int j;
		while ((j = str.indexOf(code, i)) >= 0) {
			res += str.substring(i, j) + value;
			i = j + code.length();
		}
		res += str.substring(i, str.length());
		return res;
	}

	private String getCurrentDate() {
		return (new SimpleDateFormat(getDateFormat())).format(new Date());
	}
	
	private String getCurrentTime() {
		return (new SimpleDateFormat(getTimeFormat())).format(new Date());
	}

	/**
	 * One label per export argument, written only when both the header flag and HEADER are set.
	 */
	private String[] getTextHeader(List<ArgumentBean> args) {
		String[] header = new String[args.size()];
		for (int an=0; an<args.size(); an++) {
			header[an] = ((ExportArgument)args.get(an)).getLabelString();
		}
		return header;
	}

	private void resolveConditionals(StatementBean bean) throws Exception {
		for (StatementBean b : bean.getNestedStatements()) {
			if (conditionalMap.containsKey(bean)) {
				ConditionalEvaluator evaluator = conditionalMap.get(bean);
				evaluator.resolve();
			}
			resolveConditionals(b);
		}
	}


	// -- Export functions

	/**
	 * Exports the collection objects for an EXPORT statement as text, spreadsheet or XML.
	 * @param objs The collection objects to export.
	 * @param date Effective date of the collection context.
	 */
	private int doExport(StatementBean bean, DTSObject[] objs, Date date) throws Exception {
		// Runs one export with the statement's own modifiers applied, such as EXPORTFILE, APPEND
		// or LIMIT, and restores the previous options afterwards. It returns the number of records
		// or objects exported.
		String s;
		
		int n = 1;
		saveState();
		// Applied after saveState, so the modifiers last only for this export.
		processModifiers(bean);
		switch(bean.getType()) {
			case EXPORT:
			{
				if (outfileVar != null) {
					log(((appendVar) ? "Appending" : "Exporting") + " to '" + outfileVar + "' ...", PROGRESS);
					openOutFile();
				}
				else {
					log("Writing data ...", PROGRESS);
				}
				// XML is chosen from the export file's extension with any sheet suffix removed;
				// with no export file, output is text.
				boolean xml = ((outfileVar != null) && (getFileExtension(outfileVar, true).equals("xml")) ? true : false);
				if (xml) {
					try {
						ExportValuator valuator = new ExportValuator(this, factory, bean.getArguments(), date);
						DTSExportXML exporter = new DTSExportXML(this, bean, typedefsVar, outWriter, optionsVar);
						exporter.writeXML(convertObjectsToConcepts(objs), valuator);
						closeOutFile();
						// Success reports the object count; an XML failure is logged as ERROR and
						// reports 0.
						n = objs.length;
					}
					catch (Exception e) {
						log(e.getMessage(), ERROR);
						n = 0;
					}
				}
				else {
					// build new export valuator 
					ExportValuator valuator = new ExportValuator(this, factory, bean.getArguments(), date);
					// pass export objects directly
					n = writeData(valuator, bean.getArguments(), convertObjectsToContexts(objs), false, true, true);
					closeOutFile();
				}
				break;
			}
			case EXPORT_NAMESPACE:
			case EXPORT_CONCEPTS:
			case EXPORT_SUBSET:
			{
				// open out file
				openOutFile();
				DTSExportXML exporter = new DTSExportXML(this, bean, typedefsVar, outWriter, optionsVar);
				// The label is the part of the type name after the underscore; for example,
				// EXPORT_CONCEPTS logs "Writing CONCEPTS ...".
				s = bean.getType().toString().substring(bean.getType().toString().indexOf("_") + 1);
				log("Writing " + s + " to '" + ((outfileVar == null) ? "Console" : outfileVar) + "' ...", PROGRESS);
				// Whole-object exports take no argument valuator, so the XML writer decides the
				// content.
				exporter.writeXML(convertObjectsToConcepts(objs), null);
				closeOutFile();
				log("Export operation completed.", PROGRESS);
				break;
			}
		}
		// Matches the saveState at the top of this method.
		restoreState();
		return n;
	}
	
	private DTSConcept[] convertObjectsToConcepts(DTSObject[] objs) {
		// Copies the objects element by element into a DTSConcept array for the XML writer.
		DTSConcept[] cons = new DTSConcept[objs.length];
		for (int i = 0; i < objs.length; i++) {
			cons[i] = (DTSConcept)objs[i];
		}
		return cons;
	}
	
	private ObjectContext[] convertObjectsToContexts(DTSObject[] objs) {
		// The context type is taken from the first object; an empty input gives an empty array.
		ObjectContext[] ctxs = new ObjectContext[objs.length];
		if (objs.length > 0) {
			if (objs[0] instanceof DTSConcept) {
				for (int i = 0; i < objs.length; i++) {
					ctxs[i] = new ConceptContext((DTSConcept) objs[i]);
				}
			} else {
				for (int i = 0; i < objs.length; i++) {
					ctxs[i] = new TermContext((Term) objs[i]);
				}
			}
		}
		return ctxs;
	}
	
	// Evaluates the arguments for each context and writes the resulting records.
	// A null context produces a record of empty values.
	private int writeData(ExportValuator valuator, List<ArgumentBean> args,
			ObjectContext[] ctxs, boolean toLog, boolean doLog, boolean doHeader) throws Exception {
		// Turns each context into one or more rows of evaluated argument values, optionally
		// removes duplicates and sorts, then writes, logs or prints them. LIMIT counts objects,
		// not rows; for example, 500 contexts with LIMIT 100 evaluate only the first 100.
		Vector<String[]> results = new Vector<String[]>();
		String[] dataHeader = new String[0];
		String[] array;
		
		// process header(s)
		if (doHeader) {
			// Labels are built whenever the header flag is passed, but written only when HEADER is
			// also true.
			dataHeader = getTextHeader(args);
		}
		// for TQL Editor output, records carry the index of their context
		boolean isEditor = isEditorOutput();
		// A null first context means a top-level PRINT or LOG, which has no object to attach to
		// editor output.
		boolean isTopLevel = ((ctxs.length > 0) && ctxs[0] == null);
		
		// set sort order based on arg-specified values
		Arrays.fill(sort, -1);
		// For example, sort order 1 on argument 3 and sort order 2 on argument 0 give {3, 0, -1,
		// -1}.
		for (int fn=0; fn<args.size(); fn++) {
			ExportArgument arg = (ExportArgument)args.get(fn);
			int n = arg.getSortorder();
			// Sort orders outside 1 to 3 are ignored.
			if ((n > 0) && (n < sort.length))
				sort[n-1] = fn;
		}
		// process contexts and build data array
		int len = ctxs.length;
		// LIMIT applies only to real object contexts, and 0 means no limit.
		if ((ctxs.length > 0) && (ctxs[0] != null) && (limitVar > 0)) {
			log("Limiting export to " + limitVar + " " + (ctxs[0].isConceptContext() ? "Concept" : "Term") + ((limitVar == 1) ? "" : "s") + ".", PROGRESS);
			len = Math.min(len, limitVar);
		}
		if (doLog)
			log("Gathering field data ...", PROGRESS);
		int n;
		for (n=0; (n<len) && !isAborted(); n++) {
			ObjectContext ctx = ctxs[n];
			if (ctx != null) {
				if (ctx.isConceptContext()) {
					try {
						// Each object is fetched again with exactly the attributes the export
						// arguments need, in its own namespace.
						ConceptAttributeSetDescriptor casd = valuator.getOutputCASD(ctx.getNamespaceId());
						// The object's snapshot date is copied so that the fetched attributes
						// belong to the same version of the object.
						casd.setSnapshotDate(((DTSConcept)ctx.getObject()).getSnapshotDate());
						((ConceptContext)ctx).refresh(casd);
					}
					catch (Exception e) {
						log("Error fetching attributes for Concept '" + ctx.getObject().getName() + "'.", ERROR);
						// The object is skipped and the error logged; because an ERROR is logged,
						// the enclosing statements stop afterwards.
						continue;
					}
				}
				else {
					try {
						TermAttributeSetDescriptor tasd = valuator.getOutputTASD(ctx.getNamespaceId());
						tasd.setSnapshotDate(((Term)ctx.getObject()).getSnapshotDate());
						((TermContext)ctx).refresh(tasd);
					}
					catch (Exception e) {
						log("Error fetching attributes for Term '" + ctx.getObject().getName() + "'.", ERROR);
						continue;
					}
				}
			}
			Vector<String[]> rows;
			// A null context yields a single row of empty strings, one per argument.
			if (ctx == null) {
				array = new String[args.size()];
				for (int i=0; i<args.size(); i++) array[i] = "";
				rows = new Vector<String[]>();
				rows.add(array);
			} else {
				// One context may yield several rows, for example one per value of a multi-valued
				// attribute.
				rows = valuator.evaluate(ctx);
			}
			// expand array values
			for (int i=0; i<rows.size(); i++) {
				// Editor output adds the context index as an extra last column, so that each
				// written record can be tied back to its object after uniqueness and sorting.
				if (isEditor)
					results.add(extendArray(expandValues(rows.get(i), args), n + ""));
				else
					results.add(expandValues(rows.get(i), args));					
			}
			if (n > 0 && n % PROGRESS_INCR == 0)
				log(n + " concepts processed ...", PROGRESS);
		}
		// After an abort nothing is written, and the number of contexts processed so far is
		// returned.
		if (isAborted()) return n;

		// constrain results if UNIQUE
		// sort array if so indicated
		if (uniqueVar) {
			if (doLog)
				log("Removing duplicate lines ...", PROGRESS);
			// Keeps the first occurrence of each row and compares only the argument columns, so
			// the editor's index column does not stop duplicates from being removed.
			for (int i=0; i<results.size(); i++) {
				for (int j=i+1; j<results.size(); j++) {
					// if arrays are equal, remove duplicate
					if (arraysEqual(results.get(i), results.get(j), 0, args.size()))
						results.remove(j--);
				}
			}
		}
		// Rows are sorted only when some argument has sort order 1, since sort[0] holds the
		// primary column.
		String[][] data = results.toArray(new String[0][0]);
		if (sort[0] >= 0) {
			if (doLog)
				log("Sorting export lines ...", PROGRESS);
			Arrays.sort(data, new DTSExportComparator(sort));
		}
		// write header if requested
		if (doHeader && headerVar)
			writeRecord(null, dataHeader);

		// write or log output records
		n = 0;
		// The abort flag is checked before each record, so a stopped run writes a prefix of the
		// data.
		for (n=0; n<data.length; n++) {
			if (isAborted()) return n;
			if (toLog) {
				for (String str : reduceArray(data[n])) {
					log(str, PROGRESS);
				}
			} else if (isEditor)
				// top-level records have no object to attach
				writeRecord(isTopLevel ? null :
						ctxs[Integer.parseInt(data[n][args.size()])].getObject(), reduceArray(data[n]));
			else
				writeRecord(null, data[n]);
			if (doLog)
				if (n > 0 && n % PROGRESS_INCR == 0)
					log(n + " records written ...", PROGRESS);
		}
		if (doLog) {
			// The logged count includes the header line when one was written.
			int cnt = (doHeader && headerVar) ? n+1 : n;
			log("Output completed. " + cnt + " record" + ((cnt == 1) ? "" : "s") + " written.", PROGRESS);
		}
		return (doHeader) ? n + 1 : n;
	}

	private String[] expandValues(String[] values, List<ArgumentBean> args) throws Exception {
		// Works in place: each extracted value is run through its argument's expression, so
		// literals and variables wrap the value; for example, FIELD CAT "-x" turns "abc" into
		// "abc-x".
		for (int idx=0; idx<args.size(); idx++) {
			Expression expr = ((ExportArgument)args.get(idx)).getValue();
			values[idx] = evaluate(expr, values[idx]);
		}
		return values;
	}

	private String[] extendArray(String[] array, String val) {
		// For example, ["a", "b"] extended with "3" gives ["a", "b", "3"].
		int len = array.length;
		String[] newArray = new String[len + 1];
		System.arraycopy(array, 0, newArray, 0, len);
		newArray[len] = val;
		return newArray;
	}

	private String[] reduceArray(String[] array) {
		// Drops the last column, undoing extendArray.
		int len = array.length;
		String[] newArray = new String[len - 1];
		System.arraycopy(array, 0, newArray, 0, len - 1);
		return newArray;
	}

	private boolean arraysEqual(String[] array1, String[] array2, int start, int end) {
		// Compares columns from start up to, but not including, end.
		for (int i=start; i<end; i++) {
			if (!array1[i].equals(array2[i])) return false;
		}
		return true;
	}

	// -- AttributeSets
	
	private ConceptAttributeSetDescriptor buildStatementCASD(StatementBean bean) {
		// Collects each assignment's target attribute plus any attributes named in its value and
		// modifier expressions, so the object is fetched with everything the edit reads or writes.
		ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("tql");
		for (ArgumentBean arg : bean.getArguments()) {
			AssignmentArgument assignArg = (AssignmentArgument)arg;
			AttributeSetManager.addAttribute(assignArg.getAttribute(), casd);			
			Expression expr = assignArg.getValue();
			if (expr != null) AttributeSetManager.addAttribute(expr.getExpressionAttribute(), casd);			
			expr = assignArg.getModifierValue();
			if (expr != null) AttributeSetManager.addAttribute(expr.getExpressionAttribute(), casd);			
		}
		return casd;
	}

	private TermAttributeSetDescriptor buildStatementTASD(StatementBean bean) {
		// Term counterpart of buildStatementCASD, collecting the same three attribute sources.
		TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor("tql");
		for (ArgumentBean arg : bean.getArguments()) {
			AssignmentArgument assignArg = (AssignmentArgument)arg;
			AttributeSetManager.addAttribute(assignArg.getAttribute(), tasd);			
			Expression expr = assignArg.getValue();
			if (expr != null) AttributeSetManager.addAttribute(assignArg.getValue().getExpressionAttribute(), tasd);			
			expr = assignArg.getModifierValue();
			if (expr != null) AttributeSetManager.addAttribute(assignArg.getModifierValue().getExpressionAttribute(), tasd);			
		}
		return tasd;
	}

	// -- Variable table methods -----------------------------------------------------

	private void initVariables(String log) {
		// Sets the default options; called only from the constructor, so the values persist across
		// runs except where blocks restore them.
		axisVar		= "";
		dateFormat	= DEFAULT_DATE_FORMAT;
		timeFormat	= DEFAULT_TIME_FORMAT;
		outfileVar	= null;
		logfileVar	= log;
		fieldDelim  = DEFAULT_FIELD_DELIMITER;
		groupDelim  = DEFAULT_GROUP_DELIMITER;
        headerVar	= false;
        pruneVar	= false;
        uniqueVar	= false;
        limitVar	= 0;
        appendVar	= false;
        retainVar	= false;
        typedefsVar	= false;
        objectVar	= false;
        optionsVar	= "";
        readVars	= new ArrayList<String>();
	}

	// pushes TQL options vector onto stack
	private void saveState() {
		// Sixteen values are pushed here and popped in exact reverse order by restoreState; adding
		// an option means changing both methods together.
		stack.push(axisVar);
		stack.push(fieldDelim);
		stack.push(groupDelim);
		stack.push(outfileVar);
		stack.push(new Boolean(headerVar));
		stack.push(new Boolean(pruneVar));
		stack.push(new Boolean(uniqueVar));
		stack.push(new Integer(limitVar));
		stack.push(new Boolean(appendVar));
		stack.push(new Boolean(retainVar));
		stack.push(new Boolean(typedefsVar));
		stack.push(new Boolean(objectVar));
		stack.push(dateFormat);
		stack.push(timeFormat);
		stack.push(new Boolean(ifVal));
		stack.push(optionsVar);
	}

	private void restoreState() throws Exception {
		// The first value popped is the last one saveState pushed.
		optionsVar	= (String)stack.pop();
		ifVal		= ((Boolean)stack.pop()).booleanValue();
		timeFormat	= (String)stack.pop();
		dateFormat	= (String)stack.pop();
		objectVar	= ((Boolean)stack.pop()).booleanValue();
		typedefsVar	= ((Boolean)stack.pop()).booleanValue();
		retainVar	= ((Boolean)stack.pop()).booleanValue();
		appendVar	= ((Boolean)stack.pop()).booleanValue();
		limitVar	= ((Integer)stack.pop()).intValue();
		uniqueVar	= ((Boolean)stack.pop()).booleanValue();
		pruneVar	= ((Boolean)stack.pop()).booleanValue();
		headerVar	= ((Boolean)stack.pop()).booleanValue();
		outfileVar	= (String)stack.pop();
		groupDelim	= (String)stack.pop();
		fieldDelim	= (String)stack.pop();
		axisVar		= (String)stack.pop();
	}

	// -- TQL variable expansion methods -----------------------------------------------------
	
	// returns the value of a TQL Variable
	String getTQLVariableValue(String name) throws Exception {
		// Names are case-sensitive; any name outside this list throws.
		if      (name.equals("AXIS"))			return getAxisName();
		else if (name.equals("DELIMITER"))		return getDelimiter();
		else if (name.equals("EXPORTFILE"))		return ((outfileVar == null) ? "" : outfileVar);
		else if (name.equals("HEADER"))			return booleanToString(getHeader());
		else if (name.equals("PRUNE_TERMS"))	return booleanToString(getPruneTerms());
		else if (name.equals("UNIQUE"))			return booleanToString(getUnique());
		else if (name.equals("LIMIT"))			return "" + getLimit();
		else if (name.equals("APPEND"))			return booleanToString(getAppend());
		else if (name.equals("RETAIN_HEAD"))	return booleanToString(getRetainHead());
		else if (name.equals("TYPEDEFS"))		return booleanToString(getTypeDefs());
		else if (name.equals("DATE_FORMAT"))	return getDateFormat();
		else if (name.equals("TIME_FORMAT"))	return getTimeFormat();
		else if (name.equals("SIZE"))			return "" + getSize();
		// used to pass options to print and export XML
		else if (name.equals("OPTIONS"))		return optionsVar;
		else throw new Exception("Unknown TQL Variable '" + name + "'.");
	}
	
	private String booleanToString(boolean b) {
		return (b ? "true" : "false");
	}
	
	/**
	 * A leading '$' selects a READ field; any other name is looked up as a user variable.
	 */
	public String getUserOrSystemVariableValue(String varName) throws Exception {
		// get any read variables
		if (varName.charAt(0) == '$') {
			return getReadVariableValue(varName);
		}
		// error if user variable is unknown
		else return getUserVariableValue(varName);			
	}

	/**
	 * Only the character after '$' is used, as a one-based index; for example, "$2" gives idx 1,
	 * the second field. An index beyond the current record gives "".
	 */
	public String getReadVariableValue(String name) {
		int idx = name.charAt(1) - '1';
		if (idx >= readVars.size()) return "";
		else return readVars.get(idx);
	}


    public String getUserVariableValue(String name) throws Exception {
    	// Unlike READ fields, an unknown user variable is an error, not an empty string.
    	if (!userTable.containsKey(name)) throw new Exception("Unknown user variable '" + name + "'.");
    	return userTable.get(name);
    }

	private void setUserVariable(String name, String value) {
		// Every assignment is logged, whether it comes from SET or elsewhere.
		userTable.put(name, value);
		log(name + " set to '" + value + "'.", PROGRESS);
	}

	private void setTQLVariable(String name, String value, boolean silent) throws Exception {
		// Values are validated per variable: flags must be yes, no, true or false, LIMIT and SIZE
		// must be integers, and EXPORTFILE, DATE_FORMAT and TIME_FORMAT must be non-empty. A few
		// further names that statements read as modifiers are accepted and not stored, and any
		// other name throws.
		if      (name.equals("AXIS")) 			axisVar			= value;
		else if (name.equals("DELIMITER")) 		setDelimiter(value);
		else if (name.equals("EXPORTFILE"))	{	outfileVar 		= testEmptyValue(value, "EXPORTFILE"); fileIsActive = false; }
		else if (name.equals("HEADER")) 		headerVar		= testBoolean(value);
		else if (name.equals("PRUNE_TERMS")) 	pruneVar		= testBoolean(value);
		else if (name.equals("UNIQUE")) 		uniqueVar		= testBoolean(value);
		else if (name.equals("LIMIT")) 			limitVar 		= testInteger(value);
		else if (name.equals("APPEND")) 		appendVar 		= testBoolean(value);
		else if (name.equals("RETAIN_HEAD")) 	retainVar 		= testBoolean(value);
		else if (name.equals("TYPEDEFS")) 		typedefsVar 	= testBoolean(value);
		else if (name.equals("DATE_FORMAT")) 	dateFormat		= testEmptyValue(value, "DATE_FORMAT");
		else if (name.equals("TIME_FORMAT")) 	timeFormat		= testEmptyValue(value, "TIME_FORMAT");
		else if (name.equals("SIZE")) 			size 			= testInteger(value);
		else if (name.equals("OPTIONS")) 		optionsVar 		= value;
		// these names are accepted but not stored here
		else if (name.equals("CONCEPTS"))	{ }
		else if (name.equals("TERMS"))		{ }
		else if (name.equals("Status"))	{ }
		else if (name.equals("PERMANENT"))	{ }
		else if (name.equals("SUBSET_VIEW"))	{ }
		else if (name.equals("IGNORE_EXISTENCE"))	{ }
		else throw new Exception("Unknown TQL Variable '" + name + "'.");
		// Modifiers set silently; SET assignments are logged.
		if (!silent)
			log(name + " set to '" + value + "'.", PROGRESS);
	}

	private String testEmptyValue(String value, String keyword) throws Exception {
		// Only the empty string is rejected; whitespace passes.
		if (value.equals(""))
			throw new Exception("Empty value not permitted for " + keyword + ".");
		else return value;
	}

	private boolean testBoolean(String str) throws Exception {
		// Matching ignores case, so "Yes", "TRUE" and "no" are all accepted.
		str = str.toLowerCase();
	    if      (str.equalsIgnoreCase("yes"))   return true;
	    else if (str.equalsIgnoreCase("no"))    return false;
	    else if (str.equalsIgnoreCase("true"))  return true;
	    else if (str.equalsIgnoreCase("false")) return false;
	    else throw new Exception("Improper boolean value '" + str + "'.");
	}

	private int testInteger(String str) throws Exception {
	    try {
	    	// For example, "10" gives 10, while "ten" or "" throws with a TQL-specific message.
	    	return Integer.parseInt(str);
	    }
	    catch (Exception e) {
			throw new Exception("Improper integer value '" + str + "'.");
		}
	}

	// -- TQL Event methods -----------------------------------------------------
	
	private void addListeners() {
		// Each listener hands the event it receives to the EventQueue through invokeLater, and
		// there fires it again through the same query object, so the firing happens on the Swing
		// event thread.
		DTSAppManager.getQuery().getNamespaceQuery().addNamespaceListener(new NamespaceListener() {
			public void namespaceActionOccurred(final NamespaceEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getNamespaceQuery().fireNamespaceAction(evt);
					}
				});
			}
		} );

		DTSAppManager.getQuery().getNamespaceQuery().addKBTypeListener(new KBTypeListener() {
			public void kbtypeActionOccurred(final KBTypeEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getNamespaceQuery().fireKBTypeAction(evt);
					}
				});
			}
		} );

		DTSAppManager.getQuery().getSubsetQuery().addSubsetListener(new SubsetListener() {
			public void subsetActionOccurred(final SubsetEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getSubsetQuery().fireSubsetEvent(evt);
					}
				});
			}
		} );

		DTSAppManager.getQuery().getThesaurusQuery().addConceptListener(new ConceptListener() {
			public void conceptActionOccurred(final ConceptEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getThesaurusQuery().fireConceptAction(evt);
					}
				});
			}
		} );

		DTSAppManager.getQuery().getTermQuery().addTermListener(new TermListener() {
			public void termActionOccurred(final TermEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getTermQuery().fireTermAction(evt);
					}
				});
			}
		} );
		
		DTSAppManager.getQuery().getOntylogExtConceptQuery().addConceptListener(new ConceptListener() {
			public void conceptActionOccurred(final ConceptEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getOntylogExtConceptQuery().fireConceptAction(evt);
					}
				});
			}
		} );
		
		DTSAppManager.getQuery().getAssociationQuery().addConceptListener(new ConceptListener() {
			public void conceptActionOccurred(final ConceptEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getAssociationQuery().fireConceptAssociationAction(evt);
					}
				});
			}
		} );
		
		DTSAppManager.getQuery().getAssociationQuery().addTermListener(new TermListener() {
			public void termActionOccurred(final TermEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DTSAppManager.getQuery().getAssociationQuery().fireTermAssociationAction(evt);
					}
				});
			}
		} );
	}

	// -- I/O methods -----------------------------------------------------

	private boolean isEditorOutput() {
		// Editor output is detected purely from the writer's runtime type.
		if ((outWriter != null) && (outWriter instanceof TQLPrintWriter)) return true;
		else return false;
	}
	
	// write output to the output writer or Excel spreadsheet
	private void writeRecord(DTSObject obj, String[] vals) {
		// Text records join their values with the field delimiter; for example, ["a", "b"] with
		// "|" gives "a|b".
		if (outWriter != null) {
			resBuf.delete(0, resBuf.length());
			for (int fn=0; fn<vals.length; fn++) {
				if (fn>0) resBuf.append(fieldDelim);
				resBuf.append(vals[fn]);
			}
			if (isEditorOutput()) ((TQLPrintWriter)outWriter).println(obj, resBuf.toString());
			else outWriter.println(resBuf.toString());
		}
		else {
			// get last row in sheet
			int rn = sheet.getLastRowNum();
			// if sheet is empty shift row number to 0
			if (rn == 0 && sheet.getPhysicalNumberOfRows() == 0) rn = -1;
			// getLastRowNum gives 0 both for an empty sheet and for one holding only row 0, so the
			// physical row count tells them apart and the new row lands at 0 or 1 accordingly.
			Row row = sheet.createRow(rn+1);
			for (int fn=0; fn<vals.length; fn++)
				row.createCell(fn).setCellValue(vals[fn]);
		}
	}

	// opens file for output. Excel spreadsheets are opened as workbooks and written on close
	private void openOutFile() throws Exception {
		// With no export file, output goes to whatever writer is set, so nothing is opened here.
		if (outfileVar == null) return;
		try {
			outWriter = null;
			sheet = null;
			String ext = getFileExtension(outfileVar, true);
			// Only txt and xml are written as UTF-8 text; every other extension takes the
			// spreadsheet path.
			if (ext.equals("txt") || ext.equals("xml")) {
				outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream((outfileVar), (fileIsActive || appendVar)), "UTF8")));
			}
			else {
				// A file already opened in this run, or APPEND, keeps the existing sheet contents;
				// otherwise the sheet is recreated empty.
				wb = getWorkbook(outfileVar, (fileIsActive || appendVar));
				String sheetName = getFileSheet(outfileVar);
				if (sheetName.equals("")) sheetName = DEFAULT_SHEET;
				sheet = getSheet(wb, sheetName);
			}
			// Later opens in the same run append instead of truncating.
			fileIsActive = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error opening file '" + outfileVar + "'.");			
		}
	}

	private void closeOutFile() throws Exception {
		// Writers supplied by the caller are left open, because outfileVar is null for them.
		if (outfileVar == null) return;
		if (outWriter != null) {
			outWriter.close();		
			outWriter = null;
		}
		else {
			// Spreadsheets are written only here, saving the whole workbook to the file name
			// without its sheet suffix.
			String outfile = getFileName(outfileVar);
			try {
				FileOutputStream fileOut = new FileOutputStream(outfile);
				wb.write(fileOut);
				fileOut.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error closing file '" + outfile + "'.");			
			}
		}
	}

	Workbook getWorkbook(String filename) throws Exception {
		return getWorkbook(filename, false);
	}

	Workbook getWorkbook(String filename, boolean append) throws Exception {
		// Loads the workbook or creates a new one, making sure the target sheet exists; other
		// sheets in an existing file are kept.
		Workbook wb;
		try {
			String sheetName = getFileSheet(filename);
			if (sheetName.equals("")) sheetName = DEFAULT_SHEET;
			if (fileExists(filename)) {
				wb = WorkbookFactory.create(new FileInputStream(getFileName(filename)));
				Sheet sheet = wb.getSheet(sheetName);
				// if sheet does not exist create it
				if (sheet == null) {
					wb.createSheet(sheetName);
				}
				else {
					// if not appending delete the sheet and create a new one
					if (!append) {
						// When not appending, the named sheet is removed and recreated empty, at
						// the end of the sheet list.
						int idx = wb.getSheetIndex(sheet);
						wb.removeSheetAt(idx);
						wb.createSheet(sheetName);
					}
				}
			}
			else {
				// A new file becomes an XSSF workbook for .xlsx and an HSSF workbook for any other
				// extension.
				if (getFileExtension(filename, true).equals("xlsx")) {
					wb = new XSSFWorkbook();
				} else {
					wb = new HSSFWorkbook();
				}
				wb.createSheet(sheetName);
			}
			return wb;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error accessing file '" + filename + "'.");			
		}
	}
	
	private Sheet getSheet(Workbook wb, String sheetname) throws Exception {
		Sheet sheet;
		try {
			// An empty name selects the first sheet; a name that does not exist is an error.
			if (sheetname.equals("")) sheet = wb.getSheetAt(0);
			else {
				sheet = wb.getSheet(sheetname);
				if (sheet == null) throw new Exception("No such sheet '" + sheetname + "'.");
			}
			return sheet;
		}
		catch (Exception e) {
			e.printStackTrace();
			if (sheetname.equals("")) throw new Exception("Error accessing default sheet.");
			else throw new Exception("Error accessing sheet '" + sheetname + "'.");			
		}
	}

	// -- Logging methods -----------------------------------------------------

	// creates or truncates the log file and writes the start date and time
	private void initLogWriter() {
		// Truncates the log file and writes one timestamp line, such as "TQL: 3/7/2024 9:05 AM",
		// then closes it; later writes reopen it in append mode.
		logWriter = null;
		if (logfileVar == null) return;
		try {
			logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(logfileVar), "UTF8")));
			// write current date and time to file
			Calendar date = Calendar.getInstance();
			// Calendar.HOUR runs from 0 to 11, so 0 is printed as 12.
			int hour = date.get(Calendar.HOUR);
			// Minutes are zero-padded by formatting 100 + minute and dropping the leading digit;
			// for example, 5 gives "105", then "05".
			logWriter.println("TQL: " + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.DATE) + "/" +
				date.get(Calendar.YEAR) + " " + (hour == 0 ? 12 : hour) + ":" +
				Integer.toString(100 + date.get(Calendar.MINUTE)).substring(1, 3) + " " +
				((date.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM"));
			logWriter.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	// open writing at the end of the file
	private void openLogWriter() {
		// Opens the log for appending; each call is paired with a close in the caller's finally
		// block.
		logWriter = null;
		if (logfileVar == null) return;
		try {
			logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(logfileVar, true), "UTF8")));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean isError() {return error;}
	public void log(String mess, int code) {
		String t = "";
		// INFO messages carry no elapsed time; every other code appends it as
		// hours::minutes:seconds.
		if (code != INFO) t = getStringTime(getElapsedTime(starttime));
		if (mess == null) mess = "Unknown error";
		System.out.println("[" + decode(code) + "] " + mess + " " + t);
		if (logWriter != null) logWriter.println(mess + " " + t);
		fireActionEvent(code, mess + " " + t);
		// ERROR is the only code that stops the query, by setting the flag that executeBean
		// checks.
		if (code == ERROR) error = true;
	}
	private String decode(int code) {
		// Labels for the console prefix.
		switch (code) {
			case PROGRESS:
				return "Progress";
			case INTERRUPTED:
				return "Interrupted";
			case ERROR:
				return "Error";
			case INFO:
				return "Info";
			default:
				return "Completed";
		}
	}

	private long getElapsedTime(long time) {
		Date d = new Date();
		return d.getTime() - time;
	}

	private String getStringTime(long time) {
		// For example, 3,725,000 ms is 3725 s, printed as "1::02:05"; minutes and seconds are
		// zero-padded, hours are not.
		StringBuffer sb = new StringBuffer();
		sb.append(time/1000/3600);
		sb.append("::");
		sb.append(new Long(100 + (time/1000%3600)/60).toString().substring(1));
		sb.append(":");
		sb.append(new Long(100 + (time/1000%60)).toString().substring(1));
		return sb.toString();
	}

	// check block for Collection statements that edit the database
	private boolean isObjectEditBlock(StatementBean bean) throws TQLParseException {
		// Searches nested statements at any depth for one in the RESTRICTED_CONTEXTUAL class that
		// is not an export.
		for (StatementBean subBean : bean.getNestedStatements()) {
			StatementBean.StatementClass cls = subBean.getStatementClass();
			if (cls == StatementBean.StatementClass.RESTRICTED_CONTEXTUAL &&
					!subBean.getType().isExport()) return true;
			if (isObjectEditBlock(subBean)) return true;
		}
		return false;
	}
	// returns first nested statement that is an EXPORT
	private StatementBean getExportBean(StatementBean bean) {
		StatementBean expBean;
		// Depth-first, so the first export in statement order wins, even a deeply nested one.
		for (StatementBean subBean : bean.getNestedStatements()) {
			if (subBean.getType().isExport()) return subBean;
			if ((expBean = getExportBean(subBean)) != null) return expBean;
		}
		return null;
	}

	// returns false if block contains an export statement invalid for the export file type
	private boolean isValidExportBlock(StatementBean bean) {
		// Stops at the first invalid export; its reason has already been logged as ERROR.
		for (StatementBean subBean : bean.getNestedStatements()) {
			if (!isValidExportStatement(subBean)) return false;
			if (!isValidExportBlock(subBean)) return false;
		}
		return true;
	}
	private boolean isValidExportStatement(StatementBean bean) {
		String err;
		// Export statements are checked against the file type only when an export file is set;
		// the statement's own EXPORTFILE modifier names the file it writes.
		String filen = (bean.getModifier("EXPORTFILE") != null) ? bean.getModifier("EXPORTFILE") : outfileVar;
		// Statements that are not exports, and exports with no target file at all, pass without
		// checks.
		if (bean.getType().isExport() && (filen != null)) {
			if (!(err = testValidExport(bean, filen)).equals("")) {
				log("Improper export query for file type: " + err, ERROR);
				return false;
			}
		}
		return true;
	}
	// validate file and export statement
	private String testValidExport(StatementBean bean, String filen) {
		if (!bean.getType().isExport()) return "";
		String err;
		// An empty string means valid; otherwise the result is the reason shown to the user.
		if ((err = testValidFileName(filen)) != null) return err; 
		String ext = getFileExtension(filen, true);
		if (ext.equals("xml"))
			return testValidXMLExport(bean);
		else
			return testValidTextExport(bean);
	}
	
	private static String testValidTextExport(StatementBean bean) {
		// An export with no arguments means the whole objects, which only the XML writer can
		// produce.
		if (bean.getType().isExport() && (bean.getArguments().size() == 0))
			return ("Can only export all objects to .xml file.");
		else
			return ("");
	}

	private static String testValidXMLExport(StatementBean bean) {
		// Checks each export argument that refers to a field: keyword attributes, which have no
		// server object, and display modifiers that are not qualifier types cannot be written as
		// XML.
		List<ArgumentBean> args = bean.getArguments();
		QualifiedObject attr;
		for (int i=0; i<args.size(); i++) {
			ExportArgument arg = (ExportArgument)args.get(i);
			// test for EXPORT_ARGUMENT with Attribute field
			TQLField field = arg.getValue().getExpressionField();
			if (field != null) {
				attr = field.getAttribute();
				// if this is a Keyword attribute it has no underlying DTSObject
				if (attr.getObject() == null)
					return ("Keyword attribute '" + attr.getName() + "' not permitted in XML export.");
				if ((attr = field.getModifier()) != null) {
					if (attr.getObject() instanceof QualifierType == false)
						return ("Non-qualifier display attribute '" + attr.getName() + "' not permitted in XML export.");						
				}
			}
		}
		return ("");
	}

	public static String fileOrSheetExists(String filen) throws Exception {
		// Returns null when nothing would be overwritten, and a message otherwise; for
		// spreadsheets only an existing sheet of the same name counts.
		if (!fileExists(filen)) {
			return null;
		}
		else if (!isExcelFile(filen)) {
			return "Export file exists.";
		}
		else {
			String sheet = getFileSheet(filen);
			if (sheet.equals("")) sheet = DEFAULT_SHEET;
			Workbook wb;
			try {
				wb = WorkbookFactory.create(new FileInputStream(getFileName(filen)));
				return ((wb.getSheet(sheet) == null) ? null : "Sheet '" + sheet + "' exists in export file.");
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error accessing file '" + filen + "'.");			
			}
		}
	}

	public static boolean fileExists(String filen) {
		// The sheet suffix is stripped first, so "out.xls:Data" checks for "out.xls".
		File file = new File(getFileName(filen));
		return file.exists();
	}
	
	public static String testValidFileName(String filen) {
		// Returns null for a valid name; for example, "out.txt:S" fails because text files have no
		// sheets, "out.csv" fails as unsupported, and "out.xlsx:S" is accepted.
		String ext = getFileExtension(filen, true);
		if (ext.equals("xml") || ext.equals("txt")) {
			String sheet = getFileSheet(filen);
			if (!sheet.equals("")) {
				return ("Sheet specification is unsupported for file type '" + ext + "'.");
			}
		}
		else if (!isExcelExtension(ext)) {
			return ("Unsupported file extension '" + ext + "'.");
		}
		return null;
	}

	public static String getFileExtension(String filen) {
		return getFileExtension(filen, false);
	}

	static String getFileExtension(String filen, boolean allowSheet) {
		int i;
		String ext = "";
		// The dot must come after index 0, must not be the last character, and must follow the
		// last backslash; for example, ".tql" has no extension.
		if (((i = filen.lastIndexOf('.')) > 0)
			&& (i < filen.length() - 1)
			&& (i > filen.lastIndexOf("\\"))) {
			ext = filen.substring(i+1);
		}
		// With allowSheet, "out.XLSX:Data" gives "xlsx"; without it, the result is "xlsx:data".
		if (allowSheet) {
			i = ext.indexOf(TQL.SHEET_DELIM);
			if (i > 0)
				ext = ext.substring(0, i);
		}
		return ext.toLowerCase();
	}

	static String getFileSheet(String filen) {
		int i;
		String ext = "";
		String sheet = "";
		if (((i = filen.lastIndexOf('.')) > 0)
			&& (i < filen.length() - 1)
			&& (i > filen.lastIndexOf("\\"))) {
			ext = filen.substring(i+1);
		}
		// For example, "out.xls:Data" gives "Data" with its case kept, and "out.xls" gives "".
		if (((i = ext.indexOf(TQL.SHEET_DELIM)) > 0)
				&& (i < filen.length() - 1))
				sheet = ext.substring(i+1);
		return sheet;
	}

	// returns filename without any sheet specification
	static String getFileName(String filen) {
		int i;
		String ext = "";
		if (((i = filen.lastIndexOf('.')) > 0)
			&& (i < filen.length() - 1)
			&& (i > filen.lastIndexOf("\\")))
			ext = filen.substring(i+1);
		int j = ext.indexOf(TQL.SHEET_DELIM);
		// For "out.xls:Data", i is 3 and j is 3, so the substring ends at index 7, giving
		// "out.xls".
		if (j > 0)
			return filen.substring(0, i + j + 1);
		else return filen;
	}

	static boolean isExcelFile(String filen) {
		return isExcelExtension(getFileExtension(filen, true));
	}
	
	static boolean isExcelExtension(String ext) {
		// Expects a lower-case extension, as getFileExtension returns.
		if (ext.equals("xls") || ext.equals("xlsx"))
			return true;
		else return false;
	}

	// -- Listener methods -----------------------------------------------------
	
	public void addActionListener(ActionListener al) {
		listeners.add(al);
	}

	public void removeActionListener(ActionListener al) {
		listeners.remove(al);
	}

    private void fireActionEvent(int id, String mess) {
        final int ID = id;
        final String MESS = mess;
        // Listeners are called synchronously on the thread that logs, which is the query thread
        // when run is started with Thread.start.
        Iterator<ActionListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            ActionListener al = iter.next();
            al.actionPerformed(new ActionEvent(this, ID, MESS));
        }
    }


    // -- SERVER CONNECTION METHODS ----------------------------------

	private static ServerConnection getEJBConnection(String host, int port,
			String instance, String user, String pass) {
		// Connection failures are swallowed, and the caller receives null instead.
		try {
			return new ServerConnectionEJB(host, port, instance, user, pass);
		}
		catch (Exception e) {
			return null;
		}
	}

    // -- MAIN METHOD TO INVOKE TQL FROM COMMAND LINE

	private static final String USER_NAME	= "user";
	private static final String PSW_NAME	= "psw";
	private static final String HOST_NAME	= "host";
	private static final String PORT_NAME	= "port";
	private static final String INSTANCE_NAME	= "instance";
	private static final String QUERY_NAME	= "query";
	private static final String OUTPUT_NAME	= "output";
	private static final String DELIM_NAME	= "delim";
	private static final String HEADER_NAME	= "header";
	private static final String LOG_NAME	= "log";

	// initialize TQL, optionally with database connection arguments
	public TQL() {
		// Every constructor ends in the six-argument one, which sets defaults, records the start
		// time and truncates the log file.
		this(DEFAULT_LOGFILE);
	}
	public TQL(String log) {
		this(null, 0, null, null, null, log);
	}
	public TQL(ServerConnection sc) {
		this(sc, DEFAULT_LOGFILE);
	}
	/**
	 * The given connection is installed after the default setup, replacing whatever connection
	 * DTSAppManager already had.
	 */
	public TQL(ServerConnection sc, String log) {
		this(null, 0, null, null, null, log);
		if (sc != null) DTSAppManager.getQuery().setConnection(sc);
	}
	public TQL(String host, int port, String instance, String user, String psw) {
		this(host, port, instance, user, psw, DEFAULT_LOGFILE);
	}
	public TQL(String host, int port, String instance, String user, String psw, String log) {
		// A host opens an EJB connection and also registers the same parameters with
		// DTSAppManager; with a null host, the existing connection is kept.
		if (host != null) {
			ServerConnection sc = TQL.getEJBConnection(host, port, instance, user, psw);
			DTSAppManager.setConnectionParameters(host, port, instance, user, psw);
			DTSQuery queryMgr = DTSAppManager.getQuery();
			queryMgr.setConnection(sc);
		}
		querystring = null;
		queryfile = null;
		outWriter = null;
		queryList = null;
		initVariables(log);
		starttime = (new Date()).getTime();
		initLogWriter();
	}	
	
	public static void main(String[] args) {
		// The system properties are set before any parsing or connection work starts.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");
		
        String user, pass, host, portstr, instance, queryfile, outfile, delim, header, logfile;
        int port;

		// read arguments interactively if none are given, else parse them
		if (args.length == 0) {
			// With no arguments every value is prompted for; empty answers default the host to
			// localhost, the port to 4447 and the header to "y".
			host		= mainString("Host: <localhost> ");
			if (host.equals("")) host = "localhost";
			portstr		= mainString("Port: <4447>");
			if (portstr.equals("")) portstr = "4447";
			instance	= mainString("Instance: ");
			user		= mainString("Username: ");
			pass		= mainString("Password: ");
			queryfile	= mainString("Query File: ");
			outfile		= mainString("Export File: ");
			delim		= mainString("Delimiter: <|> ");
			header		= mainString("Include header? <y> ");
			if (header.equals("")) header = "y";
			logfile		= mainString("Log file: ");
		}
		else {
			// Arguments take the form -name:value; a missing delimiter falls back to the defaults,
			// and a missing header means "y".
			HashMap<String,String> argMap = AbstractModuleManager.buildArgumentMap(args);
			user		= argMap.get(USER_NAME);
			pass		= argMap.get(PSW_NAME);
			host		= argMap.get(HOST_NAME);
			portstr		= argMap.get(PORT_NAME);
			instance	= argMap.get(INSTANCE_NAME);
			queryfile	= argMap.get(QUERY_NAME);
			outfile		= argMap.get(OUTPUT_NAME);
			delim		= argMap.get(DELIM_NAME);
			if (delim == null) delim = "";
			header		= argMap.get(HEADER_NAME);
			if (header == null) header = "y";
			logfile		= argMap.get(LOG_NAME);
		}
		try {
			// Checked in order, so the first missing value names the argument in the usage
			// message; a port that is not a number fails here as well.
			testEmpty(host, HOST_NAME);
			testEmpty(portstr, PORT_NAME);
			port = Integer.parseInt(portstr);
			testEmpty(instance, INSTANCE_NAME);
			testEmpty(user, USER_NAME);
			testEmpty(pass, PSW_NAME);
			testEmpty(queryfile, QUERY_NAME);
			// The query file must end in .tql, compared without regard to case.
			if (!getFileExtension(queryfile).equals("tql")) {
				System.out.println("Query file must have extension 'tql'.");
				throw new Exception(QUERY_NAME);
			}
		} catch (Exception e) {
			System.out.println("Missing or improper argument: " + e.getMessage());
			System.out.println("   TQL -" + USER_NAME + ":user -" + PSW_NAME + ":password" +
					" -" + HOST_NAME + ":host -" + PORT_NAME + ":port -" + INSTANCE_NAME + ":instance -" +
					QUERY_NAME + ":queryfile [-" + OUTPUT_NAME + ":exportfile] [-" + DELIM_NAME + ":delimiter]" +
					" [-" + HEADER_NAME + ":header] [-" + LOG_NAME + "]");
			return;
		}
		try {
		    // set server connect properties and connect
			ServerConnection sc = TQL.getEJBConnection(host, port, instance, user,pass);
			// The connection is tried once here so that bad parameters are reported before a TQL
			// object is built, which connects again.
			if (sc == null) {
				System.out.println("Unable to connect using " + "specified parameters!");
				return;
			}
			TQL tql;
			if ((logfile == null) || (logfile.equals("")))
				tql = new TQL(host, port, instance, user, pass);
			else
				tql = new TQL(host, port, instance, user, pass, logfile);
			tql.setQueryfile(queryfile);
			tql.setExportfile(outfile);
			tql.setDelimiter(delim);
			// Only the first character matters: "y" or "Y" turns the header on.
			tql.setHeader(header.substring(0, 1).equalsIgnoreCase("y"));
			// Runs on the main thread and returns only when the query has finished.
			tql.run();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// exception if value is blank
	private static void testEmpty(String value, String name) throws Exception {
		// Throws with the argument's name, which main prints as the missing argument.
		if ((value == null) || (value.equals("")))
			throw new Exception(name);		
	}

    // retrieve user input from command line
	private static String mainString(String prompt) {
		// A single read of at most 80 characters; the input is cut at the first carriage return,
		// else the first newline, else the first NUL, so "abc\r\n" gives "abc".
		char[] buf = new char[80];
		try {
			System.out.print(prompt);
			Reader in = new InputStreamReader(System.in);
			in.read(buf, 0, 80);
		}
		catch (Exception e) {
			System.out.println("Error: " + e);
			return "";
		}
		String str = new String(buf);
		// cut at the line end, which may lack a carriage return
		int end = str.indexOf('\015');
		if (end < 0) end = str.indexOf('\n');
		if (end < 0) end = str.indexOf('\0');
		return (end < 0) ? str : str.substring(0, end);
	}

	// parse id from user input
	private static int mainInt(String prompt) {
		// Non-numeric input gives -1.
		String s = mainString(prompt);
		try {
			return (Integer.parseInt(s));
		}
		catch (NumberFormatException nfe) {
			return (-1);
		}
	}
	
	// -- STATEMENT_BEAN methods
	
	/**
	 * Indicates a statement type and whether it edits data.
	 */
	public static enum StatementType {
		/**
		 * Each type carries a readonly flag: exports, COLLECTION, output, control-flow and
		 * declaration statements are read-only, while creates, deletes, renames and attribute
		 * edits are not; isReadonly of the query combines these flags.
		 */
		EXPORT(true),
		EXPORT_NAMESPACE(true),
		EXPORT_CONCEPTS(true),
		EXPORT_SUBSET(true),
		DELETE_CONCEPTS(false),
		DELETE_TREES(false),
		DELETE_TERMS(false),
		CREATE(false),
		DELETE(false),
		RENAME(false),
		CREATE_CONCEPTS(false),
		CREATE_TERMS(false),
		DELETE_ATTRS(false),
		SET(false),
		UPDATE_ATTRS(false),
		COLLECTION(true),
		PRINT(true),
		READ(true),
		LOG(true),
		PARAMETER(true),
		CONSTRAIN(true),
		FOR(true),
		IF(true),
		ELSE(true),
		ELSEIF(true),
		WHO(true);
		
		private boolean readonly;
		
		private StatementType(boolean readonly) {
			this.readonly = readonly;
		}
		
		/**
		 * True for the four export statement types.
		 */
		public boolean isExport() {
			return (this.equals(EXPORT) || this.equals(EXPORT_NAMESPACE) 
					|| this.equals(EXPORT_CONCEPTS) || this.equals(EXPORT_SUBSET));
		}
		
		/**
		 * True for the five delete types, DELETE_ATTRS included.
		 */
		public boolean isDelete() {
			return (this.equals(DELETE_CONCEPTS) || this.equals(DELETE_TREES)
					|| this.equals(DELETE_TERMS) || this.equals(DELETE)
					|| this.equals(DELETE_ATTRS));
		}
		
		/**
		 * True for the statements that create or delete whole concepts or terms; attribute edits
		 * are not included.
		 */
		public boolean isObjectEdit() {
			return (this.equals(CREATE_CONCEPTS) || this.equals(CREATE_TERMS)
					|| this.equals(DELETE_CONCEPTS) || this.equals(DELETE_TERMS)
					|| this.equals(DELETE_TREES));
		}
		
		/**
		 * Indicates whether a statement is considered readonly. <code>true</code> indicates the statement
		 * does not edit data. <code>false</code> indicates it does edit data.
		 */
		public boolean isReadonly() {
			return readonly;
		}
	}
}
