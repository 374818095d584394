/*
 * Runs <wdgen> from a build file written per call and records every logged message as
 * "priority|message". The tests check which properties the task reports, which generator
 * parameters it passes, when it skips or fails, and that a classpath attribute loads the generator
 * in a separate class loader that is released after the run. runWdgen does the Ant setup, and
 * logged does exact matching against the recorded lines.
 */
package com.sap.webdynpro.generation.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs <wdgen> from a build file in an Ant project, as Ant does, and reads what it logged. */
public class WDGenAntTaskTest {

    /**
     * Holds src, the build files and the gen target. A new folder is made for each test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Each logged message as "priority|message". */
    private final List<String> mLog = new ArrayList<String>();
    /**
     * Kept after the run so the classpath test can inspect the build listeners that remain.
     */
    private Project mProject;
    private File mSource;
    /**
     * Not made beforehand, so a test that finds files there shows that the generator made the
     * folder.
     */
    private File mTarget;

    @Before
    public void createSource() throws IOException {
        // The static Ant task is cleared first, so that a task left by another test cannot take
        // this run's messages.
        GenerationAnt.clearAntTask();
        mSource = mTemp.newFolder("src");
        // Two files give the count of 2 in the "files written" line.
        Files.write(new File(mSource, "a.xml").toPath(), "<a/>".getBytes("UTF-8"));
        Files.write(new File(mSource, "b.xml").toPath(), "<b/>".getBytes("UTF-8"));
        mTarget = new File(mTemp.getRoot(), "gen");
    }

    /**
     * Clears the log so a second call in one test sees only its own messages. The build file sets
     * basedir to the temp root, defines wdgen as WDGenAntTask and puts one wdgen element, with the
     * given attribute text, in target generate. A BuildException from the task reaches the caller
     * through executeTarget.
     */
    private void runWdgen(String attributes) throws IOException {
        mLog.clear();
        File lBuildFile = mTemp.newFile();
        // Attribute values are pasted as raw text inside single quotes, so a value containing a
        // single quote would break the build file.
        Files.write(lBuildFile.toPath(), ("<project basedir='" + mTemp.getRoot() + "'>"
                + "<taskdef name='wdgen' classname='" + WDGenAntTask.class.getName() + "'/>"
                + "<target name='generate'><wdgen " + attributes + "/></target></project>").getBytes("UTF-8"));
        mProject = new Project();
        // init comes before configureProject so that the project's core setup is in place when the
        // build file is read.
        mProject.init();
        mProject.addBuildListener(new DefaultLogger() {
            public void messageLogged(BuildEvent event) {
                mLog.add(event.getPriority() + "|" + event.getMessage());
                // At the moment the finished line is logged, also records what
                // GenerationAnt.getAntTask() returns in this test's class loader. The classpath
                // test reads that value.
                if (event.getMessage().contains("generation finished")) {
                    mLog.add("antTaskOfThisLoader|" + GenerationAnt.getAntTask());
                }
            }
        });
        ProjectHelper.configureProject(mProject, lBuildFile);
        mProject.executeTarget("generate");
    }

    /**
     * Checks for an exact line made of priority and message. For example, logged(Project.MSG_INFO,
     * "x") looks for "2|x", since MSG_INFO is 2 in Ant.
     */
    private boolean logged(int priority, String message) {
        return mLog.contains(priority + "|" + message);
    }

    @Test
    public void generatesLogsAndSucceeds() throws IOException {
        runWdgen("sourcepath='" + mSource + "' targetpath='" + mTarget + "'");

        assertTrue(mLog.toString(), logged(Project.MSG_INFO, "[Info]    Property targetpath: " + mTarget));
        assertTrue(logged(Project.MSG_VERBOSE, "Parameter -sourcepath: " + mSource));
        assertTrue(logged(Project.MSG_INFO, "[Info]    2 files written to " + mTarget));
        assertTrue(new File(mTarget, "a.xml").isFile() && new File(mTarget, "b.xml").isFile());
        assertTrue(mLog.stream().anyMatch(l -> l.startsWith(Project.MSG_INFO + "|[Info]    WebDynpro generation finished")));
    }

    @Test
    public void emptySourcepathSkipsTheTask() throws IOException {
        runWdgen("sourcepath=''");

        assertTrue(logged(Project.MSG_INFO, "[Info]    Required property sourcepath is empty: Skipping task"));
    }

    @Test
    public void missingSourcepathEntryFailsBeforeTheGeneratorIsLoaded() {
        File lMissing = new File(mTemp.getRoot(), "missing");

        BuildException lFailure = assertThrows(BuildException.class, () -> runWdgen("sourcepath='" + lMissing + "'"));

        assertTrue(lFailure.getMessage(), lFailure.getMessage().contains(lMissing.getPath()));
        assertFalse(mLog.toString(), mLog.stream().anyMatch(l -> l.contains("Property sourcepath")));
    }

    @Test
    public void malformedFileIsLoggedAsErrorAndFailsTheBuild() throws IOException {
        File lBad = new File(mSource, "bad.xml");
        Files.write(lBad.toPath(), "<a><b></a>".getBytes("UTF-8"));

        BuildException lFailure = assertThrows(BuildException.class, () -> runWdgen("sourcepath='" + mSource + "'"));

        assertTrue(lFailure.getMessage().contains("Generation failed!"));
        assertTrue(mLog.toString(), mLog.stream().anyMatch(l -> l.startsWith(Project.MSG_ERR + "|[Error]   " + lBad + ": ")));
    }

    @Test
    public void deploymentAttributesReachTheGeneratorOnlyInDeploymentMode() throws IOException {
        File lMetadata = mTemp.newFolder("metadata");
        String lAttributes = "sourcepath='" + mSource + "' archivename='app.ear' dcname='my/dc' metadatapath='"
                + lMetadata + "' generates2x='true'";
        String[] lParameters = {"-deployment", "-archivename: app.ear", "-vendor: " + GenerationAnt.DEFAULT_VENDOR,
            "-dcname: my/dc", "-metadatapath: " + lMetadata, "-generates2x"};

        runWdgen(lAttributes + " deployment='true'");
        for (String lParameter : lParameters) {
            assertTrue(lParameter, logged(Project.MSG_VERBOSE, "Parameter " + lParameter));
        }

        // Without deployment, none of the deployment parameters may be echoed, not even the
        // -vendor default.
        runWdgen(lAttributes);
        for (String lParameter : lParameters) {
            assertFalse(lParameter, logged(Project.MSG_VERBOSE, "Parameter " + lParameter));
        }
    }

    @Test
    public void optionalAttributesReachTheGeneratorAndEmptyOnesAreReported() throws IOException {
        File lI18n = mTemp.newFolder("i18n");
        runWdgen("sourcepath='" + mSource + "' component='Main' componentinterfacedefinition='MainInterface'"
                + " package='com.example' test='true' projectlanguage='EN' language='de' addpaths='"
                + lI18n + "' i18npath='" + lI18n + "'");
        for (String lParameter : new String[] {"-component: Main", "-componentinterfacedefinition: MainInterface",
            "-package: com.example", "-test", "-projectlanguage: EN", "-language: de", "-addpaths: " + lI18n,
            "-i18npath: " + lI18n}) {
            assertTrue(lParameter, logged(Project.MSG_VERBOSE, "Parameter " + lParameter));
        }

        // The second run sets no optional attributes. An empty language gives an info note, and an
        // empty addpaths gives a warning text that is still logged at info priority.
        runWdgen("sourcepath='" + mSource + "'");
        assertTrue(logged(Project.MSG_INFO, "[Info]    Property language: Available languages are automatically determined!"));
        assertTrue(logged(Project.MSG_INFO, "[Warning] Optional property addpaths is empty."));
    }

    @Test
    public void classpathLoadsTheGeneratorInItsOwnLoaderAndReleasesIt() throws Exception {
        // The folder or jar that holds GenerationAnt's compiled classes. Naming it as the
        // classpath makes the task load the generator in a loader of its own.
        File lClasses = new File(GenerationAnt.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        runWdgen("sourcepath='" + mSource + "' targetpath='" + mTarget + "' classpath='" + lClasses + "'");

        assertFalse(mLog.toString(), mLog.stream().anyMatch(l -> l.contains("could not be loaded from specified classpath")));
        // While the generator ran, the Ant task was set on its own class, not on the one loaded here.
        assertTrue(mLog.toString(), mLog.contains("antTaskOfThisLoader|null"));
        assertTrue(new File(mTarget, "a.xml").isFile());
        // AntClassLoader registers as a build listener, so no listener with this classpath left
        // after the run means that loader was released.
        assertFalse(mProject.getBuildListeners().stream().anyMatch(l -> l instanceof AntClassLoader
                && ((AntClassLoader) l).getClasspath().contains(lClasses.getPath())));
        assertNull(GenerationAnt.getAntTask());
    }
}
