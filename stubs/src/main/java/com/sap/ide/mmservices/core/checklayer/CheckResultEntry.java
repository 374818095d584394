// Stand-in for the check layer's result entry, which can't be had. Kinds: 0 error, 1 warning,
// 2 info, 3 error.
package com.sap.ide.mmservices.core.checklayer;

public class CheckResultEntry {

    private final int mKind;
    private final String mMessage;

    public CheckResultEntry(int kind, String message) {
        mKind = kind;
        mMessage = message;
    }

    public int getKind() {
        return mKind;
    }

    public String getMessage() {
        return mMessage;
    }

    /** Kinds 0 and 3 are errors. */
    public boolean isError() {
        return mKind == 0 || mKind == 3;
    }
}
