package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.tql.beans.ArgumentBean;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.ExportArgument;
import com.eltelor.modules.dts.editor.tql.beans.ObjectContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.extractors.ValueExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
* This class controls the multi-dimension output vector processing.
*/

public class ExportValuator {

	private static final boolean debug = false;

	private final Object[] NULL_ARRAY = new Object[1];
	private Vector<Vector<String>> data; // List of Lists
	private TQL exporter;
	private List<ArgumentBean> args;
	private int argCnt;
	private ExtractorFactory factory;
	private Date snapshotDate;
	private DTSQuery queryManager;
	private HashMap<String,Vector<String>> dependencyMap; // attrName => List of <attrName|encodeAttrName>
	private HashMap<String,Vector<ExportArgument>> fieldMap; // attrName or <attrName|encodeAttrName> => output placeholders
	private HashMap<String,ConceptAttributeSetDescriptor> attrCASDMap; // attrName => ConceptAttributeSetDescriptor
	private HashMap<String,TermAttributeSetDescriptor> attrTASDMap; // attrName => TermAttributeSetDescriptor
	private HashMap<String,ConceptAttributeSetDescriptor> anonDepCASDCache; //namespace@attrname => ConceptAttributeSetDescriptor
	private HashMap<String,TermAttributeSetDescriptor> anonDepTASDCache; //namespace@attrname => TermAttributeSetDescriptor
	private HashMap<String,TQLField> elementMap; // attrName or <attrName|encodeAttrName> => TQL field.
	private HashMap<String,ValueExtractor> extractorMap; // attrName => extractor;
	private List<QualifiedObject> anonymousList;
	private ConceptAttributeSetDescriptor anonymousCASD;
	private TermAttributeSetDescriptor anonymousTASD;
	private HashMap<Integer,ConceptAttributeSetDescriptor> anonCASDCache;
	private HashMap<Integer,TermAttributeSetDescriptor> anonTASDCache;
	private int anonymousID;
	private int anonymousTermID;
	private HashMap<String,List<QualifiedObject>> anonDepMap; // attribute key => list of anon attributes used in display
	
	private int[] groupPos; // holds the position of current grouped values for each field for current loop
	private String[] fieldAttrs; // holds the key (name or name|encode) for each field
	private ConceptAttributeSetDescriptor outCASD;
	private TermAttributeSetDescriptor outTASD;
	HashMap<String,DTSObject[]> encodedMap;

	public ExportValuator(TQL parent, ExtractorFactory factory, List<ArgumentBean> list, Date snapshot) {
		this.exporter = parent;
		this.args = list;
		this.snapshotDate = snapshot;
		this.queryManager = DTSAppManager.getQuery();
		this.factory = factory;
		this.argCnt = args.size();

		this.data = new Vector<Vector<String>>(argCnt);
		// The data vector is presized so that data.set(i, ...) in evaluate can address every field
		// index.
		this.data.setSize(argCnt);
		
		buildDependencyMaps();
	}

	public ConceptAttributeSetDescriptor getOutputCASD(int nsid){
		// With no anonymous attributes the shared output descriptor serves every namespace.
		// Otherwise a clone filled for each namespace is cached, and the most recent one is kept
		// for quick repeat lookups.
		if (this.anonymousList.size() == 0) return outCASD;
		if (this.anonymousID == nsid) return anonymousCASD;
		if (!this.anonCASDCache.containsKey(nsid)){
			try { //make new casd based on all attributes
				// If cloning fails, a bare descriptor is used. It then holds only the anonymous
				// attributes filled in below.
				anonymousCASD = (ConceptAttributeSetDescriptor)outCASD.clone();
			} catch (Exception e){
				e.printStackTrace();
				anonymousCASD = new ConceptAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList,nsid,anonymousCASD);
			this.anonCASDCache.put(nsid, anonymousCASD);
		} else {
			anonymousCASD = anonCASDCache.get(nsid);
		}
		anonymousID = nsid;
		return anonymousCASD;
	}

	public TermAttributeSetDescriptor getOutputTASD(int nsid){
		if (this.anonymousList.size() == 0) return outTASD;
		if (this.anonymousTermID == nsid) return anonymousTASD;
		if (!this.anonTASDCache.containsKey(nsid)){
			try { //make new tasd based on all attributes
				anonymousTASD = (TermAttributeSetDescriptor)outTASD.clone();
			} catch (Exception e){
				e.printStackTrace();
				anonymousTASD = new TermAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList,nsid,anonymousTASD);
			this.anonTASDCache.put(nsid, anonymousTASD);
		} else {
			anonymousTASD = anonTASDCache.get(nsid);
		}
		anonymousTermID = nsid;
		return anonymousTASD;
	}

	/**
	 * This is one of the key objects for this class and the Export module in general.  It creates
	 * in the HashMaps the map of which values are dependendant/exported where, which will be used 
	 * later to control the loops and populate the data Vector.
	 */
	private void buildDependencyMaps(){
		this.dependencyMap = new HashMap<String,Vector<String>>();
		this.fieldMap = new HashMap<String,Vector<ExportArgument>>();
		this.elementMap = new HashMap<String,TQLField>();
		this.extractorMap = new HashMap<String, ValueExtractor>();
		this.attrCASDMap = new HashMap<String,ConceptAttributeSetDescriptor>();
		this.attrTASDMap = new HashMap<String,TermAttributeSetDescriptor>();
		this.anonDepCASDCache = new HashMap<String,ConceptAttributeSetDescriptor>();
		this.anonDepTASDCache = new HashMap<String,TermAttributeSetDescriptor>();
		this.anonCASDCache = new HashMap<Integer,ConceptAttributeSetDescriptor>();
		this.anonTASDCache = new HashMap<Integer,TermAttributeSetDescriptor>();
		this.anonymousList = new ArrayList<QualifiedObject>();
		this.anonymousID = -1;
		this.anonymousTermID = -1;
		this.anonDepMap = new HashMap<String,List<QualifiedObject>>();

		// The integer passed is one below Integer.MAX_VALUE, and it is used the same way for every
		// descriptor built here.
		outCASD = new ConceptAttributeSetDescriptor("output casd",2147483646);
		outCASD.setSnapshotDate(snapshotDate);
		outTASD = new TermAttributeSetDescriptor("output tasd",2147483646);
		outTASD.setSnapshotDate(snapshotDate);

		this.fieldAttrs = new String[argCnt];
		//TODO:
		//1. Use output CASD (and TASD) together with AttributeSetManager to populate
		// the searches in the evaluate method.
		//2. Use output CASD/TASD to cache CASDs/TASDS for anon dependencies
		//3. Use output CASD/TASD to reset CASDs/TASDs for output recursions

		// In the map, place an entry holding an attribute dependent to the empty string
		dependencyMap.put("", new Vector<String>());
		String axisName = exporter.getAxisName();
		for (int fn=0;fn<argCnt;++fn){
			ExportArgument arg = (ExportArgument)args.get(fn);
			// keep track of the field number
			arg.setPosition(fn);
			// TQLField element of the outgoingstream vector
			TQLField element = arg.getValue().getExpressionField();
			
			if (element == null) //no value for this arg (spacer)
				fieldAttrs[fn] = "";
			else {
				QualifiedObject attribute = element.getAttribute();
				// Key name for the attribute. Aggregations of these attributes append the "@" symbol
				
				String attrName = attribute.getName();//used in building output dependencies
				// Aggregate functions get their own key with "@" appended. The same attribute used
				// plainly and aggregated is then extracted and combined separately.
				if (isAttributeAggregator(element))
					attrName += "@";
				// The empty-string entry lists the top-level keys in first-use order, with no
				// duplicates. processAttributes walks them in this order.
				if (!dependencyMap.get("").contains(attrName))
					dependencyMap.get("").add(attrName);

				// Add this key and TQLField to the HashMap
				if (!fieldMap.containsKey(attrName)) {
					fieldMap.put(attrName,new Vector<ExportArgument>());
					elementMap.put(attrName, element);
					// Make a concept attribute set descriptor for this segment
					ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor(attrName,2147483646);
					casd.setSnapshotDate(snapshotDate);
					attrCASDMap.put(attrName, casd);
					// Make a term attribute set descriptor for this segment
					TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor(attrName,2147483646);
					tasd.setSnapshotDate(snapshotDate);
					attrTASDMap.put(attrName, tasd);
					// The attribute is added to the output descriptors only the first time its key
					// is seen.
					AttributeSetManager.addAttribute(attribute,axisName,outCASD,outTASD,anonymousList);
				} 
				// The extractor is replaced on every occurrence, so the last field with this key
				// decides it.
				extractorMap.put(attrName, factory.getExtractor(element,true));

				// For encodings, append the encoded attribute to a name key
				String depName;
				if (element.isEncoded()) {
					// Encoded fields are keyed as "attr|encodeName[namespace id]" and listed as
					// dependents of attr. The combining logic depends on this "|" separator.
					depName = attrName + "|" + element.getEncode().getName() + "[" + element.getEncodeNamespaceId() + "]";
					if (!dependencyMap.containsKey(attrName)) 
						dependencyMap.put(attrName, new Vector<String>());
					Vector<String> attrVec = dependencyMap.get(attrName);

					if (!elementMap.containsKey(depName))
						elementMap.put(depName, element);
					// Map the segment name onto a list with the same key as the attribute name.
					// This indicates a dependent relationship.
					if (!attrVec.contains(depName)) {
						attrVec.add(depName);
					}
				} else
					depName = attrName;

				// Initialize the dependent field map if there is no entry
				if (!fieldMap.containsKey(depName)) {
					fieldMap.put(depName,new Vector<ExportArgument>());
					ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor(depName,2147483646);
					casd.setSnapshotDate(snapshotDate);
					attrCASDMap.put(depName, casd);
					// Make a term attribute set descriptor for this segment
					TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor(depName,2147483646);
					tasd.setSnapshotDate(snapshotDate);
					attrTASDMap.put(depName, tasd);
				}
				// Fill the vector with unique, incoming fields, so we can walk
				// down the hierarchy and clear values based on the most recent dependencies.
				fieldMap.get(depName).add(arg);
				// The display attributes requested for this key are gathered into its descriptors.
				// Anonymous ones go into anonDepMap and are resolved per namespace later.
				if (element.getDisplay() != null){
					List<QualifiedObject> anonList = anonDepMap.get(depName);
					if (anonList == null){
						anonList = new ArrayList<QualifiedObject>();
						anonDepMap.put(depName, anonList);
					}
					AttributeSetManager.addAttribute(element.getDisplay(), axisName, attrCASDMap.get(depName), attrTASDMap.get(depName), anonList);
				}
				// fieldAttrs holds the key for every position. Spacers get the empty string, which
				// combineColumns skips.
				fieldAttrs[fn] = depName;
			}
		}
	}

	/**
	 * This is the primary method called by TQL during the loop.  It processes one incoming
	 * object, reading values from it and building the data vector.
	 * @param ctx the current ObjectContext (Concept or Term)
	 * @return a Vector of String Arrays, each of size of the number of outgoing items
	 * @throws Exception if an error occurs
	 */
	Vector<String[]> evaluate(ObjectContext ctx)	throws Exception {
		// Initialize each of the incoming columns
		// (each outgoing item will be listed in its own vector or "column"
		// until the last operation, in which the entities are all combined 
		// into effective rows so they can be taken back out to be loaded 
		// out as records (data).)
		for (int i=0;i<argCnt;i++) {
			// Every column is reset for each object, so rows from the previous object never carry
			// over.
			data.set(i,new Vector<String>());
		}
		encodedMap = new HashMap<String, DTSObject[]>();
		try {
			processAttributes(ctx);
		} catch (Exception e){
			e.printStackTrace();
			exporter.log("Error processing export records for " + (ctx.isConceptContext()?"Concept":"Term") + " '" + ctx.getObject().getName() + "'.", 4);
		}

		// Retrieve the combined (and adjusted) records in String array format,
		// which still have the grouped and un-grouped fields
		// in their proper order, with the joined/grouped values in their
		// original position in the vector.
		return convertVectors(data);
	}

	/**
	 * Set the value for each of the fields based on the current loop iteration,
	 * based on the object in the ObjectContext, and then adjusting for any
	 * dependencies in the column processing.
	 * 
	 * @param ctx the current ObjectContext (Concept or Term)
	 * @throws Exception if an error occurs
	 */
	private void processAttributes(ObjectContext ctx) throws Exception {
		// Initialize the position of the grouped value in each field
		groupPos = new int[argCnt];
		for (int fn=0;fn<argCnt;++fn)
			groupPos[fn] = -1;

		int an, dn;

		// Walk down the hierarchy of dependencies. Each time,
		// we bind the value to one or more loaded fields, based on the assembly
		// of correct values based on the dependency chain.
		for (String keyName:dependencyMap.get("")){
			// For each attribute vector entry, grab the attribute, and the QO attribute TQLField.
			TQLField element = elementMap.get(keyName);
			QualifiedObject attr = element.getAttribute();//may be inverse
			attr.getName();

			// Grab a list of output fields associated with a flatten or otherwise
			// dependent attribute.	
			Vector<ExportArgument> fieldVec = fieldMap.get(keyName); 
			fieldVec.size();

			// Get the extracted attribute value.  Note that as far as we know, no incoming
			// field to this point would actually contain more than 1 value in it.  However,
			// this method may still return an array of more than 1 value, which is then
			// treated as a grouped value.
			Object[] attrObjs = getBaseAttributeValues(ctx,keyName,element);
			int len = attrObjs.length;
			// Each base value starts a new parent. Grouped fields deeper than level 1 restart so
			// their values are not appended to the previous parent's group.
			for (an=0;an<len;++an){
				// Clear below values on a new parent value
				resetGroupPositions(1);
				// startp is the row offset where this value's rows begin. combineColumns uses it
				// to expand only the rows added for this value.
				int startp = fillFieldsFromValue(attr,keyName,attrObjs[an]);
				// Now go down the dependency chain from this newly filled-in value
				// (all values with the keyName of '<attribute>|<encoded>') and
				// find the correct values associated.
				if (dependencyMap.containsKey(keyName)){
					for (String encodeName:dependencyMap.get(keyName)){
						TQLField encodeElement = elementMap.get(encodeName);
						QualifiedObject encodeAttr = encodeElement.getEncode();
						// This cast assumes that encoded attributes always produce DTSProperty
						// values. A null entry (from the NULL_ARRAY returned for an empty
						// extraction) yields a single null object, which becomes an empty cell.
						DTSObject[] encodedObjs = getEncodedObjects((DTSProperty)attrObjs[an],encodeElement);
						// Now clear subordinate arrays (child-most group values only), and add the encoded
						// object for each of the found attributes
						resetGroupPositions(2);
						for (dn=0;dn<encodedObjs.length;++dn){
							int startx;
							resetGroupPositions(3);
							startx = fillFieldsFromValue(encodeAttr,encodeName,encodedObjs[dn]);
							// Hold the new "base" groups for the next set of attributes, if none exists
							if (startp < 0) startp = startx;
						}
					}
					// The base value and all its encoded dependents are combined together from
					// startp, so every column covers the same rows for this parent.
					combineColumns(keyName,startp,true);
				}
			}
		}
		// The final pass at the top level cross-multiplies the independent attributes into full
		// rows.
		combineAllColumns();
	}

	/**
	 * Clear the position number for a grouped set of attributes, 
	 * those that have a depth level greater than dl.
	 * 
	 * @param dl an int representing the group depth.
	 */
	private void resetGroupPositions(int dl){
		for (int fn=0;fn<argCnt;++fn)
			if (((ExportArgument)args.get(fn)).getDepLevel() > dl)
				groupPos[fn] = -1;
	}

	/**
	 * Fills each field mapped to the key with the display values of the given value,
	 * then combines the affected columns so that all of them have the same size.
	 * 
	 * @param attr the QualifiedObject of the attribute being displayed
	 * @param keyName the key of the fields to fill
	 * @param value an Object to grab value from via factory
	 * @return the starting position in the data vectors before filling, or -1 if no field was filled
	 * @throws Exception if an error occurs
	 */
	private int fillFieldsFromValue(QualifiedObject attr, String keyName, Object value) throws Exception{
		int startp = -1;
		Vector<ExportArgument> attrVec = fieldMap.get(keyName);
		if (attrVec == null) throw (new Exception("Null vector for " + keyName));
		int attrSize = attrVec.size();
		for (int idx=0;idx<attrSize;++idx){
			ExportArgument arg = attrVec.get(idx);
			int fn = arg.getPosition();
			Vector<String> dataVec = data.get(fn);
			if(startp < 0){
				startp = dataVec.size();
			}
			
			String[] strs;
			if (value == null){
				strs = makeStringArray("");
			} else {
				if (this.isAttributeAggregator(arg.getValue().getExpressionField())){
					strs = makeStringArray((String)value);
				} else {
					strs = getDisplayValues(value,attr,keyName,arg.getValue().getExpressionField());
				}
			}
			
			if (!arg.isGrouped()){
				for (int i=0;i<strs.length;++i)
					dataVec.add(strs[i]);
			} else {
				// Except for the first time through, adding values only requires updating 
				// the last array, which is the same as the one we've been updating.
				if (groupPos[fn] < 0)
					groupPos[fn] = startp;
				addGroupedValues(arg,groupPos[fn],strs);
			}
		}
		// We don't combine below what may have been a new value, so
		// if we actually made any changes, we combine based on the 
		// position of the old vector sizes.
		if (startp >= 0)
			combineColumns(keyName,startp,false);

		// All output fields that share one key must stay the same length. Otherwise later
		// combining would misalign the rows.
		if (!this.areRowCountsEqual(attrVec)){
			this.printRows(attrVec);
			throw new Exception("Attribute Vector error!");
		}
		
		
		return startp;
	}

	/**
	 * This method adds the given values (joined by the delimiter into a
	 * single grouped value) to the field in the data vector at the group
	 * position, either appending it to the end of the vector or appending
	 * it to the value already held at that position.
	 * @param field the ExportArgument field to place values to
	 * @param gpos the position of the group values that we are adding to
	 * @param vals an array of one or more values, which will be appended
	 *  to the group position, based on the delimiter
	 * @throws Exception if the vector is smaller than the group position
	 */
	private void addGroupedValues(ExportArgument field, int gpos, String[] vals) throws Exception {
		String delim = exporter.getDelimiter();
		// Only the second character of the exporter delimiter is used. This assumes the delimiter
		// is at least two characters long, or substring throws.
		delim = delim.substring(1,2); // take interior only
		String val = buildGroupedValue(vals);
		int fn = field.getPosition();
		Vector<String> dataVec = data.get(fn);

		// gpos can never be past the end of the vector. Equal to the size means the group starts
		// as a new row, and smaller means the value is appended to the existing group.
		if (dataVec.size() < gpos)
			throw (new Exception("Data vector size error " + dataVec.size() + ":" + gpos));
		// Add a new value that is placed to the end of the vector
		else if (dataVec.size() == gpos){
			dataVec.add(gpos,val);
		}
		// Append to the value already at the group position
		else {
			dataVec.set(gpos,dataVec.get(gpos) + delim + val);
		}
	}

	/**
	 * This method takes in an array of Strings, and creates a single string
	 * based on the delimiter specified by the exporter.
	 * @param strs an array of one or more values to combine
	 * @return a single string value, based on the delimiter
	 */
	private String buildGroupedValue(String[] strs){
		String delim = exporter.getDelimiter();
		delim = delim.substring(1,2); // take interior only
		String str = strs[0];
		for (int i=1;i<strs.length;++i) str = str + delim + strs[i];
		return str;
	}

	/**
	 * This method combines all of the data vector entries (lists) into a 
	 * single vector.  It does this by walking the dependency tree from
	 * the top (the Concept or Term) to the bottom, resizing the records
	 * for each of the child-most fields.  This "flattens" the multi-column
	 * (or a multi-dimensioned array, if one like) into a single array for
	 * each of the output clients.
	 * @return the cumulative size of the multi-dimension Vector
	 * @throws Exception if an error occurs
	 */
	private int combineAllColumns() throws Exception {
		return combineColumns("",0,true);
	}

	/**
	 * This is the main workhorse method for the combining of the
	 * individual parts of the multi-vector data array into a
	 * single list.
	 * @param key the attribute key name to use
	 * @param startp the starting index into the vector
	 * @param dependents a boolean indicating whether the key is dependent or not
	 * @return the cumulative size of the multi-dimension Vector
	 * @throws Exception if an error occurs
	 */
	private int combineColumns(String key, int startp, boolean dependents) throws Exception{
		// flag to indicate whether any fields were actually modified
		boolean process = false;
		// placeholder for current size
		int cumSize = 1;
		// placeholder for a field size
		int size;
		// placeholder for a field factor
		int[] fieldFactor = new int[argCnt];

		// Initialize the field factor - defines by what amount a column should be multiplied
		for (int fn=0;fn<argCnt;++fn) fieldFactor[fn] = -1;

		// Iterate over the fields, "combining" them into a single vector
		for (int fn=0;fn<argCnt;++fn){

			// If no factor is set, then this field hasn't been "multiplied" yet
			if (fieldFactor[fn] < 0){
				// ..and if it is the same as the "parent", then we perform the multiplication
				String attrName = fieldAttrs[fn];
				// Fields that are spacers (empty key) never take part. With dependents set, keys
				// of the form "key|..." are also combined; for the empty key, every field is.
				if ((!attrName.equals("")) && (attrName.equals(key) || (dependents && isDependentAttribute(attrName,key)))){
					Vector<String> datavec = data.get(fn);
					
					size = datavec.size()-startp;
					// Indicate that we did something if the field received values
					if (size > 0)
						process = true;
					// A column that gained no rows is only allowed here if it is grouped, because
					// its value sits at groupPos. It then counts as size 1 so the product is not
					// zeroed. An ungrouped field with no rows is an error.
					if (size == 0)
						if (groupPos[fn] < 0)
							throw (new Exception("Zero factor size at " + fn + ":" + startp + " for key " + key));
						else
							size = 1;
					// cumSize is the running product of the new-row counts. For example, fields
					// with 2 and 3 new values give cumSize 2, then 6. The factor stored for each
					// field is the product up to and including that field.
					cumSize *= size;
					fieldFactor[fn] = cumSize;
					// If we are combining on a base level, we immediately look
					// for any dependent mappings, and pre-calculate their
					// factor, so we don't combine accidentally in the process.
					// This is the "no cross product" logic.
					if (key.equals("")){
						String feltName;
						if (attrName.contains("|"))
							feltName = attrName.substring(0,attrName.indexOf("|"));
						else
							feltName = attrName;
						updateFactors(fieldFactor,feltName,cumSize);
						if (dependencyMap.containsKey(feltName)){
							Vector<String> attrVec = dependencyMap.get(feltName);
							for (String name:attrVec)
								updateFactors(fieldFactor,name,cumSize);
						}
					}
					else if (dependents)
						updateFactors(fieldFactor,attrName,cumSize);
				}
			}
		} 

		// If no field gained rows there is nothing to resize, and 0 is returned in place of a
		// size.
		if (!process)
			return 0;
		else {
			// Now, actually adjust the sizes of the lists based on the factor.
			// Arrays are built up _bottom-up_, which means different endpoints
			// of the vector for the copying.
			
			for (int fn=0;fn<argCnt;++fn){
				if (fieldFactor[fn] >= 0){
					Vector<String> datavec = data.get(fn);
					int len;
					
					// As part of the "no cross product" logic, if the child-most
					// output vector is uninitialized, we copy over n values before
					// setting the size and proceeding.  This protects a grouped value
					if (datavec.size() == startp){
						String val = datavec.get(groupPos[fn]);
						int inptr = groupPos[fn]+1;
						while (inptr < startp){
							datavec.set(inptr,val);
							++inptr;
						}
						datavec.add(val);
					}
					
					// The target length is startp plus the cross-product size. Columns that
					// already have this length are left untouched.
					if ((len=datavec.size()) != (cumSize+startp)){
						datavec.setSize(cumSize+startp);
						// It is incorrect to paint from the current offset -- we must start
						// from the end of the vector.  It indeed may be the case that this vector
						// is "smaller" than the offset, due to the above no cross product logic.
						int factor = cumSize/fieldFactor[fn];
						// Values are copied from the end backwards, because the vector grows in
						// place and a forward copy would overwrite source values not yet read.
						// Each source value is repeated factor times, and the whole source block
						// is repeated until the region is filled. For example, with cumSize 6,
						// fieldFactor 2 and source values A and B, factor is 3 and the region
						// becomes A,A,A,B,B,B.
						for (int inptr=cumSize+startp;inptr>startp;){
							// copy the values back from the end
							for (int outptr=len-1;outptr>=startp;--outptr){
								String val = datavec.get(outptr);
								for (int n=0;n<factor;++n){
									--inptr;
									datavec.set(inptr,val);
								}
							}
						}
					}
				}
			}

			return cumSize;
		}
	}

	/**
	 * Set all of the factors for the array based on the factor size and 
	 * the dependent name - we have to loop because of the possibility of
	 * duplicated fields.
	 * @param array the Array to set
	 * @param name the name assoicated with the fields
	 * @param size the factor size
	 */
	private void updateFactors(int[] array, String name, int size){
		Vector<ExportArgument> fieldVec = fieldMap.get(name);
		for (int i=0;i<fieldVec.size();i++){
			ExportArgument arg = fieldVec.get(i);
			array[arg.getPosition()] = size;
		}
	}

	/**
	 * This method indicates if a given attribute name is dependent on the base attribute name
	 * @param attrName the String attribute name to check
	 * @param baseAttrName a String specifying the base attribute
	 * @return a boolean indicating whether the attribute is dependent or not
	 */
	private boolean isDependentAttribute(String attrName, String baseAttrName){
		// An empty base means the top level, on which every attribute depends. A "|" is appended
		// to both names so that "A|" matches "A|x" but not "AB|x".
		if (baseAttrName.equals("")) return true;
		attrName += "|";
		baseAttrName += "|";
		return (attrName.startsWith(baseAttrName));
	}

	/**
	 * Convert the multi-dimension vector (list of list of strings) to an array of
	 * arrays of Strings, for later exporting.
	 * @param cvec the multi-dimension Vector
	 * @return a Vector of String Arrays
	 * @throws Exception if an error occurs
	 */
	private Vector<String[]> convertVectors(Vector<Vector<String>> cvec) throws Exception{
		if (argCnt != cvec.size()) throw (new Exception("convertVector field count error: " + argCnt + "!=" + cvec.size()));
		int rows = 0;
		for (int i=0;i<cvec.size();i++){
			// The row count comes from the first non-empty column, which assumes combining has
			// equalized the lengths. Shorter columns pad with "", and an object with no values
			// still yields one row of blanks.
			if (cvec.get(i).size() > 0){
				rows = cvec.get(i).size();
				break;
			}		}
		if (rows == 0) rows = 1;
		Vector<String[]> result = new Vector <String[]>(rows);

		for (int r=0;r<rows;r++){
			String[] array = new String[argCnt];
			for (int c=0;c<argCnt;c++){
				if (r>=cvec.get(c).size())
					array[c] = "";
				else
					array[c] = cvec.get(c).get(r);
			}
			result.add(array);				
		}

		return result;
	}

	private boolean areRowCountsEqual(Vector<ExportArgument> fldvec){
		int len=-1;
		for (int i=0;i<fldvec.size();i++){
			int pos = fldvec.get(i).getPosition();
			if (len == -1)
				len = data.get(pos).size();
			else {
				if (data.get(pos).size() != len)
					return false;
			}
		}
		
		return true;
	}

	private void printRows(Vector<ExportArgument> fldvec){
		ExportArgument arg = fldvec.get(0);
		System.out.println("Attr: " + arg.getValue().getExpressionField().getAttribute());
		for (int i=0;i<fldvec.size();i++){
			int pos = fldvec.get(i).getPosition();
			System.out.println("  " + pos);
			Vector<String> vec = data.get(pos);
			for (int p=0;p<vec.size();p++){
				System.out.println("   " + vec.get(p));
			}			
		}
	}
	
	/**
	 * Retrieve an array of objects based on the attribute into which the object
	 * is to be extracted, and the TQLField into which the object is to be loaded.
	 * @param ctx the ObjectContext to use (Concept or Term) for export processing 
	 * @param keyName the attribute name
	 * @param element the TQLField into which this object is to be extracted
	 * @return an array of objects
	 */
	private Object[] getBaseAttributeValues(ObjectContext ctx, String keyName, TQLField element) {
		// Make sure to use this extractor, and not something else
		Object[] objs;
		if (ctx.isConceptContext())
			objs = extractorMap.get(keyName).extractObjects((ConceptContext)ctx);
		else
			objs = extractorMap.get(keyName).extractObjects((TermContext)ctx);
		//Set the CASD such that we can get the correct values for anonymous concepts
		if (objs.length > 0){
			if (objs instanceof DTSConcept[]){
				// The descriptor is chosen from the first object's namespace and applied to all of
				// them. This assumes the extracted objects share one namespace.
				ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((DTSConcept)objs[0]).getNamespaceId());
				if (casd != null)
					objs = fillConceptsWithAttributes((DTSConcept[])objs,casd);
			} else if (objs instanceof Term[]) {
				TermAttributeSetDescriptor tasd = this.resolveTASD(keyName, ((Term)objs[0]).getNamespaceId());
				if (tasd != null)
					objs = fillTermsWithAttributes((Term[])objs,tasd);
			}
		}
		if (this.isAttributeAggregator(element)){
				// Aggregators reduce all extracted objects to their result values. An empty result
				// becomes a single null, so the field still gets one blank cell.
				return arrayCheck(element.getFunction().extractValues(objs, element));
		} else {
			return arrayCheck(objs);
		}
	}

	private boolean isAttributeAggregator(TQLField element){
		if (element.isFunction() && element.getModifier() == null && element.getFunction().isAggregator())
			return true;
		else
			return false;
	}

	/**
	 * On a lookup failure, an array of nulls the same length is returned instead of the input.
	 */
	private DTSConcept[] fillConceptsWithAttributes(DTSConcept[] cons, ConceptAttributeSetDescriptor casd){
		if (casd == null) return cons;
		DTSConcept[] res = new DTSConcept[cons.length];

		try {
			int[] ids = new int[cons.length];
			int[] spaceIds = new int[cons.length];
			for (int i=0;i<cons.length;++i){
				ids[i] = cons[i].getId();
				spaceIds[i] = cons[i].getNamespaceId();
			}
			res = queryManager.getSearchQuery().findConceptsById(ids, spaceIds, casd);
		} catch (DTSException e) {
			e.printStackTrace();
		}
		return res;
	}

	private DTSConcept fillConceptWithAttributes(DTSConcept con, ConceptAttributeSetDescriptor casd){
		if (casd == null) return con;
		DTSConcept res = null;

		try {
			res = queryManager.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
		} catch (DTSException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * If a lookup fails partway through, the terms looked up so far are returned and the rest stay
	 * null.
	 */
	private Term[] fillTermsWithAttributes(Term[] terms, TermAttributeSetDescriptor tasd){
		if (tasd == null) return terms;
		Term[] results = new Term[terms.length];

		try {
			for (int i=0; i<terms.length; ++i){
				results[i] = queryManager.getTermSearchQuery().findTermById(terms[i].getId(), terms[i].getNamespaceId(), tasd);
			}
			return results;
		} catch (DTSException e) {
			e.printStackTrace();
		}
		return results;
	}

	private Term fillTermWithAttributes(Term term, TermAttributeSetDescriptor tasd){
		if (tasd == null) return term;
		Term res = null;
		try {
			res = queryManager.getTermSearchQuery().findTermById(term.getId(),term.getNamespaceId(),tasd);
		} catch (DTSException e) {
			e.printStackTrace();
		}
		return res;
	}

	private Object[] arrayCheck(Object[] array){
		// An empty extraction becomes one null entry, so each base attribute contributes at least
		// one row, shown as "".
		return (array.length==0)?NULL_ARRAY:array;
	}
	
	private String[] makeStringArray(String s){
		String[] newStrArray = new String[1];
		newStrArray[0] = s;
		return newStrArray;
	}
	
	/**
	 * This gets the array of displayable values for a given loaded value.
	 * @param value the Object holding the value to display
	 * @param attr the QualifiedObject of the attribute to display
	 * @param keyName the key name for the current TQLField
	 * @param field the TQLField where attr is grabbed
	 */
	private String[] getDisplayValues(Object value, QualifiedObject attr, String keyName, TQLField field){
		if (value == null) 
			return makeStringArray("");
		Object[] objs;
		if (field.isModified())
			objs = factory.extractModifiedObjects(value, field);
		else {
			objs = new Object[1];
			objs[0] = value;
		}
		if (objs.length == 0)
			return makeStringArray("");
		//Let the field's function handle its multiple values; else just include them all
		else if (field.isFunction())
			return field.getFunction().extractValues(objs, field);
		else {
			ArrayList<String> resultList = new ArrayList<String>();
			for (int i=0;i<objs.length;i++) 
				resultList.addAll(getDisplayValues(objs[i],keyName,attr,field));
			if (resultList.size() == 0)
				return makeStringArray("");
			else
				return resultList.toArray(new String[0]);
		}
	}

	private ArrayList<String> getDisplayValues(Object obj, String keyName, QualifiedObject attr, TQLField field){
		ArrayList<String> resultList = new ArrayList<String>();
		QualifiedObject disp = field.getDisplay();
		// If this object is a simple string, just take it "as is"
		if (obj instanceof java.lang.String){
			resultList.add((String)obj);
		// If this object is a Concept, grab the value by re-running the extractor 
		// with the display element.
		} else if (obj instanceof DTSConcept){
			// With no display attribute set, concepts and terms show their name.
			if (disp == null) 
				disp = new QualifiedObject("Concept_Name", 0);
			ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((DTSConcept)obj).getNamespaceId());
			DTSConcept con = fillConceptWithAttributes((DTSConcept)obj,casd);
			resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new ConceptContext(con))));
		} else if (obj instanceof Term){
			if (disp == null)
				disp = new QualifiedObject("Term_Name", 0);
			TermAttributeSetDescriptor tasd = this.resolveTASD(keyName, ((Term)obj).getNamespaceId());
			Term term = fillTermWithAttributes((Term)obj,tasd);
			resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new TermContext(term))));
		} else if (obj instanceof ItemStatus){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new ItemStatus[]{(ItemStatus)obj})));
		} else if (obj instanceof Kind){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new Kind[]{(Kind)obj})));
		} else if (obj instanceof Boolean){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new Boolean[]{(Boolean)obj})));
		} else if (obj instanceof ContentVersion){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new ContentVersion[]{(ContentVersion)obj})));
		} else if (obj instanceof Namespace){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new Namespace[]{(Namespace)obj})));
		} else if (obj instanceof DTSProperty){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new DTSProperty[]{(DTSProperty)obj})));
		} else if (obj instanceof Synonym) {
			// An inverse synonym leads from the term back to its concept, so the concept is shown.
			// Otherwise the term is shown.
			if (attr.isInverse()){ // concept
				if (disp == null)
					disp = new QualifiedObject("Concept_Name", 0);
				ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((Synonym)obj).getConcept().getNamespaceId());
				DTSConcept con = fillConceptWithAttributes(((Synonym)obj).getConcept(),casd);
				resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new ConceptContext(con))));
			} else {
				if (disp == null)
					disp = new QualifiedObject("Term_Name", 0);
				TermAttributeSetDescriptor tasd = this.resolveTASD(keyName, ((Synonym)obj).getTerm().getNamespaceId());
				Term term = fillTermWithAttributes(((Synonym)obj).getTerm(),tasd);
				resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new TermContext(term))));
			}
		} else if (obj instanceof DTSRole){
			if (disp == null)
				disp = new QualifiedObject("Concept_Name", 0);
			ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((DTSRole)obj).getValueConcept().getNamespaceId());
			DTSConcept con = fillConceptWithAttributes(((DTSRole)obj).getValueConcept(),casd);
			resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new ConceptContext(con))));//value is always the concept for display
		} else if (obj instanceof ConceptAssociation){
			if (disp == null)
				disp = new QualifiedObject("Concept_Name", 0);
			//Concept association
			DTSConcept con;
			// Inverse associations show the source ("from") side, and forward ones the target
			// ("to") side.
			if (attr.isInverse()) {
				ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((ConceptAssociation)obj).getFromConcept().getNamespaceId());
				con = fillConceptWithAttributes(((ConceptAssociation)obj).getFromConcept(),casd);
			} else {
				ConceptAttributeSetDescriptor casd = this.resolveCASD(keyName, ((ConceptAssociation)obj).getToConcept().getNamespaceId());
				con = fillConceptWithAttributes(((ConceptAssociation)obj).getToConcept(),casd);
			}
			resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new ConceptContext(con))));
		} else if (obj instanceof TermAssociation){
			if (disp == null)
				disp = new QualifiedObject("Term_Name", 0);
			Term term;
			if (attr.isInverse()){
				TermAttributeSetDescriptor tasd = this.resolveTASD(keyName, ((TermAssociation)obj).getFromTerm().getNamespaceId());
				term = fillTermWithAttributes(((TermAssociation)obj).getFromTerm(),tasd);
			} else {
				TermAttributeSetDescriptor tasd = this.resolveTASD(keyName, ((TermAssociation)obj).getToTerm().getNamespaceId());
				term = fillTermWithAttributes(((TermAssociation)obj).getToTerm(),tasd);
			}
			resultList.addAll(Arrays.asList(factory.getDisplayExtractor(disp).extractValues(new TermContext(term))));
		} else if (obj instanceof DTSQualifier){
			resultList.add(((DTSQualifier)obj).getValue());
		} else if (obj instanceof Subset){
			resultList.addAll(Arrays.asList(extractorMap.get(keyName).extractValues(new Subset[]{(Subset)obj})));
		}
		
		return resultList;
	}
	
	private ConceptAttributeSetDescriptor resolveCASD(String keyname, int nsid){
		List<QualifiedObject> list = anonDepMap.get(keyname);
		// Keys that have no anonymous display attributes share a single descriptor across
		// namespaces. Otherwise the cache is keyed as "nsid@key".
		if (list == null || list.size() == 0)
			return attrCASDMap.get(keyname);
		String key = nsid + "@" + keyname;
		ConceptAttributeSetDescriptor casd;
		if (!anonDepCASDCache.containsKey(key)){
			try{ //clone casd preset for display
				casd = (ConceptAttributeSetDescriptor)attrCASDMap.get(keyname).clone();
			} catch (Exception e){
				e.printStackTrace();
				casd = new ConceptAttributeSetDescriptor("disp");
			}
			//fill in casd based on namespace
			AttributeSetManager.fillAttributes(list, nsid, casd);
			anonDepCASDCache.put(key,casd);
		} else {
			casd = anonDepCASDCache.get(key);
		}
		return casd;
	}

	private TermAttributeSetDescriptor resolveTASD(String keyname, int nsid){
		List<QualifiedObject> list = anonDepMap.get(keyname);
		if (list == null || list.size() == 0)
			return attrTASDMap.get(keyname);
		String key = nsid + "@" + keyname;
		TermAttributeSetDescriptor tasd;
		if (!anonDepTASDCache.containsKey(key)){
			try{
				tasd = (TermAttributeSetDescriptor)attrTASDMap.get(keyname).clone();
			} catch (Exception e){
				e.printStackTrace();
				tasd = new TermAttributeSetDescriptor("disp");
			}
			AttributeSetManager.fillAttributes(list,nsid,tasd);
			anonDepTASDCache.put(key,tasd);
		} else {
			tasd = anonDepTASDCache.get(key);
		}
		return tasd;
	}

	private ConceptAttributeSetDescriptor NO_CASD = ConceptAttributeSetDescriptor.NO_ATTRIBUTES; //no extra attributes needed here
	private TermAttributeSetDescriptor NO_TASD = TermAttributeSetDescriptor.NO_ATTRIBUTES;

	/**
	 * This method retrieves the objects the property value encodes.  An array holding a
	 * single null entry is returned if the property is null, nothing is found or an
	 * exception occurs.
	 * 
	 * @param prop a DTSProperty, holding the encoded value
	 * @param element the TQLField holding the encoding attribute
	 * @return a list of one or more Objects
	 */
	private DTSObject[] getEncodedObjects(DTSProperty prop, TQLField element) {
		QualifiedObject encodeObj = element.getEncode();
		String objname = encodeObj.getName();
		int nsid = element.getEncodeNamespaceId();
		
		if (prop == null)
			return new DTSObject[1];
		String value = prop.getValue();
		try {
			DTSObject[] objs;
			if (objname.equalsIgnoreCase("Concept_Name")){
				objs = new DTSConcept[]{DTSAppManager.getQuery().getSearchQuery().findConceptByName(value, nsid, NO_CASD)};
			} else if (objname.equalsIgnoreCase("Concept_Code")){
				objs = new DTSConcept[]{DTSAppManager.getQuery().getSearchQuery().findConceptByCode(value, nsid, NO_CASD)};
				if(objs != null){
					System.out.println("objs[0]=" + objs[0]);
				}

			} else if (objname.equalsIgnoreCase("Concept_Id")){
				// A non-numeric value makes parseInt throw. That is caught below and, like no
				// match, yields one null object.
				objs = new DTSConcept[]{DTSAppManager.getQuery().getSearchQuery().findConceptById(Integer.parseInt(value), nsid, NO_CASD)};
			} else if (objname.equalsIgnoreCase("Term_Name")){
				objs = DTSAppManager.getQuery().getTermSearchQuery().findTermsByName(value, nsid, NO_TASD);
			} else if (objname.equalsIgnoreCase("Term_Code")){
				objs = new Term[]{DTSAppManager.getQuery().getTermSearchQuery().findTermByCode(value, nsid, NO_TASD)};
			} else if (objname.equalsIgnoreCase("Term_Id")){
				objs = new Term[]{DTSAppManager.getQuery().getTermSearchQuery().findTermById(Integer.parseInt(value), nsid, NO_TASD)};
			} else {
				DTSPropertyType propType = (DTSPropertyType)encodeObj.getObject();
				if (propType.getAttachesTo() == ModifiesItemType.CONCEPT) {
					// Property matches are unbounded, and every match becomes its own encoded row.
					DTSSearchOptions sopts = new DTSSearchOptions (Integer.MAX_VALUE, nsid, NO_CASD);
					objs = DTSAppManager.getQuery().getSearchQuery().findConceptsWithPropertyMatching(propType, value, sopts);
				} else {
					TermSearchOptions topts = new TermSearchOptions(Integer.MAX_VALUE, nsid, NO_TASD);
					objs = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithPropertyMatching(propType, value, topts);
				}
			}
			// No match still produces one null object, so the dependent columns get a blank row.
			if (objs == null || objs.length == 0)
				objs = new DTSObject[1];
			return objs;
		} catch (Exception e) {
			e.printStackTrace();
			return new DTSObject[1];
		}
	}
}
