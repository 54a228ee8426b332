package com.eltelor.modules.dts.editor.psearch;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *  The controller class for the pSearch panel. This class handles events
 * and moves data between the data model, query component, and result
 * panel.
 *
 * @see PSearchPanel
 * @see PResultPanel
 */
public class PSearchController
    implements DocumentListener, ActionListener
{
    /** Search concept names flag and default value. */
    static final int CONCEPT_SEARCH  = 1;

    /** Search concept synonyms flag value. */
    static final int CONCEPT_SYNONYM_SEARCH  = 2;

    /** Search terms flag value. */
    static final int TERM_SEARCH = 4;

    /** Object search mask. */
    private static final int OBJ_MASK  = 0x07;


    /** Starts-with search flag/default value. */
    static final int STARTS_WITH_SEARCH  = 8;

    /** Contains search flag value. */
    static final int CONTAINS_SEARCH  = 16;

    /** Ends-with search flag value. */
    static final int ENDS_WITH_SEARCH  = 24;

    /** Search type mask. */
    private static final int TYPE_MASK  = 0x38;


    /**
     *  Flag to print debug statements to console.
     */
    private static final boolean debug  = false;

    /**
     *  The namespace id of the DTS namespace against which this search is run.
     * A negative value searches all namespaces.
     */
    private int spaceId ;

    /**
     *  The subset id of the DTS subset against which this search is run.
     * A negative value means no subset is used.
     */
    private int subsetId ;

    /**
     *  The search object type and type flags. The default value for this is 
     * <code>CONCEPT_SEARCH | STARTS_WITH_SEARCH</code>.
     */
    private int type ;

    /**
     *  The minimum number of characters required before a search is executed.
     */
    private int startCnt ;

    /**
     *  The time in milliseconds delay between a key stroke and the execution of a 
     * search.
     */
    private int delay ;

    /**
     *  The index of the first row in the result list.
     */
    private int startIdx ;

    /**
     *  The page number of a paged result.
     */
    private int pageNo ;

    /**
     *  The page size of a paged result.
     */
    private int pageSize ;

    /**
     *  Include only concepts or terms with this status value in the result list.
     */
    private ItemStatus status ;

    /**
     *  The date-time stamp identifying the snap shot version of concepts, terms 
     * and their attributes from which to do the search. If null, default current, most recent
     * information is used.
     */
    private Date snapshotDate ;

    /**
     *  The Swing parent container used by this component.
     */
    private JComponent parent ;

    /**
     *  The JTextField that handles the pattern field of the query component.
     */
    private JTextField field ;

    /**
     *  The result display component of this panel.
     */
    private PResultPanel rescomp ;

    /**
     *  The ConceptAttributeSetDescriptor specifying which concept attributes 
     * are returned in the query result. A concept name attribute only.
     */
    private ConceptAttributeSetDescriptor namecasd ;

    /**
     *  The ConceptAttributeSetDescriptor specifying which concept attributes 
     * are returned in the query result. Concept name and synonym attributes.
     */
    private ConceptAttributeSetDescriptor synscasd ;

    /**
     *  The Timer used to slight delay search execution from key strokes.
     */
    private Timer timer ;


    /**
     *  Create a new search controller for the specified swing components. The
     * parent is the swing container for this component. The field is the text
     * field for the name pattern entry of the query component. The results
     * are the display panel for the results.
     *
     * @param parent the swing container for the search panel.
     * @param field the JTextField that accepts pattern values.
     * @param results the PResultPanel that displays the results.
     */
    PSearchController(JComponent parent, JTextField field, PResultPanel results)
    {
        this.field = field;
        this.parent = parent;
        // Every edit to the pattern field reaches processKeyPress(false), so typing only restarts
        // the debounce timer and never searches directly.
        field.getDocument().addDocumentListener(this);
        rescomp = results;
        // Page navigation reruns the search with pageNo plus or minus one; pageNo only changes
        // inside getObjectsMatching, so a page request always refetches.
        rescomp.addActionListener(new ActionListener()
            {
                @Override
				public void actionPerformed(ActionEvent ae)
                {
                    // Event id 2 requests the next page, 1 the previous page.
                    if (ae.getID() == PResultPanel.NEXT_ID)
                        doSearch(pageNo+1);
                    else if (ae.getID() == PResultPanel.PREVIOUS_ID)
                        doSearch(pageNo-1);
                }
            });
        spaceId = -1;
        subsetId = -1;
        // The low three bits hold the object kind and bits 3 to 5 the match kind; the default 1 |
        // 8 gives 9.
        type = CONCEPT_SEARCH | STARTS_WITH_SEARCH;
        namecasd = new ConceptAttributeSetDescriptor("name");
        synscasd = new ConceptAttributeSetDescriptor("syns");
        synscasd.setAllSynonymTypes(true);
        // delay is still zero here, so the real delay is applied through setInitialDelay on each
        // key press rather than at construction.
        timer = new Timer(delay,this);
        // A single shot means one search per pause in typing rather than one per timer period.
        timer.setRepeats(false);
    }

    /**
     *  Set the namespace identifier for this query agent.
     *
     * @param  id  the namespace id.
     */
    void setNamespaceId(int id)
    {
        spaceId = id;
    }

    /**
     *  Set the subset identifier for this query agent.
     *
     * @param  id  the subset identifier id.
     */
    void setSubsetId(int id)
    {
        subsetId = id;
    }

    /**
     *  Set the type of object to search. value must be one of the following:
     * CONCEPT_SEARCH, TERM_SEARCH, CONCEPT_SYNONYM_SEARCH.
     *
     * @param  id  the object type.
     */
    void setSearchObject(int id)
    {
        // The match-kind bits are kept and the object kind replaced; adding works like OR because
        // the two masks share no bits, e.g. (9 & 0x38) + 4 = 12.
        if (id == CONCEPT_SEARCH  || id == CONCEPT_SYNONYM_SEARCH ||
            id == TERM_SEARCH)
            type = (type & TYPE_MASK) + id;
    }

    /**
     *  Set the type of search. Value must be one of the following:
     * STARTS_WITH_SEARCH, CONTAINS_SEARCH, ENDS_WITH_SEARCH.
     *
     * @param  id  the search type.
     */
    void setSearchType(int id)
    {
        // ENDS_WITH_SEARCH is 24, which is 8 | 16, so it must be tested by equality on the masked
        // value, never by testing single bits.
        if (id == STARTS_WITH_SEARCH  || id == CONTAINS_SEARCH   ||
            id == ENDS_WITH_SEARCH)
            type = (type & OBJ_MASK) + id;
    }

    /**
     *  Set the minimum number of characters required before a search is executed. 
     * The search will not be executed until at least this number of characters have been entered
     * into the pattern text field of the query component.
     *
     * @param  cnt the minimum number of query characters.
     */
    void setStartCount(int cnt)
    {
        startCnt = cnt;
    }


    /**
     *  Set the time in milliseconds delay between a key stroke and the execution of a 
     * search. This allows for some consolidation of text entry before searching.
     *
     * @param  val the delay value.
     */
    void setKeyDelay(int val)
    {
        delay = val;
    }

    void setPageSize(int size)
    {
        pageSize = size;
    }

    /**
     *  Set the status value. Concepts and terms with this status will be included 
     * in the query result list.
     *
     * @param  val the status value.
     */
    void setStatus(ItemStatus val)
    {
        status = val;
    }

    /**
     *  Set the date-time stamp of the snap shot version of the DTS database that 
     * should be queried.
     *
     * @param date the snap shot date-time stamp.
     */
    void setSnapshotDate(Date date)
    {
        snapshotDate = date;
    }

    /**
     *  Trigger a complete refresh of the current query parameters. All new fetches
     * are done.
     */
    void refresh()
    {
        // Deferred to the event thread so that a refresh can be requested from any thread without
        // touching Swing state directly.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {processKeyPress(true);}});
    }


    // document listener interface methods.
    @Override
	public void changedUpdate(DocumentEvent de)
    {
        processKeyPress(false);
    }

    @Override
	public void insertUpdate(DocumentEvent de)
    {
        processKeyPress(false);
    }

    @Override
	public void removeUpdate(DocumentEvent de)
    {
        processKeyPress(false);
    }


    /**
     * Flag indicating last query was successfully completed.
     */
    private boolean loaded  = false;

    /**
     * The pattern value used for the last fetch.
     */
    private String fetchValue  = "";

    /**
     * Flag indicating last query result return the max objects allowed.
     */
    private boolean fetchWasMax = false;

    /**
     * The pattern value used for the last query result list. This value is not
     * necessarily the same as the pattern value used for the actual fetch.
     * This value changes as the query text is changed to reflect the current
     * results showing.
     */
    private String resultValue  = "";

    /**
     * The pattern entry from the last keystroke.
     */
    private String lastValue = "";

    /**
     * The query result objects from the last fetch.
     */
    private DTSObject objs[];

    /**
     * The result data list for the last query result list.
     */
    private ArrayList<PSearchConcept> list;


    /**
     *  This method is the common entry point for all textfield events. 
     * The last value in the text field is remembered and a timer is started. When the 
     * timer expires the value is processed as the pattern for the search query.
     *
     * @param  reload  the value of the reload flag.
     * @see #doSearch(int)
     */
    private void processKeyPress(boolean reload)
    {
        if (reload)
        {
            // Clearing loaded forces doSearch down the fetch branch, so the next search ignores
            // cached objects.
            loaded = false;
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
					public void run()
                    {
                        doSearch(1);
                    }
                });
        }
        else
        {
            timer.setInitialDelay(delay);
        }
        // Restarting the timer also fires actionPerformed once it expires, so a reload can search
        // twice: once through invokeLater and once through the timer.
        timer.restart();
    }

    /**
     *  The actionPerformed method in class ActionListener.
     *
     * @param  ae  the ActionEvent to process.
     * @see #doSearch(int)
     */
    @Override
	public void actionPerformed(ActionEvent ae)
    {
        doSearch(1);
    }


    /**
     *  Do the search with the pattern entered into the interface text field.
     * The alogorithm used for optimal searching follows:
     *
     * <li>if this is the first search
     * <li>      execute query
     * <li>else if this search != last search
     * <li>      if this search does not match results of last query
     * <li>          execute query
     * <li>      else
     * <li>          filter results
     * <li>else
     * <li>      execute query
     * @param pno   the page number to fetch.
     */
    private void doSearch(int pno)
    {
        // The wait cursor is reset at the end, but a runtime exception from the result panel would
        // leave it showing.
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        lastValue = field.getText();
        // An empty pattern or one shorter than startCnt clears the list and marks the cache stale
        // instead of querying.
        if (!lastValue.equals("") && lastValue.length() >= startCnt)
        {
            // The cached objects can only be filtered when they cover the whole match set: the
            // last fetch succeeded, was not cut at pageSize, was page 1, and the new text still
            // matches the fetched pattern, as when a starts-with search narrows from "ab" to
            // "abc".
            if (!loaded  || fetchWasMax || pageNo > 1 ||
                !matches(lastValue, fetchValue ))
            {
                getObjectsMatching(lastValue,pno);
            }
            else if (!matches(lastValue, resultValue ))
                buildResults(lastValue);
            else
                refineResults(lastValue);
        }
        else
        {
            loaded = false;
            rescomp.clearList();
        }
        parent.setCursor(Cursor.getDefaultCursor());
    }


    /**
     * Default concept query substitution options.
     */
    private final DTSSearchOptions copts = new DTSSearchOptions(0, 0, null);

    /**
     * Default term query substitution options.
     */
    private final TermSearchOptions topts = new TermSearchOptions(0, 0, TermAttributeSetDescriptor.NO_ATTRIBUTES);

    /**
     *  Executes a search query on DTS using the pattern specified. the returned 
     * list of objects are stored for subsequent searches. This method only sets
     * the objects, the buildResults() method actually formats results.
     *
     * @param pattern   the string to match.
     * @param page the specific page number to fetch.
     * @see #buildResults(String)
     */
    private void getObjectsMatching(String pattern, int page)
    {
        String patx = "";
        try
        {
            if (pattern.equals(""))
            {
                objs = new DTSObject[0];
            }
            else
            {
                // Build, save and use this pattern to allow substitution for 'contains'.
                switch (type & TYPE_MASK)
                {
                    case STARTS_WITH_SEARCH:
                        patx = pattern + "*";
                        break;
                    case CONTAINS_SEARCH:
                        patx = "*" + pattern + "*";
                        break;
                    case ENDS_WITH_SEARCH:
                        patx = "*" + pattern;
                        break;
                    default:
                        patx = pattern + "*";
                        break;
                }
                // With no fixed namespace, results carry namespace names in their display text, so
                // the namespace list is loaded before the query.
                if (spaceId < 0) buildNamespaces();
                pageNo = page;
                if ((type & OBJ_MASK) == TERM_SEARCH)
                {
                    // Term search only uses a default set of attributes.
                    topts.setNamespaceId(spaceId);
                    topts.setStatus(status);
                    topts.setLimit(pageSize);
                    topts.setSnapshotDate(snapshotDate);
                    // Pages start at 1; page 3 with a page size of 50 starts at row 100.
                    topts.setFirstResult((pageNo-1)*pageSize);
                    objs = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching(patx, topts);
                }
                else
                {
                    // Concept search will use attributes specified for this controller.
                    boolean doSyns  = (type & OBJ_MASK) == CONCEPT_SYNONYM_SEARCH;
                    // Subset search takes priority: with a subset set, the content id is the
                    // subset, otherwise the namespace id, which may be negative for all
                    // namespaces.
                    copts.setSubsetSearch(subsetId >= 0);
                    if (subsetId >= 0)
                    {
                        copts.setSubsetSearch(true);
                        copts.setContentId(subsetId);
                    }
                    else
                    {
                        copts.setSubsetSearch(false);
                        copts.setContentId(spaceId);
                    }
                    copts.setStatus(status);
                    copts.setLimit(pageSize);
                    copts.setSnapshotDate(snapshotDate);
                    copts.setFirstResult((pageNo-1)*pageSize);
                    // Synonym attributes are requested only for synonym search, since buildResults
                    // reads fetched synonyms only in that mode.
                    copts.setAttributeSetDescriptor((doSyns)?synscasd:namecasd);
                    objs = DTSAppManager.getQuery().getSearchQuery().findConceptsWithNameMatching(patx, copts,doSyns);
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("PSearch.error finding Concept/Term matching '" + patx + "'");
            ex.printStackTrace();
            // After a failed query the result is shown as an empty list, and loaded is still set,
            // so the next narrower pattern filters that empty list without retrying.
            objs = new DTSObject[0];
        }
        loaded  = true;
        fetchValue  = pattern;
        // A full page means more rows may exist on the server, so later narrowing must refetch
        // rather than filter.
        fetchWasMax  = objs.length == pageSize;
        buildResults(pattern);
    }

    /**
     *  Uses the list of retrieved objects; builds the result concept list.
     *
     * @param pat the pattern to match.
     * @see #getObjectsMatching(String,int)
     */
    private void buildResults(String pat)
    {
        ArrayList<PSearchConcept> lst = new ArrayList<PSearchConcept>();
        ArrayList<String> names = new ArrayList<String>();
        boolean doSyns  = (type & OBJ_MASK) == CONCEPT_SYNONYM_SEARCH;
        // matches lowercases only the text, so the pattern is lowercased here once for the
        // case-insensitive comparison.
        pat  = pat.toLowerCase();
        for (DTSObject obj : objs)
        {
            names.clear();
            // An object is listed once, carrying every matching name including synonyms, and is
            // skipped when none match.
            if (matches(obj.getName(), pat))
                names.add(obj.getName());
            if (doSyns)
            {
                // The cast assumes concept objects, which synonym mode always fetches.
                for(Synonym syn : ((DTSConcept)obj).getFetchedSynonyms())
                    if (matches(syn.getTerm().getName(),pat))
                        names.add(syn.getTerm().getName());
            }
            if (names.size()>0)
                lst.add(new PSearchConcept (obj,getDisplayName(obj),names));
        }
        list = lst;
        resultValue  = pat;
        // The last flag passed to showList is true when no status filter is applied.
        rescomp.showList(list,pageNo,fetchWasMax,status==null);
    }


    /**
     *  Updates the list of result concepts; removing values that no longer meet
     * query pattern.
     *
     * @param val the pattern to match.
     */
    private void refineResults(String val)
    {
        val = val.toLowerCase();
        // Walking backwards keeps the remaining indexes valid while removing.
        for (int i = list.size()-1; i >= 0; i--)
            if (!matches(list.get(i), val))
                list.remove(i);
        resultValue = val;
        rescomp.showList(list,pageNo,fetchWasMax,status==null);
    }

    private String getDisplayName(DTSObject obj)
    {
        String s  = obj.getName();
        // Namespace names are added only when all namespaces are searched, e.g. "Aspirin[Drugs]".
        if (spaceId < 0)
            s += "[" +getNamespaceName(obj.getNamespaceId())+"]";
        return s;
    }

    /**
     * Determines if the specified PSearchConcept has any matches to the
     * pattern. Only one match is required to show the concept in the result
     * list.
     *
     * @param pcon the query result concept and names (includes synonyms).
     * @param pat the pattern to match.
     */
    private boolean matches(PSearchConcept pcon,String pat)
    {
        for(String name : pcon.getNames())
            if (matches(name,pat))
                return true;
        return false;
    }

    /**
     * Executes the specific matching operation. The matching is case insensitive
     * and is determined by the search type specified in the query paramaters.
     *
     * @param text the text to match.
     * @param pat the pattern to match.
     * @see #CONTAINS_SEARCH
     * @see #STARTS_WITH_SEARCH
     * @see #ENDS_WITH_SEARCH
     */
    private boolean matches(String text, String pat)
    {
        // Starts-with is also the fallback when the match bits hold no known kind, the same
        // fallback getObjectsMatching uses.
        switch (type & TYPE_MASK)
        {
            case CONTAINS_SEARCH:
                if (text.toLowerCase().indexOf(pat) >= 0)
                    return true;
                return false;
            case ENDS_WITH_SEARCH:
                return text.toLowerCase().endsWith(pat);
            default:
            case STARTS_WITH_SEARCH:
                return text.toLowerCase().startsWith(pat);
        }
    }


    @SuppressWarnings("unused")
	private DTSConcept[] fillConceptsWithSynonyms(DTSConcept[] cons)
    {
        try {
            for(DTSConcept con : cons)
                con = DTSAppManager.getQuery().getSearchQuery().findConceptById(con.getId(),
                                con.getNamespaceId(),synscasd);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return cons;
    }


    Namespace spaces []  = new Namespace[0];

    private void buildNamespaces()
    {
        try
        {
            spaces = DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            spaces = new Namespace[0];
        }
    }

    private String getNamespaceName(int id)
    {
        for (int i = 0; i < spaces.length; i++)
            if (spaces[i].getId() == id)
                return spaces[i].getName();
        // Ids missing from the loaded list, including after a failed namespace load, show this
        // placeholder name.
        return "XXX";
    }
}
