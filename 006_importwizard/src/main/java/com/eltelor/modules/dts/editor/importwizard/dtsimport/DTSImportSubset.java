package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dtsserver.types.SEConcept;
import com.eltelor.dtsserver.types.SEConceptExcludeFilter;
import com.eltelor.dtsserver.types.SEConceptFilter;
import com.eltelor.dtsserver.types.SEConceptFilterModifier;
import com.eltelor.dtsserver.types.SEExcludeFilter;
import com.eltelor.dtsserver.types.SENamespaceFilter;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Builds a DTS Subset expression from imported content and
 * builds the Subset. Note that each assigned term is made a
 * part of the Subset
 */

public class DTSImportSubset {

    /**
     * Identification type: include the concept
     */
    private static final int ONLY_IDX = 0;

    /**
     * Identification type: include the concept and all its descendants
     */
    private static final int ALL_IDX = 1;

    /**
     * Identification type: include only the children of the concept
     */
    private static final int CHILDREN_IDX = 2;

    /**
     * Identification type: include only the descendants of the concept
     */
    private static final int DESCENDANTS_IDX = 3;

    /**
     * Identification type: exclude the concept
     */
    private static final int EXCLUDE_IDX = 4;

    /**
     * Identification type: exclude the concept and all its descendants
     */
    private static final int EXCLUDE_ALL_IDX = 5;

    /**
     * Identification type: exclude only the children of the concept
     */
    private static final int EXCLUDE_CHILDREN_IDX = 6;

    /**
     * Identification type: exclude only the descendants of the concept
     */
    private static final int EXCLUDE_DESCENDANTS_IDX = 7;

    /**
     * Turns on/off module's debugging
     */
    private static final boolean debug = false;

    /**
     * Adds the given content to the Subset.
     * Each assigned term is made part of the Subset.
     *
     * @param importer DTS Importer
     * @param subset DTS Subset to add content to
     * @param contentMap Concepts keyed by namespace id times ten plus identification type
     * @return Number of concepts added
     * @throws Exception For any errors accessing the DTS API
     */
    static int buildSubset(DTSImport importer, Subset subset, TreeMap<Integer, ArrayList<DTSConcept>> contentMap) throws Exception {
        int cnt=0;

        int nsId=-1;
        int mod;
        String nsName=null;
        importer.log("Building subset expression", 2);
        // Create expression object
        TSubsetExpression expr = new TSubsetExpression();
        // Expression objects
        SENamespaceFilter spaceFilter=null;
        SEExcludeFilter excludeFilter=null;
        // make a namespace filter for each namespace
        Iterator<Integer> iter = contentMap.keySet().iterator();
        Integer key;
        DTSConcept con;
        // The TreeMap gives keys in ascending order, so all types of one namespace arrive
        // together. A new namespace filter is therefore started only when the decoded id changes.
        while (iter.hasNext()) {
            key=iter.next();
            int id = key.intValue();
            // last digit indicates the identification type (see field definitions)
            mod = id%10;
            // A key packs the namespace id and the identification type together, for example 423
            // gives namespace 42 and type 3 (descendants only).
            id = id/10;
            // create new namespace filter
            if (id != nsId) {
                nsName = importer.getSpaceName(id);
                spaceFilter = buildNamespaceFilter(id, nsName);
                // Each namespace gets its own exclude filter. Resetting it here keeps the previous
                // namespace's excludes from receiving this namespace's concepts.
                excludeFilter=null;
                expr.getNamespaceFilters().add(spaceFilter);
                nsId = id;
            }
            Iterator<DTSConcept> conIter = ( contentMap.get(key)).iterator();
            while (conIter.hasNext()) {
                con = conIter.next();
                // A type of 8 or 9 matches no case, so nothing is added to the expression, yet the
                // concept is still counted below.
                switch (mod) {
                    case ONLY_IDX: // include term
                        spaceFilter.getConcepts().add(buildConcept(con, nsName));
                        break;
                    case ALL_IDX:
                    case CHILDREN_IDX:
                    case DESCENDANTS_IDX:
                        spaceFilter.getConceptFilters().add(buildConceptFilter(con, buildModifier(mod), nsName));
                        break;
                    case EXCLUDE_IDX: // exclude term
                        // The exclude filter is created lazily, on the first exclusion in a
                        // namespace, so namespaces without exclusions carry none.
                        if (excludeFilter == null) {
                            excludeFilter = buildExcludeFilter(nsId, nsName);
                            spaceFilter.setExcludeFilter(excludeFilter);
                        }
                        excludeFilter.getConcepts().add(buildConcept(con, nsName));
                        break;
                    case EXCLUDE_ALL_IDX:
                    case EXCLUDE_CHILDREN_IDX:
                    case EXCLUDE_DESCENDANTS_IDX:
                        if (excludeFilter == null) {
                            excludeFilter = buildExcludeFilter(nsId, nsName);
                            spaceFilter.setExcludeFilter(excludeFilter);
                        }
                        excludeFilter.getConceptFilters().add(buildExcludeConceptFilter(con, buildModifier(mod), nsName));
                        break;
                }
                // Counts concepts processed, not distinct expression entries, so a concept listed
                // under several keys is counted each time.
                cnt++;
            }            
        }
        importer.log(cnt+" expression entries processed", 2);
        importer.log("Setting expression on Subset'"+subset.getName()+"'", 2);
        // set expression on subset
        importer.log("Setting expression on Subset'"+subset.getName()+"'", 1);
            // The expression must be set before the subset is built, since the build evaluates
            // that expression.
            ImportWizardUtils.setSubsetExpression(subset, expr);
        
        // build subset
        importer.log("Building Subset '"+subset.getName()+"'", 2);
        importer.log("Building Subset '"+subset.getName()+"'", 1);
            ImportWizardUtils.buildSubset(subset);
        // send subset event so listeners will update
        DTSAppManager.getQuery().getSubsetQuery().fireSubsetEvent(new SubsetEvent(importer, 2, subset.getId()));
        return cnt;
    }

    /**
     * Makes a namespace filter for the given namespace
     * @param nsid Namespace id
     * @param nsname Namespace name
     * @return SDK NamespaceFilter object
     * @throws Exception For any errors getting the version date
     */
    private static SENamespaceFilter buildNamespaceFilter(int nsid, String nsname) throws Exception {
        SENamespaceFilter spaceFilter = new SENamespaceFilter();
        spaceFilter.setNamespaceId(nsid);
        spaceFilter.setNamespaceName(nsname);
        // snapshot at the release date of the first listed version
        ContentVersion[] versions = DTSAppManager.getQuery().getNamespaceQuery().getVersions(nsid);
        Calendar calendar = new GregorianCalendar();

        // Takes the release date of the first element the query returns; a working version has
        // none, so its snapshot is taken now. An empty version array throws here and aborts the
        // whole subset build.
        Date released = versions[0].getReleaseDate();
        calendar.setTime(released == null ? new Date() : released);
        spaceFilter.setSnapshotDate(calendar);
        return spaceFilter;
    }

    /**
     * Builds a filter modifer from the specified identifier type
     * @param mod Identifier type
     * @return the filter modifier
     */
    private static SEConceptFilterModifier buildModifier(int mod) {
        SEConceptFilterModifier modifier = null;
        switch (mod) {
            case ALL_IDX:
            case EXCLUDE_ALL_IDX:
                modifier =SEConceptFilterModifier.ALL;
                break;
            case CHILDREN_IDX:
            case EXCLUDE_CHILDREN_IDX:
                modifier = SEConceptFilterModifier.ONLY_CHILD_OF;
                break;
            case DESCENDANTS_IDX:
            case EXCLUDE_DESCENDANTS_IDX:
                modifier = SEConceptFilterModifier.ONLY_DESCENDANTS_OF;
                break;
        }
        return modifier;
    }

    /**
     * Carries only namespace identity. Concepts and concept filters are added by the caller as
     * exclusions are met.
     */
    private static SEExcludeFilter buildExcludeFilter(int nsid, String nsname) {
        SEExcludeFilter filter = new SEExcludeFilter();
        filter.setNamespaceId(nsid);
        filter.setNamespaceName(nsname);
        return filter;
    }

    private static SEConcept buildConcept(DTSConcept con, String nsname) {
        SEConcept concept = new SEConcept();
        concept.setId(con.getId());
        concept.setName(con.getName());
        // The namespace id comes from the concept itself, not from the map key, while the name is
        // whatever the caller passes.
        concept.setNamespaceId(con.getNamespaceId());
        concept.setNamespaceName(nsname);
        return concept;
    }

    private static SEConceptFilter buildConceptFilter(DTSConcept con, SEConceptFilterModifier modifier, String nsname) {
        SEConceptFilter filter = new SEConceptFilter();
        // The concept is stored inside the filter and also supplies the filter's namespace id, so
        // both always agree.
        filter.setConcept(buildConcept(con, nsname));
        filter.setNamespaceId(con.getNamespaceId());
        filter.setNamespaceName(nsname);
        filter.setModifier(modifier);
        return filter;
    }

    private static SEConceptExcludeFilter buildExcludeConceptFilter(DTSConcept con, SEConceptFilterModifier modifier, String nsname) {
        SEConceptExcludeFilter filter = new SEConceptExcludeFilter();
        filter.setConcept(buildConcept(con, nsname));
        filter.setNamespaceId(con.getNamespaceId());
        filter.setNamespaceName(nsname);
        filter.setModifier(modifier);
        return filter;
    }

}
