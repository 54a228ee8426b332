package com.eltelor.modules.dts.editor.tql;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads Module classes at runtime.  A package defines the
 * expected location of the new classes.  Classes in that package
 * (or sub-packages of it) are checked to determine they implement
 * some desired interface.
 *
 */

@Deprecated
public class TQLLoader {

	  private static final int CLASS_EXTENSION_LENGTH = ".class".length();
	  private static final String MODULE_DIR = "lib"+File.separator+"modules";

	  private Class moduleClass;
	  private ArrayList<String> errorList;
	  private ArrayList<String> nameList;
	  private ArrayList<Object> classList;

	  private String packageName = "com.eltelor.modules.dts.editor.tql";
	  private String moduleDir;
	  private ClassLoader moduleLoader;

	  /* Create Module Loader.
	   */
	  public TQLLoader() {
	    errorList = new ArrayList<String>();
	    nameList = new ArrayList<String>();
	    classList = new ArrayList<Object>();
        File workingDir = new File(System.getProperty("user.dir"));
      
	    // Modules live beside the working directory, not under it: a working directory of
	    // "/app/bin" gives "/app/lib/modules".
	    moduleDir = workingDir.getParent()+File.separator+MODULE_DIR;
	    System.out.println("TQLLoader.dir="+moduleDir);
	    try {
	      moduleLoader = new URLClassLoader(new URL[] { new File(moduleDir).toURI().toURL() }, TQLLoader.class.getClassLoader());
	    } catch (MalformedURLException e) {
	      moduleLoader = TQLLoader.class.getClassLoader();
	    }
	} //TQLLoader()
	  
	  //---------------------------------------------------------------------------
	  // Error handling
	  //---------------------------------------------------------------------------
	  public List<String> getErrors() {
	    return errorList;
	  } //getErrors()

	  private void addError(String error) {
	    errorList.add(error);
	  } //addError(String)

	  //---------------------------------------------------------------------------
	  // Module Class Loading
	  //---------------------------------------------------------------------------
	  /* Iterate through the class files to find Module classes. 
	   */
	  public List<Object> getClasses(Class interfaceClass) {
	    // Each call replaces the target interface and clears the results of earlier calls, so the
	    // returned list is overwritten by the next call.
	    moduleClass = interfaceClass;

	    // Reset the lists.
	    errorList.clear();
	    nameList.clear();
	    classList.clear();

	    // append Module package dir to classpath
	    String classPath = System.getProperty("java.class.path", ".");
	    // The module directory is searched last, so a class already found on the normal classpath
	    // wins over the copy in the module directory.
	    classPath = classPath + File.pathSeparator + moduleDir;

	    // split the class path at the path separator
	    StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);

	    new ArrayList<File>(); 
	    while (tokenizer.hasMoreTokens()) {
	    	processPathElement(tokenizer.nextToken());
	    }

	    return classList;
	  } //getClasses()

	  /** If pathElement is zip/jar file or directory full of class files,
	      call into other methods to do the real bulldozing. */
	  private void processPathElement(String pathElement) {
	    File file = new File(pathElement);
	    try {
	      if (file.isDirectory()) {
	        getFilesFromDirectory(file);
	      } else if (isZipOrJar(file)) {
	        getFilesFromZipOrJar(new ZipFile(file));
	      }
	    } catch (Exception e) {
	      // A failing element is recorded and skipped, so one bad jar does not stop the scan of
	      // the others.
	      addError("Error processing classpath element '" + file.getName() + "'.");
	    }
	  } //processPathElement(String)

	  /** Look at each file in zip/jar file and add
	      any file that ends with ".class". */
	  private void getFilesFromZipOrJar(ZipFile zipFile) {
	    Enumeration iter = zipFile.entries();
	    while (iter.hasMoreElements()) {
	      ZipEntry entry = (ZipEntry)iter.nextElement();
	      String className = getClassName(entry.getName(), 0);
	      if (isValidClassName(className)) {
	        addClass(className);
	      }
	    }
	  } //getFilesFromZipOrJar(ZipFile)

	  private void getFilesFromDirectory(File dir) {
	    // The prefix length plus one for the separator, so relative paths start at the package
	    // root, e.g. root "/a/b" (length 4) gives startIndex 5 and "/a/b/com/X.class" becomes
	    // "com.X".
	    getFilesFromDirectory(dir, dir.getAbsolutePath().length() + 1);
	  } //getFilesFromDirectory(File)

	  /** Walk the directory tree; startIndex marks where the class path root ends. */
	  private void getFilesFromDirectory(File dir, int startIndex) {
	    // For a directory that cannot be read, list() returns null, which is thrown out of the
	    // loop and recorded as an error by the caller.
	    String [] filenames = dir.list();
	    for (String filename : filenames) {
	      File file = new File(dir, filename);
	      if (file.isDirectory()) {
	        getFilesFromDirectory(file, startIndex);
	      } else {
	        String className = getClassName(file.getAbsolutePath(), startIndex);
	        if (isValidClassName(className)) {
	          addClass(className);
	        }
	      }
	    }
	  } //getFilesFromDirectory(File,int)
	  
	  /** Make sure the given File can be handled by java.util.zip.ZipFile */
	  private boolean isZipOrJar(File file) {
	    String name = file.getName().toLowerCase();
	    if (!name.endsWith(".jar") && !name.endsWith(".zip")) {
	      return false;
	    }
	    return true;
	  } //isZipOrJar(File)

	  /** Strip the ".class" (CLASS_EXTENSION_LENGTH) off of the filename 
	      and return the "full.path.to.className". */
	  private String getClassName(String filename, int startIndex) {
	    if (!filename.endsWith(".class")) {
	      return null;
	    }
	    // Change file path characters to java package characters.
	    String packageBase = filename;
	    packageBase = filename.replace(File.separatorChar, '.');
	    packageBase = packageBase.replace('/', '.');

	    // Zip entries use '/' and start at index 0; directory paths use the platform separator and
	    // start after the root, so both end up as dotted names without ".class".
	    String className = packageBase.substring(startIndex, packageBase.length() - CLASS_EXTENSION_LENGTH);

	    return className;
	  } //getClassName(String,int)

	  /** Return true if this is a class in the packageName package and is not
	      an inner class ($). */
	  private boolean isValidClassName(String className) {
	    if (className == null) {
	      return false;
	    }
	    // The trailing dot keeps classes of a sibling package with a longer name from matching,
	    // and any '$' excludes nested and anonymous classes.
	    if (className.startsWith(packageName+".") && className.indexOf("$") == -1) {
	      return true;
	    }
	    return false;
	  } //isValidClassName(String)

	  /** Add class to the list if it implements our Module interface */
	  private void addClass(String className) {
	    // The same class can appear in more than one classpath element, and only its first
	    // successful load is kept.
	    if (nameList.contains(className)) {
	      return; // don't want to add the same class twice
	    }
	    Object module = createModule(className);
	    if(module != null) {
	      classList.add(module); 
	      nameList.add(className);
	    }
	  } //addClass(String)

	    /** Create a Class object for the specified className and check
	        whether it implements the Module interface. */
	    public Object createModule(String className) {
	        // The class is loaded and initialised with Class.forName, so its static initialisers
	        // run even if it is later rejected.
	        Class clazz = null;
			try {
				clazz = Class.forName(className, true, moduleLoader);
			} catch (ClassNotFoundException e) {
				addError("Module class '" + className + "' not found.");
				return null;
			} catch (LinkageError e) {
				e.printStackTrace();
				addError("Linkage error on Module class '" + className + "'.");
				return null;
			}
			// Classes that load but don't implement the requested interface are dropped without
			// recording an error.
			if (!moduleClass.isAssignableFrom(clazz)) {
			    return null;
			}
			if (!hasNoArgConstructor(clazz)) {
			    return null;
			}
			try {
				// InstantiationException (an abstract class, for example) is ignored, so no error
				// is recorded for it.
				return clazz.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				addError("Error loading Module class '" + className + "': unable to access.");
			}
			return null;
	    }	//createModule(String)
	  
	  private boolean hasNoArgConstructor(Class cls) {
	    try {
	      cls.getConstructor();
	      return true;
	    } catch (NoSuchMethodException e) {
	      return false;
	    }
	  } //hasNoArgConstructor(Class)

	}
