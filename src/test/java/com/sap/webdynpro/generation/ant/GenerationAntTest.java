/*
 * Drives GenerationAnt directly, through main and showCheckResult, and checks where its messages
 * land and which files it writes. Messages can go to one of three routes: the console, a logger
 * object set with setLoggerObject, or an Ant task set with setAntTask. The Ant task and the logger
 * object are static on GenerationAnt, so each test starts by clearing them. System.out and
 * System.err are swapped for in-memory buffers before each test and restored after it, so the
 * console route can be read back as text.
 */
package com.sap.webdynpro.generation.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.ide.generationfwk.ant.GenerationAntTaskException;
import com.sap.ide.mmservices.core.checklayer.CheckResult;
import com.sap.ide.mmservices.core.checklayer.CheckResultEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerationAntTest {

    /**
     * Gives each test a fresh folder, which is deleted after the test. All source and target
     * folders are made under it.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Receive what the console route prints. A test that expects the logger or the Ant task to
     * take every message asserts that both buffers stay empty.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mErr = new ByteArrayOutputStream();
    /**
     * The real streams are saved here so restoreConsole can put them back. Without that, later
     * tests in the same JVM would keep printing into these buffers.
     */
    private PrintStream mSystemOut;
    private PrintStream mSystemErr;

    /** A logger of the shape setLoggerObject takes: public Info/Warning/Error/Verbose(String). */
    public static class RecordingLogger {
        /**
         * Each call is stored as its level name, a space and the message, so one string checks
         * both. For example, Error("x") stores "Error x".
         */
        public final List<String> mLines = new ArrayList<String>();
        public void Info(String message) { mLines.add("Info " + message); }
        public void Warning(String message) { mLines.add("Warning " + message); }
        public void Error(String message) { mLines.add("Error " + message); }
        public void Verbose(String message) { mLines.add("Verbose " + message); }
    }

    /**
     * Clears the static routes before anything else, so that a route left set by an earlier test
     * cannot catch this test's messages.
     */
    @Before
    public void captureConsole() {
        GenerationAnt.clearAntTask();
        GenerationAnt.clearLoggerObject();
        mSystemOut = System.out;
        mSystemErr = System.err;
        // Autoflush is on so that each println reaches the buffer at once.
        System.setOut(new PrintStream(mOut, true));
        System.setErr(new PrintStream(mErr, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(mSystemOut);
        System.setErr(mSystemErr);
        // The Ant task is cleared again so that it does not reach the next test class in the same
        // JVM.
        GenerationAnt.clearAntTask();
    }

    /**
     * Takes alternating name and text pairs and writes each text as UTF-8 under the new folder.
     * Missing parent folders are made, so ("a.xml", "<a/>", "views/b.xml", "<b/>") gives a.xml
     * plus views/b.xml. An odd count of arguments throws at namesAndTexts[i + 1].
     */
    private File sourceFolder(String... namesAndTexts) throws IOException {
        File lFolder = mTemp.newFolder();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File lFile = new File(lFolder, namesAndTexts[i]);
            lFile.getParentFile().mkdirs();
            Files.write(lFile.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        return lFolder;
    }

    /**
     * Builds a Project whose only listener records each event's priority and message in the given
     * lists instead of printing it. Both lists grow in log order, so the same index in each
     * belongs to one message.
     */
    private Project antProjectLogging(final List<Integer> priorities, final List<String> messages) {
        Project lProject = new Project();
        lProject.addBuildListener(new DefaultLogger() {
            public void messageLogged(BuildEvent event) {
                priorities.add(event.getPriority());
                messages.add(event.getMessage());
            }
        });
        return lProject;
    }

    @Test
    public void mainWritesEachSourceFileUnderTheTargetPath() throws IOException {
        File lSource = sourceFolder("a.xml", "<a/>", "views/b.xml", "<b/>");
        File lTarget = new File(mTemp.getRoot(), "gen");

        GenerationAnt.main(new String[] {"-sourcepath", lSource.getPath(), "-targetpath", lTarget.getPath()});

        assertTrue(new File(lTarget, "a.xml").isFile());
        assertTrue(new File(lTarget, "views/b.xml").isFile());
        assertTrue(mOut.toString().contains("[Info]    WebDynpro generation finished"));
        assertEquals("", mErr.toString());
    }

    @Test
    public void malformedFilePrintsItsEntryThenFailsAndWritesNothing() throws IOException {
        File lSource = sourceFolder("good.xml", "<a/>", "bad.xml", "<a><b></a>");
        File lTarget = new File(mTemp.getRoot(), "gen");

        GenerationAnt.main(new String[] {"-sourcepath", lSource.getPath(), "-targetpath", lTarget.getPath()});

        String lErr = mErr.toString();
        // The error prefix is "[Error]" padded to ten characters, followed by the file's path, a
        // colon and a space.
        int lEntry = lErr.indexOf("[Error]   " + new File(lSource, "bad.xml").getPath() + ": ");
        assertTrue(lErr, lEntry >= 0);
        assertTrue(lErr, lErr.indexOf("[Error]   Generation failed due to errors", lEntry) > lEntry);
        assertFalse(lTarget.exists());
        assertTrue(GenerationAnt.isErrorIndicator());
    }

    @Test
    public void missingMetadataPathIsPrintedAsErrorThenGenerationRunsWithTheDefaultPathAndFails() throws IOException {
        String lMissing = new File(mTemp.getRoot(), "no-metadata").getPath();
        String lSource = sourceFolder("a.xml", "<a/>").getPath();
        File lTarget = new File(mTemp.getRoot(), "gen");
        RecordingLogger lLogger = new RecordingLogger();
        GenerationAnt.setLoggerObject(lLogger);

        GenerationAnt.main(new String[] {"-metadatapath", lMissing, "-sourcepath", lSource, "-targetpath", lTarget.getPath()});

        // "Error " comes from RecordingLogger; the "[Error]   " prefix after it is part of the
        // message text.
        assertTrue(lLogger.mLines.get(0), lLogger.mLines.get(0).startsWith("Error [Error]   ") && lLogger.mLines.get(0).contains(lMissing));
        assertTrue(new File(lTarget, "a.xml").isFile());
        assertTrue(lLogger.mLines.get(lLogger.mLines.size() - 1).startsWith("Error [Error]   Generation failed due to errors"));
        assertNull(GenerationAnt.getLogger());
        assertTrue(GenerationAnt.isErrorIndicator());
    }

    @Test
    public void loggerObjectTakesTheMessagesAndIsClearedAfterTheRun() throws IOException {
        RecordingLogger lLogger = new RecordingLogger();
        String lSource = sourceFolder("a.xml", "<a/>").getPath();
        GenerationAnt.setLoggerObject(lLogger);

        GenerationAnt.main(new String[] {"-sourcepath", lSource});

        assertTrue(lLogger.mLines.contains("Verbose Parameter -sourcepath: " + lSource));
        assertTrue(lLogger.mLines.get(lLogger.mLines.size() - 1).startsWith("Info [Info]    WebDynpro generation finished"));
        assertEquals("", mOut.toString() + mErr.toString());
        assertNull(GenerationAnt.getLogger());
    }

    @Test
    public void antTaskIsPreferredToTheLogger() throws IOException {
        RecordingLogger lLogger = new RecordingLogger();
        List<String> lMessages = new ArrayList<String>();
        // Task is abstract, so an empty anonymous subclass is used. Its log calls reach the
        // listener once a project is set.
        Task lTask = new Task() {};
        lTask.setProject(antProjectLogging(new ArrayList<Integer>(), lMessages));
        GenerationAnt.setAntTask(lTask);
        GenerationAnt.setLoggerObject(lLogger);

        GenerationAnt.main(new String[] {"-sourcepath", sourceFolder("a.xml", "<a/>").getPath()});

        assertTrue(lMessages.toString(), lMessages.get(lMessages.size() - 1).startsWith("[Info]    WebDynpro generation finished"));
        assertEquals(new ArrayList<String>(), lLogger.mLines);
    }

    @Test
    public void showCheckResultOnTheAntRouteLogsEachKindAtItsLevelThenFails() {
        List<Integer> lPriorities = new ArrayList<Integer>();
        List<String> lMessages = new ArrayList<String>();
        Task lTask = new Task() {};
        lTask.setProject(antProjectLogging(lPriorities, lMessages));
        GenerationAnt.setAntTask(lTask);
        GenerationAnt lGenerator = new GenerationAnt();
        CheckResult lResult = new CheckResult();
        for (int lKind = 0; lKind < 4; lKind++) {
            lResult.addEntry(new CheckResultEntry(lKind, "kind " + lKind));
        }

        assertThrows(GenerationAntTaskException.class, () -> lGenerator.showCheckResult(lResult));

        assertArrayEquals(new Integer[] {Project.MSG_ERR, Project.MSG_WARN, Project.MSG_INFO, Project.MSG_ERR},
                lPriorities.toArray(new Integer[0]));
        // The warning prefix stays in the message text, even though the priority already marks the
        // entry as a warning.
        assertEquals("[Warning] kind 1", lMessages.get(1));
        assertTrue(GenerationAnt.isErrorIndicator());
    }
}
