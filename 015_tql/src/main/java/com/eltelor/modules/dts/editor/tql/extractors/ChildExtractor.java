/*
 * Returns the direct children of a concept along a named axis, resolved per namespace.
 * resetExtractor looks the axis up and delegates to a built-in Ontylog child extractor when none
 * is found, or otherwise to a role or association extractor in the axis's own direction. The
 * chosen extractor is cached per namespace and reused while consecutive concepts share a
 * namespace.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.util.HashMap;

public class ChildExtractor extends ValueAdapter {
        private String axisName;
        private ValueExtractor extractor;
        /**
         * A null value records a namespace where resolution threw.
         */
        private HashMap<Integer,ValueExtractor> extractorCache;

		public ChildExtractor( String name ) {
            axisName = name;
            extractor = null;
            extractorCache = new HashMap<Integer,ValueExtractor>();
        }
	
		public DTSConcept[] extractConcepts(
            ConceptContext cctx
		) {
			// While iterating over the Child attribute, only the current child is returned.
			if (
                cctx.isIteratingAttribute( null, "Child" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
            int nsid = cctx.getConcept().getNamespaceId();
            // Only a change of namespace triggers a cache read or a resolution; attrNSId is
            // updated afterwards.
            if( nsid != attrNSId ) {
                if( !extractorCache.containsKey(nsid) ) {
                    extractor = resetExtractor(nsid);
                } else {
                   extractor = extractorCache.get(nsid);
                }
                attrNSId = nsid;
            }
            if(extractor==null)
                return new DTSConcept[0];
			return extractor.extractConcepts(cctx);
		}
        public Object[] extractObjects(
			ConceptContext cctx
		) {
			if (
                cctx.isIteratingAttribute( null, "Child" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
			return extractConcepts(cctx);

        }
        /**
         * No attribute descriptor is built here, unlike in the ancestor and descendant walks; one
         * call on the delegate gives a single level.
         */
        private ValueExtractor resetExtractor( int id ) {
            try {
                QualifiedObject axisObj = TQL.getAxisObject(axisName,id);
                if (axisObj==null) {
                    extractor = new OntylogChildExtractor();
                } else if (axisObj.getObject() instanceof DTSRoleType) {
                    // The axis's inverse flag is passed unchanged, so children come from the
                    // axis's own direction.
                    extractor = new RoleExtractor(
                        (DTSRoleType)axisObj.getObject(), axisObj.isInverse(), false
                    );
                } else {
                    extractor = new AssociationExtractor(
                        (AssociationType)axisObj.getObject(), axisObj.isInverse()
                    );
                }
            } catch( Exception e ) {
                // A failure caches null, so this namespace returns no children from then on.
                extractor = null;
            }
            extractorCache.put(id,extractor);
            return extractor;
        }
}
