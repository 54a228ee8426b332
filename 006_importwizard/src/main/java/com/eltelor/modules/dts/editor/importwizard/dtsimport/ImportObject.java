package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.Sorter;
import com.eltelor.dts.client.DTSQuery;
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
import com.eltelor.dts.client.attribute.PropertiedObject;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifiedObject;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.dts.common.subset.SubsetUpdate;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportAssnType;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportAssociation;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportConcept;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportDefConcept;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportKind;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportNamespace;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportPropType;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportProperty;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportQualType;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportQualifier;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportRole;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportRoleType;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportSubset;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportSynonym;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportTerm;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Drives a two-pass import of one namespace or subset from an XML document. Pass 1 creates
 * definitions, concepts and terms. Pass 2 attaches synonyms, properties, associations and defining
 * roles. Pass 0 means the import is finished. When execute is false, nothing is written and inputs
 * are only validated.
 */
public class ImportObject {

    private static boolean debug = false;

    /**
     * Lookups that only need to find a concept or term pass these descriptors, so no attributes
     * are fetched.
     */
    private static ConceptAttributeSetDescriptor noCASD = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
    private static TermAttributeSetDescriptor noTASD = TermAttributeSetDescriptor.NO_ATTRIBUTES;
    /**
     * Name of the association type used as the parent type when a root concept is added in a
     * non-Ontylog namespace.
     */
    private static String PARENT_NAME = "Parent Of";

    private DTSImport importer;
    private Namespace namespace; // target namespace
    private Subset subset; // target subset, if Subset.
    private ContentVersion version; // current version of the target
    private String toSpace; // target namespace or subset name from command line
    private String fromSpace; // name of namespace/subset in XML
    private boolean codeid; // true if codes specified in XML
    private boolean nscodeid; // true if codes and ids specified for namespace definitions in the XML. 
    private boolean noForeign; // true if -F option specified
    private boolean create; // true if -N option specified
    private boolean build;  //true if the -B  option specified
    private String verName; // version publish to, or null if not publishing.
    private String objCode; // parsed from the XML en masse
    private int objId; // parsed from the XML en masse
    private boolean inList; // -L option specified.  If true, all cross-loadings are done on one pass through the main loop
    private Authority authority; // authority from -A option 
    private DTSQuery queryMgr;
    /**
     * Set either by lookup or after the target is created. Every type, concept and term created
     * later is stamped with this id, so it must be set before any save call.
     */
    private int toId; // target namespace/subset id, or -1 if doesn't exist yet. 
    private int linkedId; // if "onto_ext" namespace, id of linked namespace, else -1
    private int count; // import count
    private boolean isSubset;
    private boolean isOntylog; // true if target namespace is Ontylog
    private boolean isExt; // true if target namespace is "onto_ext"
    private boolean execute; // if false, validate only
    private int pass; // import pass. 1=defs, 2=items 
    /**
     * The type caches below are keyed as "<id>|<name>", for example "32769|Has Code". A null
     * lookup result is cached as well, so a miss is not queried again.
     */
    private HashMap<String, Validator> validatorMap;
    private HashMap<String, DTSPropertyType> pTypeMap;
    private HashMap<String, QualifierType> qTypeMap;
    private HashMap<String, AssociationType> aTypeMap;
    private HashMap<String, DTSRoleType> rTypeMap;
    private HashMap<String, Kind> kindMap;
    private TermSearchOptions topts;
    private ConceptAttributeSetDescriptor defCASD; // CASD to view defining concept properties
    private HashMap<String, Vector<OntylogConcept>> defConMap; // map of defining concepts not yet created or without Kind
    private Set<OntylogConcept> rootSet; // set of concept roots to check for Kind
    /**
     * Filled only when codes are not taken from the XML (-C is absent). It lets pass 2 turn an XML
     * term code into the code the server assigned in pass 1.
     */
    private HashMap<String, String> termCodeMap; // map from imported Term codes to actual Term codes
    private HashMap<ValidatedItem, Validator> itemValidatorMap; // Validators assigned to types in this import
    private HashMap<Integer, String> nsVersionMap;
    private HashMap<Integer, String> ssVersionMap;

    /**
     * Initializes the importer 
     *
     * @param parent the import processor instance
     * @param space target location
     * @param opts command line options
     * @param exec if false, validate only
     */
    ImportObject(DTSImport parent, String space, Properties opts, boolean exec) throws Exception {

        importer = parent;
        execute = exec;
        toSpace = space;

        // Parse options

        codeid = opts.getProperty("C") != null;
        noForeign = opts.getProperty("F") != null;
        create = opts.getProperty("N") != null;
        nscodeid = opts.getProperty("Z") != null;
        inList = opts.getProperty("L") != null;
        build = opts.getProperty("B") != null;
        verName = opts.getProperty("V"); // null if unspecified

        // An empty -V value is rejected here. A null value means "do not publish", and an empty
        // name would break that difference.
        if( verName != null && verName.equals("") )
            throw new DTSImportException("Version name cannot be empty.");

        pass = 1;

        if(debug) dumpNamespaces();

        // If importing to a new location, get creation information

        if( create ) {

            // Starting from -1 lets the server assign the id unless -Z supplies one in the XML.
            objId = -1;
            objCode = null;

            // Get authority name for created objects

            String name = opts.getProperty("A");
            if( name == null || name.length() == 0 )
                throw new DTSImportException("Error initializing Importer: Authority must be specified.");

            authority = ImportWizardUtils.getAuthority(name);
            if( authority == null )
                throw new DTSImportException("Error initializing Importer: Unknown Authority '"+name+"'.");
        }

        count = 0;

        validatorMap = new HashMap<>();
        pTypeMap = new HashMap<>();
        qTypeMap = new HashMap<>();
        aTypeMap = new HashMap<>();
        rTypeMap = new HashMap<>();
        kindMap = new HashMap<>();

        nsVersionMap = new HashMap<>();
        ssVersionMap = new HashMap<>();

        // The first argument lets a name search return up to 100000 terms before getTerm filters
        // them for exact matches.
        topts = new TermSearchOptions(100000, -1);

        // Concepts are fetched with this descriptor wherever their Kind or defining roles must be
        // read. Refreshes after role and defining-concept updates depend on it.
        defCASD = new ConceptAttributeSetDescriptor("defining");
        defCASD.setDefinedViewAttributes(true);
        defConMap = new HashMap<String, Vector<OntylogConcept>>();

        rootSet = new HashSet<>();
        termCodeMap = new HashMap<String, String>();
        itemValidatorMap = new HashMap<>();
        
        queryMgr = DTSAppManager.getQuery();

        if(debug) System.out.println("Importer instantiated.");
    }

    /**
     * Gets a count of actions performed
     *
     * @return number of items imported or validated
     */
    int getCount() {
        return count;
    }

    /**
     * Gets the current pass number
     *
     * @return current pass number
     */
    int getPass() {
        return pass;
    }

    /**
     * Returns import finished indication.
     *
     * A true value can result from a parse time exception, fail safe behavior
     * if the finish() method is somehow missed, or valid completion.
     *
     * @return true if import is complete
     */
    boolean isCompleted() {
        // Pass 0 is set only by the second finish call, so any value other than 0 means the
        // document has not been fully processed.
        if( pass == 0 ) return true;
        return false;
    }

    /**
     * Finishes import according to pass, generating errors for unresolved cross-loaded concepts 
     * and building Subsets as requested
     *
     * @param data ignored
     */
    public void finish(String data) {

        // The end of pass 1 links deferred defining concepts under every recorded root. The
        // resulting edits finish before pass 2 reads any concept.
        if( pass == 1 ) {

            // resolveDefiningConcepts removes map entries as they are resolved. Anything left in
            // defConMap after this loop is reported once pass 2 ends.
            for( OntylogConcept defcon: rootSet )
                resolveDefiningConcepts(defcon);

            pass++;
            return;
        }

        // If deferred Defining Concepts not resolved, report
        pass = 0;
        for( Map.Entry<String, Vector<OntylogConcept>> entry: defConMap.entrySet() )
            for( OntylogConcept con: entry.getValue() )
                importer.log("Defining Concept '"+entry.getKey()+
                    "' was not created on Concept '"+con.getName()+"'.", DTSImport.ERROR);

        // Building happens only when writing, when -B or -V asked for it, and when the run was not
        // aborted. It relies on subset having been set by setSubset.
        if( execute && (build || verName != null) && !importer.aborted() ) {

            importer.log("Building Subset '"+toSpace+"' ...", DTSImport.STATUS);
            importer.log("Building Subset '"+toSpace+"'", DTSImport.PROGRESS);

            try {

                ImportWizardUtils.buildSubset(subset);

                importer.log("Subset '"+toSpace+"' built.", 1);
                importer.log("Subset '"+toSpace+"' built.", 2);

                if( verName != null ) {

                    importer.log("Publishing Subset '"+toSpace+"' to version '"+verName+"' ...", 2);
                    importer.log("Publishing Subset '"+toSpace+"' to version '"+verName+"' ...", 1);

                    // An id of -1 lets the server assign the version id. The version is tied to
                    // the subset just built and stamped with the current time.
                    version = new ContentVersion(verName, -1, subset.getId(), ContentType.SUBSET, new Date());
                    DTSAppManager.getQuery().getSubsetQuery().addVersion(version);

                    importer.log("Subset '"+toSpace+"' version '"+verName+"' published.", 1);
                    importer.log("Subset '"+toSpace+"' version '"+verName+"' published.", 2);
                }
                
                importer.log(toSpace, DTSImport.SUBSET_UPDATED);

                // This notifies listeners that the subset content changed, so open views can
                // reload it.
                DTSAppManager.getQuery().getSubsetQuery().fireSubsetEvent(
                    new SubsetEvent(importer, 2, subset.getId()));
            }
            catch (Exception e) {
                e.printStackTrace();
                importer.log(e.toString()+".", 6);
            }
        }
    }

    /** callback ignored */
    public void setType (String type){};

    /**
     * Initializes the target Namespace and ontological targets
     *
     * @param obj import location information
     */
    public void setNamespace(ImportNamespace obj) {

        // Cleared on every pass, even when the method returns early, so that later property and
        // qualifier type lookups use the namespace queries, not the subset queries.
        isSubset = false; // in case this follows a subset declaration
        // The target is resolved only once, in pass 1. Pass 2 reuses toId, namespace and version
        // from that first call.
        if( pass > 1 ) return;

        fromSpace = obj.getName();

        if(debug) System.out.println("From='"+fromSpace+"' To='"+toSpace+"'");

        try {
            // Resolve target namespace type to ontological flag, if need be
            if( obj.getType().equals(NamespaceType.ONTYLOG.toString()) ) {
                isOntylog = true;
                isExt = false;
                linkedId = -1;
            }
            else if( obj.getType().equals(NamespaceType.ONTYLOG_EXTENSION.toString()) ) {
                isExt = true;
                isOntylog = false;
                // An Ontylog extension takes its Kinds and role-type domains from the linked
                // namespace. saveRoleType looks them up by linkedId.
                linkedId = ImportWizardUtils.getNamespaceId(obj.getLinkedTo());
            }
            else {
                isExt = false;
                isOntylog = false;
                linkedId = -1;
            }

            // If unspecified, use from-name for to-name
            if( toSpace.equals("") ) toSpace = fromSpace;

            // No exception = exists. Does it?
            try {
                // getSpaceId reports a missing namespace by throwing, so an exception here means
                // "does not exist". It is not treated as a fatal error.
                toId = importer.getSpaceId(toSpace);
            } catch (Exception e) {
                toId = -1;
            }

            // If target doesn't exist, create it if allowed and necessary. Else complain.
            if( toId < 0 ) {

                if( !create )
                    throw new DTSImportException("Error initializing Importer: Target Namespace '"+toSpace+"' does not exist.");

                // If XML specifies Ids and codes, validate
                if( nscodeid ) {

                    try {
                        objId = getValidId(obj.getId());
                    } catch (DTSImportException ie) {
                        throw new DTSImportException("Error on Namespace '"+fromSpace+"':"+ie.getMessage());
                    }

                    // If Id is taken, complain
                    if( queryMgr.getNamespaceQuery().findNamespaceById(objId) != null )
                        throw new DTSImportException("Namespace with id="+objId+" already exists.");

                    objCode = obj.getCode();
                    // If code is taken, complain
                    if( queryMgr.getNamespaceQuery().findNamespaceByCode(objCode) != null )
                        throw new DTSImportException("Namespace with code="+objCode+" already exists.");

                } 
                else {
                    // Without -Z, objId keeps its constructor value of -1, so the server picks the
                    // id and objCode stays null.
                    if (objId < 0) objId = -1;
                    if (objCode == null || objCode.equals(""))
                        objCode = objId > 0 ? "ns"+(objId%0x8000) : null; // code "nsXXX" from id
                }

                // Avoid ids in the range [0x0000, 0x7FFF]
                if( objId >= 0 && objId < 0x8000 ) objId += 0x8000; 

                if (objCode != null && objCode.equals("")) objCode = null; // Assure no empty codes

                // Create the target Namespace
                Namespace ns;
                if( isOntylog )
                    ns = new Namespace(toSpace, objId, objCode, authority, NamespaceType.ONTYLOG, true, true);
                else if( isExt )
                    ns = new Namespace(toSpace, objId, objCode, authority, NamespaceType.ONTYLOG_EXTENSION, linkedId, true, true);
                else
                    ns = new Namespace(toSpace, objId, objCode, authority, NamespaceType.THESAURUS, true, true);                    

                if (execute) {

                    if (debug) System.out.println("Creating Namespace '"+toSpace+"' id="+objId+" code="+objCode);

                    // Create namespace
                    if( !queryMgr.getNamespaceQuery().addNamespace(ns) )
                        throw new DTSImportException("Error creating Namespace '"+ns.getName()+".");

                    importer.log("Namespace '"+toSpace+"' created.", 1);
                    importer.log(toSpace, DTSImport.NAMESPACE_ADDED);

                    // The namespace is fetched again by name because addNamespace returns only a
                    // success flag. The stored id may differ from objId.
                    ns = queryMgr.getNamespaceQuery().findNamespaceByName(toSpace);
                    toId = ns.getId();

                    ++count;
                }
            } 
            else {

                String toType;

                // Requested to create and it exists - complain
                if( create )
                    throw new DTSImportException("Error initializing Importer: New target Namespace '"+toSpace+"' already exists.");      

                // Get target namespace info
                Namespace ns = queryMgr.getNamespaceQuery().findNamespaceById(toId);
                NamespaceType nsType = ns.getNamespaceType();
                // Connection namespaces are compared as thesaurus
                toType = (nsType==NamespaceType.CONNECTION?NamespaceType.THESAURUS:nsType).toString();

                // Incompatible namespace types generates an error
                if( !obj.getType().equals(toType) )
                    throw new DTSImportException("Import Namespace '"+toSpace+":"+
                        toType.toString()+"' is inconsistent with '"+fromSpace+":"+obj.getType()+"'.");

                // If extension, verify linked namespace
                if( toType.equals(NamespaceType.ONTYLOG_EXTENSION.toString()) ) {

                    // Get linked namespace name
                    String base = queryMgr.getNamespaceQuery().findNamespaceById(ns.getLinkedNamespaceId()).getName();
                    // An existing extension target must be linked to the same base namespace that
                    // the document names.
                    if( !obj.getLinkedTo().equals(base) )
                        throw new DTSImportException("Import Extension Namespace '"+
                            toSpace+":"+base+"' has different linked Namespace than '"+fromSpace+":"+obj.getLinkedTo()+"'.");
                }
            }

            // Cache the namespace and current version 
            namespace = queryMgr.getNamespaceQuery().findNamespaceById(toId);
            version = queryMgr.getNamespaceQuery().getContentVersion(toId);

            // When only validating, a missing version is tolerated, because nothing is written to
            // it.
            if (execute && version == null)
                throw new DTSImportException("Null version for Namespace '"+toSpace+"'.");

        } catch (DTSImportException ie) {
            // A failure to set up the target is logged at level 7, not thrown. Later save calls
            // still run against whatever toId holds.
            importer.log(ie.toString(), 7);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error accessing Namespace information for '"+
                toSpace+"':"+e.toString(), 7);
        }
    }

    private String getActionName() {
        return execute? "creating" : "validating";
    }

    /**
     * Dumps namespace list to stdout
     */
    private void dumpNamespaces() {
        Namespace spaces[] = ImportWizardUtils.getNamespaces();
        for(int i=0; i<spaces.length; ++i)
            System.out.println(spaces[i].getName() + ":" + spaces[i].getId());
    }

    /**
     * Initializes the target Subset
     *
     * @param obj import location information
     */
    public void setSubset(ImportSubset obj) {

        // Set on every pass so that property and qualifier type lookups use the subset queries.
        isSubset = true; // in case this follows a namespace declaration
        if( pass > 1 ) return;

        fromSpace = obj.getName();

        if(debug) System.out.println("From='"+fromSpace+"' To='"+toSpace+"'");

        try {
            // If unspecified, use from-name for to-name
            if( toSpace.equals("") ) toSpace = fromSpace;

            // Does it exist?
            try {
                Subset ss = DTSAppManager.getQuery().getSubsetQuery().fetch(toSpace);
                // The fetch may return null or throw. Both cases are treated as "subset does not
                // exist".
                toId = ss == null? -1 : ss.getId();
            } catch (Exception e) {
                e.printStackTrace();
                toId = -1;
            }

            // If target doesn't exist, create it if allowed and necessary. Else complain.
            if( toId < 0 ) {

                if( !create )
                    throw new DTSImportException("Error initializing Importer: Target Subset '"+toSpace+"' does not exist.");

                // If XML specifies Ids, validate
                if( nscodeid ) {

                    try {
                        objId = getValidId(obj.getId());
                    } catch (DTSImportException ie) {
                        throw new DTSImportException("Error on Subset '"+fromSpace+"':"+ie.getMessage());
                    }

                    // If Id is taken, complain
                    if( queryMgr.getSubsetQuery().fetch(objId) != null )
                        throw new DTSImportException("Subset with id="+objId+" already exists.");

                }
                else if( objId < 0 ) objId = -1;

                // Avoid ids in the range [0x0000, 0x7FFF]
                if( objId >= 0 && objId < 0x8000 ) objId += 0x8000;

                // Create the target Subset
                Subset ss = new Subset(objId, toSpace, authority);

                if (execute) {

                    if (debug) System.out.println("Creating Subset '"+toSpace+"' id="+objId);

                    // Create subset
                    subset = queryMgr.getSubsetQuery().add(ss);
                    if( subset == null )
                        throw new DTSImportException("Error creating Subset '"+toSpace+".");

                    importer.log("Subset '"+toSpace+"' created.", 1);
                    importer.log(toSpace, DTSImport.SUBSET_ADDED);

                    toId = subset.getId();

                    ++count;
                }
            } 
            else {

                // Requested to create and it exists - complain
                if( create )
                    throw new DTSImportException("Error initializing Importer: New target Subset '"+toSpace+"' already exists.");      
            }

            // Cache the subset and current version
            subset = queryMgr.getSubsetQuery().fetch(toId);
            version = queryMgr.getSubsetQuery().getContentVersion(toId);

            if (execute) {

                if (subset == null )
                    throw new DTSImportException("Subset error for Subset '"+toSpace+"'.");

                if (version == null )
                    throw new DTSImportException("Null version for Subset '"+toSpace+"'.");

                // The description and expression from the XML are written on every executing
                // pass-1 run, even to an existing subset.
                SubsetUpdate su = new SubsetUpdate(subset.getId());
                su.setDescription(obj.getDescription());

                if( !queryMgr.getSubsetQuery().update(su) )
                    importer.log("Error updating description for Subset '"+
                        toSpace+"'.", 6);


                ImportWizardUtils.setSubsetExpression(subset, obj.getExpression());
                importer.log("Subset '"+toSpace+"' expression saved.", 1);
            }

        } catch (DTSImportException ie) {
            importer.log(ie.toString(), 7);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error accessing Subset information for '"+
                toSpace+"':"+e.toString(), 7);
        }
    }


    /**
     * Save a Validator object
     * @param obj Validator import information
     */
    public void saveValidator(ImportValidator obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {
                         
            // Validators must be declared against the document's own content name. A validator for
            // any other content is refused.
            if( !obj.getContent().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getContent()+"'.");

            Validator validator = new Validator( obj.getName(),  -1, toId );
            // The method stays null until a recognised REGEX or LIST method is applied below.
            validator.setValidatorMethod(null); // cleared until the method is known

            // Set Id. Codes are not used
            if( codeid )
                validator.setId(getValidId(obj.getId()));

            Validator.ValidatorMethod method = obj.getValidatorMethod();

            if( method == null ) 
                throw new DTSImportException("No Validation Method.");

            if( method == Validator.ValidatorMethod.REGEX ) {

                if( obj.getRegex().equals("") ) throw new DTSImportException("Empty Regex pattern specified.");

                validator.setValidatorMethod(Validator.ValidatorMethod.REGEX);
                validator.setRegex(obj.getRegex());
            }

            if( method == Validator.ValidatorMethod.LIST ) {

                if( obj.getValues().size() == 0 )
                    throw new DTSImportException("No permitted values specified.");

                validator.setValidatorMethod(Validator.ValidatorMethod.LIST);
                for(String value: obj.getValues())
                    validator.addPermittedValue(value);
            }

            validator.setToolTipText(obj.getTooltip());
            validator.setErrorMessage(obj.getError());

            if( execute ) {

                // An existing Validator with a different definition is an error
                Validator xval = getValidator(obj.getName(), toId);

                // An existing validator raises an error when its method, regex or permitted values
                // differ from the new one. An existing
                // validator that passes this check is still sent to addValidator.
                if( xval != null && (xval.getValidatorMethod() != method ||
                    (method == Validator.ValidatorMethod.REGEX && !validator.getRegex().equals(xval.getRegex())) ||
                    (method == Validator.ValidatorMethod.LIST && !new HashSet<>(xval.getPermittedValues()).equals(new HashSet<>(validator.getPermittedValues())))) )

                    throw new DTSImportException("Existing Validator cannot be modified.");

                if(debug) System.out.println("Creating Validator '"+obj.getName()+"'");                

                validator = queryMgr.getNamespaceQuery().addValidator(validator);

                ++count;

                importer.log("Validator '"+obj.getName()+"' created.", 1);
            }

            // The validator is cached even in validate-only mode, so later property and qualifier
            // values can be checked against it without a server lookup.
            validatorMap.put(toId+"|"+validator.getName(), validator);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Validator '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Validator '"+obj.getName()+"':"+e.toString()+".", 6);
        }
    }


    /**
     * Save a Role Type definition, Ontylog only
     * @param obj Role Type import information
     */
    public void saveRoleType(ImportRoleType obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {

         // Is role type declared with correct namespace?
            if( !obj.getNamespace().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getNamespace()+"'.");

            // Role types exist only in Ontylog and Ontylog-extension namespaces.
            if( !isOntylog && !isExt )
                throw new DTSImportException("Role Type definition specified in non-Ontylog namespace.");

            DTSRoleType rtype;

            // In an extension namespace, Kinds are looked up in the linked base namespace.
            // Otherwise they are looked up in the target.
            Kind domain = getKind(obj.getDomain(), isExt?linkedId:toId);
            if( domain == null )
                throw new DTSImportException("Unknown Domain Kind '"+obj.getDomain()+"'.");

            Kind range = getKind(obj.getRange(), isExt?linkedId:toId);
            if( range == null )
                throw new DTSImportException("Unknown Range Kind '"+obj.getRange()+"'.");

            // Integer.parseInt throws on a missing or non-numeric id. That is caught below as a
            // general error even when -C is not set.
            rtype = new DTSRoleType( obj.getName(), Integer.parseInt(obj.getId()), obj.getCode(), 
                toId, domain, range );

            // Set Id and code from document, if asked
            if( codeid ) {
                rtype.setCode(obj.getCode());
                rtype.setId(getValidId(obj.getId()));
            }

            if( execute ) {

                // Check if exists
                DTSRoleType xtype = queryMgr.getNavQuery().findRoleTypeByName(obj.getName(), toId);
                if( xtype != null ) {

                    // If it's defined, use it; error if Kinds don't match. 
                    if( !range.equals(xtype.getRangeKind()) ||
                        !domain.equals(xtype.getDomainKind()) )

                        throw new DTSImportException("Existing Role Type has incompatible Kinds.");

                    importer.log("Role Type '"+obj.getName()+"' already present.", 1);

                    rtype = xtype;
                } 
                else {
                    if(debug) System.out.println("Creating Role Type '"+obj.getName()+"'");          
                    queryMgr.getNavQuery().addRoleType ( rtype );
                    ++count;
                    importer.log("Role Type '"+obj.getName()+"' created.", 1);
                }
            }

            // Cached whether it was newly created or already existed, so defining roles in pass 2
            // resolve to the server's instance.
            rTypeMap.put(toId+"|"+rtype.getName(), rtype);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Role Type '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Role Type '"+obj.getName()+"':"+e.toString()+".", 6);
        }

    }

    /**
     * Save a Kind definition, Ontylog only
     * @param obj  Kind import information
     */
    public void saveKind(ImportKind obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {

            // Is Kind declared with correct namespace?
            if( !obj.getNamespace().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getNamespace()+"'.");

            // As with role types, a non-numeric XML id fails here even without -C.
            Kind kind = new Kind( obj.getName(), Integer.parseInt(obj.getId()), obj.getCode(), 
                toId, obj.isReference() );

            // Set Id and code from document, if asked
            if( codeid ) {
                kind.setCode(obj.getCode());
                kind.setId(getValidId(obj.getId()));
            }

            if( execute ) {

                // Check if exists
                Kind xkind = queryMgr.getOntylogConceptQuery().findKindByName(obj.getName(), toId);
                // The non-short-circuit & evaluates both sides, so a null xkind is compared to
                // NO_KIND without being dereferenced.
                if( xkind != null & xkind != Kind.NO_KIND ) {

                    // If it's defined, use it

                    importer.log("Kind '"+obj.getName()+"' already present.", 1);
                    kind = xkind;
                } 
                else {
                    if( debug ) System.out.println("Creating Kind '"+obj.getName()+"'");          
                    queryMgr.getOntylogConceptQuery().addKind ( kind );
                    ++count;
                    importer.log("Kind '"+obj.getName()+"' created.", 1);
                }
            }

            kindMap.put(toId+"|"+kind.getName(), kind);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Kind '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Kind '"+obj.getName()+"':"+e.toString()+".", 6);
        }

    }

    /** 
     * Get a Kind by name from a list
     * @param name Kind name
     * @param kinds Kind array to search 
     */
    private Kind getKindByName(String name, Kind[] kinds ) {
        for (Kind kind: kinds)
            if( kind.getName().equals(name) ) return kind;
        return null;
    }


    /**
     * Save a Property Type definition
     * @param obj PropType import information
     */
    public void savePropType(ImportPropType obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {

            // What are the size constraints, if any?
            PropertyValueSize size = null; // none at present

            // What type of object does it modify?
            String s = obj.getType();
            ModifiesItemType type;
            // Modifies-item codes: C=concept, T=term, N=namespace, V=version, S=subset, R=subset
            // version. Any other code is rejected.
            if( s.equals("C") )
                type = ModifiesItemType.CONCEPT;
            else
                if( s.equals("T") )
                    type = ModifiesItemType.TERM;
                else
                    if( s.equals("N") )
                        type = ModifiesItemType.NAMESPACE;
                    else
                        if( s.equals("V") )
                            type = ModifiesItemType.VERSION;
                        else
                            if( s.equals("S") )
                                type = ModifiesItemType.SUBSET;
                            else
                                if( s.equals("R") )
                                    type = ModifiesItemType.SUBSET_VERSION;
                                else
                                    throw new DTSImportException("Illegal Modifies Item Type '"+s+"'.");

            // Is Prop Type declared with correct namespace?
            if( !obj.getContent().equals(fromSpace) ) {
                // Subset-level codes report the mismatch as a subset, all others as a namespace.
                if( s.equals("S") || s.equals("R") )
                    throw new DTSImportException("Improper Subset '"+obj.getContent()+"'.");
                else
                    throw new DTSImportException("Improper Namespace '"+obj.getContent()+"'.");
            }

            DTSPropertyType ptype;
            ptype = new DTSPropertyType( obj.getName(), toId, size, type, tf(obj.getWord()) );

            if( codeid ) {
                ptype.setCode(obj.getCode());
                ptype.setId(getValidId(obj.getId()));
            }

            if( execute ) {

                // Check if exists
                DTSPropertyType xtype = getPropertyType(obj.getName(), toId);
                // An existing type is reused only if it attaches to the same kind of item. Size
                // and the word flag are not compared.
                if( xtype != null ) {

                    // If it's defined, use it; error if modifiers don't match. 
                    if( !xtype.getAttachesTo().equals(type) )
                        throw new DTSImportException("Existing Property Type has incompatible modifiers.");

                    importer.log("Property Type '"+obj.getName()+"' already present.", 1);
                    ptype = xtype;

                } 
                else {

                    if(debug) System.out.println("Creating Property Type '"+obj.getName()+"'");          

                    ptype = queryMgr.getDTSConceptQuery().addPropertyType( ptype );

                    ++count;

                    importer.log("Property Type '"+obj.getName()+"' created.", 1);

                    //  Set validator. Imported Validator must exist in namespace
                    addValidator(ptype, obj.getValidator());
                }
            }
            else
                // this is invoked in both cases, since the importer validates property values
                // based upon the Validator defined for their type, and we need it even though we 
                // aren't updating the namespace. 
                addValidator(ptype, obj.getValidator());

            pTypeMap.put(toId+"|"+ptype.getName(), ptype);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Property Type '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Property Type '"+obj.getName()+"':"+e.toString()+".", 6);
        }
    }

    /**
     * Save an Association Type definition
     * @param obj AssnType import information
     */
    public void saveAssnType(ImportAssnType obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {

            // Is assn type declared with correct namespace?
            if( !obj.getNamespace().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getNamespace()+"'.");

            // Connection codes: C=concepts, T=terms, S=concept with synonymous term.
            String s = obj.getType();
            ItemsConnected type;
            if( s.equals("C") )
                type = ItemsConnected.CONCEPTS;
            else
                if( s.equals("T") )
                    type = ItemsConnected.TERMS;
                else
                    if( s.equals("S") )
                        type = ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM;
                    else
                        throw new DTSImportException("Illegal Items Connected '"+s+"'.");

            // Purpose codes: A=arbitrary, H=history, M=mapping.
            s = obj.getPurpose();
            Purpose purpose;
            if( s.equals("A") )
                purpose = Purpose.ARBITRARY;
            else
                if( s.equals("H") )
                    purpose = Purpose.HISTORY;
                else
                    if( s.equals("M") )
                        purpose = Purpose.MAPPING;
                    else
                        throw new DTSImportException("Illegal Purpose '"+s+"'.");

            AssociationType atype;
            atype = new AssociationType ( obj.getName(), toId, 
                type, purpose, obj.getInverse() );

            if( codeid ) {
                atype.setCode(obj.getCode());
                atype.setId(getValidId(obj.getId()));
            }

            if( execute ) {

                // Check if exists
                AssociationType xtype = getAssociationType(obj.getName(), toId);
                if( xtype != null ) {

                    // If it's defined, use it; error if modifiers don't match. 
                    if( !xtype.getPurpose().equals(purpose) ||
                        !xtype.getInverseName().equals(obj.getInverse()) )

                        throw new DTSImportException("Existing Association Type has incompatible modifiers.");

                    importer.log("Association Type '"+obj.getName()+"' already present.", 1);
                    atype = xtype;                        
                } 
                else {
                    if(debug) System.out.println("Creating Association Type '"+obj.getName()+"'");   

                    atype = queryMgr.getAssociationQuery().addAssociationType ( atype );
                    ++count;

                    importer.log("Association Type '"+obj.getName()+"' created.", 1);

                }
            }

            aTypeMap.put(toId+"|"+atype.getName(), atype);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Association Type '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Association Type '"+obj.getName()+"':"+e.toString()+".", 6);
        }

    }

    /**
     * Save a Qualifier Type definition
     * @param obj QualType import information
     */  
    public void saveQualType(ImportQualType obj) {

        if( importer.aborted() ) return;
        if( pass > 1 ) return;

        try {

            // What type of object does it modify?
            String s = obj.getType();
            QualifiesItemType type;
            // Qualifies-item codes pair an owner with the attribute kind. For example, CP is a
            // concept property and RP is a subset-version property.
            if( s.equals("CP") )
                type = QualifiesItemType.CONCEPT_PROPERTY;
            else
                if( s.equals("CA") )
                    type = QualifiesItemType.CONCEPT_ASSOCIATION;
                else
                    if( s.equals("TP") )
                        type = QualifiesItemType.TERM_PROPERTY;
                    else
                        if( s.equals("TA") )
                            type = QualifiesItemType.TERM_ASSOCIATION;
                        else
                            if( s.equals("NP") )
                                type = QualifiesItemType.NAMESPACE_PROPERTY;
                            else
                                if( s.equals("VP") )
                                    type = QualifiesItemType.VERSION_PROPERTY;
                                else
                                    if( s.equals("SP") )
                                        type = QualifiesItemType.SUBSET_PROPERTY;
                                    else
                                        if( s.equals("RP") )
                                            type = QualifiesItemType.SUBSET_VERSION_PROPERTY;
                                        else
                                            throw new DTSImportException("Illegal Qualifies Item Type '"+s+"'.");

            // Is Qual Type declared with correct namespace?
            if( !obj.getContent().equals(fromSpace) ) {
                if( s.equals("SP") || s.equals("RP") )
                    throw new DTSImportException("Improper Subset '"+obj.getContent()+"'.");
                else
                    throw new DTSImportException("Improper Namespace '"+obj.getContent()+"'.");
            }

            QualifierType qtype;
            qtype = new QualifierType( obj.getName(), toId, type );

            // Set Id and code from document, if asked
            if( codeid ) {
                qtype.setCode(obj.getCode());
                qtype.setId(getValidId(obj.getId()));
            }

            if( execute ) {

                // Check if exists
                QualifierType xtype = getQualifierType(obj.getName(), toId);
                if( xtype != null ) {

                    // If it's defined, use it; error if modifiers don't match. 
                    if( !xtype.getQualifies().equals(type) )
                        throw new DTSImportException("Existing Qualifier Type has incompatible modifiers.");

                    importer.log("Qualifier Type '"+obj.getName()+"' already present.", 1);
                    qtype = xtype;

                } else {
                    if(debug) System.out.println("Creating Qualifier Type '"+obj.getName()+"'");          
                    qtype = queryMgr.getDTSConceptQuery().addQualifierType ( qtype );
                    ++count;

                    importer.log("Qualifier Type '"+obj.getName()+"' created.", 1);

                    //  assign the validator, if any 
                    addValidator(qtype, obj.getValidator());
                }
            }
            else
                addValidator(qtype, obj.getValidator());

            qTypeMap.put(toId+"|"+qtype.getName(), qtype);

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Qualifier Type '"+obj.getName()+"':"+ie.getMessage(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Qualifier Type '"+obj.getName()+"':"+e.toString()+".", 6);
        }

    }

    /**
     * Assigns a validator to a validated item 
     * @param item ValidatedItem to assign validator to
     * @param vname name of validator to assign
     */
    private void addValidator(ValidatedItem item, String vname) throws DTSImportException {

        Validator validator = null;

        // An empty validator name means the type has none. This check runs before any lookup.
        if( vname.equals("") ) return;

        try {
            // Validator names are always resolved in the target namespace or subset.
            validator = getValidator(vname, toId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException("Error accessing Validator '"+vname+"'. See error log.");
        }

        if( validator == null )
            throw new DTSImportException("Unknown Validator '"+vname+"'.");

        if( execute ) {

            // Assign it
            try {
                // Assignment is written only when executing. In validate-only mode, an unknown
                // name still raises an error.
                queryMgr.getNamespaceQuery().assignValidator(item, validator);
            } catch (Exception e) {
                e.printStackTrace();
                throw new DTSImportException("Error assigning Validator '"+vname+"'. See error log.");
            }
        }

        itemValidatorMap.put(item, validator);
    }

    /**
     * Save a Concept
     * @param obj Concept import information
     */     
    public void saveConcept(ImportConcept obj) {

        if( importer.aborted() ) return;

        try {

            // Is concept declared with correct namespace?
            if( !obj.getNamespace().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getNamespace()+"'"+
                    " for Concept '"+obj.getName()+"'.", pass == 2);

            DTSConcept con;

            // Ontylog and extension namespaces need OntylogConcept, because defining roles and
            // concepts are cast to it later.
            if( isOntylog || isExt ) 
                con = new OntylogConcept( obj.getName(), -1, null, toId );
            else
                con = new DTSConcept( obj.getName(), toId );

            // Set Id and code from document, if asked             
            if( codeid ) {
                con.setCode(obj.getCode());

                try {
                    con.setId(getValidId(obj.getId()));
                } catch (DTSImportException ie) {
                    throw new DTSImportException("Error on Concept '"+
                        obj.getName()+"':"+ie.getMessage(), pass == 2);
                }
            }

            ItemStatus status = obj.getItemStatus();
            if( status == null )
                throw new DTSImportException("Illegal Status value '"+
                    obj.getStatus()+"' on Concept '"+con.getName()+".", pass == 2);

            con.setStatus(status);

            if( execute ) {

                if( pass == 1 ) {

                    if(debug) System.out.println("Creating "+(status==ItemStatus.ACTIVE?"":(status+" "))+
                        "Concept '"+obj.getName()+"'");

                    if( !isOntylog && !isExt ) {
                        con = queryMgr.getThesaurusQuery().addConcept( con );
                    } else {
                        // The server instance replaces the local one, so later calls use the
                        // stored id and code.
                        con = (OntylogConcept)queryMgr.getThesaurusQuery().addConcept( con );

                        // Primitive is not created with concept 
                        if( !queryMgr.getOntylogExtConceptQuery().updatePrimitive((OntylogConcept)con, 
                            tf(obj.getPrimitive()) || obj.getPrimitive().compareToIgnoreCase("primitive")==0) )
                            throw new DTSImportException("Error updating Primitive on Concept '"+con.getName()+".");
                    }
                    ++count;

                    importer.log((!isOntylog&&!isExt?"":(tf(obj.getPrimitive())?"Primitive ":"Defined ")) +
                        (status==ItemStatus.ACTIVE?"":(status+" "))+"Concept '"+obj.getName()+"' created.", 1);


                    // Root creation runs only for concepts flagged as root. The log lines below
                    // appear only when it succeeds.
                    if( tf(obj.getRoot()) && createV4Root(con, obj)) {
                        importer.log("Concept '"+
                            obj.getName()+"' marked as a root.", 1);
                        if( isOntylog ) importer.log("Concept '"+
                            obj.getName()+"' given Kind '"+obj.getKind()+"'.", 1);

                    }

                    // Add Defining Concepts, so they can be resolved for root checking at the end of pass 1
                    Vector vec = obj.getDefConcepts();
                    // Defining concepts are added in pass 1 so that any deferred ones can be
                    // resolved in finish before pass 2.
                    for (int i=0; i<vec.size(); ++i)
                        con = saveDefConcept((ImportDefConcept)vec.get(i), (OntylogConcept)con);

                } else {

                    // Fetch the existing concept to process its items
                    con =  queryMgr.getDTSConceptQuery().findConceptByName(obj.getName(), toId, noCASD);
                    // A concept that failed to be created in pass 1 is skipped silently in pass 2.
                    if (con == null) return;
                }
            }

            // Pass 1 ends here. Everything below needs the concepts and terms that pass 1 created.
            if( pass != 2 ) return;

            // Process synonyms
            Vector vec = obj.getSynonyms();
            for (int i=0; i<vec.size(); ++i)
                saveSynonym((ImportSynonym)vec.get(i), con);

            // Process properties
            vec = obj.getProperties();
            for (int i=0; i<vec.size(); ++i)
                saveProperty((ImportProperty)vec.get(i), con);

            // Process associations
            vec = obj.getAssociations();
            for (int i=0; i<vec.size(); ++i) {
                ImportAssociation assn = (ImportAssociation)vec.get(i);

                // If source and target are not specified, Concept is source and one or other is target; 
                // namespaces and names are forced in.
                if( assn.getFromNamespace().equals("") ) {
                    assn.setFromNamespace(obj.getNamespace());
                    assn.setFromName(obj.getName());
                } 
                else
                    if( assn.getToNamespace().equals("") ) {
                        assn.setToNamespace(obj.getNamespace());
                        assn.setToName(obj.getName());
                    }

                saveAssociation(assn);
            }

            vec = obj.getDefRoles();

            // Note that roles may come in this order:
            // Grp1:
            // Role1
            // Role2
            // Grp 0:
            // Role 3

            // Organize into groups and write out at end of defroles vector
            HashMap<Integer, List<ImportRole>> roleMap = new HashMap<Integer, List<ImportRole>>();
            for (int i=0; i<vec.size(); ++i) {
                ImportRole role = (ImportRole)vec.get(i);
                // A group value that is not an integer throws and stops the rest of this concept's
                // processing.
                int group = Integer.parseInt(role.getGroup());
                if (roleMap.get(group) == null)
                    roleMap.put(group, new ArrayList<ImportRole>());
                roleMap.get(group).add(role);
            }

            // Process data elements in order
            Set<Integer> groupSet = roleMap.keySet();
            // HashMap key order is not defined, so non-zero groups are created in no set order.
            // Only group 0 is forced to run last.
            for (int groupNum: groupSet)
                if( groupNum != 0 ) con = saveDefRoleGroup(roleMap.get(groupNum), groupNum, (OntylogConcept)con);

            // Save group 0 last; it's OK if group 0 does not exist
            if (roleMap.get(0) != null)
                con = saveDefRoleGroup(roleMap.get(0), 0, (OntylogConcept)con);

            // Plain (non-defining) roles are never created. Each one is reported as an error.
            vec = obj.getRoles();
            for (int i=0; i<vec.size(); ++i)
                importer.log("Cannot create Role '"+((ImportRole)vec.get(i)).getName()+
                    "' on Concept '"+con.getName()+"'.", 6);

        } catch (DTSImportException ie) {
            // Silent exceptions come from pass-2 repeats of errors already logged in pass 1.
            if( !ie.isSilent() ) importer.log(ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Concept '"+
                obj.getName()+"':"+e.toString()+".", 6);
        }
    }

    /**
     * Process (save) a Term
     * @param obj  Term import information
     */     
    public Term saveTerm(ImportTerm obj) {

        Term term = null;

        if( importer.aborted() ) return null;

        try {

            // Is term declared with correct namespace?
            if( !obj.getNamespace().equals(fromSpace) )
                throw new DTSImportException("Improper Namespace '"+obj.getNamespace()+"'"+
                    " for Term '"+obj.getName()+"'.", pass == 2);

            term = new Term( obj.getName(), toId );

            // Set Id and code from document, if asked
            if( codeid ) {
                term.setCode(obj.getCode());

                try {
                    term.setId(getValidId(obj.getId()));
                } catch (DTSImportException ie) {
                    throw new DTSImportException("Error on Term '"+
                        obj.getName()+"':"+ie.getMessage(), pass == 2);
                }
            }

            ItemStatus status = obj.getItemStatus();
            if( status == null )
                throw new DTSImportException("Illegal Status value '"+
                    obj.getStatus()+"' on Term '"+term.getName()+".", pass == 2);

            term.setStatus(status);

            // save Term
            if( execute ) {

                if( pass == 1 ) {

                    if(debug) System.out.println("Creating Term '"+obj.getName()+"'");

                    term = queryMgr.getTermQuery().addTerm( term );

                    // maintain map of codes if they're not supplied
                    if(!codeid) termCodeMap.put(obj.getCode(), term.getCode()); 
                    
                    ++count;
                    
                    importer.log((status==ItemStatus.ACTIVE?"":(status+" "))+
                        "Term '"+obj.getName()+"' created.", 1);
                } else {

                    String code = obj.getCode();
                    // In pass 2 the term is found again by code, or by name if no code is given.
                    // It may be null if creation failed.
                    term = getTerm(obj.getName(), code, obj.getNamespace(), toId);
                }
            }


            // Returning here lets pass-1 callers and the synonym code, which creates missing
            // terms, use the created term.
            if( pass != 2 ) return term;

            // Process synonyms
            Vector vec = obj.getSynonyms();
            for (int i=0; i<vec.size(); ++i)
                saveSynonym((ImportSynonym)vec.get(i), term);

            // Process properties
            vec = obj.getProperties();
            for (int i=0; i<vec.size(); ++i)
                saveProperty((ImportProperty)vec.get(i), term);

            // Process associations
            vec = obj.getAssociations();
            for (int i=0; i<vec.size(); ++i) {
                ImportAssociation assn = (ImportAssociation)vec.get(i);

                // If source and target are not specified, this Term is source and one or other is target; 
                // namespaces and names are forced in.
                if( assn.getFromNamespace().equals("") ) {
                    assn.setFromNamespace(obj.getNamespace());
                    assn.setFromName(obj.getName());
                    assn.setFromCode(obj.getCode());
                } 
                else
                    if( assn.getToNamespace().equals("") ) {
                        assn.setToNamespace(obj.getNamespace());
                        assn.setToName(obj.getName());
                        assn.setToCode(obj.getCode());
                    }

                saveAssociation(assn);
            }

        } catch (DTSImportException ie) {
            if( !ie.isSilent() ) importer.log(ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Term '"+
                obj.getName()+"':"+e.toString()+".", 6);
        }

        return term;
    }


    /**
     * Save a Property for a Concept, Term, Namespace, Version, or Subset.
     * @param obj  Property import information
     */
    public void saveProperty(ImportProperty obj) {
        // Top-level properties are handled only in pass 2. A null owner means the owner is found
        // from the from-fields.
        if( pass == 2 ) saveProperty(obj, null);
    }

    /**
     * Save a Property for a Concept, Term, Namespace, Version, or Subset.
     * @param obj  Property import information
     * @param pobj object associated with save
     */
    private void saveProperty(ImportProperty obj, PropertiedObject pobj) {

        assert pass == 2;
        if( importer.aborted() ) return;

        DTSProperty prop = null;

        Namespace space = null;
        Subset ss = null;

        try {

            assert obj.getContent().equals(fromSpace);
            // The assert above expects the content to match fromSpace. With assertions off, a
            // different content is resolved by name, as a subset or a namespace depending on
            // isSubset.
            int pid = obj.getContent().equals(fromSpace) ? toId : getContentId(obj.getContent());

            DTSPropertyType type = getPropertyType(obj.getName(), pid);
            if( type == null )
                throw new DTSImportException("Unknown Property Type '"+obj.getName()+"("+obj.getContent()+")'");    

            // String representation of value of any type
            String value = obj.getValue();
            // Values of 4000 characters or more are cut to 3996 characters plus "...", giving
            // exactly 3999 characters.
            if( value.length() >= DTSImport.MAX_PROP_LENGTH ) {
                importer.log("Oversize value for Property '"+
                    obj.getName()+"' on Concept '"+
                    (pobj==null?obj.getFromName():pobj.getName())+"':'"+value+"'. Value will be truncated.", 5);
                value = value.substring(0,DTSImport.MAX_PROP_LENGTH-4)+"...";
            }

            // Generates exception if invalid 
            validateItem(value, itemValidatorMap.get(type));

            prop = new DTSProperty( type, value);

            switch (type.getAttachesTo()) {

                case CONCEPT:

                    // Ignore properties on concepts outside the expanded ontology if -F 
                    if( noForeign && 
                        (!obj.getContent().equals(fromSpace) ||
                        (pobj == null && 
                        ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ) )) ) {

                        importer.log("Property '"+obj.getName()+"' on Concept "+
                            (pobj==null?obj.getFromName():pobj.getName())+ 
                            "' in Namespace '"+obj.getFromNamespace()+"' ignored.", 1);

                        return;
                    }

                    if( pobj == null ) {

                        pid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());

                        // Get referenced concept
                        if( obj.getFromName().equals("") )
                            throw new DTSImportException("Empty Concept Name.");

                        // Owners are fetched when writing, or, when validating, only for foreign
                        // namespaces when -L is absent. With -L, foreign references are not
                        // checked here.
                        if( execute || pid != toId && !inList ) {

                            pobj = queryMgr.getDTSConceptQuery().findConceptByName(obj.getFromName(), pid, noCASD);

                            if (pobj == null) 
                                throw new DTSImportException("Unknown Concept '"+obj.getFromName()+
                                    "' in Namespace '"+obj.getFromNamespace()+"'.");
                        }
                    } 

                    // Do qualifiers 
                    Vector<ImportQualifier> quals = obj.getQualifiers();
                    for (int i=0; i<quals.size(); ++i)
                        saveQualifier(quals.get(i), prop, obj.getName());

                    if( execute ) {

                        if(debug) System.out.println("Creating Property '"+obj.getName()+
                            "' on Concept '"+pobj.getName()+"'");

                        queryMgr.getDTSConceptQuery().addProperty((DTSConcept)pobj, prop);

                        importer.log("Property '"+obj.getName()+"' created on Concept '"+
                            createReference(pobj, obj.getFromNamespace())+"'.", 1);

                        ++count;
                    }
                    break;


                case TERM:

                    // Ignore properties on Terms outside the expanded ontology if -F 
                    if( noForeign && 
                        (!obj.getContent().equals(fromSpace) ||
                        (pobj == null && 
                        ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ) )) ) {

                        importer.log("Property '"+obj.getName()+"' on Term "+
                            (pobj==null?obj.getFromName():pobj.getName())+ 
                            "' in Namespace '"+obj.getFromNamespace()+"' ignored.", 1);

                        return;
                    }

                    if( pobj == null ) {

                        pid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());

                        // Get referenced Term
                        if( obj.getFromName().equals("") )
                            throw new DTSImportException("Empty Term Name.");

                        if( execute || pid != toId && !inList ) {

                            pobj = getTerm(obj.getFromName(), obj.getFromCode(), obj.getFromNamespace(), pid); 

                            if (pobj == null) 
                                throw new DTSImportException("Unknown Term '"+obj.getFromName()+
                                    "' in Namespace '"+obj.getFromNamespace()+"'.");
                        }
                    } 

                    // Do qualifiers 
                    quals = obj.getQualifiers();
                    for (int i=0; i<quals.size(); ++i)
                        saveQualifier(quals.get(i), prop, obj.getName());

                    if( execute ) {

                        if(debug) System.out.println("Creating Property '"+obj.getName()+
                            "' on Term '"+pobj.getName()+"'");


                        queryMgr.getTermQuery().addProperty((Term)pobj, prop);

                        importer.log("Property '"+obj.getName()+"' created on Term '"+
                            createReference(pobj, obj.getFromNamespace())+"'.", 1);

                        ++count;
                    }
                    break;


                case VERSION:
                case NAMESPACE:

                    assert pobj == null;

                    // Ignore properties on namespaces outside the expanded ontology if -F 
                    if( noForeign && 
                        (!obj.getContent().equals(fromSpace) ||
                        ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ) )) {

                        importer.log("Property '"+obj.getName()+"' on Namespace '"+
                            obj.getFromNamespace()+"' ignored.", 1);

                        return;
                    }

                    // An empty from-namespace means the target itself. The namespace-property code
                    // below then writes to the cached namespace object.
                    pid = obj.getFromNamespace().equals("") ? toId : importer.getSpaceId(obj.getFromNamespace());

                    if( execute || pid != toId && !inList ) {

                        // Get referenced namespace. 
                        space = queryMgr.getNamespaceQuery().findNamespaceById(pid);
                        if (space == null) 
                            throw new DTSImportException("Unknown Namespace '"+obj.getFromNamespace()+"'.");
                    } 

                    // Do qualifiers 
                    quals = obj.getQualifiers();
                    for (int i=0; i<quals.size(); ++i)
                        saveQualifier(quals.get(i), prop, obj.getName());

                    if( type.getAttachesTo() == ModifiesItemType.NAMESPACE ) {

                        if( execute ) {

                            String name;
                            if( pid == toId ) {
                                name = namespace.getName();
                                namespace = queryMgr.getNamespaceQuery().addProperty(namespace, prop);
                            } 
                            else {
                                name = space.getName();
                                space = queryMgr.getNamespaceQuery().addProperty(space, prop);
                            }

                            if(debug) System.out.println("Property '"+obj.getName()+
                                "' created on Namespace '"+name+"'");

                            importer.log("Property '"+obj.getName()+"' created on Namespace '"+
                                name+"'.", 1);
                            ++count;
                        }
                    } 
                    else {

                        // If not current version, ignore property and report
                        if( pid > 0 && pid != toId && !isCurrentNamespaceVersion(obj.getFromVersion(), pid) )  {
                            importer.log("Property '"+obj.getName()+"' on Version '"+obj.getFromVersion()+
                                "' of Namespace '"+obj.getFromNamespace()+"' ignored. Version is not Current.", 5);
                            return;
                        }

                        if( execute ) {

                            String name, vname;
                            if( pid == toId ) {
                                name = namespace.getName();
                                vname = version.getName();
                                // The cached version is replaced with the returned one, so later
                                // version properties build on it.
                                version = queryMgr.getNamespaceQuery().addVersionProperty(version, prop);
                            }
                            else {
                                name = space.getName();
                                ContentVersion ver;
                                ver = queryMgr.getNamespaceQuery().getContentVersion(pid);
                                vname = ver.getName();
                                ver = queryMgr.getNamespaceQuery().addVersionProperty(ver, prop);
                            }

                            if(debug) System.out.println("Property '"+obj.getName()+"' created on Version '"+vname+
                                "' of Namespace '"+name+"'.");

                            importer.log("Property '"+obj.getName()+"' created on Version '"+vname+
                                "' of Namespace '"+name+"'.", 1);
                            ++count;
                        }
                    }
                    break;


                case SUBSET_VERSION:
                case SUBSET:

                    assert pobj == null;

                    // Ignore properties on subsets outside the expanded ontology if -F
                    if( noForeign && 
                        (!obj.getContent().equals(fromSpace) ||
                        ( !obj.getFromSubset().equals("") && !obj.getFromSubset().equals(fromSpace) ) )) {

                        importer.log("Property '"+obj.getName()+"' on Subset '"+
                            obj.getFromName()+"' ignored.", 1);

                        return;
                    }

                    pid = obj.getFromSubset().equals("") ? toId : importer.getSubsetId(obj.getFromSubset());
                    if( execute || pid != toId && !inList ) {

                        // Get referenced Subset. 
                        ss = queryMgr.getSubsetQuery().findSubsetById(pid, SubsetDescriptor.NO_ATTRIBUTES);
                        if (ss == null) 
                            throw new DTSImportException("Unknown Subset '"+obj.getFromSubset()+"'.");
                    } 

                    // Do qualifiers 
                    quals = obj.getQualifiers();
                    for (int i=0; i<quals.size(); ++i)
                        saveQualifier(quals.get(i), prop, obj.getName());

                    if( type.getAttachesTo() == ModifiesItemType.SUBSET ) {

                        if( execute ) {

                            String name;
                            if( pid == toId ) {
                                name = subset.getName();
                                subset = queryMgr.getSubsetQuery().addProperty(subset, prop);
                            }
                            else {    
                                name = ss.getName();
                                ss = queryMgr.getSubsetQuery().addProperty(ss, prop);
                            }

                            if(debug) System.out.println("Property '"+obj.getName()+"' created on Subset '"+name+"'");

                            importer.log("Property '"+obj.getName()+"' created on Subset '"+
                                name+"'.", 1);
                            ++count;
                        }
                    } 
                    else {

                        // If not current version, ignore property and report
                        if( pid > 0 && pid != toId && !isCurrentSubsetVersion(obj.getFromVersion(), pid) )  {
                            importer.log("Property '"+obj.getName()+"' on Version '"+obj.getFromVersion()+
                                "' of Subset '"+obj.getFromSubset()+"' ignored. Version is not Current.", 5);
                            // Unlike the namespace case, which returns, this break also leaves the
                            // switch, with the same effect of skipping the property.
                            break;
                        }

                        if( execute ) {

                            String name, vname;
                            if( pid == toId ) {
                                name = subset.getName();
                                vname = version.getName();
                                version = queryMgr.getSubsetQuery().addVersionProperty(version, prop);
                            }
                            else {
                                name = ss.getName();
                                ContentVersion ver = queryMgr.getSubsetQuery().getContentVersion(pid);
                                vname = ver.getName();
                                ver = queryMgr.getSubsetQuery().addVersionProperty(ver, prop);
                            }

                            if(debug) System.out.println("Property '"+obj.getName()+"' created on Version '"+vname+
                                "' of Subset '"+name+"'.");

                            importer.log("Property '"+obj.getName()+"' created on Version '"+vname+
                                "' of Subset '"+name+"'.", 1);
                            ++count;
                        }

                    }
                    break;

            }
        } catch (DTSImportException ie) {
            ie.printStackTrace();
            importer.log("Error "+getActionName()+" Property '"+obj.getName()+"': "+ ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Property '"+
                obj.getName()+"'"+(pobj==null?"":"' on '"+pobj.getName()+"'")+
                ":"+e.toString()+".", 6);
        }      
    }

    /**
     * Save a Synonym
     * @param obj  Synonym import information
     */  
    public void saveSynonym(ImportSynonym obj) {
        // Top-level synonyms are handled only in pass 2 and are treated as concept-side. The cast
        // picks that overload.
        if( pass == 2 ) saveSynonym(obj, (DTSConcept)null);
    }

    /**
     * Save a Synonym.
     * @param obj  Synonym import information
     * @param con Concept associated with save
     */
    private void saveSynonym(ImportSynonym obj, DTSConcept con) {

        Term term = null;

        assert pass == 2;
        if( importer.aborted() ) return;

        // Ignore synonyms where source concept is not the expanded ontology if -F
        if( noForeign && 
            (!obj.getNamespace().equals(fromSpace) ||
            (con == null &&
            ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ||
            !obj.getToNamespace().equals("") && !obj.getToNamespace().equals(fromSpace)))) ) {

            importer.log("Synonym '"+obj.getName()+"' on Concept '"+
                (con==null?obj.getFromName():con.getName())+"' in Namespace '"+obj.getFromNamespace()+"' ignored.",
                1);

            return;
        }

        try {

            int sid = obj.getNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getNamespace());

            AssociationType type = getAssociationType(obj.getName(), sid);
            if( type == null )
                throw new DTSImportException("Unknown Synonym Type '"+obj.getName()+"["+obj.getNamespace()+"]'");

            if( con == null ) {

                int cid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());

                // Get referenced concept
                if( obj.getFromName().equals("") )
                    throw new DTSImportException("Empty Concept Name.");

                if( execute || cid != toId && !inList ) {

                    con = queryMgr.getDTSConceptQuery().findConceptByName(obj.getFromName(), cid, noCASD);

                    if (con == null) 
                        throw new DTSImportException("Unknown Concept '"+obj.getFromName()+
                            "' in Namespace '"+obj.getFromNamespace()+"'.");
                }

            } 

            // Now get the Term. If we're not executing, ignore it if it's not in the loaded set. 
            int tid = obj.getToNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getToNamespace());

            if( obj.getToName().equals("") )
                throw new DTSImportException("Empty Term Name.");

            // When validating with -L, or when the term is in the target namespace, the term is
            // not looked up. The missing-term creation below then never runs.
            if( execute || (tid != toId && !inList) ) {

                term = getTerm(obj.getToName(), obj.getToCode(), obj.getToNamespace(),tid);                 

                if (term == null) {

                    // A missing term in the target namespace is created on the spot with only a
                    // name and namespace. A missing term in a foreign namespace is an error.
                    if( tid != toId ) {
                        throw new DTSImportException("Unknown Term '"+obj.getToName()+
                            "' in Namespace '"+obj.getToNamespace()+"'.");

                    } 
                    else {
                        ImportTerm tobj = new ImportTerm();
                        tobj.setNamespace(obj.getToNamespace());
                        tobj.setName(obj.getToName());
                        term = saveTerm(tobj);
                        if( term == null ) term = queryMgr.getTermQuery().addTerm(new Term(obj.getToName(), toId));
                    }
                }
            }

            if( execute ) {

                // The preferred flag uses tf, so only "true", "1" or "yes" marks the synonym
                // preferred.
                Synonym syn = new Synonym(con, type, term, tf(obj.getPreferred()));

                if(debug) System.out.println("Creating Synonym '"+obj.getToName()+
                    "' on Concept '"+con.getName()+"'");

                if( !queryMgr.getDTSConceptQuery().addSynonym(syn) )
                    throw new DTSImportException("Error creating Synonym '"+obj.getToName()+
                        "' on Concept '"+con.getName()+"'");

                ++count;

                importer.log("Synonym '"+obj.getToName()+"' created on Concept '"+
                    createReference(con, obj.getToNamespace())+"'", 1);
            }

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Synonym '"+obj.getToName()+"': "+ ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Synonym '"+obj.getToName()+"' on Concept '"+
                con.getName()+"':"+e.toString()+".", 6);
        }      
    }

    /**
     * Save a Synonym.
     * @param obj  Synonym import information
     * @param term Term associated with save
     */
    private void saveSynonym(ImportSynonym obj, Term term) {

        DTSConcept con = null;

        assert pass == 2;
        if( importer.aborted() ) return;

        if( noForeign && 
            (!obj.getNamespace().equals(fromSpace) ||
            (term == null &&
            ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ||
            !obj.getToNamespace().equals("") && !obj.getToNamespace().equals(fromSpace)))) ) {

            importer.log("Synonym '"+obj.getName()+"' on Term '"+
                (term==null?obj.getFromName():term.getName())+"' in Namespace '"+obj.getFromNamespace()+"' ignored.",
                1);

            return;
        }

        try {

            int sid = obj.getNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getNamespace());

            AssociationType type = getAssociationType(obj.getName(), sid);
            if( type == null )
                throw new DTSImportException("Unknown Synonym Type '"+obj.getName()+"["+obj.getNamespace()+"]'");

            if( term == null ) {

                // Get referenced Term
                int tid = obj.getToNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getToNamespace());
                if( obj.getToName().equals("") )
                    throw new DTSImportException("Empty Term Name.");

                // Same lookup rule as on the concept side. A missing local term is created through
                // saveTerm.
                if( execute || ( tid != toId && !inList) ) {

                    term = getTerm(obj.getToName(), obj.getToCode(), obj.getToNamespace(),tid);
                    
                    if (term == null) {

                        if( tid != toId )
                            throw new DTSImportException("Unknown Term '"+obj.getToName()+
                            "' in Namespace '"+obj.getToNamespace()+"'.");

                        else {
                            ImportTerm tobj = new ImportTerm();
                            tobj.setNamespace(obj.getToNamespace());
                            tobj.setName(obj.getToName());
                            term = saveTerm(tobj);
                            if( term == null ) term = queryMgr.getTermQuery().addTerm(new Term(obj.getToName(), toId));
                        }
                    }
                }
            }

            // Get concept
            int cid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());
            if( obj.getFromName().equals("") )
                throw new DTSImportException("Empty Concept Name.");

            if( execute || cid != toId && !inList ) {

                con = queryMgr.getDTSConceptQuery().findConceptByName(obj.getFromName(), cid, noCASD);

                if (con == null) 
                    throw new DTSImportException("Unknown Concept '"+obj.getFromName()+
                        "' in Namespace '"+obj.getFromNamespace()+"'.");
            }

            if( execute ) {

                Synonym syn = new Synonym(con, type, term, tf(obj.getPreferred()));

                if(debug) System.out.println("Creating Synonym '"+obj.getToName()+
                    "' on Term '"+term.getName()+"'");

                if( !queryMgr.getDTSConceptQuery().addSynonym(syn) )
                    throw new DTSImportException("Error creating Synonym '"+obj.getToName()+
                        "' on Term '"+term.getName()+"'");

                ++count;
                importer.log("Synonym '"+obj.getFromName()+"' created on Term '"+
                    createReference(term, obj.getToNamespace())+"'", 1);
            }

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Synonym '"+obj.getFromName()+"': "+ ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Synonym '"+obj.getFromName()+"' on Term '"+
                term.getName()+"':"+e.toString()+".", 6);
        }      
    }

    /**
     * Get a Term 
     * @param name Term name
     * @param code Term code, or null
     * @param spaceName Namespace name
     * @param spaceId Namespace Id
     */
    private Term getTerm(String name, String code, String spaceName, int spaceId) throws DTSImportException {
        
        Term term = null;
        // The search options are shared, so the namespace id is reset on every call before the
        // search.
        topts.setNamespaceId(spaceId);
        
        try {
            
            // If code specified, use it
            if( execute && code != null  && !code.equals("") ) {

                // Map to correct code if not supplied natively
                if( !codeid && spaceId == toId ) code = termCodeMap.get(code);
                
                if( code == null )
                    throw new DTSImportException("Error fetching Term '"+name+"'; Term Code is null.");

                term = queryMgr.getTermSearchQuery().findTermByCode(code, spaceId, noTASD);  
                
                return term;
            }

            // Else get by name
            // Find all Terms with desired name, then list as warning if more than one, 
            // it's a potential problem, in validation, or logically.
            Term terms[] = queryMgr.getTermSearchQuery().findTermsByName(name, spaceId, noTASD);  

            ArrayList<Term> matchList = new ArrayList<Term>();
            // The name search can return partial matches, so only exact, case-sensitive names are
            // kept.
            for(int n=0; n<terms.length; ++n) 
                if( terms[n].getName().equals(name) )
                    matchList.add(terms[n]);

            // When names are ambiguous, the first exact match is used and a warning is logged.
            if( matchList.size() > 1 )
                importer.log("Multiple Terms with name '"+name+"' in Namespace '"+
                    spaceName+"' are present. First has been used.", 5);

            if( matchList.size() > 0 )
                term = matchList.get(0);
    
            return term;
            
        } catch (Exception e) {
            e.printStackTrace();
            String mess = "Error accessing Term '"+name+"'";
            if( code != null && !code.equals("") ) mess += " with Code "+code;
            throw new DTSImportException(mess+" from Namespace '"+spaceName+"'.");         
        }    
    }


    /**
     * Save an Association
     * @param obj  Association import information
     */  
    public void saveAssociation(ImportAssociation obj) {
        // Top-level associations are handled only in pass 2, with the source taken from the
        // from-fields.
        if( pass == 2 ) saveAssociation(obj, null);
    }

    /**
     * Save an Association
     * @param obj  Association import information
     * @param fobj Concept or Term associated with save
     */
    private void saveAssociation(ImportAssociation obj, DTSObject fobj) {

        QualifiedAssociation assn = null;

        assert pass == 2;
        if( importer.aborted() ) return;

        if( noForeign && 
            (!obj.getNamespace().equals(fromSpace) ||
            (fobj == null &&
            ( !obj.getFromNamespace().equals("") && !obj.getFromNamespace().equals(fromSpace) ||
            !obj.getToNamespace().equals("") && !obj.getToNamespace().equals(fromSpace)))) ) {

            importer.log("Association '"+obj.getName()+"' on Concept '"+
                (fobj==null?obj.getFromName():fobj.getName())+"' in Namespace '"+obj.getFromNamespace()+"' ignored.",
                1);

            return;
        }

        try {

            // Get Association type
            int aid = obj.getNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getNamespace());
            AssociationType type = getAssociationType(obj.getName(), aid);

            if( type == null )
                throw new DTSImportException("Unknown Association Type '"+obj.getName()+"["+obj.getNamespace()+"]'");

            // Use conditionals to distinguish C and T cases. 
            if( type.getItemsConnected().equals(ItemsConnected.CONCEPTS) ) {

                // get source concept...use passed in value if it exists
                if( fobj == null ) {

                    int fid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());

                    // Get referenced concept
                    if( obj.getFromName().equals("") )
                        throw new DTSImportException("Empty Source Concept Name.");

                    if( execute || (fid != toId && !inList) ) {

                        fobj = queryMgr.getDTSConceptQuery().findConceptByName(obj.getFromName(), fid, noCASD);
                        if (fobj == null) 
                            throw new DTSImportException("Unknown Concept '"+obj.getFromName()+
                                "' in Namespace '"+obj.getFromNamespace()+"'.");
                    }
                }

                // Get target concept
                DTSObject tobj;
                int tid = obj.getToNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getToNamespace());
                if( obj.getToName().equals("") )
                    throw new DTSImportException("Empty Target Concept Name.");

                if( execute || (tid != toId && !inList) ) {

                    tobj =  queryMgr.getDTSConceptQuery().findConceptByName(obj.getToName(), tid, noCASD);
                    if (tobj == null) 
                        throw new DTSImportException("Unknown Concept '"+obj.getToName()+
                            "' in Namespace '"+obj.getToNamespace()+"'.");
                }
                else
                    tobj = null;

                // When validating, either end may be null. The association is built only so
                // qualifiers can be checked against it.
                assn = new ConceptAssociation((DTSConcept)fobj, type, (DTSConcept)tobj);

                // Do qualifiers 
                Vector<ImportQualifier> quals = obj.getQualifiers();
                for (int i=0; i<quals.size(); ++i)
                    saveQualifier(quals.get(i), (ConceptAssociation)assn, obj.getName());

                if( execute ) {

                    if(debug) System.out.println("Creating Association '"+obj.getName()+
                        "' between Concept '"+obj.getFromName()+"' and Concept '"+obj.getToName()+"'");

                    if( !queryMgr.getAssociationQuery().addConceptAssociation((ConceptAssociation)assn) )
                        throw new DTSImportException("Error creating Association '"+obj.getName()+
                            "' between Concept '"+obj.getFromName()+"' and Concept '"+obj.getToName()+"'");


                    importer.log("Association '"+obj.getName()+"' created between Concept '"+
                        createReference(fobj, obj.getFromNamespace())+"' and Concept '"+
                        createReference(tobj, obj.getToNamespace())+"'", 1);

                    ++count;
                }

            } 
            else {

                // get source term...use passed in value if it exists
                if( fobj == null ) {

                    int fid = obj.getFromNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getFromNamespace());

                    // Get referenced term
                    if( obj.getFromName().equals("") )
                        throw new DTSImportException("Empty Source Term Name.");

                    if( execute || ( fid != toId && !inList ) ) {

                        fobj = getTerm(obj.getFromName(), obj.getFromCode(), obj.getFromNamespace(),fid);
                        if (fobj == null) 
                            throw new DTSImportException("Unknown Term '"+obj.getFromName()+
                            "' in Namespace '"+obj.getFromNamespace()+"'.");
                    }
                }

                // Get target term
                DTSObject tobj;
                int tid = obj.getToNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getToNamespace());
                if( obj.getToName().equals("") )
                    throw new DTSImportException("Empty Target Term Name.");

                if( execute || ( tid != toId && !inList ) ) {

                    tobj = getTerm(obj.getToName(), obj.getToCode(), obj.getToNamespace(), tid);   
                    
                    if (tobj == null) 
                        throw new DTSImportException("Unknown Term '"+obj.getToName()+
                            "' in Namespace '"+obj.getToNamespace()+"'.");
                }
                else
                    tobj = null;

                assn = new TermAssociation((Term)fobj, type, (Term)tobj);

                // Do qualifiers 
                Vector<ImportQualifier> quals = obj.getQualifiers();
                for (int i=0; i<quals.size(); ++i)
                    saveQualifier(quals.get(i), (TermAssociation)assn, obj.getName());

                if( execute ) {

                    if(debug) System.out.println("Creating Association '"+obj.getName()+
                        "' between Term '"+obj.getFromName()+"' and Term '"+obj.getToName()+"'");

                    if( !queryMgr.getAssociationQuery().addTermAssociation((TermAssociation)assn) )
                        throw new DTSImportException("Error creating Association '"+obj.getName()+
                            "' between Term '"+obj.getFromName()+"' and Term '"+obj.getToName()+"'");

                    importer.log("Association '"+obj.getName()+"' created between Term '"+
                        createReference(fobj, obj.getFromNamespace())+"' and Term '"+
                        createReference(tobj, obj.getToNamespace())+"'", 1);

                    ++count;
                }
            }

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Association '"+obj.getName()+"': "+ ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Association '"+obj.getName()+
                "' between '"+obj.getFromName()+"' and '"+
                obj.getToName()+"':"+e.toString()+".", 6);
        }
    }

    /**
     * Save a Qualifier for a Property or Association.
     * @param obj  Qualifier import information
     * @param qobj the object associated with the qualifier 
     * @param name name of object associated to qualifier
     */
    private void saveQualifier(ImportQualifier obj, QualifiedObject qobj, String name) {

        if( importer.aborted() ) return;

        if( noForeign && !obj.getContent().equals(fromSpace) ) {
            importer.log("Qualifier '"+obj.getName()+"' ignored.", 1);
            return;
        }

        try {

            // Declared member of expanded ontology? If not, validation was bypassed somehow
            // or a change was made in -F processing
            int qid = obj.getContent().equals(fromSpace) ? toId : getContentId(obj.getContent());

            if( !obj.getContent().equals(fromSpace) )
                throw new DTSImportException("Improper Content Object '"+obj.getContent()+
                    "' for Qualifier '"+obj.getName()+"'.");

            // Get type. 
            QualifierType type = getQualifierType(obj.getName(), qid);

            if( type == null )
                throw new DTSImportException("Unknown Qualifier Type '"+obj.getName()+"("+obj.getContent()+")'");            

            // Generates exception if invalid 
            validateItem(obj.getValue(), itemValidatorMap.get(type));

            if( execute ) {

                // Create Qualifier; place values directly from file
                DTSQualifier qual = new DTSQualifier( type, obj.getValue() );

                // Add to object
                if(debug) System.out.println("Creating Qualifier '"+obj.getName()+
                    "' on '"+name+"'");

                // The qualifier is attached only to the in-memory object. It is stored when its
                // owner property or association is saved afterwards.
                qobj.addQualifier(qual);
                ++count;

                importer.log("Qualifier '"+obj.getName()+"' created on '"+name+"'.", 1);
            }

        } catch (DTSImportException ie) {
            importer.log("Error "+getActionName()+" Qualifier '"+obj.getName()+
                "' on '"+name+"': "+ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Qualifier '"+obj.getName()+
            "' on '"+name+"':"+e.toString()+".", 6);
        }
    }

    /**
     * Save a Defining Role Group
     * @param roleList  Defining Role import information list
     * @param grp group number
     * @param con Concept to associate group to
     */
    private OntylogConcept saveDefRoleGroup(List<ImportRole> roleList, int grp, OntylogConcept con) {

        importer.log("Processing Role Group "+grp+" on Concept '"+con.getName()+"'.", 1);

        // Handle special case of no roles
        if (roleList.size() == 0)
            return con;

        // Create Roles first
        ArrayList<DTSRole> roles = new ArrayList<DTSRole>();
        for (ImportRole role: roleList) {
            con = saveDefRole(role, con);
            if( importer.aborted() ) return con;
            // Roles that failed or were not written (validate-only) have a null role and are left
            // out of the group.
            if( role.getRole() != null )
                roles.add(role.getRole());
        }

        // Add group. trap group 0 - it does not need to be grouped
        // After grouping, refresh the concept.
        if( execute && grp != 0 ) {

            try {
                if(debug) System.out.println("Grouping "+roles.size()+" Defining Roles"+
                    " on Concept '"+con.getName()+"'");

                int g = queryMgr.getOntylogExtConceptQuery().createRoleGroup(con, roles.toArray(new DTSRole[0]));

                importer.log("Group "+g+" of "+roles.size()+" Defining Roles created on Concept '"+con.getName()+"'", 1);

                // "Synchronize"
                con = refreshForKind(con);
            } 
            catch (Exception e) {
                e.printStackTrace();
                importer.log("Error grouping Defining Roles on Concept '"+
                    con.getName()+"':"+e.toString()+".", 6);
            }
        }

        return con;
    }

    /**
     * Save a Defining Role
     * @param obj  Defining Role import information
     * @param con Concept associated with save
     */
    private OntylogConcept saveDefRole(ImportRole obj, OntylogConcept con) {

        if( importer.aborted() ) return con;

        try {
            // trap for multiple calls to group
            obj.setRole(null);

            int rid = obj.getNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getNamespace());

            // Get role type
            DTSRoleType type = getRoleType(obj.getName(), rid);
            if( type == null )
                throw new DTSImportException("Unknown Role Type '"+obj.getName()+"["+obj.getNamespace()+"]'");

            int tid = obj.getToNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getToNamespace());

            // Get Role concept
            OntylogConcept rcon;
            if( obj.getToName().equals("") )
                throw new DTSImportException("Empty Role Concept Name.");

            if( execute || (tid != toId && !inList) ) {

                // Fetched with defCASD so the role's value concept carries its Kind.
                rcon = (OntylogConcept) queryMgr.getDTSConceptQuery().findConceptByName(obj.getToName(), tid, defCASD);
                if (rcon == null) 
                    throw new DTSImportException("Unknown Role Concept '"+obj.getToName()+
                        "' in Namespace '"+obj.getToNamespace()+"'.");
            }
            else
                rcon = null;

            // Get role modifier
            RoleModifier mod;
            String s = obj.getModifier();
            if( s.equalsIgnoreCase(RoleModifier.SOME.toString()) )
                mod = RoleModifier.SOME;
            else
                if( s.equalsIgnoreCase(RoleModifier.ALL.toString()) )
                    mod = RoleModifier.ALL;
                else
                    throw new DTSImportException("Unknown Role Modifier: "+s+
                        " for Defining Role '"+type.getName()+"'='"+rcon.getName()+"' to Concept '"+con.getName()+"'");


            // Create role with no group
            DTSRole role = new DTSRole (type, rcon, mod, 0);

            if( execute ) {

                if(debug) System.out.println("Adding Defining Role '"+type.getName()+
                    "'='"+rcon.getName()+"' to Concept '"+con.getName()+"'");

                if( !queryMgr.getOntylogExtConceptQuery().addDefiningRole(con, role) )
                    throw new DTSImportException("Error adding Defining Role '"+type.getName()+
                        "'='"+rcon.getName()+"' to Concept '"+con.getName()+"'");

                importer.log("Defining Role '"+type.getName()+"'='"+rcon.getName()+"' added to Concept '"+con.getName()+"'", 1);

                ++count;

                // "synchronize"
                con = refreshForKind(con);

                // The stored role is found by matching on the refreshed concept, so the grouping
                // step uses the server's instance.
                obj.setRole(findRole(con, role));
            }

        } catch (DTSImportException ie) {
            importer.log(ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Defining Role '"+obj.getName()+"'='"+obj.getToName()+"' to Concept '"+
                con.getName()+"':"+e.toString()+".", 6);
        }

        return con;
    }

    /**
     * Find a DTSRole on a concept
     * @param con concept
     * @param role role
     * @return matching DTSRole, or null if not found
     */
    private DTSRole findRole(OntylogConcept con, DTSRole role) throws Exception {

        DTSRole[] roles = con.getFetchedDefiningRoles();
        for (DTSRole newRole: roles) {
            // A match requires the same group number, modifier, role type and value concept.
            if (newRole.getGroupNum() == role.getGroupNum()
                && newRole.getRoleModifier().equals(role.getRoleModifier())
                    && newRole.getRoleType().equals(role.getRoleType())
                        && newRole.getValueConcept().equals(role.getValueConcept()))
                return newRole;
        }
        return null;
    }

    /**
     * Save a Defining Concept
     * @param obj  Defining Concept import information
     * @param con Concept associated with save
     */
    private OntylogConcept saveDefConcept(ImportDefConcept obj, OntylogConcept con) {

        if( importer.aborted() ) return con;

        OntylogConcept dcon = null;
        try {

            // Get referenced concept
            int cid = obj.getNamespace().equals(fromSpace) ? toId : importer.getSpaceId(obj.getNamespace());

            if( obj.getName().equals("") )
                throw new DTSImportException("Empty Defining Concept Name.");

            // Only foreign defining concepts are looked up here. For a same-namespace concept,
            // dcon stays null, so it is always deferred for resolution at the end of pass 1.
            if( cid != toId && !inList ) {

                dcon = (OntylogConcept) queryMgr.getDTSConceptQuery().findConceptByName(obj.getName(), cid, defCASD);
                if (dcon == null) 
                    throw new DTSImportException("Unknown Defining Concept '"+obj.getName()+
                        "' in Namespace '"+obj.getNamespace()+"'.");
            }

            if (!execute) 
                return con;

            // If defining concept exists and has a Kind, add it
            if( dcon != null && dcon.getFetchedKind() != null && !dcon.getFetchedKind().equals(Kind.NO_KIND) ) {

                if(debug) System.out.println("Saving Defining Concept '"+dcon.getName()+
                    "' to Concept '"+con.getName()+"'");

                con = setDefiningConcept(dcon, con);
                // The concept becomes a root in this set, so concepts deferred on it are resolved
                // in finish.
                rootSet.add(con);
                return con;
            }

            // If still not there, move to map and try adding after all concepts loaded. 
            if(debug) System.out.println("Defining Concept '"+obj.getName()+
                "' does not exists or has no Kind. Operation deferred.");

            deferDefiningConcept(obj, con); 

            return con;

        } catch (DTSImportException ie) {
            importer.log(ie.toString(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error "+getActionName()+" Defining Concept '"+obj.getName()+
                "' for Concept '"+con.getName()+"':"+e.toString()+".", 6);
        }

        return con;
    }

    /**
     * Applies referenced concept to an existing concept 
     * @param dcon referenced concept
     * @param con concept to set
     */
    public OntylogConcept setDefiningConcept(OntylogConcept dcon, OntylogConcept con) throws Exception {

        if( !queryMgr.getOntylogExtConceptQuery().addDefiningConcept(con, dcon) )
            throw new DTSImportException("Error adding Defining Concept '"+dcon.getName()+
                "' to Concept '"+con.getName()+"'.");

        importer.log("Defining Concept '"+dcon.getName()+"' added to Concept '"+con.getName()+"'", 1);
        ++count;

        // Refreshing returns the concept with its updated Kind and definition for later steps.
        return refreshForKind(con);
    }

    /**
     * Applies the related Defining Concept 
     * @param defcon Defining Concept to apply
     */
    private void resolveDefiningConcepts(OntylogConcept defcon) {

        Vector<OntylogConcept> conList = defConMap.get(defcon.getName());

        if( conList != null ) {

            for(OntylogConcept con: conList) {

                try {
                    // A resolved concept can in turn be the defining concept for others, so the
                    // method recurses on it. The map entry is removed only after all its
                    // dependents are done.
                    con = setDefiningConcept(defcon, con);
                } catch (Exception e) {
                    e.printStackTrace();
                    importer.log("Error updating Defining Concept '"+defcon.getName()+
                        "' on Concept '"+con.getName()+"':"+e.toString()+".", 6);
                }

                // This concept may be the root to some deferred ones too
                resolveDefiningConcepts(con);
            }

            // Remove the resolved entry
            defConMap.remove(defcon.getName());
        }
    }

    /**
     * Defers definition until target is fully added. 
     * @param obj DefConcept reference
     * @param con Concept for which reference is destined
     */
    private void deferDefiningConcept(ImportDefConcept obj, OntylogConcept con) {

        // Add Defining Concept to map if it's not already there
        if( !defConMap.containsKey(obj.getName()) )
            defConMap.put(obj.getName(), new Vector<OntylogConcept>());

        // Add current concept to list
        defConMap.get(obj.getName()).add(con);
    }

    /**
     * Gets a concept with Kind
     * @param con Concept to check
     */
    private OntylogConcept refreshForKind(OntylogConcept con) throws Exception {
        return (OntylogConcept) queryMgr.getDTSConceptQuery().findConceptById( con.getId(), con.getNamespaceId(), defCASD);
    }

    /**
     * Attempts to create a v4 root. Prints errors, if necessary
     * @param con Concept to create as root
     * @param obj ImportConcept physical object 
     */
    private boolean createV4Root(DTSConcept con, ImportConcept obj) {

        AssociationType type;

        try {
            // Get parent type for V4 navigation
            if( !isOntylog )
                type = getParentType(con);
            else
                type = null;

            // Add root
            queryMgr.getNamespaceQuery().addRootConcept( type, con );

            // If Ontylog, add Kind
            if( isOntylog ) {
                // The Kind comes from the target namespace, even for extension namespaces.
                queryMgr.getOntylogExtConceptQuery().updateKind((OntylogConcept)con, getKind(obj.getKind(), toId));
                // track root for Defining Concept resolution
                rootSet.add((OntylogConcept)con);
            }
            return true;

        } catch (Exception e) { 
            e.printStackTrace();
            importer.log("Error marking Concept '"+con.getName()+"' as root:"+e.toString()+".", 6);
        }
        return false;
    }

    /**
     * Create a text reference to a concept or term, using namespace if nescessary
     * @param obj Referenced object
     * @param nsname name of referenced object namespace
     */
    private String createReference(DTSObject obj, String nsname) {

        // Objects in the target are shown by name alone. Others get a "[namespace]" suffix, for
        // example "Heart[Base]".
        if( obj.getNamespaceId() == toId )
            return obj.getName();

        return obj.getName()+"["+nsname+"]";
    }

    /**
     * Validates an Id
     * @param idText ID as text from the XML
     * Return validated id
     */ 
    private int getValidId(String idText) throws DTSImportException {

        try {
            int val = Integer.parseInt(idText);
            // Ids must be positive. "0" and "-3" are rejected, and "abc" is rejected as not an
            // integer.
            if( val <= 0 )
                throw new DTSImportException("Non-positive Id '"+idText+"' specified.");

            return val;

        } catch (NumberFormatException nfe) {
            throw new DTSImportException("Non-Integer Id '"+idText+"' specified.");
        }
    }

    /** 
     * Validates a value 
     * @param value value as text from the XML
     * @param validator validator to using for validation 
     */
    static void validateItem(String value, Validator validator) throws DTSImportException {

        // Empty values are always rejected, even when there is no validator.
        if( value == null || value.equals("")) 
            throw new DTSImportException("Empty value.");

        if(validator == null) return;

        String err = null; // error trap

        // Validate regex
        if( validator.getValidatorMethod() == Validator.ValidatorMethod.REGEX ) {
            String regex="";
            try {
                regex = validator.getRegex();
                // Exceptions from reading the validator are printed and then ignored, so the value
                // passes.
                err = validateRegEx(regex, value);
            } catch (Exception e) { e.printStackTrace(); }
        } 
        else 
            //Validate List
            try {
                List<String> valueList = validator.getPermittedValues();
                if(!valueList.contains(value))
                    err = "Value '"+value+"' is not permitted";
            } catch (Exception e) { e.printStackTrace(); }

        if(err == null) return;

        // Error message, if present, overrides generated error
        if (validator.getErrorMessage() != null && !validator.getErrorMessage().equals(""))
            err = validator.getErrorMessage();

        throw new DTSImportException(err);
    }

    /**
     * Validates a value with a regular expression and returns error text
     * @param pattern regular expression pattern
     * @param value parsed value
     */
    private static String validateRegEx(String pattern, String value) {

        // Return if empty pattern
        if(pattern == null || pattern.trim().equals(""))
            return "Invalid RegEx pattern '"+pattern+"'.";

        // Check more seriously
        try {
            Pattern.compile( pattern );
        } catch (PatternSyntaxException e) {  
            // This is a proxy for malformed regex pattern, so
            // trap and return whatever happened
            return "Invalid RegEx pattern '"+pattern+"'.";
        }        

        // Now interpret. Return generated error message
        try {
            // Pattern.matches needs the whole value to match, not just part of it.
            if(Pattern.matches(pattern, value))
                return null;
            else 
                return "Value '"+value+"' does not match RegEx pattern '"+pattern+"'.";

        } catch (PatternSyntaxException e) {  
            return "Invalid RegEx pattern '"+pattern+"'.";
        } 
    }

    // **********************************************************************
    //
    // follows are DB query operations as listed above
    // These are here so the caller does not need to implement the branching
    // to detect what type of object is loading. 
    // To fetch object, call when content == fromSpace
    // 
    // **********************************************************************/

    /** 
     * Fetch content id and type
     */
    private int getContentId(String name) throws DTSImportException {
        // Foreign content names are resolved as subsets or namespaces according to the current
        // target kind.
        if(isSubset)
            return importer.getSubsetId(name);
        else
            return importer.getSpaceId(name);
     }


    /**
     * Gets true if the object version is current 
     * @param vname name of version to check
     * @param nsid namespace id 
     */
    private boolean isCurrentNamespaceVersion(String vname, int nsid) throws Exception {

        // Cache call here for efficiency
        if( !nsVersionMap.containsKey(nsid)) {
            ContentVersion vers[] = queryMgr.getNamespaceQuery().getVersions(nsid);
            // vers[0] is taken after sorting as the current version. An empty version array would
            // throw here.
            Sorter.sort(vers);
            nsVersionMap.put(nsid, vers[0].getName());
        }

        // This is the current version
        return nsVersionMap.get(nsid).equals(vname);
    }

    /**
     * Gets true if the object version is current 
     * @param vname name of version to check
     * @param ssid subset id 
     */
    private boolean isCurrentSubsetVersion(String vname, int ssid) throws Exception {

        // Cache call here for efficiency
        if( !ssVersionMap.containsKey(ssid)) {
            ContentVersion vers[] = queryMgr.getSubsetQuery().getVersions(ssid);
            Sorter.sort(vers);
            ssVersionMap.put(ssid, vers[0].getName());
        }

        // This is the current version
        return ssVersionMap.get(ssid).equals(vname);
    }
    /**
     * Gets a validator for validation
     * @param name name str of Validator to fetch
     * @param id of validator to fetch
     */
    private Validator getValidator(String name, int id) throws Exception {

        // Cache call here for efficiency
        String key = id+"|"+name;
        if( validatorMap.containsKey(key))
            return validatorMap.get(key);

        Validator val = queryMgr.getNamespaceQuery().findValidatorByName(name, id);

        // A null result is cached as well, so an unknown validator is looked up only once.
        validatorMap.put(key, val);
        return val;
    }

    /**
     * Gets a Kind for validation
     * @param name name str of Kind to fetch
     * @param id id of namespace to find Kind in 
     */
    private Kind getKind(String name, int id) throws Exception {

        String key = id+"|"+name;
        if( kindMap.containsKey(key))
            return kindMap.get(key);

        Kind kind = queryMgr.getOntylogConceptQuery().findKindByName(name, id);

        kindMap.put(key, kind);
        return kind;
    }

    /**
     * Gets a Property Type
     * @param name name str of Property type to fetch
     * @param id id of namespace or subset to find Property type in 
     */
    private DTSPropertyType getPropertyType(String name, int id) throws Exception {

        String key = id+"|"+name;
        if( pTypeMap.containsKey(key))
            return pTypeMap.get(key);

        DTSPropertyType type;

        // Property types are looked up with subset queries when the target is a subset, otherwise
        // with concept queries.
        if( isSubset )
            type = queryMgr.getSubsetQuery().findSubsetPropertyTypeByName(name, id);
        else
            type = queryMgr.getDTSConceptQuery().findPropertyTypeByName(name, id);

        pTypeMap.put(key, type);
        return type;
    }

    /**
     * Gets an Association Type
     * @param name name str of Association type to fetch
     * @param id id of namespace to find Association type in 
     */
    private AssociationType getAssociationType(String name, int id) throws Exception {

        String key = id+"|"+name;
        if( aTypeMap.containsKey(key))
            return aTypeMap.get(key);

        AssociationType type;

        type = queryMgr.getAssociationQuery().findAssociationTypeByName(name, id);

        aTypeMap.put(key, type);
        return type;
    }

    /**
     * Gets a Role Type
     * @param name name str of Role type to fetch
     * @param id id of namespace to find Role type in 
     */
    private DTSRoleType getRoleType(String name, int id) throws Exception {

        String key = id+"|"+name;
        if( rTypeMap.containsKey(key))
            return rTypeMap.get(key);

        DTSRoleType type;

        type = queryMgr.getOntylogConceptQuery().findRoleTypeByName(name, id);

        rTypeMap.put(key, type);
        return type;
    }

    /**
     * Gets a Qualfier Type
     * @param name name str of Qualifier type to fetch
     * @param id id of namespace or subset to find Qualifier type in 
     */
    private QualifierType getQualifierType(String name, int id) throws Exception {

        String key = id+"|"+name;
        if( qTypeMap.containsKey(key))
            return qTypeMap.get(key);

        QualifierType type;

        if( isSubset )
            type = queryMgr.getSubsetQuery().findSubsetQualifierTypeByName(name, id);
        else
            type = queryMgr.getDTSConceptQuery().findQualifierTypeByName(name, id);

        qTypeMap.put(key, type);
        return type;
    }

    /**
     * Gets the "parent of" association type for v4 root testing
     * @param con Concept to build the association to
     */
    private AssociationType getParentType(DTSConcept con) {

        // Fetch the parent association type
        AssociationType type;
        try {
            // The type is looked up in the concept's own namespace and cached like any other
            // association type.
            type = getAssociationType(PARENT_NAME, con.getNamespaceId());
        } catch (Exception e) {
            e.printStackTrace();
            importer.log("Error fetching parent association type for Namespace '"+toSpace+"'.", 6);
            return null;
        }
        return type;
    }

    /**
     * Convert and return a boolean for a case insensitive string
     * @param text string to convert, matched case-insensitive
     * Returns <code>true</code> if text is "true", "1", or "yes"
     */
    boolean tf(String text) {
        // Only "true", "1" and "yes", ignoring case, count as true. A null text throws
        // NullPointerException.
        if (text.compareToIgnoreCase("true") != 0 && 
            text.compareToIgnoreCase("1") != 0 &&
            text.compareToIgnoreCase("yes") != 0) 
            return false;
        return true;
    }
}
