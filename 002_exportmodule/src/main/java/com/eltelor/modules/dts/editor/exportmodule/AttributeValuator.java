/*
 * Turns one concept into export rows, one string per configured field. evaluate refetches the
 * concept with a descriptor covering every attribute the fields read, then pulls each distinct
 * attribute's values and renders each value through every field that shares that attribute. It
 * then cross-multiplies the per-attribute column blocks into one table and returns its rows.
 * Fields are grouped by their attribute-type:attribute string in dependencyMap, and the columns in
 * data are cleared and rebuilt on each evaluate call. In micro-syntax mode, groupPos records the
 * row a field is filling, so several values are joined with the micro delimiter into one cell
 * instead of adding rows. Type objects, namespace ids and fetched version lists are cached for the
 * life of the instance.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.Sorter;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.Association;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.exportmodule.ExportField.FieldType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AttributeValuator {
    /**
     * Shared one-slot array holding null, returned by arrayCheck when an attribute has no values
     * so that the attribute still contributes one blank row; with zero values its columns would
     * gain no rows and combineColumns would throw its zero-size error.
     */
    private final Object[] NULL_ARRAY = new Object[1];
    /**
     * Output columns, one list per field in the order of fields; evaluate clears them,
     * fillColumnsFromValue appends to them, and combineColumns stretches them to equal length
     * before convertVectors turns them into rows.
     */
    private ArrayList<ArrayList<String>> data;
    /**
     * Namespace name to id, filled once from ExportUtils.getNamespaces; used to resolve a field's
     * namespace name and, in reverse, to name a concept's namespace.
     */
    private HashMap<String, Integer> spaceMap;
    /**
     * Display descriptor per field; each field with a display type and the first field of its
     * attribute group point at the same descriptor.
     */
    private HashMap<ExportField, ConceptAttributeSetDescriptor> casdMap;
    /**
     * Cache of looked-up type objects keyed by base type, name and namespace id; failed lookups
     * are cached as null too, because the hit test uses containsKey.
     */
    private HashMap<String, DTSObject> typeMap;
    /**
     * Sorted content versions per namespace id, loaded on first use by getVersion.
     */
    private HashMap<Integer, ContentVersion[]> versionsMap;
    private static final String DATE_FORMAT = "dd-MMM-yyyy";
    private static final boolean debug = false;
    /**
     * Descriptor used to refetch the concept being exported; buildDependencyMaps switches on each
     * attribute family some field needs, and getKeyConcept sets its snapshot date before each
     * fetch.
     */
    private ConceptAttributeSetDescriptor keyCASD;
    private ExportBean bean;
    private boolean isMicro;
    private String microDelim;
    private ArrayList<ExportField> fields;
    /**
     * Per field, the row index of the micro-syntax cell it is filling, or -1 when its next value
     * should open a new cell at the current end of its column.
     */
    private int[] groupPos;
    private int fieldCnt;
    private DTSQuery query;
    
    /**
     * Attribute-type:attribute string to the fields reading that attribute, in field order; the ""
     * key lists the first field of each distinct attribute and drives the outer loop of evaluate.
     */
    HashMap<String, ArrayList<ExportField>> dependencyMap; 

    /**
     * Reads the field list and micro-syntax settings from the bean and builds the namespace and
     * dependency maps once, so evaluate only has to reset the columns and open cells for each
     * concept.
     */
    AttributeValuator(ExportBean bean) throws Exception {
        this.bean = bean;
        fields = bean.getFields();
        isMicro = bean.isMicroSyntax();
        microDelim = bean.getMicroDelimiter();
        query = DTSAppManager.getQuery();
        fieldCnt = fields.size();
        data = new ArrayList<ArrayList<String>>();
        for (int i=0; i<fieldCnt; i++) {
            data.add(new ArrayList<String>());
        }
        typeMap = new HashMap<String, DTSObject>();
        versionsMap = new HashMap<Integer, ContentVersion[]>();
        buildNamespaceMap();
        buildDependencyMaps();
    }
    
    /**
     * Returns the concept's export rows, each array holding one string per field in field order.
     * Starting from empty columns, each distinct attribute's values are written as a block, and
     * the final combineColumns call forms the cross product of all attribute blocks; for instance,
     * a synonym field with 2 values and a property field with 3 values give 6 rows. Calls share
     * the data and groupPos state of the instance.
     */
    ArrayList<String[]> evaluate(DTSConcept con) throws Exception {
        if (con.equals(""))
            return null;
        // Refetch so the concept carries every attribute the fields read; its namespace id is the
        // default for fields that name no namespace.
        DTSConcept keyCon = getKeyConcept(con);
        int keyid = keyCon.getNamespaceId();
        // Every field starts with no open micro-syntax cell.
        groupPos = new int[fieldCnt];
        for (int i=0; i<fieldCnt; i++) {
            groupPos[i] = -1;
        }
        // Columns from the previous concept are discarded.
        for (int i=0; i<fieldCnt; i++) {
            data.set(i, new ArrayList<String>());
        }
        for (ExportField field : dependencyMap.get("")) {
            String attrString = getAttrString(field);
            Object[] attrObjs = getAttributeObjects(keyCon, field);
            // arrayCheck guarantees at least one entry, with a null standing for no value.
            for (int an=0; an<attrObjs.length; an++) {
                // Before each new value only level-2 fields (micro syntax with a non-fixed display
                // type) lose their open cell, so each value starts a new row for them, while
                // level-1 fields keep joining every value into the cell they opened first.
                if (isMicro) {
                    resetGroupPositions(1);
                }
                fillColumnsFromValue(attrString, attrObjs[an], keyid);
            }
        }
        // Cross-multiply the blocks of all attribute groups from row 0; fields that share an
        // attribute move together as one factor.
        combineColumns("", 0, true);
        return convertVectors(data);
    }

    private String getAttrString(ExportField field) {
        return field.getAttributeType() + ":" + field.getAttribute();
    }

    /**
     * Linear search by equals; the index is the field's column in data and its slot in groupPos.
     * Returns -1 when the field is absent.
     */
    private int getFieldNumber(ExportField field) {
        for (int i=0; i<fields.size(); i++) {
            if (fields.get(i).equals(field))
                return i;
        }
        return -1;
    }
    
    /**
     * Clears the open cell of each field whose level exceeds lvl, so its next value starts at the
     * current end of its column.
     */
    private void resetGroupPositions(int lvl) {
        for (int fn=0; fn<fieldCnt; fn++) {
            if (getDepLevel(fields.get(fn)) > lvl)
                groupPos[fn] = -1;
        }
    }
    
    /**
     * Nesting level used by micro syntax: 0 when micro syntax is off, 1 for fields without a
     * display type or with a fixed display type, 2 for other display types.
     */
    public int getDepLevel(ExportField field) {
        if (!isMicro)
            return 0;
        FieldType dispType = field.getDisplayType();
        if (dispType == null)
            return 1;
        return dispType.isFixedType() ? 1 : 2;
    }

    /**
     * Writes one attribute value into the columns of all fields sharing attrString and returns the
     * row where this value's block starts. Without micro syntax each field appends all its display
     * strings, and combineColumns then crosses them within the block, so a property whose
     * qualifier field gives 2 strings and whose value field gives 1 yields 2 rows. All columns of
     * the group must end with equal length, or the rows are printed and an exception is thrown.
     */
    private int fillColumnsFromValue(String attrString, Object value, int keyid) throws Exception {
        int startp = -1;
        ArrayList<ExportField> fieldList = dependencyMap.get(attrString);
        if (fieldList == null)
            throw new Exception("null vector for " + attrString);
        for (int idx=0; idx<fieldList.size(); idx++) {
            ExportField field = fieldList.get(idx);
            int fieldn = getFieldNumber(field);
            ArrayList<String> dataList = data.get(fieldn);
            // startp is taken from the first field's column size before writing; the other fields
            // of the group are expected to have the same length at this point.
            if (startp < 0) 
                startp = dataList.size();
            String[] strs = getDisplayValues(value, field, keyid);
            if (!isMicro) {
                for (int i=0; i<strs.length; i++)
                    dataList.add(strs[i]);
            }
            else {
                // A field with no open cell opens one at the block start; a field that still has
                // one keeps adding to its earlier row.
                if (groupPos[fieldn] < 0)
                    groupPos[fieldn] = startp;
                addGroupedValues(fieldn, strs);
            }
        }
        // Equalise the group's columns from startp, crossing the strings this value produced
        // across the fields of the group.
        if (startp >= 0)
            combineColumns(attrString, startp, false);
        // convertVectors reads every column up to column 0's length, so a ragged group is reported
        // here rather than later.
        if (areRowCountsEqual(fieldList))
            ;
        else {
            System.out.println("Attribute List error!");
            printRows(fieldList);
            throw new Exception("Attribute count error for '" + attrString + "'.");
        }
        return startp;
    }
    
    /**
     * Joins vals with microDelim into one string and puts it in the field's open cell: it is
     * appended as a new entry when the column ends exactly at groupPos, and otherwise added to the
     * existing cell after another delimiter. With delimiter "|", vals {"a","b"} and an existing
     * cell "x", the cell becomes "x|a|b". vals must have at least one entry.
     */
    private void addGroupedValues(int fieldn, String[] vals) throws Exception {
        String value = vals[0];
        int pos = groupPos[fieldn];
        for (int i=1; i<vals.length; i++) {
            value += microDelim + vals[i];
        }
        ArrayList<String> dataVec = data.get(fieldn);
        // A column shorter than the open cell's index would leave a gap, so this is treated as an
        // error.
        if (dataVec.size() < pos)
            throw new Exception("Data vector size error "
                    + dataVec.size() + ":" + pos);
        if (dataVec.size() == pos)
            dataVec.add(pos, value);
        else
            dataVec.set(pos, dataVec.get(pos) + microDelim + value);
    }
    
    /**
     * True when every listed field's column has the same size; an empty list counts as equal.
     */
    private boolean areRowCountsEqual(ArrayList<ExportField> fieldList) {
        int len = -1;
        for (int i=0; i<fieldList.size(); i++) {
            int fieldn = getFieldNumber(fieldList.get(i));
            if (len == -1)
                len = data.get(fieldn).size();
            else if (data.get(fieldn).size() != len)
                return false;
        }
        return true;
    }
    
    /**
     * Diagnostic dump of the group's columns to standard output; it expects a non-empty list.
     */
    private void printRows(ArrayList<ExportField> fieldList) {
        ExportField field = fieldList.get(0);
        System.out.println("Attr: " + field.getAttribute());
        for (int i=0; i<fieldList.size(); i++) {
            int fieldn = getFieldNumber(fieldList.get(i));
            System.out.println("  " + fieldn + "=" + fieldList.get(i));
            ArrayList<String> list = data.get(fieldn);
            for (int p=0; p<list.size(); p++) {
                System.out.println("   " + list.get(p));
            }
        }
    }

    /**
     * Makes the participating columns the same length from startp by forming their cross product,
     * and returns that length, or 0 if no column gained rows. A column participates when
     * dependents is true or its attribute string equals key. Each field's factor is the running
     * product of block sizes up to and including it. A column with factor f is then expanded by
     * repeating each value cumSize/f times and repeating that sequence until the block is full.
     */
    private int combineColumns(String key, int startp, boolean dependents) throws Exception {
        int fieldn;
        // -1 marks a field not yet in the product; a set factor also makes the first loop skip the
        // field.
        int[] fieldFactor = new int[fieldCnt];
        int cumSize = 1;
        for (fieldn = 0; fieldn<fieldCnt; fieldn++)
            fieldFactor[fieldn] = -1;
        boolean process = false;
        for (fieldn = 0; fieldn<fieldCnt; fieldn++) {
            if (fieldFactor[fieldn] >= 0)
                continue;
            String attrString = getAttrString(fields.get(fieldn));
            if (! (dependents || attrString.equals(key)))
                continue;
            // Rows this column gained since startp.
            int size = data.get(fieldn).size() - startp;
            if (size > 0)
                process = true;
            // A column with no new rows but an open micro-syntax cell counts as one row, since its
            // cell is copied into the block below; with no open cell there is nothing to repeat.
            if (size == 0) {
                if (groupPos[fieldn] < 0)
                    throw new Exception("zero size at "
                            + fieldn + ":" + startp);
                else
                    size = 1;
            }
            cumSize *= size;
            fieldFactor[fieldn] = cumSize;
            // With dependents, every field of this attribute gets the same factor and is skipped
            // by the loop, so a group forms one dimension of the product.
            if (dependents)
                updateFactors(fieldFactor, dependencyMap.get(attrString), cumSize);
        }
        // Nothing was added since startp, so no column is touched.
        if (!process)
            return 0;
        for (fieldn = 0; fieldn<fieldCnt; fieldn++) {
            if (fieldFactor[fieldn] < 0)
                continue;
            ArrayList<String> dataList = data.get(fieldn);
            if (dataList.size() == startp) {
                // add single value to empty entry only
                String val = dataList.get(groupPos[fieldn]);
                // Rows between the open cell and startp hold earlier copies of the cell; they are
                // refreshed with its current, longer value before it is copied into the block.
                for (int inptr=groupPos[fieldn]+1; inptr<startp; inptr++)
                    dataList.set(inptr, val);
                dataList.add(val);
            }
            int len = dataList.size();
            if (len != cumSize+startp) {
                // expand the column in place by repeating each value
                setListSize(dataList, cumSize+startp);
                // Worked example from row 0: columns A {a1,a2} and B {b1,b2,b3} get factors 2 and
                // 6, and cumSize is 6. A repeats each value 6/2=3 times and becomes
                // a1,a1,a1,a2,a2,a2, while B repeats each value once and its sequence is written
                // twice, giving b1,b2,b3,b1,b2,b3.
                int factor = cumSize/fieldFactor[fieldn];
                // Filling runs backwards from the end, so the original values between startp and
                // len-1 are read before the writes reach them.
                int inptr = cumSize+startp;
                while (inptr > startp) {
                    for (int outptr=len-1; outptr>=startp; outptr--) {
                        String val = dataList.get(outptr);
                        for (int i=0; i<factor; i++) {
                            inptr--;
                            dataList.set(inptr, val);
                        }
                    }
                }
            }
        }
        return cumSize;
    }
    
    /**
     * Pads the list with nulls up to n entries; the expansion that follows writes over them.
     */
    private void setListSize(List<String> list , int n) {
        for (int i=list.size(); i<n; i++)
            list.add(i, null);
    }

    /**
     * Gives each field of the group the same factor, so they expand alike and the first loop in
     * combineColumns skips them.
     */
    private void updateFactors(int[] array, ArrayList<ExportField> fieldList, int size) {
        for (int i=0; i<fieldList.size(); i++)
            array[getFieldNumber(fieldList.get(i))] = size;
    }

    /**
     * Transposes the columns into rows, using column 0's length as the row count; it relies on
     * every column having that length, which the final combineColumns call in evaluate provides.
     */
    private ArrayList<String[]> convertVectors(ArrayList<ArrayList<String>> cList) throws Exception {
        int rows = cList.get(0).size();
        if (fieldCnt != cList.size())
            throw new Exception("Value count error: "
                    + fieldCnt + "!=" + cList.size());
        ArrayList<String[]> result = new ArrayList<String[]>(rows);
        for (int r=0; r<rows; r++) {
            String[] array = new String[fieldCnt];
            for (int c=0; c<fieldCnt; c++)
                array[c] = cList.get(c).get(r);
            result.add(array);
        }
        return result;
    }

    /**
     * Loads the name-to-id map used by getTypeObject and getNamespaceName.
     */
    private void buildNamespaceMap() {
        spaceMap = new HashMap<String, Integer>();
        Namespace[] spaces = ExportUtils.getNamespaces();
        for (Namespace space : spaces) {
            spaceMap.put(space.getName(), space.getId());
        }
    }

    /** 
     * This function builds a CASD based on the set of ExportBean fields
     * passed to this class. Subsequent calls to fetchConcept with this
     * CASD will pull down everything needed for all fields.
     * 
     * It also builds a map that lets us figure out what fields result
     * from a given attribute
     * 
     * It also builds a map of display type casd's used to resolve concept values
     * 
     */
    private void buildDependencyMaps() {
            dependencyMap = new HashMap<String, ArrayList<ExportField>>();
        // The "" entry collects one representative field per distinct attribute string, so
        // evaluate fetches each attribute once however many fields display it.
        dependencyMap.put("", new ArrayList<ExportField>());
            casdMap = new HashMap<ExportField, ConceptAttributeSetDescriptor>();
        keyCASD = new ConceptAttributeSetDescriptor("key casd", Integer.MAX_VALUE-1);
        for (int n=0; n<fieldCnt; n++) {
            ExportField field = fields.get(n);
            String attrString = getAttrString(field);
            // Only the first field of an attribute widens what the key descriptor fetches; later
            // fields of the same attribute just join its list.
            if (!dependencyMap.containsKey(attrString)) {
                dependencyMap.get("").add(field);
                dependencyMap.put(attrString, new ArrayList<ExportField>());
                // Name-type fields need synonyms and the defining attributes need the defined
                // view; attribute types without a case fetch nothing extra.
                switch (field.getAttributeType()) {
                case SYNONYM :
                case PREFERRED_NAME:
                case RESOLVED_NAME:
                    keyCASD.setAllSynonymTypes(true);
                    break;
                case PROPERTY :
                    keyCASD.setAllPropertyTypes(true);
                    break;
                case ASSOCIATION :
                    keyCASD.setAllConceptAssociationTypes(true);
                    break;
                case INV_ASSOCIATION:
                    keyCASD.setAllInverseConceptAssociationTypes(true);
                    break;
                case ROLE :
                    keyCASD.setAllRoleTypes(true);
                    break;
                case INV_ROLE:
                    keyCASD.setAllInverseRoleTypes(true);
                    break;
                case DEF_CONCEPT:
                case KIND:
                    keyCASD.setDefinedViewAttributes(true);
                    break;
                case DEF_ROLE:
                    keyCASD.setDefinedViewAttributes(true);
                    keyCASD.setAllRoleTypes(true);
                    break;
                default:
                    break;
                }
            }
            dependencyMap.get(attrString).add(field);
            FieldType dispType = field.getDisplayType();
            if (dispType != null) {
                // Fields of one attribute share a display CASD, so one refetch brings back the
                // properties and synonyms that any of their display types read.
                ExportField firstField = dependencyMap.get(attrString).get(0);
                ConceptAttributeSetDescriptor dispCASD = casdMap.get(firstField);
                if (dispCASD == null)
                    dispCASD = new ConceptAttributeSetDescriptor("prop casd", Integer.MAX_VALUE-1);
                if (dispType == FieldType.PROPERTY) 
                    dispCASD.setAllPropertyTypes(true);
                if (dispType == FieldType.PREFERRED_NAME ||
                        dispType == FieldType.RESOLVED_NAME )
                    dispCASD.setAllSynonymTypes(true);
                casdMap.put(field, dispCASD);
                casdMap.put(firstField, dispCASD);
            }
        }
    }

    /**
     * Keeps the roles of the given type in their original order. The first pass also sets each
     * non-matching slot of the passed array to null, so the caller's array is changed.
     */
    private DTSRole[] filterRoles(DTSRole[] attrs, DTSRoleType type) {
        int n = 0;
        for (int i=0; i<attrs.length; i++) {
            if (attrs[i].getRoleType().equals(type))
                n++;
            else
                attrs[i] = null;
        }
        DTSRole[] roles = new DTSRole[n];
        for (int i=0, n2=0; i<attrs.length; i++) { 
            if (attrs[i] != null)
                roles[n2++] = attrs[i];
        }
        return roles;
    }
    /**
     * The same two-pass filter as filterRoles, for association types, including the nulling of
     * non-matching slots in the passed array.
     */
    private Association[] filterAssociations(Association[] attrs, AssociationType type) {
        int n = 0;
        for (int i=0; i<attrs.length; i++) {
            if (attrs[i].getAssociationType().equals(type))
                n++;
            else
                attrs[i] = null;
        }
        Association[] assns = new Association[n];
        for (int i=0, n2=0; i<attrs.length; i++) { 
            if (attrs[i] != null)
                assns[n2++] = attrs[i];
        }
        return assns;
    }
    
    /**
     * The same two-pass filter as filterRoles, for property types.
     */
    private DTSProperty[] filterProperties(DTSProperty[] attrs, DTSPropertyType type) {
        int n = 0;
        for (int i=0; i<attrs.length; i++) {
            if (attrs[i].getPropertyType().equals(type))
                n++;
            else
                attrs[i] = null;
        }
        DTSProperty[] props = new DTSProperty[n];
        for (int i=0, n2=0; i<attrs.length; i++) { 
            if (attrs[i] != null)
                props[n2++] = attrs[i];
        }
        return props;
    }

    /**
     * Resolves the type object for a field's attribute (base true) or its display (base false). A
     * leading "[Inv]" is dropped from the name, inverse and derived kinds are looked up as their
     * base kind, and the namespace is the field's named one, or keyid when it names none. For an
     * INV_ROLE field with attribute "[Inv]X", no namespace and keyid 7, the cache key combines
     * ROLE, X and 7, so it shares an entry with a plain role field X.
     */
    private DTSObject getTypeObject(ExportField field, boolean base, int keyid) {
        Object o = null;
        String name;
        if (base)
            name = field.getAttribute();
        else
            name = field.getDisplay();
        if (name.startsWith("[Inv]"))
            name = name.substring("[Inv]".length());
        FieldType type = base ? field.getAttributeType() : field.getDisplayType();
        int nsid;
        if (field.getNamespace().equals(""))
            nsid = keyid;
        else
            nsid = spaceMap.get(field.getNamespace()).intValue();
        // map inverse and derived types to their base type
        switch (type) {
        case INV_ASSOCIATION:
        case SYNONYM:
            type = FieldType.ASSOCIATION; break;
        case INV_ROLE:
        case DEF_ROLE:
            type = FieldType.ROLE; break;
        default:
            break;
        }
        String key = type + ":" + name + ":" + nsid;
        if (typeMap.containsKey(key)) {
            return typeMap.get(key);
        }
        DTSQuery query = DTSAppManager.getQuery();
        try {
            switch (type) {
            case PROPERTY:
                o = query.getSearchQuery().findPropertyTypeByName(name, nsid);
                break;
            case ASSOCIATION:
                o = query.getAssociationQuery().findAssociationTypeByName(name, nsid);
                break;
            case ROLE:
                o = query.getOntylogConceptQuery().findRoleTypeByName(name, nsid);
                break;
            case PROP_QUALIFIER:
            case ASSN_QUALIFIER:
                o = query.getSearchQuery().findQualifierTypeByName(name, nsid);
                break;
            default:
                break;
            }
        } catch (Exception e) {e.printStackTrace();}
        typeMap.put(key, (DTSObject) o);
        return (DTSObject) o;
    }

    /**
     * keyCASD is shared, so its snapshot date is overwritten for each concept before the fetch.
     */
    private DTSConcept getKeyConcept(DTSConcept con) throws Exception {
        keyCASD.setSnapshotDate(con.getSnapshotDate());
        return fillConcept(con,keyCASD);
    }
    
    /**
     * This function extracts one object from the concept, as given by
     * the field. When needed more information it will fill concepts
     * in via display CASD's in the casdMap. Concepts recursively
     * generated inside this function will never fill in more than they need
     * (e.g. a prop casd is generated when a property or concept valued
     * property field is present and no more).
     * 
     * Keep in mind every case here is also called in order of DependencyMap
     * construction, so there should be a case for any attribute type added!
     */
    private Object[] getAttributeObjects(DTSConcept con, ExportField field) throws Exception {
        Object[] objs = null;
        DTSObject typeObj = null;
        int nsid = con.getNamespaceId();
        switch (field.getAttributeType()) {
        case CONCEPT_NAME : objs = new String[] {con.getName()}; break;
        case NAMESPACE : objs = new String[] {getNamespaceName(con.getNamespaceId())}; break;
        case CONCEPT_CODE : objs = new String[] {con.getCode()}; break;
        case CONCEPT_ID : objs = new String[] {con.getId() + ""}; break;
        case CONCEPT_STATUS : objs = new String[] {con.getStatus().toString()}; break;
        case KIND : Kind kind = ((OntylogConcept)con).getFetchedKind();
                    if (kind != null)
                        objs = new String[] {kind.toString()};
                    else
                        objs = new String[] {""};
            break;
        case PREFERRED_NAME :
            Synonym syn = con.getFetchedPreferredTerm();
            if (syn != null)
                objs = new String[] {syn.getTerm().getName()};
            else 
                objs = new String[] {""};
            break;
        case RESOLVED_NAME :
            syn = con.getFetchedPreferredTerm();
            if (syn != null)
                objs = new String[] {syn.getTerm().getName()};
            else
                objs = new String[] {con.getName()};
            break;
        case VERSION_NAME:
            ContentVersion version = getVersion(con);
            objs =  new String[] {version == null ? "" : version.getName()};
            break;
        // A working version has no release date to show, so it renders as an empty string.
        case VERSION_DATE:
            version = getVersion(con);
            Date date = (version != null && !version.isWorkingVersion()) ?
                    version.getReleaseDate() : null;
            objs = new String[] {getDateString(date)};
            break;
        // Synonyms are filtered as associations, which is why getTypeObject maps SYNONYM to the
        // association type; the result holds term names rather than synonym objects.
        case SYNONYM : 
            typeObj = getTypeObject(field, true, nsid);
            Synonym[] syns = con.getFetchedSynonyms();
            Association[] synAssns = filterAssociations(syns, (AssociationType) typeObj);
            objs = new Object[synAssns.length];
            for (int i=0; i<synAssns.length; i++)
                objs[i] = ((Synonym) synAssns[i]).getTerm().getName();
            break;
        case PROPERTY: 
            typeObj = getTypeObject(field, true, nsid);
            DTSProperty[] props = con.getFetchedProperties();
            objs = filterProperties(props, (DTSPropertyType) typeObj);
            break;
        case ASSOCIATION: 
            typeObj = getTypeObject(field, true, nsid);
            ConceptAssociation[] assns = con.getFetchedConceptAssociations();
            objs = filterAssociations(assns, (AssociationType) typeObj);
            break;
        case INV_ASSOCIATION:
            typeObj = getTypeObject(field, true, nsid);
            assns = con.getFetchedInverseConceptAssociations();
            objs = filterAssociations(assns, (AssociationType) typeObj);
            break;
        case ROLE: 
            typeObj = getTypeObject(field, true, nsid);
            DTSRole[] roles = ((OntylogConcept)con).getFetchedRoles();
            objs = filterRoles(roles, (DTSRoleType) typeObj);
            break;
        case INV_ROLE: 
            typeObj = getTypeObject(field, true, nsid);
            roles = ((OntylogConcept)con).getFetchedInverseRoles();
            objs = filterRoles(roles, (DTSRoleType) typeObj);
            break;
        case DEF_CONCEPT:
            objs = ((OntylogConcept)con).getFetchedDefiningConcepts();
            break;
        case DEF_ROLE:
            typeObj = getTypeObject(field, true, nsid);
            roles = ((OntylogConcept)con).getFetchedDefiningRoles();
            objs = filterRoles(roles, (DTSRoleType) typeObj);
            break;
        // Subsets come from a separate query per concept, not through the key descriptor.
        case SUBSET:
            Subset[] subsets = DTSAppManager.getQuery().getSubsetQuery()
                    .fetchConceptSubsets(con.getId(), con.getNamespaceId());
            objs = new String[subsets.length];
            for (int i=0; i<objs.length; i++)
                objs[i] = subsets[i].getName();
            break;
        default:
            objs = new String[] {""};
        }
        // Concept values, such as defining concepts, are refetched with the field's display
        // descriptor so that display types can read their properties or synonyms.
        if (objs instanceof DTSConcept[]) {
            ConceptAttributeSetDescriptor dispCASD = casdMap.get(field);
            if (dispCASD != null)
                objs = fillConcepts((DTSConcept[])objs, dispCASD);
        }
        return arrayCheck(objs);
    } 

    /**
     * Null or empty becomes NULL_ARRAY, a single null that getDisplayValues renders as an empty
     * string.
     */
    private Object[] arrayCheck(Object[] array) {
        if (array == null || array.length == 0) {
            return NULL_ARRAY;
        }
        return array;
    }
    
    private String[] makeStringArray(String s) {
        return new String[] {s};
    }

    /**
     * Batch refetch of the concepts by id and namespace id with the given descriptor; a null
     * descriptor returns the input unchanged.
     */
    private DTSConcept[] fillConcepts(DTSConcept[] cons, ConceptAttributeSetDescriptor casd) throws Exception {
        if (casd == null)
            return cons;
        int[] ids = new int[cons.length];
        int[] nsids = new int[cons.length];
        for (int i=0; i<cons.length; i++) {
            ids[i] = cons[i].getId();
            nsids[i] = cons[i].getNamespaceId();
        }
        return query.getSearchQuery().findConceptsById(ids, nsids, casd);
    }

    /**
     * Single-concept form of fillConcepts.
     */
    private DTSConcept fillConcept(DTSConcept con, ConceptAttributeSetDescriptor casd) throws Exception {
        if (casd == null)
            return con;
        return query.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
    }

    /**
     * Turns one attribute value into the strings shown in a field's column; each branch returns at
     * least one string. Without a display type, strings, concepts and properties render as the
     * string, the name or the value. Otherwise concepts use the concept display, properties give
     * their escaped value or the qualifiers of the display's type, and associations and roles show
     * their target concept refetched with the field's display descriptor. Anything else is logged
     * and rendered empty.
     */
    private String[] getDisplayValues(Object value, ExportField field, int keyid) throws Exception {
        if (value == null)
            return makeStringArray("");
        FieldType dispType = field.getDisplayType();
        if (dispType == null) {
            if (value instanceof String) {
                return makeStringArray((String)value);
            }
            else if (value instanceof DTSConcept) {
                return makeStringArray(((DTSConcept)value).getName());
            }
            else if (value instanceof DTSProperty) {
                return makeStringArray(((DTSProperty)value).getValue());
            }
        }
        if (value instanceof DTSConcept) {
            return getConceptDisplayValues((DTSConcept)value, field, keyid);
        }
        else if (value instanceof DTSProperty) {
            if (dispType == FieldType.VALUE) {
                return convertPropertyValues(makeStringArray(((DTSProperty) value).getValue()));
            }
            if (dispType == FieldType.PROP_QUALIFIER)
                return getQualifierValues(((DTSProperty) value).getFetchedQualifiers(),
                        (QualifierType) getTypeObject(field, false, ((DTSProperty)value).getPropertyType().getNamespaceId()));
        }
        if (value instanceof ConceptAssociation) {
            if (dispType == FieldType.ASSN_QUALIFIER)
                return getQualifierValues(((ConceptAssociation) value).getFetchedQualifiers(),
                        (QualifierType) getTypeObject(field, false, ((ConceptAssociation)value).getAssociationType().getNamespaceId()));
            else {
                // For an inverse association the concept at the from end is shown, otherwise the
                // one at the to end.
                DTSConcept con;
                if (field.getAttributeType() == FieldType.INV_ASSOCIATION)
                    con = fillConcept(((ConceptAssociation) value).getFromConcept(), casdMap.get(field));
                else
                    con = fillConcept(((ConceptAssociation) value).getToConcept(), casdMap.get(field));
                // The target concept's own namespace, not the key concept's, becomes the default
                // for the display type lookup.
                return getConceptDisplayValues(con, field, con.getNamespaceId());
            }
        }
        if (value instanceof DTSRole) {
            DTSConcept con = fillConcept(((DTSRole)value).getValueConcept(), casdMap.get(field));
            return getConceptDisplayValues(con, field, con.getNamespaceId());
        }
        System.out.println("unknown display value: " + value);
        return makeStringArray("");
    }

    /**
     * Renders a concept through the field's display type; keyId is the namespace used when the
     * field names none. A property display lists every value of the display's property type,
     * escaped, or one empty string when there is none.
     */
    private String[] getConceptDisplayValues(DTSConcept con, ExportField field, int keyId) {
        switch (field.getDisplayType()) {
        case CONCEPT_NAME : return new String[] {con.getName()};
        case CONCEPT_CODE : return new String[] {con.getCode()};
        case CONCEPT_ID : return new String[] {con.getId() + ""};
        case CONCEPT_STATUS : return new String[] {con.getStatus().toString()};
        case PREFERRED_NAME: 
            Synonym syn = con.getFetchedPreferredTerm();
            if (syn != null)
                return new String[] {syn.getTerm().getName()};
            else
                return new String[] {""};
        case RESOLVED_NAME:
            syn = con.getFetchedPreferredTerm();
            if (syn != null)
                return new String[] {syn.getTerm().getName()};
            else
                return new String[] {con.getName()};
        case PROPERTY:
            DTSProperty[] props = con.getFetchedProperties();
            props = filterProperties(props, (DTSPropertyType) getTypeObject(field, false, keyId));
            String[] values = new String[props.length];
            for (int i=0; i<props.length; i++)
                values[i] = props[i].getValue();
            if (values.length == 0)
                values = makeStringArray("");
            return convertPropertyValues(values);
        default :
            System.out.println("unknown concept display type: " +
                    field.getDisplayType() + " for " + con.getName());
            return makeStringArray("");
        }
    }
    
    /**
     * Escapes each element in place and returns the same array.
     */
    private String[] convertPropertyValues(String[] array) {
        for (int i=0; i<array.length; i++)
            array[i] = convertValue(array[i]);
        return array;
    }
    
    /**
     * Returns str itself when it holds no ISO control characters. Otherwise it copies str, writing
     * tab, newline and carriage return as the two-character escapes \t, \n and \r and dropping
     * other control characters, so "a", tab, "b", bell becomes a\tb.
     */
    private String convertValue(String str) {
        for (int i=0; i<str.length(); i++) {
            if (Character.isISOControl(str.charAt(i))) {
                StringBuffer sb = new StringBuffer(str.substring(0, i));
                while (i < str.length()) {
                    char c = str.charAt(i++);
                    if (c == '\t')
                        sb.append("\\t");
                    else if (c == '\n')
                        sb.append("\\n");
                    else if (c == '\r')
                        sb.append("\\r");
                    else if (!Character.isISOControl(c))
                        sb.append(c);
                }
                return sb.toString();
            }
        }
        return str;
    }
    
    /**
     * Values of the qualifiers whose type equals type, in order, or one empty string when none
     * match, so a value still yields a row.
     */
    private String[] getQualifierValues(DTSQualifier[] quals, QualifierType type) {
        Vector<String> vec = new Vector<String>();
        String[] strings = new String[0];
        for (int i=0; i<quals.length; i++) {
            if (quals[i].getQualifierType().equals(type))
                vec.add(quals[i].getValue());
        }
        if (vec.size() == 0)
            return makeStringArray("");
        return vec.toArray(strings);
    }

    /**
     * Reverse lookup in spaceMap by scanning its entries; returns "" for an unknown id.
     */
    private String getNamespaceName(int nsid) {
        Set<Map.Entry<String, Integer>> set = spaceMap.entrySet();
        Iterator<Map.Entry<String, Integer>> i = set.iterator();
        while (i.hasNext()) {
            Map.Entry<String, Integer> entry = i.next();
            if (entry.getValue().intValue() == nsid)
                return entry.getKey();
        }
        return "";
    }
    
    /**
     * Picks the content version that the concept's snapshot date falls in. Versions are fetched
     * and sorted once per namespace id; a fetch failure is printed and returns null without
     * caching, so the next call tries again.
     */
    private ContentVersion getVersion(DTSConcept con) {
        ContentVersion[] versions = versionsMap.get(con.getNamespaceId());
        if (versions == null) {
            int nsid = con.getNamespaceId();
            try {
                versions = DTSAppManager.getQuery().getNamespaceQuery().getVersions(nsid);
            } catch (DTSException e) {
                e.printStackTrace();
                return null;
            }
            Sorter.sort(versions);
            versionsMap.put(nsid, versions);
        }
        
        Date date = con.getSnapshotDate();
        boolean working = false;
        // The first non-working version released on or before the snapshot date is returned,
        // unless it was released strictly earlier and working versions come directly ahead of it,
        // in which case the first array entry is returned. A non-working version released after
        // the date clears the working flag. For the order W, R2, R1 with W working: a date after
        // R2's release gives W, R2's release date gives R2, and a date between R1 and R2 gives R1.
        for (int i=0; i<versions.length; i++) {
            if (versions[i].isWorkingVersion())
                working = true;
            else if (date.compareTo(versions[i].getReleaseDate()) >= 0) {
                if (date.compareTo(versions[i].getReleaseDate()) > 0
                        && working)
                    return versions[0];
                return versions[i];
            }
            else
                working = false;
        }
        // Reaching the end with the flag set, meaning the last entries are working versions,
        // returns the first entry; otherwise nothing matched and null is returned, as for an empty
        // array.
        return working ? versions[0] : null;
    }
    
    /**
     * A null date, as for a working or unknown version, gives an empty string; a new formatter is
     * created on each call.
     */
    private String getDateString(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
