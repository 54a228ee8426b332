package com.eltelor.modules.dts.editor.importmodule;

import java.util.ArrayList;

/**
 * A named import Action: the text file delimiter ("(tab)" or one character), whether the files
 * carry a header line, and the steps run one after another.
 */
public class Action
{
    /**
     * Stored delimiter text that stands for the tab character; every new Action starts with it.
     */
    static final String TAB_STR = "(tab)";

    private String name;
    private String delimiter;
    private boolean hasHeader;
    private ArrayList<ActionStep> steps;

    public Action(String name)
    {
	this.name = name;
	delimiter = TAB_STR;
	hasHeader = false;
	steps = new ArrayList<ActionStep>();
    }

    public String getName()
    {
	return name;
    }

    public String getDelimiter()
    {
	return delimiter;
    }

    public void setDelimiter(String delimiter)
    {
	this.delimiter = delimiter;
    }

    public boolean getHasHeader()
    {
	return hasHeader;
    }

    public void setHasHeader(boolean b)
    {
	hasHeader = b;
    }

    public ArrayList<ActionStep> getSteps()
    {
	return steps;
    }

    /**
     * A null list is kept as an empty one, since callers iterate the steps.
     */
    public void setSteps(ArrayList<ActionStep> steps)
    {
	this.steps = steps == null ? new ArrayList<ActionStep>() : steps;
    }

    /**
     * Returns a copy under the given name whose steps are copies too.
     */
    Action copy(String newName)
    {
	// The copy starts from the constructor defaults, so every field must be set here. A field left
	// out would be lost, since ActionManager only hands out and keeps copies.
	Action action = new Action(newName);

	action.setDelimiter(delimiter);
	action.setHasHeader(hasHeader);
	for (ActionStep step : steps)
	    action.getSteps().add(step.copy());

	return action;
    }
}
