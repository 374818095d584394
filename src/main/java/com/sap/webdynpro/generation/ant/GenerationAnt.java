/*
 * Runs Web Dynpro generation from a command line or under Ant. Each message is sent by category to
 * an Ant task, else a wrapped logger object, else the superclass console. main reads an optional
 * -metadatapath argument and checks it, falling back to an empty path if the check reports an
 * error. It then runs generate and reports the elapsed seconds. The Ant task and logger are
 * static, so every instance shares them. Error messages and failed checks set the error indicator
 * and throw GenerationAntTaskException to stop generation.
 */
package com.sap.webdynpro.generation.ant;

import com.sap.ide.generationfwk.ant.ApplicationRunnerTaskLogger;
import com.sap.ide.generationfwk.ant.GenerationAntTaskException;
import com.sap.ide.mmservices.core.checklayer.CheckResult;
import com.sap.ide.mmservices.core.checklayer.CheckResultEntry;
import com.sap.ide.mmservices.core.checklayer.ConsoleManager;
import com.sap.ide.webdynpro.generation.console.GenerationConsole;
import com.sap.tc.logging.Location;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GenerationAnt extends GenerationConsole {

    private static final Location TRACE_LOCATION = Location.getLocation(GenerationAnt.class.getName());
    
    public static final String DEFAULT_VENDOR = "sap.com";
    
    /**
     * Static and shared by all instances; set through setLoggerObject and reset to null by
     * cleanup.
     */
    private static ApplicationRunnerTaskLogger mLogger = null;
    /**
     * Static and shared; it takes priority over the logger, and cleanup does not clear it.
     */
    private static Task                        mAntTask = null;
    
    public GenerationAnt() {
        // An empty metadata path, the same value main falls back to when the path check fails.
        this(""); // default
    }
    
    private GenerationAnt(String metadataPath) {
        super( 3,
                "WebDynproGenerationConfigurationCompiled.xml",
                metadataPath );
    }
    
    public static final void main(String[] rgTheArgs) {
        long lStartingTime = System.currentTimeMillis();
        long lEndingTime = lStartingTime;

        String lMetadataPath = ""; // default path is empty
        // get the metadata path from the command-line arguments
        for (int i = 0; i < rgTheArgs.length; i++) {
            // The flag is matched case-insensitively and needs a following argument, so a trailing
            // -metadatapath is ignored; a later occurrence overwrites an earlier one.
            if (rgTheArgs[i].equalsIgnoreCase("-metadatapath") && i + 1 < rgTheArgs.length) {
                // The pre-increment consumes the value, so it is not examined again as a flag.
                lMetadataPath = rgTheArgs[++i]; // NOPMD
            }
        }
        // check the metadata path
        String lErrorMessage = GenerationConsole.checkMetadataPath(lMetadataPath);
        // A non-empty message means the supplied path failed the check.
        if (lErrorMessage.length() > 0) {
            lMetadataPath = ""; // fall back to the default path
        }

        GenerationAnt lGenerator = new GenerationAnt(lMetadataPath);
        if (lErrorMessage.length() > 0) {
            try {
                // Category 2 always throws after logging, so the exception is swallowed here and
                // generation still runs with the default path.
                lGenerator.printMessage(2, lErrorMessage);
            } catch (GenerationAntTaskException gatErr) {} // NOPMD
        }
        try {
            // The whole argument array is passed on, including -metadatapath and its value.
            lGenerator.generate(rgTheArgs);
        } catch (GenerationAntTaskException gatErr) { // NOPMD
            // ignore, already printed
        } catch (Error err) {
            // Printing the error throws again, so that exception is swallowed and the Error is
            // then recorded on the trace location.
            try {
                lGenerator.printMessage(2, err.getMessage());
            } catch (GenerationAntTaskException gatErr2) {} // NOPMD
            TRACE_LOCATION.catching(err);
        }

        lEndingTime = System.currentTimeMillis();

        // True once an error message or a failed check has set the error indicator.
        if (lGenerator.hasErrors()) {
            try {
                // Integer division truncates, so 2500 ms is reported as 2 seconds.
                lGenerator.printMessage( 2,
                                         "Generation failed due to errors ("
                                                 + ((lEndingTime - lStartingTime) / 1000)
                                                 + " seconds)");
            } catch (GenerationAntTaskException gatErr) {} // NOPMD
        } else {
            // Information messages never throw, so no try block is needed here.
            lGenerator.printMessage( 1,
                                     "WebDynpro generation finished ("
                                             + ((lEndingTime - lStartingTime) / 1000)
                                             + " seconds)");
        }

        lGenerator.cleanup();
    }

    /**
     * Errors, warnings and verbose messages go to the Ant task at the matching Ant level if one is
     * set, else to the logger, else to the superclass. Categories 1, 5 and any unknown value go
     * through logInfo.
     */
    public final void printMessage( int category, String messageText ) {
        switch ( category ) {
            case 2 : // error
                // Unlike the other categories, errors are written even when isLogging is false.
                if ( getAntTask() != null ) {
                    getAntTask().log("[Error]   " + messageText, Project.MSG_ERR);
                } else {
                    if ( getLogger() != null ) {
                        getLogger().Error("[Error]   " + messageText);
                    } else {
                        super.printMessage( category, messageText );
                    }
                }
                // The indicator is set before the throw so that hasErrors still reports the
                // failure after callers catch the exception.
                setErrorIndicator(true);
                throw new GenerationAntTaskException("Error during generation");
            case 3 : // warning
                if ( isLogging() ) {
                    if ( getAntTask() != null ) {
                        getAntTask().log("[Warning] " + messageText, Project.MSG_WARN);
                    } else {
                        if ( getLogger() != null ) {
                            getLogger().Warning("[Warning] " + messageText);
                        } else {
                            super.printMessage( category, messageText );
                        }
                    }
                }
                break;
            case 1 : // information
                logInfo( category, messageText );
                break;
            case 4 : // complete / verbose
                if ( isLogging() ) {
                    if ( getAntTask() != null ) {
                        getAntTask().log(messageText, Project.MSG_VERBOSE);
                    } else {
                        if ( getLogger() != null ) {
                            getLogger().Verbose(messageText);
                        } else {
                            super.printMessage( category, messageText );
                        }
                    }
                }
                break;
            case 5 : // general information
                logInfo( category, messageText );
                break;
            default : // all levels via information
                logInfo( category, messageText );
        }
    }
    
    /**
     * The prefix and padding keep info lines aligned with the "[Error]" and "[Warning]" prefixes.
     */
    private void logInfo( int category, String messageText ) {
        if ( isLogging() ) {
            if ( getAntTask() != null )  {
                getAntTask().log("[Info]    " + messageText, Project.MSG_INFO);
            } else {
                if ( getLogger() != null )  {
                    getLogger().Info("[Info]    " + messageText);
                } else {
                    super.printMessage( category, messageText );
                }
            }
        }
    }

    /**
     * With an Ant task, each entry is logged at a level derived from its kind; with a logger,
     * every entry goes out at Info.
     */
    protected final void showCheckResult(CheckResult checkResult) {
        if ( getAntTask() != null ) {
            CheckResultEntry[] lCheckResultEntries = checkResult.getEntries();
            for (int i = 0; i < lCheckResultEntries.length; i++) {
                getAntTask().log( ConsoleManager.getCheckResultAsString(lCheckResultEntries[i]),
                                  getAntLogSeverity(lCheckResultEntries[i].getKind()) );
            }
        } else {
            if ( getLogger() != null ) {
                CheckResultEntry[] lCheckResultEntries = checkResult.getEntries();
                for (int i = 0; i < lCheckResultEntries.length; i++) {
                    getLogger().Info( ConsoleManager.getCheckResultAsString(lCheckResultEntries[i]) );
                }
            } else {
                super.showCheckResult(checkResult);
            }
        }
        // The error count is checked only after all entries are written, so every entry is visible
        // before the exception stops generation.
        if (checkResult.getErrorCount() > 0) {
            setErrorIndicator(true);
            throw new GenerationAntTaskException(
                    "Error during checks, see detailed error message above");
        }
    }
    
    public static void setAntTask( Task task ) {
        mAntTask = task;
    }

    public static Task getAntTask() {
        return mAntTask;
    }
    
    public static void clearAntTask() {
        mAntTask = null;
    }
    
    /**
     * Any non-null object is wrapped in a new ApplicationRunnerTaskLogger, and null disables
     * logger output.
     */
    public static void setLoggerObject( Object o ) {
        if ( o == null ) {
            mLogger = null;
        } else {
            mLogger = new ApplicationRunnerTaskLogger(o);
        }
    }

    public static ApplicationRunnerTaskLogger getLogger() {
        return mLogger;
    }
    
    public static void clearLoggerObject() {
        mLogger = null;
    }

    /**
     * Only the logger is cleared here, so an Ant task set by a caller stays in place until
     * clearAntTask is called.
     */
    protected final void cleanup() {
        clearLoggerObject();
        super.cleanup();
    }
    
    public final void printTime(long startingTime, String text) {
        long endingTime = System.currentTimeMillis();
        // For example, a start of 1000 and a current time of 1250 yield "text: 250 ms" at
        // information level.
        printMessage( 1, text + ": " + (endingTime - startingTime) + " ms" );
    }
    
    /**
     * Kinds 0 and 3 both map to Ant's error level, and unknown kinds map to info.
     */
    private int getAntLogSeverity(int checkResultKind) {
        switch (checkResultKind) {
            case 0: return Project.MSG_ERR;
            case 1: return Project.MSG_WARN;
            case 2: return Project.MSG_INFO;
            case 3: return Project.MSG_ERR;
            default : return Project.MSG_INFO;
        }
    }
}
