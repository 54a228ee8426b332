/*
 * Builds and draws a layered graph of every ancestor of a focus concept, from the topmost
 * ancestors down to the focus concept. A focus change queues one build on the event thread. The
 * build clears the name-keyed field table, reads the display options, and walks the parent links
 * upward through the navigation queries chosen by the axis type. Each field gets a row from its
 * longest distance below the top field, and each row is reordered to shorten links to parents.
 * paint and resetLayout only use rowList and the slots once the build has stored them.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class AncestorTreeBoard extends GraphicViewerBoard {

	private static final boolean debug = false;
	private static final int inset = 10;
	private static final int vgap = 40;

	private static final String VIEWER_PATH = "/com/eltelor/modules/dts/editor/graphicviewer/";
	private static final String primNodeFile = "blue-leaf.gif";
	private static final String defNodeFile = "magenta-leaf.gif";
	private static final Color strokeColor = Color.orange;

	/**
	 * Static, so every board shares it; doAncestorSetup clears and refills it before each build.
	 * Concepts whose namespace is missing from it get no suffix and the primitive icon.
	 */
	private static final HashMap<Integer, Namespace> nsTable = new HashMap<Integer, Namespace>();

	private Image primImage;
	private Image defImage;

	/**
	 * Create and initialize a AncestorTree visualization board.
	 *
	 */
	public AncestorTreeBoard() {
		super();
		primImage = getImage(VIEWER_PATH, primNodeFile);
		defImage = getImage(VIEWER_PATH, defNodeFile);
		enableModule(false);
	}

	/**
	 * Runs at the start of each build, so option or namespace changes apply to the next tree. Any
	 * failure is printed, and fields that were already set keep their values.
	 */
	private void doAncestorSetup() {
		nsTable.clear();

		try {
			// setup display and attribute paramaters
			showNS = ((showMask & 0x1) > 0);
			// Bits 0x1, 0x200 and 0x400 of showMask turn on namespace suffixes, preferred-term
			// names and defined-concept icons.
			showPref = ((showMask & 0x200) > 0);
			showDef = ((showMask & 0x400) > 0);

			// asd is a copy with no attributes, used for the navigation queries; showASD asks for
			// all synonym types so that the preferred term can be read when concepts are fetched
			// again.
			asd = (ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.NO_ATTRIBUTES.clone();
			asd.setSnapshotDate(snapshotDate);
			asd.setDefinedViewAttributes(showDef);
			showASD = new ConceptAttributeSetDescriptor("show descriptor");
			showASD.setAllSynonymTypes(showPref);
			showASD.setSnapshotDate(snapshotDate);
			showASD.setDefinedViewAttributes(showDef);
			// A spaceId of zero or less means no namespace: space is null and no concept counts as
			// an extension.
			if (spaceId > 0) {
				space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(spaceId);
				if (space.getNamespaceType() == NamespaceType.ONTYLOG_EXTENSION) {
					extensionId = spaceId;
				} else {
					extensionId = -1;
				}
				nsTable.put(new Integer(spaceId), space);
				// For an extension namespace, the linked namespace is also stored, so concepts
				// from either one can be named and typed.
				if (extensionId > 0) {
					int linkedId = space.getLinkedNamespaceId();
					Namespace linkedSpace = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(linkedId);
					nsTable.put(new Integer(linkedId), linkedSpace);
				}
			} else {
				space = null;
				extensionId = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("GraphicViewer.error loading namespaces");
		}
	}

	/**
	 * One node of the graph. distance is its row, starting at 0 and set by traceTree, slot is its
	 * left edge as a fraction of the board width, and the two lists hold links in both directions.
	 */
	class AncestorTreeField extends GraphicViewerField {

		int distance = -1;
		float slot = -1.0f;
		Vector<AncestorTreeField> parents;
		Vector<AncestorTreeField> children;

		public AncestorTreeField(
			DTSConcept con,
			String name,
			Image image,
			boolean ext,
			boolean mem) {
			super(con, name, image, "", false, ext, mem);
			parents = new Vector<AncestorTreeField>();
			children = new Vector<AncestorTreeField>();
		}

		/**
		 * Compares by identity and skips a child that is already present, so a link reached twice
		 * is stored once; addParent does the same.
		 */
		public void addChild(AncestorTreeField child) {
			int i = 0;
			while (i < children.size() && children.get(i) != child) {
				i++;
			}
			if (i == children.size()) {
				children.add(child);
			}
		}

		public void addParent(AncestorTreeField parent) {
			int i = 0;
			while (i < parents.size() && parents.get(i) != parent) {
				i++;
			}
			if (i == parents.size()) {
				parents.add(parent);
			}
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("AncestorTreeField: ");
			sb.append(name);
			sb.append(" d=");
			sb.append(distance);
			sb.append("\n Parents");
			for (int i=0; i<parents.size(); i++) {
				sb.append("\n     ");
				sb.append(parents.get(i).name);
			}
			sb.append("\n Children");
			for (int i=0; i<children.size(); i++) {
				sb.append("\n     ");
				sb.append(children.get(i).name);
			}
			return sb.toString();
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		// The queued build has not run yet: draw nothing and stay busy until it repaints
		if (focusCon != null && rowList == null) {
			return;
		}
		if (focusCon != null) {
			// Each field's rays to its children are drawn before the field itself, so a field
			// covers the ray ends at its own position.
			for (int i = 0; i < fieldHeight; i++) {
				int n = rowList[i].size();
				for (int j = 0; j < n; j++) {
					AncestorTreeField field = (AncestorTreeField) rowList[i].get(j);
					int childCount;
					if ((childCount = field.children.size()) > 0) {
						Point basePoint = getPoint(field);
						for (int child=0; child<childCount; child++) {
							drawRay(g2, basePoint, getPoint(field.children.get(child)), strokeColor);
						}
					}
					drawField(g2, field);
				}
			}
			// After a fresh layout, the hover field is looked up again at the last mouse position,
			// because the field under the cursor may have moved.
			if (validLayout != true) {
				setHoverField(findField(mx, my));
			}
		}
		// Clears the busy state set by newFocus; the early return above skips this while a build
		// is still pending.
		validLayout = true;
		setBusy(false);
	}

	protected int getRowHeight() {
		return rowHt;
	}

	 protected void resetLayout() {
		Point pt = new Point(0, 0);
		if (focusCon == null || rowList == null) {
			return;
		}

		// compute column width (less the inset)
		int cwid;
		// A single-column tree gets half the width. For example, with myWidth 400, cwid is 200 and
		// slot 0.25 gives x = 110, which centres the field after the inset.
		if (fieldWidth == 1) {
			cwid = myWidth / 2;
		} else {
			cwid = (myWidth - inset) / fieldWidth;
		}

		// compute the layout
		for (int i = 0; i < fieldHeight; i++) {
			int n = rowList[i].size();
			for (int j = 0; j < n; j++) {
				AncestorTreeField field = (AncestorTreeField) rowList[i].get(j);
				// set the field location
				pt.x = (int)(field.slot * myWidth) + inset;
				// x scales the slot fraction to pixels. y stacks rows with vgap between them below
				// a 2*inset margin; row 2 with rowHt 20 gives y = 20 + 2*60 = 140.
				pt.y = 2 * inset + (i * (vgap + rowHt));
				field.setBounds(pt, cwid, rowHt);
	   		}
		}
	}

	protected void clearFocus() {
		focusCon = null;
		rowList = null;
		invalidate();
		repaint();
	}

	// set while a tree build is pending on the event thread
	private boolean newFocus = false;
	/**
	 * A null concept rebuilds the current focus. When a build is already queued, only focusCon
	 * changes, and the queued task reads focusCon when it runs, so it builds the latest focus.
	 */
	protected void newFocus(DTSConcept con, boolean forceNS) {
		if (con == null) {
			con = focusCon;
		}
		focusCon = con;
		validLayout = false;
		setBusy(true);
		if (newFocus) {
			return;
		}
		newFocus = true;
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				buildAncestorTree(focusCon);
				invalidate();
				repaint();
				newFocus = false;
			}
		});
	}

	// collected ancestor instances based on names
	private Hashtable<String, AncestorTreeField> ancestorTable = new Hashtable<String, AncestorTreeField>();

	// geometry of layout
	private int fieldWidth;
	private int fieldHeight;
	/**
	 * Indexed by distance; it stays null until the queued build runs, and paint and resetLayout
	 * check for that.
	 */
	private Vector[] rowList = null;
	private ConceptAttributeSetDescriptor asd;
	private ConceptAttributeSetDescriptor showASD;
	private Namespace space;

	// tree display parameters
	private boolean showNS;
	private boolean showPref;
	private boolean showDef;

	/**
	 * Order matters: the fields and links must exist before traceTree, distances before the rows,
	 * and parents' slots before the rows below them are ordered.
	 */
	private void buildAncestorTree(DTSConcept con) {
		ancestorTable.clear();
		doAncestorSetup();
		AncestorTreeField topField = addAncestor(con, null);
		// With no top field, the tree is empty: zero rows, so nothing is drawn.
		if (topField == null) {
			fieldHeight = 0;
			fieldWidth = 1;
			rowList = new Vector[0];
			return;
		}
		fieldHeight = traceTree(topField, 0);

		fieldWidth = 1;

		// sort the fields into rows by distance
		rowList = new Vector[fieldHeight];
		for (int i = 0; i < fieldHeight; i++) {
			rowList[i] = new Vector();
		}
		Iterator iter = ancestorTable.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			AncestorTreeField field = ancestorTable.get(name);
			// fieldWidth ends as the size of the widest row and sets the column count for every
			// slot.
			rowList[field.distance].add(field);
			fieldWidth = Math.max(fieldWidth, rowList[field.distance].size());
		}

		// distribute to columns, try initial assignment
		for (int i = 0; i < fieldHeight; i++) {
			Vector row = rowList[i];
			int n = rowList[i].size();
			for (int j = 0; j < n; j++) {
				AncestorTreeField field = (AncestorTreeField)row.get(j);
				field.slot = getSlot(j, n);
			} 
		}

		// try to minimize the link lengths
		for (int i = 0; i < fieldHeight; i++) {
			// Rows are taken from the top down, so the slots of each field's parents are already
			// final when its row is ordered.
			Vector row = rowList[i];
			int n = row.size();

			// nothing to do if only one in row
			if (n == 1) {
				continue;
			}

			// permute through the solution space and find the
			// solution with the minimum link lengths
			float lenMin = 9999.0f;
			int permMin = -1;
			// Tries every ordering of the row, n! of them, so cost grows very fast with row width.
			Permuter permuter = new Permuter(n);
			int[] perm = null;
			while ((perm = permuter.nextPermutation()) != null) {
			
				// compute the link lengths for this permutation
				float len = getLinkLengths(perm, i);
				if (len < lenMin) {
					permMin = permuter.getPermutationHash();
					lenMin = len;
				}
			} 

			// arrange the columns for the best found
			if (permMin > 0) {
				// Turns the best ordering back into slots: the field at index perm[j] moves to
				// position j.
				perm = permuter.getPermutation(permMin);
				for (int j=0; j<n; j++) {
					int k = perm[j];
					AncestorTreeField field = (AncestorTreeField)row.get(k);
					field.slot = getSlot(j, n);
				}
			}
		}

		// account for bridging links across fields separated by more than
		// one level, nudging fields that lie on such a link
		for (int i = 0; i < fieldHeight; i++) {
			Vector row = rowList[i];
			for (int j = 0; j < row.size(); j++) {
				AncestorTreeField field = (AncestorTreeField) row.get(j);
				Vector<AncestorTreeField> children = field.children;
				for (int k=0; k<children.size(); k++) {
					AncestorTreeField child = children.get(k);
					if (child.distance > i + 1) {
						for (int n=i+1; n<child.distance; n++) {
							// The point on the straight link at row n. Example: a field at slot
							// 0.2 in row 0 with a child at slot 0.6 in row 2 gives 0.4 at row 1; a
							// field within 0.01 of that point moves 0.02 to the right.
							float bridgeSlot = field.slot + ((child.slot - field.slot) / (child.distance - i) * (n - i));
							for (int l=0; l<rowList[n].size(); l++) {
								if (Math.abs(((AncestorTreeField)rowList[n].get(l)).slot - bridgeSlot) < .01) {
									AncestorTreeField field1 = ((AncestorTreeField)rowList[n].get(l));
									field1.slot += .02;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds con and, recursively, its ancestors, linking each to descendant. Returns the field
	 * found last that has no further parents, or null when con was already in the table or a query
	 * failed.
	 */
	private AncestorTreeField addAncestor(DTSConcept con, AncestorTreeField descendant)  {
		AncestorTreeField topField = null;
		if (con.getId() > 0 && (showPref || showDef)) {
			try {
				// Fetches the concept again with showASD to get the preferred term and definition
				// data; if the fetch fails, the concept passed in is used.
				con = DTSAppManager.getQuery().getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), showASD);
			} catch (Exception e) {
			}
		}

		// build display name
		String name;
		if (con.getId() > 0 && showPref) {
			Synonym syn = con.getFetchedPreferredTerm();
			if (syn != null) {
				name = syn.getTerm().getName();
			} else {
				name = con.getName();
			}
		} else {
			name = con.getName();
		}
		Image icon = getConceptImage(con, showDef);
		if (con.getId() > 0 && showNS) {
			if (nsTable.get(con.getNamespaceId()) == null) {
				System.out.println("AncestorTreeBoard.null nsTable for '" + con);
			} else {
				name = name + "[" + nsTable.get(con.getNamespaceId()).getName() + "]";
			}
		}

		try {
			AncestorTreeField field;
			// Fields are keyed by display name, so different concepts showing the same name share
			// one field, and an ancestor reached along several paths is expanded only once.
			if (ancestorTable.containsKey(name)) {
				field = ancestorTable.get(name);
			} else {
				if (descendant == null && con.getId() != -1) {
					if (con.getId() < 0) {
						if (AxisType.SUBSET_HIERARCHY_AXIS == axisType) {
							DTSAppManager.getQuery().getNavQuery().getSubsetConceptChildRoots(asd, space, subsetId);
						} else {
							DTSAppManager.getQuery().getNavQuery().getConceptChildRoots(asd, con.getNamespaceId());
						}
					} else {
						if (AxisType.SUBSET_HIERARCHY_AXIS == axisType) {
							DTSAppManager.getQuery().getNavQuery().getSubsetNavChildContext((OntylogConcept)con, subsetId, space, asd);
						} else if (AxisType.ONTYLOG_AXIS == axisType) {
							DTSAppManager.getQuery().getNavQuery().getNavChildContext(con, asd, space);
						} else {
							DTSAppManager.getQuery().getNavQuery().getNavChildContext(con, asd, axisType.type);
						}
					}
				}
				field = new AncestorTreeField(con, name, icon, isExtension(con), isSubsetMember(con));
				ancestorTable.put(name, field);

				// top field if an outside root
				if (con.getId() < 0) {
					// A negative id marks a root outside the namespace; it is a top field and its
					// parents are not fetched.
					topField = field;

				} else {

					// fetch the parents for this axis
					NavParentContext parentCtx;
					// The parent query follows the same three axis cases as the child query above:
					// subset hierarchy, Ontylog, or another axis named by axisType.type.
					if (AxisType.SUBSET_HIERARCHY_AXIS == axisType) {
						parentCtx = DTSAppManager.getQuery().getNavQuery().getSubsetNavParentContext((OntylogConcept)con, subsetId, space, asd);
					} else if (AxisType.ONTYLOG_AXIS == axisType) {
						parentCtx = DTSAppManager.getQuery().getNavQuery().getNavParentContext(con, asd, space);
					} else {
						parentCtx = DTSAppManager.getQuery().getNavQuery().getNavParentContext(con, asd, axisType.type);
					}
					ConceptParent[] sups = parentCtx.getParents();

					// top field if there are no parents
					if (sups.length == 0) {
						topField = field;
					} else {
						// Each parent is added with this field as its child; when several branches
						// reach a top, the last one found is kept.
						for (int i=0; i<sups.length; i++) {
							AncestorTreeField f = addAncestor(sups[i], field);
							if (f != null) {
								topField = f;
							}
						}
					}
				}
			}

			// link parent and child
			if (descendant != null) {
				// Runs for existing fields too, so a second path to a known ancestor still adds
				// its link.
				descendant.addParent(field);
				field.addChild(descendant);
			}
		} catch (Exception e) {
			System.out.println("AncestorTreeBoard.error building ancestors for " + con.getName());
			e.printStackTrace();
			// Fields added before the failure stay in ancestorTable.
			topField = null;
		}

		return topField;
	}


	private boolean namespaceIdInList(int id, int[] ids) {
		for (int x : ids) {
			if (x == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Membership is tested by filtering a one-concept array; a negative subsetId or any query
	 * error counts as not a member.
	 */
	private boolean isSubsetMember(DTSConcept con) {
		if (subsetId < 0) {
			return false;
		}
		try {
			if (DTSAppManager.getQuery().getNavQuery().filterSubsetConcepts(subsetId, subsetDate, new DTSConcept[] { con }).size() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isExtension(DTSConcept con) {
		if (con.getId() > 0 && con.getNamespaceId() == extensionId) {
			return true;
		} else {
			return false;
		}
	}

	private Image getConceptImage(DTSConcept con, boolean showDef) {
		if (con.getId() < 0) {
			return primImage;
		}
		return isDefinedConcept(con, showDef) ? defImage : primImage;
	}

	/**
	 * A defined concept is one that is not primitive. Connection and thesaurus namespaces always
	 * get the primitive icon, as do concepts whose namespace is not present in nsTable.
	 */
	private boolean isDefinedConcept(DTSConcept con, boolean showDef) {
		// Reads the primitive flag only when showDef is set, which is also when the concept was
		// fetched again with definition attributes.
		if (!showDef) {
			return false;
		}
		Namespace ns = nsTable.get(con.getNamespaceId());
		if (ns == null) {
			return false;
		}
		NamespaceType type = ns.getNamespaceType();
		if (type == NamespaceType.CONNECTION || type == NamespaceType.THESAURUS) {
			return false;
		} else {
			return !((OntylogConcept)con).getFetchedPrimitive();
		}
	}


	/**
	 * Assign each field its distance from the top field and
	 * return the depth of the tree.
	 */
	private int traceTree(AncestorTreeField field, int dist) {
		// Children are visited again whenever a longer path reaches their parent. The value
		// returned comes from the last child visited, or from distance + 1 at a leaf.
		int depth = -1;
		// Keeps the longest distance. Example: with links A→B→C and A→C, C ends at distance 2,
		// below both of its parents.
		field.distance = Math.max(field.distance, dist);

		// follow the children
		Vector<AncestorTreeField> children = field.children;
		if (children.size() != 0) {
			for (int i=0; i<children.size(); i++) {
				depth = traceTree(children.get(i), field.distance + 1);
			}
		} else {
			depth = field.distance + 1;
		}

		return depth;
	}

	/**
	 * Centres a row of width fields within fieldWidth columns. Example: fieldWidth 3, width 1,
	 * position 0 gives off 1.0 and slot 0.333; a single-column tree always gets 0.25.
	 */
	private float getSlot(int n, int width) {
		float off;
		if (fieldWidth == 1) {
			off = 0.25f;
		} else {
			off = (fieldWidth - width) / 2.0f;
		}
		return (off + n) / fieldWidth;
	}

	/**
	 * Scores one ordering of a row: the field at index perm[n] is placed at position n, and the
	 * squared slot gaps to all its parents are added up.
	 */
	private float getLinkLengths(int[] perm, int level) {
		float length = 0.0f; 

		// compute the total link length for this permutation
		// as the sum of squared offsets to each parent
		Vector<AncestorTreeField> row = rowList[level];
		int width = row.size();
		for (int n=0; n<perm.length; n++) {
			int idx = perm[n];
			AncestorTreeField field = row.get(idx);
			float slot = getSlot(n, width);
			for (int i=0; i<field.parents.size(); i++) {
				AncestorTreeField f = field.parents.get(i);
				// The row-gap term is the same for every ordering of a row, so only the slot gaps
				// change which ordering wins.
				length += ((f.slot - slot) * (f.slot - slot)) + ((f.distance - level) * (f.distance - level));
			} 
		} 
		return length;
	}


	/**
	 * Prints each row's names and slots to standard output.
	 */
	private void dumpTree() {
		for (int rn = 0; rn < rowList.length; rn++) {
			System.out.println("Row=" + rn);
			int n = rowList[rn].size();
			for (int fn = 0; fn < n; fn++) {
				AncestorTreeField field = (AncestorTreeField) rowList[rn].get(fn);
				System.out.println("  " + field.name + ":" + field.slot);
			}
		}
		System.out.println();
	}

	/**
	 * Find the field that matches the mouse coordinates.
	 */
	protected GraphicViewerField findField(int x, int y) {
		if (rowList != null) {
			for (int i = 0; i < rowList.length; i++) {
				int n = rowList[i].size();
				for (int j = 0; j < n; j++) {
					AncestorTreeField field = (AncestorTreeField) rowList[i].get(j);
					// Returns the first field in row order whose bounds hold the point, or null
					// before a build.
					if (field.contains(x, y)) {
						return field;
					}
				}
			}
		}
		return null;
	}


	/**
	 * The mouse has been clicked.
	 */
	public void mouseClicked(MouseEvent me) {
		// The click position is stored so that paint can set the hover field; a click only asks
		// for the Neighborhood panel when the module is enabled.
		mx = me.getX();
		my = me.getY();
		if (moduleEnable) {
			firePropertyChange("panel", "Neighborhood");
		}
	}

	protected int getFullHeight() {
		// Rows times row pitch; this does not include the 2*inset top margin added in resetLayout.
		return fieldHeight * (vgap + getRowHeight());
	}
}
