/*
 * Turns TQL query text into a tree of StatementBean objects and checks syntax and much of the
 * meaning along the way. parse tokenizes the text with TQLTokenizer. A recursive-descent walk then
 * moves one shared cursor, idx, through the token array: parseStatementBlock loops over
 * statements, parseStatement dispatches on the leading keyword, and helpers for collections,
 * contexts, predicates, expressions and attributes consume tokens and fill beans. Parser fields
 * carry state between these calls: the nesting flags, the user-variable scope map, the defined
 * parameters, and a stack of expected-element labels used in error text. Any violation throws
 * TQLParseException, which carries the token or token span to highlight.
 */
package com.eltelor.modules.dts.editor.tql.parser;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.modules.dts.editor.tql.CountFunction;
import com.eltelor.modules.dts.editor.tql.LengthFunction;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.TQLFunction;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.beans.ArgumentBean;
import com.eltelor.modules.dts.editor.tql.beans.AssignmentArgument;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.CollectionStatement;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.ContextStatement;
import com.eltelor.modules.dts.editor.tql.beans.EditAttrStatement;
import com.eltelor.modules.dts.editor.tql.beans.EditObjectStatement;
import com.eltelor.modules.dts.editor.tql.beans.ExportArgument;
import com.eltelor.modules.dts.editor.tql.beans.ExportStatement;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.ExpressionElement;
import com.eltelor.modules.dts.editor.tql.beans.ForStatement;
import com.eltelor.modules.dts.editor.tql.beans.IfStatement;
import com.eltelor.modules.dts.editor.tql.beans.Modifier;
import com.eltelor.modules.dts.editor.tql.beans.ObjectArgument;
import com.eltelor.modules.dts.editor.tql.beans.OutputStatement;
import com.eltelor.modules.dts.editor.tql.beans.ParameterArgument;
import com.eltelor.modules.dts.editor.tql.beans.ParameterStatement;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.editor.TQLEditorPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Each parse call resets the cursor, maps and stacks held in these fields, so one instance works
 * on one query at a time. isV3Query and getConvertedQuery report on the most recent parse.
 */
public class TQLParser {

    /**
     * Token values the parser compares against through hasValue, which ignores case, so keywords
     * and symbols match in any letter case.
     */
    private static final String TERMINATOR = ";";
    private static final String MODIFIER_OP = "/";
    private static final String ENCODED_OP = "|";
    private static final String ADDITION_OP = "+";
    private static final String SUBTRACTION_OP = "-";
    private static final String CONCATENATION_OP = "&";
    private static final String PARAMETER_CHAR = "@";

    /**
     * VERSION_DELIM and AUTHORITY_DELIM are the same token. The Namespace and Subset context
     * parsers read ':' as the authority separator when creating, and as the version separator
     * otherwise.
     */
    private static final String VERSION_DELIM = ":";
    private static final String DATE_DELIM = "#";

    private static final String AUTHORITY_DELIM = ":";

    /**
     * Public delimiters used to dispatch on a context's opening token. They also wrap the default
     * namespace appended to attribute names, so an attribute Size read in a collection on
     * namespace N is looked up as Size[N].
     */
    public static final String NAMESPACE_START = "[";
    public static final String NAMESPACE_END = "]";
    public static final String SUBSET_START = "{";
    public static final String SUBSET_END = "}";
    public static final String AUTHORITY_START = "<";
    public static final String AUTHORITY_END = ">";

    /**
     * Says where an attribute is being parsed. parseAttribute uses selector lookups for SELECT and
     * export lookups for the rest; FOR refuses function names and non-FOR keywords. parseField
     * allows encoding only in EXPORT, and a display modifier only in EXPORT or SELECT.
     */
    private enum AttributeContext {
	SELECT, FOR, IF, EXPORT
    };

    private static final boolean debug = false;

    /**
     * Permitted modifier names for each command, passed to parseCommandModifiers. That method
     * matches them ignoring case and rejects any name absent from the statement's list as improper
     * for that command.
     */
    private static final String[] FROM_MODS = { "CONCEPTS", "TERMS", "Status" };
    private static final String[] CREATE_CONCEPTS_MODS = { "IGNORE_EXISTENCE" };
    private static final String[] CREATE_TERMS_MODS = { "IGNORE_EXISTENCE" };
    private static final String[] DELETE_CONTEXT_MODS = { "TERMS" };
    private static final String[] DELETE_CONCEPTS_MODS = {
	    "IGNORE_EXISTENCE", "PRUNE_TERMS", "PERMANENT" };
    private static final String[] DELETE_TERMS_MODS = { "IGNORE_EXISTENCE",
            "PERMANENT" };
    private static final String[] DELETE_TREES_MODS = { "AXIS",
            "IGNORE_EXISTENCE", "PRUNE_TERMS", "PERMANENT", "RETAIN_HEAD" };
    private static final String[] DELETE_ATTRIBUTES_MODS = { "TERMS",
	    "PRUNE_TERMS", "PERMANENT" };
    private static final String[] EXPORT_CONCEPTS_MODS = { "TYPEDEFS",
	    "EXPORTFILE", "OPTIONS", "SUBSET_VIEW" };
    private static final String[] EXPORT_SUBSET_MODS = { "EXPORTFILE",
            "OPTIONS" };
    private static final String[] EXPORT_NAMESPACE_MODS = { "EXPORTFILE",
	    "OPTIONS" };
    private static final String[] EXPORT_FIELDS_MODS = { "UNIQUE",
	    "DATE_FORMAT", "TIME_FORMAT", "DELIMITER", "HEADER", "EXPORTFILE",
	    "OPTIONS", "LIMIT", "APPEND" };
    private static final String[] READ_MODS = { "DELIMITER", "HEADER", "LIMIT" };

    /**
     * One tokenizer is kept for the parser's lifetime and reused by every parse call.
     */
    private TQLTokenizer tokenizer;
    private String queryString;
    /**
     * tokens is the current query's token array. idx is the cursor that every parse method shares:
     * a method starts with idx on its first token and leaves it on the first token it did not
     * consume. This is why several branches step idx back before a shared increment.
     */
    private TQLToken[] tokens;
    private int idx;
    /**
     * Labels of what is currently expected, pushed on entry to a construct and popped on success.
     * missingError and unknownError pop the top label when given no explicit text, so the message
     * names the innermost construct being parsed.
     */
    private Stack<String> elementStack;
    /**
     * Parameters defined by PARAMETER statements, keyed by their token value. parameterToken keeps
     * each definition's token so the unused-parameter error can point back at the definition.
     */
    private HashMap<String, TQLParameter> parameterMap;
    private HashMap<String, TQLToken> parameterToken;
    /**
     * User functions keyed by name. getUserFunction upper-cases the name it looks up, so the
     * lookup only succeeds when the keys are upper case.
     */
    private HashMap<String, TQLFunction> fncMap;
    private boolean ignoreParmDefs;
    /**
     * Literal tokens that were accepted as element names while auto-conversion was on. A non-empty
     * list makes isV3Query true and drives getConvertedQuery.
     */
    private ArrayList<TQLToken> convertList;
    private boolean autoConvert;

    /**
     * Passing null makes the other constructor load the user functions through
     * TQLEditorPanel.loadUserFunctions(null).
     */
    public TQLParser() {
	this(null);
    }

    public TQLParser(HashMap<String, TQLFunction> map) {
	if (map == null)
	    fncMap = TQLEditorPanel.loadUserFunctions(null);
	else
	    fncMap = map;
        tokenizer = new TQLTokenizer();
    }

    /**
     * Plain form: parameter definitions are enforced and V-3 literal auto-conversion is off.
     */
    public List<StatementBean> parse(String query) throws TQLParseException {
	return parse(query, false, false);
    }

    /**
     * Resets all per-parse state, tokenizes, and parses the whole query under a root bean whose
     * type is null; the root's nested statements are the result. ignoreParms skips parameter
     * registration and the unused-parameter check. autoCvt lets string literals stand for element
     * names unless the query already contains an explicit element token.
     */
    @SuppressWarnings("unchecked")
    public List<StatementBean> parse(String query, boolean ignoreParms,
	    boolean autoCvt) throws TQLParseException {
	queryString = query;
	// Makes sure getUserFunction always has a map to query, even when none was supplied or loaded.
	if (fncMap == null)
	    fncMap = new HashMap<String, TQLFunction>();
	ignoreParmDefs = ignoreParms;
	autoConvert = autoCvt;
	convertList = new ArrayList<TQLToken>();
	ArrayList<StatementBean> list = new ArrayList<StatementBean>();
	idx = 0;
	elementStack = new Stack<String>();
	parameterMap = new HashMap<String, TQLParameter>();
	parameterToken = new HashMap<String, TQLToken>();
	// Must run before the first parseStatementBlock call, which pushes onto blockStack and reads
	// varMap. blockDepth starts at 0, so the root block becomes depth 1.
	initializeStatementBlock();
	try {
	    tokens = tokenizer.tokenize(query, false);
	    /* any explicit element token disables auto-conversion of V-3 literals */
	    for (TQLToken token : tokens)
		if (token.getType() == TQLToken.TokenType.ELEMENT) {
		    autoConvert = false;
		}
	    // The root bean only collects statements. At depth 1, parseStatementBlock reads statements
	    // until the END token.
	    StatementBean bean = new StatementBean(null);
	    parseStatementBlock(bean, null);
	    list = bean.getNestedStatements();
	} catch (TQLParseException te) {
	    // The exception is printed and then rethrown unchanged, so the caller still receives the
	    // position data.
	    System.out.println(te);
	    throw te;
	}
	// A parameter that is defined but never referenced through parseParameter(true) keeps a
	// reference count of 0 and fails here, reported at its definition token. A CONSTRAIN statement
	// reads its parameter with register false, so constraining a parameter does not count as using
	// it.
	if (!ignoreParmDefs) {
	    for (TQLParameter parm : parameterMap.values()) {
		if (parm.getRefCount() == 0)
		    throw new TQLParseException("Unused parameter '"
			    + parm.getName() + "'.", parameterToken.get(parm
			    .getName()));
	    }
	}
	return list;
    }

    /*
     * returns whether or not given query was written in version 3
     */
    public boolean isV3Query() {
	// True only when at least one literal was taken as an element name during the last parse. That
	// requires autoConvert on and no explicit element token in the query.
	if (convertList.size() > 0)
	    return true;
	else
	    return false;
    }

    /*
     * returns query where V-3 style literals have been replaced with ^ character
     */
    public String getConvertedQuery() {
	// Each recorded literal loses its first and last source characters, and the rest is wrapped in
	// '^'. The length is unchanged: a six-character source enclosing Name becomes ^Name^, still
	// six characters. Because of this, the original token positions stay valid while the tokens
	// are rewritten one after another.
	String str = queryString;
	char prefix = '^';
	String value, src;
	for (TQLToken token : convertList) {
	    int pos = token.getPosition();
	    src = token.getSource();
	    value = src.substring(1, src.length() - 1);
	    str = str.substring(0, pos) + prefix + value + prefix
		    + str.substring(pos + src.length());
	}
	return str;
    }

    /*
     * returns whether any element in given statement list contains a parameter
     */
    public static boolean hasParameters(List<StatementBean> querylist) {
	// Returns as soon as one statement reports parameters; an empty list gives false.
	for (StatementBean bean : querylist) {
	    if (bean.hasParameters())
		return true;
	}
	return false;
    }

    public static String replaceParameters(String query,
            List<TQLParameter> parameterList) {
	String value;
	for (TQLParameter parm : parameterList) {
	    value = parm.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
	    query = replace(query, PARAMETER_CHAR + parm.getName()
		    + PARAMETER_CHAR, "\"" + value + "\"");
	}
	return query;
    }

    /**
     * Same substitution as the list form, with names and values taken from a map; the order
     * follows the map's key iteration.
     */
    public static String replaceParameters(String query,
            HashMap<String, String> parameterMap) {
	String value;
	for (String name : parameterMap.keySet()) {
	    value = parameterMap.get(name).replace("\\", "\\\\").replace("\"", "\\\"");
	    query = replace(query, PARAMETER_CHAR + name + PARAMETER_CHAR,
		    "\"" + value + "\"");
	}
	return query;
    }

    private static String replace(String str, String c, String r) {
	int p = -r.length();
	while ((p = str.indexOf(c, p + r.length())) >= 0)
	    str = str.substring(0, p) + r + str.substring(p + c.length());
	return str;
    }

    /**
     * Bits kept in blockFlags. parseStatementBlock ORs a block's flag into the inherited value, so
     * an IF inside a FOR sees IN_FOR|IN_IF, plus IN_BLOCK when a brace form is open.
     */
    private static int IN_BLOCK = 0x01;
    private static int IN_FOR = 0x02;
    private static int IN_IF = 0x04;
    private static int IN_COLL = 0x08;
    private static int IN_READ = 0x10;

    /**
     * Current nesting flags, saved on blockStack when a block opens and restored when it closes.
     */
    private int blockFlags;
    /**
     * Parameters referenced by the statement being parsed. parseStatement resets this list, and
     * parseStatementBlock saves and restores it, so nested statements do not wipe the list of the
     * statement that owns the block.
     */
    private ArrayList<TQLParameter> parmList;
    /**
     * Type of the previous statement in the current block, used to allow ELSEIF and ELSE. While
     * resolveVariableMap runs, it holds the type of the statement that owns the block that just
     * closed.
     */
    private TQL.StatementType lastType;
    /**
     * varMap maps upper-cased user variable names to the depth at which they are visible. ifMap
     * holds the variables assigned only inside the latest IF branch, as returned by
     * parseStatementBlock.
     */
    private HashMap<String, Integer> varMap;
    private HashMap<String, Integer> ifMap;

    /**
     * blockDepth is 1 in the root block and grows by one for each nested block. blockStack keeps
     * four saved values for each open block.
     */
    private int blockDepth;
    private Stack<Object> blockStack;

    /**
     * Gives an empty variable scope and no open blocks or flags.
     */
    private void initializeStatementBlock() {
	varMap = new HashMap<String, Integer>();
	blockDepth = 0;
	blockStack = new Stack<Object>();
	blockFlags = 0;
    }

    /**
     * Overload without extra flags, used for the root block.
     */
    private HashMap<String, Integer> parseStatementBlock(StatementBean bean,
	    Collection coll) throws TQLParseException {
	return parseStatementBlock(bean, coll, 0);
    }

    /**
     * Saves, in this order, the owning bean's type, ifMap, blockFlags and parmList, and pops them
     * in reverse. lastType therefore receives the owning statement's type rather than its earlier
     * value, which lets resolveVariableMap recognise IF, ELSEIF and ELSE blocks. Returns the
     * conditional variable map from resolveVariableMap.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Integer> parseStatementBlock(StatementBean bean,
	    Collection coll, int flags) throws TQLParseException {
	// Save the state of the parser, the block may be nested.
	StatementBean subBean = null;
	blockStack.push(bean.getType());
	blockStack.push(ifMap);
	blockStack.push(new Integer(blockFlags));
	blockStack.push(parmList);

	// A block starts with no previous statement, so ELSE or ELSEIF as the first statement of a
	// block is rejected.
	lastType = null;
	blockFlags |= flags;
	ifMap = new HashMap<String, Integer>();
	blockDepth++;

	// From START to END. Multiple sub-statements. Only for Root statement.
	if (blockDepth == 1) {
	    // The root consumes statements until the tokenizer's END token; each parseStatement call
	    // leaves idx past its terminator.
	    while (!isType(TQLToken.TokenType.END)) {
		subBean = parseStatement(coll);
		bean.addStatement(subBean);
		lastType = subBean.getType();
	    }
	} else {
	    // { ... } form. The closing brace is left for the enclosing statement.
	    if (hasValue("{")) {
		// Consumes '{' and marks that a braced block is open, so nested statements see IN_BLOCK.
		idx++;
		blockFlags |= IN_BLOCK;
		while (true) {
		    // Reaching END before '}' reports the missing block end instead of running past the
		    // tokens.
		    if (isType(TQLToken.TokenType.END))
			missingError("block end");
		    if (hasValue("}"))
			break;
		    // Each inner statement consumes its own terminator; a '}' right after a statement ends
		    // the loop on the next pass.
		    subBean = parseStatement(coll);
		    bean.addStatement(subBean);
		    lastType = subBean.getType();
		}
		// Single statement (including statement blocks (nested))
	    } else {
		// Only one statement forms the body. The enclosing parseStatement then consumes the same
		// terminator once idx steps back onto it.
		subBean = parseStatement(coll);
		bean.addStatement(subBean);
		lastType = subBean.getType();
		// Step back onto the terminator for the enclosing statement.
		idx--;
	    }
	}

	// Pops in reverse order of the pushes at the top of this method; changing either side breaks
	// the casts.
	parmList = (ArrayList<TQLParameter>) blockStack.pop();
	blockFlags = ((Integer) blockStack.pop()).intValue();
	ifMap = (HashMap<String, Integer>) blockStack.pop();
	lastType = (TQL.StatementType) blockStack.pop();
	blockDepth--;
	// Runs after the depth is decremented, so the comparison uses the depth of the block that
	// holds the owning statement.
	return resolveVariableMap();
    }

    // Examine IF/ELSE-defined variables.
    private HashMap<String, Integer> resolveVariableMap() {
	// Variables first defined deeper than the current depth belong to the block that just closed.
	// If the owning statement is an IF, ELSEIF or ELSE, they are removed from varMap and returned, so the
	// caller can keep only those set on more than one branch. Otherwise they are re-registered at
	// the current depth and stay visible. Example: a variable first set at depth 2 inside a FOR is
	// moved to depth 1 when the FOR block closes.
	HashMap<String, Integer> condMap = new HashMap<String, Integer>();
	int depth;
	// Iterates over a copy of the keys because the loop removes entries from varMap.
	for (String varName : new ArrayList<String>(varMap.keySet())) {
	    depth = varMap.get(varName).intValue();
	    if (depth <= blockDepth)
		continue;
	    // If the variable was introduced in this nesting level,
	    // and the statement is an IF, ELSEIF or ELSE, defer its propagation.
	    if (lastType == TQL.StatementType.IF || lastType == TQL.StatementType.ELSEIF
		    || lastType == TQL.StatementType.ELSE) {
		condMap.put(varName, blockDepth);
		varMap.remove(varName);
		// Otherwise, move the register up one level.
	    } else {
		varMap.put(varName, blockDepth);
	    }
	}
	return condMap;
    }

    /**
     * Tests only IN_BLOCK, which is set for the brace form.
     */
    private boolean isInBlock() {
	if ((blockFlags & IN_BLOCK) > 0)
	    return true;
	return false;
    }

    /**
     * True when any bit of the mask is set in the inherited flags, at any depth.
     */
    private boolean isInBlock(int mask) {
	if ((blockFlags & mask) > 0)
	    return true;
	return false;
    }

    private boolean isInFor() {
	return isInBlock(IN_FOR);
    }

    private boolean isInRead() {
	return isInBlock(IN_READ);
    }

    /**
     * Only the first definition fixes a variable's depth. A variable first set at depth 1 and set
     * again inside a FOR at depth 2 stays registered at depth 1.
     */
    private void defineUserVariable(String varName)
    {
	if (!varMap.containsKey(varName))
	    varMap.put(varName, blockDepth);
    }

    /**
     * A variable counts as defined when varMap has it at any depth; entries that
     * resolveVariableMap removed from IF branches are no longer found.
     */
    private boolean isDefinedVariable(String varName) throws TQLParseException
    {
	return varMap.containsKey(varName);
    }

    /**
     * The name is upper-cased before lookup; an unknown name gives null, and the caller reports it
     * as an unknown user function.
     */
    private TQLFunction getUserFunction(String fname) throws TQLParseException {
	return fncMap.get(fname.toUpperCase());
    }

    /**
     * Matches the Count and Length built-ins ignoring case and returns their shared instances; any
     * other name gives null.
     */
    private TQLFunction getTQLFunction(String fname) {
	if (fname.compareToIgnoreCase("Count") == 0)
	    return CountFunction.getInstance();
	if (fname.compareToIgnoreCase("Length") == 0)
	    return LengthFunction.getInstance();
	return null;
    }

    /**
     * Dispatches on the statement keyword. Most commands either require a Collection context or
     * forbid one, and collectionError reports the mismatch. Each statement parser leaves idx on
     * the terminator; the shared tail then checks for ';' or '}', steps past it, and stores the
     * source text and the referenced parameters.
     */
    private StatementBean parseStatement(Collection coll)
            throws TQLParseException {
	StatementBean bean = null;
	// A fresh list for the parameters this statement references; parseParameter appends to it.
	parmList = new ArrayList<TQLParameter>();
	// Gives missingError the label used when no keyword matches, so the message reads "Expecting
	// statement keyword".
	elementStack.push("statement keyword");
	// Save a pointer to the beginning of the command statement.
	int sidx = idx;

	if (hasValue("set"))
	    bean = parseSetStatement(coll);
	else if (hasValue("delete")) {
	    // The same keyword means two things: outside a collection it deletes a context, and inside
	    // one it deletes attributes of the collection's objects.
	    if (coll == null)
		bean = parseDeleteContextStatement();
	    else
		bean = parseDeleteAttrsStatement(coll);
	} else if (hasValue("print"))
	    bean = parseOutputStatement(TQL.StatementType.PRINT, coll);
	else if (hasValue("read"))
	    bean = parseReadStatement(coll);
	else if (hasValue("log"))
	    bean = parseOutputStatement(TQL.StatementType.LOG, coll);
	else if (hasValue("create_concepts") || hasValue("create_terms")) {
	    testEditCollection(coll, false);
	    testUnnestedStatement();
	    // The keyword is tested again while idx is still on it, to tell concept creation from term
	    // creation.
	    bean = parseCreateStatement(coll, hasValue("create_concepts"));
	}

	else if (hasValue("delete_concepts") || hasValue("delete_terms")) {
	    testEditCollection(coll, true);
	    testUnnestedStatement();
	    bean = parseDeleteStatement(coll, hasValue("delete_concepts"));
	} else if (hasValue("delete_trees")) {
            testConceptCollection(coll);
	    testEditCollection(coll, true);
	    testUnnestedStatement();
	    bean = parseDeleteTreesStatement(coll);
	} else if (hasValue("export")) {
	    if (coll == null)
		collectionError(coll);
	    testUnnestedStatement();
	    bean = parseExportStatement(coll);
	} else if (hasValue("export_concepts")) {
	    if (coll == null)
		collectionError(coll);
	    testConceptCollection(coll);
	    testUnnestedStatement();
	    bean = parseExportConceptsStatement(coll);
        } else if (hasValue("export_namespace")) {
            if (coll == null)
                collectionError(coll);
            testConceptCollection(coll);
            testUnnestedStatement();
            bean = parseExportNamespaceStatement(coll);
        } else if (hasValue("export_subset")) {
	    if (coll == null)
		collectionError(coll);
	    testConceptCollection(coll);
	    testUnnestedStatement();
	    bean = parseExportSubsetStatement(coll);
	} else if (hasValue("update")) {
	    if (coll == null)
		collectionError(coll);
	    bean = parseUpdateStatement(coll);
	} else if (hasValue("for")) {
	    if (coll == null)
		collectionError(coll);
	    // Uses the inherited flags, so a FOR anywhere inside another FOR is rejected, even under
	    // an IF or braces.
	    if (isInFor())
		throw new TQLParseException(tokens[idx].getValue()
			.toUpperCase()
			+ " statement cannot be nested.", tokens[idx]);
	    bean = parseForStatement(coll);
	} else if (hasValue("if")) {
	    if (coll == null)
		collectionError(coll);
	    bean = parseIfStatement(coll);
	} else if (hasValue("elseif")) {
	    if (coll == null)
		collectionError(coll);
	    bean = parseElseIfStatement(coll);
	} else if (hasValue("else")) {
	    if (coll == null)
		collectionError(coll);
	    bean = parseElseStatement(coll);
	} else if (hasValue("from")) {
	    if (coll != null)
		collectionError(coll);
	    bean = parseCollectionStatement();
	} else if (hasValue("create")) {
	    if (coll != null)
		collectionError(coll);
	    bean = parseCreateContextStatement();
	} else if (hasValue("rename")) {
	    if (coll != null)
		collectionError(coll);
	    bean = parseRenameContextStatement();
	} else if (hasValue("parameter")) {
	    if (coll != null)
		collectionError(coll);
	    bean = parseParameterStatement();
	} else if (hasValue("constrain")) {
	    if (coll != null)
		collectionError(coll);
	    bean = parseConstrainStatement();
	} else if (hasValue("?")) {
	    if (coll != null)
		collectionError(coll);
	    // The '?' statement takes no arguments; only the '?' token is consumed before the
	    // terminator check.
	    bean = new StatementBean(TQL.StatementType.WHO);
	    idx++;
	} else
	    missingError();

	// Test for Statement ending in semi-colon or optionally in block-
	// form, '}'.
	if (!hasValue(TERMINATOR) && !hasValue("}"))
	    missingError("statement terminator");

	// Go to next statement. Test was already done.
	idx++;

	// Balances the push at the top. Because '}' passes the terminator test, the closing brace of a
	// braced block is consumed here by the statement that owns the block. The source text built
	// next runs from the keyword through the terminator.
	elementStack.pop();

	// Establish the source String.
	bean.setSource(buildSource(sidx, idx));

	// Save the list of parameters registered by this statement.
	bean.setParameters(parmList);
	return bean;
    }

    /**
     * The message depends only on coll: null means the keyword needs a collection, non-null means
     * the keyword is barred inside one. The keyword at idx is upper-cased in the text.
     */
    private void collectionError(Collection coll) throws TQLParseException {
	if (coll == null) {
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement requires a Collection context.", tokens[idx]);
	} else {
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement cannot be used in a Collection context.",
		    tokens[idx]);
	}
    }

    /**
     * Requires a Namespace context, with selectors allowed only when allowSelectors is set.
     * Deferred contexts skip the writability check, which TQLUtils otherwise performs on the
     * namespace name.
     */
    private void testEditCollection(Collection coll, boolean allowSelectors)
            throws TQLParseException {
	if (coll == null || !coll.getContext().isNamespaceContext()
		|| (!allowSelectors && (coll.getSelectors().size()) > 0))
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement requires a Namespace context with no selectors.", tokens[idx]);
	else if (coll.getContext().isDeferred())
	    return;
	else if (!TQLUtils.isWritableNamespace(coll.getContext().getName()))
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement unable to modify Namespace '"
		    + coll.getContext().getNameString() + "'.", tokens[idx]);
    }

    /**
     * Fails on a null collection as well as on a term collection.
     */
    private void testConceptCollection(Collection coll)
            throws TQLParseException {
	if (coll == null || !coll.isConceptCollection())
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement requires a Concept collection.", tokens[idx]);
    }

    private void testTermCollection(Collection coll) throws TQLParseException {
	if (coll == null || !coll.isTermCollection())
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement requires a Term collection.", tokens[idx]);
    }

    /**
     * Rejects the command inside a FOR or IF body at any depth; a brace block or a collection body
     * alone is allowed.
     */
    private void testUnnestedStatement() throws TQLParseException {
	if (isInBlock(IN_FOR | IN_IF))
	    throw new TQLParseException(tokens[idx].getValue().toUpperCase()
		    + " statement cannot be used in a nested FOR or IF/ELSEIF/ELSE form.", tokens[idx]);
    }

    // ... from ...
    private StatementBean parseCollectionStatement() throws TQLParseException {
	// Steps past 'from'. modsIdx marks where the modifiers start so that modifier errors in
	// parseCollection can point there.
	idx++;
	int modsIdx = idx;
	List<Modifier> mods = parseCommandModifiers("from", FROM_MODS);
	Collection coll = parseCollection(mods, modsIdx);
	StatementBean bean = new CollectionStatement(TQL.StatementType.COLLECTION,
		coll);
	bean.setModifiers(mods);

	// No parsing body, there are no sub-statements, and no
	// iteration / looping.
	// Done with this statement.
	if (hasValue(TERMINATOR))
	    return bean;

	// Iterate by parsing sub-statements in the linked statements list.
	parseStatementBlock(bean, coll, IN_COLL);
	// getStatementClass is called only for its exception. A failure is rethrown with the current
	// token attached so the error has a position.
	try {
	    bean.getStatementClass();
	} catch (TQLParseException tpe) {
	    tpe.printStackTrace();
	    throw new TQLParseException(tpe.getMessage(), tokens[idx]);
	}
	return bean;
    }

    // ... create_concepts|create_terms [modifiers] x, x, x
    private StatementBean parseCreateStatement(Collection coll,
            boolean isConceptStmt) throws TQLParseException {

	// Single Namespace context.
	if (!coll.getContext().isNamespaceContext())
	    throw new TQLParseException("Only Namespace is permissible for "
		    + (isConceptStmt ? "create_concepts" : "create_terms")
		    + " operation.", tokens[idx]);

	// A deferred context skips the writability check.
	if (!coll.getContext().isDeferred()
            && !TQLUtils.isWritableNamespace(coll.getContext().getName()))
	    throw new TQLParseException("Cannot write to Namespace '"
		    + coll.getContext().getName() + "'.", tokens[idx]);

	// No selectors permitted.
	if (coll.getSelectors().size() != 0)
	    throw new TQLParseException("Selectors not permitted on "
		    + (isConceptStmt ? "create_concepts" : "create_terms")
                    + " operation.", tokens[idx]);

	// TYPE must correspond to statement type.
	if (isConceptStmt && !coll.isConceptCollection())
	    throw new TQLParseException(
		    "Concept Collection required for create_concepts operation.", tokens[idx]);
	// Any collection that is not a concept collection passes as a term collection here.
	if (!isConceptStmt && coll.isConceptCollection())
	    throw new TQLParseException(
		    "Term Collection required for create_terms operation.", tokens[idx]);

	StatementBean bean = new EditObjectStatement(isConceptStmt ? TQL.StatementType.CREATE_CONCEPTS
		: TQL.StatementType.CREATE_TERMS, coll);
	// Steps past the keyword so parseCommandModifiers starts at the first '/'.
	idx++;
	// Test for concept statement.
	if (isConceptStmt)
	    bean.setModifiers(parseCommandModifiers("create_concepts",
		    CREATE_CONCEPTS_MODS));
	// Test for term statement.
	else
	    bean.setModifiers(parseCommandModifiers("create_terms",
		    CREATE_TERMS_MODS));

	// Loop on creation list.
	while (true) {
	    // Comma-separated creation list; each element is tagged with the collection's default
	    // namespace. The loop ends on the first token that is not ',' and leaves it for the
	    // terminator check.
	    bean.addArgument(parseCreateObjectElement(isConceptStmt,
		    getDefaultNamespace(coll)));
	    if (!hasValue(","))
		break;
	    // Go to next element in list.
	    idx++;
	}
	return bean;
    }

    // ... delete_concepts|delete_terms [modifiers]
    // ... delete_concepts|delete_terms [modifiers] x, x, x
    private StatementBean parseDeleteStatement(Collection coll,
            boolean isConceptStmt) throws TQLParseException {

	// Single Namespace context.
	if (!coll.getContext().isNamespaceContext())
            throw new TQLParseException("Only Namespace is permissible for "
		    + (isConceptStmt ? "delete_concepts" : "delete_terms")
		    + " operation.", tokens[idx]);

	// A deferred context skips the writability check.
	if (!coll.getContext().isDeferred()
	        && !TQLUtils.isWritableNamespace(coll.getContext().getName()))
	    throw new TQLParseException("Cannot delete from Namespace '"
		    + coll.getContext().getName() + "'.", tokens[idx]);

	// Test for matching concept statement.
	StatementBean bean;
	if (isConceptStmt) {
	    if (!coll.isConceptCollection())
	        throw new TQLParseException(
		        "Concept Collection required for delete_concepts operation.", tokens[idx]);
	    idx++;
	    bean = new EditObjectStatement(TQL.StatementType.DELETE_CONCEPTS, coll);
            bean.setModifiers(parseCommandModifiers("delete_concepts", DELETE_CONCEPTS_MODS));
	    // An explicit list is parsed only when the statement does not end here and the collection
	    // has no selectors. With selectors, leftover list text fails the terminator check in
	    // parseStatement.
	    if (!hasValue(TERMINATOR) && coll.getSelectors().size() == 0)
	        parseConceptList(bean, coll);

	    // Test for Term statement.
	} else {
	    if (!coll.isTermCollection())
	        throw new TQLParseException(
                    "Term Collection required for delete_terms operation.", tokens[idx]);
	    idx++;
	    bean = new EditObjectStatement(TQL.StatementType.DELETE_TERMS, coll);
	    bean.setModifiers(parseCommandModifiers("delete_terms", DELETE_TERMS_MODS));
	    if (!hasValue(TERMINATOR) && coll.getSelectors().size() == 0)
	        parseTermList(bean, coll);
	}
	return bean;
    }

    // ... delete_trees [modifiers]
    // ... delete_trees [modifiers] x, x, x
    private StatementBean parseDeleteTreesStatement(Collection coll)
        throws TQLParseException {

        // Concept collection required.
        if (!coll.isConceptCollection())
            throw new TQLParseException(
                "Only Concept collection is permitted for delete_trees"
                + "statement.", tokens[idx]);

        // Single Namespace context.
        if (!coll.getContext().isNamespaceContext())
            throw new TQLParseException(
                "Only Namespace is permissible for delete_trees statement.",
                tokens[idx]);

        // Must be writable Namespace context.
        if (!coll.getContext().isDeferred()
                && !TQLUtils.isWritableNamespace(coll.getContext().getName()))
            throw new TQLParseException("Cannot delete from Namespace '"
                    + coll.getContext().getName() + "'.", tokens[idx]);

        // The collection checks come first, while idx is still on the keyword, so their errors
        // point at delete_trees itself.
        StatementBean bean
            = new EditObjectStatement(TQL.StatementType.DELETE_TREES, coll);
        idx++;
        bean.setModifiers(parseCommandModifiers(
            "delete_trees", DELETE_TREES_MODS));
        // Same rule as parseDeleteStatement: a name list only when the collection has no
        // selectors.
        if (!hasValue(TERMINATOR) && coll.getSelectors().size() == 0)
            parseConceptList(bean, coll);
        return bean;
    }

    // ... export_concepts [modifiers] /* Concept Collection */
    private StatementBean parseExportConceptsStatement(Collection coll)
	throws TQLParseException {
	StatementBean bean = new ExportStatement(TQL.StatementType.EXPORT_CONCEPTS,
		coll);
	idx++;
	// errIdx marks the first modifier token, so a misplaced TYPEDEFS or SUBSET_VIEW error spans
	// from there to the current token.
	int errIdx = idx;
	bean.setModifiers(parseCommandModifiers("export_concepts",
		EXPORT_CONCEPTS_MODS));
	for (Modifier mod : bean.getModifiers()) {
    	    if (mod.getName().equals("TYPEDEFS")
    		    && !coll.getContext().isNamespaceContext())
    		throw new TQLParseException(
    			"TYPEDEFS modifier requires Namespace context.", tokens[errIdx], tokens[idx]);
    	    if (mod.getName().equals("SUBSET_VIEW")
    		    && !coll.getContext().isSubsetContext())
    		throw new TQLParseException(
    			"SUBSET_VIEW modifier requires Subset context.", tokens[errIdx], tokens[idx]);
	}
	return bean;
    }

    // ... export_namespace [modifiers] <Namespace collection>
    // Modifiers are OPTIONS and EXPORTFILE only.
    // Do not allow filters (selectors).
    private StatementBean parseExportNamespaceStatement(Collection coll)
	throws TQLParseException {
        // The namespace and selector checks run before idx moves, so the keyword's own value
        // appears in the message.
        if (!coll.getContext().isNamespaceContext())
            throw new TQLParseException("Only Namespace is permissible for "
                    + tokens[idx].getValue() + " operation.", tokens[idx]);
        if (coll.getSelectors().size() > 0)
            throw new TQLParseException("Selectors are not permissible for "
                    + tokens[idx].getValue() + " operation.", tokens[idx]);

	StatementBean bean = new ExportStatement(
		TQL.StatementType.EXPORT_NAMESPACE, coll);
	idx++;
	bean.setModifiers(parseCommandModifiers("export_namespace",
		EXPORT_NAMESPACE_MODS));
	return bean;
    }

    // ... export_subset [modifiers] <Subset collection>
    // Modifiers are EXPORTFILE and OPTIONS only.
    private StatementBean parseExportSubsetStatement(Collection coll)
	throws TQLParseException {
        // Only a Subset context without selectors may be exported this way.
        if (!coll.getContext().isSubsetContext())
            throw new TQLParseException("Only Subset is permissible for "
                    + tokens[idx].getValue() + " operation.", tokens[idx]);
        if (coll.getSelectors().size() > 0)
            throw new TQLParseException("Selectors are not permissible for "
                    + tokens[idx].getValue() + " operation.", tokens[idx]);

	CollectionStatement bean = new ExportStatement(TQL.StatementType.EXPORT_SUBSET,
		coll);
	idx++;
	bean.setModifiers(parseCommandModifiers("export_subset",
		EXPORT_SUBSET_MODS));
	return bean;
    }

    // ... set variable=expression;
    // ... set attr=value; /* With collection context */
    private StatementBean parseSetStatement(Collection coll)
	throws TQLParseException {
	// Both forms run through parseSetArgument with set true: variable assignment when a variable
	// name leads, attribute assignment when there is a collection.
	EditAttrStatement bean = new EditAttrStatement(TQL.StatementType.SET, coll);

	while (true) {
	    // The first pass steps over 'set' and later passes step over ','.
	    idx++;
	    bean.addArgument(parseSetArgument(coll, true));
	    if (!hasValue(","))
		break;
	}
	return bean;
    }

    // ... update attr=value;
    private StatementBean parseUpdateStatement(Collection coll)
	throws TQLParseException {
	// With set false, parseSetArgument skips the variable branch, so every UPDATE argument is an
	// attribute assignment.
	EditAttrStatement bean = new EditAttrStatement(TQL.StatementType.UPDATE_ATTRS,
		coll);

	while (true) {
	    idx++;
	    bean.addArgument(parseSetArgument(coll, false));
	    if (!hasValue(","))
		break;
	}
	return bean;
    }

    // ... delete attr, attr, ...;
    private StatementBean parseDeleteAttrsStatement(Collection coll)
	throws TQLParseException {
	// Attribute deletion inside a collection; the modifiers come before the attribute list.
	StatementBean bean = new EditAttrStatement(TQL.StatementType.DELETE_ATTRS,
		coll);
	idx++;
	int errIdx = idx;
	bean.setModifiers(parseCommandModifiers("delete",
	        DELETE_ATTRIBUTES_MODS));
	// getBooleanModifierValue reads the "true" value that parseCommandModifiers stores for a flag,
	// so /PERMANENT alone fails unless /PRUNE_TERMS is also given.
	if (bean.getBooleanModifierValue("PERMANENT")
		&& !bean.getBooleanModifierValue("PRUNE_TERMS"))
	    throw new TQLParseException(
		    "PERMANENT modifier only valid with PRUNE_TERMS modifier.", tokens[errIdx], tokens[idx]);
	while (true) {
	    bean.addArgument(parseDeleteAttribute(coll));
	    if (!hasValue(","))
		break;
	    idx++;
	}
	return bean;
    }

    // ... export [modifiers] field, field, ... [sorted_by field, ...];
    private StatementBean parseExportStatement(Collection coll)
            throws TQLParseException {
            // Export fields are parsed with isExport true, so auto-converted literals may name
            // attributes.
            StatementBean bean = new ExportStatement(
        	    TQL.StatementType.EXPORT, coll);
            idx++;
            bean.setModifiers(parseCommandModifiers("export", EXPORT_FIELDS_MODS));
            while (true) {
        	ExportArgument arg = parseExportArgument(coll);
        	bean.addArgument(arg);
        	if (!hasValue(","))
        	    break;
        	idx++;
            }

            // sorted_by fields must repeat attributes already in the export list; parseSortList
            // assigns their order.
            if (hasValue("sorted_by")) {
        	idx++;
        	parseSortList(bean, coll);
            }
            return bean;
    }

    // ... read [modifiers] expression <statement block>
    private StatementBean parseReadStatement(Collection coll)
	throws TQLParseException {
	// READ takes modifiers and one expression, then a body parsed with IN_READ; that flag is what
	// lets getVariableName accept read variables.
	StatementBean bean = new StatementBean(TQL.StatementType.READ);
	idx++;
	bean.setModifiers(parseCommandModifiers("read", READ_MODS));
	bean.addArgument(parseExpressionArgument(coll));
	// Iterate by parsing sub-statements in the linked statements list.
	parseStatementBlock(bean, coll, IN_READ);
	return bean;
    }

    private StatementBean parseCreateContextStatement()
	throws TQLParseException {
	ContextStatement bean = new ContextStatement(TQL.StatementType.CREATE);
	idx++;
	// A create context is parsed with exists false and isCreate true, so Namespace and Subset
	// names require an authority part.
	bean.setContext(parseContext(null, true));
	// Left context is a Namespace or Authority, no set operation.
	if (bean.getContext().isNamespaceContext()
		|| bean.getContext().isAuthorityContext()) {
	} else {
	    // from ...
	    if (!hasValue("from"))
		missingError("'from'");
	    idx++;
	    int modsIdx = idx;
	    List<Modifier> mods = parseCommandModifiers("from", FROM_MODS);
	    bean.setCollection(parseCollection(mods, modsIdx));
	    // collIdx marks the token after the collection so the Subset error spans the collection
	    // text.
	    int collIdx = idx;
	    if (bean.getContext().isSubsetContext()) {
		// Must be concept context.
		if (!bean.getCollection().isConceptCollection())
		    throw new TQLParseException(
			    "Cannot create Subset from Term collection.", tokens[collIdx], tokens[idx]);
	    } else {
		// A set context takes its type from the collection it is built from: ConSet for concepts,
		// TermSet otherwise.
		if (bean.getCollection().isConceptCollection())
		    bean.getContext().setType(Context.Type.CONSET);
		else
		    bean.getContext().setType(Context.Type.TERMSET);
	    }

	    // Set operation token present?
	    String op;
	    // An optional logical operator joins a second collection. The left collection must then be
	    // a named set with no selectors, and the right one is checked the same way below.
	    if ((op = TQLKeyword.getLogicalOperatorCode(tokens[idx].getValue()))
		    != null) {

		// Left collection cannot be Namespace and have no selectors.
		if (bean.getCollection().getContext().isNamespaceContext()) {
                    throw new TQLParseException(
			    "Left context on a CREATE statement cannot be a Namespace.", tokens[--idx]);
		} else if (bean.getCollection().getSelectors().size() != 0) {
                    throw new TQLParseException(
			    "Left context on a CREATE statement cannot have Selectors.", tokens[idx]);
		}

		bean.setOperator(op);
		idx++;
		collIdx = idx;
		// The right collection reuses the left side's modifier list, so both sides share object
		// type and status.
		bean.setRightCollection(parseCollection(mods, collIdx));

                if (bean.getRightCollection().getContext().isNamespaceContext()) {
                    throw new TQLParseException(
                        "Right context on a CREATE statement cannot be a Namespace.", tokens[--idx]);
                } else if (bean.getRightCollection().getSelectors().size() != 0) {
                    throw new TQLParseException(
                        "Right context on a CREATE statement cannot have Selectors.", tokens[idx]);
                }
	    }
	}
	return bean;
    }

    private StatementBean parseDeleteContextStatement()
            throws TQLParseException {
	// Steps past 'delete'; in this form no collection is open.
	ContextStatement bean = new ContextStatement(TQL.StatementType.DELETE);
	idx++; // No collection context.

        int ctxIdx = idx;
        bean.setModifiers(parseCommandModifiers("delete",
            DELETE_CONTEXT_MODS));
        // /TERMS decides whether a bare name is read as a TermSet or a ConSet.
        boolean termDelete = bean.getModifier("TERMS") != null;

        // The opening delimiter chooses the context kind; a bare name falls through to a set
        // context.
        if (hasValue(NAMESPACE_START))
            bean.setContext(parseNamespaceContext(true, false));
        else if (hasValue(SUBSET_START))
            bean.setContext(parseSubsetContext(true, false));
        else if (hasValue(AUTHORITY_START))
            bean.setContext(parseAuthorityContext(true, false));
        else bean.setContext(parseSetContext(
            termDelete ? Collection.Type.TERM : Collection.Type.CONCEPT, false));
        // Only Namespace, Subset and Authority contexts are tested for writability; set contexts
        // and deferred contexts pass.
        assertWritableContext(bean.getContext(), ctxIdx, idx - 1);
	return bean;
    }

    private StatementBean parseRenameContextStatement()
            throws TQLParseException {
        ContextStatement bean = new ContextStatement(TQL.StatementType.RENAME);
        idx++;
        int ctxIdx = idx;
        // The source context is parsed as an existing one.
        bean.setContext(parseContext(null, false));
        Context fromContext =bean.getContext();
        if (!fromContext.isNamespaceContext()
                && !fromContext.isSubsetContext()
                && !fromContext.isAuthorityContext())
            throw new TQLParseException(
                "Cannot rename a ConSet or TermSet.", tokens[ctxIdx], tokens[--idx]);
        assertWritableContext(fromContext, ctxIdx, idx - 1);
        if (!hasValue("to")) missingError("'to'");
        idx++;
        ctxIdx = idx;
        // The target name is parsed with exists false and without create parameters, then must
        // have the same context type as the source.
        Context toContext = parseContext(null, false, false);
        if (fromContext.getType() != toContext.getType())
            throw new TQLParseException("RENAME TO Context must be of same "
                + "type as FROM Context.", tokens[ctxIdx], tokens[--idx]);
        // The target context travels in a fresh Collection attached to the bean.
        bean.setCollection(new Collection());
        bean.getCollection().setContext(toContext);
	return bean;
    }

    private StatementBean parseOutputStatement(TQL.StatementType type,
            Collection coll) throws TQLParseException {
	// Shared by PRINT and LOG; every argument is parsed like an export field.
	StatementBean bean = new OutputStatement(type, coll);
	while (true) {
	    idx++;
	    bean.addArgument(parseExportArgument(coll));
	    if (!hasValue(","))
		break;
	}
	return bean;
    }

    private StatementBean parseParameterStatement() throws TQLParseException {
	// Definitions are stored in parameterMap, not on the bean, which only marks the statement
	// type.
	StatementBean bean = new ParameterStatement(TQL.StatementType.PARAMETER);
	while (true) {
	    idx++;
	    parseParameterDefinition();
	    if (!hasValue(","))
		break;
	}
	return bean;
    }

    private StatementBean parseConstrainStatement() throws TQLParseException {
	ParameterStatement bean = new ParameterStatement(
		TQL.StatementType.CONSTRAIN);
	idx++;

	TQLParameter parm;
	// When definitions are ignored, a placeholder CONCEPT parameter stands in and one token is
	// skipped, so constraints still parse and the Member_Of type check passes.
	if (ignoreParmDefs) {
	    parm = new TQLParameter("dummy");
	    parm.setType(TQLParameter.Type.CONCEPT);
	    idx++;
	} else
	    parm = parseParameter(false);

	// The constraints follow TO and are attached to the parameter object itself; the bean only
	// records the parameter name.
	if (!hasValue("to"))
	    missingError("TO");

	ParameterArgument arg = new ParameterArgument();
	arg.setParameterName(parm.getName());
	bean.addArgument(arg);

	while (true) {
	    idx++;
	    parm.addConstraint(parseConstrainSelector(parm));
	    if (!hasValue(","))
		break;
	}
	return bean;
    }

    // ... for attribute <statement block>
    private StatementBean parseForStatement(Collection coll) throws TQLParseException {
	// Go to attribute after 'for' command.
	idx++;

	// The FOR attribute goes through parseAttribute in FOR context, which refuses function names
	// and attributes that are not FOR keywords.
	QualifiedObject object = parseAttribute(AttributeContext.FOR,
	    "FOR attribute", coll, QualifiedObject.BASE_ATTRIBUTE);
	ForStatement bean = new ForStatement(object, coll);
	parseStatementBlock(bean, coll, IN_FOR);
	return bean;
    }

    // ... if
    private StatementBean parseIfStatement(Collection coll) throws TQLParseException {
	// Go to attribute after 'if' command.
	idx++;

	// The IF condition is parsed as predicates with isSelector false, so a variable may be the
	// left operand.
	IfStatement bean = new IfStatement(TQL.StatementType.IF, coll);
	bean.setSelectors(parsePredicates(coll, false));
	// The returned map holds the variables first assigned in this IF's body. They are held back
	// from varMap until an ELSEIF or ELSE assigns them too.
	ifMap = parseStatementBlock(bean, coll, IN_IF);
	return bean;
    }

    // ... elseif
    private StatementBean parseElseIfStatement(Collection coll) throws TQLParseException {
	// lastType is the previous statement in the same block, so ELSEIF must directly follow an IF
	// or ELSEIF.
	if (lastType != TQL.StatementType.IF && lastType != TQL.StatementType.ELSEIF)
	    throw new TQLParseException(
		    "ELSEIF statement must be preceded by IF or ELSEIF Statement.", tokens[idx]);

	// Go to attribute after 'elseif' command.
	idx++;

	IfStatement bean = new IfStatement(TQL.StatementType.ELSEIF, coll);
	bean.setSelectors(parsePredicates(coll, false));
	// A variable assigned in both this branch and the IF branch is registered at the current
	// depth. Example: IF sets $x and ELSE sets $x, so $x is defined after the chain; if only one
	// branch sets it, it stays undefined.
	HashMap<String, Integer> elseMap = parseStatementBlock(bean, coll, IN_IF);
	for (String varName : elseMap.keySet()) {
	    if (ifMap.containsKey(varName))
		varMap.put(varName, blockDepth);
	}
	return bean;
    }

    // ... else
    private StatementBean parseElseStatement(Collection coll) throws TQLParseException {
	if (lastType != TQL.StatementType.IF && lastType != TQL.StatementType.ELSEIF)
	    throw new TQLParseException(
		    "ELSE statement must be preceded by IF or ELSEIF Statement.", tokens[idx]);

	// Go to the statement after 'else' command.
	idx++;

	// ELSE has no condition, only a body; variable resolution works as for ELSEIF.
	StatementBean bean = new StatementBean(TQL.StatementType.ELSE);
	HashMap<String, Integer> elseMap = parseStatementBlock(bean, coll, IN_IF);
	for (String varName : elseMap.keySet()) {
	    if (ifMap.containsKey(varName))
		varMap.put(varName, blockDepth);
	}
	return bean;
    }

    /**
     * Builds a collection from the 'from' modifiers, a context and optional selectors. At most one
     * TERMS or CONCEPTS modifier and one Status modifier are allowed; errors point at cmdIdx. The
     * context must match the collection type and status.
     */
    private Collection parseCollection(List<Modifier> mods, int cmdIdx) throws TQLParseException {
	Collection coll = new Collection();
	Collection.Status status = null;
	Collection.Type type = null;

	// Object type and status modifiers. Optional.
        for (Modifier mod : mods) {
            if (mod.getName().equals("TERMS")) {
                if (type != null)
                    throw new TQLParseException("Only one object Modifier"
                        + " is permitted on 'from' statement.", tokens[cmdIdx]);
                type = Collection.Type.TERM;
            } else if (mod.getName().equals("CONCEPTS")) {
                if (type != null)
                    throw new TQLParseException("Only one object Modifier"
                        + " is permitted on 'from' statement.", tokens[cmdIdx]);
                type = Collection.Type.CONCEPT;
            } else if (mod.getName().equals("Status")) {
                if (status != null)
                    throw new TQLParseException("Only one Status Modifier"
                        + " is permitted on 'from' statement.", tokens[cmdIdx]);
                status = getStatus(mod.getValue());
            }
        }
	if (type != null)
	    coll.setType(type);
	if (status != null)
	    coll.setStatus(status);

	// Context here.
	int ctxIdx = idx;
	// The word all gives a Namespace context whose name is the field "All", so getDefaultNamespace
	// later yields "All".
	if (hasValue("all"))
	{
	    idx++;
            Context context = new Context(Context.Type.NAMESPACE);
            context.setNameExpression(new ExpressionElement(
        	    ExpressionElement.Type.FIELD, "All"), true);
            coll.setContext(context);
	}
	else coll.setContext(parseContext(coll.getType(), false));

	// Validate Subset context.
	if (coll.getContext().isSubsetContext()) {
	    // A Subset context only holds concepts, and only the ACTIVE status is accepted with it.
	    if (!coll.isConceptCollection())
		throw new TQLParseException("TERMS modifier cannot "
			+ "be used with a Subset Context", tokens[ctxIdx], tokens[idx]);
	    if (coll.getStatus() != Collection.Status.ACTIVE)
		throw new TQLParseException("Only ACTIVE Status "
			+ "modifier can be used with a Subset Context", tokens[ctxIdx], tokens[idx]);
	    // Validate ConSet context.
	} else if (coll.getContext().isConSetContext()) {
	    if (!coll.isConceptCollection())
		throw new TQLParseException("TERMS modifier cannot "
			+ "be used with a ConSet Context", tokens[ctxIdx], tokens[idx]);
	    // Validate TermSet context.
	} else if (coll.getContext().isTermSetContext()) {
	    if (coll.isConceptCollection())
		throw new TQLParseException("CONCEPTS modifier cannot "
			+ "be used with a TermSet Context", tokens[ctxIdx], tokens[idx]);
	}

	// Optional selectors.
	if (hasValue("with")) {
	    idx++;
	    coll.setSelectors(parsePredicates(coll, true));
	}

	// Fails when neither a namespace nor selectors make the collection valid.
	if (!coll.isValid())
	    throw new TQLParseException("Either Namespace or Selectors "
		    + "must be specified.", tokens[idx]);

	return coll;
    }

    /**
     * isCreate doubles as the inverse of exists: a context being created is not expected to exist.
     */
    private Context parseContext(Collection.Type type, boolean isCreate)
            throws TQLParseException {
	return parseContext(type, !isCreate, isCreate);
    }

    @SuppressWarnings("null")
    private Context parseContext(Collection.Type type, boolean exists,
            boolean isCreate) throws TQLParseException {
	// Namespace context;
	if (hasValue(NAMESPACE_START))
	    return parseNamespaceContext(exists, isCreate);
	// Subset and Authority contexts are tried only when the collection type is unknown or CONCEPT;
	// for a term collection a '{' or '<' falls to the set-context branch.
	if ((type == null || type == Collection.Type.CONCEPT)
		&& hasValue(SUBSET_START))
	    return parseSubsetContext(exists, isCreate);
	if ((type == null || type == Collection.Type.CONCEPT)
		&& hasValue(AUTHORITY_START))
	    return parseAuthorityContext(exists, isCreate);
	return parseSetContext(type, isCreate);
    }

    /**
     * A bare name is read as a ConSet or TermSet. When the collection type is unknown, the context
     * type stays null and the label mentions both kinds.
     */
    private Context parseSetContext(Collection.Type collType, boolean isCreate)
            throws TQLParseException {
	try {
	    if (collType == null)
		elementStack.push("ConSet or TermSet name");
	    else if (collType == Collection.Type.CONCEPT)
		elementStack.push("ConSet name");
	    else
		elementStack.push("TermSet name");
	    Context.Type type = null;
	    if (collType == null)
		type = null;
	    else if (collType == Collection.Type.CONCEPT)
		type = Context.Type.CONSET;
	    else
		type = Context.Type.TERMSET;
	    Context context = new Context(type);
	    context.setNameExpression(parseLimitedExpression(SYSTEM_EXPR
		    | USER_EXPR | WORD_EXPR | LITERAL_EXPR), !isCreate);
	    elementStack.pop();
	    return context;
	} catch (TQLParseException tpe) {
	    // An exception without a start token is rethrown pointing at the previous token, with idx
	    // stepped back one.
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}
    }

    /**
     * Reads [Name], [Name:version] or [Name#date]. With isCreate it reads [Name:Authority],
     * optionally followed by a namespace type and then a linked namespace, each after another ':'.
     */
    private Context parseNamespaceContext(boolean exists, boolean isCreate)
            throws TQLParseException {
	ExpressionElement expr;
	Context context;

	try {
	    if (isCreate)
		elementStack.push("[Namespace:Authority]");
	    else
		elementStack.push("[Namespace]");
	    // The label pushed above is popped by missingError, so the message shows the bracket form
	    // expected.
	    if (!hasValue(NAMESPACE_START))
		missingError();

	    // Namespace name.
	    idx++;
	    context = new Context(Context.Type.NAMESPACE);
	    context.setNameExpression(parseLimitedExpression(SYSTEM_EXPR
		    | USER_EXPR | WORD_EXPR | ELEMENT_EXPR), exists);

	    // Namespace input here for create operation.
	    // [Namespace:<authority>:<type>:<linked namespace>]
	    if (isCreate) {

		// Namespace authority is mandatory.
		if (!hasValue(AUTHORITY_DELIM))
		    missingError();

		// Steps over the ':' before the mandatory authority.
		idx++;

		// Set the Authority.
		expr = parseAuthorityName();
		context.addParameter(expr, Context.ParamType.AUTHORITY);

		// Namespace type is optional.
		if (hasValue(AUTHORITY_DELIM)) {

		    idx++;
		    elementStack.pop();
		    elementStack.push("[Namespace:Authority:Namespace Type]");

		    // Set the Namespace Type.
		    expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
			    | LITERAL_EXPR);
		    context.addParameter(expr, Context.ParamType.NSTYPE);

		    // Linked Namespace is optional.
		    if (hasValue(AUTHORITY_DELIM)) {
			elementStack.pop();
			elementStack.push("[Namespace:Authority:Namespace Type:Linked Namespace]");
			idx++;

			// Set the Linked Namespace.
			expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
				| LITERAL_EXPR);
			context.addParameter(expr, Context.ParamType.LINKNS);
		    }
		}
	    } else if (hasValue(VERSION_DELIM)) {
		// Outside create mode, ':' introduces a version expression instead of an authority.
		idx++;

		// Set the Version.
		expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
                    | LITERAL_EXPR);
		context.setVersionExpression(expr);
	    } else if (hasValue(DATE_DELIM)) {
		idx++;

		// Set the Date.
		expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
			| LITERAL_EXPR);
		context.setDateExpression(expr);
	    }
	    // After the optional parts the next token must be ']'; it is consumed only after the label
	    // is popped.
	    if (!hasValue(NAMESPACE_END))
		missingError("Namespace terminator");
	    elementStack.pop();
	    idx++;
	} catch (TQLParseException tpe) {
	    // Errors without a start token are re-anchored to the previous token, as in the other
	    // context parsers.
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}

	return context;
    }

    @SuppressWarnings("null")
    private Context parseSubsetContext(boolean exists, boolean isCreate)
            throws TQLParseException {
	ExpressionElement expr;
	Context context;

	try {
	    if (isCreate)
		elementStack.push("{Subset:Authority}");
	    else
		elementStack.push("{Subset}");
	    // Reads {Name}, {Name:version}, {Name#date}, or {Name:Authority} when creating; a subset
	    // has no type or linked-namespace parts.
	    if (!hasValue(SUBSET_START))
		missingError();

	    // Subset name.
	    idx++;
	    context = new Context(Context.Type.SUBSET);
	    context.setNameExpression(parseLimitedExpression(SYSTEM_EXPR
		    | USER_EXPR | WORD_EXPR | ELEMENT_EXPR), exists);

	    // Create operation parameter (authority required).
	    if (isCreate) {
		if (!hasValue(AUTHORITY_DELIM))
		    missingError();
		idx++;

		// Set the authority.
		expr = parseAuthorityName();
		context.addParameter(expr, Context.ParamType.AUTHORITY);

		// Expression is Version.
	    } else if (hasValue(VERSION_DELIM)) {
		idx++;
		expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
			| LITERAL_EXPR);
		context.setVersionExpression(expr);
		// Expression is Date.
	    } else if (hasValue(DATE_DELIM)) {
		idx++;
		expr = parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
			| LITERAL_EXPR);
		context.setDateExpression(expr);
	    }
	    if (!hasValue(SUBSET_END))
		missingError("Subset terminator");
	    elementStack.pop();
	    idx++;
	} catch (TQLParseException tpe) {
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}
	return context;
    }

    private Context parseAuthorityContext(boolean exists, boolean isCreate)
	throws TQLParseException {
	Context context;

	try {
	    // An authority context is <Name>; no version or date part is read.
	    elementStack.push("<Authority>");
	    if (!hasValue(AUTHORITY_START))
		missingError();

	    // Authority name.
	    idx++;
	    context = new Context(Context.Type.AUTHORITY);
	    context.setNameExpression(parseAuthorityName(), exists);

	    if (!hasValue(AUTHORITY_END))
		missingError("Authority terminator");
	    elementStack.pop();
	    idx++;
	} catch (TQLParseException tpe) {
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}

	return context;
    }

    /**
     * Authority names accept system and user variables, literals, words and element tokens, but
     * not parameters.
     */
    private ExpressionElement parseAuthorityName() throws TQLParseException {
	return parseLimitedExpression(SYSTEM_EXPR | USER_EXPR
		| LITERAL_EXPR | WORD_EXPR | ELEMENT_EXPR);
    }

    /**
     * Deferred contexts and set contexts pass without a check; the other three kinds ask TQLUtils
     * whether their name is writable, and the error spans startIdx through endIdx.
     */
    private void assertWritableContext(Context context, int startIdx,
            int endIdx) throws TQLParseException
    {
        if (context.isDeferred())
            return;
        if (context.isNamespaceContext()) {
            if (!TQLUtils.isWritableNamespace(context.getName()))
                throw new TQLParseException("Namespace '"
                    + context.getName() + "' is not writable.", tokens[startIdx], tokens[endIdx]);
        } else if (context.isSubsetContext()) {
            if (!TQLUtils.isWritableSubset(context.getName()))
                throw new TQLParseException("Subset '"
                    + context.getName() + "' is not writable.", tokens[startIdx], tokens[endIdx]);
        } else if (context.isAuthorityContext()) {
            if (!TQLUtils.isWritableAuthority(context.getName()))
                throw new TQLParseException("Authority '"
                    + context.getName() + "' is not writable.", tokens[startIdx], tokens[endIdx]);
        }
    }

    /**
     * A field wrapped in parentheses is marked grouped, and its ')' must follow the expression.
     */
    private ExportArgument parseExportArgument(Collection coll)
            throws TQLParseException {
	boolean grouped = false;
	if (hasValue("(")) {
	    grouped = true;
	    idx++;
	}
	ExportArgument arg = new ExportArgument(parseExpression(coll, true));
	if (grouped) {
	    if (!hasValue(")"))
		missingError("ending right parenthesis on grouped element");
	    arg.setGrouped(true);
	    idx++;
	}
	return arg;
    }

    /**
     * Each sorted_by field is matched to the first export argument with the same base attribute,
     * and that argument gets the next sort order starting at 1. For export name, code sorted_by
     * code, name, the code argument gets order 1 and the name argument order 2. A field matching
     * no argument fails, pointing at its last token.
     */
    private void parseSortList(StatementBean bean, Collection coll) throws TQLParseException {
	int order = 1;
	List<ArgumentBean> args = bean.getArguments();
	while (true) {
	    TQLField field = parseField(AttributeContext.EXPORT, "sort", coll);
	    int i;
	    for (i = 0; i < args.size()
		    && !hasBaseAttribute((ExportArgument) args.get(i), field
			    .getAttribute()); i++)
		;
	    if (i == args.size())
	        throw new TQLParseException("Sort attribute not in export list.", tokens[--idx]);
	    ExportArgument a = (ExportArgument) args.get(i);
	    setArgumentFieldOrder(a, order++);
	    if (!hasValue(","))
		break;
	    idx++;
	}
    }

    /**
     * Only contextual elements of the argument's expression are compared, so literal and variable
     * parts never match a sort field.
     */
    private boolean hasBaseAttribute(ExportArgument arg, QualifiedObject qobj) {
	Expression expr = (Expression) arg.getValue();
	for (ExpressionElement element : expr.getElements()) {
	    if (element.isContextual() && element.hasBaseAttribute(qobj))
		return true;
	}
	return false;
    }

    /**
     * The order is set once when the expression has a contextual element; arguments without one
     * keep their previous sort order.
     */
    private void setArgumentFieldOrder(ExportArgument arg, int order) {
	Expression expr = (Expression) arg.getValue();
	for (ExpressionElement element : expr.getElements()) {
	    if (element.isContextual()) {
		arg.setSortorder(order);
		break;
	    }
	}
    }

    /**
     * Wraps a plain expression, as used for the READ source.
     */
    private ArgumentBean parseExpressionArgument(Collection coll)
	throws TQLParseException {
	ArgumentBean arg = new ArgumentBean();
	arg.setValue(parseExpression(coll));
	return arg;
    }

    // ... variable=expression;
    // ... attribute=value;
    // ... attribute.q=value;
    @SuppressWarnings("null")
    private AssignmentArgument parseSetArgument(Collection coll, boolean set)
            throws TQLParseException {
	// Three outcomes. A settable variable name in a SET gives a variable assignment. Otherwise,
	// with a collection, an attribute assignment is parsed. Without either, the argument is
	// returned empty.
	AssignmentArgument arg = new AssignmentArgument();

	// setVar may or may not be a valid user variable.
	String setVar = getVariableName(true);

	// 'set' statement.
	if (set && setVar != null) {

	    // A user variable is registered before its value is parsed. Other variable names are
	    // rejected when their keyword carries the flag tested with TQLKeyword.isKeyword and
	    // otherwise are assigned as they stand.
	    if (TQLTokenizer.isUserVariable(setVar)) {
		defineUserVariable(setVar);
	    } else if (TQLKeyword.isKeyword(setVar, 1048576)) {
                throw new TQLParseException("Variable " + setVar
                    + " is not writable.", tokens[idx]);
	    }
	    arg.setAttribute(new QualifiedObject(setVar, 0));
	    idx++;
	    if (!hasValue("="))
                missingError("set operator");
	    idx++;
	    arg.setValue(parseExpression(coll));
	    // Attribute assignment.
	} else if (coll != null) {
	    arg = parseSetAttribute(coll, arg, set);
	}
	return arg;
    }

    // ... attribute=value
    // ... attribute.q=value
    private AssignmentArgument parseSetAttribute(Collection coll,
            AssignmentArgument arg, boolean set) throws TQLParseException {

	// Attribute ID.
	QualifiedObject setObject = parseAttribute(AttributeContext.EXPORT,
                set ? "SET"
                    : "UPDATE" + " attribute", coll, QualifiedObject.BASE_ATTRIBUTE);

	// Verify that the attribute name resolves to a valid set name.
	if (setObject.isAnonymous())
            throw new TQLParseException("Cannot use anonymous attribute '"
                + tokens[--idx].getValue() + "' in "
                + (set ? "SET" : "UPDATE")
                + " command.", tokens[idx]);
	arg.setAttribute(setObject);

	// Namespace and imposed attributes.
	String name = setObject.getName();
	// Abbreviations such as Name or Status are expanded by collection kind before the built-in
	// name checks below.
	name = convertAttributeAbbreviations(name, coll.isConceptCollection());
	DTSObject obj = setObject.getObject();
	// Built-in name and status attributes may only be changed with UPDATE, Defining_Concept only
	// with SET, roles only when defining and only with SET. Any other attribute must be a property
	// or association type.
	if (obj == null
		&& (name.equals("Concept_Name")
			|| name.equals("Term_Name")
			|| name.equals("Concept_Status") || name
			.equals("Term_Status"))) {
	    if (set)
                throw new TQLParseException("Cannot use '"
                    + tokens[--idx].getValue() + "' attribute with "
                    + "SET" + " command. Use "
                    + "UPDATE" + " command.", tokens[idx]);
	} else if (obj == null && name.equals("Defining_Concept")) {
	    if (!set)
                throw new TQLParseException("Cannot use '"
                    + tokens[--idx].getValue() + "' attribute with "
                    + "UPDATE" + " command. Use "
                    + "SET" + " command.", tokens[idx]);
	} else if (obj instanceof DTSRoleType) {
	    if (!setObject.isDefining())
                throw new TQLParseException(
		    "Cannot set non-defining role '" + tokens[--idx].getValue()
			    + "'.", tokens[idx]);
	    if (!set)
                throw new TQLParseException("Cannot use defining role '"
                    + tokens[--idx].getValue() + "' attribute with "
                    + "UPDATE" + " command. Use "
                    + "SET" + " command.", tokens[idx]);
	    if (!setObject.isDefining())
                throw new TQLParseException("Cannot set non-defining role '"
                    + tokens[--idx].getValue() + "'.", tokens[idx]);
	} else if (!(obj instanceof DTSPropertyType)
		&& !(obj instanceof AssociationType)) {
            throw new TQLParseException("Illegal attribute '"
                + tokens[--idx].getValue() + "' for "
                + (set ? "SET" : "UPDATE")
                + " statement.", tokens[idx]);
	}

	// No displaying modifier.
	if (isType(TQLToken.TokenType.PTR_OP)) {
	    // A display modifier describes output, so it is refused on an assignment target.
	    throw new TQLParseException((set ? "SET"
		    : "UPDATE")
		    + " attribute '"
		    + tokens[idx - 1].getValue()
		    + "' cannot have display modifier.", tokens[idx]);
	}
	// Explicit attribute with Qualifier modifier.
	if (isType(TQLToken.TokenType.QUALIFIER_OP)) {
	    testQualifiable(obj);
	    idx++;
	    arg.setModifier(parseQualifier(setObject, coll, false));
	}

	// Operation symbol is present.
	if (!hasValue("="))
            missingError(
                (set ? "SET" : "UPDATE")
                + " operator");
	idx++;

	// Value expression.
	int argIdx = idx;
	// argIdx marks where the value starts, so a missing qualifier value is reported over the
	// value's tokens.
	parseSetDeleteValue(arg, coll);

	// Recheck for value on SET statement.
	if (set && arg.isModified() && arg.getModifierValue() == null)
            throw new TQLParseException(
                "Qualifier value is required "
                + "for qualified SET form.", tokens[argIdx], tokens[idx - 1]);

	// Synonymous type attribute may have V3 Preferred syntax
	if (isSynonymType(obj) && hasValue(":")) {
	    // A synonym-type association value may carry a trailing ":P" to mark it preferred; after
	    // the ':' only P is accepted.
	    idx++; // consume ":"
	    if (!hasValue("P"))
		missingError("P");
	    arg.setPreferred(true);
	    idx++; // consume "P"
	}
	return arg;
    }

    private AssignmentArgument parseDeleteAttribute(Collection coll)
            throws TQLParseException {

	// Attribute ID.
	QualifiedObject delObject = parseAttribute(AttributeContext.EXPORT,
		"delete attribute", coll, QualifiedObject.BASE_ATTRIBUTE);

	// Verify that the attribute name resolves to a valid delete name.
	if (delObject.isAnonymous())
            throw new TQLParseException("Cannot use anonymous attribute '"
                + tokens[--idx].getValue() + "' in "
                + "DELETE" + " command.", tokens[idx]);

	// The deleted attribute may carry a qualifier and an optional "= value"; without a value the
	// argument names only the attribute.
	AssignmentArgument arg = new AssignmentArgument(delObject);

	// Namespace and imposed attributes.
	DTSObject obj = delObject.getObject();
	// Of the attributes with no resolved object, only Defining_Concept may be deleted.
	if (obj == null
		&& !delObject.getName().equals("Defining_Concept"))
            throw new TQLParseException("Cannot delete unknown or fixed "
                    + "attribute '" + tokens[--idx].getValue() + "'.", tokens[idx]);

	// Non-defining role.
	if (obj != null && obj instanceof DTSRoleType && !delObject.isDefining())
            throw new TQLParseException("Cannot delete non-defining role '"
	        + tokens[--idx].getValue() + "'.", tokens[idx]);
	// No displaying modifier.
	if (isType(TQLToken.TokenType.PTR_OP))
            throw new TQLParseException(" Delete attribute '"
	        + tokens[idx - 1].getValue() + "' cannot have "
                + "display modifier.", tokens[idx]);

	// Explicit attribute with Qualifier modifier.
	if (isType(TQLToken.TokenType.QUALIFIER_OP)) {
	    // The qualifier is checked and parsed like one in SET, with isExport false, so Type and
	    // Value qualifiers are not allowed here.
	    testQualifiable(obj);
	    idx++;
	    arg.setModifier(parseQualifier(delObject, coll, false));
	}

	// Delete value.
	if (hasValue("=")) {
	    idx++;
	    parseSetDeleteValue(arg, coll);
	}
	return arg;
    }

    /**
     * Property types and concept or term association types can be qualified; synonym associations,
     * roles and unresolved built-ins cannot. The message names the object, or the previous token
     * when there is none.
     */
    private void testQualifiable(DTSObject obj) throws TQLParseException {
	if (!(obj instanceof DTSPropertyType)
                && !isConceptAssociationType(obj)
                && !isTermAssociationType(obj))
	    throw new TQLParseException("DTS Attribute ^"
                + (obj == null ? tokens[idx - 1].getValue() : obj.getName())
                + '^' + " cannot be qualified.", tokens[idx]);
    }

    /**
     * After the value, a qualified argument may carry a second qualifier operator followed by the
     * qualifier's value expression.
     */
    private void parseSetDeleteValue(AssignmentArgument assignArg,
    	    Collection coll) throws TQLParseException {

	// Set value expression.
	assignArg.setValue(parseExpression(coll));

	// Optional qualifier value.
	if (assignArg.isModified() && isType(TQLToken.TokenType.QUALIFIER_OP)) {
	    idx++;
	    assignArg.setModifierValue(parseExpression(coll));
	}
    }

    /**
     * Reads name[:code[:id]], where '::' skips the code. With Foo::42, the name is Foo, no code is
     * set and the id is 42. The name accepts words and elements but not user variables, while the
     * code and id accept user variables but not words.
     */
    private ArgumentBean parseCreateObjectElement(boolean isConcept,
            String space) throws TQLParseException {
	try {
	    ObjectArgument arg = new ObjectArgument(space, isConcept, false);
	    ExpressionElement elem = parseLimitedExpression(PARAMETER_EXPR
		    | SYSTEM_EXPR | LITERAL_EXPR | WORD_EXPR | ELEMENT_EXPR);
	    arg.setNameExpression(elem);
	    // A name with no following ':' ends the element.
	    if (!hasValue(":"))
                return arg;
	    // Proceed to code element.
	    idx++;
	    // An empty code field ('::') skips straight to the id element.
	    if (!hasValue(":")) {
		elem = parseLimitedExpression(PARAMETER_EXPR | SYSTEM_EXPR
			| USER_EXPR | LITERAL_EXPR);
		arg.setCodeExpression(elem);
		if (!hasValue(":"))
                    return arg;
	    }
	    // Proceed to id element.
	    idx++;
	    elem = parseLimitedExpression(PARAMETER_EXPR | SYSTEM_EXPR
		    | USER_EXPR | LITERAL_EXPR);
	    arg.setIdExpression(elem);
	    return arg;
	} catch (TQLParseException tpe) {
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}
    }

    /**
     * Concept and term lists share one loop, differing only in the isConcept flag passed to each
     * element.
     */
    private void parseConceptList(StatementBean bean, Collection coll)
            throws TQLParseException {
	parseConceptTermList(bean, coll, true);
    }

    private void parseTermList(StatementBean bean, Collection coll)
            throws TQLParseException {
	parseConceptTermList(bean, coll, false);
    }

    private void parseConceptTermList(StatementBean bean, Collection coll,
            boolean isConcept) throws TQLParseException {
	while (true) {
	    bean.addArgument(parseConceptTermElement(coll, isConcept));
	    if (!hasValue(","))
		break;
	    idx++;
	}
    }

    /**
     * Each list element is a single name expression, tagged with the collection's default
     * namespace.
     */
    private ObjectArgument parseConceptTermElement(Collection coll,
            boolean isConcept) throws TQLParseException {
	try {
	    ObjectArgument arg = new ObjectArgument(getDefaultNamespace(coll),
		    isConcept, true);
	    ExpressionElement elem = parseLimitedExpression(PARAMETER_EXPR
		    | SYSTEM_EXPR | USER_EXPR | LITERAL_EXPR | WORD_EXPR
		    | ELEMENT_EXPR);
	    arg.setNameExpression(elem);
	    return arg;
	} catch (TQLParseException tpe) {
	    if (tpe.getStartToken() == null)
	        throw new TQLParseException(tpe.getMessage(), tokens[--idx]);
	    else
	        throw tpe;
	}
    }

    /**
     * Reads a condition or selector chain into a flat infix list. ( A or B ) and C yields LPAREN,
     * ELEMENT, LOGICAL_OP, ELEMENT, RPAREN, LOGICAL_OP, ELEMENT, built by recursing after '(' and
     * after each logical operator. isSelector picks the label and the rules for selectors.
     */
    private List<Selector> parsePredicates(Collection coll, boolean isSelector)
            throws TQLParseException {
	List<Selector> selectors = new ArrayList<Selector>();
	elementStack.push((isSelector ? "selector" : "conditional")
                + " expression");

	// Parenthesized sub-expression.
	if (hasValue("(")) {
	    selectors.add(new Selector(Selector.SelectorType.LPAREN));
	    idx++;
	    selectors.addAll(parsePredicates(coll, isSelector));
	    if (!hasValue(")"))
		missingError("')'");
	    selectors.add(new Selector(Selector.SelectorType.RPAREN));
	    idx++;
	} else {
	    Selector selector = new Selector(Selector.SelectorType.ELEMENT);
	    int objIdx = idx;
	    TQLField field;
	    String varname;
	    // Selectors always read an attribute field. A condition first tries
	    // getVariableName(false), which yields a TQL variable name, an upper-cased user variable
	    // or a READ variable; any such name becomes the left operand without attribute lookup.
	    if (isSelector || (varname = getVariableName(false)) == null) // Selectors cannot use a variable.
	        field = parseField(isSelector ? AttributeContext.SELECT
		        : AttributeContext.IF, isSelector ? "selector"
                                                  : "conditional", coll);
	    // A variable may precede a conditional expression.
	    else {
	        field = new TQLField(new QualifiedObject(varname, 0));
	        idx++;
	    }
	    // An attribute field.
	    selector.setElement(field);

	    // Validate attribute for use with "All" namespace, unless the query is deferred.
	    if (isSelector
                && !coll.getContext().isDeferred()
		&& getDefaultNamespace(coll).equals("All")) {
	        QualifiedObject obj = field.getAttribute();
		// Runs only for selectors on a non-deferred collection whose default namespace is All,
		// either the all keyword or any non-namespace context. The attribute must then be a
		// resolved DTS object or one of the name, code, id, status or namespace keywords.
		if (obj.isAnonymous()
		        || (obj.getObject() == null
                            && !isSelectAllKeyword(obj.getName(),
                                                   coll == null
                                                       ? true
                                                       : coll.isConceptCollection())))
                    throw new TQLParseException(
	                "Illegal selector attribute for " + "multi-namespace context.", tokens[objIdx], tokens[--idx]);
	    }
	    // After the operator is read, isType(BINARY_OP, -1) checks the operator token itself,
	    // which parseValueOperator has just retyped.
	    String op = parseValueOperator();
	    selector.setOperator(op);

	    // Concept operators need a concept-valued field in a concept collection, and term
	    // operators need a term-valued field otherwise.
	    if (coll.isConceptCollection()) {
		if (TQLKeyword.isConceptOperator(op)
		        && !selector.getElement().isConceptValued())
                    throw new TQLParseException(
                        "Concept operator must be used "
                        + "with concept-type field.", tokens[idx - 1]);
	    } else if (TQLKeyword.isTermOperator(op)
	            && !selector.getElement().isTermValued())
                throw new TQLParseException(
                    "Term operator must be used " + "with term-type field.", tokens[idx - 1]);

	    // Value or range.
	    if (isType(TQLToken.TokenType.BINARY_OP, -1))
	        parseBinaryOperand(selector, op, coll, isSelector);

	    // Unary operator.
	    else
	        selector.setValue(null);
	    selectors.add(selector);
	}

	// May get to error token that was inserted at end.
	testErrorToken();

	// End of recursion.
	String op;
	// A logical operator continues the chain through recursion; any other token ends this level
	// and is left for the caller.
	if ((op = TQLKeyword.getLogicalOperatorCode(tokens[idx].getValue()))
	        == null) {

	} else {
	    selectors.add(new Selector(Selector.SelectorType.LOGICAL_OP, null, op));
	    idx++;
	    selectors.addAll(parsePredicates(coll, isSelector));
	}
	elementStack.pop();
	return selectors;
    }

    /**
     * Besides reading the operator code, the token's type is rewritten to BINARY_OP or UNARY_OP
     * according to TQLKeyword.hasType with the given flag. Callers then look back one token to
     * decide whether an operand follows.
     */
    private String parseValueOperator() throws TQLParseException {
	elementStack.push("selector comparison operator");
	String op;
	testErrorToken();
	if ((op = TQLKeyword.getValueOperatorCode(tokens[idx].getValue()))
	        == null)
	    missingError();
	// The flag value is passed to TQLKeyword as it stands; the type this method writes is what
	// later code branches on.
	if (TQLKeyword.hasType(op, 32768))
	    tokens[idx].setType(TQLToken.TokenType.BINARY_OP);
	else
	    tokens[idx].setType(TQLToken.TokenType.UNARY_OP);
	elementStack.pop();
	idx++;
	return op;
    }

    /**
     * The operator picks the operand form: Member_Of takes a context, Matches a literal pattern,
     * In_Range a numeric range, and anything else a general expression. opIdx is the operator
     * token, used for regex errors.
     */
    private void parseBinaryOperand(Selector selector, String op,
            Collection coll, boolean isSelector) throws TQLParseException {
	int opIdx = idx - 1;
	// Retrieve a context object.
	if (op.equals("Member_Of") || op.equals("Not_Member_Of"))
	    selector.setValue(parseContext(coll == null ? null : coll.getType(), false));
	// Literal value. Perform regex check.
	else if (op.equals("Matches") || op.equals("Not_Matches")) {
	    selector.setValue(parseLiteralValue());
	    // Parameter operands look like @name@ and are not compiled, since their text is only known
	    // after substitution; other patterns must compile with java.util.regex.
	    if (!isParameter((String) selector.getValue()))
		try {
		    Pattern.compile((String) selector.getValue());
		} catch (PatternSyntaxException e) {
		    throw new TQLParseException("Illegal syntax in regular expression.", tokens[opIdx]);
		}
	    // Range is always literal. No math performed
	    // on it. No attributes allowed.
	} else if (op.equals("In_Range") || op.equals("Not_In_Range"))
	    selector.setValue(parseNumericRange());
	// Parse sub-expression.
	else {
	    int valIdx = idx;
	    Expression expr = parseExpression(coll);
	    // Selector operand cannot refer to the current object.
	    if (isSelector && expr.isContextual())
                throw new TQLParseException("Selector operand cannot be contextual.", tokens[valIdx], tokens[idx]);
	    // Test for non-literal expression element inside parameter constrain.
	    if (coll == null)
		for (int n = 0; n < expr.getElements().size(); n += 2) {
		    // A null collection means a CONSTRAIN operand. Operands sit at even indexes, with
		    // operators at odd ones between them, so for 1 + 2 elements 0 and 2 are checked and
		    // both must be literals.
		    ExpressionElement element;
		    element = (ExpressionElement) expr.getElements().get(n);
		    if (element.getType() != ExpressionElement.Type.LITERAL)
                        throw new TQLParseException(
                            "Constrain operand cannot contain a variable.", tokens[valIdx], tokens[idx]);
		}
	    selector.setValue(expr);
	}
    }

    // Collection may be null, if being parsed under a Context Selector.
    // Expression is n-way alternating binary and unary.
    // ExpressionElement cannot be a Context.
    private Expression parseExpression(Collection coll) throws TQLParseException {
	return parseExpression(coll, false);
    }

    /**
     * Reads operand, operator, operand and so on, with operands at even indexes. idxList records
     * each operand's start token so the one-attribute error can point at the second contextual
     * operand; for name & code it points at code.
     */
    private Expression parseExpression(Collection coll, boolean isExport)
            throws TQLParseException {

	// Parse first element.
	Expression expr = new Expression();
	// Positions are stored at even indexes only, matching the element list.
	int[] idxList = new int[100];
	for (int n = 0;; n += 2) {

	    idxList[n] = idx;

	    // Store the element.
	    expr.addElement(parseExpressionElement(coll, isExport));

	    // Arithmetic or concatenation operator.
	    if (hasValue(ADDITION_OP))
		expr.addElement(new ExpressionElement(
			ExpressionElement.Type.ADD_OP));
	    else if (hasValue(SUBTRACTION_OP))
		expr.addElement(new ExpressionElement(
			ExpressionElement.Type.SUB_OP));
	    else if (hasValue(CONCATENATION_OP))
		expr.addElement(new ExpressionElement(
			ExpressionElement.Type.CAT_OP));
	    else {
		// Recheck constraints, now that completion token is resolved.
		boolean contextual = false;
		ArrayList<ExpressionElement> list = expr.getElements();
		// Runs once the expression ends: at most one operand may be contextual, that is, refer to
		// the current object.
		for (n = 0; n < (list.size()); n += 2) {
		    if (list.get(n).isContextual()) {
			if (contextual) {
                            throw new TQLParseException(
                                "Only one attribute is permitted in an expression", tokens[idxList[n]]);
			} else
			    contextual = true;
		    }
		}
		return expr;
	    }
	    idx++;
	}
    }

    // Controls which expression tokens can be received.
    private int PARAMETER_EXPR = 0x01;
    private int WORD_EXPR = 0x02;
    private int SYSTEM_EXPR = 0x04;
    private int LITERAL_EXPR = 0x08;
    private int USER_EXPR = 0x10;
    private int ELEMENT_EXPR = 0x20;
    private int ALL_EXPR = PARAMETER_EXPR | WORD_EXPR | SYSTEM_EXPR | LITERAL_EXPR
	    | USER_EXPR | ELEMENT_EXPR;

    /**
     * Reads exactly one element whose token kind is enabled in mask, using the *_EXPR bits. A
     * token of a kind not enabled reports a missing expression element, even if another method
     * would accept it.
     */
    @SuppressWarnings("unused")
    private ExpressionElement parseLimitedExpression(int mask)
	    throws TQLParseException {
	ExpressionElement result = null;
	String value = tokens[idx].getValue();

	// Parameter.
	if ((mask & PARAMETER_EXPR) > 0 && isType(TQLToken.TokenType.PARAMETER)) {
	    result = new ExpressionElement(ExpressionElement.Type.PARAMETER,
		    parseParameter(true).getSource());
	    // parseParameter already advanced past the parameter token; stepping back keeps the shared
	    // increment at the end from skipping a token.
	    idx--;

	    // System variable.
	} else if ((mask & SYSTEM_EXPR) > 0
		&& isType(TQLToken.TokenType.SYSTEM_VAR)) {
	    value = getVariableName(false);
	    result = new ExpressionElement(
		    ExpressionElement.Type.SYSTEM_VARIABLE, value);
	    // User variable.
	} else if ((mask & USER_EXPR) > 0
		&& isType(TQLToken.TokenType.USER_VAR)) {
	    value = getVariableName(false);
	    // A user variable must already be in varMap; in this method it never names a function.
	    if (!isDefinedVariable(value))
                throw new TQLParseException("Undefined user variable " + tokens[idx].getValue() + ".", tokens[idx]);
	    result = new ExpressionElement(ExpressionElement.Type.USER_VARIABLE, value);
	    
	    // Number or string literal.
	} else if ((mask & LITERAL_EXPR) > 0 && isType(TQLToken.TokenType.LITERAL)) {
	    if (value.equals(""))
	        ;
	    result = new ExpressionElement(ExpressionElement.Type.LITERAL, value);
	    // Function or attribute with the same spelling.
	} else if ((mask & WORD_EXPR) > 0 && isType(TQLToken.TokenType.WORD)) {
	    // Tokenizer already decided to treat it as number.
	    if (isIntegerValue()) {
		// An all-digit word token is taken as a number literal.
		result = new ExpressionElement(ExpressionElement.Type.LITERAL, value);
		
		// TQL Variable Keyword.
	    } else if (TQLKeyword.isTQLVariable(value)) {
		result = new ExpressionElement(ExpressionElement.Type.TQL_VARIABLE, 
                                           TQLKeyword.getTQLVariableName(value));
	    } else
		result = new ExpressionElement(ExpressionElement.Type.FIELD, value);
	    // Element token.
	} else if ((mask & ELEMENT_EXPR) > 0 && isType(TQLToken.TokenType.ELEMENT))
	    result = new ExpressionElement(ExpressionElement.Type.FIELD, value);
	// Not recognized. Must be an error in expression.
	else
	    missingError("expression element");
	idx++;
	return result;
    }

    // User function calls and attributes become fields.
    private ExpressionElement parseExpressionElement(Collection coll,
	    boolean isExport) throws TQLParseException {
	// Reads one operand in a general expression. Parameters become literal elements holding their
	// source text. A user variable followed by '(' calls a user function. Words and element
	// tokens, and literals in export when autoConvert is on, become attribute fields, which
	// require a collection.
	ExpressionElement result = null;
	boolean doField = false;
	String value = tokens[idx].getValue();

	// Parameter.
	if (isType(TQLToken.TokenType.PARAMETER)) {
	    // Unlike the limited form, a parameter here becomes a LITERAL element; the step back
	    // matches the one in parseLimitedExpression.
	    result = new ExpressionElement(ExpressionElement.Type.LITERAL,
		    parseParameter(true).getSource());
	    idx--;

	    // System variable.
	} else if (isType(TQLToken.TokenType.SYSTEM_VAR)) {
	    value = getVariableName(false);
	    result = new ExpressionElement(
		    ExpressionElement.Type.SYSTEM_VARIABLE, value);
	    // User variable.
	} else if (isType(TQLToken.TokenType.USER_VAR)) {
	    value = getVariableName(false);
	    TQLFunction func;
	    // Looks one token ahead: '(' turns the variable name into a user function call, and idx
	    // moves onto the '(' that parseFunction expects.
	    if (hasValue("(", 1)) {
		if ((func = getUserFunction(value)) == null) {
		    throw new TQLParseException("Unknown user function "
			    + value + ".", tokens[idx]);
		}
		idx++;
		TQLField field = parseFunction(func, coll);
		result = new ExpressionElement(ExpressionElement.Type.FIELD, field);
		// parseFunction leaves idx after ')'; stepping back lets the shared increment land there
		// again.
		idx--;
	    } else if (!isDefinedVariable(value)) {
                throw new TQLParseException("Undefined user variable " + tokens[idx].getValue() + ".", tokens[idx]);
	    } else {
		result = new ExpressionElement(ExpressionElement.Type.USER_VARIABLE, value);
	    }

	    // Number or string literal.
	} else if (isType(TQLToken.TokenType.LITERAL)) {
	    if (value.equals(""))
	        ;
	    // Under auto-conversion, an export literal is reparsed as an attribute name;
	    // isElementToken records it in convertList for getConvertedQuery.
	    if (autoConvert && isExport)
		doField = true;
	    else
		result = new ExpressionElement(ExpressionElement.Type.LITERAL, value);

	    // Function or attribute with the same spelling.
	} else if (isType(TQLToken.TokenType.WORD)) {

	    // Tokenizer already decided to treat it as number.
	    if (isIntegerValue())
		result = new ExpressionElement(ExpressionElement.Type.LITERAL, value);

	    // TQL Variable Keyword.
	    else if (TQLKeyword.isTQLVariable(value)) {
		result = new ExpressionElement(ExpressionElement.Type.TQL_VARIABLE, 
                                               TQLKeyword.getTQLVariableName(value));
		// Attribute.
	    } else
		doField = true;
	    // Element token.
	} else if (isType(TQLToken.TokenType.ELEMENT)) {
	    doField = true;
	    // Not recognized. Must be an error in expression.
	} else
	    missingError("expression element");

	// Fields need a collection to resolve against; parseField consumes the field's tokens, and the
	// step back balances the shared increment.
	if (doField) {
	    if (coll == null)
                throw new TQLParseException("Expression element '"
	            + tokens[idx].getValue() + "' cannot be used outside of a Context.", tokens[idx]);
	    result = new ExpressionElement(ExpressionElement.Type.FIELD,
		    parseField(AttributeContext.EXPORT, "expression", coll));
	    idx--;
	}
	idx++;
	return result;
    }

    // ... <int>:<int> ... <float>:<float>
    private String parseNumericRange() throws TQLParseException {
	// Reads low:high as text. When both ends are plain numbers, the upper must be greater: 5:3 or
	// 2:2 fail, 1.5:2 passes. Ends starting with '@' are parameters and are not compared, since
	// their values are only known later.
	elementStack.push("numeric range");
	String low = "";
	String high = "";
	int oldIdx = idx;
	low = parseNumericLiteral();
	if (!hasValue(":"))
	    missingError("range separator");
	idx++;
	high = parseNumericLiteral();

	// Test for reversed selector values.
	if (!low.startsWith("@")
	        && !high.startsWith("@")
		&& (!low.equals(""))
                && (!high.equals(""))
                && (Float.parseFloat(high) <= Float.parseFloat(low)))
            throw new TQLParseException("Improper numeric range. Upper value must be greater than lower value.", tokens[oldIdx], tokens[idx-1]);
	elementStack.pop();
	return low + ":" + high;
    }

    /**
     * Accepts a parameter, a non-empty string literal or a numeric literal; element tokens are
     * refused outright.
     */
    private String parseLiteralValue() throws TQLParseException {
	elementStack.push("literal value");

	if (isType(TQLToken.TokenType.ELEMENT))
            throw new TQLParseException("Literal value expected. Element value is not permitted.", tokens[idx]);

	String value;
	if (isType(TQLToken.TokenType.PARAMETER))
	    value = parseParameter(true).getSource();
	else if (isType(TQLToken.TokenType.LITERAL)) {
	    value = tokens[idx++].getValue();
	    if (value.equals(""))
                throw new TQLParseException("Empty literal value is not permitted.", tokens[--idx]);
	} else
	    value = parseNumericLiteral();
	elementStack.pop();
	return value;
    }

    // ... <int> ... <float> ... <int>.<int>
    private String parseNumericLiteral() throws TQLParseException {

	// Parameter.
	if (isType(TQLToken.TokenType.PARAMETER))
	    return parseParameter(true).getSource();

	// String literal.
	else if (isType(TQLToken.TokenType.LITERAL)) {

	    // A literal token must hold a plain or decimal number, checked by isNumericValue.
	    String value = tokens[idx].getValue();
	    if (!isNumericValue(value))
		missingError("numeric literal");
	    idx++;
	    return value;
	}

	// Otherwise the number is spread over word tokens: 3 then '.' then 14 gives "3.14". A '.'
	// followed by a non-integer token gives "3.", leaving that token unread.
	String value = tokens[idx].getValue();
	if (!isIntegerValue(value))
	    missingError("numeric literal");
	idx++;

	// Optional fractional part.
	if (hasValue(".")) {
	    value += ".";
	    idx++;
	    testErrorToken();
	    if (isIntegerValue(tokens[idx].getValue()))
		value += tokens[idx++].getValue();
	}
	return value;
    }

    // Parameter source, or an integer token value.
    private String parseIntegerLiteral() throws TQLParseException {

	// Return parameter source.
	if (isType(TQLToken.TokenType.PARAMETER))
	    return parseParameter(true).getSource();

	// Otherwise, only number tokens are valid.
	if (!isValueToken())
	    missingError("integer literal");
	// A parameter, or a word or literal token made only of digits.
	if (!isIntegerValue())
	    missingError("integer literal");
	return tokens[idx++].getValue();
    }

    // Must be parameter or non-element literal.
    private String parseBooleanLiteral() throws TQLParseException {

	// Accepts a parameter or a literal; yes, no, true and false in any case are turned into "true"
	// or "false".
	if (isType(TQLToken.TokenType.PARAMETER))
	    return parseParameter(true).getSource();
	if (!isType(TQLToken.TokenType.LITERAL))
	    missingError("boolean literal");
	String value = tokens[idx].getValue();

	// Convert to boolean presentation.
	if ((value = convertToBooleanLiteral(value)) == null)
            throw new TQLParseException("Boolean value required :'True', 'Yes', 'False' or 'No'.", tokens[idx]);
	idx++;
	return value;
    }

    private boolean isIntegerValue() {
	return isIntegerValue(tokens[idx].getValue());
    }

    /**
     * Digits only: "12" passes, "1.5" and "-1" fail.
     */
    private boolean isIntegerValue(String value) {
	for (int i = 0; i < value.length(); i++)
	    if (!Character.isDigit(value.charAt(i)))
		return false;
	return true;
    }

    /**
     * Digits, then optionally one '.' and more digits: "12", "1.5" and ".5" pass, "1.x" and "x"
     * fail.
     */
    private boolean isNumericValue(String value) {
	int i;
	for (i = 0; i < value.length(); i++) {
	    if (!Character.isDigit(value.charAt(i)))
		break;
	}

	// Integer only.
	if (i == value.length())
	    return true;

	if (value.charAt(i++) != '.')
	    return false;
	for (; i < value.length(); i++) {
	    if (!Character.isDigit(value.charAt(i)))
		return false;
	}
	return true;
    }

    /**
     * Reads a parameter definition, an optional ":type" and an optional help literal after a
     * second ':'. A name followed by "::" skips the type and goes straight to help. When
     * definitions are ignored, the name token is skipped without registering it.
     */
    private void parseParameterDefinition() throws TQLParseException {
	TQLParameter parm = new TQLParameter("");

	// Parameter name does not get defined when definitions are ignored.
	if (!ignoreParmDefs) {

            if (!isType(TQLToken.TokenType.PARAMETER))
                missingError("parameter");
            String name = tokens[idx].getValue();
            if (parameterMap.containsKey(name))
                throw new TQLParseException("Duplicate parameter definition for '"
                        + name + "'.", tokens[idx]);
            parm.setName(name);
            parameterMap.put(name, parm);
            // The order is 1-based and follows definition order, since the map size after
            // insertion is used.
            parm.setOrder(parameterMap.size());
            parameterToken.put(name, tokens[idx]);
	}
	idx++;

	// Qualifier present?
	if (!hasValue(":"))
	    return;
	idx++;
	// A non-':' token here is the type name, validated by TQLParameter.validateType; a following
	// ':' introduces the help text.
	if (!hasValue(":")) {
	    TQLParameter.Type type;
            if ((type = TQLParameter.validateType(tokens[idx].getValue())) == null)
                throw new TQLParseException(
                        "Unknown Parameter Type '" + tokens[idx].getValue() + "'.", tokens[idx]);
	    parm.setType(type);
	    idx++;
	    if (!hasValue(":"))
		return;
	}
	idx++;

	// Disallow parameter in Help field.
	if (isType(TQLToken.TokenType.PARAMETER))
            throw new TQLParseException(
                "Parameter may not be used in Help argument.", tokens[idx]);
	// The help text is read as a literal value; parameters were refused just above.
	parm.setHelp(parseLiteralValue());
    }

    // Single constraint.
    @SuppressWarnings("null")
    private Selector parseConstrainSelector(TQLParameter parm)
            throws TQLParseException {
	// Reads one constraint. The operator must take an operand, the operand cannot be a parameter,
	// and it is parsed with a null collection so only literal expressions or contexts are
	// accepted.
	Selector selector = new Selector(Selector.SelectorType.ELEMENT);
	int opIdx = idx;
	String op = parseValueOperator();
	selector.setOperator(op);
	// If non-unary operator, next token is binary operand.
	if (!isType(TQLToken.TokenType.BINARY_OP, -1))
            throw new TQLParseException("Improper CONSTRAIN operator.",
                    tokens[opIdx]);
	// Parameter not allowed as a literal.
	if (isType(TQLToken.TokenType.PARAMETER))
            throw new TQLParseException("Parameter may not be used in a constraint.", tokens[idx]);
	// With a null collection, parseBinaryOperand rejects non-literal operands and leaves context
	// type unrestricted for Member_Of.
	parseBinaryOperand(selector, op, null, false);

	// Validate the constrain operator with the parameter type.
	if (op.equals("Member_Of") || op.equals("Not_Member_Of")) {
	    TQLParameter.Type type = parm.getType();
	    if (type != TQLParameter.Type.CONCEPT
		    && type != TQLParameter.Type.TERM)
                throw new TQLParseException(op
	                    + " constraint can only be used with CONCEPT or TERM parameter.", tokens[opIdx], tokens[idx]);
	    // Term Parameter not allowed with Subset.
	    Context context = (Context) selector.getValue();
	    if (parm.getType() == TQLParameter.Type.TERM
		    && context.isSubsetContext())
                throw new TQLParseException("TERM parameter cannot be used with Subset constraint.", tokens[opIdx], tokens[idx]);
	}
	return selector;
    }

    /**
     * Looks up a defined parameter by its token value. With register true, and unless definitions
     * are ignored, it increments the reference count and records the parameter on the current
     * statement. idx moves past the token either way.
     */
    private TQLParameter parseParameter(boolean register) throws TQLParseException {
	if (!isType(TQLToken.TokenType.PARAMETER)
		&& !ignoreParmDefs)
	    missingError("parameter");
	String name = tokens[idx].getValue();

	if (!parameterMap.containsKey(name))
            throw new TQLParseException("Undefined parameter '"
                    + name + "'.", tokens[idx]);
	TQLParameter parm = parameterMap.get(name);

	// Register the reference unless parameter definitions are ignored.
	if (register && !ignoreParmDefs) {
	    parm.updateRefCount();
	    parmList.add(parm);
	}
	idx++;
	return parm;
    }

    private boolean isParameter(String value) {
	if (value.startsWith(PARAMETER_CHAR) && value.endsWith(PARAMETER_CHAR))
	    return true;
	return false;
    }

    // Trailing modifiers may be valueless, or with an '=value' expression.
    private List<Modifier> parseCommandModifiers(String command, String[] varList)
            throws TQLParseException {

	// Reads a run of /NAME or /NAME=value modifiers. Names come from TQLKeyword and must appear in
	// varList. A value must be one literal, and Status values must name a Collection.Status
	// constant. A modifier without '=' is stored as "true" when its keyword has either of the two
	// tested type flags, and is refused otherwise.
	List<Modifier> mods = new ArrayList<Modifier>();

	Modifier mod;
	while (hasValue(MODIFIER_OP)) {
	    idx++;
	    // getModifierName returns null for non-word tokens, and isValidModifier then rejects it.
	    String var = getModifierName();
	    if (!isValidModifier(var, varList))
                throw new TQLParseException("Improper modifier for '" + command
                        + "' command.", tokens[idx]);
	    int varIdx = idx;
	    mod = new Modifier(var);
	    idx++;
	    if (hasValue("=")) {
		idx++;
		int oldIdx = idx;
		// Parsing with a null collection means any field in the value fails at once.
		Expression expr = parseExpression(null);
		if (expr.getElements().size() > 1
			|| ((ExpressionElement) expr.getElements().get(0)).getType() != ExpressionElement.Type.LITERAL)
                    throw new TQLParseException(
                        "Modifier value must be single literal.", tokens[oldIdx], tokens[--idx]);
		String value = (String) ((ExpressionElement) expr.getElements().get(0)).getValue();

		// Validate status value.
		if (var.equalsIgnoreCase("Status") && !isValidStatus(value))
                    throw new TQLParseException("Invalid status value '"
                    	    + value + "'.", tokens[oldIdx]);

		mod.setValue(value);

		// No value allowed.
	    } else if (!TQLKeyword.hasType(var, 131072)
		    && !TQLKeyword.hasType(var, 8388608)) {
                throw new TQLParseException("Modifier '" + var
                    + "' requires a value.", tokens[varIdx]);
	    } else
		mod.setValue("true");
	    // Modifiers are kept in written order; duplicates are not merged.
	    mods.add(mod);
	}
	return mods;
    }

    private boolean isValidStatus(String name) {
	if (getStatus(name) != null)
	    return true;
	return false;
    }

    /**
     * Matches the enum constant names ignoring case; unknown text gives null.
     */
    private Collection.Status getStatus(String value) {
	for (Collection.Status status : Collection.Status.values())
	    if (value.equalsIgnoreCase(status.toString()))
		return status;
	return null;
    }

    /**
     * A null name, from a non-word token, is never valid.
     */
    private boolean isValidModifier(String name, String[] list) {
	if (name == null)
	    return false;
	for (int i = 0; i < list.length; i++)
	    if (name.equalsIgnoreCase(list[i]))
		return true;
	return false;
    }

    /**
     * Only word tokens can name modifiers; the keyword table maps them to their canonical names.
     */
    private String getModifierName() throws TQLParseException {
	if (isType(TQLToken.TokenType.WORD))
	    return TQLKeyword.getTQLModifierName(tokens[idx].getValue());
	return null;
    }

    /**
     * setable true is used for assignment targets, so system and READ variables are not returned.
     * A READ variable is only accepted inside a READ body, and an unknown one is an error.
     */
    private String getVariableName(boolean setable) throws TQLParseException {
        if (isType(TQLToken.TokenType.WORD))
            return TQLKeyword.getTQLVariableName(tokens[idx].getValue());
        if (isType(TQLToken.TokenType.USER_VAR))
            return tokens[idx].getValue().toUpperCase();
        if (!setable && isType(TQLToken.TokenType.SYSTEM_VAR)) {
            String var = TQLKeyword.getReadVariableName(tokens[idx].getValue());
            if (var == null)
                throw new TQLParseException("Improper READ variable '"
                    + tokens[idx].getValue() + "'.", tokens[idx]);
            testInRead();
	    return var;
        }
        return null;
    }

    /**
     * Reads an attribute and then, by context, a '|' encoding, a display modifier or a qualifier.
     * Display and qualifier exclude each other. A function keyword is handed to parseFunction with
     * the matching built-in.
     */
    private TQLField parseField(AttributeContext ctx, String label,
            Collection coll) throws TQLParseException {
	int attrIdx = idx;
	QualifiedObject object = parseAttribute(ctx, label + " attribute", coll,
		QualifiedObject.BASE_ATTRIBUTE);
	int encodeIdx;
	TQLField field;

	// Function.
	if (TQLKeyword.isFunction(object.getName()))
	    field = parseFunction(getTQLFunction(object.getName()), coll);

	// Attribute.
	else {
	    // encodeIdx marks the token after the attribute so error messages can quote just the
	    // attribute's own tokens.
	    field = new TQLField(object);
	    encodeIdx = idx;
            // Encoded attribute.
	    if (ctx == AttributeContext.EXPORT && hasValue(ENCODED_OP)) {
		// Steps over '|'; parseEncoded checks the attribute two tokens back.
		idx++;
		parseEncoded(field, coll);
	    }

            // Displaying modifier.
	    if ((ctx == AttributeContext.EXPORT || ctx == AttributeContext.SELECT)
		    && isType(TQLToken.TokenType.PTR_OP)) {
	        // A display modifier fits concept- or term-valued attributes, or any encoded field,
	        // and never the bare Concept element.
	        if (!TQLUtils.isConceptValuedAttribute(object)
		        && !TQLUtils.isTermValuedAttribute(object)
			&& !field.isEncoded())
                    throw new TQLParseException("Non-Concept/Term-Valued Attribute '"
	                + getTokenString(attrIdx, encodeIdx - 1) + "' cannot have display modifier.", tokens[idx]);
                if (object.getName().equals("Concept"))
                    throw new TQLParseException("'CONCEPT' element cannot"
                            + " have display modifier. Use attribute directly.",
                            tokens[idx]);
	        idx++;
	        // For an encoded field, the display side follows the collection's kind; otherwise it
	        // follows the attribute's value kind.
	        field.setDisplay(parseDisplaying(field.isEncoded()
	                ? coll.isConceptCollection()
	                : TQLUtils.isConceptValuedAttribute(object), coll));
	    }

	    else if (isType(TQLToken.TokenType.QUALIFIER_OP)) {
	        // A qualifier cannot follow an encoding; the qualifier is parsed with isExport only in
	        // EXPORT context.
	        if (field.isEncoded())
	            throw new TQLParseException("Encoded Attribute '"
	                + getTokenString(attrIdx, encodeIdx - 1) + "' cannot have qualifier.", tokens[idx]);
	        idx++;
		field.setModifier(parseQualifier(object, coll, ctx == AttributeContext.EXPORT));
	    }
	}
	return field;
    }

    /**
     * Resolves the next attribute name to a QualifiedObject. Optional Inv or Def prefix words set
     * the inverse and defining flags. When no explicit type code is given, built-in names are
     * tried first. Otherwise the name is resolved as a DTS object in the default namespace, then
     * checked against the collection kind.
     */
    private QualifiedObject parseAttribute(AttributeContext ctx,
            String elementName, Collection coll, int defType)
            throws TQLParseException {

	QualifiedObject obj = null;
	boolean inverse = false;
	boolean defining = false;
	boolean conceptColl = (coll == null) ? true : coll.isConceptCollection();

	// Push the expected element name for error messages.
	elementStack.push(elementName);

	// Get attribute name.
	if (!isElementToken())
	    missingError();
	int objIdx = idx;
	String namespace = getDefaultNamespace(coll);
	String name = tokens[idx++].getValue();

	// Function. This function block will not be entered for a FOR statement context.
	if (ctx != AttributeContext.FOR && TQLKeyword.isFunction(name)) {
	    // A function name is returned as a bare object so the caller can parse its argument list;
	    // FOR context skips this branch.
	    elementStack.pop();
	    return new QualifiedObject(name, 0);
	}

	// Boolean modifiers.
	if (name.equalsIgnoreCase("Inv")) {
	    // Inv or Def is a separate word; the real attribute name is the next token.
	    inverse = true;
	    name = tokens[idx++].getValue();
	} else if (name.equalsIgnoreCase("Def")) {
	    defining = true;
	    name = tokens[idx++].getValue();
	}

	// Convert short simple forms into specific attribute expressions.
	name = convertAttributeAbbreviations(name, conceptColl);
	// Only BASE_ATTRIBUTE requests allow an explicit "(type)" code; other requests, such as
	// qualifiers, use the given type and skip built-in lookup.
	int type;
	if (defType == QualifiedObject.BASE_ATTRIBUTE)
	    type = parseObjectType(defType, false);
	else
	    type = defType;
	// Built-in attribute when the object type is unknown.
	if (type == QualifiedObject.BASE_ATTRIBUTE) {
	    // Selector attribute.
	    if (ctx == AttributeContext.SELECT) {
		// A built-in from the other collection kind gets a specific error rather than falling
		// through to DTS lookup.
		if (conceptColl) {
		    obj = TQLKeyword.getConceptSelectObject(name);
		    if (obj == null
			    && TQLKeyword.getTermSelectObject(name) != null)
                        throw new TQLParseException("Term selector attribute cannot "
                                + "be used in Concept collection.", tokens[objIdx], tokens[idx-1]);
		} else {
		    obj = TQLKeyword.getTermSelectObject(name);
		    if (obj == null
			    && TQLKeyword.getConceptSelectObject(name) != null)
                        throw new TQLParseException("Concept selector attribute cannot "
                                + "be used in Term collection.", tokens[objIdx], tokens[idx-1]);
		}
		// Export OR FOR attribute.
	    } else {
		if (conceptColl) {
		    obj = TQLKeyword.getConceptExportObject(name);
		    if (obj == null
			    && TQLKeyword.getTermExportObject(name) != null)
                        throw new TQLParseException("Term attribute cannot "
                                + "be used in Concept collection.", tokens[objIdx], tokens[idx-1]);
		    // Synonym can be inverted only in a term collection and must be inverted there.
		    if (obj != null && obj.getName().equals("Synonym") && inverse)
                        throw new TQLParseException("INVERSE SYNONYM cannot be used "
                                + "in a Concept collection.", tokens[objIdx], tokens[idx-1]);
		} else {
		    obj = TQLKeyword.getTermExportObject(name);
		    if (obj == null
			    && TQLKeyword.getConceptExportObject(name) != null)
                        throw new TQLParseException("Concept attribute cannot "
                                + "be used in Term collection.", tokens[objIdx], tokens[idx-1]);
		    if (obj != null && obj.getName().equals("Synonym")
			    && !inverse)
                        throw new TQLParseException("Unmodified SYNONYM cannot be "
                                + "used in a Term collection.", tokens[objIdx], tokens[idx-1]);
		}
		if (obj != null) {
		    // FOR accepts only built-ins that TQLKeyword lists as FOR keywords.
		    if (ctx == AttributeContext.FOR && !TQLKeyword.isForKeyword(name))
                        throw new TQLParseException("Attribute '"
                            + tokens[idx - 1].getValue()
                            + "' cannot be used in "
                            + "FOR" + ".", tokens[objIdx], tokens[idx-1]);
		    // Inv applies to Role, Association and Synonym, and Def only to Role.
		    if (inverse &&
                        !obj.getName().equals("Role") &&
                        !obj.getName().equals("Association") &&
                        !obj.getName().equals("Synonym"))
                        throw new TQLParseException(
                                "INVERSE modifier cannot be used with '"
                                + tokens[idx - 1].getValue() + "'.", tokens[idx-1]);
		    if (defining && !obj.getName().equals("Role"))
                        throw new TQLParseException(
                                "DEFINING modifier cannot be used with '"
                                + tokens[idx - 1].getValue() + "'.", tokens[idx-1]);
		}
	    }
	}

	// DTS Attribute.
	if (obj == null) {
	    // DTS attributes need a collection for their namespace; without one the attribute is
	    // refused.
	    if (coll == null)
	        throw new TQLParseException("No context present for DTS Attribute.", tokens[objIdx], tokens[idx-1]);
	    // A name without ']' gets the default namespace appended, so Size in namespace N becomes
	    // Size[N]; a name that already names its namespace is kept.
	    if (name.lastIndexOf(NAMESPACE_END) < 0)
	        name += NAMESPACE_START + namespace + NAMESPACE_END;
	    obj = new QualifiedObject(name, type);
	    // The attribute name could not be resolved; unknownError quotes its tokens.
	    if (obj.getObject() == null)
	        unknownError(objIdx, idx - 1);

	    // Association Type.
	    if (obj.getObject() instanceof AssociationType) {
	        // Association types must connect the collection's kind of item; a synonym type must be
	        // inverted in a term collection and not inverted in a concept collection.
	        ItemsConnected connect = ((AssociationType) obj.getObject()).getItemsConnected();
                if (defining)
                    throw new TQLParseException("DEFINING not permitted on Association Type.",
                            tokens[objIdx], tokens[idx-1]);
		if (conceptColl) {
		    if (connect == ItemsConnected.TERMS)
                        throw new TQLParseException("Association Type selector must "
                                + "connect Concepts.", tokens[objIdx], tokens[idx-1]);
		    if (connect == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM
			    && inverse)
                        throw new TQLParseException("Cannot use INVERSE with Synonym Type "
                                + "selector in Concept collection.", tokens[objIdx], tokens[idx-1]);
		} else {
		    if (connect == ItemsConnected.CONCEPTS)
                        throw new TQLParseException("Association Type selector must "
                                + "modify Terms.", tokens[objIdx], tokens[idx-1]);
		    if (connect == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM
			    && !inverse)
                        throw new TQLParseException("Must use INVERSE with Synonym "
                                + "Type selector in Term collection.", tokens[objIdx], tokens[idx-1]);
		}

		// Property Type.
	    } else if (obj.getObject() instanceof DTSPropertyType) {
		// Property types take no Inv or Def prefix and must attach to the collection's kind of
		// item.
		ModifiesItemType mod = ((DTSPropertyType) obj.getObject())
			.getAttachesTo();
		if (inverse)
                    throw new TQLParseException("INVERSE not permitted "
                            + "on Property Type.", tokens[objIdx], tokens[idx-1]);
		if (defining)
                    throw new TQLParseException("DEFINING not permitted "
                            + "on Property Type.", tokens[objIdx], tokens[idx-1]);
		if (conceptColl) {
		    if (mod != ModifiesItemType.CONCEPT)
                        throw new TQLParseException("Only Concept Property Type selector can "
                                + "be used in Concept collection.", tokens[objIdx], tokens[idx-1]);
		} else {
		    if (mod != ModifiesItemType.TERM)
                        throw new TQLParseException("Only Term Property Type selector can "
                                + "be used in Term collection.", tokens[objIdx], tokens[idx-1]);
		}

		// Role Type.
	    } else if (obj.getObject() instanceof DTSRoleType) {
		// Role types take no Inv prefix and only appear in concept collections.
		if (inverse)
                    throw new TQLParseException("INVERSE not permitted on "
                            + "Role Type.", tokens[objIdx], tokens[idx-1]);
		if (!conceptColl)
                    throw new TQLParseException("Role Type selector cannot "
                            + "be used in Term collection.", tokens[objIdx], tokens[idx-1]);
	    }
	}

	// Set modifiers after extracting attribute name.
	obj.setInverse(inverse);
	// The flags are stored last. Next, Defining_Concept, Primitive, Kind and any role type are
	// refused when the default namespace is non-empty and fails the namespace test in TQLUtils;
	// anonymous objects skip that test.
	obj.setDefining(defining);

	// Ontylog attributes are only valid in an Ontylog namespace.
	if (isOntylogAttribute(obj)
                && !namespace.equals("")
                && !obj.isAnonymous()
                && !TQLUtils.isOntylogNamespace(namespace))
            throw new TQLParseException(
                "Attribute '"
                + getTokenString(objIdx, idx - 1)
                + "' only permitted in Ontylog or Extension Namespace.", tokens[objIdx], tokens[idx-1]);
	elementStack.pop();
	return obj;
    }

    // Attribute displayed for a Concept- or Term-valued field (after <PTR_OP>).
    private QualifiedObject parseDisplaying(boolean isConcept, Collection coll)
	    throws TQLParseException {

	// Reads the attribute named after the display operator. isConcept selects concept or term
	// display objects, and non-built-in names get the default namespace appended.
	QualifiedObject obj;
	elementStack.push("displaying attribute");

	// Attribute name.
	if (!isElementToken())
	    missingError();
	String name = tokens[idx].getValue();

	name = convertAttributeAbbreviations(name, isConcept);
	int objIdx = idx;
	// Qualify with the default namespace unless a built-in name.
	if (TQLKeyword.getConceptDisplayObject(name) == null
                && TQLKeyword.getTermDisplayObject(name) == null
                && name.lastIndexOf(NAMESPACE_END) < 0)
	    name += NAMESPACE_START + getDefaultNamespace(coll) + NAMESPACE_END;

	// Optional explicit type specifier.
	int type = parseObjectType(QualifiedObject.BASE_ATTRIBUTE, false);

	// getDisplayObject returns null for unknown names and for properties attached to the other
	// kind of item; both are reported together.
	if ((obj = getDisplayObject(name, type, isConcept, coll)) == null)
            unknownError("or illegal displaying attribute", objIdx, idx);
	idx++;
	elementStack.pop();
	return obj;
    }

    /**
     * Built-in display names win; otherwise the name must resolve to a property type attached to
     * concepts when isConcept is set, or to terms otherwise.
     */
    private QualifiedObject getDisplayObject(String name, int type,
            boolean isConcept, Collection coll) throws TQLParseException {
	QualifiedObject obj;
	// C / T specific Built-in object.
	if (isConcept) {
	    if ((obj = TQLKeyword.getConceptDisplayObject(name)) != null) {
		return obj;
	    // DTS object.
	    } else {
	    DTSObject o = QualifiedObject.getObjectForName(name, type,
                    getDefaultNamespace(coll));
	    if (o == null || !(o instanceof DTSPropertyType)
                || ((DTSPropertyType) o).getAttachesTo()
                       != ModifiesItemType.CONCEPT) {
	            return null;
	    } else {
	        return new QualifiedObject(o);
	    }
	    }
	} else {
	    if ((obj = TQLKeyword.getTermDisplayObject(name)) != null) {
		return obj;
	    } else {
	    DTSObject o = QualifiedObject.getObjectForName(name, type,
                    getDefaultNamespace(coll));
	    if (o == null || !(o instanceof DTSPropertyType)
                || ((DTSPropertyType) o).getAttachesTo()
                       != ModifiesItemType.TERM) {
	            return null;
	    } else {
	            return new QualifiedObject(o);
	        }
	    }
	}
    }

    // Parses the encoding attribute after '|' and its optional Namespace.
    private void parseEncoded(TQLField element, Collection coll)
            throws TQLParseException {

	// Encoding attribute must be Property Type.
	if (!(element.getAttribute().getObject() instanceof DTSPropertyType))
            throw new TQLParseException("Encoding Attribute '"
                + tokens[idx - 2].getValue() + "' must be a Property Type.", tokens[idx - 2]);

	// Reads the encoding attribute after '|'. It must be a built-in encode name or a property of
	// the collection's kind. For a built-in, the namespace comes from an explicit [Name] or the
	// default; for a DTS property, from the property's own namespace.
	elementStack.push("encoding attribute");

	// Encoded attribute.
	if (!isElementToken())
	    missingError();
	// The encoding attribute follows the collection's kind, not the kind of the attribute being
	// encoded.
	boolean conceptColl = coll.isConceptCollection();
	String name = tokens[idx].getValue();
	name = convertAttributeAbbreviations(name, conceptColl);
	int objIdx = idx;
	idx++;
	// Append default namespace unless it is a built-in.
	if (((conceptColl && TQLKeyword.getConceptEncodeObject(name) == null) || (!conceptColl && TQLKeyword.getTermEncodeObject(name) == null))
		&& name.lastIndexOf(NAMESPACE_END) < 0)
	    name += NAMESPACE_START + getDefaultNamespace(coll) + NAMESPACE_END;

	// Optional explicit type specifier.
	int type = parseObjectType(conceptColl ? QualifiedObject.CONCEPT_PROPERTY : QualifiedObject.TERM_PROPERTY, false);

	DTSObject o;
	// A resolved object that is not a property type is refused; an unresolved name may still be a
	// built-in.
	if ((o = QualifiedObject.getObjectForName(name, type, getDefaultNamespace(coll))) != null) {
	    if (!(o instanceof DTSPropertyType))
                throw new TQLParseException(
                "Encoded attribute must be a Property Type.", tokens[objIdx], tokens[idx-1]);
	}

	// May be built-in or DTS property.
	if (conceptColl) {
	    if ((o == null && !TQLKeyword.isConceptEncode(name)) || (o != null && ((DTSPropertyType) o).getAttachesTo() != ModifiesItemType.CONCEPT))
                throw new TQLParseException("Encoded attribute must be Concept-based.", tokens[objIdx], tokens[idx-1]);
	} else {
	    if ((o == null && !TQLKeyword.isTermEncode(name)) || (o != null && ((DTSPropertyType) o).getAttachesTo() != ModifiesItemType.TERM))
                throw new TQLParseException("Encoded attribute must be Term-based.", tokens[objIdx], tokens[idx-1]);
	}
	// The field keeps either the built-in name or the resolved property.
	element.setEncode((o == null) ? new QualifiedObject(name, 0)
		: new QualifiedObject(o));

	// Parse an Encode namespace for a built-in. Must fail if not a valid name.
	if (o == null) {
	    // A built-in encoding needs a namespace id. The namespace must exist, whether it is
	    // written in brackets or taken from the default.
	    Namespace space = null;
	    if (hasValue(NAMESPACE_START)) {
		idx++;

		// Namespace.
		if (!isElementToken())
		    missingError("encoding Namespace name");
		space = TQLUtils.getNamespace(tokens[idx].getValue());
		idx++;
		if (!hasValue(NAMESPACE_END))
		    missingError("Namespace terminator");
		idx++;
	    } else
		space = TQLUtils.getNamespace(getDefaultNamespace(coll));

	    // Namespace must exist.
	    if (space == null)
	        unknownError("Namespace");
	    // The id is taken from the Namespace object found by TQLUtils.getNamespace.
	    element.setEncodeNamespaceId(space.getId());
	} else {
	    // A resolved property gives its own namespace id.
	    if (element.getEncode().getObject() == null)
	        missingError("Namespace name");
	    element.setEncodeNamespaceId(element.getEncode().getObject().getNamespaceId());
	}
	elementStack.pop();
    }

    private QualifiedObject parseQualifier(QualifiedObject qobj,
            Collection coll, boolean isExport) throws TQLParseException {

	// Strip off any boolean modifiers previous to the '/'.
	String name = qobj.getName();
	// Prefix text is removed from the name so that Role, Synonym, Property and Association are
	// recognised with or without it. Roles and synonyms accept only fixed qualifiers, and only in
	// export. Properties and associations accept Type or Value in export, and otherwise a
	// qualifier attribute whose target kind must match.
	if (name.startsWith("[Inv]"))
	    name = name.substring("[Inv]".length());
	if (name.startsWith("[Def]"))
	    name = name.substring("[Def]".length());

	// Role modifiers are only allowed in export.
	if (name.equals("Role") || qobj.getObject() instanceof DTSRoleType) {
	    if (!isExport) {
	        throw new TQLParseException("Role '"
                    + qobj.getName() + "' cannot be qualifiable in this context.", tokens[idx - 1]);
	    }
	    // Roles take Group, Type or Value; parseFixedModifier leaves idx on the word, so it is
	    // consumed here.
	    QualifiedObject mod = parseFixedModifier(new String[] { "Group", "Type", "Value" });
	    if (mod != null) {
		idx++;
		return mod;
	    }
	    unknownError("Unknown Role modifier");
	}

	// Synonym may ONLY be qualified with Type and Value modifier, in export.
	if (name.equals("Synonym") || isSynonymType(qobj.getObject())) {
	    if (!isExport) {
                throw new TQLParseException("Synonym '"
                        + qobj.getName() + "' cannot be qualifiable in this context.", tokens[idx - 1]);
            }

	    // Built-in key word qualifiers.
	    QualifiedObject mod = parseFixedModifier(new String[] { "Type",
                    "Value" });
	    if (mod != null) {
		idx++;
		return mod;
	    }
	    unknownError("Unknown Synonym modifier");
	}

	// Property and Qualifier modifier.
	if (name.equals("Property")
		|| qobj.getObject() instanceof DTSPropertyType
		|| name.equals("Association")
		|| qobj.getObject() instanceof AssociationType) {
	    // Type and Value modifiers are permitted only in export.
	    if (isExport) {
		// Checked before the qualifier attribute, so in export a qualifier type named Type or
		// Value is read as the fixed modifier.
		QualifiedObject mod = parseFixedModifier(new String[] {
                        "Type", "Value" });
		// Fall through to Qualifier attribute.
		if (mod != null) {
		    idx++;
		    return mod;
		}
	    }

	    // Qualifier attribute.
	    QualifiedObject object = parseAttribute(AttributeContext.SELECT,
		    "attribute qualifier", coll, QualifiedObject.QUALIFIER);

	    // Context qualifier must be a Qualifier Type attribute.
	    if (!(object.getObject() instanceof QualifierType))
		throw new TQLParseException("Qualifier attribute is not Qualifier Type.", tokens[idx - 1]);
	    // The qualifier's target kind must match the qualified item: a concept association needs a
	    // concept-association qualifier, a term property a term-property qualifier, and so on for
	    // namespace, version, subset, subset version and authority properties.
	    QualifiesItemType qualifiesType = ((QualifierType) object.getObject())
		    .getQualifies();

	    // Check that Qualifier and Modify types match.
	    if (qobj.getObject() instanceof AssociationType) {
		// Synonym associations are not checked here, since the branch for synonyms above already
		// returned.
		ItemsConnected connectsType = ((AssociationType) qobj.getObject())
			.getItemsConnected();
		if (connectsType == ItemsConnected.CONCEPTS
			&& qualifiesType != QualifiesItemType.CONCEPT_ASSOCIATION)
		    throw new TQLParseException("Qualifier attribute does not qualify Concept Association.", tokens[idx - 1]);
		if (connectsType == ItemsConnected.TERMS
			&& qualifiesType != QualifiesItemType.TERM_ASSOCIATION)
		    throw new TQLParseException("Qualifier attribute does not qualify Term Association.", tokens[idx - 1]);
	    }
	    if (qobj.getObject() instanceof DTSPropertyType) {
		// Each ModifiesItemType maps to one QualifiesItemType; a mismatch names the expected kind
		// in the message.
		ModifiesItemType modifiesType = ((DTSPropertyType) qobj
			.getObject()).getAttachesTo();
		if (modifiesType == ModifiesItemType.CONCEPT
			&& qualifiesType != QualifiesItemType.CONCEPT_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Concept Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.TERM
			&& qualifiesType != QualifiesItemType.TERM_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Term Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.NAMESPACE
			&& qualifiesType != QualifiesItemType.NAMESPACE_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Namespace Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.VERSION
			&& qualifiesType != QualifiesItemType.VERSION_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Namespace Version Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.SUBSET
			&& qualifiesType != QualifiesItemType.SUBSET_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Subset Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.SUBSET_VERSION
			&& qualifiesType != QualifiesItemType.SUBSET_VERSION_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Subset Version Property.", tokens[idx - 1]);
		if (modifiesType == ModifiesItemType.AUTHORITY
			&& qualifiesType != QualifiesItemType.AUTHORITY_PROPERTY)
		    throw new TQLParseException("Qualifier attribute does not qualify Authority Property.", tokens[idx - 1]);
	    }
	    // Qualifier attribute.
	    return object;

	    // Illegal attribute qualifier.
	} else
	    throw new TQLParseException("Attribute '"
	        + qobj.getName() + "' is not qualifiable.", tokens[idx - 1]);
    }

    /**
     * Matches the current token against the allowed words ignoring case and returns the canonical
     * spelling; idx is not moved.
     */
    private QualifiedObject parseFixedModifier(String[] modifiers) {
	String qual = tokens[idx].getValue();
	for (String mod : modifiers)
	    if (qual.equalsIgnoreCase(mod))
		return new QualifiedObject(mod, 0);
	return null;
    }

    // Optional explicit '(type)' code after an attribute name.
    private int parseObjectType(int defType, boolean required) throws TQLParseException {

	// No explicit type: return the default type code.
	if (!hasValue("("))
	    if (required)
                throw new TQLParseException("Explicit type code is required", tokens[idx]);
	    else
	        return defType;
	// Reads an explicit "(code)". The name must be known to QualifiedObject.getCodeForTypeName,
	// which returns a negative value for unknown names.
	idx++;
	elementStack.push("object type code");
	if (!isType(TQLToken.TokenType.WORD))
	    missingError();
	int code = QualifiedObject.getCodeForTypeName(tokens[idx].getValue());
	if (code < 0)
            throw new TQLParseException("Unknown attribute type code: '" + tokens[idx].getValue() + "'.", tokens[idx]);
	idx++;
	if (!hasValue(")"))
	    missingError("')'");
	idx++;
	elementStack.pop();
	return code;
    }

    /**
     * A synonym type is an association connecting a concept with a synonymous term.
     */
    private boolean isSynonymType(DTSObject obj) {
	if (obj instanceof AssociationType
		&& ((AssociationType) obj).getItemsConnected().equals(
			ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM))
	    return true;
	return false;
    }

    /**
     * Association type that connects concepts.
     */
    private boolean isConceptAssociationType(DTSObject obj) {
	if (obj instanceof AssociationType
		&& ((AssociationType) obj).getItemsConnected().equals(
			ItemsConnected.CONCEPTS))
	    return true;
	return false;
    }

    /**
     * Association type that connects terms.
     */
    private boolean isTermAssociationType(DTSObject obj) {
	if (obj instanceof AssociationType
		&& ((AssociationType) obj).getItemsConnected().equals(
			ItemsConnected.TERMS))
	    return true;
	return false;
    }

    /**
     * True for the built-ins Defining_Concept, Primitive and Kind, and for any role type;
     * parseAttribute limits these to certain namespaces.
     */
    private boolean isOntylogAttribute(QualifiedObject obj) {
	if (obj.getObject() == null) {
	    if (obj.getName().equals("Defining_Concept")
	            || obj.getName().equals("Primitive")
		    || obj.getName().equals("Kind"))
		return true;
	} else if (obj.getObject() instanceof DTSRoleType)
	    return true;
	return false;
    }

    /**
     * Reads "(attribute[qualifier])" for a built-in or user function. No display or encoding is
     * allowed, nor the Parent_Plus, Ancestor or Ancestor_Plus built-ins. The function's
     * validateArgument returns error text, where null or empty means accepted.
     */
    private TQLField parseFunction(TQLFunction func, Collection coll) throws TQLParseException {

	if (!hasValue("("))
	    missingError("'('");
	idx++;
	int argIdx = idx;
	QualifiedObject obj = parseAttribute(AttributeContext.SELECT, "attribute argument", coll, QualifiedObject.BASE_ATTRIBUTE);
	if (obj.isAnonymous())
            throw new TQLParseException("Cannot use anonymous attribute '"
                    + tokens[--idx].getValue() + "' in a function.", tokens[idx]);
	TQLField field = new TQLField(obj);

	// Disallow these built-in attributes as arguments.
	if (obj.getObject() == null) {
	    String name = obj.getName();
	    // These three built-ins are refused only when unresolved; a DTS attribute with the same
	    // name would not be refused.
	    if (name.equals("Parent_Plus") || name.equals("Ancestor")
		    || name.equals("Ancestor_Plus"))
                throw new TQLParseException("Attribute '" + name
	            + "' cannot be a function argument.", tokens[idx - 1]);
	}

	// Disallow display.
	if (isType(TQLToken.TokenType.PTR_OP))
            throw new TQLParseException("Function argument cannot have displaying modifier.", tokens[idx]);
	// Disallow encode.
	if (hasValue(ENCODED_OP))
            throw new TQLParseException("Function argument cannot have encode modifier.", tokens[idx]);

	// Qualifier.
	if (isType(TQLToken.TokenType.QUALIFIER_OP)) {
	    idx++;
	    field.setModifier(parseQualifier(obj, coll, false));
	}
	if (!hasValue(")"))
	    missingError("')'");
	// A non-empty message is thrown over the argument's tokens; the function is attached only
	// after validation passes.
	String error = func.validateArgument(field);
	if (error != null && !error.equals(""))
            throw new TQLParseException(error, tokens[argIdx], tokens[idx - 2]);
	field.setFunction(func);
	idx++;
	return field;
    }

    /**
     * After abbreviation expansion, the allowed names are the name, code, id, status and namespace
     * of concepts or terms, and the qualified, preferred and resolved names. Any of these may
     * select across all namespaces.
     */
    private boolean isSelectAllKeyword(String name, boolean isConceptContext) {
	name = convertAttributeAbbreviations(name, isConceptContext);
	if (name.equals("Concept_Name")
		|| name.equals("Term_Name"))
	    return true;
	else if (name.equals("Concept_Code")
		|| name.equals("Term_Code"))
	    return true;
	else if (name.equals("Concept_Id")
		|| name.equals("Term_Id"))
	    return true;
	else if (name.equals("Concept_Status")
		|| name.equals("Term_Status"))
	    return true;
	else if (name.equals("Concept_Namespace")
		|| name.equals("Term_Namespace"))
	    return true;
	else if (name.equals("Qualified_Name")
		|| name.equals("Preferred_Name")
		|| name.equals("Resolved_Name"))
	    return true;
	return false;
    }

    /**
     * Expands the short names Namespace, Name, Code, Id and Status, ignoring case, by collection
     * kind: name gives Concept_Name in a concept context and Term_Name otherwise. Other names are
     * returned unchanged.
     */
    public static String convertAttributeAbbreviations(String name,
            boolean isConceptContext) {
	if (name.equalsIgnoreCase("Namespace"))
	    return (isConceptContext) ? "Concept_Namespace"
		    : "Term_Namespace";
	else if (name.equalsIgnoreCase("Name"))
	    return (isConceptContext) ? "Concept_Name" : "Term_Name";
	else if (name.equalsIgnoreCase("Code"))
	    return (isConceptContext) ? "Concept_Code" : "Term_Code";
	else if (name.equalsIgnoreCase("Id"))
	    return (isConceptContext) ? "Concept_Id" : "Term_Id";
	else if (name.equalsIgnoreCase("Status"))
	    return (isConceptContext) ? "Concept_Status" : "Term_Status";
	return name;
    }

    // A valid Element can be marked as a Word or an Element.
    // A Literal counts as an element when V-3 auto-conversion is on.
    private boolean isElementToken() throws TQLParseException {
	// Word and element tokens always qualify. A literal qualifies only under auto-conversion, and
	// is then recorded in convertList as a side effect.
	if (isType(TQLToken.TokenType.WORD))
	    return true;
	if (isType(TQLToken.TokenType.ELEMENT))
	    return true;
	if (isType(TQLToken.TokenType.LITERAL) && autoConvert) {
	    convertList.add(tokens[idx]);
	    return true;
	}
	return false;
    }

    // WORDS and LITERALS are nominally values.
    private boolean isValueToken() throws TQLParseException {
	// Word and literal tokens count as values.
	if (isType(TQLToken.TokenType.WORD))
	    return true;
	if (isType(TQLToken.TokenType.LITERAL))
	    return true;
	return false;
    }

    // Test for valid named read variable.
    private boolean isReadToken() throws TQLParseException {
	// A system variable counts as a read token only when TQLKeyword knows it as a READ variable
	// name.
	if (!isType(TQLToken.TokenType.SYSTEM_VAR))
	    return false;
	if (TQLKeyword.getReadVariableName(tokens[idx].getValue()) != null)
	    return true;
	return false;
    }

    /**
     * Joins the token sources from startIdx up to, but not including, endIdx with single spaces.
     * Original spacing is not kept: print, x and ; give "print x ;".
     */
    private String buildSource(int startIdx, int endIdx) {

	// Statement source code is constructed from the unmodified tokenized substrings
	// of the query.
	StringBuffer sb = new StringBuffer(tokens[startIdx].getSource());
	for (int i = startIdx + 1; i < endIdx; i++) {
	    sb.append(" ");
	    sb.append(tokens[i].getSource());
	}
	return sb.toString();
    }

    /**
     * Null without a collection, the namespace name for a Namespace context, and "All" for every
     * other kind of context.
     */
    private String getDefaultNamespace(Collection coll) throws TQLParseException {
	if (coll == null)
	    return null;
	return (coll.getContext().isNamespaceContext()) ? coll.getContext().getName() : "All";
    }

    /**
     * Case-insensitive: yes and true map to "true", no and false to "false", and anything else to
     * null.
     */
    private String convertToBooleanLiteral(String str) {
	str = str.toLowerCase();
	if (str.equalsIgnoreCase("yes"))
	    return "true";
	if (str.equalsIgnoreCase("no"))
	    return "false";
	if (str.equalsIgnoreCase("true"))
	    return "true";
	if (str.equalsIgnoreCase("false"))
	    return "false";
	return null;
    }

    /**
     * READ variables are valid only inside a READ body, tracked by the inherited IN_READ flag.
     */
    private void testInRead() throws TQLParseException {
	if (!isInRead())
            throw new TQLParseException(
                "Read variable must be in the scope of a READ statement.", tokens[idx]);
    }

    /**
     * The tokenizer marks bad tokens with error text. Every isType and hasValue call runs this
     * check, so the first inspection of a marked token throws with that token.
     */
    private void testErrorToken() throws TQLParseException {
	if (!tokens[idx].getError().equals(""))
	    throw new TQLParseException(tokens[idx]);
    }

    /**
     * Builds the message from the upper-cased keyword at idx.
     */
    private void inBlockError() throws TQLParseException {
        throw new TQLParseException(
            tokens[idx].getValue().toUpperCase()
            + " statement is not permitted in a Statement Block.", tokens[idx]);
    }

    private void missingError() throws TQLParseException {
	missingError(null);
    }

    /**
     * With no text, the top of elementStack names what was expected; the message also quotes the
     * token found at idx.
     */
    private void missingError(String s) throws TQLParseException {
        throw new TQLParseException(
            "Expecting "
            + ((s == null) ? elementStack.pop() : s)
            + ", found '" + tokens[idx].getValue() + "'.", tokens[idx]);
    }

    private void unknownError(int index) throws TQLParseException {
        unknownError(null, index, index);
    }

    private void unknownError(int index1, int index2) throws TQLParseException {
        unknownError(null, index1, index2);
    }

    private void unknownError(String s) throws TQLParseException {
        unknownError(s, idx, idx);
    }

    private void unknownError(String s, int index) throws TQLParseException {
        unknownError(s, index, index);
    }

    /**
     * All the overloads end here. The span index1 to index2 is quoted in the message and marked on
     * the exception.
     */
    private void unknownError(String s, int index1, int index2) throws TQLParseException {
        throw new TQLParseException(
            "Unknown " + ((s == null) ? elementStack.pop() : s)
            + ": '" + getTokenString(index1, index2) + "'." , tokens[index1], tokens[index2]);
    }

    /**
     * The loop variable shadows the idx field, so the cursor is left untouched; the values from
     * index1 to index2 inclusive are joined with spaces.
     */
    private String getTokenString(int index1, int index2) {
	StringBuffer sb = new StringBuffer(tokens[index1].getValue());
	for (int idx = index1+1; idx <= index2; idx++)
        {
            sb.append(" ");
            sb.append(tokens[idx].getValue());
        }
        return sb.toString();
    }

    private boolean isType(TQLToken.TokenType type) throws TQLParseException {
	return isType(type, 0);
    }

    /**
     * offset looks around the cursor; -1 is used to inspect the token just consumed.
     */
    private boolean isType(TQLToken.TokenType type, int offset) throws TQLParseException {
	testErrorToken();
	if (tokens[idx + offset].getType() == type)
	    return true;
	return false;
    }

    // Must be non-null.
    private boolean hasValue(String key) throws TQLParseException {
	return hasValue(key, 0);
    }
        
    /**
     * Compares ignoring case, so keywords match in any capitalisation; the token's value is
     * assumed to be non-null.
     */
    private boolean hasValue(String key, int offset) throws TQLParseException {
	testErrorToken();
	if (tokens[idx + offset].getValue().compareToIgnoreCase(key) == 0)
	    return true;
	return false;
    }
    
    /**
     * Standalone check: sets a server connection on the query manager, parses one sample export
     * query and prints any parse error message.
     */
    public static void main(String args[])
    {
        ServerConnection conn = new ServerConnectionEJB(
            "localhost", 4447, "USERNAME", "PASSWORD");
        DTSAppManager.getQuery().setConnection(conn);
        String query = "from/terms [^Test^] export term_name, ^Test Term Assn^, ^Test Term Assn^->term_status;";
        TQLParser parser = new TQLParser();
        try {
            parser.parse(query);
        } catch (TQLParseException pe) {
            System.out.println(pe.getMessage());
        }
    }

}
