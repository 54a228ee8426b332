package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Board that lays out a focus concept and its ancestors in rows, with the root in row 0 and the
 * focus concept in the lowest row. Concepts reached by several paths are drawn once.
 */
public class AncestorTreeBoard extends GraphicViewerBoard {
    private static final boolean debug = false;

    static final int inset = 10; // dist from side and top
    static final int vgap = 40;  // distance between rows
    static final String nodeFile = "blue-ball.gif";
    static final String leafFile = "cyan-ball.gif";
    static final Color strokeColor = Color.orange;
    static final ConceptAttributeSetDescriptor asd =
	ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
    static final ConceptAttributeSetDescriptor showASD =
	new ConceptAttributeSetDescriptor("show descriptor");

    // Namespace names shared between instances, keyed by namespace id
    static final HashMap spaceNameTable = new HashMap();

    Image nodeImage;
    Image leafImage;
    DTSQuery queryMgr;

    Hashtable ancestorTable = new Hashtable();
    int fieldWidth;    // # slots horz
    int fieldHeight;   // # rows vert
    Vector[] rowList = null;  // index r, vector list of AncestorTreeField
    String nsName;
    boolean showPref;


    public AncestorTreeBoard() {
	queryMgr = DTSAppManager.getQuery();

	Toolkit kit = Toolkit.getDefaultToolkit();
	nodeImage = getImage(kit, nodeFile);
	leafImage = getImage(kit, leafFile);

	// showASD is static, so every new board sets this on the shared descriptor.
	showASD.setAllSynonymTypes(true);
	this.enableModule(false);
    }


    private void doAncestorSetup() {
	// Skips the server query once any namespace is cached.
	if (spaceNameTable.size() > 0) return;
	
	try {
	    Namespace[] namespaces = queryMgr.getNamespaceQuery()
		.getNamespaces();
	    for (int i=0; i<namespaces.length; i++) {
		spaceNameTable.put(new Integer(namespaces[i].getId()),
				   "[" + namespaces[i].getName() + "]");
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.out.println("GraphicViewer.error loading namespaces");
	}
    }
    

    Image getImage(Toolkit kit, String name) {
	try {
	    Class cls = getClass();
	    // Absolute resource path, so the lookup does not depend on the class used. Returns null
	    // when the image is missing.
	    java.net.URL url = cls.getResource("/com/eltelor/beans/apelres/"
					    + name);
	    if (url == null) return null;
	    return kit.createImage(url);
	} catch (Exception ex) {
	    System.out.println("AncestorTreeBoard.error loading image:"+name);
	    ex.printStackTrace();
	}
	return null;
    }



    public void paint(Graphics g) {
	super.paint(g);

	Graphics2D g2 = (Graphics2D)g;

	// The deferred rebuild has not run yet, so there is nothing to draw and the board stays busy
	if (focusCon != null && rowList == null) return;

	if (focusCon != null) {
	    // Draw links and fields
	    for (int r=0; r<fieldHeight; r++) {
		int width = rowList[r].size();
		for (int i=0; i<width; i++) {
		    AncestorTreeField fld = (AncestorTreeField)rowList[r].get(i);

		    // Draw arrows on first pass
		    int n = fld.children.size();
		    if (n > 0) {
			Point p1 = getPoint(fld);
			for (int j=0; j<n; j++) {
			    Point p2 = getPoint((AncestorTreeField)
						fld.children.get(j));
			    drawRay(g2, p1, p2, strokeColor);
			}
		    }

		    drawField(g2, fld);
		}
	    }
	    
	    // Only on the first paint after a rebuild, the hover field is taken from the last mouse
	    // position.
	    if (!validLayout) {
		// Set mouse pos in hover field
		setHoverField(findField(mx, my));
	    }
	}

	// Ends the busy state that newFocus began.
	validLayout = true;
	setBusy(false);
    }


    protected int getRowHeight() { return rowHt; }


    protected void resetLayout() {
	Point p = new Point(0,0);

	if (focusCon == null || rowList == null) return;

	int width;
	// A single column gets half the board. Otherwise, with myWidth 410 and fieldWidth 4, each
	// field is (410-10)/4 = 100 wide.
	if (fieldWidth == 1) width = myWidth/2;
	else width = (myWidth - inset)/fieldWidth;

	for (int h=0; h<fieldHeight; h++) {
	    int nf = rowList[h].size();
	    for (int i=0; i<nf; i++) {
		AncestorTreeField fld = (AncestorTreeField)rowList[h].get(i);
		// Slot is a fraction of the board width: slot 0.25 on a 400 wide board gives x = 110.
		p.x = (int)(fld.slot * myWidth) + inset;
		// Row h starts at vgap + h*(vgap+rowHt). With rowHt 20, row 2 starts at 40 + 2*60 = 160.
		p.y = vgap + h*(vgap + rowHt);
		fld.setBounds(p, width, rowHt);
	    }
	}
    }


    protected void clearFocus() {
	focusCon = null;
	rowList = null;
	invalidate();
	repaint();
    }


    protected void newFocus(final DTSConcept aCon) {
	// A null concept keeps the current focus
	if (aCon != null) focusCon = aCon;

	validLayout = false;  // force invoke of paint()
	setBusy(true);

	// The rebuild queries the server, so it runs later on the event thread while the board shows
	// busy.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		buildAncestorTree(focusCon);
		AncestorTreeBoard.this.invalidate();
		AncestorTreeBoard.this.repaint();
	    }});
    }


    /** Given a focus concept, traverse the ancestor tree and
	build data structures used to display the board */
    private void buildAncestorTree(DTSConcept aCon) {
	ancestorTable.clear();
	doAncestorSetup();

	int namespaceId = aCon.getNamespaceId();
	// Bit 0x200 of showMask selects preferred terms. Bit 1 appends the namespace name to each key.
	showPref = (showMask & GraphicViewerPanel.SHOW_PREFERRED) > 0;
	if ((showMask & GraphicViewerPanel.SHOW_NAMESPACE) > 0) {
	    nsName = (String)spaceNameTable.get(new Integer(namespaceId));
	} else {
	    nsName = "";
	}

	// Cull the tree of duplicates. Every field without parents is a top of the tree
	// (there may be several); the height is that of the longest path from any of them
	addAncestor(aCon, null);
	fieldHeight = 0;
	for (Iterator it=ancestorTable.values().iterator(); it.hasNext(); ) {
	    AncestorTreeField top = (AncestorTreeField)it.next();
	    if (top.parents.size() == 0) fieldHeight = Math.max(fieldHeight, traceTree(top, 0));
	}
	fieldWidth = 1;

	// Arrange hashtable items into board rows
	rowList = new Vector[fieldHeight];
	for (int i=0; i<fieldHeight; i++) rowList[i] = new Vector();
	for (Iterator it=ancestorTable.keySet().iterator(); it.hasNext(); ) {
	    AncestorTreeField fld = (AncestorTreeField)ancestorTable
		.get((String)it.next());
	    // The row index is the field's distance. fieldWidth ends as the widest row.
	    rowList[fld.distance].add(fld);
	    fieldWidth = Math.max(fieldWidth, rowList[fld.distance].size());
	}

	// Calc relative slot for each field
	for (int h=0; h<fieldHeight; h++) {
	    Vector fieldV = rowList[h];
	    int nf = rowList[h].size();
	    for (int i=0; i<nf; i++) {
		AncestorTreeField fld = (AncestorTreeField)fieldV.get(i);
		// Initial slots centre each row. The permutation step below may reorder them.
		fld.slot = getSlot(i, nf);
	    }
	}

	// For each row, permute slots of fields to find best slot arrangement
	for (int h=0; h<fieldHeight; h++) {
	    Vector fieldV = rowList[h];
	    int nf = fieldV.size();
	    if (nf == 1) continue;

	    // Rows are scored top-down, so a row is measured against parent slots that earlier passes
	    // have already settled.
	    float minSize = 9999;
	    int bestPermute = -1;
	    Permuter pm = new Permuter(nf);
	    int[] seq;
	    while ((seq = pm.nextPermutation()) != null) {
		float size = getLinkLengths(seq, h);
		if (size < minSize) {
		    minSize = size;
		    bestPermute = pm.getPermutationHash();
		}
	    }
	    // Slots change only when a permutation hash above 0 was recorded. Otherwise the centred
	    // order stays.
	    if (bestPermute > 0) {
		seq = pm.getPermutation(bestPermute);
		// Set new slots
		for (int i=0; i<nf; i++) {
		    AncestorTreeField fld = (AncestorTreeField)fieldV.get(seq[i]);
		    fld.slot = getSlot(i, nf);
		}
	    }
	}

	// Correct for arrows passing thru a conceptField. In this case
	// nudge the field in that slot of the row aside
	for (int h=0; h<fieldHeight; h++) {
	    Vector fv = rowList[h];
	    for (int i=0; i<fv.size(); i++) {
		AncestorTreeField fld = (AncestorTreeField)fv.get(i);
		Vector cv = fld.children;
		for (int c=0; c<cv.size(); c++) {
		    AncestorTreeField cfld = (AncestorTreeField)cv.get(c);
		    // An arrow spans more than one row. Its slot at each row in between is found by linear
		    // interpolation. For example, with the parent at slot 0.2 in row 1 and the child at
		    // slot 0.8 in row 4, row 2 gets 0.2 + (0.6/3)*1 = 0.4.
		    if (cfld.distance > h+1) {
			// Find slot of each row that arrow passes thru
			for (int rr=h+1; rr<cfld.distance; rr++) {
			    float rrslot = fld.slot
				+ ((cfld.slot-fld.slot)
				   / (float)(cfld.distance-h))
				* (float)(rr-h);

			    for (int j=0; j<rowList[rr].size(); j++) {
				if (Math.abs(((AncestorTreeField)rowList[rr].get(j)).slot - rrslot) < 0.01) {
				    AncestorTreeField cfld2 = (AncestorTreeField)rowList[rr].get(j);
				    // A field within 0.01 of the arrow is moved 0.02 to the right.
				    cfld2.slot += 0.02;
				}
			    }
			}
		    }
		}
	    }
	}
    }


    /** Add the concept and its ancestors to the table.
	Return the root field reached through this concept, or null
	if the concept was already in the table.
	@param aCon Concept to add parents for
	@param aChild Child of this node, null if root
	*/
    private AncestorTreeField addAncestor(DTSConcept aCon, AncestorTreeField aChild) {
	AncestorTreeField rootFld = null;

	// Remove synonyms from hash.
	String name;
	// With preferred terms on, the concept is fetched again with all synonym types. If that fetch
	// fails, the concept passed in is used.
	if (aCon.getId() > 0 && showPref) {
	    try {
		aCon = queryMgr.getSearchQuery().findConceptById(aCon.getId(), aCon.getNamespaceId(), showASD);
	    } catch (Exception ex) {}
	    Synonym syn = aCon.getFetchedPreferredTerm();
	    if (syn != null) name = syn.getTerm().getName();
	    else name = aCon.getName();
	} else {
	    name = aCon.getName();
	}
	// append namespace name
	String key = name + nsName;

	try {
	    AncestorTreeField fld;
	    // A field already present is reused without recursing again. Its ancestors are already in
	    // the table, and null is returned for the root.
	    if (ancestorTable.containsKey(key)) {
		fld = (AncestorTreeField)ancestorTable.get(key);
	    } else {
		Image img;
		// Only the starting concept gets a leaf or node image by whether it has children. Every
		// ancestor is a node.
		if (aChild == null) {   // If this is a first-level, show avail
		    if (aCon.getId() == GraphicViewerConceptContext.ROOT_ID) {
			img = spaceNameTable.size()>0 ? nodeImage : leafImage;
		    } else if (aCon.getId() == GraphicViewerConceptContext.NAMESPACE_ID) {
			img = queryMgr.getNavQuery().getConceptChildRoots(asd, aCon.getNamespaceId()).length>0
			    ? nodeImage : leafImage;
		    } else {
			NavChildContext navCC;
			if (axisType != null) {
			    navCC = queryMgr.getNavQuery().getNavChildContext(aCon, asd, axisType);
			} else {
			    navCC = queryMgr.getNavQuery().getNavChildContext((OntylogConcept)aCon, asd);
			}
			img = navCC.getChildren().length > 0 ? nodeImage : leafImage;
		    }
		} else {
		    img = nodeImage;
		}

		fld = new AncestorTreeField(aCon, key, img);
		ancestorTable.put(key, fld);

		// A negative id ends the recursion, as a concept without parents does.
		if (aCon.getId() < 0) {
		    // Add root, end recursion
		    rootFld = fld;
		} else {
		    NavParentContext navPC;
		    if (axisType != null) {
			navPC = queryMgr.getNavQuery().getNavParentContext(aCon, asd, axisType);
		    } else {
			navPC = queryMgr.getNavQuery().getNavParentContext((OntylogConcept)aCon, asd);
		    }
		    ConceptParent[] par = navPC.getParents();
		    
		    if (par.length == 0) {
			// At root, end recursion
			rootFld = fld;
		    } else {
			// Recurse for parents
			for (int i=0; i<par.length; i++) {
			    AncestorTreeField rfld = addAncestor(par[i], fld);
			    // With several parents, the last root found is kept.
			    if (rfld != null) rootFld = rfld;  // pass back root
			}
		    }
		}
	    }

	    // Link together parents/children
	    if (aChild != null) {
		aChild.addParent(fld);
		fld.addChild(aChild);
	    }
	} catch (Exception exc) {
	    System.out.println("AncestorTreeBoard.error building ancestors for "+aCon.getName());
	    exc.printStackTrace();
	    // On failure, no root is returned. Any field already added stays in the table.
	    rootFld = null;
	}

	return rootFld;
    }


    /** Return number of rows (height) of tree */
    private int traceTree(AncestorTreeField fld, int distance) {
	int maxHeight = -1;
	// A field's row is the longest path from the root. Shared subtrees are walked once per path.
	fld.distance = Math.max(fld.distance, distance);
	Vector citems = fld.children;
	if (citems.size() == 0) {
	    // At leaf, end recursion
	    maxHeight = fld.distance + 1;
	} else {
	    // Recurse on children
	    for (int i=0; i<citems.size(); i++) {
		AncestorTreeField f2 = (AncestorTreeField)citems.get(i);
		maxHeight = traceTree(f2, fld.distance+1);
	    }
	}

	return maxHeight ;
    }


    private float getSlot(int n, int count) {
	float gap;
	if (fieldWidth == 1) {
	    gap = 0.25f;   // 1 item to a row, indent half
	} else {
	    // With fieldWidth 4 and a 2 field row, gap is 1, so the slots are 1/4 and 2/4.
	    gap = (fieldWidth - count) / 2f;
	}

	return (n + gap) / (float)fieldWidth;
    }


    /** Return the sum of the lengths of the links for this row given
	the order of the fields in order. */
    private float getLinkLengths(int[] order, int row) {
	float total = 0;
	Vector fv = rowList[row];
	int nf = fv.size();
	for (int i=0; i<order.length; i++) {
	    AncestorTreeField fld = (AncestorTreeField)fv.get(order[i]);
	    float slot = getSlot(i, nf);
	    for (int j=0; j<fld.parents.size(); j++) {
		AncestorTreeField pfld = (AncestorTreeField)fld.parents.get(j);
		// The vertical term does not depend on the order, so only the horizontal distance decides
		// the best permutation.
		total += (pfld.slot - slot)*(pfld.slot - slot)
		    + (pfld.distance - row)*(pfld.distance - row);
	    }
	}
	return total;
    }


    private void dumpTree() {
	for (int y=0; y<rowList.length; y++) {
	    System.out.println("Row="+y);
	    int width = rowList[y].size();
	    for (int x=0; x<width; x++) {
		AncestorTreeField f = (AncestorTreeField)rowList[y].get(x);
		System.out.println("  " + f.name + ":" + f.slot);
	    }
	}
	System.out.println();
    }

    
    // Find field that contains (x,y)
    protected GraphicViewerField findField(int x, int y) {
	GraphicViewerField fld;
	// No fields exist before the first build or after clearFocus.
	if (rowList == null) return null;
	for (int r=0; r<rowList.length; r++) {
	    int width = rowList[r].size();
	    for (int i=0; i<width; i++) {
		fld = (AncestorTreeField)rowList[r].get(i);
		if (fld.contains(x,y)) {
		    return fld;
		}
	    }
	}

	return null;
    }


    /** Handle mouse clicks by switching to the Neighborhood panel */
    public void mouseClicked(MouseEvent evt) {
	mx = evt.getX();
	my = evt.getY();
	
	// The constructor disables the module, so clicks only record the position until it is enabled.
	if (moduleEnable) {
	    firePropertyChange(GraphicViewerPanel.PANEL_PROPERTY, GraphicViewerPanel.NEIGHBORHOOD_PANEL_NAME);
	}
    }


    /** Return max height of tree */
    protected int getFullHeight() {
	// This equals the bottom edge of the last row in resetLayout. With 3 rows and rowHt 20, that
	// is 3*(40+20) = 180.
	return fieldHeight * (vgap + getRowHeight());
    }



    class AncestorTreeField extends GraphicViewerField {
	/**
	 * Stays -1 until traceTree reaches the field.
	 */
	int distance = -1;   // height level, 0=root, n=leaf
	float slot = -1;      // relative horizontal position, fraction of board width

	Vector parents = new Vector();   // AncestorTreeField items
	Vector children = new Vector();   // AncestorTreeField items


	public AncestorTreeField(DTSConcept aCon, String aName, Image anImage) {
	    super(aCon, aName, anImage, "");
	}


	/** Link aFld as a child of this node. */
	public void addChild(AncestorTreeField aFld) {
	    int i = 0;
	    while (i < children.size() && children.get(i) != aFld) i++;

	    if (i == children.size()) {
		children.add(aFld);
	    }
	}


	/** Link aFld as a parent of this node. */
	public void addParent(AncestorTreeField aFld) {
	    int i = 0;
	    while (i < parents.size() && parents.get(i) != aFld) i++;

	    if (i == parents.size()) {
		parents.add(aFld);
	    }
	}


	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    buf.append("AncestorTreeField: ");
	    buf.append(name); buf.append(" d=");buf.append(distance);
	    buf.append("\n Parents");
	    for (int i=0; i<parents.size(); i++) {
		buf.append("\n     ");
		buf.append(((AncestorTreeField)parents.get(i)).name);
	    }
	    buf.append("\n Children");
	    for (int i=0; i<children.size(); i++) {
		buf.append("\n     ");
		buf.append(((AncestorTreeField)children.get(i)).name);
	    }
	    return buf.toString();
	}
    }


}
