// Stand-in for the check layer's result, which can't be had: the entries a check found.
package com.sap.ide.mmservices.core.checklayer;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    private final List<CheckResultEntry> mEntries = new ArrayList<CheckResultEntry>();

    public void addEntry(CheckResultEntry entry) {
        mEntries.add(entry);
    }

    public CheckResultEntry[] getEntries() {
        return mEntries.toArray(new CheckResultEntry[0]);
    }

    public int getErrorCount() {
        int lCount = 0;
        for (CheckResultEntry lEntry : mEntries) {
            if (lEntry.isError()) {
                lCount++;
            }
        }
        return lCount;
    }
}
