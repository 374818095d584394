// Stand-in for the generation framework's logger wrapper, which can't be had. The wrapped object
// may come from another class loader, so its methods are called by reflection.
package com.sap.ide.generationfwk.ant;

import java.lang.reflect.InvocationTargetException;

public class ApplicationRunnerTaskLogger {

    private final Object mLogger;

    public ApplicationRunnerTaskLogger(Object logger) {
        mLogger = logger;
    }

    public void Error(String message) {
        call("Error", message);
    }

    public void Warning(String message) {
        call("Warning", message);
    }

    public void Info(String message) {
        call("Info", message);
    }

    public void Verbose(String message) {
        call("Verbose", message);
    }

    private void call(String methodName, String message) {
        try {
            mLogger.getClass().getMethod(methodName, String.class).invoke(mLogger, message);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(methodName + " of the logger failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The logger has no public " + methodName + "(String)", e);
        }
    }
}
