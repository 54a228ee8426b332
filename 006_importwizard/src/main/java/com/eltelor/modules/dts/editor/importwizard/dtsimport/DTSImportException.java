/*
 * Checked exception for import failures, carrying a silent flag that defaults to false and
 * printing as its bare message.
 */
package com.eltelor.modules.dts.editor.importwizard.dtsimport;

public class DTSImportException extends Exception {

    private boolean silent;

    public DTSImportException(String mess) {
        this(mess, false);
    }

    public DTSImportException(String mess, boolean silent) {
        super(mess);
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public String toString() {
        // Overrides Throwable.toString so the class name is not put before the message.
        return getMessage();
    }
}
