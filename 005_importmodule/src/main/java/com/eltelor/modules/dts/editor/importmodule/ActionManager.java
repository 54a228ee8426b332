/*
 * Keeps named Actions in a single shared instance, in a TreeMap ordered ignoring case, and mirrors
 * them into a DTSModuleConfig. setConfig loads the map from the config; each change method updates
 * the map, then store rewrites every Action's entry and the list of names, then saves the
 * properties. Actions are copied when saved and when handed out, so a caller's later changes reach
 * the map only through another saveAction. All public methods are synchronized on the one
 * instance.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Keeps the named import Actions in the module config (importconfig.xml). The property
 * "import.actions" lists the names; "import.action.<name>" holds one Action as
 * "delimiter;header;step,importfile,specfile;..." with every part URL-encoded, so paths
 * with ':' or ';' are kept as they are. Names are unique ignoring case and listed sorted.
 */
public class ActionManager
{
    private static final String NAMES_KEY = "import.actions";
    private static final String ACTION_KEY = "import.action.";
    /**
     * URLEncoder with this charset turns ',' into %2C and ';' into %3B, so the separators of the
     * stored format split cleanly.
     */
    private static final String ENC = "UTF-8";

    private static ActionManager instance = null;

    private DTSModuleConfig config;
    /**
     * Keys are compared ignoring case, so "beta" and "BETA" name the same Action, while each
     * Action keeps the spelling of its own name; iteration order is for example Alpha, beta,
     * Gamma.
     */
    private TreeMap<String, Action> actions =
		new TreeMap<String, Action>(String.CASE_INSENSITIVE_ORDER);

    private ActionManager()
    {
    }

    /**
     * Created on first call; synchronized so two threads cannot each create an instance.
     */
    public static synchronized ActionManager getInstance()
    {
	if (instance == null)
	    instance = new ActionManager();
	return instance;
    }

    /**
     * Reads the Actions stored in the config; a null config keeps them in memory only.
     */
    public synchronized void setConfig(DTSModuleConfig config)
    {
	this.config = config;
	// The map is emptied before reading, so switching configs drops the previous Actions; a null
	// config leaves it empty.
	actions.clear();
	if (config == null)
	    return;

	String names = config.getProperty(NAMES_KEY);
	if (names == null || names.equals(""))
	    return;
	// An encoded name cannot hold a raw ',', so splitting the list is exact; an entry that is
	// missing or has been emptied makes parse return null and that name is skipped.
	for (String name : names.split(","))
	{
	    name = decode(name);
	    Action action = parse(name, config.getProperty(ACTION_KEY + encode(name)));
	    if (action != null)
		actions.put(name, action);
	}
    }

    public synchronized String[] getActionNames()
    {
	ArrayList<String> names = new ArrayList<String>();
	for (Action action : actions.values())
	    names.add(action.getName());
	// Names come out in the map's case-insensitive order, spelled as each Action stores its name.
	return names.toArray(new String[names.size()]);
    }

    /**
     * Returns a copy of the named Action, or null when the name is null or unknown.
     */
    public synchronized Action getAction(String name)
    {
	if (name == null)
	    return null;
	Action action = actions.get(name);
	// Returning a copy keeps the stored steps out of the caller's hands.
	return action == null ? null : action.copy(action.getName());
    }

    /**
     * Creates the Action, or replaces the one of the same name.
     */
    public synchronized void saveAction(Action action) throws Exception
    {
	// The name is trimmed only for this check; it is stored as given.
	if (action == null || action.getName() == null || action.getName().trim().equals(""))
	    throw new Exception("An Action must have a name.");

	// Removing first matters because TreeMap.put on an equal key keeps the old key; if the
	// spelling changed, for example "beta" saved as "Beta", the entry under the old spelling is
	// emptied since its encoded key differs.
	Action old = actions.remove(action.getName());
	actions.put(action.getName(), action.copy(action.getName()));
	if (old != null && !old.getName().equals(action.getName()))
	    clearEntry(old.getName());
	store();
    }

    public synchronized void deleteAction(String name) throws Exception
    {
	// Throws for an unknown name before anything changes; the entry emptied uses the stored
	// spelling, not the caller's.
	Action old = get(name);
	actions.remove(name);
	clearEntry(old.getName());
	store();
    }

    public synchronized void copyAction(String from, String to) throws Exception
    {
	// The source must exist and the target must be a non-blank name not already used, ignoring
	// case.
	Action old = get(from);
	checkNew(to);
	actions.put(to, old.copy(to));
	store();
    }

    public synchronized void renameAction(String from, String to) throws Exception
    {
	Action old = get(from);
	// A change of case only, such as "alpha" to "Alpha", skips checkNew, since the name would
	// otherwise clash with itself; the old entry is emptied and store writes the new one.
	if (!from.equalsIgnoreCase(to))
	    checkNew(to);
	actions.remove(from);
	clearEntry(old.getName());
	actions.put(to, old.copy(to));
	store();
    }

    private Action get(String name) throws Exception
    {
	// A null name is caught here because String.CASE_INSENSITIVE_ORDER throws NullPointerException
	// on null.
	Action action = name == null ? null : actions.get(name);
	if (action == null)
	    throw new Exception("Action '" + name + "' does not exist.");
	return action;
    }

    private void checkNew(String name) throws Exception
    {
	if (name == null || name.trim().equals(""))
	    throw new Exception("An Action must have a name.");
	if (actions.containsKey(name))
	    throw new Exception("Action '" + name + "' is already present.");
    }

    /**
     * The config offers no removal, so a dropped Action's entry is emptied.
     */
    private void clearEntry(String name)
    {
	// With no config there is nothing to empty; parse later treats an empty value as no Action.
	if (config != null)
	    config.storeProperty(ACTION_KEY + encode(name), "");
    }

    private void store() throws Exception
    {
	// With no config the Actions live in memory only.
	if (config == null)
	    return;

	// Every Action's entry is rewritten on each change while the comma list of encoded names is
	// built in map order, then the list is stored and the properties are saved.
	StringBuffer names = new StringBuffer();
	for (Action action : actions.values())
	{
	    if (names.length() > 0)
		names.append(",");
	    names.append(encode(action.getName()));
	    config.storeProperty(ACTION_KEY + encode(action.getName()), format(action));
	}
	config.storeProperty(NAMES_KEY, names.toString());
	config.saveProperties();
    }

    /**
     * For delimiter ",", header true and one step "one", "C:\data\one.txt", "/specs/one;v1.xml"
     * the result is "%2C;true;one,C%3A%5Cdata%5Cone.txt,%2Fspecs%2Fone%3Bv1.xml"; the boolean is
     * written as plain "true" or "false".
     */
    private static String format(Action action)
    {
	StringBuffer sb = new StringBuffer();
	sb.append(encode(action.getDelimiter()));
	sb.append(";");
	sb.append(action.getHasHeader());
	for (ActionStep step : action.getSteps())
	{
	    sb.append(";");
	    sb.append(encode(step.getName()));
	    sb.append(",");
	    sb.append(encode(step.getImportFile()));
	    sb.append(",");
	    sb.append(encode(step.getSpecificationFile()));
	}
	return sb.toString();
    }

    private static Action parse(String name, String value)
    {
	if (value == null || value.equals(""))
	    return null;

	// The limit -1 keeps trailing empty parts, so a step with empty files is not dropped; parts[0]
	// always exists, and a missing header part reads as false.
	String[] parts = value.split(";", -1);
	Action action = new Action(name);
	action.setDelimiter(decode(parts[0]));
	action.setHasHeader(parts.length > 1 && Boolean.parseBoolean(parts[1]));
	for (int i = 2; i < parts.length; i++)
	{
	    // Missing step fields leave the ActionStep defaults in place.
	    String[] fields = parts[i].split(",", -1);
	    ActionStep step = new ActionStep(decode(fields[0]));
	    if (fields.length > 1)
		step.setImportFile(decode(fields[1]));
	    if (fields.length > 2)
		step.setSpecificationFile(decode(fields[2]));
	    action.getSteps().add(step);
	}
	return action;
    }

    private static String encode(String s)
    {
	try {
	    // A null becomes "", so format never writes "null"; on failure the input is returned
	    // unchanged.
	    return URLEncoder.encode(s == null ? "" : s, ENC);
	} catch (Exception e) {
	    return s;
	}
    }

    private static String decode(String s)
    {
	try {
	    // '+' decodes to a space, matching how URLEncoder writes spaces; a malformed escape such
	    // as "%zz" throws and the raw text is returned instead.
	    return URLDecoder.decode(s, ENC);
	} catch (Exception e) {
	    return s;
	}
    }
}
