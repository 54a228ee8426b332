package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 *  Internal Table Viewer class; the unsorted table data.
 *     Column 0 ("CONCEPT") holds each row's DTSConcept, the other columns the text of
 *     the attribute named by the column identifier (a TableViewerAttribute).
 *     Cells of local property, role and association columns are edited in place (a concept
 *     dropped on a cell names the role's or association's target) and written to the server.
 */
class TableViewerModel extends DefaultTableModel {
	DTSEditorModuleMgr moduleMgr;

	TableViewerModel(DTSEditorModuleMgr mgr) {
		super();
		moduleMgr = mgr;
	}

	TableViewerAttribute getColumnIdentifier(int col) {
		// Every column identifier, the concept column included, must be a TableViewerAttribute, or
		// this cast throws.
		return (TableViewerAttribute) columnIdentifiers.get(col);
	}

	public String getColumnName(int col) {
		return String.valueOf(columnIdentifiers.get(col));
	}

	public Class<?> getColumnClass(int col) {
		// Column 0 holds DTSConcept objects; the others hold text.
		return (col == 0) ? Object.class : String.class;
	}

	public boolean isCellEditable(int row, int col) {
		TableViewerAttribute attr = getColumnIdentifier(col);
		// Only columns whose type comes from a local namespace are editable. Concept attribute
		// columns never set local, so they stay read-only.
		return attr.isLocal();
	}

	/**
	 *  Writes an edited or dropped value to the row's concept on the server: the first
	 *  property, defining role or association of the column's type gets the new value or target
	 *  and keeps its qualifiers (a role its group and modifier; one is added when there is none),
	 *  the others are deleted; an empty value deletes them all. A role or association value names
	 *  its concept, "name[namespace]".
	 *  The row then shows the concept as the server holds it. An unchanged value (an edit
	 *  left as it was) writes nothing.
	 */
	public void setValueAt(Object value, int row, int col) {
		TableViewerAttribute attr = getColumnIdentifier(col);
		DTSObject type = attr.getType();
		String s = (value == null) ? "" : value.toString();
		// A null value counts as empty; an unchanged value writes nothing.
		if ( s.equals(getValueAt(row, col)) ) return;
		// With an empty value, done starts true, so every entry of the type is deleted and none
		// added. Otherwise the first entry is updated, later ones deleted, and a new one added
		// only if none existed.
		boolean done = s.equals("");
		DTSQuery query = DTSAppManager.getQuery();
		DTSConcept con = (DTSConcept) getValueAt(row, 0);
		try {
			// Refetched with all attributes, so edits act on what the server holds rather than on
			// the row's copy.
			con = query.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(),
				ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
			if ( attr.getKind() == TableViewerAttribute.PROPERTY ) {
				DTSProperty prop = new DTSProperty((DTSPropertyType) type, s, true);
				DTSProperty[] props = con.getFetchedProperties();
				for ( int i = 0; i < props.length; i++ ) {
					if ( !type.equals(props[i].getPropertyType()) ) continue;
					if ( done ) {
						query.getThesaurusQuery().deleteProperty(con, props[i]);
						continue;
					}
					// The new property keeps the old one's qualifiers.
					for ( DTSQualifier q : props[i].getFetchedQualifiers() ) prop.addQualifier(q);
					query.getThesaurusQuery().updateProperty(con, props[i], prop);
					done = true;
				}
				if ( !done ) query.getThesaurusQuery().addProperty(con, prop);
			} else if ( attr.getKind() == TableViewerAttribute.ROLE ) {
				OntylogConcept target = (OntylogConcept) QualifiedObject.getObjectForName(s, 1);
				// An empty value may have no target; only deletes follow then.
				if ( !done && target == null ) throw new Exception("Concept '" + s + "' not found.");
				DTSRole[] roles = ((OntylogConcept) con).getFetchedDefiningRoles();
				for ( int i = 0; i < roles.length; i++ ) {
					if ( !type.equals(roles[i].getRoleType()) ) continue;
					if ( done ) {
						query.getOntylogExtConceptQuery().deleteDefiningRole((OntylogConcept) con, roles[i]);
						continue;
					}
					query.getOntylogExtConceptQuery().updateDefiningRole((OntylogConcept) con, roles[i],
						new DTSRole((DTSRoleType) type, target, roles[i].getRoleModifier(), roles[i].getGroupNum()));
					done = true;
				}
				// A new role gets RoleModifier.SOME and group 0.
				if ( !done ) query.getOntylogExtConceptQuery().addDefiningRole((OntylogConcept) con,
					new DTSRole((DTSRoleType) type, target, RoleModifier.SOME, 0));
			} else {
				DTSConcept target = (DTSConcept) QualifiedObject.getObjectForName(s, 1);
				if ( !done && target == null ) throw new Exception("Concept '" + s + "' not found.");
				boolean inv = (attr.getKind() == TableViewerAttribute.INVERSE_ASSOCIATION);
				// For the inverse, the named concept is the source and the row's concept the
				// target.
				ConceptAssociation assn = inv ? new ConceptAssociation(target, (AssociationType) type, con)
											  : new ConceptAssociation(con, (AssociationType) type, target);
				ConceptAssociation[] assns = inv ? con.getFetchedInverseConceptAssociations()
												 : con.getFetchedConceptAssociations();
				for ( int i = 0; i < assns.length; i++ ) {
					if ( !type.equals(assns[i].getAssociationType()) ) continue;
					if ( done ) {
						query.getAssociationQuery().deleteConceptAssociation(assns[i]);
						continue;
					}
					for ( DTSQualifier q : assns[i].getFetchedQualifiers() ) assn.addQualifier(q);
					query.getAssociationQuery().updateConceptAssociation(assns[i], assn);
					done = true;
				}
				if ( !done ) query.getAssociationQuery().addConceptAssociation(assn);
			}
			// Reread so the row shows the stored state, not the typed text.
			updateRow(row, query.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(),
				ConceptAttributeSetDescriptor.ALL_ATTRIBUTES));
		} catch (Exception e) {
			// The row keeps its old values. Changes written before the failure are not undone
			// here.
			moduleMgr.showErrorMessage("Unable to change " + attr + ": " + e.getMessage());
		}
	}

	/**
	 *  Builds the row of a concept: the concept, then the value of every attribute column.
	 */
	Vector<Object> buildRow(DTSConcept con) {
		Vector<Object> row = new Vector<Object>();
		row.add(con);
		// Column 0 is the concept itself, so values start at column 1.
		for ( int col = 1; col < getColumnCount(); col++ ) {
			row.add(getColumnIdentifier(col).getValue(con));
		}
		return row;
	}

	void addRow(DTSConcept con) {
		addRow(buildRow(con));
	}

	/**
	 *  Replaces the concept of a row and recomputes its values.
	 */
	@SuppressWarnings("unchecked")
	void updateRow(int row, DTSConcept con) {
		Vector<Object> data = buildRow(con);
		// Updates the existing row vector in place and fires an update for that row only.
		Vector<Object> old = (Vector<Object>) dataVector.get(row);
		for ( int col = 0; col < data.size(); col++ ) {
			old.set(col, data.get(col));
		}
		fireTableRowsUpdated(row, row);
	}
}
