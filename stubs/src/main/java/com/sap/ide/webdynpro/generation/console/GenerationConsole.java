// Stand-in for the generator, which can't be had. It reads the command-line flags, checks that each
// source path entry is a folder whose .xml files are well-formed, and writes the checked files
// under the target path. Messages go to the console.
package com.sap.ide.webdynpro.generation.console;

import com.sap.ide.mmservices.core.checklayer.CheckResult;
import com.sap.ide.mmservices.core.checklayer.CheckResultEntry;
import com.sap.ide.mmservices.core.checklayer.ConsoleManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenerationConsole {

    public static final String COMMAND_PARAMETER_SOURCEPATH = "-sourcepath";
    public static final String COMMAND_PARAMETER_TARGETPATH = "-targetpath";
    public static final String COMMAND_PARAMETER_DEPLOYMENT = "-deployment";
    public static final String COMMAND_PARAMETER_ARCHIVE_NAME = "-archivename";
    public static final String COMMAND_PARAMETER_VENDOR = "-vendor";
    public static final String COMMAND_PARAMETER_DC_NAME = "-dcname";
    public static final String COMMAND_PARAMETER_METADATA_PATH = "-metadatapath";
    public static final String COMMAND_PARAMETER_GENERATE_S2X = "-generates2x";
    public static final String COMMAND_PARAMETER_COMPONENT = "-component";
    public static final String COMMAND_PARAMETER_COMPONENT_INTERFACE_DEFINITION = "-componentinterfacedefinition";
    public static final String COMMAND_PARAMETER_PACKAGE = "-package";
    public static final String COMMAND_PARAMETER_TEST = "-test";
    public static final String COMMAND_PARAMETER_PROJECT_LANGUAGE = "-projectlanguage";
    public static final String COMMAND_PARAMETER_LANGUAGE = "-language";
    public static final String COMMAND_PARAMETER_ADDPATHS = "-addpaths";
    public static final String COMMAND_PARAMETER_I18NPATH = "-i18npath";

    private static final List<String> SWITCHES = Arrays.asList(
            COMMAND_PARAMETER_DEPLOYMENT, COMMAND_PARAMETER_GENERATE_S2X, COMMAND_PARAMETER_TEST);
    private static final List<String> VALUE_PARAMETERS = Arrays.asList(
            COMMAND_PARAMETER_SOURCEPATH, COMMAND_PARAMETER_TARGETPATH, COMMAND_PARAMETER_ARCHIVE_NAME,
            COMMAND_PARAMETER_VENDOR, COMMAND_PARAMETER_DC_NAME, COMMAND_PARAMETER_METADATA_PATH,
            COMMAND_PARAMETER_COMPONENT, COMMAND_PARAMETER_COMPONENT_INTERFACE_DEFINITION,
            COMMAND_PARAMETER_PACKAGE, COMMAND_PARAMETER_PROJECT_LANGUAGE, COMMAND_PARAMETER_LANGUAGE,
            COMMAND_PARAMETER_ADDPATHS, COMMAND_PARAMETER_I18NPATH);

    /** Static, so that it can still be read on the class after the run has ended. */
    private static boolean mErrorIndicator = false;

    private final int mLogLevel;
    /** The checked files of the last generate call, each under its path relative to its entry. */
    private final Map<Path, Path> mCheckedFiles = new LinkedHashMap<Path, Path>();

    /**
     * The configuration file and the metadata path are not read by this stand-in.
     */
    public GenerationConsole(int logLevel, String configurationFile, String metadataPath) {
        mLogLevel = logLevel;
        setErrorIndicator(false);
    }

    public static boolean isErrorIndicator() {
        return mErrorIndicator;
    }

    public static void setErrorIndicator(boolean errorIndicator) {
        mErrorIndicator = errorIndicator;
    }

    /** "" for an empty path or an existing folder, else a message naming the path. */
    public static String checkMetadataPath(String metadataPath) {
        if (metadataPath.length() == 0 || new File(metadataPath).isDirectory()) {
            return "";
        }
        return "Metadata path " + metadataPath + " is not an existing folder";
    }

    public boolean hasErrors() {
        return isErrorIndicator();
    }

    public boolean isLogging() {
        return mLogLevel > 0;
    }

    public void generate(String[] args) {
        long lStartingTime = System.currentTimeMillis();
        String lSourcepath = "";
        String lTargetpath = "";
        for (int i = 0; i < args.length; i++) {
            String lFlag = args[i].toLowerCase(Locale.ROOT);
            if (SWITCHES.contains(lFlag)) {
                printMessage(4, "Parameter " + lFlag);
            } else if (VALUE_PARAMETERS.contains(lFlag) && i + 1 < args.length) {
                String lValue = args[++i];
                printMessage(4, "Parameter " + lFlag + ": " + lValue);
                if (lFlag.equals(COMMAND_PARAMETER_SOURCEPATH)) {
                    lSourcepath = lValue;
                } else if (lFlag.equals(COMMAND_PARAMETER_TARGETPATH)) {
                    lTargetpath = lValue;
                }
            } else {
                printMessage(2, "Unknown parameter " + args[i]);
            }
        }

        CheckResult lCheckResult = new CheckResult();
        mCheckedFiles.clear();
        for (String lEntry : lSourcepath.split(File.pathSeparator)) {
            checkEntry(lEntry, lCheckResult);
        }
        showCheckResult(lCheckResult);
        if (lCheckResult.getErrorCount() > 0) {
            setErrorIndicator(true);
            return;
        }

        if (lTargetpath.length() > 0) {
            Path lTargetFolder = Paths.get(lTargetpath);
            try {
                for (Map.Entry<Path, Path> lFile : mCheckedFiles.entrySet()) {
                    Path lTarget = lTargetFolder.resolve(lFile.getKey());
                    Files.createDirectories(lTarget.getParent());
                    Files.copy(lFile.getValue(), lTarget, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                printMessage(2, "Writing to " + lTargetpath + " failed: " + e);
                return;
            }
            printMessage(1, mCheckedFiles.size() + " files written to " + lTargetpath);
            printTime(lStartingTime, "Generation time");
        }
    }

    private void checkEntry(String entry, CheckResult checkResult) {
        if (!new File(entry).isDirectory()) {
            checkResult.addEntry(new CheckResultEntry(0, "Source path entry " + entry + " is not a folder"));
            return;
        }
        Path lEntry = Paths.get(entry);
        List<Path> lXmlFiles;
        try (Stream<Path> lFiles = Files.walk(lEntry)) {
            lXmlFiles = lFiles.filter(f -> f.toString().endsWith(".xml") && Files.isRegularFile(f))
                    .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            checkResult.addEntry(new CheckResultEntry(0, "Source path entry " + entry + " can't be read: " + e));
            return;
        }
        if (lXmlFiles.isEmpty()) {
            checkResult.addEntry(new CheckResultEntry(1, "Source path entry " + entry + " holds no .xml file"));
        }
        for (Path lXmlFile : lXmlFiles) {
            try {
                DocumentBuilder lBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                lBuilder.setErrorHandler(new DefaultHandler()); // throws on a fatal error, prints nothing
                lBuilder.parse(lXmlFile.toFile());
                mCheckedFiles.put(lEntry.relativize(lXmlFile), lXmlFile);
            } catch (SAXException | IOException | ParserConfigurationException e) {
                checkResult.addEntry(new CheckResultEntry(0, lXmlFile + ": " + e.getMessage()));
            }
        }
    }

    /** Errors go to standard error and set the error indicator; the rest goes to standard output. */
    public void printMessage(int category, String messageText) {
        switch (category) {
            case 2 :
                System.err.println("[Error]   " + messageText);
                setErrorIndicator(true);
                break;
            case 3 :
                System.out.println("[Warning] " + messageText);
                break;
            case 4 :
                System.out.println(messageText);
                break;
            default :
                System.out.println("[Info]    " + messageText);
        }
    }

    protected void showCheckResult(CheckResult checkResult) {
        for (CheckResultEntry lEntry : checkResult.getEntries()) {
            (lEntry.isError() ? System.err : System.out).println(ConsoleManager.getCheckResultAsString(lEntry));
        }
    }

    public void printTime(long startingTime, String text) {
        printMessage(1, text + ": " + (System.currentTimeMillis() - startingTime) + " ms");
    }

    protected void cleanup() {
        mCheckedFiles.clear();
    }
}
