/*
 * Builds the ordered array of display fields that a graphic viewer draws for one concept: parent
 * concepts, then child concepts, then identifiers and attributes, and finally the focus concept
 * itself as the last entry. The constructor does all the work through the DTSAppManager query
 * objects and picks one of three cases by concept id: the synthetic root (id -1) lists namespaces,
 * any other negative id stands for a namespace and lists its root concepts, and a non-negative id
 * is a real concept. Two static tables map namespace ids to namespaces and to their synthetic
 * child entries. Only the root case fills them, so a root context must be built before namespace
 * or concept contexts that look namespaces up. Icons are loaded into static fields when the first
 * context is constructed.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSAttribute;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptChild;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 	Load the fields for a concept
 */


public class GraphicViewerConceptContext {
	/**
	 * Negative ids mark synthetic entries (the root or a namespace); refresh, dispName, the icon
	 * choosers and the code and ID fields all treat them apart from server concepts.
	 */
	static final int ROOT_ID = -1;
	static final OntylogConcept ROOT = new OntylogConcept("Root", ROOT_ID, "0", -1);
	/**
	 * Shared by every namespace context, so each namespace shows the root as its only parent.
	 */
	static final ConceptParent [] rootSup = { new ConceptParent(ROOT, true) };
	/**
	 * Namespace by id, cleared and refilled each time a root context is built; read for bracketed
	 * namespace names and namespace types.
	 */
	private static final HashMap<Integer, Namespace> nsTable = new HashMap<Integer, Namespace>();
	/**
	 * For each namespace id, the synthetic child entry made for it in the root case; reused as the
	 * parent of top-level concepts and as a subset member.
	 */
	private static final HashMap<Integer, ConceptChild> nsConceptTable = new HashMap<Integer, ConceptChild>();
	
	/**
	 * Ascending, case-insensitive name order for the parent fields.
	 */
	private Comparator <GraphicViewerField> fwdComparator = new Comparator <GraphicViewerField> () {
		public int compare (GraphicViewerField f1, GraphicViewerField f2) {
			return f1.name.compareToIgnoreCase(f2.name);
		}
	};
	/**
	 * Descending order for the child fields, so "beta" is placed before "Alpha".
	 */
	private Comparator <GraphicViewerField> revComparator = new Comparator <GraphicViewerField> () {
		public int compare (GraphicViewerField f1, GraphicViewerField f2) {
			return f2.name.compareToIgnoreCase(f1.name);
		}
	};
	
	/**
	 * Namespace pseudo-concept whose id is the negated namespace id: namespace 12 named "Core"
	 * gives name "[Core]", id -12, namespace 12.
	 */
	public static OntylogConcept getNamespaceConcept (String name, int nsid) {
		return new OntylogConcept("[" + name + "]", -nsid, "0", nsid);
	}
	

// constants:

// concept icon files:
	private static final String defLeafFile = "magenta-leaf.gif";
	private static final String defFocusFile = "magenta-focus.gif";
	private static final String defParentFile = "magenta-parent.gif";
	private static final String defChildFile = "magenta-child.gif";
	
	private static final String primLeafFile = "blue-leaf.gif";
	private static final String primFocusFile = "blue-focus.gif";
	private static final String primParentFile = "blue-parent.gif";
	private static final String primChildFile = "blue-child.gif";

// attribute icon files:
	private static final String idFile = "unedit.gif";
	private static final String propFile = "prop.gif";
	private static final String synFile = "synonym.gif";
	private static final String roleFile = "role.gif";
	private static final String assnFile = "association.gif";

// concept relationship types, given varying symantic importance with Description views:
	private static final String focusRole = "";
	/**
	 * These labels become the role of concept fields; attribute fields carry labels such as
	 * "Synonym" or "Role" instead.
	 */
	private static final String parentRole = "Parent";
	private static final String childRole = "Child";

	/**
	 * Tells concept fields (focus, parent, child) apart from attribute fields by their role label.
	 */
	static boolean isConceptRel (String rel) {
		if (rel.equals(focusRole) || rel.equals(parentRole) || rel.equals(childRole))
			return true;
		else
			return false;
	}

// icon file paths:
	private static final String VIEWER_PATH = "/com/eltelor/modules/dts/editor/graphicviewer/";
	/**
	 * Attribute icons come from this folder and concept icons from VIEWER_PATH; both are absolute
	 * classpath paths.
	 */
	private static final String DTS_PATH = "/com/eltelor/beans/apelres/";

// instance vars:
	private GraphicViewerField [] fieldList = null;

// icons:
	private static Image propImage = null;
	/**
	 * The constructor calls initialize whenever propImage is still null, so propImage doubles as
	 * the loaded flag.
	 */
	private static Image synImage, roleImage, assnImage, idImage;
	private static Image defLeafImage = null, defParentImage, defChildImage, defFocusImage;
	private static Image primLeafImage, primParentImage, primChildImage, primFocusImage;

// counters and indices:
	private int supCount = 0, subCount = 0, attrCount = 0;

// general context-level properties:
	private Namespace space;
	private AxisType axisType;
	/**
	 * Holds the context namespace id when that namespace is an Ontylog extension, otherwise -1;
	 * isExtension compares against it.
	 */
	private int extensionId;
	
	/**
	 * A negative subset id turns subset marking off in buildSubsetList.
	 */
	private int subsetId;
	private Date subsetDate;

// general display-level properties:
	private int showMask;
	/**
	 * Taken from mask bits 0x1, 0x200 and 0x400 in the constructor.
	 */
	private boolean showNS, showPref, showDef;


// a few miscelaneous member variables:
	private boolean subsetHierarchy;
	/**
	 * Rebuilt by buildSubsetList before each group of fields and read by isSubsetMember, so it
	 * only covers the group last passed in.
	 */
	private List<DTSConcept> subsetList;

// comparators and attribute sets:
	private static SynonymComparator synonymComparator = new SynonymComparator();
	private static AttributeComparator attributeComparator = new AttributeComparator();
	private static AssociationComparator associationComparator = new AssociationComparator();
	/**
	 * navASD fetches no attributes, for navigation; focusASD fetches all of them for the focus;
	 * showASD refetches neighbours when preferred names or defined status are shown.
	 */
	private ConceptAttributeSetDescriptor focusASD, navASD, showASD; // for focus, navigation, and display elements


/**
 * Retrieve concept information and value component references, summarized for each unique field.
 * ORDER OF OPERATION:
 *	1:	set supertypes
 *	2:	set subtypes
 *	3:	set ID codes
 *	4:	set synonyms
 *	5:	set properties
 *	6:	set roles
 *	7:	set associations
 *	8:	set focus
 */
public GraphicViewerConceptContext (DTSConcept con, int spaceid, Date date,
	AxisType axtype, int ssid, Date ssdate, int mask) {
		// Every array except subs starts empty so that the count sum and the attribute loops still
		// work when a case skips them; each case assigns subs.
		ConceptParent [] sups = new ConceptParent [0];
		ConceptChild [] subs;
		Synonym [] syns = new Synonym [0];
		DTSRole [] roles = new DTSRole [0], invRoles = new DTSRole [0];
		DTSProperty [] props = new DTSProperty [0];
		ConceptAssociation [] assns = new ConceptAssociation [0], invAssns = new ConceptAssociation [0];

		if (propImage == null)
			initialize();
		fieldList = null;

		// Null input leaves fieldList null and all counts at zero.
		if (con == null) {
			System.out.println("getFields called with null!");
			return;
		}

	// general display settings (bit flags in mask):
		showMask = mask;
		// Mask bits: 0x1 namespace suffix, 0x2 code, 0x4 ID, 0x8 synonyms, 0x10 properties, 0x20
		// roles, 0x40 associations, 0x80 inverse roles, 0x100 inverse associations, 0x200
		// preferred terms, 0x400 defined view. For example, 0x19 shows namespace suffixes,
		// synonyms and properties.
		showNS = (mask & 0x1) > 0;
		showPref = (mask & 0x200) > 0;
		showDef = (mask & 0x400) > 0;
		boolean nonLocal = false;
	// fetch namespace and set extension type:
		if (spaceid > 0) {
			// This lookup relies on nsTable having been filled by an earlier root context.
			space = (nsTable.get(spaceid));
			extensionId = (space.getNamespaceType() == NamespaceType.ONTYLOG_EXTENSION) ? spaceid : -1;
		} else {
			space = null;
			extensionId = -1;
		}

		axisType = axtype;
		// On the subset hierarchy axis, parents and children come from subset queries filtered by
		// subsetId.
		subsetHierarchy = AxisType.SUBSET_HIERARCHY_AXIS == axisType;
		subsetId = ssid;
		subsetDate = ssdate;


		try {
		// general fetch settings:
			navASD = (ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.NO_ATTRIBUTES.clone();
			navASD.setSnapshotDate(date);
			focusASD = (ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.ALL_ATTRIBUTES.clone();
			focusASD.setSnapshotDate(date);
			focusASD.setDefinedViewAttributes(showDef);
			showASD = new ConceptAttributeSetDescriptor("show descriptor");
			showASD.setAllSynonymTypes(showPref);
			showASD.setSnapshotDate(date);
			showASD.setDefinedViewAttributes(showDef);

			if (con.getId() == ROOT_ID) { // root concept:
				Namespace[] spaces = DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
				int[] ids = new int[0];
				// On a subset hierarchy, only the namespaces that the subset covers are listed
				// under the root.
				if (subsetHierarchy)
					ids = DTSAppManager.getQuery().getSubsetQuery().fetchNamespaces(subsetId);
				Arrays.sort(spaces, new Comparator<Namespace>() { // sort by name
					public int compare (Namespace ns1, Namespace ns2) {
						return ns1.getName().compareToIgnoreCase(ns2.getName());
					}
				});

				ArrayList<ConceptChild> spaceList = new ArrayList<ConceptChild>();
				// Every namespace enters both tables, even one left out of the listed children, so
				// later lookups by id still find it.
				nsTable.clear();
				nsConceptTable.clear();
				for (Namespace space : spaces) {
						nsTable.put(new Integer (space.getId()), space);
						ConceptChild[] subs1 = DTSAppManager.getQuery().getNavQuery().getConceptChildRoots(navASD, space.getId());
						// The child is marked as having children when the namespace has at least
						// one root concept.
						ConceptChild child = new ConceptChild(getNamespaceConcept(space.getName(), space.getId()), subs1.length > 0);
						nsConceptTable.put(new Integer (space.getId()), child);
					if (!subsetHierarchy || namespaceIdInList(space.getId(), ids))
						spaceList.add(child);
				}
				subs = spaceList.toArray(new ConceptChild [0]);
				
			} else if (con.getId() < 0) { // namespace:
				// A namespace's parent is the root, and its children are its root concepts.
				sups = rootSup;
				if (subsetHierarchy)
					subs = DTSAppManager.getQuery().getNavQuery().getSubsetConceptChildRoots(navASD, space, subsetId);
				else
					subs = DTSAppManager.getQuery().getNavQuery().getConceptChildRoots(navASD, spaceid);
				// With a relation type on the axis, each child's has-children flag is recomputed
				// along that type, at the cost of one query per child.
				if (axisType.type != null) { // find children
					for (int j=0; j<subs.length; j++) {
						NavChildContext cldCtx = DTSAppManager.getQuery().getNavQuery().getNavChildContext(subs[j], navASD, axisType.type);
						ConceptChild [] subSubs = cldCtx.getChildren();
						subs[j] = new ConceptChild(subs[j], subSubs.length > 0);
					}
				}

			} else {
		// concept:
				NavParentContext parentCtx = getParentContext(con);
				// The focus is replaced by the concept that the parent context returns.
				con = parentCtx.getFocus();

				sups = parentCtx.getParents();
				// A concept without parents gets its namespace pseudo-concept as parent when it is
				// one of that namespace's roots; otherwise sups stays empty.
				if (sups.length == 0) { // find namespace for root concept
					ConceptChild [] roots = DTSAppManager.getQuery().getNavQuery().getConceptChildRoots(navASD, spaceid);
					for (int j=0; j<roots.length; j++) {
						if (roots[j].getId() == con.getId()) {
							sups = new ConceptParent[] { new ConceptParent(nsConceptTable.get(spaceid), true) };
							break;
						}
					}
				}

				NavChildContext childCtx = getChildContext(con);
				subs = childCtx.getChildren();

				// Refetched with every attribute so that the attribute groups below can be read
				// from the fetched concept.
				con = refresh(con, focusASD);

				// Each group is fetched only when its mask bit is set and is sorted
				// case-insensitively by term, attribute name or association type name.
				if ((showMask & 0x8) > 0) { // synonyms
					syns = con.getFetchedSynonyms();
					Arrays.sort (syns, synonymComparator);
				}
				if ((showMask & 0x10) > 0) { // properties
					props = con.getFetchedProperties();
					Arrays.sort (props, attributeComparator);
				}
				// Roles exist only on OntylogConcept, so other concept kinds keep the empty
				// arrays.
				if ((showMask & 0x20) > 0 && con instanceof OntylogConcept) { // roles
					roles = ((OntylogConcept) con).getFetchedRoles();
					Arrays.sort (roles, attributeComparator);
				}
				if ((showMask & 0x80) > 0 && con instanceof OntylogConcept) { // inverse roles
					invRoles = ((OntylogConcept) con).getFetchedInverseRoles();
					Arrays.sort (invRoles, attributeComparator);
				}
				if ((showMask & 0x40) > 0) { // associations
					assns = con.getFetchedConceptAssociations();
					Arrays.sort(assns, associationComparator);
				}
				if ((showMask & 0x100) > 0) { // inverse associations
					invAssns = con.getFetchedInverseConceptAssociations();
					Arrays.sort(invAssns, associationComparator);
				}
			}

		// get concept structure counts:
			supCount = sups.length;
			subCount = subs.length;
			// attrCount must match exactly the attribute fields added below; code and ID count
			// only for real concepts, whose ids are not negative.
			attrCount = (((showMask & 0x2) > 0 && con.getId() >= 0) ? 1 : 0) +
				(((showMask & 0x4) > 0 && con.getId() >= 0) ? 1 : 0) +
				syns.length + props.length + roles.length + invRoles.length + assns.length + invAssns.length;
			// The extra slot holds the focus. Example: 2 parents, 3 children, a code and 4
			// synonyms give length 2+3+5+1=11, with the focus at index 10.
			fieldList = new GraphicViewerField [supCount + subCount + attrCount + 1];

		// generate concept fields:
			DTSConcept conx;
			int idx = 0;
			// Subset membership for all parents is computed in one batch before the loop reads it.
			buildSubsetList(sups);
			for (int i=0; i<sups.length; i++) {
				// Refetching is needed only when preferred names or defined-status icons require
				// attributes that navASD did not fetch.
				if (!showPref && !showDef)
					conx = sups[i];
				else
					conx = refresh(sups[i], showASD);
				fieldList[idx++] = new GraphicViewerField(sups[i], dispName(conx),
					getSupsImage(conx, showDef), parentRole, false,
					isExtension(sups[i]), isSubsetMember(sups[i]));
			}
			// Only the parent slice [0, idx) is sorted.
			Arrays.sort (fieldList, 0, idx, fwdComparator);

			int subStart = idx;
			buildSubsetList(subs);
			// The order of insertion does not matter, because the child slice is sorted right
			// after.
			for (int i=subs.length-1; i>=0; i--) {
				if (!showPref && !showDef)
					conx = subs[i];
				else
					conx = refresh(subs[i], showASD);
				fieldList[idx++] = new GraphicViewerField(subs[i], dispName(conx),
					getSubsImage(conx, subs[i].getHasChildren(), showDef), childRole, false,
					isExtension(subs[i]), isSubsetMember(subs[i]));
			}
			Arrays.sort (fieldList, subStart, idx, revComparator);

			// other fields:
			if ((showMask & 0x2) > 0 && con.getId() >= 0)
				fieldList[idx++] = new GraphicViewerField("Code: " + con.getCode(),
					idImage, "Code", nonLocal);
			if ((showMask & 0x4) > 0 && con.getId() >= 0)
				fieldList[idx++] = new GraphicViewerField("ID: " + Integer.toString(con.getId()),
					idImage, "ID", nonLocal);
			for (int i=0; i<syns.length; i++) {
				AssociationType atype = syns[i].getAssociationType();
				// nonLocal flags an attribute whose type belongs to another namespace than the
				// focus.
				nonLocal = con.getNamespaceId() != atype.getNamespaceId();
				String value = buildAssociationString(con.getNamespaceId(), atype.getNamespaceId(),
					atype.getName(), syns[i].getTerm());
				if (syns[i].isPreferred())
					value += " (Preferred)";
				fieldList[idx++] = new GraphicViewerField(value, synImage, "Synonym", nonLocal);
			}
			for (int i=0; i<props.length; i++) {
				DTSPropertyType ptype = props[i].getPropertyType();
				// Property types give their namespace through getContentId.
				nonLocal = con.getNamespaceId() != ptype.getContentId();
				String value = buildAttributeString(con.getNamespaceId(), ptype.getContentId(),
					ptype.getName(), props[i].getValue());
				fieldList[idx++] = new GraphicViewerField(value, propImage, "Property", nonLocal);
			}
			for (int i=0; i<roles.length; i++) {
				DTSRoleType rtype = roles[i].getRoleType();
				nonLocal = con.getNamespaceId() != rtype.getNamespaceId();
				String value = buildAssociationString(con.getNamespaceId(), rtype.getNamespaceId(),
					rtype.getName(), roles[i].getValueConcept());
				fieldList[idx++] = new GraphicViewerField(roles[i].getValueConcept(), value, roleImage,
					"Role", nonLocal);
			}
			for (int i=0; i<invRoles.length; i++) {
				DTSRoleType rtype = invRoles[i].getRoleType();
				nonLocal = con.getNamespaceId() != rtype.getNamespaceId();
				String value = buildAssociationString(con.getNamespaceId(), rtype.getNamespaceId(),
					"[inv] " + rtype.getName(), invRoles[i].getValueConcept());
				fieldList[idx++] = new GraphicViewerField(invRoles[i].getValueConcept(), value, roleImage,
					"Inverse Role", nonLocal);
			}
			for (int i=0; i<assns.length; i++) {
				AssociationType atype = assns[i].getAssociationType();
				nonLocal = con.getNamespaceId() != atype.getNamespaceId();
				String value = buildAssociationString(con.getNamespaceId(), atype.getNamespaceId(),
					atype.getName(), assns[i].getToConcept());
				fieldList[idx++] = new GraphicViewerField(assns[i].getToConcept(), value, assnImage,
					"Association", nonLocal);
			}
			for (int i=0; i<invAssns.length; i++) {
				AssociationType atype = invAssns[i].getAssociationType();
				nonLocal = con.getNamespaceId() != atype.getNamespaceId();
				String name = atype.getInverseName();
				// Falls back to "[inv] " plus the forward name when the inverse name is blank or
				// marked not displayable.
				if (name.equals("") || name.equals(AssociationType.NOT_DISPLAYABLE))
					name = "[inv] " + atype.getName();
				String value = buildAssociationString(con.getNamespaceId(), atype.getNamespaceId(),
					name, invAssns[i].getFromConcept());
				fieldList[idx++] = new GraphicViewerField(invAssns[i].getFromConcept(),
					value, assnImage, "Inverse Association", nonLocal);
			}
			
			// The subset list now covers only the focus.
			buildSubsetList(new DTSConcept[] {con});
					// idx now equals fieldList.length - 1, the slot getFocusField reads.
					fieldList[idx] = new GraphicViewerField(con, dispName(con),
					getFocusImage(con, subCount > 0, showDef), focusRole, nonLocal, isExtension(con), isSubsetMember(con));

		} catch (Exception e) {
			// Any failure leaves an empty field list, while the counts keep whatever was set
			// before the failure.
			e.printStackTrace();
			System.out.println("GraphicViewer.error building concept context for " + con.getName());
			fieldList = new GraphicViewerField [0];
		}

	}
/**
 * Adds the value's namespace when it differs from the focus namespace. Example: "has_site[Core]:
 * Heart[Core]".
 */
private String buildAssociationString (int nsid, int typeid, String typeName, DTSObject valueObject) {
	String value = buildAttributeString(nsid, typeid, typeName, valueObject.getName());
	if (valueObject.getNamespaceId() != nsid)
		value += "[" + nsTable.get(Integer.valueOf(valueObject.getNamespaceId())).getName() + "]";
	return value;
}

private String buildAttributeString (int nsid, int typeid, String typeName, String valueName) {
	// With nsid 5, typeid 7 named "Core", type "has_site" and value "Heart" this gives
	// "has_site[Core]: Heart"; with equal ids there is no bracket.
	String nsStr = (typeid != nsid)  ?  "[" + nsTable.get(Integer.valueOf(typeid)).getName() + "]"  :  "";
	return typeName + nsStr + ": " + valueName;
} public GraphicViewerField[] getFieldList() {return(fieldList);}
  /**
   * The focus is always stored last by the constructor.
   */
  public GraphicViewerField getFocusField() {return(fieldList[fieldList.length-1]);}
  public int getSupCount() {return(supCount);}
  public int getSubCount() {return(subCount);}
  public int getAttrCount() {return(attrCount);}
/**
 * Fills every static icon; an icon that fails to load stays null.
 */
private void initialize () {
	Toolkit tk = Toolkit.getDefaultToolkit();
	defLeafImage = getImage(tk, VIEWER_PATH, defLeafFile);
	defParentImage = getImage(tk, VIEWER_PATH, defParentFile);
	defChildImage = getImage(tk, VIEWER_PATH, defChildFile);
	defFocusImage = getImage(tk, VIEWER_PATH, defFocusFile);
	primLeafImage = getImage(tk, VIEWER_PATH, primLeafFile);
	primParentImage = getImage(tk, VIEWER_PATH, primParentFile);
	primChildImage = getImage(tk, VIEWER_PATH, primChildFile);
	primFocusImage = getImage(tk, VIEWER_PATH, primFocusFile);
	propImage = getImage(tk, DTS_PATH, propFile);
	synImage = getImage(tk, DTS_PATH, synFile);
	idImage = getImage(tk, DTS_PATH, idFile);
	roleImage = getImage(tk, DTS_PATH, roleFile);
	assnImage = getImage(tk, DTS_PATH, assnFile);
}
private Image getImage (Toolkit tk, String path, String imagefile) {
	try {
		// The path is absolute, so getResource resolves it from the classpath root; a missing
		// resource prints a message and yields null.
		URL imageURL = getClass().getResource(path + imagefile);
		if (imageURL != null)
			return tk.createImage(imageURL);
		else
			System.out.println("GraphicViewer.unable to load image:" + imagefile);
	} catch (Exception e) {
		System.out.println("GraphicViewer.error loading image:" + imagefile);
		e.printStackTrace();
	}
	return null;
}
/**
 * Linear scan; an empty id array gives false.
 */
private boolean namespaceIdInList (int id, int [] ids) {
	for (int x : ids)
		if (x == id)
			return true;
	return false;
}
private boolean isExtension (DTSConcept con) {
	// Only real concepts, whose ids are positive, in the extension namespace are marked as
	// extensions.
	if (con.getId() > 0 && con.getNamespaceId() == extensionId)
		return true;
	return false;
}
private void buildSubsetList (DTSConcept[] cons) throws Exception {
	// An empty list means no field in the group is marked as a subset member.
	if (subsetId < 0 || cons.length == 0 || cons[0] == ROOT) {
		subsetList = new ArrayList<DTSConcept>();
		return;
	}
	
	// A namespace group is checked by the first entry's id; its members are the pseudo-concepts of
	// the namespaces the subset covers.
	if (cons[0].getId() < 0) { // namespace
		int[] ids = DTSAppManager.getQuery().getSubsetQuery().fetchNamespaces(subsetId);
		subsetList = new ArrayList<DTSConcept>();
		for (int x : ids)
			subsetList.add(nsConceptTable.get(Integer.valueOf(x)));
		return;
	}
	// Real concepts are filtered against the subset on the server as of subsetDate.
	subsetList =
		DTSAppManager.getQuery().getNavQuery().filterSubsetConcepts(subsetId, subsetDate, cons);
}
private boolean isSubsetMember (DTSConcept con) {
	// List.contains compares with equals.
	return subsetList.contains(con);
}
private NavParentContext getParentContext(DTSConcept con) throws Exception {
	// Subset hierarchy first, then namespace-scoped navigation when the axis has no relation type,
	// else navigation along that type.
	if (subsetHierarchy)
		return DTSAppManager.getQuery().getNavQuery().getSubsetNavParentContext((OntylogConcept) con, subsetId, space, navASD);
	if (axisType.type == null)
		return DTSAppManager.getQuery().getNavQuery().getNavParentContext((OntylogConcept) con, navASD, space);
	return DTSAppManager.getQuery().getNavQuery().getNavParentContext(con, navASD, axisType.type);
}
private NavChildContext getChildContext(DTSConcept con) throws Exception {
	if (subsetHierarchy)
		return DTSAppManager.getQuery().getNavQuery().getSubsetNavChildContext((OntylogConcept) con, subsetId, space, navASD);
	if (axisType.type == null)
		return DTSAppManager.getQuery().getNavQuery().getNavChildContext((OntylogConcept) con, navASD, space);
	return DTSAppManager.getQuery().getNavQuery().getNavChildContext(con, navASD, axisType.type);
}
private Image getFocusImage (DTSConcept con, boolean children, boolean showDef) {
	// Root focus uses the primitive child icon and namespace focus the primitive focus icon.
	if (con.getId() < 0)
		return (con.getId() == ROOT_ID) ? primChildImage : primFocusImage;
	if (isDefinedConcept(con, showDef))
		return children ? defFocusImage : defParentImage;
	return children ? primFocusImage : primParentImage;
}
private Image getSupsImage (DTSConcept parent, boolean showDef) {
	// Root parent uses the leaf icon and a namespace parent the parent icon.
	if (parent.getId() < 0)
		return (parent.getId() == ROOT_ID) ? primLeafImage : primParentImage;
	if (isDefinedConcept(parent, showDef))
		return defParentImage;
	return primParentImage;
}
private Image getSubsImage (DTSConcept child, boolean hasChildren, boolean showDef) {
	// Synthetic children are always drawn with the primitive icons.
	if (child.getId() < 0)
		return hasChildren ? primChildImage : primLeafImage;
	if (isDefinedConcept(child, showDef))
		return hasChildren ? defChildImage : defLeafImage;
	return hasChildren ? primChildImage : primLeafImage;
}
private boolean isDefinedConcept (DTSConcept con, boolean showDef) {
	if (!showDef)
		return false;
	// Connection and thesaurus namespaces never count as defined; the lookup needs nsTable filled.
	NamespaceType type = (nsTable.get(con.getNamespaceId())).getNamespaceType();
	if (type == NamespaceType.CONNECTION || type == NamespaceType.THESAURUS)
		return false;
	// Defined means not primitive, read from the fetched concept.
	return !((OntylogConcept) con).getFetchedPrimitive();
}
private DTSConcept refresh (DTSConcept con, ConceptAttributeSetDescriptor asd) {
	if (con == null)
		System.out.println("null concept in refresh!");
	// Synthetic concepts have no server copy, so they are returned unchanged.
	if (con.getId() < 0)
		return con;
	try {
		return DTSAppManager.getQuery().getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), asd);
	} catch (Exception e) {}
	return con;
}
/**
 * get the concept display name
 */
private String dispName (DTSConcept con) {
	if (con == null)
		System.out.println("null concept in disp!");
	// Synthetic names such as "[Core]" are shown as they are.
	if (con.getId() < 0)
		return con.getName();
	String name;
	// The preferred term is used only when it was fetched; otherwise the concept name stays.
	if (showPref) {
		Synonym syn = con.getFetchedPreferredTerm();
		if (syn != null)
			name = syn.getTerm().getName();
		else
			name = con.getName();
	} else
		name = con.getName();
	// Appends "[namespace name]", so "Heart" in Core becomes "Heart[Core]".
	if (showNS == true)
		name += "[" + nsTable.get(new Integer (con.getNamespaceId())).getName() + "]";
	return name;
}
/** Comparison classes */
static class SynonymComparator implements Comparator {
	/**
	 * Orders synonyms case-insensitively by term name.
	 */
	public int compare (Object o1, Object o2) {
		return ((Synonym) o1).getTerm().getName().compareToIgnoreCase(((Synonym) o2).getTerm().getName());
	}
}
static class AttributeComparator implements Comparator {
	public int compare (Object o1, Object o2) {
		// Orders properties and roles case-insensitively by attribute name.
		return ((DTSAttribute) o1).getName().compareToIgnoreCase(((DTSAttribute) o2).getName());
	}
}
static class AssociationComparator implements Comparator {
	public int compare (Object o1, Object o2) {
		// Orders associations case-insensitively by association type name, not by target.
		return ((ConceptAssociation) o1).getAssociationType().getName().compareToIgnoreCase(
			((ConceptAssociation) o2).getAssociationType().getName());
	}
}}
