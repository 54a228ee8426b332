/*
 * Holds the TQL vocabulary as a fixed registry in which each keyword is an instance carrying its
 * spelling, a bitmask of roles and optional HTML help text, all collected into the KEYWORDS array
 * during class initialization. Every public static lookup scans that array from the start, matches
 * the given text against each entry's name ignoring case, and tests the entry's type bits against
 * a role mask. The is... methods answer yes or no, the get...Code methods return the entry's
 * canonical spelling, the get...Object methods wrap that spelling in a QualifiedObject, and the
 * get...List methods gather the spellings of every entry with a role. No method writes to the
 * registry, so lookups keep no state between calls.
 */
package com.eltelor.modules.dts.editor.tql.parser;

import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

/**
 * Mappings for TQL keywords (structural components and operators).
 *
 */
public class TQLKeyword {

   // TQL object contexts
   public static final String CONCEPTS = "CONCEPTS";
   /**
    * Of these context words, TERMS, SUBSET_VIEW, PERMANENT, IGNORE_EXISTENCE and CONCEPTS have
    * KEYWORDS entries and can be looked up; the rest are plain constants.
    */
   public static final String TERMS = "TERMS";
   public static final String SUBSET_VIEW = "SUBSET_VIEW";
   public static final String PERMANENT = "PERMANENT";
   public static final String IGNORE_EXISTENCE = "IGNORE_EXISTENCE";
   /**
    * ALL_NAMESPACES through VALUE have no KEYWORDS entry, so passing them to getType returns 0, to
    * getCode returns null and to any is... method returns false.
    */
   public static final String ALL_NAMESPACES = "All";
   public static final String INVERSE = "Inv";
   public static final String DEFINING = "Def";
   public static final String GROUP = "Group";
   public static final String TYPE = "Type";
   public static final String VALUE = "Value";

   // TQL commands
   public static final String EXPORT_NAMESPACE = "export_namespace";
   /**
    * Command spellings are lowercase, but every lookup compares with compareToIgnoreCase, so
    * "EXPORT_CONCEPTS" typed by a user still finds the entry built from this constant.
    */
   public static final String EXPORT_CONCEPTS = "export_concepts";
   public static final String EXPORT_SUBSET = "export_subset";
   public static final String DELETE_CONCEPTS = "delete_concepts";
   public static final String DELETE_TERMS = "delete_terms";
   public static final String DELETE_TREES = "delete_trees";
   public static final String CREATE_CONCEPTS = "create_concepts";
   public static final String CREATE_TERMS = "create_terms";
   public static final String CREATE = "create";
   public static final String DELETE = "delete";
   public static final String RENAME = "rename";
   public static final String FROM = "from";
   public static final String WITH = "with";
   public static final String TO = "to";
   public static final String SET = "set";
   public static final String FOR = "for";
   public static final String IF = "if";
   public static final String ELSE = "else";
   public static final String ELSEIF = "elseif";
   public static final String PRINT = "print";
   public static final String READ = "read";
   public static final String LOG = "log";
   public static final String EXPORT = "export";
   public static final String UPDATE = "update";
   public static final String PARAMETER = "parameter";
   public static final String CONSTRAIN = "constrain";
   /**
    * The brace and WHO constants have no KEYWORDS entry, so the registry lookups never recognise
    * them.
    */
   public static final String BLOCK_START = "{";
   public static final String BLOCK_END = "}";

   public static final String WHO = "?";

   // TQL variables
   public static final String AXIS = "AXIS";
   /**
    * Each variable word has a KEYWORDS entry; OUTFILE's text is "EXPORTFILE", and that text, not
    * the field name, is what lookups match and what getCode returns.
    */
   public static final String DELIMITER = "DELIMITER";
   public static final String OUTFILE = "EXPORTFILE";
   public static final String HEADER = "HEADER";
   public static final String PRUNE_TERMS = "PRUNE_TERMS";
   public static final String UNIQUE = "UNIQUE";
   public static final String LIMIT = "LIMIT";
   public static final String APPEND = "APPEND";
   public static final String RETAIN_HEAD = "RETAIN_HEAD";
   public static final String TYPEDEFS = "TYPEDEFS";
   public static final String DATE_FORMAT = "DATE_FORMAT";
   public static final String TIME_FORMAT = "TIME_FORMAT";
   public static final String SIZE = "SIZE";
   public static final String OPTIONS = "OPTIONS";

   // TQL objects
   public static final String NAME = "Name";
   /**
    * Object words are attribute names; the matching KEYWORDS entries carry select, export,
    * display, encode and FOR flags that decide which lookups accept each one.
    */
   public static final String CODE = "Code";
   public static final String ID = "Id";
   public static final String NAMESPACE = "Namespace";
   public static final String STATUS = "Status";
   public static final String CONCEPT = "Concept";
   public static final String CONCEPT_NAMESPACE = "Concept_Namespace";
   public static final String CONCEPT_NAME = "Concept_Name";
   public static final String CONCEPT_QNAME = "Qualified_Name";
   public static final String CONCEPT_CODE = "Concept_Code";
   public static final String CONCEPT_ID = "Concept_Id";
   public static final String CONCEPT_STATUS = "Concept_Status";
   public static final String TERM = "Term";
   public static final String TERM_NAMESPACE = "Term_Namespace";
   public static final String TERM_NAME = "Term_Name";
   public static final String TERM_CODE = "Term_Code";
   public static final String TERM_ID = "Term_Id";
   public static final String TERM_STATUS = "Term_Status";
   public static final String DEF_CONCEPT = "Defining_Concept";
   public static final String PRIMITIVE = "Primitive";
   public static final String DEFINED = "Defined";
   public static final String KIND = "Kind";
   public static final String PREFERRED_NAME = "Preferred_Name";
   public static final String RESOLVED_NAME = "Resolved_Name";
   public static final String SUBSET = "Subset";
   public static final String SYNONYM = "Synonym";
   public static final String PROPERTY = "Property";
   public static final String ROLE = "Role";
   public static final String ASSOCIATION = "Association";
   public static final String PARENT = "Parent";
   public static final String PARENTPLUS = "Parent_Plus";
   public static final String ANCESTOR = "Ancestor";
   public static final String ANCESTORPLUS = "Ancestor_Plus";
   public static final String CHILD = "Child";
   public static final String DESCENDANT = "Descendant";
   public static final String VERSION_NAME = "Version_Name";
   public static final String VERSION_DATE = "Version_Date";

   /**
    * The parentheses are registered only with SELECT_TYPE, so they appear in getSelectTypeList but
    * in no operator list.
    */
   public static final String LPAREN = "(";
   public static final String RPAREN = ")";

   // TQL selection operations
   public static final String AND = "And";
   /**
    * NOT, with its trailing underscore, has no KEYWORDS entry, while the other selection words
    * here do.
    */
   public static final String AND_NOT = "And_Not";
   public static final String OR = "Or";
   public static final String NOT = "Not_";
   public static final String EQUALS = "Equals";
   public static final String NOT_EQUALS = "Not_Equals";
   public static final String FOLLOWS = "Follows";
   public static final String PRECEDES = "Precedes";
   public static final String EXISTS = "Exists";
   public static final String NOT_EXISTS = "Not_Exists";
   public static final String MATCHES = "Matches";
   public static final String NOT_MATCHES = "Not_Matches";
   public static final String IN_RANGE = "In_Range";
   public static final String NOT_IN_RANGE = "Not_In_Range";
   /**
    * Symbol operators are matched as exact text, since case folding leaves symbols unchanged; "<="
    * and "<" are separate entries.
    */
   public static final String PLUS = "+";
   public static final String MINUS = "-";
   public static final String EQ = "=";
   public static final String NEQ = "<>";
   public static final String LT = "<";
   public static final String GT = ">";
   public static final String LTE = "<=";
   public static final String GTE = ">=";
   public static final String CONCAT = "&";
   public static final String POINTING = "->";
   public static final String ENCODE = "|";
   public static final String MEMBER_OF = "Member_Of";
   public static final String NOT_MEMBER_OF = "Not_Member_Of";
   public static final String CHILD_OF = "Child_Of";
   public static final String NOT_CHILD_OF = "Not_Child_Of";
   public static final String CHILD_OF_PLUS = "Child_Of_Plus";
   public static final String NOT_CHILD_OF_PLUS = "Not_Child_Of_Plus";
   public static final String DESC_OF = "Descendant_Of";
   public static final String NOT_DESC_OF = "Not_Descendant_Of";
   public static final String DESC_OF_PLUS = "Descendant_Of_Plus";
   public static final String NOT_DESC_OF_PLUS = "Not_Descendant_Of_Plus";
   public static final String COUNT = "Count";
   public static final String LENGTH = "Length";

   // Keyword attributes
   public static final int CON_SELECT_ATTR = 0x0001;
   /**
    * Each flag is a distinct power of two, so the sums used to build masks and keyword types equal
    * bitwise ORs, and "type & mask" is non-zero exactly when the two share a flag.
    */
   public static final int TERM_SELECT_ATTR = 0x0002;
   public static final int CON_EXPORT_ATTR = 0x0004;
   public static final int TERM_EXPORT_ATTR = 0x0008;
   public static final int FOR_ATTR = 0x0010;
   public static final int SELECT_TYPE = 0x0020;
   public static final int CONCEPT_DISP = 0x0040;
   public static final int TERM_DISP = 0x0080;
   public static final int CONCEPT_ENCODE = 0x0100;
   public static final int TERM_ENCODE = 0x0200;
   /**
    * ATTRIBUTE adds nine flags to 0x3DF; SELECT_TYPE (0x20) is left out of it.
    */
   public static final int ATTRIBUTE = CON_SELECT_ATTR + TERM_SELECT_ATTR +
         CON_EXPORT_ATTR + TERM_EXPORT_ATTR + FOR_ATTR +
         CONCEPT_DISP + TERM_DISP + CONCEPT_ENCODE + TERM_ENCODE;
   /**
    * Operator flags start at 0x400, above every attribute flag, so an operator mask never overlaps
    * an attribute mask.
    */
   public static final int VALUE_OP = 0x0400;
   public static final int NUMERIC_OP = 0x0800;
   public static final int SELECT_OP = 0x1000;
   public static final int CONCEPT_OP = 0x2000;
   public static final int TERM_OP = 0x4000;
   public static final int BINARY_OP = 0x8000;
   public static final int UNARY_OP = 0x10000;
   /**
    * OPERATOR works out to 0x8000 + 0x10000 + 0x400 + 0x800 + 0x1000 + 0x2000 + 0x4000 = 0x1FC00.
    */
   public static final int OPERATOR = BINARY_OP + UNARY_OP + VALUE_OP + NUMERIC_OP + SELECT_OP + CONCEPT_OP + TERM_OP;
   /**
    * The three value kinds of a TQL variable; an entry carries at most one of them.
    */
   public static final int BOOLEAN_VAR = 0x020000;
   public static final int STRING_VAR = 0x040000;
   public static final int INTEGER_VAR = 0x080000;
   /**
    * VARIABLE is 0xE0000, so getTQLVariableName and isTQLVariable accept boolean, string and
    * integer variables alike.
    */
   public static final int VARIABLE = BOOLEAN_VAR + STRING_VAR + INTEGER_VAR;
   /**
    * RO_VAR marks a variable as read-only; SIZE is the only entry carrying it.
    */
   public static final int RO_VAR = 0x100000;
   /**
    * COMMAND marks statement-leading words; COMMAND1 marks WITH and TO, so isCommandKeyword, which
    * tests only COMMAND, returns false for those two.
    */
   public static final int COMMAND = 0x200000;
   public static final int COMMAND1 = 0x400000;
   public static final int BOOLEAN_MOD = 0x800000;
   public static final int STRING_MOD = 0x1000000;
   /**
    * MODIFIER is 0x1800000 and covers both boolean and string modifiers for getTQLModifierName.
    */
   public static final int MODIFIER = BOOLEAN_MOD + STRING_MOD;
   /**
    * FUNCTION_ATTR, 0x2000000, is the highest flag; all flags stay below the int sign bit, so the
    * "> 0" tests in the lookups behave as non-zero tests.
    */
   public static final int FUNCTION_ATTR = 0x2000000;

   /**
    * The text user input is compared against, ignoring case.
    */
   private String name;
   /**
    * The canonical spelling returned by getCode and getKeywordList.
    */
   private String code;
   /**
    * A bitmask of the flags above, fixed when the entry is built; every lookup tests it with a
    * role mask.
    */
   private int type;
   /**
    * An HTML fragment of syntax help, or null; getDescription and getTooltip return null whenever
    * it is null.
    */
   private String desc;
   /**
    * Extra HTML appended after desc only in getTooltip.
    */
   private String help;

   /**
    * Every shorter constructor delegates to the five-argument one; this one uses the code as the
    * name and leaves both texts null.
    */
   private TQLKeyword(String cod, int typ) {
      this(cod, cod, typ, null, null);
   }

   private TQLKeyword(String cod, int typ, String desc) {
      this(cod, cod, typ, desc, null);
   }

   private TQLKeyword(String cod, int typ, String desc, String help) {
      this(cod, cod, typ, desc, help);
   }

   /**
    * The only overload that sets a name different from the code; getKeywordList skips entries
    * whose name and code differ.
    */
   private TQLKeyword(String cod, String nam, int typ) {
      this(cod, nam, typ, null, null);
   }

   /**
    * Takes the code first and the name second, the reverse of the field order above; swapping them
    * would change what lookups match and what they return.
    */
   private TQLKeyword(String cod, String nam, int typ, String desc, String help) {
      name = nam;
      code = cod;
      type = typ;
      this.desc = desc;
      this.help = help;
   }

   /**
    * Returns only the syntax text, wrapped in one html element so its inline <i> and <br> tags
    * form a single HTML fragment; help is left out.
    */
   public String getDescription() {
      if (desc == null) return null;
      return "<html>" + desc + "</html>";
   }

   /**
    * Appends help after desc inside one html element; help is dropped when desc is null, since the
    * method returns null first.
    */
   public String getTooltip() {
      if (desc == null) return null;
      return "<html>" + desc + ((help == null) ? "" : help) + "</html>";
   }

   /**
    * Command entries keep both desc and help; for EXPORT, getDescription returns the syntax and
    * modifier list, while getTooltip adds the "See also" line.
    */
   private static final TQLKeyword EXPORT_CMD =
         new TQLKeyword(EXPORT, COMMAND,
               "EXPORT [/<i>modifier</i>] L[ <i>expression</i> ] " +
               "[ SORTED_BY <i>sort-list</i> ] ;" +
               "<br>&nbsp;<i>modifiers</i>: APPEND, DATE_FORMAT, DELIMITER, " +
               "HEADER, LIMIT, EXPORTFILE, TIME_FORMAT, UNIQUE",
               "<br>See also: EXPORT_CONCEPTS, EXPORT_NAMESPACE, EXPORT_SUBSET");
   private static final TQLKeyword EXPORT_NAMESPACE_CMD =
         new TQLKeyword(EXPORT_NAMESPACE, COMMAND,
               "EXPORT_NAMESPACE [/<i>modifier</i>] ;" +
               "<br>&nbsp;<i>modifiers</i>: EXPORTFILE");
   private static final TQLKeyword EXPORT_CONCEPTS_CMD =
         new TQLKeyword(EXPORT_CONCEPTS, COMMAND,
               "EXPORT_CONCEPTS [/<i>modifier</i>] ;" +
               "<br>&nbsp;<i>modifiers</i>: EXPORTFILE, SUBSET_VIEW, TYPEDEFS");
   private static final TQLKeyword EXPORT_SUBSET_CMD =
         new TQLKeyword(EXPORT_SUBSET, COMMAND,
               "EXPORT_SUBSET [/<i>modifier</i>] ;" +
               "<br>&nbsp;<i>modifiers</i>: EXPORTFILE");
   private static final TQLKeyword DELETE_CMD =
         new TQLKeyword(DELETE, COMMAND,
               "DELETE [/<i>modifier</i>] <i>context</i> ;" +
               "<br>&nbsp;<i>modifiers</i>: TERMS<br>" +
               "DELETE [/<i>modifier</i>] L[<i>attribute</i> [ = <i>expression</i> " +
               "[ . <i>expression</i> ] ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: PERMANENT, PRUNE_TERMS, TERMS",
               "<br>See also: DELETE_CONCEPTS, DELETE_TERMS, DELETE_TREES");
   private static final TQLKeyword DELETE_CONCEPTS_CMD =
         new TQLKeyword(DELETE_CONCEPTS, COMMAND,
               "DELETE_CONCEPTS [/<i>modifier</i>] [ L[ <i>concept-name</i> ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: IGNORE_EXISTENCE, PERMANENT, PRUNE_TERMS");
   private static final TQLKeyword DELETE_TERMS_CMD =
         new TQLKeyword(DELETE_TERMS, COMMAND,
               "DELETE_TERMS [/<i>modifier</i>] [ L[ <i>term-name</i> ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: IGNORE_EXISTENCE, PERMANENT");
   private static final TQLKeyword DELETE_TREES_CMD =
         new TQLKeyword(DELETE_TREES, COMMAND,
               "DELETE_TREES [/<i>modifier</i>] [ L[ <i>concept-name</i> ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: AXIS, IGNORE_EXISTENCE, PERMANENT, " +
               "PRUNE_TERMS, RETAIN_HEAD");
   private static final TQLKeyword CREATE_CONCEPTS_CMD =
         new TQLKeyword(CREATE_CONCEPTS, COMMAND,
               "CREATE_CONCEPTS [/<i>modifier</i>] L[ <i>concept-name</i> " +
               "[ <i>options</i> ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: IGNORE_EXISTENCE ");
   private static final TQLKeyword CREATE_TERMS_CMD =
         new TQLKeyword(CREATE_TERMS, COMMAND,
               "CREATE_TERMS [/<i>modifier</i>] L[ <i>term-name</i> " +
               "[ <i>options</i> ] ] ;" +
               "<br>&nbsp;<i>modifiers</i>: IGNORE_EXISTENCE ");
   private static final TQLKeyword CREATE_CMD =
         new TQLKeyword(CREATE, COMMAND,
               "CREATE <i>context</i> ;<br>" +
               "CREATE <i>context</i> FROM <i>collection</i> ;<br>" +
               "CREATE <i>context</i> FROM <i>context</i> <i>op</i> <i>context</i> ;",
               "<br>See also: CREATE_CONCEPTS, CREATE_TERMS");
   private static final TQLKeyword RENAME_CMD =
         new TQLKeyword(RENAME, COMMAND,
               "RENAME <i>context</i> TO <i>context</i> ;");
   private static final TQLKeyword FROM_CMD =
         new TQLKeyword(FROM, COMMAND,
               "FROM [/<i>modifier</i>] <i>context</i> [ WITH <i>selectors</i> ] " +
               "<i>stmt-block</i><br>&nbsp;<i>modifiers</i>: CONCEPTS, TERMS, STATUS",
               "<br>CREATE <i>context</i> FROM <i>collection</i> ;<br>" +
               "CREATE <i>context</i> FROM <i>context</i> <i>op</i> <i>context</i> ;");
   /**
    * WITH is registered as COMMAND1 rather than COMMAND, so isCommandKeyword("with") is false
    * while getType("with") returns 0x400000.
    */
   private static final TQLKeyword WITH_CMD =
         new TQLKeyword(WITH, COMMAND1,
               "FROM [/<i>modifier</i>] <i>context</i> [ WITH <i>selector-expression</i> ] " +
               "<i>stmt-block</i><br>&nbsp;<i>modifiers</i>: CONCEPTS, TERMS, STATUS");
   /**
    * TO's help covers its two uses, after RENAME and after CONSTRAIN.
    */
   private static final TQLKeyword TO_CMD =
         new TQLKeyword(TO, COMMAND1,
               "RENAME <i>context</i> TO <i>context</i> ;<br>" +
               "CONSTRAIN <i>parameter-name</i> TO L[ <i>constraint</i> ] ;");
   private static final TQLKeyword SET_CMD =
         new TQLKeyword(SET, COMMAND,
               "SET L[ <i>tql-variable</i> = <i>expression</i> ] ;<br>" +
               "SET L[ <i>user-variable</i> = <i>expression</i> ] ;<br>" +
               "SET L[ <i>attribute</i> = <i>expression</i> [ . <i>expression</i> ] ] ;");
   private static final TQLKeyword UPDATE_CMD =
         new TQLKeyword(UPDATE, COMMAND,
               "UPDATE L[ <i>attribute</i> = <i>expression</i> [ . <i>expression</i> ] ] ;");
   private static final TQLKeyword FOR_CMD =
         new TQLKeyword(FOR, COMMAND,
               "FOR <i>attribute</i> <i>stmt-block</i>");
   private static final TQLKeyword IF_CMD =
         new TQLKeyword(IF, COMMAND,
               "IF <i>boolean-expression</i> <i>stmt-block</i>");
   private static final TQLKeyword ELSE_CMD =
         new TQLKeyword(ELSE, COMMAND,
               "ELSE <i>stmt-block</i>");
   private static final TQLKeyword ELSEIF_CMD =
         new TQLKeyword(ELSEIF, COMMAND,
               "ELSEIF <i>boolean-expression</i> <i>stmt-block</i>");
   private static final TQLKeyword PRINT_CMD =
         new TQLKeyword(PRINT, COMMAND,
               "PRINT L[ <i>expression</i> ] ;");
   private static final TQLKeyword READ_CMD =
         new TQLKeyword(READ, COMMAND,
               "READ [/<i>modifier</i>] <i>expression</i> <i>stmt-block</i>" +
               "<br>&nbsp;<i>modifiers</i>: DELIMITER, HEADER, LIMIT");
   private static final TQLKeyword LOG_CMD =
         new TQLKeyword(LOG, COMMAND,
               "LOG L[ <i>expression</i> ] ;");
   private static final TQLKeyword PARAMETER_CMD =
         new TQLKeyword(PARAMETER, COMMAND,
               "PARAMETER L[ <i>parameter-name</i> " +
               "[ : [ <i>type</i> ] [ : <i>help</i> ] ] ] ;");
   private static final TQLKeyword CONSTRAIN_CMD =
         new TQLKeyword(CONSTRAIN, COMMAND,
               "CONSTRAIN <i>parameter-name</i> TO L[ <i>constraint</i> ] ;");

   /**
    * These context words carry only BOOLEAN_MOD, so getTQLModifierName accepts them but
    * isTQLVariable returns false for them.
    */
   private static final TQLKeyword CONCEPTSMOD =
         new TQLKeyword(CONCEPTS, BOOLEAN_MOD,
               "<i>boolean</i> Specifies the statement uses Concepts.");
   private static final TQLKeyword TERMSMOD =
         new TQLKeyword(TERMS, BOOLEAN_MOD,
               "<i>boolean</i> Specifies the statement uses Terms.");
   private static final TQLKeyword SSVIEWMOD =
         new TQLKeyword(SUBSET_VIEW, BOOLEAN_MOD,
               "<i>boolean</i> Specifies that the concepts are exported with the " +
               "subset hierarchy.");
   private static final TQLKeyword PERMMOD =
         new TQLKeyword(PERMANENT, BOOLEAN_MOD,
               "<i>boolean</i> Specifies permanent deletion.");
   private static final TQLKeyword IGNOREMOD =
         new TQLKeyword(IGNORE_EXISTENCE, BOOLEAN_MOD,
               "<i>boolean</i> Specifies that errors related to (non)existence of " +
               "a specified concept or term are to be ignored.");

   /**
    * Name, Code and Id carry the concept and term flags for select, export, display and encode, so
    * all eight concept and term lookups accept them.
    */
   private static final TQLKeyword NAMEOBJ =
         new TQLKeyword(NAME, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP +
               CONCEPT_ENCODE + TERM_ENCODE);
   private static final TQLKeyword CODEOBJ =
         new TQLKeyword(CODE, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP +
               CONCEPT_ENCODE + TERM_ENCODE);
   private static final TQLKeyword IDOBJ =
         new TQLKeyword(ID, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP +
               CONCEPT_ENCODE + TERM_ENCODE);
   /**
    * Namespace lacks the two encode flags, so getConceptEncodeObject("Namespace") returns null
    * while getConceptDisplayObject returns an object.
    */
   private static final TQLKeyword NAMESPACEOBJ =
         new TQLKeyword(NAMESPACE, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP);
   /**
    * Status is both an attribute and a string modifier: its type is 0x1000000 + 0x1 + 0x2 + 0x4 +
    * 0x8 + 0x40 + 0x80 = 0x10000CF, so getTQLModifierName("status") returns "Status" and
    * isConceptSelectKeyword("status") is true.
    */
   private static final TQLKeyword STATUSOBJ =
         new TQLKeyword(STATUS, STRING_MOD + CON_SELECT_ATTR +
               TERM_SELECT_ATTR + CON_EXPORT_ATTR + TERM_EXPORT_ATTR +
               CONCEPT_DISP + TERM_DISP,
               "<i>string</i> Specifies the statement selects objects with the " +
               "given status.");

   /**
    * Concept has no display flag, so getConceptDisplayCode("Concept") returns null while
    * getConceptSelectCode returns "Concept".
    */
   private static final TQLKeyword CONCEPTOBJ =
         new TQLKeyword(CONCEPT, CON_SELECT_ATTR + CON_EXPORT_ATTR);
   private static final TQLKeyword CONCEPTNAMESPACEOBJ =
         new TQLKeyword(CONCEPT_NAMESPACE, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   private static final TQLKeyword CONCEPTNAMEOBJ =
         new TQLKeyword(CONCEPT_NAME, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP + CONCEPT_ENCODE);
   private static final TQLKeyword CONCEPTQNAMEOBJ =
         new TQLKeyword(CONCEPT_QNAME, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   private static final TQLKeyword CONCEPTCODEOBJ =
         new TQLKeyword(CONCEPT_CODE, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP + CONCEPT_ENCODE);
   private static final TQLKeyword CONCEPTIDOBJ =
         new TQLKeyword(CONCEPT_ID, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP + CONCEPT_ENCODE);
   private static final TQLKeyword CONCEPTSTATUSOBJ =
         new TQLKeyword(CONCEPT_STATUS, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);

   /**
    * Term mirrors Concept with term flags only; getConceptSelectCode("Term") returns null.
    */
   private static final TQLKeyword TERMOBJ =
         new TQLKeyword(TERM, TERM_SELECT_ATTR + TERM_EXPORT_ATTR);
   private static final TQLKeyword TERMNAMESPACEOBJ =
         new TQLKeyword(TERM_NAMESPACE, TERM_SELECT_ATTR + TERM_EXPORT_ATTR + TERM_DISP);
   private static final TQLKeyword TERMNAMEOBJ =
         new TQLKeyword(TERM_NAME, TERM_SELECT_ATTR + TERM_EXPORT_ATTR + TERM_DISP + TERM_ENCODE);
   private static final TQLKeyword TERMCODEOBJ =
         new TQLKeyword(TERM_CODE, TERM_SELECT_ATTR + TERM_EXPORT_ATTR + TERM_DISP + TERM_ENCODE);
   private static final TQLKeyword TERMIDOBJ =
         new TQLKeyword(TERM_ID, TERM_SELECT_ATTR + TERM_EXPORT_ATTR + TERM_DISP + TERM_ENCODE);
   private static final TQLKeyword TERMSTATUSOBJ =
         new TQLKeyword(TERM_STATUS, TERM_SELECT_ATTR + TERM_EXPORT_ATTR + TERM_DISP);

   /**
    * FOR_ATTR makes isForKeyword true for this entry and for Synonym, Property, Role, Association,
    * Subset, Parent, Child and Descendant.
    */
   private static final TQLKeyword DEFCONCEPTOBJ =
         new TQLKeyword(DEF_CONCEPT, CON_SELECT_ATTR + CON_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword PRIMITIVEOBJ =
         new TQLKeyword(PRIMITIVE, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   private static final TQLKeyword KINDOBJ =
         new TQLKeyword(KIND, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   private static final TQLKeyword PREFERREDNAMEOBJ =
         new TQLKeyword(PREFERRED_NAME, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   private static final TQLKeyword RESOLVEDNAMEOBJ =
         new TQLKeyword(RESOLVED_NAME, CON_SELECT_ATTR + CON_EXPORT_ATTR + CONCEPT_DISP);
   /**
    * Synonym has no select flag, so isConceptSelectKeyword("Synonym") is false even though
    * isForKeyword and isConceptExportKeyword are true.
    */
   private static final TQLKeyword SYNONYMOBJ =
         new TQLKeyword(SYNONYM, CON_EXPORT_ATTR + TERM_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword PROPERTYOBJ =
         new TQLKeyword(PROPERTY, CON_EXPORT_ATTR + TERM_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword ROLEOBJ =
         new TQLKeyword(ROLE, CON_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword ASSOCIATIONOBJ =
         new TQLKeyword(ASSOCIATION, CON_EXPORT_ATTR + TERM_EXPORT_ATTR + FOR_ATTR);

   private static final TQLKeyword SUBSETOBJ =
         new TQLKeyword(SUBSET, CON_SELECT_ATTR + CON_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword PARENTOBJ =
         new TQLKeyword(PARENT, CON_SELECT_ATTR + CON_EXPORT_ATTR + FOR_ATTR);
   /**
    * Parent_Plus, Ancestor and Ancestor_Plus carry only CON_SELECT_ATTR, so they pass concept
    * select lookups and fail export, display and FOR lookups.
    */
   private static final TQLKeyword PARENTPLUSOBJ =
         new TQLKeyword(PARENTPLUS, CON_SELECT_ATTR);
   private static final TQLKeyword ANCESTOROBJ =
         new TQLKeyword(ANCESTOR, CON_SELECT_ATTR);
   private static final TQLKeyword ANCESTORPLUSOBJ =
         new TQLKeyword(ANCESTORPLUS, CON_SELECT_ATTR);
   private static final TQLKeyword CHILDOBJ =
         new TQLKeyword(CHILD, CON_SELECT_ATTR + CON_EXPORT_ATTR + FOR_ATTR);
   private static final TQLKeyword DESCENDANTOBJ =
         new TQLKeyword(DESCENDANT, CON_SELECT_ATTR + CON_EXPORT_ATTR + FOR_ATTR);

   private static final TQLKeyword VERSIONNAMEOBJ =
         new TQLKeyword(VERSION_NAME, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP);
   private static final TQLKeyword VERSIONDATEOBJ =
         new TQLKeyword(VERSION_DATE, CON_SELECT_ATTR + TERM_SELECT_ATTR +
               CON_EXPORT_ATTR + TERM_EXPORT_ATTR + CONCEPT_DISP + TERM_DISP);

   /**
    * Both parentheses carry only SELECT_TYPE, so isSelectType accepts them while
    * getLogicalOperatorCode, which tests SELECT_OP, returns null for them.
    */
   private static final TQLKeyword LPARENOBJ =
         new TQLKeyword(LPAREN, SELECT_TYPE);
   private static final TQLKeyword RPARENOBJ =
         new TQLKeyword(RPAREN, SELECT_TYPE);
   /**
    * The logical operators carry SELECT_OP and SELECT_TYPE, so both getLogicalOperatorCode and
    * getSelectTypeList include them.
    */
   private static final TQLKeyword ANDOBJ =
         new TQLKeyword(AND, SELECT_OP + SELECT_TYPE,
               "Logical AND operator.");
   private static final TQLKeyword ANDNOTOBJ =
         new TQLKeyword(AND_NOT, SELECT_OP + SELECT_TYPE,
               "Logical NOT AND operator.");
   private static final TQLKeyword OROBJ =
         new TQLKeyword(OR, SELECT_OP + SELECT_TYPE,
               "Logical OR operator.");
   /**
    * String comparison operators carry VALUE_OP and BINARY_OP but not NUMERIC_OP, so
    * isNumericOperator("Equals") is false.
    */
   private static final TQLKeyword EQUALSOBJ =
         new TQLKeyword(EQUALS, VALUE_OP + BINARY_OP,
               "String equals operator.");
   private static final TQLKeyword NOTEQUALSOBJ =
         new TQLKeyword(NOT_EQUALS, VALUE_OP + BINARY_OP,
               "String not equals operator.");
   private static final TQLKeyword FOLLOWSOBJ =
         new TQLKeyword(FOLLOWS, VALUE_OP + BINARY_OP,
               "String follows operator.");
   private static final TQLKeyword PRECEDESOBJ =
         new TQLKeyword(PRECEDES, VALUE_OP + BINARY_OP,
               "String precedes operator.");
   /**
    * Exists and Not_Exists are the only entries marked UNARY_OP.
    */
   private static final TQLKeyword EXISTSOBJ =
         new TQLKeyword(EXISTS, VALUE_OP + UNARY_OP,
               "Attribute exists operator.");
   private static final TQLKeyword NOTEXISTSOBJ =
         new TQLKeyword(NOT_EXISTS, VALUE_OP + UNARY_OP,
               "Attribute does not exist operator.");
   private static final TQLKeyword PATTERNOBJ =
         new TQLKeyword(MATCHES, VALUE_OP + BINARY_OP,
               "Attribute value matches RegEx pattern operator.");
   private static final TQLKeyword NOTPATTERNOBJ =
         new TQLKeyword(NOT_MATCHES, VALUE_OP + BINARY_OP,
               "Attribute value does not match RegEx pattern operator.");
   /**
    * Member_Of and Not_Member_Of are the only entries with TERM_OP, so isTermOperator is true only
    * for them; both also pass isConceptOperator.
    */
   private static final TQLKeyword MEMBEROBJ =
         new TQLKeyword(MEMBER_OF, VALUE_OP + CONCEPT_OP + TERM_OP + BINARY_OP,
               "Object is member of a context operator.");
   private static final TQLKeyword NOTMEMBEROBJ =
         new TQLKeyword(NOT_MEMBER_OF, VALUE_OP + CONCEPT_OP + TERM_OP + BINARY_OP,
               "Object is not a member of a context operator.");
   /**
    * The child and descendant operators carry CONCEPT_OP without TERM_OP, so
    * isConceptOperator("Child_Of") is true and isTermOperator("Child_Of") is false.
    */
   private static final TQLKeyword CHILDOFOBJ =
         new TQLKeyword(CHILD_OF, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is a child of target operator.");
   private static final TQLKeyword NOTCHILDOFOBJ =
         new TQLKeyword(NOT_CHILD_OF, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is not a child of target operator.");
   private static final TQLKeyword CHILDOFPLUSOBJ =
         new TQLKeyword(CHILD_OF_PLUS, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is a child of or same as target operator.");
   private static final TQLKeyword NOTCHILDOFPLUSOBJ =
         new TQLKeyword(NOT_CHILD_OF_PLUS, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is not a child of or same as target operator.");
   private static final TQLKeyword DESCOFOBJ =
         new TQLKeyword(DESC_OF, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is a descendant of target operator.");
   private static final TQLKeyword NOTDESCOFOBJ =
         new TQLKeyword(NOT_DESC_OF, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is not a descendant of target operator.");
   private static final TQLKeyword DESCOFPLUSOBJ =
         new TQLKeyword(DESC_OF_PLUS, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is a descendant of or same as target operator.");
   private static final TQLKeyword NOTDESCOFPLUSOBJ =
         new TQLKeyword(NOT_DESC_OF_PLUS, VALUE_OP + CONCEPT_OP + BINARY_OP,
               "Object is not a descendant of or same as target operator.");
   private static final TQLKeyword INRANGEOBJ =
         new TQLKeyword(IN_RANGE, VALUE_OP + BINARY_OP,
               "Numeric interpretation of attribute value is in specified range operator.");
   private static final TQLKeyword NOTINRANGEOBJ =
         new TQLKeyword(NOT_IN_RANGE, VALUE_OP + BINARY_OP,
               "Numeric interpretation of attribute value is not in specified range operator.");
   /**
    * The symbol operators from "+" to ">=" carry NUMERIC_OP, so getNumericOperatorList returns
    * exactly those eight in KEYWORDS order.
    */
   private static final TQLKeyword PLUSOBJ =
         new TQLKeyword(PLUS, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric addition operator.");
   private static final TQLKeyword MINUSOBJ =
         new TQLKeyword(MINUS, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric subtraction operator.");
   private static final TQLKeyword EQOBJ =
         new TQLKeyword(EQ, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric equals or assignment operator.");
   private static final TQLKeyword NEQOBJ =
         new TQLKeyword(NEQ, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric not equals operator.");
   private static final TQLKeyword LTOBJ =
         new TQLKeyword(LT, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric less than operator.");
   private static final TQLKeyword LTEOBJ =
         new TQLKeyword(LTE, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric less than or equals operator.");
   private static final TQLKeyword GTOBJ =
         new TQLKeyword(GT, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric greater than operator.");
   private static final TQLKeyword GTEOBJ =
         new TQLKeyword(GTE, BINARY_OP + NUMERIC_OP + VALUE_OP,
               "Numeric greater than or equals operator.");
   /**
    * Concatenation, pointing and encode are value operators without NUMERIC_OP, so they appear in
    * getValueOperatorList but not in the numeric list.
    */
   private static final TQLKeyword CONCATOBJ =
         new TQLKeyword(CONCAT, BINARY_OP + VALUE_OP,
               "String concatenation operator.");
   private static final TQLKeyword POINTINGOBJ =
         new TQLKeyword(POINTING, BINARY_OP + VALUE_OP,
               "Pointing operator.");
   private static final TQLKeyword ENCODEOBJ =
         new TQLKeyword(ENCODE, BINARY_OP + VALUE_OP,
               "Encoded operator.");

   /**
    * Count and Length carry FUNCTION_ATTR plus concept select and export flags, so isFunction and
    * isConceptSelectKeyword both accept them.
    */
   private static final TQLKeyword COUNTFNC =
         new TQLKeyword(COUNT, FUNCTION_ATTR + CON_SELECT_ATTR + CON_EXPORT_ATTR);
   private static final TQLKeyword LENGTHFNC =
         new TQLKeyword(LENGTH, FUNCTION_ATTR + CON_SELECT_ATTR + CON_EXPORT_ATTR);

   // Variables that the user can set.
   private static final TQLKeyword AXISVAR =
         new TQLKeyword(AXIS, STRING_VAR + STRING_MOD,
               "<i>string</i> Specifies the name of the hierarchy association.");
   /**
    * These string variables also carry STRING_MOD, so getTQLVariableName and getTQLModifierName
    * both return their code.
    */
   private static final TQLKeyword DELIMVAR =
         new TQLKeyword(DELIMITER, STRING_VAR + STRING_MOD,
               "<i>string</i> Specifies the primary, and optional secondary, " +
               "delimiters on input and output.");
   private static final TQLKeyword OUTFILEVAR =
         new TQLKeyword(OUTFILE, STRING_VAR + STRING_MOD,
               "<i>string</i> Specifies the name of the output file.");
   /**
    * Boolean variables pair BOOLEAN_VAR with BOOLEAN_MOD, so each is both a settable variable and
    * a modifier.
    */
   private static final TQLKeyword HEADERVAR =
         new TQLKeyword(HEADER, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Specifies whether a header is present on READ or " +
               "created on EXPORT.");
   private static final TQLKeyword PRUNEVAR =
         new TQLKeyword(PRUNE_TERMS, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Specifies whether unreferenced Terms should be " +
               "deleted.");
   private static final TQLKeyword UNIQUEVAR =
         new TQLKeyword(UNIQUE, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Directs that only unique lines should be output.");
   /**
    * LIMIT pairs INTEGER_VAR with STRING_MOD; getType("limit") returns 0x80000 + 0x1000000 =
    * 0x1080000.
    */
   private static final TQLKeyword LIMITVAR =
         new TQLKeyword(LIMIT, INTEGER_VAR + STRING_MOD,
               "<i>integer</i> Specifies the number of lines to be READ or the " +
               "number of lines to be EXPORTed");
   private static final TQLKeyword APPENDVAR =
         new TQLKeyword(APPEND, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Specifies whether EXPORT data should be appended " +
               "to the existing output file.");
   private static final TQLKeyword RETAINVAR =
         new TQLKeyword(RETAIN_HEAD, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Specifies whether root concepts are retained " +
               "after tree deletion.");
   private static final TQLKeyword TYPEDEFVAR =
         new TQLKeyword(TYPEDEFS, BOOLEAN_VAR + BOOLEAN_MOD,
               "<i>boolean</i> Specifies whether type definitions should be " +
               "included in the EXPORT.");
   /**
    * DATE_FORMAT and TIME_FORMAT carry only STRING_VAR, so getTQLVariableName("date_format")
    * returns "DATE_FORMAT" while getTQLModifierName("date_format") returns null.
    */
   private static final TQLKeyword DATEFORMATVAR =
         new TQLKeyword(DATE_FORMAT, STRING_VAR,
               "<i>string</i> Specifies the output format for dates.");
   private static final TQLKeyword TIMEFORMATVAR =
         new TQLKeyword(TIME_FORMAT, STRING_VAR,
               "<i>string</i> Specifies the output format for times.");

   // Read-only variable (the user cannot set it)
   private static final TQLKeyword SIZEVAR =
         new TQLKeyword(SIZE, INTEGER_VAR + RO_VAR,
               "<i>string</i> Read-only variable giving the number of " +
               "concepts in the current collection.");
   /**
    * OPTIONS is a string variable and string modifier like AXIS.
    */
   private static final TQLKeyword OPTIONSVAR =
         new TQLKeyword(OPTIONS, STRING_VAR + STRING_MOD,
               "<i>string</i> Debugging options. INTERNAL USE ONLY.");

   /**
    * Every lookup scans this array, so an entry left out is invisible to all of them. It must stay
    * below the entry fields: static fields initialize in textual order, and an array built earlier
    * would hold nulls. Its order sets list order and decides which entry wins on a shared name.
    */
   private static TQLKeyword[] KEYWORDS = {
         EXPORT_NAMESPACE_CMD, EXPORT_CONCEPTS_CMD, EXPORT_SUBSET_CMD,
         DELETE_CONCEPTS_CMD, DELETE_TERMS_CMD, DELETE_TREES_CMD,
         CREATE_CONCEPTS_CMD, CREATE_TERMS_CMD, CREATE_CMD, DELETE_CMD,
         RENAME_CMD, FROM_CMD, WITH_CMD, TO_CMD, SET_CMD, FOR_CMD, IF_CMD,
         ELSE_CMD, ELSEIF_CMD, PRINT_CMD, READ_CMD, LOG_CMD, EXPORT_CMD,
         UPDATE_CMD, PARAMETER_CMD, CONSTRAIN_CMD,

         CONCEPTSMOD, TERMSMOD, SSVIEWMOD, PERMMOD, IGNOREMOD,
         
         NAMEOBJ, CODEOBJ, IDOBJ, STATUSOBJ,

         CONCEPTOBJ, CONCEPTNAMESPACEOBJ, CONCEPTNAMEOBJ, CONCEPTQNAMEOBJ,
         CONCEPTCODEOBJ, CONCEPTIDOBJ, CONCEPTSTATUSOBJ,

         TERMOBJ, TERMNAMESPACEOBJ, TERMNAMEOBJ, TERMCODEOBJ,
         TERMIDOBJ, TERMSTATUSOBJ,

         DEFCONCEPTOBJ, KINDOBJ, PRIMITIVEOBJ, PREFERREDNAMEOBJ, RESOLVEDNAMEOBJ,
         SYNONYMOBJ, PROPERTYOBJ, ROLEOBJ, ASSOCIATIONOBJ,

         NAMESPACEOBJ, SUBSETOBJ, CHILDOBJ, DESCENDANTOBJ,
         PARENTOBJ, PARENTPLUSOBJ, ANCESTOROBJ, ANCESTORPLUSOBJ,
         VERSIONNAMEOBJ, VERSIONDATEOBJ,

         LPARENOBJ, RPARENOBJ, ANDOBJ, ANDNOTOBJ, OROBJ,
         EQUALSOBJ, NOTEQUALSOBJ, FOLLOWSOBJ, PRECEDESOBJ,
         EXISTSOBJ, NOTEXISTSOBJ, PATTERNOBJ, NOTPATTERNOBJ,
         MEMBEROBJ, NOTMEMBEROBJ, CHILDOFOBJ, NOTCHILDOFOBJ, CHILDOFPLUSOBJ,
         NOTCHILDOFPLUSOBJ, DESCOFOBJ, NOTDESCOFOBJ, DESCOFPLUSOBJ,
         NOTDESCOFPLUSOBJ, PLUSOBJ, MINUSOBJ, EQOBJ, NEQOBJ, LTOBJ, LTEOBJ,
         GTOBJ, GTEOBJ, CONCATOBJ, POINTINGOBJ, ENCODEOBJ, INRANGEOBJ,
         NOTINRANGEOBJ,

         DELIMVAR, OUTFILEVAR, AXISVAR, HEADERVAR, PRUNEVAR, UNIQUEVAR,
         LIMITVAR, APPENDVAR, RETAINVAR, TYPEDEFVAR, DATEFORMATVAR,
         TIMEFORMATVAR, SIZEVAR, OPTIONSVAR,

         COUNTFNC, LENGTHFNC };


   /**
    * Each list getter passes one flag to getKeywordList and returns a new array of codes in
    * KEYWORDS order.
    */
   public static String[] getConceptSelectKeywordList() {
      return getKeywordList(CON_SELECT_ATTR);
   }

   public static String[] getTermSelectKeywordList() {
      return getKeywordList(TERM_SELECT_ATTR);
   }

   public static String[] getConceptExportKeywordList() {
      return getKeywordList(CON_EXPORT_ATTR);
   }

   public static String[] getTermExportKeywordList() {
      return getKeywordList(TERM_EXPORT_ATTR);
   }

   /**
    * Yields "(", ")", "And", "And_Not", "Or", following the array order.
    */
   public static String[] getSelectTypeList() {
      return getKeywordList(SELECT_TYPE);
   }

   /**
    * Order follows KEYWORDS rather than declaration order, so "In_Range" and "Not_In_Range" come
    * last, after "|".
    */
   public static String[] getValueOperatorList() {
      return getKeywordList(VALUE_OP);
   }

   /**
    * Yields "+", "-", "=", "<>", "<", "<=", ">", ">=".
    */
   public static String[] getNumericOperatorList() {
      return getKeywordList(NUMERIC_OP);
   }

   /**
    * Builds the array in two passes because its length must be known before filling; both passes
    * must apply the same test or the fill would overrun or leave nulls.
    */
   public static String[] getKeywordList(int mask) {
      int i, cnt = 0;
      // First pass counts entries sharing a flag with the mask and whose name equals their code; a
      // mask of 0 matches nothing and gives an empty array.
      for (i=0; i<KEYWORDS.length; i++)
         if (((KEYWORDS[i].type & mask) > 0) &&
               (KEYWORDS[i].name.equals(KEYWORDS[i].code))) cnt++;
      String[] list = new String[cnt];
      // The counter is reused as the write index for the second pass.
      cnt = 0;
      for (i=0; i<KEYWORDS.length; i++)
         if (((KEYWORDS[i].type & mask) > 0) &&
               (KEYWORDS[i].name.equals(KEYWORDS[i].code)))
            list[cnt++] = KEYWORDS[i].code;
      // When nothing matches, an empty array is returned rather than null.
      return list;
   }

   /**
    * The code getters return the canonical spelling when the name passes the flag test;
    * getConceptSelectCode("concept_name") returns "Concept_Name", while
    * getConceptSelectCode("Term_Name") returns null because that entry lacks CON_SELECT_ATTR.
    */
   public static String getConceptSelectCode(String name) {
      return getCode(name, CON_SELECT_ATTR);
   }

   public static String getTermSelectCode(String name) {
      return getCode(name, TERM_SELECT_ATTR);
   }

   public static String getConceptExportCode(String name) {
      return getCode(name, CON_EXPORT_ATTR);
   }

   public static String getTermExportCode(String name) {
      return getCode(name, TERM_EXPORT_ATTR);
   }

   public static String getConceptDisplayCode(String name) {
      return getCode(name, CONCEPT_DISP);
   }

   public static String getTermDisplayCode(String name) {
      return getCode(name, TERM_DISP);
   }

   /**
    * Only And, And_Not and Or carry SELECT_OP, so any other name returns null.
    */
   public static String getLogicalOperatorCode(String name) {
      return getCode(name, SELECT_OP);
   }

   public static String getValueOperatorCode(String name) {
      return getCode(name, VALUE_OP);
   }

   /**
    * Unlike isKeyword, this keeps scanning past a name match whose flags miss the mask and returns
    * the first entry that passes both tests; null means no such entry. A null name throws
    * NullPointerException from compareToIgnoreCase.
    */
   public static String getCode(String name, int mask) {
      for (int i=0; i<KEYWORDS.length; i++)
         if ((KEYWORDS[i].name.compareToIgnoreCase(name) == 0) &&
               ((KEYWORDS[i].type & mask) > 0))
            return KEYWORDS[i].code;
      return null;
   }

   /**
    * Returns the whole bitmask of the first entry whose name matches, or 0 when none does, so
    * callers can test several flags from one scan.
    */
   public static int getType(String name) {
      for (int i=0; i<KEYWORDS.length; i++)
         if (KEYWORDS[i].name.compareToIgnoreCase(name) == 0)
            return KEYWORDS[i].type;
      return 0;
   }

   /**
    * Stops at the first entry whose name matches and answers from that entry alone, even when a
    * later entry with the same name would pass.
    */
   public static boolean hasType(String name, int type) {
      for (int i=0; i<KEYWORDS.length; i++)
         if (KEYWORDS[i].name.compareToIgnoreCase(name) == 0) {
            if ((KEYWORDS[i].type & type) > 0) return true;
            return false;
         }
      return false;
   }

   /**
    * The object getters reuse getCode, so they return null in exactly the cases getCode does.
    */
   public static QualifiedObject getConceptSelectObject(String name) {
      return getObject(name, CON_SELECT_ATTR);
   }

   public static QualifiedObject getTermSelectObject(String name) {
      return getObject(name, TERM_SELECT_ATTR);
   }

   public static QualifiedObject getConceptExportObject(String name) {
      return getObject(name, CON_EXPORT_ATTR);
   }

   public static QualifiedObject getTermExportObject(String name) {
      return getObject(name, TERM_EXPORT_ATTR);
   }

   public static QualifiedObject getConceptDisplayObject(String name) {
      return getObject(name, CONCEPT_DISP);
   }

   public static QualifiedObject getTermDisplayObject(String name) {
      return getObject(name, TERM_DISP);
   }

   public static QualifiedObject getConceptEncodeObject(String name) {
      return getObject(name, CONCEPT_ENCODE);
   }

   public static QualifiedObject getTermEncodeObject(String name) {
      return getObject(name, TERM_ENCODE);
   }

   /**
    * Accepts exactly a dollar sign followed by one digit from 1 to 9 and returns the text
    * unchanged; "$0", "$10" and "x$1" return null.
    */
   public static String getReadVariableName(String name) {
      return (name.matches("\\$[1-9]")) ? name : null;
   }

   /**
    * Returns the code for names carrying any of the three variable flags, including the read-only
    * SIZE.
    */
   public static String getTQLVariableName(String name) {
      return getCode(name, VARIABLE);
   }

   /**
    * Returns the code for names carrying BOOLEAN_MOD or STRING_MOD.
    */
   public static String getTQLModifierName(String name) {
      return getCode(name, MODIFIER);
   }

   /**
    * A null code from the lookup gives null rather than an object; otherwise the object is built
    * from the canonical code and 0.
    */
   private static QualifiedObject getObject(String name, int mask) {
      String code = getCode(name, mask);
      return (code == null) ? null : new QualifiedObject(code,0);
   }

   /**
    * True only for entries with the COMMAND flag, so WITH and TO, marked COMMAND1, return false.
    */
   public static boolean isCommandKeyword(String name) {
      return isKeyword(name, COMMAND);
   }

   /**
    * The FOR entries are the attributes listed for DEFCONCEPTOBJ; Parent_Plus and the ancestor
    * words are excluded.
    */
   public static boolean isForKeyword(String name) {
      return isKeyword(name, FOR_ATTR);
   }

   public static boolean isConceptSelectKeyword(String name) {
      return isKeyword(name, CON_SELECT_ATTR);
   }

   public static boolean isTermSelectKeyword(String name) {
      return isKeyword(name, TERM_SELECT_ATTR);
   }

   /**
    * True for the parentheses and the three logical operators.
    */
   public static boolean isSelectType(String name) {
      return isKeyword(name, SELECT_TYPE);
   }

   public static boolean isConceptExportKeyword(String name) {
      return isKeyword(name, CON_EXPORT_ATTR);
   }

   public static boolean isTermExportKeyword(String name) {
      return isKeyword(name, TERM_EXPORT_ATTR);
   }

   public static boolean isConceptDisplay(String name) {
      return isKeyword(name, CONCEPT_DISP);
   }

   public static boolean isTermDisplay(String name) {
      return isKeyword(name, TERM_DISP);
   }

   public static boolean isConceptEncode(String name) {
      return isKeyword(name, CONCEPT_ENCODE);
   }

   public static boolean isTermEncode(String name) {
      return isKeyword(name, TERM_ENCODE);
   }

   /**
    * True for the eight symbol operators from "+" to ">=".
    */
   public static boolean isNumericOperator(String name) {
      return isKeyword(name, NUMERIC_OP);
   }

   /**
    * True for Member_Of, Not_Member_Of and the eight child and descendant operators.
    */
   public static boolean isConceptOperator(String name) {
      return isKeyword(name, CONCEPT_OP);
   }

   public static boolean isTermOperator(String name) {
      return isKeyword(name, TERM_OP);
   }

   /**
    * True for any boolean, string or integer variable, SIZE included.
    */
   public static boolean isTQLVariable(String name) {
      return isKeyword(name, VARIABLE);
   }

   /**
    * True only for Count and Length.
    */
   public static boolean isFunction(String name) {
      return isKeyword(name, FUNCTION_ATTR);
   }

   /**
    * Returns the shared registry instance itself, or null when no name matches ignoring case; its
    * fields have no setters, so callers can only read it through the two text methods.
    */
   public static TQLKeyword getKeyword(String name) {
      for (int i=0; i<KEYWORDS.length; i++)
         if (KEYWORDS[i].name.compareToIgnoreCase(name) == 0)
            return KEYWORDS[i];
      return null;
   }

   /**
    * Same first-match rule as hasType: the first entry with a matching name decides the answer,
    * and a mask of 0 always gives false.
    */
   public static boolean isKeyword(String name, int mask) {
      for (int i=0; i<KEYWORDS.length; i++)
         if (KEYWORDS[i].name.compareToIgnoreCase(name) == 0) {
            if ((KEYWORDS[i].type & mask) > 0) return true;
            // Returning here keeps a later entry with the same name from being consulted.
            return false;
         }
      return false;
   }

}
