/*
 * Turns one key cell value into rows of values for the other columns of an Excel sheet, as laid
 * out by the bean's field list, whose first field is the key. The constructor checks the column
 * layout and groups the non-key fields by attribute. It also builds two descriptors: one for the
 * attributes to fetch on the key concept, one for those to fetch on related concepts. evaluate
 * looks up the key concept, gathers each group's attribute objects and turns each object into
 * display strings per field. It then crosses those values, first within a group and then across
 * groups, so that each row is one combination. The columns live in the shared data lists, one per
 * non-key field, and are rebuilt on each evaluate call.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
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
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class AttributeValuator
{
	/**
	 * A one-element array holding null, returned when an attribute has no values. The attribute
	 * then still yields one row, shown as an empty string, instead of zero rows, which would make
	 * combineColumns throw on a zero size.
	 */
	private final Object[] NULL_ARRAY = new Object[1];
	
	/**
	 * One list per non-key field, indexed by the field's position in mods minus one; each list is
	 * a column whose entries become row cells in convertVectors.
	 */
	private ArrayList<ArrayList<String>> data;
	private static final boolean debug = false;
	
	/**
	 * Attributes to fetch with the key concept, one entry added per distinct attribute group.
	 */
	private ConceptAttributeSetDescriptor keyCASD;
	/**
	 * Attributes to fetch when related concepts are re-fetched for display, added for every field
	 * that has a display type.
	 */
	private ConceptAttributeSetDescriptor dispCASD;
	private ExcelBean bean;
	private ArrayList<ExportField> mods;
	/**
	 * Number of non-key fields; mods.get(0) is the key field.
	 */
	private int modCnt;
	private DTSPropertyType keyPType;
	private ItemStatus status;
	/**
	 * Key column after shifting right past inserted columns, set by computeInserts.
	 */
	private int keyColumn;
	private DTSSearchOptions sopts;
	private int id;
	/**
	 * Ascending column numbers of the fields whose op is INSERT.
	 */
	private int[] inserts;
	private DTSQuery query;
	/**
	 * Maps "" to the first field of each distinct attribute string, and each attribute string to
	 * every field sharing it, in mods order.
	 */
	HashMap<String, ArrayList<ExportField>> dependencyMap;
	
	AttributeValuator(ExcelBean bean) throws Exception
	{
		this.bean = bean;
		this.id = bean.getNamespaceId();
		this.mods = bean.getModifications();
		query = DTSAppManager.getQuery();
		this.modCnt = mods.size() - 1;
		status = ItemStatus.ACTIVE;		
		// Runs before buildDependencyMaps and needs only mods, so column conflicts are thrown
		// before any lookup structure is built.
		this.inserts = computeInserts();
		ExportField kmod = mods.get(0);
		// keyPType is read only by the PROPERTY key lookup in getKeyConcept.
		keyPType = (DTSPropertyType)kmod.getAttributeObject();
		data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < modCnt; i++)
			data.add(new ArrayList<String>());
		buildDependencyMaps();
		// Created after buildDependencyMaps because that is where keyCASD is assigned; any earlier
		// and it would still be null.
		sopts = new DTSSearchOptions(9999, id, keyCASD);
	}
	
	int[] getInserts()
	{
		return this.inserts;
	}
	
	int getResolvedKeyColumn()
	{
		return keyColumn;
	}
	
	/**
	 * Returns null for an empty key value; otherwise one String[modCnt] per output row, in field
	 * order without the key.
	 */
	ArrayList<String[]> evaluate(String value) throws Exception
	{
		if (value.equals(""))
			return null;
		DTSConcept keyCon = getKeyConcept(value);
		// Columns are replaced, not cleared, so no rows from a previous key carry over.
		for (int i = 0; i < modCnt; i++) {
			this.data.set(i, new ArrayList<String>());
		}
		// Only the first field of each group drives the fetch; fillColumnsFromValue fills every
		// field of that group from the same object, so all of them gain rows in step.
		for (ExportField mod : this.dependencyMap.get("")) {
			String attrString = getAttrString(mod);
			Object[] attrObjs = getAttributeObjects(keyCon, mod);
			for (int attrIndex = 0; attrIndex < attrObjs.length; attrIndex++) {
				fillColumnsFromValue(attrString, attrObjs[attrIndex]);
			}
		}

		// Crosses the groups. With group A at 2 rows and group B at 3, A's columns become
		// a1,a1,a1,a2,a2,a2 and B's become b1,b2,b3,b1,b2,b3, giving 6 rows. Fields earlier in
		// mods vary slowest.
		combineColumns("", 0, true);

		return convertVectors(data);
	}
	
	private String getAttrString(ExportField mod)
	{
		// Type and attribute joined by a colon; the colon means no attribute string can equal the
		// "" root key of dependencyMap.
		return mod.getAttributeType() + ":" + mod.getAttribute();
	}
	
	/**
	 * Linear search from index 1, so the key field and unknown fields give -1; the result indexes
	 * data.
	 */
	private int getModPosition(ExportField mod)
	{
		for (int i = 1; i < this.mods.size(); i++) {
			if (mods.get(i).equals(mod))
				return i - 1;
		}
		return -1;
	}
	
	
	/**
	 * Validates the layout and returns the sorted insert columns; error messages number fields
	 * from 1, i.e. index plus one.
	 */
	private int[] computeInserts()
			throws Exception
	{
		this.keyColumn = -1;
		ArrayList<String> inserts = new ArrayList<String>();
		int col = -1;
		int i;
		// columnList spans 0 to the highest non-key column; the key's own column is not counted,
		// which the bounds test further down allows for.
		for (i = 1; i < mods.size(); i++)
			col = Math.max(mods.get(i).getColumnNumber(), col);
		int[] columnList = new int[col + 1];
		for (i = 0; i <= col; i++)
			columnList[i] = -1;
		for (i = 0; i < mods.size(); i++)
		{
			ExportField mod = mods.get(i);
			col = mod.getColumnNumber();
			if (i == 0) {
				keyColumn = col;
				continue;
			}
			if (mod.getOp().equals(ExportField.ModOp.INSERT))
			{
				inserts.add(col + "");
			}
			// Two fields on one column is an error even when one of them inserts.
			if (columnList[col] >= 0)
				throw new Exception("Column " + ExportField.getColumnAsString(col) + " conflict on line " + (i + 1) + ".");
			columnList[col] = i;
		}
		int[] array = new int[inserts.size()];
		for (i = 0; i < inserts.size(); i++)
			array[i] = Integer.parseInt(inserts.get(i));
		// Columns are inserted in ascending order, whatever the order of the fields, so that each
		// lands at the letter its field names. An insert at or before the key column moves the key
		// one column to the right.
		Arrays.sort(array);
		// Example: key at 2 with inserts at 0 and 3. 0 <= 2 moves the key to 3, then 3 <= 3 moves
		// it to 4. The unsorted order 3,0 would stop at 3.
		for (i = 0; i < array.length; i++)
			if (array[i] <= this.keyColumn)
				this.keyColumn += 1;
		// A key column past every field column cannot conflict, and the bounds test keeps the
		// array read in range.
		if ((this.keyColumn < columnList.length) && (columnList[this.keyColumn] >= 0))
			throw new Exception("Key column conflict with line " + (columnList[this.keyColumn] + 1) + ".");
		return array;
	}
	
	/**
	 * Appends one attribute object's display strings to every field of its group, then crosses
	 * those strings within the group from startp on. A field with one string and another with two
	 * yield two rows, with the single value repeated. Throws if the group's columns end up
	 * unequal; returns where the new rows begin.
	 */
	private int fillColumnsFromValue(String attrString, Object value)
			throws Exception
	{
		int startp = -1;
		ArrayList<ExportField> modList = this.dependencyMap.get(attrString);
		if (modList == null)
			throw new Exception("null vector for " + attrString);
		for (int idx = 0; idx < modList.size(); idx++)
		{
			ExportField mod = modList.get(idx);
			int modn = getModPosition(mod);
			
			ArrayList<String> dataList = this.data.get(modn);
			// The group's columns are equal in length on entry, so the first field's size marks
			// where this object's rows begin.
			if (startp < 0) {
				startp = dataList.size();
			}
			
			String[] strs = getDisplayValues(value, mod);
			for (int i = 0; i < strs.length; i++)
			{
				dataList.add(strs[i]);
			}
		}
		// Only this group's columns are expanded here; other groups wait for evaluate's final
		// pass.
		combineColumns(attrString, startp, false);
		if (!areRowCountsEqual(modList))
		{
			System.out.println("Attribute List error!");
			printRows(modList);
			throw new Exception("Attribute count error for '" + attrString + "'.");
		}
		return startp;
	}
	
	/**
	 * Compares whole column sizes, which is enough because the group's columns were equal before
	 * the append.
	 */
	private boolean areRowCountsEqual(ArrayList<ExportField> modList)
	{
		int len = -1;
		for (int i = 0; i < modList.size(); i++)
		{
			int pos = getModPosition(modList.get(i));
			if (len == -1) {
				len = this.data.get(pos).size();
			} else if (this.data.get(pos).size() != len)
				return false;
		}
		return true;
	}
	
	/**
	 * Diagnostic dump printed just before the count error is thrown.
	 */
	private void printRows(ArrayList<ExportField> modList)
	{
		ExportField mod = modList.get(0);
		System.out.println("Attr: " + mod.getAttribute());
		for (int i = 0; i < modList.size(); i++)
		{
			int pos = getModPosition(modList.get(i));
			System.out.println("  " + pos + "=" + modList.get(i));
			ArrayList<String> list = this.data.get(pos);
			for (int p = 0; p < list.size(); p++)
				System.out.println("   " + list.get(p));
		}
	}
	
	// Expands the selected columns from startp on so that each row holds one combination of their values.
	private int combineColumns(String key, int startp, boolean dependents)
			throws Exception
	{
		// modFactor holds, per field, the running product of row counts up to and including its
		// own; -1 marks fields not taking part.
		int[] modFactor = new int[this.modCnt];
		int size = 1;
		for (int modn = 0; modn < this.modCnt; modn++) {
			modFactor[modn] = -1;
		}
		// In dependents mode updateFactors marks a group's other fields at once, so the <= 0 test
		// skips them and each group multiplies size only once. Otherwise only fields whose
		// attribute string equals key are taken, and each of them multiplies size.
		for (int modn = 0; modn < this.modCnt; modn++)
			if (modFactor[modn] <= 0)
			{
				String attrString = getAttrString(this.mods.get(modn + 1));
				if ((dependents) || (attrString.equals(key)))
				{
					size *= this.data.get(modn).size() - startp;
					// A column with no rows after startp would empty the whole product, so it is
					// reported instead.
					if (size == 0)
						throw new Exception("zero size at " + modn + ":" + startp);
					modFactor[modn] = size;
					if (dependents)
						updateFactors(modFactor, this.dependencyMap.get(attrString), size);
				}
			}
		for (int modn = 0; modn < this.modCnt; modn++)
			if (modFactor[modn] >= 0)
			{
				ArrayList<String> dataList = this.data.get(modn);
				int len;
				// Columns already at startp+size are left as they are.
				if ((len = dataList.size()) != startp + size)
				{
					setListSize(dataList, startp + size);
					// factor is how many consecutive rows each value fills. With size 6, a field
					// whose product is 2 gets factor 3, and [x,y] becomes x,x,x,y,y,y. A field
					// whose product is 6 gets factor 1, and [p,q,r] is tiled twice.
					int factor = size / modFactor[modn];
					// Filling from the end backward lets the expansion run in place: every slot
					// written is at or after the one being read, so each original value is read
					// before it is overwritten.
					for (int inptr = startp + size; inptr > startp;)
					{
						for (int outptr = len - 1; outptr >= startp; outptr--)
						{
							String val = dataList.get(outptr);
							for (int n = 0; n < factor; n++) {
								inptr--;
								dataList.set(inptr, val);
							}
						}
					}
				}
			}
		return size;
	}
	
	/**
	 * Pads with nulls, which the backward fill in combineColumns then overwrites.
	 */
	private void setListSize(List<String> list, int n)
	{
		for (int i = list.size(); i < n; i++) {
			list.add(i, null);
		}
	}
	
	/**
	 * Gives every field of a group the same factor, so the group's columns expand together and
	 * stay row-aligned.
	 */
	private void updateFactors(int[] array, ArrayList<ExportField> modList, int size)
	{
		for (int i = 0; i < modList.size(); i++) {
			array[getModPosition(modList.get(i))] = size;
		}
	}
	
	/**
	 * Transposes columns into rows. The row count comes from the first column, so at least one
	 * non-key field is expected; after combineColumns all columns have equal length.
	 */
	private ArrayList<String[]> convertVectors(ArrayList<ArrayList<String>> columns)
			throws Exception
	{
		int rows = columns.get(0).size();
		if (this.modCnt != columns.size()) {
			throw new Exception("Value count error: " + this.modCnt + "!=" + columns.size());
		}
		ArrayList<String[]> result = new ArrayList<String[]>(rows);
		
		for (int r = 0; r < rows; r++)
		{
			String[] array = new String[this.modCnt];
			for (int c = 0; c < this.modCnt; c++)
				array[c] = columns.get(c).get(r);
			result.add(array);
		}
		return result;
	}
	
	/**
	 * Groups the non-key fields by attribute string and fills both descriptors; called once from
	 * the constructor.
	 */
	private void buildDependencyMaps()
	{
		this.dependencyMap = new HashMap<String, ArrayList<ExportField>>();
		this.dependencyMap.put("", new ArrayList<ExportField>());
		this.keyCASD = new ConceptAttributeSetDescriptor("key casd", Integer.MAX_VALUE - 1);
		this.dispCASD = new ConceptAttributeSetDescriptor("disp casd", Integer.MAX_VALUE - 1);
		for (int n = 0; n < this.modCnt; n++)
		{
			ExportField mod = this.mods.get(n + 1);
			String as = getAttrString(mod);
			// The first field seen for an attribute string leads its group: it goes under "", and
			// its attribute is added to keyCASD so the key concept is fetched with it.
			if (!this.dependencyMap.containsKey(as))
			{
				ArrayList<ExportField> list = this.dependencyMap
						.get("");

				list.add(mod);
				this.dependencyMap.put(as, new ArrayList<ExportField>());

				addAttribute(this.keyCASD, mod
						.getAttributeType(), mod
						.getAttributeObject());
				if (mod.getAttributeType().equals(ExportField.ModType.CONCEPT_STATUS)) {
					this.status = null;
				}
			}
			this.dependencyMap.get(as).add(mod);
			ExportField.ModType type = mod.getDisplayType();
			// Display types add their attributes to dispCASD, which fillConcept and fillConcepts
			// use to re-fetch related concepts.
			if (type != null) {
				addAttribute(this.dispCASD, type, mod
						.getDisplayObject());
			}
		}
	}
	
	/**
	 * Status, code, id and name add nothing. Both preferred-term name types switch on all synonym
	 * types. Defining roles and defining concepts also turn on defined-view attributes. Types with
	 * no case, such as VALUE, add nothing.
	 */
	private void addAttribute(ConceptAttributeSetDescriptor casd, ExportField.ModType type, DTSObject obj)
	{
		switch (type)
		{
		case CONCEPT_STATUS:
			break;
		case CONCEPT_CODE:
			break;
		case CONCEPT_ID:
			break;
		case CONCEPT_NAME:
			break;
		case PREFERRED_NAME:
		case RESOLVED_NAME:
			casd.setAllSynonymTypes(true);
			break;
		case SYNONYM:
			casd.addSynonymType((AssociationType)obj);
			break;
		case PROPERTY:
			casd.addPropertyType((DTSPropertyType)obj);
			break;
		case DEF_ROLE:
			casd.setDefinedViewAttributes(true);
			casd.addRoleType((DTSRoleType)obj);
			break;
		case ROLE:
			casd.addRoleType((DTSRoleType)obj);
			break;
		case INV_ROLE:
			casd.addInverseRoleType((DTSRoleType)obj);
			break;
		case ASSOCIATION:
			casd.addConceptAssociationType((AssociationType)obj);
			break;
		case INV_ASSOCIATION:
			casd.addInverseConceptAssociationType((AssociationType)obj);
			break;
		case DEF_CONCEPT:
			casd.setDefinedViewAttributes(true);
			break;
		case SUBCONCEPT:
			casd.setSubconcepts(true);
			break;
		case SUPERCONCEPT:
			casd.setSuperconcepts(true);
		}
	}
	
	/**
	 * Keeps the roles of the given type in their original order. The input array is changed:
	 * non-matching entries are set to null before the compacting copy.
	 */
	private DTSRole[] filterRoles(DTSRole[] roles, DTSRoleType type)
	{
		int n = 0;
		int i;
		for (i = 0; i < roles.length; i++) {
			if (roles[i].getRoleType().equals(type)) {
				n++;
			} else
				roles[i] = null;
		}
		DTSRole[] small = new DTSRole[n];
		n = 0;
		for (i = 0; i < roles.length; i++) {
			if (roles[i] != null)
				small[(n++)] = roles[i];
		}
		return small;
	}
	
	/**
	 * Same filtering as filterRoles, by association type; the input array is changed the same way.
	 */
	private Association[] filterAssociations(Association[] assns, AssociationType type)
	{
		int n = 0;
		int i;
		for (i = 0; i < assns.length; i++) {
			if (assns[i].getAssociationType().equals(type)) {
				n++;
			} else
				assns[i] = null;
		}
		Association[] small = new Association[n];
		n = 0;
		for (i = 0; i < assns.length; i++) {
			if (assns[i] != null)
				small[(n++)] = assns[i];
		}
		return small;
	}
	
	/**
	 * Same filtering as filterRoles, by property type; the input array is changed the same way.
	 */
	private DTSProperty[] filterProperties(DTSProperty[] props, DTSPropertyType type)
	{
		int n = 0;
		int i;
		for (i = 0; i < props.length; i++) {
			if (props[i].getPropertyType().equals(type)) {
				n++;
			} else
				props[i] = null;
		}
		DTSProperty[] small = new DTSProperty[n];
		n = 0;
		for (i = 0; i < props.length; i++) {
			if (props[i] != null)
				small[(n++)] = props[i];
		}
		return small;
	}
	
	/**
	 * Finds the key concept by the key field's type, fetched with keyCASD. For PROPERTY, exactly
	 * one concept must match; zero or several is an error. For a status key or any type without a
	 * case, no lookup runs and null is returned.
	 */
	private DTSConcept getKeyConcept(String value)
			throws Exception
	{
		DTSConcept keyCon = null;
		switch (this.bean.getModifications().get(0).getAttributeType())
		{
		case CONCEPT_STATUS:
			break;
		case CONCEPT_NAME:

			keyCon = query.getDTSConceptQuery().findConceptByName(value, this.id, this.keyCASD);

			if (keyCon == null)
				throw new Exception("No key concept found with name '" + value + "'.");
			break;
		case CONCEPT_CODE:

			keyCon = query.getDTSConceptQuery().findConceptByCode(value, this.id, this.keyCASD);
			if (keyCon == null)
				throw new Exception("No key concept found with code '" + value + "'.");
			break;
		case CONCEPT_ID:

			// A non-numeric id is reported as an input error instead of a NumberFormatException.
			int cid;
			try
			{
				cid = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe)
			{
				throw new Exception("Non-integer id '" + value + "'.");
			}
			keyCon = query.getDTSConceptQuery().findConceptById(cid, this.id, this.keyCASD);

			if (keyCon == null)
				throw new Exception("No key concept found with id '" + value + "'.");
			break;
		case PROPERTY:

			DTSConcept[] cons = query.getSearchQuery().findConceptsWithPropertyMatching(this.keyPType, value, this.sopts);
			if (cons.length == 0)
				throw new Exception("No key concept found for '" + value + "'.");
			if (cons.length > 1)
				throw new Exception("Multiple key concepts found for value '" + value + "'.");
			keyCon = cons[0];
		}
		return keyCon;
	}
	
	/**
	 * Returns one attribute's values on the key concept. Scalar types give plain strings;
	 * properties, associations, roles and concepts stay objects for getDisplayValues to render per
	 * field. An empty result becomes NULL_ARRAY so the attribute still contributes one blank row.
	 */
	private Object[] getAttributeObjects(DTSConcept key, ExportField mod)
			throws Exception
	{
		Object[] objs = null;
		
		DTSObject obj = mod.getAttributeObject();
		switch (mod.getAttributeType())
		{
		case CONCEPT_STATUS:
			return new String[] { key.getStatus() + "" };
		case CONCEPT_NAME:
			return new String[] { key.getName() };
		case CONCEPT_CODE:
			return new String[] { key.getCode() };
		case CONCEPT_ID:
			return new String[] { key.getId() + "" };
		// RESOLVED_NAME falls back to the concept name when no preferred term is fetched;
		// PREFERRED_NAME below falls back to an empty string.
		case RESOLVED_NAME:
			Synonym syn2 = key.getFetchedPreferredTerm();
			if (syn2 != null)
				return new String[] { syn2.getTerm().getName() };
			return new String[] { key.getName() };
		case PREFERRED_NAME:
			Synonym syn = key.getFetchedPreferredTerm();
			if (syn != null)
				return new String[] { syn.getTerm().getName() };
			return new String[] { "" };
		case SYNONYM:
			Synonym[] syns = key.getFetchedSynonyms();

			// Synonyms pass through filterAssociations because a Synonym is an Association; the
			// matches are reduced to their term names.
			Object[] obs = this.filterAssociations(syns, (AssociationType)obj);

			objs = new Object[obs.length];
			for (int i = 0; i < obs.length; i++)
				objs[i] = ((Synonym)obs[i]).getTerm().getName();
			break;
		case PROPERTY:
			DTSProperty[] props = key.getFetchedProperties();

			objs = filterProperties(props, (DTSPropertyType)obj);
			break;
		case ASSOCIATION:
			ConceptAssociation[] assns = key.getFetchedConceptAssociations();

			objs = filterAssociations(assns, (AssociationType)obj);
			break;
		case INV_ASSOCIATION:
			ConceptAssociation[] iassns = key.getFetchedInverseConceptAssociations();
			objs = filterAssociations(iassns, (AssociationType)obj);
			break;
		case ROLE:
			// The role and concept-hierarchy types cast the key to OntylogConcept.
			DTSRole[] roles = ((OntylogConcept)key).getFetchedRoles();

			objs = filterRoles(roles, (DTSRoleType)obj);
			break;
		case DEF_ROLE:
			DTSRole[] droles = ((OntylogConcept)key).getFetchedDefiningRoles();
			objs = filterRoles(droles, (DTSRoleType)obj);
			break;
		case INV_ROLE:
			DTSRole[] iroles = ((OntylogConcept)key).getFetchedInverseRoles();
			objs = filterRoles(iroles, (DTSRoleType)obj);
			break;
		case DEF_CONCEPT:
			objs = ((OntylogConcept)key).getFetchedDefiningConcepts();
			break;
		case SUBCONCEPT:
			objs = ((OntylogConcept)key).getFetchedSubconcepts();
			break;
		case SUPERCONCEPT:
			objs = ((OntylogConcept)key).getFetchedSuperconcepts();
			break;
		default:
			return new String[] { "" };
		}
		// Related concepts are re-fetched with dispCASD so the attributes that display types read
		// are present, at one lookup per concept.
		if ((objs instanceof DTSConcept[])) {
			objs = fillConcepts((DTSConcept[])objs, this.dispCASD);
		}
		return objs.length == 0 ? this.NULL_ARRAY : objs;
	}
	
	private String[] makeStringArray(String s)
	{
		String[] sa = new String[1];
		sa[0] = s;
		return sa;
	}
	
	/**
	 * Returns a new array, built by one lookup per concept using its id and namespace; a null
	 * descriptor returns the input unchanged.
	 */
	private DTSConcept[] fillConcepts(DTSConcept[] cons, ConceptAttributeSetDescriptor casd)
			throws Exception
	{
		if (casd == null) {
			return cons;
		}
		DTSConcept[] results = new DTSConcept[cons.length];
		for (int i = 0; i < cons.length; i++) {
			results[i] = query.getSearchQuery().findConceptById(cons[i].getId(), cons[i].getNamespaceId(), casd);
		}
		return results;
	}
	
	private DTSConcept fillConcept(DTSConcept cons, ConceptAttributeSetDescriptor casd)
			throws Exception
	{
		if (casd == null) {
			return cons;
		}
		return query.getSearchQuery().findConceptById(cons.getId(), cons.getNamespaceId(), casd);
	}
	
	
	/**
	 * Turns one attribute object into the strings for one field. A null from NULL_ARRAY gives one
	 * empty string. Without a display type, strings, concepts and properties show as themselves,
	 * their name or their value. Otherwise concepts, association ends and role values go through
	 * getConceptDisplayValues, and properties show their escaped value or matching qualifiers.
	 * Anything else is logged and shown empty.
	 */
	private String[] getDisplayValues(Object value, ExportField mod)
			throws Exception
	{
		if (value == null) {
			return makeStringArray("");
		}
		ExportField.ModType dispType = mod.getDisplayType();
		if (dispType == null)
		{
			if ((value instanceof String)) {
				return makeStringArray((String)value);
			}

			if ((value instanceof DTSConcept)) {
				return makeStringArray(((DTSConcept)value).getName());
			}

			if ((value instanceof DTSProperty)) {
				return makeStringArray(((DTSProperty)value).getValue());
			}

		}

		if ((value instanceof DTSConcept)) {
			return getConceptDisplayValues((DTSConcept)value, mod);
		}

		if ((value instanceof DTSProperty))
		{
			if (dispType.equals(ExportField.ModType.VALUE))
				return convertPropertyValues(makeStringArray(((DTSProperty)value).getValue()));
			if ((mod.getDisplayObject() instanceof QualifierType)) {
				return getQualifierValues(((DTSProperty)value).getFetchedQualifiers(), (QualifierType)mod.getDisplayObject());
			}
		}
		DTSConcept con;

		if ((value instanceof ConceptAssociation))
		{
			if ((mod.getDisplayObject() instanceof QualifierType)) {
				return getQualifierValues(((ConceptAssociation)value).getFetchedQualifiers(), (QualifierType)mod.getDisplayObject());
			}

			// An inverse association is read from the other end, so its from-concept is shown;
			// otherwise the to-concept.
			if (mod.getAttributeType().equals(ExportField.ModType.INV_ASSOCIATION)) {

				con = fillConcept(((ConceptAssociation)value).getFromConcept(), this.dispCASD);
			}
			else
			{
				con = fillConcept(((ConceptAssociation)value).getToConcept(), this.dispCASD);
			}
			return getConceptDisplayValues(con, mod);
		}

		if ((value instanceof DTSRole))
		{
			con = fillConcept(((DTSRole)value).getValueConcept(), this.dispCASD);

			return getConceptDisplayValues(con, mod);
		}
		System.out.println("unknown display value: '" + value + "' (" + value.getClass().getName() + ")");
		return makeStringArray("");
	}
	
	/**
	 * Several property values return several strings, which combineColumns spreads over several
	 * rows; no match gives one empty string so the row is kept.
	 */
	private String[] getConceptDisplayValues(DTSConcept con, ExportField mod)
	{
		switch (mod.getDisplayType())
		{
		case CONCEPT_STATUS:
			return new String[] { con.getStatus() + "" };

		case CONCEPT_NAME:
			return new String[] { con.getName() };

		case CONCEPT_CODE:
			return new String[] { con.getCode() };

		case CONCEPT_ID:
			return new String[] { con.getId() + "" };

		case RESOLVED_NAME:
			Synonym syn2 = con.getFetchedPreferredTerm();
			if (syn2 != null)
				return new String[] { syn2.getTerm().getName() };
			return new String[] { con.getName() };

		case PREFERRED_NAME:
			Synonym syn = con.getFetchedPreferredTerm();
			if (syn != null)
				return new String[] { syn.getTerm().getName() };
			return new String[] { "" };

		case PROPERTY:
			DTSProperty[] props = con.getFetchedProperties();

			props = filterProperties(props, (DTSPropertyType)mod.getDisplayObject());
			String[] values = new String[props.length];
			for (int i = 0; i < props.length; i++) {
				values[i] = props[i].getValue();
			}
			if (values.length == 0)
				return makeStringArray("");
			return values;
		}
		System.out.println("unknown concept display type: " + mod.getDisplayType() + " for " + con.getName());

		return makeStringArray("");
	}
	
	private String[] convertPropertyValues(String[] array)
	{
		for (int i = 0; i < array.length; i++) {
			array[i] = convertValue(array[i]);
		}
		return array;
	}
	
	/**
	 * Strings without ISO control characters come back unchanged. From the first such character
	 * on, tab, newline and carriage return become a backslash and a letter, and other control
	 * characters are dropped. For example, a, tab, b, U+0001, c becomes a, backslash, t, b, c.
	 */
	private String convertValue(String value)
	{
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i)))
			{
				// The prefix before the first control character is copied as is.
				StringBuffer sb = new StringBuffer(value.substring(0, i));
				while (i < value.length())
				{
					char c = value.charAt(i++);
					if (c == '\t')
					{
						sb.append("\\t");
					}
					else
					{
						if (c == '\n')
						{
							sb.append("\\n");
						}
						else
						{
							if (c == '\r')
							{
								sb.append("\\r");
							}
							else if (!Character.isISOControl(c))
								sb.append(c);
						}
					}
				}
				return sb.toString();
			}
		}
		return value;
	}
	
	/**
	 * Collects, in order, the values of qualifiers of the given type; none gives one empty string
	 * so the row is kept.
	 */
	private String[] getQualifierValues(DTSQualifier[] quals, QualifierType type)
	{
		Vector<String> vec = new Vector<String>();
		String[] strings = new String[0];
		for (int i = 0; i < quals.length; i++) {
			if (quals[i].getQualifierType().equals(type)) {
				vec.add(quals[i].getValue());
			}
		}
		if (vec.size() == 0)
			return makeStringArray("");
		return vec.toArray(strings);
	}
}
