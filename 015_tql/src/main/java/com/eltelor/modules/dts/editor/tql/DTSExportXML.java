/*
 * Writes the result of a TQL export statement as XML terminology to a PrintWriter. The statement
 * type chosen at construction selects a namespace, concepts, subset or field export. writeXML
 * turns the statement's collection context into shared fields (base namespace or subset, content
 * version, authority, root concepts), then calls the header writers, the type writers and the term
 * and concept writers. For namespace and subset exports it also runs passes that find properties
 * and associations of this content's types on items in other namespaces. Concepts and terms are
 * refetched with descriptors built by the type pass, all element text goes through encode, and the
 * counts array tallies what is written for an optional summary.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.Association;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Purpose;
import com.eltelor.dts.client.association.QualifiedAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.PropertiedItem;
import com.eltelor.dts.client.attribute.PropertiedObject;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.NavQuery;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.concept.SearchQuery;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.NamespaceSearchOptions;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.VersionSearchOptions;
import com.eltelor.dts.client.subset.SubsetSearchOptions;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.ArgumentBean;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.CollectionStatement;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.ExportArgument;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Keeps all export state in instance fields, so the writer methods take few parameters. They rely
 * on the constructor having built the namespace map. Typed output also relies on writeXML and,
 * where types are written, on writeAllNamespaceTypes or writeAllSubsetTypes having filled the
 * descriptors and type lists first.
 */
class DTSExportXML
{
    /**
     * Checked with String.contains against the lowercased option string, so any option text that
     * contains the letter s, such as "vs" or "S", turns on the summary at the end of writeXML.
     */
    private static final String SUMMARY_OPTION = "s";
    
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    private static final String XML_EXPORT_HEADER = "<!-- DTS Export Terminology File Version 2 -->";
    private static final String TERMINOLOGY_START = "<terminology";
    private static final String TERMINOLOGY_TYPE = " type=\"";
    private static final String TERMINOLOGY_END = "</terminology>";
    /**
     * Indentation is built into each constant as leading spaces: one space for top-level items,
     * two for their child elements, and three or more for qualifiers, modifiers and values nested
     * inside those children.
     */
    private static final String TERM_START = " <term>";
    private static final String TERM_END = " </term>";
    private static final String CONCEPT_START = " <concept>";
    private static final String CONCEPT_END = " </concept>";
    private static final String ROOT_CONCEPT_START = " <concept root=\"true\" >";
    /**
     * Open-tag constants like this one have no closing '>', so writePropType can append type and
     * validator attributes and then print the ">" itself.
     */
    private static final String PROP_TYPE_START = " <proptype";
    private static final String PROP_TYPE_END = " </proptype>";
    private static final String ASSN_TYPE_START = " <assntype";
    private static final String ASSN_TYPE_END = " </assntype>";
    private static final String ROLE_TYPE_START = " <roletype";
    private static final String ROLE_TYPE_END = " </roletype>";
    private static final String INVERSE_START = "  <inverse_name>";
    private static final String INVERSE_END = "</inverse_name>";
    private static final String QUAL_TYPE_START = " <qualtype";
    private static final String QUAL_TYPE_END = " </qualtype>";
    private static final String VALIDATOR_DEF_START = " <validator>";
    private static final String VALIDATOR_DEF_END = " </validator>";
    private static final String KIND_DEF_START = " <kind";
    private static final String KIND_DEF_END = " </kind>";
    private static final String SUPERCONCEPT_START = "  <superconcept>";
    private static final String SUPERCONCEPT_END = "  </superconcept>";
    private static final String SUBCONCEPT_START = "  <subconcept>";
    private static final String SUBCONCEPT_END = "  </subconcept>";
    private static final String DEF_CONCEPT_START = "  <defining_concept>";
    private static final String DEF_CONCEPT_END = "  </defining_concept>";
    private static final String PROP_START = "  <property>";
    private static final String PROP_END = "  </property>";
    private static final String SYN_START = "  <synonym>";
    private static final String SYN_END = "  </synonym>";
    private static final String ASSN_START = "  <association>";
    private static final String ASSN_END = "  </association>";
    private static final String ROLE_START = "  <role>";
    private static final String ROLE_END = "  </role>";
    private static final String DEF_ROLE_START = "  <defining_role>";
    private static final String DEF_ROLE_END = "  </defining_role>";
    /**
     * The end tag has no indentation because the qualifier's content, name and value are written
     * between the start and end tags and the end tag is printed on that same line.
     */
    private static final String QUALIFIER_START = "   <qualifier>";
    private static final String QUALIFIER_END = "</qualifier>";
    private static final String MODIFIER_START = "   <modifier>";
    private static final String MODIFIER_END = "</modifier>";
    private static final String GROUP_START = "   <group>";
    private static final String GROUP_END = "</group>";
    private static final String CONTENT_START = "  <content>";
    private static final String CONTENT_END = "</content>";
    private static final String NAMESPACE_START = "  <namespace>";
    private static final String NAMESPACE_END = "</namespace>";
    private static final String NAMESPACE_DEF_START = " <namespace";
    private static final String NAMESPACE_DEF_END = " </namespace>";
    private static final String VERSION_START = "  <version>";
    private static final String VERSION_END = "</version>";
    private static final String AUTHORITY_START = "  <authority>";
    private static final String AUTHORITY_END = "</authority>";
    private static final String NAME_START = "  <name>";
    private static final String NAME_END = "</name>";
    private static final String CODE_START = "  <code>";
    private static final String CODE_END = "</code>";
    private static final String ID_START = "  <id>";
    private static final String ID_END = "</id>";
    private static final String LINKED_START = "  <linked_to>";
    private static final String LINKED_END = "</linked_to>";
    private static final String TYPE_START = " type=\"";
    private static final String TYPE_END = "\"";
    private static final String STATUS_START = "  <status>";
    private static final String STATUS_END = "</status>";
    private static final String SIZE_START = " size=\"";
    private static final String SIZE_END = "\"";
    private static final String WORD_START = " word=\"";
    private static final String WORD_END = "\"";
    private static final String REFERENCE_START = " reference=\"";
    private static final String REFERENCE_END = "\"";
    private static final String DOMAIN_START = " domain=\"";
    private static final String DOMAIN_END = "\"";
    private static final String RANGE_START = " range=\"";
    private static final String RANGE_END = "\"";
    private static final String SUBSET_DEF_START = " <subset";
    /**
     * Inserted into the subset start tag by writeSubsetHeader only when the statement carries a
     * SUBSET_VIEW modifier equal to "true".
     */
    private static final String SUBSET_VIEW = " subsetView=\"true\"";
    private static final String SUBSET_DEF_END = " </subset>";
    private static final String SUBSET_START = "  <subset>";
    private static final String SUBSET_END = "</subset>";
    private static final String DESCRIPTION_START = "  <description>";
    private static final String DESCRIPTION_END = "</description>";
    private static final String EXPRESSION_START = "  <expression>";
    private static final String EXPRESSION_END = "</expression>";
    /**
     * CDATA wraps only the subset expression in writeSubsetHeader, and that expression is written
     * without going through encode.
     */
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";
    private static final String CONSET_START = "<conset>";
    private static final String CONSET_END = "</conset>";
    private static final String TERMSET_START = "<termset>";
    private static final String TERMSET_END = "</termset>";
    private static final String KIND_START = "  <kind>";
    private static final String KIND_END = "</kind>";
    /**
     * Printed inside a synonym element only when the synonym is preferred; nothing is written for
     * a non-preferred synonym.
     */
    private static final String PREFERRED = "     <preferred>true</preferred>";
    /**
     * Together with DEFINED, this is the choice writeConcept makes from getFetchedPrimitive for
     * Ontylog concepts in a namespace export.
     */
    private static final String PRIMITIVE = "  <primitive>true</primitive>";
    private static final String DEFINED = "  <primitive>false</primitive>";
    private static final String FROM_SPACE_START = "   <from_namespace>";
    private static final String FROM_SPACE_END = "</from_namespace>";
    private static final String FROM_SUBSET_START = "   <from_subset>";
    private static final String FROM_SUBSET_END = "</from_subset>";
    private static final String FROM_VERSION_START = "   <from_version>";
    private static final String FROM_VERSION_END = "</from_version>";
    /**
     * Has no leading spaces because writeAssn and writeProperty print it right after the
     * from_namespace element on the same line; the same holds for TO_NAME_START after
     * to_namespace.
     */
    private static final String FROM_NAME_START = "<from_name>";
    private static final String FROM_NAME_END = "</from_name>";
    private static final String FROM_CODE_START = "    <from_code>";
    private static final String FROM_CODE_END = "</from_code>";
    private static final String TO_SPACE_START = "   <to_namespace>";
    private static final String TO_SPACE_END = "</to_namespace>";
    private static final String TO_NAME_START = "<to_name>";
    private static final String TO_NAME_END = "</to_name>";
    private static final String TO_CODE_START = "    <to_code>";
    private static final String TO_CODE_END = "</to_code>";
    private static final String PURPOSE_START = " purpose=\"";
    private static final String PURPOSE_END = "\"";
    private static final String PROP_VALUE_START = "   <value>";
    private static final String PROP_VALUE_END = "</value>";
    private static final String QUAL_VALUE_START = "    <value>";
    private static final String QUAL_VALUE_END = "</value>";
    private static final String VALIDATOR_START = " validator=\"";
    private static final String VALIDATOR_END = "\"";
    private static final String VALUES_START = "   <values>";
    private static final String VALUES_END = "   </values>";
    private static final String VALUE_START = "     <value>";
    private static final String VALUE_END = "</value>";
    private static final String REGEX_START = "   <regex>";
    private static final String REGEX_END = "</regex>";
    private static final String TOOLTIP_START = "   <tooltip>";
    private static final String TOOLTIP_END = "</tooltip>";
    private static final String ERROR_START = "   <error>";
    private static final String ERROR_END = "</error>";

    // local property counts
    private static final int NNP = 0;    // Namespace Properties
    /**
     * Each index ending in Q counts the qualifiers of the item counted just before it.
     * writeProperty and writeAssociation take that Q index as qidx and pass it on to
     * writeQualifier, which adds one per qualifier written.
     */
    private static final int NNPQ = 1;
    private static final int NNVP = 2;    // Namespace Version Properties
    private static final int NNVPQ = 3;
    private static final int NSP = 4;    // Subset Properties
    private static final int NSPQ = 5;
    private static final int NSVP = 6;    // Subset Version Properties
    private static final int NSVPQ = 7;
    /**
     * Incremented once for each call of writeConcept, including calls whose refetch then fails.
     */
    private static final int NC = 8;    // Concept
    private static final int NCP = 9;    // Concept Properties
    private static final int NCPQ = 10;
    private static final int NCS = 11;    // Concept Synonyms
    private static final int NCA = 12;    // Concept Associations
    private static final int NCAQ = 13;
    /**
     * Counts inverse associations as writeConcept visits them, before writeAssociation applies its
     * own test for whether the source concept is local.
     */
    private static final int NCIA = 14;    // Inverse Concept Associations
    private static final int NCIAQ = 15;
    private static final int NCR = 16;    // Concept Roles
    /**
     * Incremented by writeRole when called with defining true; NCR, the index above, is used when
     * defining is false.
     */
    private static final int NCDR = 17;    // Defining Roles
    private static final int NCDC = 18;   // Defining Concepts
    private static final int NCSUP = 19;   // Superconcepts
    private static final int NCSUB = 20;   // Subconcepts
    private static final int NT = 21;    // Term
    private static final int NTP = 22;    // Term Properties
    private static final int NTPQ = 23;
    /**
     * Counts only synonyms reached from a term whose concept lies outside the base namespace;
     * writeTerm filters the rest out before counting.
     */
    private static final int NTIS = 24;   // Inverse Term Synonyms
    private static final int NTA = 25;    // Term Associations
    private static final int NTAQ = 26;
    private static final int NTIA = 27;   // Inverse Term Associations
    private static final int NTIAQ = 28;
    /**
     * Counts concepts that writeConcept finds in the roots list and writes with the root
     * attribute.
     */
    private static final int NCRT = 29;    // Concept Roots

    // number of counters
    private static final int N_COUNTS = 30;

    // @global@ array containing property counts
    private int[] counts = new int[N_COUNTS];

    // @global@ statement bean
    private StatementBean bean;

    // @global@ content version
    private ContentVersion version;

    // @global@ version query date
    private Date versionDate;

    // @global@ version search date
    private Date searchDate;

    // @global@ authority
    private Authority authority;

    // @global@ base namespace
    private Namespace baseSpace;

    // @global@ base namespace id
    private int baseid;

    // @global@ subset if exporting subset
    private Subset subset;

    // @global@ base subset id
    private int subid;

    // @global@ item status to fetch
    private ItemStatus status;

    // @global@ argument list
    private List<ArgumentBean> args;

    // list of root concepts
    private List<DTSConcept> roots;

    // @global@ PrintWriter
    private PrintWriter writer;

    // @global@ options
    private String options;

    // @global@ query manager
    private DTSQuery queryMgr;

    // @global@ exporter
    private TQL exporter;

    // export mode flags
    boolean isExtension;        // writing extension tag
    /**
     * Consulted only when concepts are exported from a namespace context with an explicit concept
     * array; whole-namespace paths write the types without checking it.
     */
    boolean doTypedefs;         // write typedefs
    /**
     * This and the next two flags come from the statement type compared with three distinct
     * values, so at most one of them is true.
     */
    boolean isWriteSpace;       // writing namespace
    boolean isWriteConcepts;    // writing concepts
    boolean isWriteSubset;      // writing subset
    /**
     * True for any statement type other than the three export types. It selects the field export
     * path in writeXML and makes writeSynonym and writeAssociation write both ends of every link.
     */
    boolean isWriteFields;      // writing create fields
    /**
     * Read from the statement's SUBSET_VIEW modifier. It adds the subsetView attribute to the
     * subset header and makes writeConcept take hierarchy from subset navigation instead of the
     * fetched super- and subconcepts.
     */
    boolean isSubsetView;       // writing subset view of concepts

    // global concept attributes
    private ConceptAttributeSetDescriptor casd;
    /**
     * Copy of the all-attributes concept descriptor used when an explicit list of concepts is
     * exported; writeConcept changes its snapshot date before each refetch.
     */
    private ConceptAttributeSetDescriptor allcasd;

    // global term attributes
    private TermAttributeSetDescriptor tasd;
    /**
     * Copy of the all-attributes term descriptor used for terms derived from concepts or termsets;
     * writeTerm changes its snapshot date before each refetch.
     */
    private TermAttributeSetDescriptor alltasd;

    // global namespace attributes
    private NamespaceAttributeSetDescriptor nasd;

    // global subset attributes
    private SubsetDescriptor ssd;

    // global namespace map
    private HashMap<Integer,Namespace> spaceMap;

    // global subset map
    private HashMap<Integer,String> subsetNameMap;

    // global authority map
    private HashMap<Integer,String> authNameMap;

    // global validator list
    Vector<Validator> valList;

    // global property type list
    Vector<DTSPropertyType> propList;

    // global assn type list
    Vector<AssociationType> assnList;

    // global role type list
    Vector<DTSRoleType> roleList;

    // global qualifier type list
    Vector<QualifierType> qualList;

    // global kind list
    Vector<Kind> kindList;

    // local argument map for export-fields
    HashMap<DTSObject,Object> argMap;

    //----------------------------------------------------------------------------
    //  Constructor
    //----------------------------------------------------------------------------
    DTSExportXML(TQL parent, StatementBean bean, boolean typedefs, PrintWriter pw, String optionStr)
    {
        // The parent TQL is used only for its log method, for progress messages, errors and the
        // summary.
        exporter = parent;
        this.bean = bean;
        // The statement type is read once here to set the mode flags; writeXML branches on these
        // flags and not on the bean again.
        TQL.StatementType type = bean.getType();
        doTypedefs = typedefs;
        isWriteSpace = type.equals(TQL.StatementType.EXPORT_NAMESPACE);
        isWriteConcepts = type.equals(TQL.StatementType.EXPORT_CONCEPTS);
        isWriteSubset = type.equals(TQL.StatementType.EXPORT_SUBSET);
        // Example: EXPORT_NAMESPACE sets only isWriteSpace; any statement type other than the
        // three export types leaves all three false and so selects the field export.
        isWriteFields = !isWriteSpace && !isWriteConcepts && !isWriteSubset;
        String s = bean.getModifier("SUBSET_VIEW");
        // A missing modifier gives false; "TRUE" or "true" gives true, and any other text gives
        // false.
        isSubsetView = (s==null) ? false : s.equalsIgnoreCase("true");
        args = bean.getArguments();
        writer = pw;
        // Lowercasing makes the summary check case-insensitive; optionStr must not be null, or
        // this line throws.
        options = optionStr.toLowerCase();
        // This query manager serves most lookups, though getRoots, getSynonymTerms and
        // writeNamespaceHeader fetch DTSAppManager.getQuery() again themselves.
        queryMgr = DTSAppManager.getQuery();
        spaceMap = new HashMap<Integer, Namespace>();
        subsetNameMap = new HashMap<Integer, String>();
        authNameMap = new HashMap<Integer, String>();
        roots = new ArrayList<DTSConcept>();
        // The array is already zero after allocation; this call only restates that starting point
        // before counting begins.
        initializeCounts();
        // Filled once here, so every later namespace name and type lookup sees the namespaces as
        // they were when the exporter was created.
        buildNamespaceMap();
        try {
            // The shared ALL_ATTRIBUTES descriptors are cloned because writeConcept and writeTerm
            // change the snapshot date on the descriptor they are given. If cloning throws, the
            // exception is ignored and these fields stay null.
            allcasd = (ConceptAttributeSetDescriptor)ConceptAttributeSetDescriptor.ALL_ATTRIBUTES.clone();
            alltasd = (TermAttributeSetDescriptor)TermAttributeSetDescriptor.ALL_ATTRIBUTES.clone();
        } catch (Exception e) {}
    }

    //----------------------------------------------------------------------------
    //  Write Terminology to XML
    //----------------------------------------------------------------------------
    void writeXML(DTSConcept[] cons, ExportValuator valuator) throws Exception
    {
        // The bean must be a CollectionStatement, or this cast throws ClassCastException before
        // anything is written.
        Collection col = ((CollectionStatement)bean).getCollection();
        // This item status is applied as the status filter of every concept and term search made
        // later in the export.
        status = col.getItemStatus();
        Context context = col.getContext();
        if (context.isNamespaceContext()) {
            // The name "All" refers to every namespace at once and is refused, because a namespace
            // export writes only one base namespace.
            if (context.getName().equals("All"))
                throw new Exception("Cannot export ALL NAMESPACE query to XML.");
            if (!TQLUtils.namespaceExists(context.getName()))
                throw new Exception("No such Namespace '" + context.getName() + "'.");
            // The namespace is fetched with all attributes; its id then acts as the base id that
            // the local and non-local tests across the class compare against.
            baseSpace = TQLUtils.getNamespace(context.getName(), NamespaceAttributeSetDescriptor.ALL_ATTRIBUTES);
            baseid = baseSpace.getId();
            // The version is looked up by name inside the base namespace; a null result means no
            // such version exists, and the export stops before any output.
            version = TQLUtils.getNamespaceVersion(baseSpace, context.getVersionName());
            if (version == null)
                throw new Exception("No such Namespace Version '" + context.getVersionName() + "'.");
            // The authority is only read later, for its description in the namespace or subset
            // header.
            authority = (Authority)baseSpace.getAuthority();
            // Roots are fetched as of the version's release date so writeConcept can tag matching
            // concepts as roots.
            roots = getRoots(baseid, version);
            // A namespace context has no subset, and subid is set to -1 to match.
            subset = null;
            subid = -1;
        } else if (context.isSubsetContext()) {
            // In a subset context, the subset's id and authority stand in for the namespace's, and
            // baseid is -1.
            subset = TQLUtils.getSubset(context.getName());
            if (subset == null)
                throw new Exception("No such Subset '" + context.getName() + "'.");
            subid = subset.getId();
            // Subset versions are looked up by subset id, not by name, unlike namespace versions.
            version = TQLUtils.getSubsetVersion(subid, context.getVersionName());
            if (version == null)
                throw new Exception("No such Subset Version '" + context.getVersionName() + "'.");
            authority = (Authority)subset.getAuthority();
            // The subset is fetched again as of the version's release date, so the description and
            // expression written in the header belong to that version.
            subset = TQLUtils.getSubset(subset.getName(),version.getReleaseDate());
            // With baseid at -1, the baseid comparisons in writeTerm, writeSynonym and the
            // non-local passes treat every item as outside the base.
            baseid = -1;
            baseSpace = null;
        } else {
            // Conset, termset and other contexts have no base namespace, version or subset, so the
            // header writers that read them are not reached on these paths.
            baseid = -1;
            baseSpace = null;
            version = null;
            subset = null;
            subid = -1;
        }

        // write the export for the statement type
        if (isWriteSpace) {
            // writeAllNamespaceTypes must run before the term and concept passes because it builds
            // the tasd and casd descriptors they use. It also fills propList and assnList, which
            // the last two non-local passes walk.
            writePreface("namespace");
            writeNamespaceHeader();
            writeAllNamespaceTypes(baseSpace, version);
            writeAllTerms(baseid, tasd);
            writeAllConcepts(baseid, casd);
            writeContentAndNonLocalProperties(version);
            writeNonLocalAssociations(version);
        } else if (isWriteConcepts) {
            writePreface("concepts");
            if (context.isNamespaceContext()) {
                // With no explicit concepts, a concepts export from a namespace writes the whole
                // namespace as a namespace export does, but without the two non-local passes.
                if (cons == null) {
                    writeNamespaceHeader();
                    writeAllNamespaceTypes(baseSpace, version);
                    writeAllTerms(baseid, tasd);
                    writeAllConcepts(baseid, casd);
                } else {
                    // With explicit concepts, types are written only if requested. The terms
                    // behind the concepts' synonyms are written before the concepts, both with the
                    // all-attribute descriptor copies.
                    writeNamespaceHeader();
                    if (doTypedefs)
                        writeAllNamespaceTypes(baseSpace, version);
                    writeTerms(getSynonymTerms(cons), alltasd);
                    writeConcepts(cons, allcasd);
                }
            } else if (context.isSubsetContext()) {
                // The subset header omits the expression here, and the caller's concept array is
                // replaced by the subset's members for this version.
                writeSubsetHeader(false);
                cons = TQLUtils.getSubsetConcepts(subset,version);
                // An empty subset leaves only the header inside the terminology element.
                if (cons.length > 0) {
                    writeTerms(getSynonymTerms(cons), alltasd);
                    writeConcepts(cons, allcasd);
                }
            } else if (context.isConSetContext()) {
                // The conset must exist before its header is written, so a missing name fails
                // before any conset output.
                if (!TQLConset.getInstance().consetExists(context.getName()))
                    throw new Exception("No such ConSet '" + context.getName() + "'.");
                writeConsetHeader(context.getName());
                cons = TQLConset.getConsetConcepts(context.getName());
                if (cons.length > 0) {
                    writeTerms(getSynonymTerms(cons), alltasd);
                    writeConcepts(cons, allcasd);
                }
            } else if (context.isTermSetContext()) {
                if (!TQLTermset.getInstance().termsetExists(context.getName()))
                    throw new Exception("No such TermSet '" + context.getName() + "'.");
                writeTermsetHeader(context.getName());
                // A termset export writes only terms; no concepts are written on this path.
                Term[] terms = TQLTermset.getTermsetTerms(context.getName());
                if (terms.length > 0) {
                    writeTerms(terms, alltasd);
                }
            }
        } else if (!isWriteSubset) {
            // The empty type leaves the terminology start tag without a type attribute.
            writePreface("");

            // write concepts
            buildTypeMaps();
            // buildTypeMaps must run first so argMap exists. cons must not be null here, and the
            // valuator supplies a concept descriptor for each concept's namespace.
            for (int i=0; i<cons.length; i++)
                writeConcept(cons[i], valuator.getOutputCASD(cons[i].getNamespaceId()));
        } else {
            // write subset
            writePreface("subset");
            // The subset header includes the expression. The type pass then fills propList, which
            // the content pass walks to write properties of subsets and subset versions.
            writeSubsetHeader(true);
            writeAllSubsetTypes(subid, version);
            writeContentAndNonLocalProperties(version);
        }
        // Closes the terminology element opened by writePreface on every path that returns
        // normally.
        writePostface();
        // The summary goes to the log, not to the XML output.
        if (options.contains(SUMMARY_OPTION))
            reportCounts();
    }

    //----------------------------------------------------------------------------
    //  Get roots
    //----------------------------------------------------------------------------
    private List<DTSConcept> getRoots(int nsid, ContentVersion version)
    {
        // Returns the namespace's child-root concepts as of the version's release date. The
        // descriptor named "roots" only sets the snapshot date, because only identity is needed
        // for roots.contains in writeConcept.
        try {
            ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("roots");
            casd.setSnapshotDate(version.getReleaseDate());
            return Arrays.asList(DTSAppManager.getQuery().getNavQuery().getConceptChildRoots(casd, nsid));
        } catch (Exception e) {
            // On failure the stack trace is printed and an empty list is returned, so no concept
            // is tagged as a root.
            e.printStackTrace();
        }
        return new ArrayList<DTSConcept>();
    }

    //----------------------------------------------------------------------------
    //  Get All Synonym Terms (inverse)
    //----------------------------------------------------------------------------
    private Term[] getSynonymTerms(DTSConcept[] cons)
    {
        // Collects the distinct terms linked to the given concepts by synonyms. Each concept is
        // fetched again by name in its own namespace with every synonym type enabled.
        ArrayList<Term> terms = new ArrayList<Term>();
        try {
            SearchQuery srchQuery = DTSAppManager.getQuery().getSearchQuery();
            ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("terms");
            casd.setAllSynonymTypes(true);
            // Zero-length array passed only so toArray returns a Term array.
            Term[] res = new Term[0];
            for (int i=0; i<cons.length; i++) {
                DTSConcept con = srchQuery.findConceptByName(
                    cons[i].getName(), cons[i].getNamespaceId(), casd);
                Synonym[] syns = con.getFetchedSynonyms();
                for (int j=0; j<syns.length; j++) {
                    // List.contains removes repeats: if two concepts share term T, T is added once
                    // and written once.
                    if (!terms.contains(syns[j].getTerm()))
                        terms.add(syns[j].getTerm());
                }
            }
            return terms.toArray(res);
        } catch (Exception e) {
            // Any failure, even on the last concept, discards the terms gathered so far and
            // returns an empty array, so no terms are written.
            e.printStackTrace();
        }
        return new Term[0];
    }

    //----------------------------------------------------------------------------
    //  Build Namespace Map
    //----------------------------------------------------------------------------
    private void buildNamespaceMap()
    {
        // Fills the id-to-namespace map used by every name and type lookup. A failed load is only
        // printed, and the map stays empty.
        spaceMap.clear();
        try {
            Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();
            for (int i=0; i<spaces.length; i++) {
                spaceMap.put(new Integer(spaces[i].getId()), spaces[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("TQL.error loading namespaces");
        }
    }

    //----------------------------------------------------------------------------
    //  Get Namespace
    //----------------------------------------------------------------------------
    private Namespace getNamespace(int id)
    {
        // The int is autoboxed for the map lookup; an unknown id gives null.
        return spaceMap.get(id);
    }

    //----------------------------------------------------------------------------
    //  Get Namespace Name
    //----------------------------------------------------------------------------
    private String getNamespaceName(int id)
    {
        // An id missing from the map makes get return null, and calling getName on it throws
        // NullPointerException.
        return spaceMap.get(id).getName();
    }

    //----------------------------------------------------------------------------
    //  Get Namespace Type
    //----------------------------------------------------------------------------
    private NamespaceType getNamespaceType(int id)
    {
        return spaceMap.get(id).getNamespaceType();
    }

    //----------------------------------------------------------------------------
    //  Get Subset Name
    //----------------------------------------------------------------------------
    private String getSubsetName(int id)
    {
        // Caches subset names by id so repeated property and qualifier writes fetch each subset
        // only once.
        if (!subsetNameMap.containsKey(id)) {
            Subset subset = TQLUtils.getSubset(id);
            subsetNameMap.put(id, subset.getName());
        }
        return subsetNameMap.get(id);
    }

    //----------------------------------------------------------------------------
    //  Get Authority Name
    //----------------------------------------------------------------------------
    private String getAuthorityName(int id)
    {
        if (!authNameMap.containsKey(id)) {
            Authority authority = TQLUtils.getAuthority(id);
            // The cache holds the authority's description, which is what headers and content
            // elements show for an authority.
            authNameMap.put(id, authority.getDescription());
        }
        return authNameMap.get(id);
    }

    //----------------------------------------------------------------------------
    //  Initialize counters
    //----------------------------------------------------------------------------
    private void initializeCounts()
    {
        // Sets every one of the N_COUNTS counters to zero.
        for (int i=0; i<counts.length; i++)
            counts[i] = 0;
    }

    //----------------------------------------------------------------------------
    //  Report counts in logger
    //----------------------------------------------------------------------------
    private void reportCounts()
    {
        // get namespace type (no base namespace outside a namespace context)
        NamespaceType baseType = (baseSpace == null) ? null : baseSpace.getNamespaceType();

        // log summary title
        exporter.log("Export Summary", 1);

        // report counts
        String indent = "  ";
        // A subset export reports only the four subset counters, because its content pass
        // increments nothing else.
        if (isWriteSubset) {
            // Subset Properties
            exporter.log(indent + counts[NSP] + " subset properties", 5);
            exporter.log(indent + counts[NSPQ] + " subset property qualifiers", 5);

            // Subset Version Properties
            exporter.log(indent + counts[NSVP] + " subset version properties", 5);
            exporter.log(indent + counts[NSVPQ] + " subset version property qualifiers", 5);
        } else {
            // Namespace Properties
            if (isWriteSpace) {
                // Namespace and namespace version counters are reported only for a namespace
                // export, the only mode whose type pass collects those property types.
                exporter.log(indent + counts[NNP] + " namespace properties", 5);
                exporter.log(indent + counts[NNPQ] + " namespace property qualifiers", 5);

                // Namespace Version Properties
                exporter.log(indent + counts[NNVP] + " namespace version properties", 5);
                exporter.log(indent + counts[NNVPQ] + " namespace version property qualifiers", 5);
            }

            // Concepts
            exporter.log(indent + counts[NC] + " concepts", 5);

            // Concept Roots
            if (isWriteSpace && baseType != NamespaceType.ONTYLOG_EXTENSION)
                exporter.log(indent + counts[NCRT] + " concept roots", 5);

            // Concept Properties
            exporter.log(indent + counts[NCP] + " concept properties", 5);
            // Qualifier counts follow their parent counts and come from the qidx values passed to
            // writeQualifier.
            exporter.log(indent + counts[NCPQ] + " concept property qualifiers", 5);

            // Concept Synonyms
            exporter.log(indent + counts[NCS] + " concept synonyms", 5);

            // Concept Associations
            exporter.log(indent + counts[NCA] + " concept associations", 5);
            // The association lines report the counters that writeConcept and
            // writeNonLocalAssociations increment.
            exporter.log(indent + counts[NCAQ] + " concept association qualifiers", 5);
            exporter.log(indent + counts[NCIA] + " inverse concept associations", 5);
            exporter.log(indent + counts[NCIAQ] + " inverse concept association qualifiers", 5);

            // Ontylog definitions, hierarchy and roles
            if (baseType == NamespaceType.ONTYLOG || baseType == NamespaceType.ONTYLOG_EXTENSION) {
                // baseType is null outside a namespace context, so this block is skipped there.
                // Defining roles and concepts are reported for namespace exports and hierarchy and
                // roles for concept exports, matching where writeConcept writes them.
                if (isWriteSpace) {
                    exporter.log(indent + counts[NCDR] + " concept defining roles", 5);
                    exporter.log(indent + counts[NCDC] + " concept defining concepts", 5);
                }
                if (isWriteConcepts) {
                    exporter.log(indent + counts[NCSUP] + " concept superconcepts", 5);
                    exporter.log(indent + counts[NCSUB] + " concept subconcepts", 5);
                    exporter.log(indent + counts[NCR] + " concept roles", 5);
                }
            }

            // Terms
            exporter.log(indent + counts[NT] + " terms", 5);

            // Term Properties
            exporter.log(indent + counts[NTP] + " term properties", 5);
            // Term property qualifiers include those written by the non-local content pass as well
            // as by writeTerm.
            exporter.log(indent + counts[NTPQ] + " term property qualifiers", 5);

            // Term Synonyms and Associations
            exporter.log(indent + counts[NTIS] + " inverse term synonyms", 5);
            // Term association counts combine the forward associations from writeTerm and those
            // from writeNonLocalAssociations.
            exporter.log(indent + counts[NTA] + " term associations", 5);
            exporter.log(indent + counts[NTAQ] + " term association qualifiers", 5);
            exporter.log(indent + counts[NTIA] + " inverse term associations", 5);
            exporter.log(indent + counts[NTIAQ] + " inverse term association qualifiers", 5);
        }
    }

    //----------------------------------------------------------------------------
    //  Write the initial text
    //----------------------------------------------------------------------------
    private void writePreface(String type)
    {
        // write XML type header
        writer.println(XML_HEADER);
        // The second header line is an XML comment naming the export file format.
        writer.println(XML_EXPORT_HEADER);

        // write XML type (namespace, concepts, or subset)
        writer.print(TERMINOLOGY_START);
        // Example: "namespace" gives <terminology type="namespace">, while "" gives a bare
        // <terminology>.
        if (!type.equals(""))
            writer.print(TERMINOLOGY_TYPE + type + TYPE_END);
        writer.println(">");
    }

    //----------------------------------------------------------------------------
    //  Write the terminology type and basic information
    //----------------------------------------------------------------------------
    private void writeNamespaceHeader()
    {
        // Writes the namespace element from baseid, version and authority, so it needs a namespace
        // context. The name lookup comes before the try, so a missing map entry is not caught
        // here.
        int id = baseid;
        String space = getNamespaceName(id);
        Namespace ns;
        try {
            // The namespace is fetched by id again to read its type, code, id and linked
            // namespace.
            ns = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(id);
            writer.print(NAMESPACE_DEF_START);
            NamespaceType type = ns.getNamespaceType();
            writer.print(TYPE_START + type.toString() + TYPE_END);
            writer.println(">");
            writer.println(NAME_START + encode(space) + NAME_END);
            writer.println(CODE_START + encode(ns.getCode()) + CODE_END);
            // The numeric id is turned into a string so it can go through encode like the other
            // values.
            writer.println(ID_START + encode(""+ns.getId()) + ID_END);
            writer.println(VERSION_START + encode(version.getName()) + VERSION_END);
            writer.println(AUTHORITY_START + encode(authority.getDescription()) + AUTHORITY_END);
            // Only extension namespaces get a linked_to element, naming the namespace they are
            // linked to.
            if (type.equals(NamespaceType.ONTYLOG_EXTENSION)) {
                writer.print(LINKED_START +
                    encode(getNamespaceName(ns.getLinkedNamespaceId())) + LINKED_END);
            }
            writer.println(NAMESPACE_DEF_END);
        } catch (Exception e) {
            // On failure the error is logged and the stack trace printed, and the export continues
            // with the following sections.
            exporter.log("Error accessing Namespace '" + space + "'.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write the subset type and basic information
    //----------------------------------------------------------------------------
    private void writeSubsetHeader(boolean doExpr)
    {
        // Reads subset, version and authority as set by writeXML, so it needs a subset context.
        try {
            writer.print(SUBSET_DEF_START);
            if (isSubsetView)
                writer.print(SUBSET_VIEW);
            writer.println(">");
            writer.println(NAME_START + encode(subset.getName()) + NAME_END);
            writer.println(ID_START + encode(subset.getId() + "") + ID_END);
            writer.println(DESCRIPTION_START + encode(subset.getDescription()) + DESCRIPTION_END);
            writer.println(VERSION_START + encode(version.getName()) + VERSION_END);
            writer.println(AUTHORITY_START + encode(authority.getDescription()) + AUTHORITY_END);
            // Only the subset export asks for the expression; the subset concepts export leaves it
            // out.
            if (doExpr)
                writer.println(EXPRESSION_START + CDATA_START + subset.getExpression() + CDATA_END + EXPRESSION_END);
            writer.println(SUBSET_DEF_END);
        } catch (Exception e) {
            exporter.log("Error accessing Subset '" + subset.getName() + "'.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write the conset type and name information
    //----------------------------------------------------------------------------
    private void writeConsetHeader(String name)
    {
        // Written with print, so the next output follows on the same line.
        writer.print(CONSET_START + encode(name) + CONSET_END);
    }

    //----------------------------------------------------------------------------
    //  Write the termset type and name information
    //----------------------------------------------------------------------------
    private void writeTermsetHeader(String name)
    {
        // Like the conset header, this is one element printed without a line break.
        writer.print(TERMSET_START + encode(name) + TERMSET_END);
    }

    //----------------------------------------------------------------------------
    //  Write the final text
    //----------------------------------------------------------------------------
    private void writePostface()
    {
        writer.println(TERMINOLOGY_END);
    }
    
    //----------------------------------------------------------------------------
    //  Write all namespace type information
    //----------------------------------------------------------------------------
    void writeAllNamespaceTypes(Namespace space, ContentVersion version)
    {
        // initialize all vectors
        valList = new Vector<Validator>();
        // The six type lists are replaced on each call, so types from an earlier call are never
        // written again.
        propList = new Vector<DTSPropertyType>();
        assnList = new Vector<AssociationType>();
        roleList = new Vector<DTSRoleType>();
        qualList = new Vector<QualifierType>();
        kindList = new Vector<Kind>();

        // get working version & set attribute descriptors
        versionDate = version.getReleaseDate();
        // The search date comes from TQLUtils for this namespace and version, and is set on both
        // main descriptors as their snapshot date.
        searchDate = TQLUtils.getSearchSnapshotDate(space, version);
        int id = space.getId();
        // The concept descriptor asks for the defined view and for super- and subconcepts; the
        // type loops below add the property, synonym, association and role types to it.
        casd = new ConceptAttributeSetDescriptor("ExportXML", 2147483646);
        casd.setSnapshotDate(searchDate);
        casd.setDefinedViewAttributes(true);
        casd.setSubconcepts(true);
        casd.setSuperconcepts(true);
        tasd = new TermAttributeSetDescriptor("ExportXML", 2147483646);
        tasd.setSnapshotDate(searchDate);
        // Namespace property types are added to this descriptor only during a namespace export.
        nasd = new NamespaceAttributeSetDescriptor("ExportXML", 2147483646);

        // get type information
        boolean addToASD = true;
        try {
            // get validators
            Validator[] validators = queryMgr.getNamespaceQuery().getValidators(id);
            int i;
            for (i=0; i<validators.length; i++) {
                valList.add(validators[i]);
            }

            // get kinds
            if (getNamespaceType(id).equals(NamespaceType.ONTYLOG)) {
                Kind[] kinds = queryMgr.getOntylogConceptQuery().getKinds(id);
                for (i=0; i<kinds.length; i++)
                    kindList.add(kinds[i]);
            }

            // get property types
            DTSPropertyType[] propTypes = queryMgr.getSearchQuery().getConceptPropertyTypes(id);
            for (i=0; i<propTypes.length; i++) {
                propList.add(propTypes[i]);
                if (addToASD)
                    casd.addPropertyType(propTypes[i]);
            }
            propTypes = queryMgr.getTermQuery().getTermPropertyTypes(id);
            for (i=0; i<propTypes.length; i++) {
                propList.add(propTypes[i]);
                if (addToASD)
                    tasd.addPropertyType(propTypes[i]);
            }
            // Namespace and version property types are collected only for a namespace export, so
            // other modes never write or search them.
            if (isWriteSpace) {
                propTypes = queryMgr.getNamespaceQuery().getNamespacePropertyTypes(id);
                for (i=0; i<propTypes.length; i++) {
                    propList.add(propTypes[i]);
                    nasd.addPropertyType(propTypes[i]);
                }
                propTypes = queryMgr.getNamespaceQuery().getVersionPropertyTypes(id);
                for (i=0; i<propTypes.length; i++) {
                    propList.add(propTypes[i]);
                    nasd.addPropertyType(propTypes[i]);
                }
            }

            // get association types
            AssociationType[] assnTypes = queryMgr.getAssociationQuery().getSynonymTypes(id);
            for (i=0; i<assnTypes.length; i++) {
                assnList.add(assnTypes[i]);
                if (addToASD) {
                    casd.addSynonymType(assnTypes[i]);
                    tasd.addSynonymType(assnTypes[i]);
                }
            }
            // Each concept association type is registered in both directions, so refetched
            // concepts carry outgoing and incoming associations.
            assnTypes = queryMgr.getAssociationQuery().getConceptAssociationTypes(id);
            for (i=0; i<assnTypes.length; i++) {
                assnList.add(assnTypes[i]);
                if (addToASD) {
                    casd.addConceptAssociationType(assnTypes[i]);
                    casd.addInverseConceptAssociationType(assnTypes[i]);
                }
            }
            // Term association types are likewise registered forward and inverse in tasd.
            assnTypes = queryMgr.getAssociationQuery().getTermAssociationTypes(id);
            for (i=0; i<assnTypes.length; i++) {
                assnList.add(assnTypes[i]);
                if (addToASD) {
                    tasd.addTermAssociationType(assnTypes[i]);
                    tasd.addInverseTermAssociationType(assnTypes[i]);
                }
            }

            // get role types
            if (getNamespaceType(id).equals(NamespaceType.ONTYLOG) ||
                getNamespaceType(id).equals(NamespaceType.ONTYLOG_EXTENSION)) {
                // Role types exist for both ONTYLOG and ONTYLOG_EXTENSION namespaces and are added
                // to casd.
                DTSRoleType[] roleTypes = queryMgr.getOntylogConceptQuery().getRoleTypes(id);
                for (i=0; i<roleTypes.length; i++) {
                    roleList.add(roleTypes[i]);
                    if (addToASD)
                        casd.addRoleType(roleTypes[i]);
                }
            }

            // get qualifier types
            QualifierType[] qualTypes = queryMgr.getAssociationQuery().getConceptPropertyQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
            qualTypes = queryMgr.getAssociationQuery().getTermPropertyQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
            qualTypes = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
            qualTypes = queryMgr.getAssociationQuery().getTermAssociationQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
            // Namespace and version qualifier types match the property types collected above and
            // are likewise limited to namespace exports.
            if (isWriteSpace) {
                qualTypes = queryMgr.getNamespaceQuery().getNamespacePropertyQualifierTypes(id);
                for (i=0; i<qualTypes.length; i++)
                    qualList.add(qualTypes[i]);
                qualTypes = queryMgr.getNamespaceQuery().getVersionPropertyQualifierTypes(id);
                for (i=0; i<qualTypes.length; i++)
                    qualList.add(qualTypes[i]);
            }
        } catch (Exception e) {
            // A failure stops collection at that point, but whatever the lists already hold is
            // still written by writeTypes below.
            exporter.log("Error writing Namespace Types.", 4);
        }

        // write the type information to the writer
        writeTypes();
    }

    //----------------------------------------------------------------------------
    //  Write all subset type information
    //----------------------------------------------------------------------------
    void writeAllSubsetTypes(int id, ContentVersion version)
    {
        // initialize all vectors
        valList = new Vector<Validator>();
        propList = new Vector<DTSPropertyType>();
        assnList = new Vector<AssociationType>();
        roleList = new Vector<DTSRoleType>();
        qualList = new Vector<QualifierType>();
        kindList = new Vector<Kind>();

        // get working version & set attribute descriptors
        versionDate = version.getReleaseDate();
        // Uses this class's getSearchSnapshotDate, which gives null for a working version and the
        // release date otherwise.
        searchDate = getSearchSnapshotDate(version);
        // The subset descriptor uses the release date directly and asks for all version attributes
        // and all property types.
        ssd = new SubsetDescriptor("ExportXML", 2147483646);
        ssd.setSnapshotDate(version.getReleaseDate());
        ssd.setVersionAttributeSetDescriptor(VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
        ssd.setAllPropertyTypes(true);

        // get type information
        try {
            // get property types
            DTSPropertyType[] propTypes = queryMgr.getSubsetQuery().getSubsetPropertyTypes(id);
            int i;
            for (i=0; i<propTypes.length; i++)
                propList.add(propTypes[i]);
            propTypes = queryMgr.getSubsetQuery().getSubsetVersionPropertyTypes(id);
            for (i=0; i<propTypes.length; i++)
                propList.add(propTypes[i]);

            // get qualifier types
            QualifierType[] qualTypes = queryMgr.getSubsetQuery().getSubsetPropertyQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
            qualTypes = queryMgr.getSubsetQuery().getSubsetVersionPropertyQualifierTypes(id);
            for (i=0; i<qualTypes.length; i++)
                qualList.add(qualTypes[i]);
        } catch (Exception e) {
            // As in the namespace case, collected types are still written after an error.
            exporter.log("Error writing Subset Types.", 4);
        }

        // write the type information to the writer
        writeTypes();
    }

    //----------------------------------------------------------------------------
    //  Build type hash maps for fields option
    //----------------------------------------------------------------------------
    void buildTypeMaps()
    {
        // Builds a set of the attribute objects named by the export arguments; values are null,
        // and only the keys are tested with containsKey.
        argMap = new HashMap<DTSObject,Object>();
        for (int i=0; i<args.size(); i++) {
            // Each argument must be an ExportArgument, or the cast throws.
            Expression expr = ((ExportArgument)args.get(i)).getValue();
            TQLField field = expr.getExpressionField();
            argMap.put(field.getAttribute().getObject(), null);
            // A field's modifier object, when present, is added as a key as well.
            if (field.getModifier() != null)
                argMap.put(field.getModifier().getObject(), null);
        }
    }

    //----------------------------------------------------------------------------
    //  Write recorded types
    //----------------------------------------------------------------------------
    void writeTypes()
    {
        // Writes the collected lists in a fixed order: validators, kinds, property, association,
        // role and qualifier types. An empty list produces neither its log line nor any element.
        int i;
        if (valList.size() > 0) {
            exporter.log("Writing " + valList.size() + " Validators ...", 1);
            for (i=0; i<valList.size(); i++)
                writeValidator(valList.get(i));
        }
        if (kindList.size() > 0) {
            exporter.log("Writing " + kindList.size() + " Kinds ...", 1);
            for (i=0; i<kindList.size(); i++)
                writeKind(kindList.get(i));
        }
        if (propList.size() > 0) {
            exporter.log("Writing " + propList.size() + " Property Types ...", 1);
            for (i=0; i<propList.size(); i++)
                writePropType(propList.get(i));
        }
        if (assnList.size() > 0) {
            exporter.log("Writing " + assnList.size() + " Association Types ...", 1);
            for (i=0; i<assnList.size(); i++)
                writeAssnType(assnList.get(i));
        }
        if (roleList.size() > 0) {
            exporter.log("Writing " + roleList.size() + " Role Types ...", 1);
            for (i=0; i<roleList.size(); i++)
                writeRoleType(roleList.get(i));
        }
        if (qualList.size() > 0) {
            exporter.log("Writing " + qualList.size() + " Qualifier Types ...", 1);
            for (i=0; i<qualList.size(); i++)
                writeQualType(qualList.get(i));
        }
    }

    //----------------------------------------------------------------------------
    //  Write validator information
    //----------------------------------------------------------------------------
    void writeValidator(Validator validator)
    {
        // Writes the full validator definition. Tooltip and error text appear only when they are
        // non-null and non-empty.
        String str;
        writer.println(VALIDATOR_DEF_START);
        writeBasic(validator);
        str = validator.getToolTipText();
        if (str != null && !str.equals(""))
            writer.println(TOOLTIP_START + encode(str) + TOOLTIP_END);
        str = validator.getErrorMessage();
        if (str != null && !str.equals(""))
            writer.println(ERROR_START + encode(str) + ERROR_END);
        try {
            // Every method other than REGEX writes the permitted values list, and REGEX writes the
            // pattern instead.
            if (validator.getValidatorMethod() != Validator.ValidatorMethod.REGEX) {
                // Exceptions from these accessors are ignored, so the values or regex may be
                // missing, but the closing tag is still written.
                List<String> values = validator.getPermittedValues();
                writer.println(VALUES_START);
                for (String value : values)
                    writer.println(VALUE_START + encode(value) + VALUE_END);
                writer.println(VALUES_END);
            } else {
                writer.println(REGEX_START + encode(validator.getRegex()) + REGEX_END);
            }
        } catch (Exception e) {}
        writer.println(VALIDATOR_DEF_END);
    }    

    //----------------------------------------------------------------------------
    //  Write kind information
    //----------------------------------------------------------------------------
    void writeKind(Kind kind)
    {
        writer.print(KIND_DEF_START);
        // The reference flag is written as the text "true" or "false".
        writer.print(REFERENCE_START + (kind.isReference() ? "true" : "false") + REFERENCE_END);
        writer.println(">");
        writeBasic(kind);
        writer.println(KIND_DEF_END);
    }    

    //----------------------------------------------------------------------------
    //  Write property type information
    //----------------------------------------------------------------------------
    void writePropType(DTSPropertyType type)
    {
        // Type letters are C, T, N, V, S and R for concept, term, namespace, version, subset and
        // subset version. Any other attachment leaves type="".
        writer.print(PROP_TYPE_START);
        ModifiesItemType item = type.getAttachesTo();
        String s = "";
        if (item == ModifiesItemType.CONCEPT) s = "C";
        else if (item == ModifiesItemType.TERM) s = "T";
        else if (item == ModifiesItemType.NAMESPACE) s = "N";
        else if (item == ModifiesItemType.VERSION) s = "V";
        else if (item == ModifiesItemType.SUBSET) s = "S";
        else if (item == ModifiesItemType.SUBSET_VERSION) s = "R";
        writer.print(TYPE_START + s + TYPE_END);
        // Adds a validator attribute inside the open tag when the property type has a validator;
        // the tag is closed only after this.
        writeValidator(type);
        writer.println(">");
        writeBasic(type);
        writer.println(PROP_TYPE_END);
    }    

    //----------------------------------------------------------------------------
    //  Write association type information
    //----------------------------------------------------------------------------
    void writeAssnType(AssociationType type)
    {
        writer.print(ASSN_TYPE_START);
        // CONCEPTS gives C and TERMS gives T; any other value of getItemsConnected gives S.
        String s = type.getItemsConnected().equals(ItemsConnected.CONCEPTS) ? "C" :
            type.getItemsConnected().equals(ItemsConnected.TERMS) ? "T" : "S";
        writer.print(TYPE_START + s + TYPE_END);
        // ARBITRARY gives A and HISTORY gives H; any other purpose gives M.
        s = type.getPurpose().equals(Purpose.ARBITRARY) ? "A" :
            type.getPurpose().equals(Purpose.HISTORY) ? "H" : "M";
        writer.println(PURPOSE_START + s + PURPOSE_END + ">");
        writeBasic(type);
        // The inverse name is written for every association type, and null becomes an empty
        // element through encode.
        writer.println(INVERSE_START + encode(type.getInverseName()) + INVERSE_END);
        writer.println(ASSN_TYPE_END);
    }

    //----------------------------------------------------------------------------
    //  Write role type information
    //----------------------------------------------------------------------------
    void writeRoleType(DTSRoleType type)
    {
        writer.print(ROLE_TYPE_START);
        // Domain and range are written as the names of the role type's domain and range kinds.
        writer.print(DOMAIN_START + encode(type.getDomainKind().getName()) + DOMAIN_END);
        writer.println(RANGE_START + encode(type.getRangeKind().getName()) + RANGE_END + ">");
        writeBasic(type);
        writer.println(ROLE_TYPE_END);
    }

    //----------------------------------------------------------------------------
    //  Write qualifier type information
    //----------------------------------------------------------------------------
    void writeQualType(QualifierType type)
    {
        writer.print(QUAL_TYPE_START);
        QualifiesItemType item = type.getQualifies();
        String s = "";
        // Two-letter codes pair the qualified item (C, T, N, V, S, R) with P for property or A for
        // association. Example: a term association qualifier gives type="TA", and an unmatched
        // value gives "".
        if (item == QualifiesItemType.CONCEPT_PROPERTY) s = "CP";
        else if (item == QualifiesItemType.TERM_PROPERTY) s = "TP";
        else if (item == QualifiesItemType.NAMESPACE_PROPERTY) s = "NP";
        else if (item == QualifiesItemType.VERSION_PROPERTY) s = "VP";
        else if (item == QualifiesItemType.SUBSET_PROPERTY) s = "SP";
        else if (item == QualifiesItemType.SUBSET_VERSION_PROPERTY) s = "RP";
        else if (item == QualifiesItemType.CONCEPT_ASSOCIATION) s = "CA";
        else if (item == QualifiesItemType.TERM_ASSOCIATION) s = "TA";
        writer.print(TYPE_START + s + TYPE_END);
        writeValidator(type);
        writer.println(">");
        writeBasic(type);
        writer.println(QUAL_TYPE_END);
    }    

    //----------------------------------------------------------------------------
    //  Write validator information
    //----------------------------------------------------------------------------
    void writeValidator(ValidatedItem item)
    {
        // Writes only the validator attribute for an item. When no validator is found nothing is
        // written, and the tag stays valid.
        Validator validator = queryMgr.getNamespaceQuery().getValidatorForItem(item);
        if (validator != null)
            writer.print(VALIDATOR_START + encode(validator.getName()) + VALIDATOR_END);
    }    

    //----------------------------------------------------------------------------
    //  Write basic attribute information
    //----------------------------------------------------------------------------
    void writeBasic(DTSObjectRef obj)
    {
        // Property and qualifier types name their owning content, which may be a subset, version
        // or authority. Every other object is named by the namespace its content id points to.
        if (obj instanceof DTSPropertyType)
            writeContentAndName((DTSPropertyType)obj);
        else if (obj instanceof QualifierType)
            writeContentAndName((QualifierType)obj);
        else
            writeSpaceAndName(obj);
        // Only DTSObject instances have a code, and an empty or null code is left out.
        if (obj instanceof DTSObject) {
            String code = ((DTSObject)obj).getCode();
            if (code != null && !code.equals(""))
                writer.print(CODE_START + encode(code) + CODE_END);
        }
        // The id is always written, on the same line as any code element because the code is
        // printed without a newline.
        writer.println(ID_START + encode(obj.getId() + "") + ID_END);
    }

    //----------------------------------------------------------------------------
    //  Write all Concepts in the Namespace
    //----------------------------------------------------------------------------
    void writeAllConcepts(int id, ConceptAttributeSetDescriptor casd)
    {
        // find all concepts
        ConceptAttributeSetDescriptor searchCasd = new ConceptAttributeSetDescriptor("concepts");
        // The search descriptor carries only the snapshot date, so the search returns concepts
        // with few attributes; writeConcept then refetches each one with the full casd.
        searchCasd.setSnapshotDate(casd.getSnapshotDate());
        DTSSearchOptions opts = new DTSSearchOptions(2147483646, id, searchCasd);
        opts.setStatus(status);
        DTSConcept[] cons;
        try {
            exporter.log("Fetching all Concepts ...", 1);
            // The name pattern "*" is used to fetch every concept in the namespace with the given
            // status, up to the limit set in the options.
            cons = queryMgr.getSearchQuery().findConceptsWithNameMatching("*", opts);

            // write concepts
            writeConcepts(cons, casd);
        } catch (Exception e) {
            // A failed search or write logs one error, and no further concepts are written for the
            // namespace.
            exporter.log("Error writing Concepts.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write the given Concepts
    //----------------------------------------------------------------------------
    void writeConcepts(DTSConcept[] cons, ConceptAttributeSetDescriptor casd)
    {
        // write concepts
        exporter.log("Writing " + cons.length + " Concepts ...", 1);
        // Each concept is written in array order with the same descriptor.
        for (int i=0; i<cons.length; i++)
            writeConcept(cons[i], casd);
    }

    //----------------------------------------------------------------------------
    //  Write all Terms in the Namespace
    //----------------------------------------------------------------------------
    void writeAllTerms(int id, TermAttributeSetDescriptor tasd)
    {
        // find all terms
        TermAttributeSetDescriptor searchTasd = new TermAttributeSetDescriptor("terms");
        // As for concepts, the search descriptor only sets the date, and writeTerm refetches with
        // the full tasd.
        searchTasd.setSnapshotDate(tasd.getSnapshotDate());
        TermSearchOptions opts = new TermSearchOptions(2147483646, id, searchTasd);
        opts.setStatus(status);
        Term[] terms;
        try {
            exporter.log("Fetching all Terms ...", 1);
            terms = queryMgr.getTermSearchQuery().findTermsWithNameMatching("*", opts);

            // write terms
            writeTerms(terms, tasd);
        } catch (Exception e) {
            // A failure ends the term pass after logging, and the concept pass still runs
            // afterward.
            exporter.log("Error writing Terms.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write the given Terms
    //----------------------------------------------------------------------------
    void writeTerms(Term[] terms, TermAttributeSetDescriptor tasd)
    {
        // write terms
        exporter.log("Writing " + terms.length + " Terms ...", 1);
        // Terms are written in the order the array holds them.
        for (int i=0; i<terms.length; i++)
            writeTerm(terms[i], tasd);
    }

    //----------------------------------------------------------------------------
    //  Write Concept to xml
    //----------------------------------------------------------------------------
    private void writeConcept(DTSConcept con, ConceptAttributeSetDescriptor casd)
    {
        // write concept tag header
        if (roots.contains(con)) {
            // Roots are matched with List.contains, so the root attribute appears only in a
            // namespace context, where getRoots filled the list.
            counts[NCRT]++;
            writer.println(ROOT_CONCEPT_START);
        } else writer.println(CONCEPT_START);
        // Basic fields come from the concept as passed in, before it is refetched.
        writeBasic(con);
        writer.println(STATUS_START + encode(con.getStatus() + "") + STATUS_END);
        // While this flag is true, every fetched attribute passes the filters below, and the ||
        // short-circuits before argMap is read.
        boolean isWriteAttrs = true;
        counts[NC]++;
        try {
            // get namespace type
            NamespaceType nsType = getNamespaceType(con.getNamespaceId());

            // refetch the concept with full attributes,
            // using the search date in place of the version date
            casd.setSnapshotDate((con.getSnapshotDate() == versionDate) ? searchDate : con.getSnapshotDate());
            // casd's snapshot date is set just above to searchDate when the concept's date is the
            // same object as versionDate, and to the concept's own date otherwise. Everything
            // below comes from the refetched copy, and a failed refetch goes to the catch after
            // only the basic fields.
            con = refreshConcept(con, casd);

            // Hierarchy is written only in a concepts export of ONTYLOG or ONTYLOG_EXTENSION
            // concepts, and the casts to OntylogConcept rely on that.
            if (isWriteConcepts && (nsType.equals(NamespaceType.ONTYLOG) ||
                nsType.equals(NamespaceType.ONTYLOG_EXTENSION))) {
                // superconcepts
                Object[] parents;
                Object[] children;
                // In a subset view, parents and children come from navigation inside subset subid.
                // They are resolved against the linked namespace when the concept's namespace has
                // one.
                if (isSubsetView) {

                    // set new attribute descriptor
                    ConceptAttributeSetDescriptor navCasd = new ConceptAttributeSetDescriptor("nav");
                    navCasd.setSnapshotDate(casd.getSnapshotDate());

                    // get NavQuery
                    NavQuery nav = queryMgr.getNavQuery();

                    // get base namespace - use the linked namespace if there is one
                    Namespace base = getNamespace(con.getNamespaceId());
                    // A linked id of zero or more replaces the base. Example: an extension linked
                    // to namespace 5 navigates with namespace 5.
                    if (base.getLinkedNamespaceId() >= 0)
                        base = getNamespace(base.getLinkedNamespaceId());

                    // get subset parents and children
                    parents = nav.getSubsetNavParentContext((OntylogConcept)con,
                                      subid, base, navCasd).getParents();
                    children = nav.getSubsetNavChildContext((OntylogConcept)con,
                                      subid, base, navCasd).getChildren();

                } else {
                    // Without a subset view, the super- and subconcepts are those fetched through
                    // casd, which was set up to request them.
                    parents = ((OntylogConcept)con).getFetchedSuperconcepts();

                    // subconcepts
                    children = ((OntylogConcept)con).getFetchedSubconcepts();
                }
                int i;
                // Parents are written before children, each as a namespace and name reference.
                for (i=0; i<parents.length; i++)
                    writeSuperconcept((OntylogConcept)parents[i]);
                for (i=0; i<children.length; i++)
                    writeSubconcept((OntylogConcept)children[i]);
            }

            // synonyms
            Synonym[] syns = con.getFetchedSynonyms();
            // Synonyms are written as forward links, so writeSynonym omits the concept when it is
            // in the base namespace and always writes the term.
            for (int i=0; i<syns.length; i++)
                if (isWriteAttrs || argMap.containsKey(syns[i].getAssociationType())) {
                    counts[NCS]++;
                    writeSynonym(syns[i], false);
                }

            // properties
            DTSProperty[] props = con.getFetchedProperties();
            // A null owner keeps writeProperty from adding from_ tags, since the property sits
            // inside its concept.
            for (int i=0; i<props.length; i++)
                if (isWriteAttrs || argMap.containsKey(props[i].getPropertyType())) {
                    counts[NCP]++;
                    writeProperty(props[i], null, NCPQ);
                }

            // associations
            ConceptAssociation[] assns = con.getFetchedConceptAssociations();
            // Outgoing associations are counted and written with inverse false, so in
            // non-namespace modes only the target end is written.
            for (int i=0; i<assns.length; i++)
                if (isWriteAttrs || argMap.containsKey(assns[i].getAssociationType())) {
                    counts[NCA]++;
                    writeAssociation(assns[i], false, NCAQ);
                }

            // inverse associations
            assns = con.getFetchedInverseConceptAssociations();
            // Incoming associations use inverse true. writeAssociation then writes only the source
            // end, and for a namespace export only when that source is outside the base namespace.
            for (int i=0; i<assns.length; i++)
                if (isWriteAttrs || argMap.containsKey(assns[i].getAssociationType())) {
                    counts[NCIA]++;
                    writeAssociation(assns[i], true, NCIAQ);
                }

            // roles
            if (isWriteConcepts && (nsType.equals(NamespaceType.ONTYLOG) ||
                nsType.equals(NamespaceType.ONTYLOG_EXTENSION))) {
                // Roles are written only for Ontylog concepts in a concepts export, and writeRole
                // does the counting.
                DTSRole[] roles = ((OntylogConcept)con).getFetchedRoles();
                for (int i=0; i<roles.length; i++)
                    if (isWriteAttrs || argMap.containsKey(roles[i].getRoleType()))
                        writeRole(roles[i], null, false);
            }

            // kind
            if (isWriteSpace && (nsType.equals(NamespaceType.ONTYLOG) ||
                nsType.equals(NamespaceType.ONTYLOG_EXTENSION))) {
                // Kind, primitive flag and definition are written only in a namespace export. A
                // missing kind is written as Kind.NO_KIND.
                writer.print(KIND_START);
                Kind kind = ((OntylogConcept)con).getFetchedKind();
                if (kind == null)
                    kind = Kind.NO_KIND;
                writer.print(kind.getName());
                writer.println(KIND_END);

                // primitive
                if (((OntylogConcept)con).getFetchedPrimitive())
                    writer.println(PRIMITIVE);
                else
                    writer.println(DEFINED);

                // defining concepts
                OntylogConcept[] cons = ((OntylogConcept)con).getFetchedDefiningConcepts();
                // Defining concepts and defining roles come from the refetched concept.
                for (int i=0; i<cons.length; i++)
                    writeDefConcept(cons[i]);

                // defining roles
                DTSRole[] roles = ((OntylogConcept)con).getFetchedDefiningRoles();
                for (int i=0; i<roles.length; i++)
                    writeRole(roles[i], null, true);
            }
        } catch (Exception e) {
            // The log names whichever concept object is current, the refetched one if the refetch
            // succeeded.
            exporter.log("Error fetching Concept '" + con.getName() + "'.", 4);
            e.printStackTrace();
        }

        // add concept tag
        writer.println(CONCEPT_END);
    }

    //----------------------------------------------------------------------------
    //  Write Term to xml
    //----------------------------------------------------------------------------
    void writeTerm(Term term, TermAttributeSetDescriptor tasd)
    {
        // write term tag header
        writer.println(TERM_START);
        // Like writeConcept, the basic fields and status come from the term as passed in, and the
        // attributes from the refetched term.
        writeBasic(term);
        writer.println(STATUS_START + encode(term.getStatus() + "") + STATUS_END);
        boolean isWriteAttrs = true;
        counts[NT]++;
        try {
            // refetch the term with full attributes,
            // using the search date in place of the version date
            tasd.setSnapshotDate((term.getSnapshotDate() == versionDate) ? searchDate : term.getSnapshotDate());
            // Same snapshot rule as for concepts: searchDate replaces the date only when the
            // term's date is the versionDate object itself.
            term = refreshTerm(term, tasd);

            // properties
            DTSProperty[] props = term.getFetchedProperties();
            int i;
            // Term properties have no owner argument, so they are written without from_ tags.
            for (i=0; i<props.length; i++)
                if (isWriteAttrs || argMap.containsKey(props[i].getPropertyType())) {
                    counts[NTP]++;
                    writeProperty(props[i], null, NTPQ);
                }

            // synonyms (inverse)
            Synonym[] syns = term.getFetchedSynonyms();
            // Only synonyms whose concept is outside the base namespace are written here, with
            // inverse true. Example: in namespace 7 a synonym from a concept in 7 is skipped,
            // while one from namespace 9 is written. With baseid -1 all pass.
            for (i=0; i<syns.length; i++)
                if ((isWriteAttrs || argMap.containsKey(syns[i].getAssociationType())) &&
                    syns[i].getConcept().getNamespaceId() != baseid) {
                    counts[NTIS]++;
                    writeSynonym(syns[i], true);
                }

            // associations
            TermAssociation[] assns = term.getFetchedTermAssociations();
            // Outgoing term associations are written with inverse false.
            for (i=0; i<assns.length; i++)
                if (isWriteAttrs || argMap.containsKey(assns[i].getAssociationType())) {
                    counts[NTA]++;
                    writeAssociation(assns[i], false, NTAQ);
                }

            // inverse associations
            assns = term.getFetchedInverseTermAssociations();
            // Incoming term associations are counted here before writeAssociation applies its
            // local-source test.
            for (i=0; i<assns.length; i++)
                if (isWriteAttrs || argMap.containsKey(assns[i].getAssociationType())) {
                    counts[NTIA]++;
                    writeAssociation(assns[i], true, NTIAQ);
                }
        } catch (Exception e) {
            // The stack trace is printed before the log line. The term element is still closed
            // below, so the XML stays balanced.
            e.printStackTrace();
            exporter.log("Error fetching Term '" + term.getName() + "'.", 4);
        }

        // term tag end
        writer.println(TERM_END);
    }

    //----------------------------------------------------------------------------
    //  Write all content and properties which are for another Namespace
    //----------------------------------------------------------------------------
    private void writeContentAndNonLocalProperties(ContentVersion version)
    {
        // Walks propList as filled by the last type pass, so it must follow writeAllNamespaceTypes
        // or writeAllSubsetTypes.
        exporter.log("Writing Content and Non-Local Properties ...", 1);
        for (int i=0; i<propList.size(); i++)
            writeContentAndNonLocalProperties(propList.get(i), version);
    }

    //----------------------------------------------------------------------------
    //  Write all content and properties which are for another Namespace
    //----------------------------------------------------------------------------
    private void writeContentAndNonLocalProperties(DTSPropertyType ptype, ContentVersion version)
    {
        // skip big properties
        if (ptype.getValueSize().equals(PropertyValueSize.BIG)) {
            // Big-valued property types are skipped with a log message, and no items are searched
            // for them.
            exporter.log("Cannot fetch Concepts for Big Property '" + ptype.getName() + "'.", 1);
            return;
        }
        try {
            // concept properties
            if (ptype.getAttachesTo().equals(ModifiesItemType.CONCEPT)) {
                // The concept search uses the item status, the search date and content id -1. The
                // results are then narrowed to concepts outside the base namespace.
                DTSSearchOptions sopts = new DTSSearchOptions();
                sopts.setStatus(status);
                sopts.setLimit(2147483646);
                ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor(ptype.getName(), 2147483646);
                casd.setSnapshotDate(searchDate);
                sopts.setAttributeSetDescriptor(casd);
                sopts.setContentId(-1);
                DTSConcept[] cons = queryMgr.getSearchQuery().findConceptsWithPropertyMatching(ptype, "*", sopts);
                // ptype is added to casd after the search and before the refetch, so the refetched
                // concepts carry the values of this property type, which are written below.
                casd.addPropertyType(ptype);
                for (int i=0; i<cons.length; i++) {
                    if (cons[i].getNamespaceId() != baseid) {
                        cons[i] = refreshConcept(cons[i], casd);
                        DTSProperty[] props = cons[i].getFetchedProperties();
                        for (int j=0; j<props.length; j++) {
                            counts[NCP]++;
                            // Passing the concept as owner makes writeProperty name its namespace
                            // and name in from_ tags.
                            writeProperty(props[j], cons[i], NCPQ);
                        }
                    }
                }

            // term properties
            } else if (ptype.getAttachesTo().equals(ModifiesItemType.TERM)) {
                // Terms follow the same pattern as concepts, using namespace id -1 and the baseid
                // filter.
                TermSearchOptions topts = new TermSearchOptions();
                topts.setStatus(status);
                topts.setLimit(2147483646);
                TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor(ptype.getName(), 2147483646);
                tasd.setSnapshotDate(searchDate);
                topts.setAttributeSetDescriptor(tasd);
                topts.setNamespaceId(-1);
                Term[] terms = queryMgr.getTermSearchQuery().findTermsWithPropertyMatching(ptype, "*", topts);
                tasd.addPropertyType(ptype);
                for (int i=0; i<terms.length; i++) {
                    if (terms[i].getNamespaceId() != baseid) {
                        terms[i] = refreshTerm(terms[i], tasd);
                        DTSProperty[] props = terms[i].getFetchedProperties();
                        for (int j=0; j<props.length; j++) {
                            counts[NTP]++;
                            writeProperty(props[j], terms[i], NTPQ);
                        }
                    }
                }

            // namespace properties
            } else if (ptype.getAttachesTo().equals(ModifiesItemType.NAMESPACE)) {
                // Namespace properties are written for every namespace found, with no status
                // filter. The owner is null for the base namespace, so only other namespaces get a
                // from_namespace tag.
                NamespaceSearchOptions nopts = new NamespaceSearchOptions();
                nopts.setLimit(2147483646);
                nopts.setSnapshotDate(searchDate);
                NamespaceAttributeSetDescriptor nasd = new NamespaceAttributeSetDescriptor(ptype.getName(), 2147483646);
                nasd.addPropertyType(ptype);
                nopts.setAttributeSetDescriptor(nasd);
                Namespace[] spaces = queryMgr.getNamespaceQuery().findNamespacesWithPropertyMatching(ptype, "*", nopts);
                for (Namespace spc : spaces) {
                    DTSProperty[] props = spc.getFetchedProperties();
                    for (int j=0; j<props.length; j++) {
                        // Properties of a different type than ptype are logged with their content
                        // id and not written.
                        if (props[j].getPropertyType().equals(ptype)) {
                            counts[NNP]++;
                            writeProperty(props[j], (spc.getId() == baseid) ? null : spc, NNPQ);
                        } else {
                            exporter.log("Incorrect Property Namespace " + props[j].getPropertyType().getContentId() + " returned for '" + ptype.getName() + "'.", 5);
                        }
                    }
                }

            // version properties
            } else if (ptype.getAttachesTo().equals(ModifiesItemType.VERSION)) {
                // Version properties are fetched for versions across namespaces, and each is
                // checked against ptype before writing.
                VersionSearchOptions vopts = new VersionSearchOptions();
                vopts.setLimit(2147483646);
                vopts.setSnapshotDate(searchDate);
                VersionAttributeSetDescriptor vasd = new VersionAttributeSetDescriptor(ptype.getName(), 2147483646);
                vasd.addPropertyType(ptype);
                vopts.setAttributeSetDescriptor(vasd);
                ContentVersion[] versions = queryMgr.getNamespaceQuery().findVersionsWithPropertyMatching(ptype, "*", vopts);
                for (ContentVersion ver : versions) {
                    DTSProperty[] props = ver.getFetchedProperties();
                    for (int j=0; j<props.length; j++) {
                        if (props[j].getPropertyType().equals(ptype)) {
                            // Example with base 7 exporting version V2: a property on V2 is
                            // written without from_ tags, one on V1 of 7 is skipped, and one on a
                            // version of namespace 9 gets from_namespace and from_version.
                            if (ver.getContentId() != baseid || ver.equals(version)) {
                                counts[NNVP]++;
                                writeProperty(props[j], ver.equals(version) ? null : ver, NNVPQ);
                            }
                        } else {
                            exporter.log("Incorrect Version Property Namespace " + props[j].getPropertyType().getContentId() + " returned for '" + ptype.getName() + "'.", 5);
                        }
                    }
                }

            // subset properties
            } else if (ptype.getAttachesTo().equals(ModifiesItemType.SUBSET)) {
                // Subset properties follow the namespace pattern, with the exported subset subid
                // getting no from_subset tag.
                SubsetSearchOptions sopts = new SubsetSearchOptions();
                sopts.setLimit(2147483646);
                sopts.setSnapshotDate(searchDate);
                SubsetDescriptor sd = new SubsetDescriptor(ptype.getName(), 2147483646);
                sd.addPropertyType(ptype);
                sopts.setDescriptor(sd);
                Subset[] subsets = queryMgr.getSubsetQuery().findSubsetsWithPropertyMatching(ptype, "*", sopts);
                for (Subset ss : subsets) {
                    DTSProperty[] props = ss.getFetchedProperties();
                    for (int j=0; j<props.length; j++) {
                        if (props[j].getPropertyType().equals(ptype)) {
                            counts[NSP]++;
                            // In a namespace export subid is -1, so every subset is written as a
                            // foreign owner.
                            writeProperty(props[j], (ss.getId() == subid) ? null : ss, NSPQ);
                        } else {
                            exporter.log("Incorrect Property Subset " + props[j].getPropertyType().getContentId() + " returned for '" + ptype.getName() + "'.", 5);
                        }
                    }
                }

            // subset version properties
            } else if (ptype.getAttachesTo().equals(ModifiesItemType.SUBSET_VERSION)) {
                // Subset version properties follow the version rule, compared against subid
                // instead of baseid.
                VersionSearchOptions vopts = new VersionSearchOptions();
                vopts.setLimit(2147483646);
                vopts.setSnapshotDate(searchDate);
                VersionAttributeSetDescriptor vasd = new VersionAttributeSetDescriptor(ptype.getName(), 2147483646);
                vasd.addPropertyType(ptype);
                vopts.setAttributeSetDescriptor(vasd);
                ContentVersion[] versions = queryMgr.getSubsetQuery().findVersionsWithPropertyMatching(ptype, "*", vopts);
                for (ContentVersion ver : versions) {
                    DTSProperty[] props = ver.getFetchedProperties();
                    for (int j=0; j<props.length; j++) {
                        if (props[j].getPropertyType().equals(ptype)) {
                            // Other versions of the exported subset are skipped, and the exported
                            // version is written without from_ tags.
                            if (ver.getContentId() != subid || ver.equals(version)) {
                                counts[NSVP]++;
                                writeProperty(props[j], ver.equals(version) ? null : ver, NSVPQ);
                            }
                        } else {
                            exporter.log("Incorrect Version Property Subset " + props[j].getPropertyType().getContentId() + " returned for '" + ptype.getName() + "'.", 5);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure for one property type is logged, and the loop continues with the next
            // type.
            exporter.log("Error writing Property Type '" + ptype.getName() + "'.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write all associations and synonyms which are for another Namespace
    //----------------------------------------------------------------------------
    private void writeNonLocalAssociations(ContentVersion version)
    {
        // Walks assnList, so it depends on the namespace type pass having filled it.
        exporter.log("Writing Non-Local Concept/Term Associations ...", 1);
        // Each association type of the base namespace is searched across all namespaces for links
        // whose ends both lie outside it.
        for (int i=0; i<assnList.size(); i++)
            writeNonLocalAssociations(assnList.get(i), version);
    }

    //----------------------------------------------------------------------------
    //  Write all associations and synonyms which are for another Namespace
    //----------------------------------------------------------------------------
    private void writeNonLocalAssociations(AssociationType atype, ContentVersion version)
    {
        try {
          // term associations
          if (atype.getItemsConnected().equals(ItemsConnected.TERMS)) {
              // Term association types search terms in every namespace for this type, then keep
              // terms outside the base namespace.
              TermSearchOptions topts = new TermSearchOptions();
              topts.setStatus(status);
              topts.setLimit(2147483646);
              TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor(atype.getName(), 2147483646);
              tasd.setSnapshotDate(searchDate);
              topts.setAttributeSetDescriptor(tasd);
              topts.setNamespaceId(-1);
              // The type is added to tasd after the search, so the refetch brings back this type's
              // associations.
              Term[] terms = queryMgr.getTermSearchQuery().findTermsWithTermAssociationMatching(atype, "*", topts);
              tasd.addTermAssociationType(atype);
              for (int i=0; i<terms.length; i++)
                  if (terms[i].getNamespaceId() != baseid) {
                      terms[i] = refreshTerm(terms[i], tasd);
                      Association[] assns = terms[i].getFetchedTermAssociations();
                      for (int j=0; j<assns.length; j++)
                          if (((TermAssociation)assns[j]).getToTerm().getNamespaceId() != baseid) {
                              counts[NTA]++;
                              writeAssociation((QualifiedAssociation)assns[j], false, NTAQ);
                          }
                  }
          } else {
              // Concept associations and synonyms share these options and this descriptor, and the
              // descriptor is given the type only after the search.
              DTSSearchOptions sopts = new DTSSearchOptions();
              sopts.setStatus(status);
              sopts.setLimit(2147483646);
              ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor(atype.getName(), 2147483646);
              casd.setSnapshotDate(searchDate);

              // concept associations
              if (atype.getItemsConnected().equals(ItemsConnected.CONCEPTS)) {
                  // Concept associations are kept only when both the source and the target concept
                  // are outside the base namespace.
                  sopts.setAttributeSetDescriptor(casd);
                  sopts.setContentId(-1);
                  DTSConcept[] cons = queryMgr.getSearchQuery().findConceptsWithConceptAssociationMatching(atype, "*", sopts);
                  casd.addConceptAssociationType(atype);
                  for (int i=0; i<cons.length; i++)
                      if (cons[i].getNamespaceId() != baseid) {
                          cons[i] = refreshConcept(cons[i], casd);
                          Association[] assns = cons[i].getFetchedConceptAssociations();
                          for (int j=0; j<assns.length; j++)
                              if (((ConceptAssociation)assns[j]).getToConcept().getNamespaceId() != baseid) {
                                  counts[NCA]++;
                                  writeAssociation((QualifiedAssociation)assns[j], false, NCAQ);
                              }
                      }
              } else {

                  // concept synonyms
                  sopts.setAttributeSetDescriptor(casd);
                  // Any type connecting neither only concepts nor only terms is treated as a
                  // synonym type and searched through concept synonyms.
                  sopts.setContentId(-1);
                  DTSConcept[] cons = queryMgr.getSearchQuery().findConceptsWithSynonymMatching(atype, "*", sopts);
                  casd.addSynonymType(atype);
                  for (int i=0; i<cons.length; i++)
                      if (cons[i].getNamespaceId() != baseid) {
                          cons[i] = refreshConcept(cons[i], casd);
                          Association[] assns = cons[i].getFetchedSynonyms();
                          for (int j=0; j<assns.length; j++)
                              if (((Synonym)assns[j]).getTerm().getNamespaceId() != baseid) {
                                  counts[NCS]++;
                                  writeSynonym((Synonym)assns[j], false);
                              }
                      }
              }
          }
        } catch (Exception e) {
            exporter.log("Error writing Association Type '" + atype.getName() + "'.", 4);
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    //  Write Synonym information to xml
    //----------------------------------------------------------------------------
    private void writeSynonym(Synonym syn, boolean inverse)
    {
        // Example in base 7, forward synonym: a concept in 7 and a term in 9 write the term only,
        // since the element sits inside its concept. An inverse synonym always writes the concept.
        // Field exports write both ends.
        Term term = null;
        DTSConcept con = null;

        // write the concept if inverse or not local
        if (inverse || isWriteFields ||
            baseid != syn.getConcept().getNamespaceId())
            con = syn.getConcept();

        // write the term if not inverse or not local
        if (!inverse || isWriteFields ||
            baseid != syn.getTerm().getNamespaceId())
            term = syn.getTerm();

        // write synonym
        writer.println(SYN_START);
        // The association type comes first, then the from end (the concept) and the to end (the
        // term), each only if set above.
        writeAssn(syn, con, term);
        // The preferred flag is written only when true.
        if (syn.isPreferred())
            writer.println(PREFERRED);
        writer.println(SYN_END);
    }

    //----------------------------------------------------------------------------
    //  Write Property information to xml
    //----------------------------------------------------------------------------
    private void writeProperty(DTSProperty prop, PropertiedItem obj, int qidx)
    {
        // Writes the owning content and name of the property type, then the encoded value.
        writer.println(PROP_START);
        writeContentAndName(prop.getPropertyType());
        writer.println(PROP_VALUE_START + encode(prop.getValue()) + PROP_VALUE_END);
        // An owner is passed only by the non-local content pass, which names the foreign item that
        // holds the property.
        if (obj != null) {
            switch (prop.getPropertyType().getAttachesTo()) {
            // Concepts and terms share the namespace and name tags, and only terms add a
            // from_code, which is not run through encode.
            case CONCEPT:
            case TERM:
                writer.print(FROM_SPACE_START + encode(getNamespaceName(
                    ((PropertiedObject)obj).getNamespaceId())) + FROM_SPACE_END);
                writer.println(FROM_NAME_START + encode(
                    ((PropertiedObject)obj).getName()) + FROM_NAME_END);
                if (obj instanceof Term)
                    writer.println(FROM_CODE_START + ((Term)obj).getCode() + FROM_CODE_END);
                break;
            // A version owner is named by its namespace, found from the content id, and by its
            // version name.
            case VERSION:
                writer.println(FROM_SPACE_START + encode(getNamespaceName(
                    ((ContentVersion)obj).getContentId())) + FROM_SPACE_END);
                writer.println(FROM_VERSION_START + encode(((ContentVersion)obj).getName()) + FROM_VERSION_END);
                break;
            case NAMESPACE:
                writer.println(FROM_SPACE_START + encode(((Namespace)obj).getName()) + FROM_SPACE_END);
                break;
            case SUBSET:
                writer.println(FROM_SUBSET_START + encode(((Subset)obj).getName()) + FROM_SUBSET_END);
                break;
            // A subset version owner is named through the subset-name cache, followed by its
            // version name.
            case SUBSET_VERSION:
                writer.print(FROM_SUBSET_START + encode(
                    getSubsetName(((ContentVersion)obj).getContentId())) + FROM_SUBSET_END);
                writer.println(FROM_VERSION_START + encode(
                    ((ContentVersion)obj).getName()) + FROM_VERSION_END);
                break;
            default:
                break;
            }
        }
        // Each qualifier is counted under the qidx the caller passed, such as NCPQ for concept
        // properties.
        DTSQualifier[] quals = prop.getFetchedQualifiers();
        for (int i=0; i<quals.length; i++)
            writeQualifier(quals[i], qidx);
        writer.println(PROP_END);
    }

    //----------------------------------------------------------------------------
    //  Write Association information to xml
    //----------------------------------------------------------------------------
    private void writeAssociation(QualifiedAssociation assn, boolean inverse, int qidx)
    {
        // In a namespace export both ends are written. Otherwise a forward link writes only its
        // target and an inverse link only its source, because the element sits inside the other
        // end. Example: in base 7, an inverse link whose source concept is in 7 is not written.
        DTSObject from = null;
        DTSObject to = null;
        if (assn instanceof ConceptAssociation) {

            // write from concept if writing namespace or inverse
            if (isWriteSpace || inverse)
                from = ((ConceptAssociation)assn).getFromConcept();

            // write to concept if writing namespace or not inverse
            if (isWriteSpace || !inverse)
                to = ((ConceptAssociation)assn).getToConcept();
        } else {

            // write from term if writing namespace or inverse
            if (isWriteSpace || inverse)
                from = ((TermAssociation)assn).getFromTerm();

            // write to term if writing namespace or not inverse
            if (isWriteSpace || !inverse)
                to = ((TermAssociation)assn).getToTerm();
        }

        // if inverse then only write if not local concept
        if (!inverse || isWriteFields ||
            baseid != from.getNamespaceId()) {

            // write association
            writer.println(ASSN_START);
            // from and to may each be null, and writeAssn writes only the ends that are set.
            writeAssn(assn, from, to);
            DTSQualifier[] quals = assn.getFetchedQualifiers();
            for (int i=0; i<quals.length; i++)
                writeQualifier(quals[i], qidx);
            writer.println(ASSN_END);
        }
    }

    //----------------------------------------------------------------------------
    //  Write Association information to xml
    //----------------------------------------------------------------------------
    private void writeAssn(Association assn, DTSObject from, DTSObject to)
    {
        // The association type is named by its namespace and name before either end.
        writeSpaceAndName(assn.getAssociationType());
        if (from != null) {
            // from_namespace is printed without a newline, so from_name follows on the same line.
            writer.print(FROM_SPACE_START + encode(getNamespaceName(
                from.getNamespaceId())) + FROM_SPACE_END);
            writer.println(FROM_NAME_START + encode(from.getName()) + FROM_NAME_END);
            // Term ends also carry their code, which is not run through encode.
            if (from instanceof Term)
                writer.println(FROM_CODE_START + ((Term)from).getCode() + FROM_CODE_END);
        }
        if (to != null) {
            writer.print(TO_SPACE_START + encode(getNamespaceName(
                to.getNamespaceId())) + TO_SPACE_END);
            writer.println(TO_NAME_START + encode(to.getName()) + TO_NAME_END);
            if (to instanceof Term)
                writer.println(TO_CODE_START + ((Term)to).getCode() + TO_CODE_END);
        }
    }

    //----------------------------------------------------------------------------
    //  Write Role information to xml
    //----------------------------------------------------------------------------
    private void writeRole(DTSRole role, OntylogConcept con, boolean defining)
    {
        // when writing a subset, skip local target concepts outside the subset
        counts[defining ? NCDR : NCR]++;
        // The counter is raised above, before this skip, so the skip does not lower NCR or NCDR.
        DTSObject to = role.getValueConcept();
        // In a subset export, a value concept in the base namespace that is not a member of the
        // subset is not written.
        if (isWriteSubset && to != null &&
            baseid == to.getNamespaceId() &&
            !isSubsetMember((DTSConcept)to, subset))
            return;

        // write role tag
        writer.println(defining ? DEF_ROLE_START : ROLE_START);
        writeSpaceAndName(role.getRoleType());
        // When a source concept is given, its namespace and name are written before the target.
        if (con != null) {
            writer.print(FROM_SPACE_START + encode(getNamespaceName(
                con.getNamespaceId())) + FROM_SPACE_END);
            writer.print(FROM_NAME_START + encode(con.getName()) + FROM_NAME_END);
        }
        // The target end is written unconditionally, so the value concept must not be null at this
        // point.
        writer.print(TO_SPACE_START + encode(getNamespaceName(
            to.getNamespaceId())) + TO_SPACE_END);
        writer.println(TO_NAME_START + encode(to.getName()) + TO_NAME_END);
        // The modifier is written through its string form without encode.
        RoleModifier mod = role.getRoleModifier();
        writer.println(MODIFIER_START + mod + MODIFIER_END);
        // Group 0 is left out. Example: a role in group 2 gets <group>2</group>.
        int grp = role.getGroupNum();
        if (grp != 0)
            writer.println(GROUP_START + grp + GROUP_END);
        writer.println(defining ? DEF_ROLE_END : ROLE_END);
    }

    //----------------------------------------------------------------------------
    //  Write Defining Concept information to xml
    //----------------------------------------------------------------------------
    private void writeDefConcept(OntylogConcept con)
    {
        // write defining concept tag
        counts[NCDC]++;
        // Defining concepts are written only as namespace and name references, not as full concept
        // elements.
        writer.println(DEF_CONCEPT_START);
        writeSpaceAndName(con);
        writer.println(DEF_CONCEPT_END);
    }

    //----------------------------------------------------------------------------
    //  Write Superconcept information to xml
    //----------------------------------------------------------------------------
    private void writeSuperconcept(OntylogConcept con)
    {
        // write superconcept tag
        counts[NCSUP]++;
        // Superconcepts are references only, counted under NCSUP.
        writer.println(SUPERCONCEPT_START);
        writeSpaceAndName(con);
        writer.println(SUPERCONCEPT_END);
    }

    //----------------------------------------------------------------------------
    //  Write Subconcept information to xml
    //----------------------------------------------------------------------------
    private void writeSubconcept(OntylogConcept con)
    {
        // write subconcept tag
        counts[NCSUB]++;
        // Subconcepts are references only, counted under NCSUB.
        writer.println(SUBCONCEPT_START);
        writeSpaceAndName(con);
        writer.println(SUBCONCEPT_END);
    }

    //----------------------------------------------------------------------------
    //  Write Qualifier information to xml
    //----------------------------------------------------------------------------
    private void writeQualifier(DTSQualifier qual, int qidx)
    {
        // write qualifier tag
        counts[qidx]++;
        // The whole qualifier goes on one line: content and name, then the encoded value.
        writer.print(QUALIFIER_START);
        writeContentAndName(qual.getQualifierType());
        writer.print(QUAL_VALUE_START + encode(qual.getValue()) + QUAL_VALUE_END);
        writer.println(QUALIFIER_END);
    }

    //----------------------------------------------------------------------------
    //  Refresh concept from database
    //----------------------------------------------------------------------------
    private DTSConcept refreshConcept(DTSConcept con, ConceptAttributeSetDescriptor casd)
        throws DTSException
    {
        // Fetches the concept by id in its own namespace with the given descriptor. Errors
        // propagate as DTSException to the caller's catch.
        return queryMgr.getSearchQuery().findConceptById(con.getId(),
            con.getNamespaceId(), casd);
    }

    //----------------------------------------------------------------------------
    //  Refresh term from database
    //----------------------------------------------------------------------------
    private Term refreshTerm(Term term, TermAttributeSetDescriptor tasd)
        throws DTSException
    {
        // Fetches the term by id in its own namespace with the given descriptor, so its attributes
        // match tasd.
        return queryMgr.getTermSearchQuery().findTermById(term.getId(),
            term.getNamespaceId(), tasd);
    }

    //----------------------------------------------------------------------------
    //  Get object content for property type
    //----------------------------------------------------------------------------
    private Content getContentType(DTSPropertyType ptype)
    {
        // get the appropriate content enum
        ModifiesItemType type = ptype.getAttachesTo();
        // Authority, version, subset and subset version types map to their own content. Every
        // other attachment, concepts and terms included, maps to NAMESPACE. Example: a concept
        // property type is named by its namespace.
        if (type == ModifiesItemType.AUTHORITY)
            return Content.AUTHORITY;
        else if (type == ModifiesItemType.VERSION)
            return Content.VERSION;
        else if (type == ModifiesItemType.SUBSET)
            return Content.SUBSET;
        else if (type == ModifiesItemType.SUBSET_VERSION)
            return Content.SUBSET_VERSION;
        else
            return Content.NAMESPACE;
    }

    //----------------------------------------------------------------------------
    //  Get object content for qualifier type
    //----------------------------------------------------------------------------
    private Content getContentType(QualifierType qtype)
    {
        // get the appropriate content enum
        QualifiesItemType type = qtype.getQualifies();
        // Mirrors the property mapping for qualifier types; concept and term qualifiers, among
        // others, fall through to NAMESPACE.
        if (type == QualifiesItemType.AUTHORITY_PROPERTY)
            return Content.AUTHORITY;
        else if (type == QualifiesItemType.VERSION_PROPERTY)
            return Content.VERSION;
        else if (type == QualifiesItemType.SUBSET_PROPERTY)
            return Content.SUBSET;
        else if (type == QualifiesItemType.SUBSET_VERSION_PROPERTY)
            return Content.SUBSET_VERSION;
        else
            return Content.NAMESPACE;
    }

    //----------------------------------------------------------------------------
    //  Get object content name for id
    //----------------------------------------------------------------------------
    private String getContentName(int id, Content content)
    {
        // Namespace and version ids both resolve through the namespace map, subset ids through the
        // subset cache, and authority ids to the authority description.
        switch (content) {
        case NAMESPACE:
        case VERSION:
            return getNamespaceName(id);
        case SUBSET:
        case SUBSET_VERSION:
            return getSubsetName(id);
        case AUTHORITY:
            return getAuthorityName(id);
        default:
            return null;
        }
    }

    //----------------------------------------------------------------------------
    //  Write object content and name
    //----------------------------------------------------------------------------
    private void writeContentAndName(DTSPropertyType ptype)
    {
        // The property type's content id is read as a namespace, subset or authority id, as its
        // attachment decides.
        writeContentAndName(getContentName(ptype.getContentId(),
            getContentType(ptype)), ptype.getName());
    }

    //----------------------------------------------------------------------------
    //  Write object content and name
    //----------------------------------------------------------------------------
    private void writeContentAndName(QualifierType qtype)
    {
        // Qualifier types use the same lookup, keyed by what they qualify.
        writeContentAndName(getContentName(qtype.getContentId(),
            getContentType(qtype)), qtype.getName());
    }

    //----------------------------------------------------------------------------
    //  Write object content and name
    //----------------------------------------------------------------------------
    private void writeContentAndName(String contentName, String objName)
    {
        // A null content name from getContentName becomes an empty content element through encode.
        writer.println(CONTENT_START + encode(contentName) + CONTENT_END);
        writer.println(NAME_START + encode(objName) + NAME_END);
    }

    //----------------------------------------------------------------------------
    //  Write object namespace and name
    //----------------------------------------------------------------------------
    private void writeSpaceAndName(DTSObjectRef obj)
    {
        // The content id is looked up as a namespace id, so objects named here must belong to a
        // namespace in the map.
        writer.println(NAMESPACE_START + encode(getNamespaceName(
            obj.getContentId())) + NAMESPACE_END);
        writer.println(NAME_START + encode(obj.getName()) + NAME_END);
    }

    //----------------------------------------------------------------------------
    //  Return true if concept is in subset
    //----------------------------------------------------------------------------
    private boolean isSubsetMember(DTSConcept con, Subset subset)
    {
        // Membership is checked by the subset's name, not its id.
        return TQLUtils.isSubsetMember(con, subset.getName());
    }

    //----------------------------------------------------------------------------
    //  Get Search Date
    //----------------------------------------------------------------------------
    private Date getSearchSnapshotDate(ContentVersion version)
    {
        // no date for the working version
        Date workdate = null;
        // A working version yields null; any other version yields its release date.
        if (!version.isWorkingVersion())
            workdate = version.getReleaseDate();
        return workdate;
    }

    //----------------------------------------------------------------------------
    //  Encode Text
    //----------------------------------------------------------------------------
    private String encode(String s)
    {
        // A null string becomes empty, so optional values such as descriptions produce empty
        // elements instead of throwing.
        if (s == null)
            return "";
        // The ampersand must be escaped first. If it came later, the '&' in "&lt;" and the other
        // entities added by the following lines would be escaped a second time.
        s = replace(s, "&", "&amp;");
        s = replace(s, "<", "&lt;");
        s = replace(s, ">", "&gt;");
        s = replace(s, "\"", "&quot;");
        s = replace(s, "'", "&apos;");
        return s;
    }

    //----------------------------------------------------------------------------
    //  Replace String Character
    //----------------------------------------------------------------------------
    private String replace(String str, String c, String r)
    {
        // Replaces each occurrence of the one-character string c with r. Only the single character
        // at p is cut out, so c must be exactly one character long. The next search starts at p +
        // 1, just past the first character of r. With "&" to "&amp;", that skip keeps the '&' just
        // written from being matched again, so "a&b" becomes "a&amp;b" and not "a&amp;amp;b".
        int p = -1;
        while ((p = str.indexOf(c, p + 1)) >= 0)
            str = str.substring(0, p) + r + str.substring(p + 1);
        return str;
    }

    //----------------------------------------------------------------------------
    //  Enum class
    //----------------------------------------------------------------------------
    private enum Content { NAMESPACE, VERSION, SUBSET, SUBSET_VERSION, AUTHORITY }
}
