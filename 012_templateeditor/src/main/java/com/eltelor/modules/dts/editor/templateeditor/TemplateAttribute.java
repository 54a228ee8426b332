/*
 * Holds one attribute of a template: its type code and the server type object resolved from it,
 * display flags, a default value, namespace, parent and subset constraints, an optional value set
 * or range, and nested sub-attributes that form a tree. String setters pass input through
 * unescape, and the Y/N-style setters turn strings into booleans. loadObjects resolves the type
 * object against the knowledge base for the whole tree and must run before validate, getValidator
 * or the term checks, all of which read typeObject. validate walks the tree and returns the first
 * error message, or null when every check passes. clone deep-copies the range, the value set and
 * the children.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleGroup;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class represents an Attribute that is a member of a Template
 */
	 
public class TemplateAttribute implements Cloneable
{
    // attributes allowed as special concatenations
    public static final String CONCEPT_NAME = "Concept Name";
    public static final String CONCEPT_CODE = "Concept Code";
    public static final String CONCEPT_ID = "Concept Id";
    public static final String TERM_NAME = "Term Name";
    public static final String TERM_CODE = "Term Code";
    public static final String TERM_ID = "Term Id";
    
    /**
     * The main constructor sets each String field to "", and the checks below treat "" as not set.
     */
    String name;
    DTSObject typeObject;
    /**
     * Integer type code that AttributeObject maps to and from type names; createTypeObject and
     * isTermValued switch on it.
     */
    int type;
    Template template;
    String label;
    String help;
    String regex;
    boolean displayonly;
    boolean required;
    boolean hidden;
    boolean multiple;
    boolean longvalue;
    String defvalue;
    String space;
    String parent;
    String subset;
    /**
     * Stays null until set; when both this and range are present, validate checks the default
     * value against the value set only.
     */
    TemplateValueSet valueSet;
    TemplateRange range;
    /**
     * Child attributes; the constructor starts this list empty.
     */
    ArrayList<TemplateAttribute> subelements;
    // server Validator of typeObject, fetched once per type object
    private Validator validator;
    /**
     * Records which typeObject the cached validator belongs to, so that replacing typeObject
     * forces a new lookup.
     */
    private DTSObject validatorType;

	/**
	 * Empty name and type 0; type 0 reaches the default branch of createTypeObject, so loadObjects
	 * on such an attribute throws "Unknown attribute".
	 */
	public TemplateAttribute() {
		this("", 0, null, null);
	}
	
	public TemplateAttribute(AttributeObject obj, Template tmpl) {
		this(obj.getName(), obj.getType(), obj.getObject(), tmpl);
	}

	/**
	 * The name is stored as given here, while setName passes it through unescape.
	 */
	public TemplateAttribute(String nam, int typ, DTSObject obj, Template tmpl) {
		name = nam;
		typeObject = obj;
		type = typ;
		template = tmpl;
		label = "";
		help = "";
		regex = "";
		longvalue = false;
		multiple = false;
		hidden = false;
		required = false;
		displayonly = false;	
		defvalue = "";
		space = "";
		parent = "";
		subset = "";
		valueSet = null;
		range = null;
		subelements = new ArrayList<TemplateAttribute>();
	}
	
	
	public String getName() { return name; }

	public void setName(String nam) { name = unescape(nam); }

	public int getType() { return type; }

	/**
	 * The name is unescaped and then mapped to its code by AttributeObject.getTypeForName.
	 */
	public void setType(String s) { type = AttributeObject.getTypeForName(unescape(s)); }

	public void setType(int typ) { type = typ; }

	public DTSObject getTypeObject() { return typeObject; }

	public void setTypeObject(DTSObject obj) { typeObject = obj; }

	/**
	 * The server Validator of the attribute's type (property and qualifier types are
	 * ValidatedItems), or null when it has none or it cannot be read.
	 */
	public Validator getValidator() {
		// Compares references. Any change of typeObject, including to null, resets the cache; a
		// failed lookup is cached as null until typeObject changes, so it is not retried on each
		// call.
		if (validatorType != typeObject) {
			validatorType = typeObject;
			validator = null;
			if (typeObject instanceof ValidatedItem) {
				try {
					validator = DTSAppManager.getQuery().getNamespaceQuery().getValidatorForItem((ValidatedItem)typeObject);
				} catch (Exception e) {
					validator = null;
				}
			}
		}
		return validator;
	}
	
	public Template getTemplate() { return template; }
	
	public void setTemplate(Template tmpl) { template = tmpl; }

	public String getHelp() { return help; }

	public void setHelp(String s) { help = unescape(s); }

	public String getRegex() { return regex; }

	public void setRegex(String s) { regex = unescape(s); }

	public String getLabel() { return label; }

	public void setLabel(String s) { label = unescape(s); }

	public boolean isDisplayonly() { return displayonly; }

	/**
	 * Uses convertStringToBoolean, so "yes" gives true while "N" or "" gives false.
	 */
	public void setDisplayonly(String s) { this.displayonly = convertStringToBoolean(s); }

	public void setDisplayonly(boolean b) { displayonly = b; }

	public boolean isRequired() { return required; }

	public void setRequired(String s) { this.required = convertStringToBoolean(s); }

	public void setRequired(boolean b) { required = b; }

	public boolean isHidden() { return hidden; }

	public void setHidden(String s) { this.hidden = convertStringToBoolean(s); }

	public void setHidden(boolean b) { hidden = b; }

	public boolean isMultiple() { return multiple; }

	public void setMultiple(String s) { this.multiple = convertStringToBoolean(s); }

	public void setMultiple(boolean b) { multiple = b; }

	public boolean isLongvalue() { return longvalue; }

	public void setLongvalue(String s) { this.longvalue = convertStringToBoolean(s); }

	public void setLongvalue(boolean b) { longvalue = b; }

	public String getDefvalue() { return defvalue; }

	public void setDefvalue(String s) { defvalue = unescape(s); }

	public TemplateValueSet getValueSet() { return valueSet; }

	public void setValueSet(TemplateValueSet set) { this.valueSet = set; }

	public String getNamespace() { return space; }

	public void setNamespace(String s) { space = unescape(s); }

	public String getParent() { return parent; }

	public void setParent(String s) { parent = unescape(s); }
	
	public String getSubset() { return subset; }

	public void setSubset(String s) { subset = unescape(s); }

	public TemplateRange getRange() { return range; }
	
	public void setRange(TemplateRange set) { this.range = set; }

	/**
	 * Returns the live list, so changes made by the caller affect this attribute.
	 */
	public ArrayList<TemplateAttribute> getAttributes() { return subelements; }

	public void addAttribute(TemplateAttribute q) { subelements.add(q); }
	
	/**
	 * Stores the given list reference itself, without copying it.
	 */
	public void setAttributes(ArrayList<TemplateAttribute> list) { subelements = list; }
	
	
	/**
	 * Only the &quot; entity is turned back into a double quote. Other text is kept as given.
	 */
	private String unescape(String s) {	
		// For example a &quot;b&quot; becomes a "b"; other entities such as &amp; stay unchanged.
		return TemplateKBUtils.replace(s, "&quot;", "\"");
	}
	
	
	/**
	 * The type object is resolved first. Each child then receives this attribute's template before
	 * its own load, because createTypeObject reads the template's concept namespace. An exception
	 * from any child ends the loop.
	 */
	public void loadObjects() throws Exception {
		typeObject = createTypeObject();
		for (int i=0; i<subelements.size(); i++) {
			subelements.get(i).setTemplate(template);
			subelements.get(i).loadObjects();
		}
	}

	public boolean isConceptTermValued() {
		return AttributeObject.isConceptTermValued(getType());
	}
	
	public boolean isAssociationType() {
		return AttributeObject.isAssociationType(getType());
	}
	
	/**
	 * Without a template the attribute is never read-only; otherwise the answer comes from
	 * AttributeObject for the given uid.
	 */
	public boolean isReadOnly(int uid) {
		if (template == null)
			return false;
		return AttributeObject.isReadOnly(typeObject, type, uid);
	}

	public boolean allowsSubelements() {
		return AttributeObject.allowsSubelements(getType());
	}
	
	public String getSubelementName() {
		return AttributeObject.getSubelementName(getType());
	}

	/**
	 * Return a String that identifies the set of attributes that this attribute carries
	 */
	public String getSignature() {
		// Adds one letter for each feature that is set, always in the order B H X O U R L M D I N
		// P S V Q. For example, help plus hidden plus two children gives "HUQ". A value set counts
		// only when it is not empty.
		StringBuffer sb = new StringBuffer();
		if (!label.equals(""))
			sb.append("B");
		if (!help.equals(""))
			sb.append("H");
		if (!regex.equals(""))
			sb.append("X");
		if (displayonly)
			sb.append("O");
		if (hidden)
			sb.append("U");
		if (required)
			sb.append("R");
		if (longvalue)
			sb.append("L");
		if (multiple)
			sb.append("M");
		if (!defvalue.equals(""))
			sb.append("D");
		if (range != null)
			sb.append("I");
		if (!space.equals(""))
			sb.append("N");
		if (!parent.equals(""))
			sb.append("P");
		if (!subset.equals(""))
			sb.append("S");
		if ((valueSet != null) && !valueSet.isEmpty())
			sb.append("V");
		if (subelements.size() > 0)
			sb.append("Q");
		return sb.toString();
	}
	
	/**
	 * Runs the checks in a fixed order and returns the first failure message. After all of this
	 * attribute's checks pass, it recurses into the children depth-first and returns null only
	 * when the whole subtree passes.
	 */
	public String validate() {
		Pattern pat = null;
		
		// validate name
		if (name.equals(""))
			return "Attribute name cannot be null.";
		
		// namespace of the attribute type, used for parent and default value checks
		if (typeObject == null)
			return "Attribute '"+name+"' has no type object.";
		// Namespace of the type object; the parent and default-value concept/term lookups are
		// resolved in it.
		int id = typeObject.getNamespaceId();
						
		// validate range
		String err;
		// range.validate returns null when the range is valid, or an error message.
		if ((range != null) && ((err = range.validate()) != null))
			return err;
		
		// validate regular expression
		if (!regex.equals("")) {
			try {
				// pat is compiled only when regex is non-empty, and the default-value regex check
				// also requires a non-empty regex, so pat is never null there.
				pat = Pattern.compile(regex);
			}
			catch (PatternSyntaxException e) {
				return "Invalid Regular Expression.";
			}		
		}

		// validate namespace
		if (space == null)
			return "No valid Namespace specified.";
		// An empty namespace means none is set; a named one must resolve to an id of zero or more.
		if (!space.equals("")) {
			if (TemplateKBUtils.getNamespaceId(space) < 0)
				return "'"+space+"' is not a valid Namespace.";
		}
		
		// validate parent
		if (parent == null)
			return "No valid Parent specification.";
		if (!parent.equals("")) {
			// The parent passes if it names either a concept or a term in the type's namespace.
			if (!TemplateKBUtils.isValidConcept(parent, id) && !TemplateKBUtils.isValidTerm(parent, id)) 
				return "Parent '"+parent+"' is not a Concept or Term.";
		}
		
		// validate subset
		if (subset == null)
			return "No valid Subset specified.";
		if (!subset.equals("")) {
			if (!TemplateKBUtils.isValidSubsetName(subset))
				return "Invalid Subset name '"+subset+"'.";
		}		
		
		// validate value set
		if ((valueSet != null) && ((err = valueSet.validate()) != null))
			return err;
		
		// validate default value (against Allowable Values, Range, or Regular Expression)
		if (!defvalue.equals("")) {
			// A concept/term-valued default must first exist as a term or a concept, depending on
			// isTermValued. It is then also checked below against the value set, the range or the
			// regex.
			if ( isConceptTermValued() ) {
				if ( isTermValued() ) {
					if ( !TemplateKBUtils.isValidTerm(defvalue, id) )
						return "Illegal Term specification for Default Value.";
				}
				else {
					if ( !TemplateKBUtils.isValidConcept(defvalue, id) )
						return "Illegal Concept specification for Default Value.";				
				}
			}
			// Only one constraint is applied to the default: the value set if present, else the
			// range, else the regex.
			if (valueSet != null) {
				if (!valueSet.isAllowableValue(defvalue))
					return "Default Value must be in Value Set.";
			}
			else if (range != null) {
				if (!range.validate(defvalue))
					return "Default value must be in specified range.";
			}
			else {
				if (!regex.equals("")) {
	            	if (!(pat.matcher(defvalue)).matches())
	            		return "Default value must match RegEx pattern.";
				}
			}
		}

		// validate that Role Groups have a sufficient number of child qualifiers
		if ( (type == AttributeObject.ROLE_GROUP_TYPE) && (subelements.size() < RoleGroup.minimumSize()) )
			return "Role Group must contain at least "+RoleGroup.minimumSize()+"Roles.";
		
		// validate sub-elements
		for (int i=0; i<subelements.size(); i++) {
			// Stops at the first child that fails and returns that child's message unchanged.
			if ( (err = subelements.get(i).validate()) != null )
				return err;
		}
		
		return null;
	}
	
	// return true if attribute is 'Concept/Term-Valued' and the value being
	// used will be a 'Term-Property' or 'Term-Role' element
	private boolean isTermValued() {
		// Type 1 follows the template's Term Type flag and type 8 is always term-valued. Types 32
		// and 64 are term-valued only when the association connects terms. Every other code gives
		// false.
		switch (getType()) {
			// 'Term-Valued' if the parent template has 'Term Type' set to true
			case 1:
				return template.isTermType();
				
			case 8:
				return true;
					
			// attribute types that are usually 'Concept-Valued'
			// are 'Term-Valued' if the association uses terms as the from/to
			case 32:
			case 64:
				ItemsConnected itemsconn = ((AssociationType)typeObject).getItemsConnected();
				if (itemsconn == ItemsConnected.TERMS)
					return true;
				return false;
		}
		
		return false;
	}

	/**
	 * Maps the type code to a server object. The first group of codes builds a new Kind in the
	 * template's concept namespace; the other codes look the name up and keep the result only if
	 * it has the expected class and connects the expected items. A null result ends in "Unknown
	 * attribute". Every exception is printed and rethrown with a prefix, so name "Foo" with type
	 * 16 and no match gives "Attribute error on 'Foo': Unknown attribute 'Foo'."
	 */
	private DTSObject createTypeObject() throws Exception {
		Object obj;
		Namespace space;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		
		try {
			// locate the attribute type in the KB
			switch (type) {
			
				case 1:
				case 2:
				case 4:
				case 2048:
				case 4096:
				case 8192:
				case 16384:
				case 32768:
					
					// use the concept namespace configured in template
					space = queryMgr.getNamespaceQuery().findNamespaceByName(template.getConceptNamespace());
					if (space == null) {
						throw new Exception("Unknown Namespace '"+template.getConceptNamespace()+"'.");
					}
					// The Kind is built locally from the name and the namespace id, not fetched
					// from the server.
					obj = new Kind(name, 0, "", space.getId(), false);
					break;
					
	            case 8:
					obj = QualifiedObject.getObjectForName(name, QualifiedObject.ASSOCIATION);
					if (!(obj instanceof AssociationType))
						obj = null;
					else {
						// Type 8 accepts only an association that connects a concept with a
						// synonymous term.
						if (!((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)) {
							obj=null;
						}
					}
					break;
					
				case 16:
					obj = QualifiedObject.getObjectForName(name, QualifiedObject.PROPERTY);
					if (!(obj instanceof DTSPropertyType)) {
						obj = null;
						break;
					}
					// The property type must attach to concepts or terms; any other target is
					// rejected.
					if (!( ((DTSPropertyType)obj).getAttachesTo().equals(ModifiesItemType.CONCEPT) ||
								((DTSPropertyType)obj).getAttachesTo().equals(ModifiesItemType.TERM)))
						obj = null; 
					break;
	
				case 32:
				case 64:
					obj = QualifiedObject.getObjectForName(name, QualifiedObject.ASSOCIATION);
					if (!(obj instanceof AssociationType)) {
						obj = null;
						break;
					}
                    
                    // Types 32 and 64 accept only associations that connect concepts or terms, the
                    // two cases isTermValued tells apart.
                    if (!((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPTS) &&
                        !((AssociationType)obj).getItemsConnected().equals(ItemsConnected.TERMS)) {
                        obj=null;
                        break;
                    }
					break;
					
				case 128:
					obj = QualifiedObject.getObjectForName(name, QualifiedObject.QUALIFIER);
					if (!(obj instanceof QualifierType)) {
						obj = null;
						break;
					}
					// Type 128 accepts only qualifiers of concept or term properties.
					if (!( ((QualifierType)obj).getQualifies().equals(QualifiesItemType.CONCEPT_PROPERTY) ||
								((QualifierType)obj).getQualifies().equals(QualifiesItemType.TERM_PROPERTY)))
						obj = null; 
					break;

				case 256:
					obj = QualifiedObject.getObjectForName(name, QualifiedObject.QUALIFIER);
					if (!(obj instanceof QualifierType)) {
						obj = null;
						break;
					}
					// Type 256 accepts only qualifiers of concept or term associations.
					if (!( ((QualifierType)obj).getQualifies().equals(QualifiesItemType.CONCEPT_ASSOCIATION) ||
								((QualifierType)obj).getQualifies().equals(QualifiesItemType.TERM_ASSOCIATION))) 
						obj = null; 
					break;
					
				case 512:
				case 1024:
					// strip the definition role prefix before lookup
					String cleanName = name.substring( (name.startsWith(QualifiedObject.DEFINING_PREFIX) ? QualifiedObject.DEFINING_PREFIX.length() : 0));
					obj = QualifiedObject.getObjectForName(cleanName, QualifiedObject.ROLE);
					if (!(obj instanceof DTSRoleType))
						obj = null;
					break;

				default:
					obj = null;
			}
			
			if (obj == null)
				throw new Exception("Unknown attribute '"+name+"'.");
			
			return (DTSObject)obj;
			
		} catch (Exception e) {
			e.printStackTrace();
			// The "Unknown attribute" exception thrown just above is also caught here, so its
			// message ends up inside this prefix.
			throw new Exception("Attribute error on '"+name+"': "+e.getMessage());
		}
	}
	
	public Object clone() {
		try {
			// super.clone copies every field as is, so typeObject, template and the validator
			// cache are shared. Range, value set and children are then replaced by clones, so
			// later edits to the copy do not reach the original.
			TemplateAttribute attr = (TemplateAttribute)super.clone();

			if (range != null )
				attr.setRange((TemplateRange)range.clone());
			if (valueSet != null)
				attr.setValueSet((TemplateValueSet)valueSet.clone());
			
			ArrayList<TemplateAttribute> list = new ArrayList<TemplateAttribute>();
			for (int i=0; i<subelements.size(); i++) {
				list.add((TemplateAttribute)subelements.get(i).clone());
			}
			attr.setAttributes(list);
			
	        return attr;
	    }
	    catch (CloneNotSupportedException e) {
	        // CloneNotSupportedException should never be thrown
	        // because we implement Cloneable
	        throw new InternalError(e.toString());
	    }
	}
	
	/**
	 * Name, type, help, regex and the five flags always appear; the other fields appear only when
	 * set. A non-empty value set goes on its own indented line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("name=\""+name+"\"");
		sb.append(" type="+AttributeObject.getNameForType(type));
		if (!label.equals(""))
			sb.append(" label=\""+label+"\"");
		sb.append(" help=\""+help+"\"");
		sb.append(" regex=\""+regex+"\"");
		sb.append(" displayonly="+displayonly);
		sb.append(" hidden="+hidden);
		sb.append(" required="+required);
		sb.append(" multiple="+multiple);
		sb.append(" longvalue="+longvalue);
		if (!defvalue.equals(""))
			sb.append(" defvalue=\""+defvalue+"\"");
		if (range != null)
			sb.append(" range="+range.getLow()+":"+range.getHigh());
		if (!space.equals(""))
			sb.append(" namespace=\""+space+"\"");
		if (!parent.equals(""))
			sb.append(" parent=\""+parent+"\"");
		if (!subset.equals(""))
			sb.append(" subset=\""+subset+"\"");
		if ( (valueSet != null) && (!valueSet.isEmpty()) )
			sb.append("\n    "+valueSet.toString());
		return sb.toString();
	}
	
	
	/**
	 * Only the first character counts: "Yes" or "y" give true, while "N", "no" and "" give false.
	 */
	static boolean convertStringToBoolean(String s) {
		if (s.startsWith("Y") || s.startsWith("y"))
			return true;
		else
			return false;
	}
	
	/**
	 * Writes "Y" or "N", which convertStringToBoolean reads back to the same value.
	 */
	static String convertBooleanToString(boolean b) {
		return b ? "Y" : "N";
	}
	
}
