// Stand-in for the generation framework's exception, which can't be had: an unchecked Error that
// aborts a generation run.
package com.sap.ide.generationfwk.ant;

public class GenerationAntTaskException extends Error {

    private static final long serialVersionUID = 1L;

    public GenerationAntTaskException(String message) {
        super(message);
    }
}
