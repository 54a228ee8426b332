// Stand-in for the editor host program (not available here): one class found by DTSEditorModuleFinder, with its instance.
package com.eltelor.apps.dts.editor;

/** A found class and the instance made of it. */
public class ModuleEntry {
	private final String className;
	private final Object module;

	public ModuleEntry(String className, Object module) {
		this.className = className;
		this.module = module;
	}

	public String getClassName() {
		return className;
	}

	/** The instance (made with the public no-argument constructor). */
	public Object getModule() {
		return module;
	}

	public String toString() {
		return className;
	}
}
