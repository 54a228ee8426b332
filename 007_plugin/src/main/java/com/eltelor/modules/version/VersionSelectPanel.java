/*
 * Picks the namespace version in effect at a given date. It fetches and sorts the versions and
 * scans them, tracking whether the entry just before was a working version; a failed fetch prints
 * the stack trace and returns null.
 */
package com.eltelor.modules.version;

import java.util.Date;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.Sorter;
import com.eltelor.dts.client.namespace.ContentVersion;

/**
 * Version lookups shared by the modules.
 */
public class VersionSelectPanel {

    public static ContentVersion getNamespaceVersionForDate(int nsid, Date date) {
        ContentVersion[] cvs;
        try {
            cvs = DTSAppManager.getQuery().getNamespaceQuery().getVersions(nsid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        boolean workingcv = false;
        Sorter.sort(cvs);
        // The date must not be null. With sorted entries [working, released on day D], a query
        // date after D returns cvs[0]; a date exactly D returns the released entry.
        for (int i = 0; i < cvs.length; i++) {
            if (cvs[i].isWorkingVersion())
                workingcv = true;
            else if (date.compareTo(cvs[i].getReleaseDate()) >= 0) {
                if (date.compareTo(cvs[i].getReleaseDate()) > 0 && workingcv)
                    return cvs[0];
                return cvs[i];
            }
            else
                workingcv = false;
        }
        // Reached when no released entry is at or before the date; cvs[0] is returned only if the
        // last entry scanned was working.
        if (workingcv)
            return cvs[0];
        else
            return null;
    }

}
