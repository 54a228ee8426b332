/*
 * Reads an import specification, either one XML file or, when option "L" is set, a text file
 * naming one XML file per line, and parses each file with an XMLDigester whose rules build import
 * beans and pass them to an ImportObject. load() checks that the files exist, registers the
 * parsing rules, creates one ImportObject per file, then parses every file twice. It adds up each
 * ImportObject's getCount() only on the second pass. A missing top-level specification file
 * throws; other failures are logged through the parent DTSImport at level 7 and end the load with
 * a zero or partial count.
 */
package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.dts.xmldigester.XMLDigester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Class to manage Input of XML Input File for Import Program.
 * 
 * Uses XML Digester to parse input file and create handler objects
 * which set field values for the Import Wizard beans.
 */
public class DTSImportXML {
	
	DTSImport importer ;
	ArrayList<String> filelist ; 
	ArrayList<ImportObject> objects ;
	String filen ;
	String space ;
	Properties options ;
	int count ;
	boolean execute ;
	
	
	/**
	 * Construct importer for XML specification file.
	 */
	DTSImportXML(DTSImport parent, String fname, String ns, Properties opts, boolean exe)
	{
		importer = parent ;
		filen = fname ;
		space = ns ;
		options = opts ;
		count = 0 ;
		execute = exe ;
	}
	
	/**
	 * Load the XML file into DTS.
	 * 
	 * @throws DTSImportException
	 */
	int load() throws DTSImportException {
		// The returned total is kept in this local variable, not in the field of the same name,
		// which only the constructor sets.
		int count = 0 ;
		// Both lists are rebuilt on every call, so a repeated load() starts with no files or
		// objects from an earlier run.
		filelist = new ArrayList<String>() ;
		objects = new ArrayList<ImportObject>() ;
		
		// Only this check throws; a missing file named inside a list file is logged and returns 0
		// instead.
		if (!fileExists(filen)) {
			throw new DTSImportException("Specification file '" + filen + "' does not exist.") ;
		}
		
		// Determine if file is a list of files
		if (options.getProperty("L") != null) {
			try {
				// In list mode each line of filen is a path, and one missing path ends the whole
				// load with 0 before any file is parsed.
				BufferedReader inReader = new BufferedReader(new FileReader(filen)) ;
				String name ;
				while ((name = inReader.readLine()) != null) {
					if (!fileExists(name)) { throw new Exception("Specification file '" + name + "' does not exist.") ; }
					filelist.add(name) ;
				}
				inReader.close() ;
			} catch (Exception e) {
				e.printStackTrace() ;
				importer.log("Error reading file list file '" + filen + "':" + e, 7) ;
				return 0 ;
			}
		} else { filelist.add(filen) ; } ;
		
		// There was an empty list file
		if (filelist.size() == 0) {
			// A list file with no lines returns 0 without building the parser.
			return count ;
		}
		
		// Setup digestion parser
		
	    XMLDigester digester ;
	    try {
	    	
	    	digester = new XMLDigester(false) ;
	    	
	    	// No object is created for terminology, so these two rules act on the ImportObject
	    	// pushed before parsing: its attributes are set on it, and finish is called on it.
	    	digester.addSetProperties("terminology");
			digester.addCallMethod("terminology", "finish") ;
			
			digester.addCreateObject("terminology/namespace", "com.eltelor.modules.dts.editor.importwizard.beans.ImportNamespace");
			digester.addSetProperties("terminology/namespace");
			digester.addCallMethod("terminology/namespace/linked_to", "setLinkedTo") ;
			// The namespace bean is created when the element opens, filled from its attributes and
			// linked_to child, then passed to the enclosing object's setNamespace.
			digester.addSetNext("terminology/namespace", "setNamespace");
			
			digester.addCreateObject("terminology/subset", "com.eltelor.modules.dts.editor.importwizard.beans.ImportSubset");
			digester.addSetProperties("terminology/subset");
			digester.addSetNext("terminology/subset", "setSubset");
			digester.addCallMethod("terminology/subset/description", "setDescription") ;
			digester.addCallMethod("terminology/subset/expression", "setExpression") ;
			
			digester.addCreateObject("terminology/validator", "com.eltelor.modules.dts.editor.importwizard.beans.ImportValidator");
			digester.addSetProperties("terminology/validator");
			digester.addCallMethod("terminology/validator/tooltip", "setTooltip") ;
			digester.addCallMethod("terminology/validator/error", "setError") ;
			digester.addCallMethod("terminology/validator/regex", "setRegex") ;
					
			// Each values/value entry is added to the validator before saveValidator hands it to
			// the parent.
			digester.addCallMethod("terminology/validator/values/value", "addValue") ;
			digester.addSetNext("terminology/validator", "saveValidator");
			
			digester.addCreateObject("terminology/kind", "com.eltelor.modules.dts.editor.importwizard.beans.ImportKind");
			digester.addSetProperties("terminology/kind");
			digester.addSetNext("terminology/kind", "saveKind");
			
			digester.addCreateObject("terminology/roletype", "com.eltelor.modules.dts.editor.importwizard.beans.ImportRoleType");
			digester.addSetProperties("terminology/roletype");
			digester.addSetNext("terminology/roletype", "saveRoleType");
			
			digester.addCreateObject("terminology/proptype", "com.eltelor.modules.dts.editor.importwizard.beans.ImportPropType");
			digester.addSetProperties("terminology/proptype");
			digester.addCallMethod("terminology/proptype/word", "setWord") ;
			digester.addSetNext("terminology/proptype", "savePropType");
			
			digester.addCreateObject("terminology/assntype", "com.eltelor.modules.dts.editor.importwizard.beans.ImportAssnType");
			digester.addSetProperties("terminology/assntype");
			digester.addCallMethod("terminology/assntype/inverse_name", "setInverse") ;
			digester.addSetNext("terminology/assntype", "saveAssnType");
			
			digester.addCreateObject("terminology/qualtype", "com.eltelor.modules.dts.editor.importwizard.beans.ImportQualType");
			digester.addSetProperties("terminology/qualtype");
			digester.addSetNext("terminology/qualtype", "saveQualType");
			
			digester.addCreateObject("terminology/concept", "com.eltelor.modules.dts.editor.importwizard.beans.ImportConcept");
			digester.addSetProperties("terminology/concept");
			digester.addCallMethod("terminology/concept/primitive", "setPrimitive") ;
			digester.addSetNext("terminology/concept", "saveConcept");
			
			digester.addCreateObject("terminology/term", "com.eltelor.modules.dts.editor.importwizard.beans.ImportTerm");
			digester.addSetNext("terminology/term", "saveTerm");
			
			digester.addCreateObject("*/synonym", "com.eltelor.modules.dts.editor.importwizard.beans.ImportSynonym");
			digester.addSetNext("*/synonym", "saveSynonym");
			
			digester.addCreateObject("*/property", "com.eltelor.modules.dts.editor.importwizard.beans.ImportProperty");
			digester.addSetNext("*/property", "saveProperty");
			
			digester.addCreateObject("*/association", "com.eltelor.modules.dts.editor.importwizard.beans.ImportAssociation");
			digester.addSetNext("*/association", "saveAssociation");
			
			digester.addCreateObject("*/qualifier", "com.eltelor.modules.dts.editor.importwizard.beans.ImportQualifier");
			digester.addSetNext("*/qualifier", "saveQualifier");
			
			digester.addCreateObject("*/role", "com.eltelor.modules.dts.editor.importwizard.beans.ImportRole");
			digester.addSetNext("*/role", "saveRole");
			
			// superconcept, subconcept and defining_concept all build the same bean class; only
			// the save method called on the parent differs.
			digester.addCreateObject("*/superconcept", "com.eltelor.modules.dts.editor.importwizard.beans.ImportDefConcept");
			digester.addSetNext("*/superconcept", "saveSuperconcept");

			digester.addCreateObject("*/subconcept", "com.eltelor.modules.dts.editor.importwizard.beans.ImportDefConcept");
			digester.addSetNext("*/subconcept", "saveSubconcept");			
						
			digester.addCreateObject("*/defining_concept", "com.eltelor.modules.dts.editor.importwizard.beans.ImportDefConcept");
			digester.addSetNext("*/defining_concept", "saveDefConcept");
			
			digester.addCreateObject("*/defining_role", "com.eltelor.modules.dts.editor.importwizard.beans.ImportRole");
			digester.addSetNext("*/defining_role", "saveDefRole");
			
			// These generic text rules call the setter on whatever object is on top of the stack,
			// so any bean that can hold, for example, a name element must provide setName.
			digester.addCallMethod("*/namespace", "setNamespace") ;
			digester.addCallMethod("*/content", "setContent") ;
			digester.addCallMethod("*/name", "setName") ;
			digester.addCallMethod("*/code", "setCode") ;
			digester.addCallMethod("*/id", "setId") ;
			digester.addCallMethod("*/status", "setStatus") ;
			digester.addCallMethod("*/version", "setVersion") ;
			digester.addCallMethod("*/value", "setValue") ;
			digester.addCallMethod("*/from_namespace", "setFromNamespace") ;
			digester.addCallMethod("*/from_version", "setFromVersion") ;
			digester.addCallMethod("*/from_subset", "setFromSubset") ;
			digester.addCallMethod("*/from_name", "setFromName") ;
			digester.addCallMethod("*/from_code", "setFromCode") ;
			digester.addCallMethod("*/to_namespace", "setToNamespace") ;
			digester.addCallMethod("*/to_name", "setToName") ;
			digester.addCallMethod("*/to_code", "setToCode") ;
			digester.addCallMethod("*/modifier", "setModifier") ;
			digester.addCallMethod("*/group", "setGroup") ;
			digester.addCallMethod("*/preferred", "setPreferred") ;
			digester.addCallMethod("*/preferred", "setPreferred") ;
			digester.addCallMethod("*/kind", "setKind") ;

	    } catch(Exception e) {
	    	e.printStackTrace() ;
	    	importer.log("Error building XML Digester", 7) ;
	    	return 0 ;
	    }
	    // Create the objects to hold the XML elements
		for (int i = 0; i < filelist.size(); i++) {
			try {
				// objects runs parallel to filelist: index n holds the ImportObject for file n.
				// The same object is pushed on both passes, so anything it keeps from pass 1 is
				// still there in pass 2.
				objects.add(new ImportObject(importer, space, options, execute)) ;
			} catch (Exception e) {
				importer.log("Import error: " + e.getMessage(), 7) ;
				return 0 ;
			}
		}
	    // Read in the XML in two passes; the count is taken on pass 2
	    try {
			// pass takes the values 1 and 2. With two files whose pass-2 counts are 5 and 3, the
			// loop returns 8.
			for (int pass = 1; pass < 3; pass++ ) {
				for (int n = 0; n < filelist.size(); n++) {
					System.out.println("ImportWizard.reading " + filelist.get(n)) ;
					importer.log("Starting Pass " + pass + " on " + filelist.get(n) + "'.", 1) ;
					// The file's ImportObject is pushed before each parse so the root-level rules
					// act on it.
					digester.push(objects.get(n)) ;
			    	digester.parse(filelist.get(n)) ;
					// Counts from pass 1 are ignored, so each record is counted once even though
					// every file is parsed twice.
					if (pass == 2) { count += objects.get(n).getCount() ; }
				}
			}
			return count;
	    } catch(Exception e){ 
	    	e.printStackTrace() ;
			importer.log("Error processing import:" + e, 7) ;
		} 
	    
	    // Reached only after an exception during parsing; it returns the counts already added for
	    // files that finished pass 2.
	    return count ;
	}
	
    /**
     * Check to see if a file exists.
     */
    private boolean fileExists(String filen) {
		// File.exists is also true for a directory, so this checks only that the path is present.
		File file = new File(filen) ;
		if(file.exists()) { return true; }
		return false;
	}
}
