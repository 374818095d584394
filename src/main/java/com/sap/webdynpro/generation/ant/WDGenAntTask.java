/*
 * Runs a code generator from an Ant build by reflection: the generator class is loaded, from an
 * isolated class loader when a classpath is given and otherwise from the task's own loader. The
 * task's properties become a flag/value argument array, and each flag string is read from a public
 * static constant of the generator class. Calls must go in this order: setAntTask, then main, then
 * isErrorIndicator, then clearAntTask. A generator loader created from the classpath is released
 * before a failure is rethrown and again after the last call.
 */
package com.sap.webdynpro.generation.ant;

import com.sap.ide.generationfwk.ant.GenerationAntTaskBase;
import com.sap.ide.generationfwk.util.file.FileService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Ant task for starting the design time generation of Web Dynpro source and 
 * metadata files.<br> 
 * <br>Syntax: 
 *      <pre><code>&lt;<em>wdgen</em>
 *      sourcepath = "<em>pathName</em>"
 *      [ targetpath = "<em>pathName</em>" ]
 *      [ deployment = "<em>boolean</em> ]
 *      [ archivename = "<em>fileName</em>" ]
 *      [ vendor = "<em>vendorName</em>" ]
 *      [ dcname = "<em>nameSpace</em>" ]
 *      [ metadatapath = "<em>pathName</em>" ]
 *      [ component = "<em>componentName</em>"
 *      [ componentinterfacedefinition = "<em>fileName</em>"
 *      [ package = "<em>name</em>" ]
 *      [ test = "<em>boolean</em> ]
 *      [ language = "<em>pathName</em>" ]
 *      [ addpaths = "<em>pathName</em>" ]
 *      [ i18npath = "<em>pathName</em>" ]
 *      [ projectlanguage = "EN" ]
 *      [ generates2x = "<em>boolean</em> ]
 *      [ classpath = "<em>pathName</em>" ] /&gt;</code></pre>
 * 
 * @see com.sap.ide.generationfwk.ant.GenerationAntTaskBase
 */
public class WDGenAntTask extends GenerationAntTaskBase {
    
    public static final String TASK_NAME 			= "wdgen";

	/**
	 * Named as a string so the generator is resolved at run time from the configured classpath
	 * instead of being linked when this task is compiled.
	 */
	private static final String GENERATOR_CLASS_NAME = "com.sap.webdynpro.generation.ant.GenerationAnt";
	
	/**
	 * These defaults are empty strings, and the setters ignore null, so the length() checks in
	 * execute never meet null for these properties.
	 */
	private String mPackage = "";
	private String mComponent = "";
	private String mComponentInterfaceDefinition = "";
	private String mMetadataPath = "";
	
	private String mProjectLanguage = "";
	private boolean mGenerateS2X = false;
	
	public WDGenAntTask() {
		super();
		// Sets the name Ant shows as the prefix of this task's log lines.
		this.setTaskName(TASK_NAME);
	}

    /**
     * Execution of the ant task.
     * In this method the parameters of the task are passed to the generator,
     * the generator is started and, if needed, unneeded resources are 
     * cleared afterwards.
     */
    public final void execute() throws BuildException{
    	
    	log("");		// empty line for improved log flow
        // An empty sourcepath ends the task here, before checkParameters runs and before any class
        // loader is created.
        if (getSourcepath().length() <= 0) {
        	log("[Info]    Required property sourcepath is empty: Skipping task");
    		return;
        }
        
        this.checkParameters();
        
		Class lGenerationClass = getGeneratorClass(getClasspath(), GENERATOR_CLASS_NAME);

		setDefaultValues(lGenerationClass);
		
		// setting the Ant task at the generation ant class
		try {
			// Looked up with Task as its parameter type and invoked on null, so the generator must
			// declare a public static setAntTask(Task). The lookup only matches because both
			// classes see the same Task class, which the package root added in createClassLoader
			// guarantees.
			Method lMethod = lGenerationClass.getMethod(
				"setAntTask", 
				new Class[] {
					Task.class
				});
			lMethod.invoke(
				null,
				new Object[] {
					this
				});
		} catch (BuildException be) {
			// A BuildException keeps its own message and is only rethrown after the loader is
			// released. Any other reflection failure is reported below as a missing method,
			// including an exception thrown inside setAntTask.
			destroyClassLoader(lGenerationClass);
			throw be;
		} catch (Exception e) {
			log("[Error]   Method setAntTask(org.apache.tools.ant.Task) of class " + lGenerationClass.getName() + " not found");
			logStackTrace(e);
			destroyClassLoader(lGenerationClass);
			throw new BuildException("[Error]   Generation failed: " + e.getMessage());
		}
        
		// creating the parameter string array for the generation ant class
        Vector<String> lArgumentVector = new Vector<String>();

        // Always true at this point because of the early return above. The raw path string is
        // passed on, and the split list is only logged.
        if (getSourcepath().length() > 0 ) {
            log("[Info]    Property sourcepath ...");
            Path lSourcepath = getSourcepathAsPath();
            for (int i = 0; i < lSourcepath.list().length; i++) {
            	log("[Info]       " + lSourcepath.list()[i]);
			}
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_SOURCEPATH"));
            lArgumentVector.add(getSourcepath());
        }

        if (getTargetpath().length() > 0 ) {
            log("[Info]    Property targetpath: " + getTargetpath());
        	lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_TARGETPATH"));
        	lArgumentVector.add(getTargetpath());
        }
        
        // archivename, vendor, dcname, metadatapath and generates2x are only passed when
        // deployment is on. Without deployment, values set for them are ignored.
        if (isDeployment()) {
        	lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_DEPLOYMENT"));

	        if (getArchivename().length() > 0) {
	            log("[Info]    Property archivename: " + getArchivename());
		        lArgumentVector.addElement(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_ARCHIVE_NAME"));
		        lArgumentVector.addElement(getArchivename());
	        }
	        
	        if (getVendor().length() > 0) {
	            log("[Info]    Property vendor: " + getVendor());
	        	lArgumentVector.addElement(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_VENDOR"));
	        	lArgumentVector.addElement(getVendor());
	        }
	        
	        if (getDcname().length() > 0) {
	            log("[Info]    Property dcname: " + getDcname());
	        	lArgumentVector.addElement(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_DC_NAME"));
	        	lArgumentVector.addElement(getDcname());
	        }
            
            if ( getMetadatapath().length() > 0 ) {
                log("[Info]    Property metadatapath: " + getMetadatapath());
                lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_METADATA_PATH"));
                lArgumentVector.add(getMetadatapath());
            }
        	
             // switching generation of S2X descriptor files
            if ( getGenerates2x() ) {
                log("[Info]    Property generates2x is true: S2X files will be generated");
                lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_GENERATE_S2X"));
            } 
            else {
                log("[Info]    Property generates2x is false: S2X files will not be generated");
            }
        	
        }

        if (getComponent().length() > 0 ) {
            log("[Info]    Property component: " + getComponent());
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_COMPONENT"));
            lArgumentVector.add(getComponent());
        }
        
        if (getComponentinterfacedefinition().length() > 0 ) {
            log("[Info]    Property componentinterfacedefinition: " + getComponentinterfacedefinition());
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_COMPONENT_INTERFACE_DEFINITION"));
            lArgumentVector.add(getComponentinterfacedefinition());
        }
        
        if (getPackage().length() > 0 ) {
            log("[Info]    Property package: " + getPackage());
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_PACKAGE"));
            lArgumentVector.add(getPackage());
        }

        if (isTest()) {
            // switching generation process test mode
            log("[Info]    Property test is true: Test mode is switched on!");
        	lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_TEST"));
        }
        
        if (getProjectlanguage().length() > 0 ) {
            log("[Info]    Property projectlanguage: " + getProjectlanguage());
           lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_PROJECT_LANGUAGE"));
            lArgumentVector.add(getProjectlanguage());
        }
        
        // When no language is given, no flag is added and the generator chooses the languages
        // itself.
        if (getLanguage().length() > 0 ) {
            log("[Info]    Property language: " + getLanguage());
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_LANGUAGE"));
            lArgumentVector.add(getLanguage());
        }
        else {
            log("[Info]    Property language: Available languages are automatically determined!");
        }
        
        if (getAddpaths().length() > 0) {
            log("[Info]    Property addpaths ...");
            Path lAddpaths = getAddpathsAsPath();
            for (int i = 0; i < lAddpaths.list().length; i++) {
            	// Each addpaths element is logged as file name, then directory.
            	log("[Info]       " + FileService.getFileName(lAddpaths.list()[i]) + " - " + FileService.getFilePath(lAddpaths.list()[i]));
			}
        	lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_ADDPATHS"));
        	lArgumentVector.add(getAddpaths());
        } 
        else {
            log("[Warning] Optional property addpaths is empty.");
        }

        if (getI18npath().length() > 0 ) {
            log("[Info]    Property i18npath ...");
            Path lI18npath = getI18npathAsPath();
            for (int i = 0; i < lI18npath.list().length; i++) {
            	log("[Info]       " + lI18npath.list()[i]);
			}
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_I18NPATH"));
            lArgumentVector.add(getI18npath());
        }
        else {
            log("[Info]    Optional property i18npath is empty");
        }

        // A zero-length array argument makes toArray allocate a String[] of exactly the vector's
        // size.
        String[] lArguments = lArgumentVector.toArray(new String[0]);

        // starting the generator 
		try {
			// The parameter type is lArguments.getClass(), which is String[].class. The array is
			// wrapped in an Object[] so invoke passes it as the single argument of main instead of
			// spreading it over several parameters.
			Method lMethod = lGenerationClass.getMethod(
				"main", 
				new Class[] {
					lArguments.getClass()
				});
			lMethod.invoke(
				null,
				new Object[] {
					lArguments
				});
		} catch (InvocationTargetException it) {
			destroyClassLoader(lGenerationClass);
			// If main threw an Error, only that Error's message becomes the BuildException, with
			// no stack trace logged. Any other exception from main is logged with its stack trace
			// and reported with a generic message.
			if (it.getTargetException() != null && it.getTargetException() instanceof Error) {
				throw new BuildException(it.getTargetException().getMessage());
			}
			log("[Error]   Calling method main(String[]) of class " + lGenerationClass.getName() + " failed");
			logStackTrace(it);
			throw new BuildException("[Error]   Generation failed!");					
		} catch (BuildException be) {
			destroyClassLoader(lGenerationClass);
			throw be;
		} catch (Exception e) {
			log("[Error]   Calling method main(String[]) of class " + lGenerationClass.getName() + " failed");
			logStackTrace(e);
			destroyClassLoader(lGenerationClass);
			throw new BuildException("[Error]   Generation failed: " + e.getMessage());					
		}
		
		// checking for an error indicated by the generation ant class
		try {
			// Returning normally from main does not mean success. The generator's static
			// isErrorIndicator() decides, and a true value fails the build.
			Method lMethod = lGenerationClass.getMethod(
				"isErrorIndicator", 
				new Class[] {
				});
			Boolean lErrorIndicator = (Boolean) lMethod.invoke(
				null,
				new Object[] {
				});
			// If the method returns null, the unboxing throws here. That exception lands in the
			// generic catch below and is reported as a missing method.
			if (lErrorIndicator) {
				destroyClassLoader(lGenerationClass);
				throw new BuildException("[Error]   Generation failed!");
			}				
		} catch (BuildException be) {
			destroyClassLoader(lGenerationClass);
			throw be;
		} catch (Exception e) {
			log("[Error]   Method isErrorIndicator() of class " + lGenerationClass.getName() + " not found");
			logStackTrace(e);
			destroyClassLoader(lGenerationClass);
			throw new BuildException("[Error]   Generation failed!");
		}
	
		// calling the clearAntTask method at the generation ant class
		try {
			// Only reached when generation succeeded. The failure paths above end the task without
			// calling clearAntTask.
			Method lMethod = lGenerationClass.getMethod(
				"clearAntTask", 
				new Class[] {
				});
			lMethod.invoke(
				null,
				new Object[] {
				});
		} catch (BuildException be) {
			destroyClassLoader(lGenerationClass);
			throw be;
		} catch (Exception e) {
			log("[Error]   Method clearAntTask() of class " + lGenerationClass.getName() + " not found");
			logStackTrace(e);
			destroyClassLoader(lGenerationClass);
			throw new BuildException("[Error]   Generation failed: " + e.getMessage());
		}

		// clearing the classloader for the Web Dynpro generation if needed
		destroyClassLoader(lGenerationClass);
		
		log("");		// empty line for improved log flow
    }

    /**
     * Initializes the class through the classpath loader, so its static initializers run now. If
     * that fails, the isolated loader is discarded and the task's own loader is tried. Failing
     * both ends the build with a BuildException.
     */
    private Class getGeneratorClass(String classpath, String className) throws BuildException {
        ClassLoader lClassLoader = createClassLoader(classpath);
        if (lClassLoader != null) {
            try {
            	return Class.forName(className, true, lClassLoader);
    		} catch (ClassNotFoundException e) {
    			log("[Warning] Class " + className + " could not be loaded from specified classpath");
    			logStackTrace(e);
    			// createClassLoader returns the task's own loader when no classpath is set. That
    			// loader is neither cast nor cleaned up; only a loader created here is.
    			if (lClassLoader != this.getClass().getClassLoader()) {
    				((AntClassLoader) lClassLoader).cleanup(); // also removes it as a build listener
    			}
    		}         
        }

		try {
			// loadClass does not initialize the class. Static initialization happens on the first
			// reflective call to setAntTask.
			return this.getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			log("[Error]   Class " + className + " could not be loaded");
			logStackTrace(e);
			destroyClassLoader(this.getClass());
			throw new BuildException("[Error]   Generation failed!");
		}
    }

    /**
     * Returns a new AntClassLoader for a non-empty classpath, otherwise the loader that loaded
     * this task. Callers tell the two cases apart by identity comparison with
     * this.getClass().getClassLoader().
     */
    private ClassLoader createClassLoader(String classpath) {
        if ( classpath != null && classpath.length() > 0 ) {
        	// Parses the classpath string into its separate elements, resolving relative entries
        	// against the project.
        	Path lPath = new Path(this.getProject(), classpath);
            log("[Info]    Classpath ...");
			for (int i = 0; i < lPath.list().length; i++) {
	            log("[Info]       " + FileService.getFileName(lPath.list()[i]) + " - " + FileService.getFilePath(lPath.list()[i]));
			}
        	// A null parent makes Ant's loader the parent, and setIsolated(TRUE) means classes missing
        	// from the given classpath raise ClassNotFoundException instead of falling back to it.
        	// The generator and its dependencies therefore come only from this path, but Ant's own
        	// package always comes from Ant's loader, so the generator shares Ant's Task class.
        	AntClassLoader lClassLoader = new AntClassLoader(null, this.getProject(), lPath, false);
            // Isolation has to be set before any class is requested, because it decides where the
            // loader looks for classes.
            lClassLoader.setIsolated(Boolean.TRUE);
            lClassLoader.addSystemPackageRoot("org.apache.tools.ant");
            return lClassLoader;
        }
        return this.getClass().getClassLoader();
    }

    /**
     * Releases the loader that defined the given class, but only when it is an AntClassLoader
     * other than the task's own. A loader built with a project registers itself as a build
     * listener, so cleanup is followed by removing that listener.
     */
    private void destroyClassLoader(Class clazz) {
		// The task's own loader is shared with the task and other tasks, so it is not released.
		if (clazz.getClassLoader() instanceof AntClassLoader
				&& clazz.getClassLoader() != this.getClass().getClassLoader()) {
			AntClassLoader lAntClassLoader = (AntClassLoader) clazz.getClassLoader();
			lAntClassLoader.cleanup();
			this.getProject().removeBuildListener(lAntClassLoader);
		}
    }

	/**
	 * Reads a public static String constant of the generator. getField finds public fields only,
	 * and get(null) needs a static field. A missing field, an instance field or a non-String value
	 * all release the loader and end the build with a BuildException.
	 */
	private String getStringConstantValue(Class classObject, String constantName) throws BuildException {
		try {
			Field lField = classObject.getField(constantName);
			return (String) lField.get(null);
		} catch (Exception e) {
			log("[Error]   Attribute " + constantName + " of class " + classObject.getName() + " not found");
			logStackTrace(e);
			destroyClassLoader(classObject);
			throw new BuildException("[Error]   Generation failed: " + e.getMessage());
		}				
	}
	
	/**
	 * Vendor is only replaced when the inherited getter returns null. An empty vendor string is
	 * not null and is left as it is.
	 */
	private void setDefaultValues(Class classObject) throws BuildException {
		// Runs before setAntTask, so the DEFAULT_VENDOR constant is read before the generator has
		// been given the task.
		if (getVendor() == null) {
			this.setVendor(getStringConstantValue(classObject, "DEFAULT_VENDOR"));
		}		
	}

	// GETTER AND SETTERS FOR THE WEB DYNPRO ANT TASK PARAMETERS
	
    private String getPackage() {
    	// Getters stay private because Ant only needs the public setters to apply build-file
    	// attributes.
    	return this.mPackage;
    }
    
    private String getComponent() {
    	return this.mComponent;
    }
    
    private String getComponentinterfacedefinition() {
    	return this.mComponentInterfaceDefinition;
    }
    
    private String getMetadatapath() {
        return this.mMetadataPath;
    }
    
    /**
     * Ant calls this for the package attribute. A null argument keeps the previous value, which
     * starts as an empty string.
     */
    public final void setPackage(String packageName) {
    	if (packageName != null) {
    		this.mPackage = packageName;
    	}
    }

    /**
     * A null argument keeps the previous value, so getComponent never returns null.
     */
    public final void setComponent(String component) {
    	if (component != null) {
    		this.mComponent = component;
    	}
    }
    
    /**
     * A null argument is ignored, and an empty value means no flag is passed to the generator.
     */
    public final void setComponentinterfacedefinition(String componentInterfaceDefinition) {
    	if (componentInterfaceDefinition != null) {
    		this.mComponentInterfaceDefinition = componentInterfaceDefinition;
    	}
    }
    
    /**
     * Only used when deployment is on. A value set without deployment is not passed to the
     * generator.
     */
    public final void setMetadatapath(String metadataPath) {
        if (metadataPath != null) {
            this.mMetadataPath = metadataPath;
        }
    }

    /**
     * A null argument is ignored. A non-empty value is passed under
     * COMMAND_PARAMETER_PROJECT_LANGUAGE.
     */
    public final void setProjectlanguage(String projectLanguage) {
    	if (projectLanguage != null) {
    		this.mProjectLanguage = projectLanguage;
    	}
    }
    
    private String getProjectlanguage() {
        return this.mProjectLanguage;
    }
    
    /**
     * Ant converts the attribute text to a boolean, so "true", "yes" and "on" turn it on. The flag
     * only reaches the generator when deployment is also on.
     */
    public final void setGenerates2x(boolean generateS2X) {
    	this.mGenerateS2X = generateS2X;
    }
    
    /**
     * Read only inside the deployment branch of execute.
     */
    private boolean getGenerates2x() {
    	return this.mGenerateS2X;
    }
}
