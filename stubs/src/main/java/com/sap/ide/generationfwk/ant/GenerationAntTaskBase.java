// Stand-in for the generation framework's Ant task base, which can't be had: the attributes of
// the <wdgen> syntax that WDGenAntTask does not hold itself, and the helpers it calls.
package com.sap.ide.generationfwk.ant;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public abstract class GenerationAntTaskBase extends Task {

    private String mSourcepath = "";
    private String mTargetpath = "";
    private boolean mDeployment = false;
    private String mArchivename = "";
    /** Stays null until set, so that the task can put in the generator's default vendor. */
    private String mVendor = null;
    private String mDcname = "";
    private boolean mTest = false;
    private String mLanguage = "";
    private String mAddpaths = "";
    private String mI18npath = "";
    private String mClasspath = null;

    /** Fails the build on a sourcepath entry that is not an existing folder. */
    protected void checkParameters() throws BuildException {
        String[] lEntries = getSourcepathAsPath().list();
        for (int i = 0; i < lEntries.length; i++) {
            if (!new File(lEntries[i]).isDirectory()) {
                throw new BuildException("[Error]   Sourcepath entry " + lEntries[i] + " is not an existing folder");
            }
        }
    }

    protected void logStackTrace(Throwable throwable) {
        StringWriter lTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(lTrace));
        log(lTrace.toString(), Project.MSG_VERBOSE);
    }

    public Path getSourcepathAsPath() {
        return new Path(getProject(), mSourcepath);
    }

    public Path getAddpathsAsPath() {
        return new Path(getProject(), mAddpaths);
    }

    public Path getI18npathAsPath() {
        return new Path(getProject(), mI18npath);
    }

    public String getSourcepath() {
        return mSourcepath;
    }

    public void setSourcepath(String sourcepath) {
        mSourcepath = sourcepath;
    }

    public String getTargetpath() {
        return mTargetpath;
    }

    public void setTargetpath(String targetpath) {
        mTargetpath = targetpath;
    }

    public boolean isDeployment() {
        return mDeployment;
    }

    public void setDeployment(boolean deployment) {
        mDeployment = deployment;
    }

    public String getArchivename() {
        return mArchivename;
    }

    public void setArchivename(String archivename) {
        mArchivename = archivename;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    public String getDcname() {
        return mDcname;
    }

    public void setDcname(String dcname) {
        mDcname = dcname;
    }

    public boolean isTest() {
        return mTest;
    }

    public void setTest(boolean test) {
        mTest = test;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getAddpaths() {
        return mAddpaths;
    }

    public void setAddpaths(String addpaths) {
        mAddpaths = addpaths;
    }

    public String getI18npath() {
        return mI18npath;
    }

    public void setI18npath(String i18npath) {
        mI18npath = i18npath;
    }

    public String getClasspath() {
        return mClasspath;
    }

    public void setClasspath(String classpath) {
        mClasspath = classpath;
    }
}
