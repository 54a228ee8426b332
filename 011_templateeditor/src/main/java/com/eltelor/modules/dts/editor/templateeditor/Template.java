/*
 * Holds one template definition: names, namespaces, type, flags, module details and an ordered
 * list of attributes, plus an optional validator named by class. Text setters pass their value
 * through unescape, and the string-form flag setters treat a leading Y or y as true. initialize
 * resolves the validator, then binds each attribute to this template and asks it to load its
 * objects. validate checks required fields, resolves the validator, validates each attribute and
 * checks attribute order, returning the first problem message or null.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * A template definition. Its string setters replace &quot; with a double quote, and initialize or
 * validate resolves the optional validator class by name.
 */
public class Template 
{
	/**
	 * Interface every validator class must implement; validateClass loads it reflectively on each
	 * call.
	 */
	private static String VALIDATOR_CLASS = "com.eltelor.modules.dts.editor.templateeditor.TemplateValidator";
	
	public static String CONCEPT_TYPE = "Concept";
	public static String TERM_TYPE = "Term";
	
	private String name;
	private String description;
	private String conceptSpace;
	private String conceptSubset;
	private String updateSpace;
	private String type;
	private boolean editonly;
	private boolean codeid;
	private List<TemplateAttribute> attributes;
	private String validator;
	private TemplateValidator validatorClass;
	private String moduleName;
	private String moduleVersion;
	private String moduleDate;
	
	public Template()
	{
		this("");
	}
	
	/**
	 * The name is stored without unescaping, and every other string starts empty rather than null,
	 * so the equals calls in validate and toString meet no null from construction.
	 */
	public Template(String name)
	{
		this.name = name;
		description = "";
		conceptSpace = "";
		conceptSubset = "";
		updateSpace = "";
		type = "";
		editonly = false;
		codeid = false;
		attributes = new ArrayList<TemplateAttribute>();
		validator = "";
		validatorClass = null;
		moduleName = "";
		moduleVersion = "";
		moduleDate = "";
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = unescape(name);
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String desc) {
		description = unescape(desc);
	}

	public String getConceptNamespace() {
		return conceptSpace;
	}
	
	public void setConceptNamespace(String space) {
		conceptSpace = unescape(space);
	}

	public String getConceptSubset() {
		return conceptSubset;
	}
	
	public void setConceptSubset(String subset) {
		conceptSubset = unescape(subset);
	}

	public String getUpdateNamespace() {
		return updateSpace;
	}
	
	public void setUpdateNamespace(String space) {
		updateSpace = unescape(space);
	}

	public String getType() {
		return type;
	}
	
	public boolean isConceptType() {
		return type.equals(CONCEPT_TYPE);
	}
	
	public boolean isTermType() {
		return type.equals(TERM_TYPE);
	}
	
	public void setType(String type) {
		this.type = unescape(type);
	}

	public boolean isEditonly() {
		return editonly;
	}
	
	public void setEditonly(String v) {
		editonly = convertToBoolean(v);
	}
	
	public void setEditonly(boolean b) {
		editonly = b;
	}

	public boolean isCodeid() {
		return codeid;
	}
	
	public void setCodeid(String v) {
		codeid = convertToBoolean(v);
	}
	
	public void setCodeid(boolean b) {
		codeid = b;
	}

	public String getValidator() {
		return validator;
	}
	
	public void setValidator(String s) {
		validator = unescape(s);
	}

	public TemplateValidator getValidatorClass() {
		return validatorClass;
	}

	/**
	 * Returns the live list, so changes by callers alter this template.
	 */
	public List<TemplateAttribute> getAttributes() {
		return attributes;
	}
	
	public void addAttribute(TemplateAttribute attr) {
		attributes.add(attr);
	}
	
	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setAttributes(ArrayList<TemplateAttribute> list) {
		this.attributes = list;
	}
	
	public String getModule() {
		return moduleName;
	}
	
	public void setModule(String name) {
		moduleName = unescape(name);
	}

	public String getVersion() {
		return moduleVersion;
	}
	
	public void setVersion(String version) {
		moduleVersion = unescape(version);
	}

	public String getDate() {
		return moduleDate;
	}
	
	public void setDate(String date) {
		moduleDate = unescape(date);
	}

	/**
	 * If the validator cannot be resolved the exception propagates before any attribute is bound;
	 * each attribute gets setTemplate before loadObjects.
	 */
	public void initialize() throws Exception
	{
		validatorClass = validateClass();
		
		for (int i = 0; i < attributes.size(); i++)
		{
			attributes.get(i).setTemplate(this);
			attributes.get(i).loadObjects();
		}
	}
	
	private TemplateValidator validateClass() throws Exception 
	{
		/* Load the validator interface. */
		Class validatorInterface = Class.forName(VALIDATOR_CLASS);

		// The interface is loaded even when no validator is named; an empty name then means no
		// validator.
		if (validator.equals("")) return null;

		Class validatorImpl;
		try
		{
			validatorImpl = Class.forName(validator);
		} catch (Exception e)
    	{
			throw new Exception("Validation class '" + validator + "' not found.");
    	}

		/* Walk up the class hierarchy looking for a class
		 * that implements the validator interface. */
		Class current = validatorImpl;
		// Only interfaces listed directly on each class are compared while walking superclasses:
		// if B extends A and A implements the interface, B fails the test and A passes.
		while (!implementsInterface(current, validatorInterface))
		{
			current = current.getSuperclass();
			if (current == null) break;
		}
		if (current == null) throw new Exception("Class '" + validator + 
				"' does not implement TemplateValidator.");
		
		try
		{
			// The named class itself is instantiated, not the ancestor found above, which needs an
			// accessible no-argument constructor.
			return (TemplateValidator)validatorImpl.newInstance();
		} catch (Exception e)
    	{
			throw new Exception("Cannot instantiate class '" + validator + "'.");
    	}
	}
	
	private boolean implementsInterface(Class cls, Class icls)
	{
		Class[] ifaces = cls.getInterfaces();
		for (int i = 0; i < ifaces.length; i++)
		{
			if (ifaces[i].equals(icls)) return true;
		}
		
		return false;
	}

	/** 
	 * Validates this template.  Returns null, if validated successfully.
	 * Otherwise, returns string describing problem with template.
	 */
	public String validate()
	{
		String error;
		boolean definingConcept = false;
		
		// Empty strings count as missing just as null does.
		if (name == null || name.equals("")) return ("Template name cannot be null.");
		if (conceptSpace == null || conceptSpace.equals("")) return ("Concept namespace cannot be null.");
		if (updateSpace == null || updateSpace.equals("")) return ("Update namespace cannot be null.");

		/* If validator class exists, load it. */
		try
		{
			// Also refreshes validatorClass, so a validated template holds the instance; a
			// resolution failure's message becomes the result.
			validatorClass = validateClass();
		} catch (Exception e)
    	{
			return e.getMessage();
    	}

		for (int i = 0; i < attributes.size(); i++)
		{
			TemplateAttribute attr = attributes.get(i);
			
			/* Validate each attribute. */
			if ((error = attr.validate()) != null) return error;
			
			/* Defining concepts must preceed defining roles or groups. */
			if (attr.getType() == AttributeObject.DEFINING_ROLE_TYPE) definingConcept = true;
			else if (attr.getType() == AttributeObject.ROLE_GROUP_TYPE) definingConcept = true;
			else if (attr.getType() == AttributeObject.DEFINING_CONCEPT_TYPE && definingConcept)
			{
				// Attributes ordered concept, role, concept fail at the third entry; concept,
				// concept, group passes, because only an earlier role or group sets the flag.
				return("Defining Concept must preceed Defining Role or Group.");
			}
		}
				
		return null;
	}
	
	/** Replace &...; sequences with appropriate value. */
	private String unescape(String s)
	{
		// Only &quot; is translated; other entities stay as written.
		String clean = s;
		
		clean = TemplateKBUtils.replace(clean, "&quot;", "\"");
		
		return clean;
	}
	
	/** Returns a string representing information about this template. */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Template: ");
		sb.append(name);
		sb.append(" description=");
		sb.append(description);
		sb.append(" concept namespace=");
		sb.append(conceptSpace);
		sb.append(" concept subset=");
		sb.append(conceptSubset);
		sb.append(" update namespace=");
		sb.append(updateSpace);
		sb.append(" editonly=");
		sb.append(editonly);
		sb.append(" type=");
		sb.append(type);
		sb.append(" codeid=");
		sb.append(codeid);
		sb.append(" validator=");
		sb.append(validator);
		// Module name and version appear only when a module date is set.
		if (!moduleDate.equals(""))
		{
			sb.append(" module=");
			sb.append(moduleName);
			sb.append(" version=");
			sb.append(moduleVersion);
			sb.append(" date=");
			sb.append(moduleDate);
		}
		sb.append("\n");
		
		if (attributes.size() > 0)
		{
			for (int i = 0; i < attributes.size(); i++) 
			{
				sb.append("  Attribute: ").append(attributes.get(i).toString()).append("\n");
			}
		}
		
		return sb.toString();
	}

	private boolean convertToBoolean(String s)
	{
		// Yes and y give true; No, empty or anything else gives false, and a null argument throws
		// NullPointerException.
		return (s.startsWith("Y") || s.startsWith("y"));
	}
}
