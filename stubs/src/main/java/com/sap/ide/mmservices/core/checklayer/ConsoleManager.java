// Stand-in for the check layer's console helper, which can't be had: an entry as one line of text.
package com.sap.ide.mmservices.core.checklayer;

public class ConsoleManager {

    public static String getCheckResultAsString(CheckResultEntry entry) {
        if (entry.isError()) {
            return "[Error]   " + entry.getMessage();
        }
        return (entry.getKind() == 1 ? "[Warning] " : "[Info]    ") + entry.getMessage();
    }
}
