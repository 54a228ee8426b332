/*
 * Holds one step of an Action: a name plus an import file and a specification file, each starting
 * as an empty string unless a name is given.
 */
package com.eltelor.modules.dts.editor.importmodule;

public class ActionStep
{
    private String name;
    private String importFile;
    private String specFile;

    ActionStep()
    {
	this("");
    }

    ActionStep(String name)
    {
	this.name = name;
	importFile = "";
	specFile = "";
    }

    String getName()
    {
	return name;
    }

    void setName(String name)
    {
	this.name = name;
    }

    String getImportFile()
    {
	return importFile;
    }

    void setImportFile(String file)
    {
	importFile = file;
    }

    String getSpecificationFile()
    {
	return specFile;
    }

    void setSpecificationFile(String file)
    {
	specFile = file;
    }

    /**
     * Returns a new step holding the same three values, so later setter calls on either step leave
     * the other unchanged.
     */
    ActionStep copy()
    {
	ActionStep step = new ActionStep();

	step.setName(name);
	step.setImportFile(importFile);
	step.setSpecificationFile(specFile);

	return step;
    }

    public String toString()
    {
	// Formats the step as name=import:spec, for example s1=a.txt:b.xml.
	StringBuffer sb = new StringBuffer(name);
	sb.append("=");
	sb.append(importFile);
	sb.append(":");
	sb.append(specFile);

	return sb.toString();
    }
}
