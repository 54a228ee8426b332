package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.xmldigester.XMLDigester;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Handles the I/O for Template files.
 */
public class TemplateFileIO
{
	private static final boolean debug = false;

	static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>";
	static final String V1HEADER = "<!-- DTS Concept Template Specification File V1 -->";
	static final String V2HEADER = "<!-- DTS Concept Template Specification File V2 -->";
	static final String V3HEADER = "<!-- DTS Concept Template Specification File V3 -->";
	static final String V4HEADER = "<!-- DTS Concept Template Specification File V4 -->";

	public static final String TEMPLATE_EXT = ".tpl";
	public static final String TEMPLATE_SUBDIR = "templateeditor";
	private static final String OLD_TEMPLATE_FILE = "templates.xml";

	private static final String TEMPLATE_PROPERTY = "Template update";

	private static final TemplateFileIO INSTANCE = new TemplateFileIO();

	private final HashMap<String,Template> templates = new HashMap<String, Template>();
	private String error = "";

	private TemplateFileIO()
	{
	}

	public static TemplateFileIO getInstance()
	{
		return INSTANCE;
	}

	public synchronized String[] getTemplateNames()
	{
		// An empty map is read as "not loaded yet", so with no templates on disk every call reads
		// the directory again and overwrites the stored error.
		if(templates.size() == 0)   // if not processed, load template files.
			error = readTemplateFiles();

		String[] names = new String[templates.size()];
		Iterator<String> iter = templates.keySet().iterator();
		int i = 0;
		while(iter.hasNext())
		{
			// The displayed name comes from the Template itself, not from the map key; both are
			// the same because every put in this class uses getName() as its key.
			names[i++]= templates.get(iter.next()).getName();
		}
		// Names are sorted without regard to case, so "abc" and "ABD" come out next to each other.
		Arrays.sort(names, new Comparator()
			{
				public int compare(Object a, Object b)
				{
					return ((String)a).compareToIgnoreCase((String)b);
				}
			});
		return names;
	}

	public synchronized String getLoadErrorString()
	{
		// Handed out once, so a message (such as the conversion notice) is not shown again on
		// every later reload or by every new panel.
		String err = error;
		error = "";
		return err;
	}

	public synchronized Template getTemplate(String name)
	{
		return templates.get(name);
	}

	public synchronized boolean hasTemplate(String name)
	{
		return templates.containsKey(name);
	}

	public synchronized boolean setTemplate(Template t)
	{
		// A template with the same name replaces the old one in memory, and its file is
		// overwritten.
		if(!saveTemplate(t, new File(TEMPLATE_SUBDIR)))    // insert template on disk too.
			return false;
		templates.put(t.getName(), t);
		// Listeners are told only after the template file was written.
		firePropertyChange(TemplateFileIO.TEMPLATE_PROPERTY, null);
		return true;
	}

	public synchronized boolean deleteTemplate(String name)
	{
		// delete template from store.
		File f = new File(TEMPLATE_SUBDIR + File.separator + name + TEMPLATE_EXT);
		// A template that is only in memory and has no file cannot be deleted; it stays in the map
		// and false is returned.
		if (f.exists())
		{
			f.delete();
			templates.remove(name);
			System.out.println("TemplateEditor.template '"+name+"' deleted");
			// fire property event
			firePropertyChange(TemplateFileIO.TEMPLATE_PROPERTY, null);
			return true;
		}
		System.out.println("TemplateEditor.delete failed: template file for '"+name+"' does not exists");
		return false;
	}

	Template readTemplate(String templateName) throws Exception
	{
		// The file is looked up as a class resource next to this class, not in TEMPLATE_SUBDIR;
		// getResource gives null when it is missing, and toURI then throws.
		URI specURI = getClass().getResource(templateName+TEMPLATE_EXT).toURI();
		Object obj = readTemplateFile(specURI.toString());
		if(obj instanceof String)
			throw new Exception((String)obj);
		else
			return (Template)obj;
	}
//-----------------------------------------------------------------------
	private static int getTemplateFileVersion(File f)
	{
		// -1 means no known header line was found or the file could not be read. The whole file is
		// scanned, so the header need not be on the first line.
		int version=-1;

		try
		{
			BufferedReader inReader;
			inReader = new BufferedReader(new FileReader(f));
			String str;
			while((str = inReader.readLine())!=null)
			{
				if(str.equals(V1HEADER))
				{
					version=1;
					break;
				}
				if(str.equals(V2HEADER))
				{
					version=2;
					break;
				}
				if(str.equals(V3HEADER))
				{
					version=3;
					break;
				}
				if(str.equals(V4HEADER))
				{
					version=4;
					break;
				}
			}
			inReader.close();
		}
		catch(FileNotFoundException fnfe)
		{
		}
        catch (Exception e)
        {
            e.printStackTrace();
        }
		return version;
	}

	/**
	 * Reads the template files in the directory.
	 * Upgrades from combined file format (versions 1,2,3) if necesary.
	 * @return message describing any errors encountered.
	 */
	private synchronized String readTemplateFiles()
	{
		String err="";
		templates.clear();
		File f = new File(OLD_TEMPLATE_FILE);   // read old file if it exists.
		// The old combined file is converted first; its templates are written into the
		// subdirectory and the map is then cleared, so the directory scan below loads them back as
		// V4 files and nothing is counted twice.
		if(f.exists())
		{
			err = processOldTemplateFile(f);
			if(!err.equals(""))
			{
System.out.println("TemplateEditor."+err);
				return err;
			}
			err="\n*Combined Template File has been converted.\n"+templates.size()+" new template file"
				+(templates.size()==1?"":"s")+" created in "+TEMPLATE_SUBDIR+" subdirectory.";
			templates.clear();
		}
		// now go through template subdirectory
		f = new File(TEMPLATE_SUBDIR);
		File[] files;
		if(!f.isDirectory())
		{
			err="No Template Editor directory!";
			return err;
		}
		files = f.listFiles(new TPLFilter());
		// listFiles gives null when the directory cannot be listed; the isDirectory check above
		// covers only the usual case.
		for(int n=0; n<files.length; n++)
		{
			String str = loadTemplate(files[n]);
			if(!str.equals(""))
				err += "\nError loading template from "+files[n].getName()+":\n"+str;
		}
		// Every message is added with a leading newline, so only the first one is removed here.
		if(err.length() > 0)
			err = err.substring(1);    // remove first newline
		return err;
	}

	class TPLFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			return name.endsWith(TEMPLATE_EXT);
		}
	}

	/**
	 * Loads a template file from directory.
	 * @param file template file.
	 * @return message describing any errors encountered.
	 */
	private synchronized String loadTemplate(File file)
	{
		if(!file.exists())
			return "No Template file found.";

		int ver = getTemplateFileVersion(file);
		// Only V4 files load from the subdirectory; older versions are accepted only through the
		// combined file and are converted there.
		if(ver != 4)
			return "Improper Template File format for '"+file.getName()+"'.";

		Object obj = readTemplateFile(file.getAbsolutePath());
		if(obj instanceof String)   // error
			return (String)obj;
		else
			templates.put(((Template)obj).getName(), (Template)obj);   // insert into store
		return "";
	}

	private synchronized Object readTemplateFile(String uri)
	{
		Vector vec = new Vector();
		String message = "";
		try
		{
			System.out.println("TemplateEditor.reading template file '"+uri+"'");
			// create and configure an XMLDigester object
			XMLDigester digester = new XMLDigester(false);
			// The vector is the root of the digester stack; each top-level template-spec is added
			// to it through "add".
			digester.push(vec);   // push an object vector onto the stack
			// handle "template-spec" elements
			digester.addCreateObject("template-spec", "com.eltelor.modules.dts.editor.templateeditor.Template");
			digester.addSetProperties("template-spec");
			digester.addSetNext("template-spec", "add", "java.lang.Object");
			// handle "attribute" elements
			digester.addCreateObject("*/attribute", "com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute");
			digester.addSetProperties("*/attribute");
			digester.addSetNext("*/attribute", "addAttribute");
			// handle "value-set" elements
			digester.addCreateObject("*/value-set", "com.eltelor.modules.dts.editor.templateeditor.TemplateValueSet");
			digester.addSetProperties("*/value-set");
			digester.addSetNext("*/value-set", "setValueSet");
			// handle "value-element" elements
			digester.addCreateObject("*/value-element", "com.eltelor.modules.dts.editor.templateeditor.TemplateValueElement");
			digester.addSetProperties("*/value-element");
			digester.addSetNext("*/value-element", "addElement");
			// handle "range" elements
			digester.addCreateObject("*/range", "com.eltelor.modules.dts.editor.templateeditor.TemplateRange");
			digester.addSetProperties("*/range");
			digester.addSetNext("*/range", "setRange");
			// now, parse the URI specified
			digester.parse(uri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			message = e.getMessage();
		}
		// A parse that gives no template replaces any exception message with the "empty" message.
		if(vec.size() == 0)
		{
			message = "Empty template file '"+uri+"'.";
		}
		// initialize is called only on the first template; any further template-spec elements are
		// ignored.
		if(message.equals(""))  // sucessfully read, now do initialization
		{
			try
			{
				((Template)vec.get(0)).initialize();
			}
			catch(Exception e)
			{
				message = "Error initialzing template from file '"+uri+"'. "+e.getMessage();
			}
		}
		if (!message.equals(""))
		{
System.out.println("TemplateEditor."+message);
			return message;
		}
		else
		{
System.out.println("TemplateEditor.reading completed");
			return vec.get(0);
		}
	}

	/**
	 * Reads V3 template file (old combined format) from disk and loads templates into memory.
	 * @return string describing any error, or empty string if sucessful.
	 */
	private synchronized String readV3TemplateFile()
	{
		Vector vec = new Vector();
		String message = "";
		templates.clear();
		File f = new File(OLD_TEMPLATE_FILE);   // read old file
		if(!f.exists())
			return "";
		try
		{
			System.out.println("TemplateEditor.reading V3 template file");
			// create and configure an XMLDigester object
			XMLDigester digester = new XMLDigester(false);
			digester.push(vec);   // push an object vector onto the stack
			// handle "template-spec" elements
			digester.addCreateObject("*/template-spec", "com.eltelor.modules.dts.editor.templateeditor.Template");
			digester.addSetProperties("*/template-spec");
			digester.addSetNext("*/template-spec", "add", "java.lang.Object");
			// handle "attribute" elements
			digester.addCreateObject("*/attribute", "com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute");
			digester.addSetProperties("*/attribute");
			digester.addSetNext("*/attribute", "addAttribute");
			// handle "value-set" elements
			digester.addCreateObject("*/value-set", "com.eltelor.modules.dts.editor.templateeditor.TemplateValueSet");
			digester.addSetProperties("*/value-set");
			digester.addSetNext("*/value-set", "setValueSet");
			// handle "value-element" elements
			digester.addCreateObject("*/value-element", "com.eltelor.modules.dts.editor.templateeditor.TemplateValueElement");
			digester.addSetProperties("*/value-element");
			digester.addSetNext("*/value-element", "addElement");
			// handle "range" elements
			digester.addCreateObject("*/range", "com.eltelor.modules.dts.editor.templateeditor.TemplateRange");
			digester.addSetProperties("*/range");
			digester.addSetNext("*/range", "setRange");
			// add rules for qualifiers
			digester.addCreateObject("*/qualifier", "com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute");
			digester.addSetProperties("*/qualifier");
			digester.addSetNext("*/qualifier", "addAttribute");
			// now, parse the file
			digester.parse(OLD_TEMPLATE_FILE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			message = e.getMessage();
		}
		System.out.println("TemplateEditor.completed reading V3 file");
		// Templates parsed before an error are still stored, so a partly read file can still be
		// converted.
		for(int i=0; i<vec.size(); i++)
		{
			Template t = (Template)vec.get(i);
			templates.put(t.getName(), t);   // insert into store
		}
		return message;
	}


	/**
	 * Saves given template to particular directory.
	 * @param t the template to save.
	 * @param dir the directory for output.
	 * @return true if sucessful.
	 */
	public boolean saveTemplate(Template t, File dir)
	{
		// The template name becomes part of the file name, so it must be a valid file name; the
		// map key and file name stay in step only while getName() does not change.
		String filename = dir.getAbsolutePath()+File.separator+t.getName()+TEMPLATE_EXT;
		System.out.println("TemplateEditor.writing '"+filename+"'");
		try
		{
			// Written in ISO-8859-1, as the header declares; characters outside that set may not
			// round-trip.
			PrintWriter outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "ISO-8859-1")));
			outWriter.println(XMLHEADER);
			outWriter.println(V4HEADER);
			outWriter.print("<template-spec");
			outWriter.print(" description=\"" + escape(t.getDescription()) + "\"");
			outWriter.print(" name=\"" + escape(t.getName()) + "\"");
			outWriter.print(" type=\"" + escape(t.getType()) + "\"");
			outWriter.print(" conceptNamespace=\"" + escape(t.getConceptNamespace()) + "\"");
			outWriter.print(" conceptSubset=\""+escape(t.getConceptSubset())+"\"");
			outWriter.print(" updateNamespace=\""+escape(t.getUpdateNamespace())+"\"");
			if(t.isEditonly())
				outWriter.print(" editonly=\"Y\"");
			if(t.isCodeid())
				outWriter.print(" codeid=\"Y\"");
			// Empty optional values are left out instead of written as empty attributes; the
			// reader then sees no attribute for them at all.
			if(!t.getValidator().equals(""))
				outWriter.print(" validator=\""+escape(t.getValidator())+"\"");
			// version and date are written only together with a module.
			if(!t.getModule().equals(""))
			{
				outWriter.print(" module=\""+escape(t.getModule())+"\"");
				outWriter.print(" version=\""+escape(t.getVersion())+"\"");
				outWriter.print(" date=\""+escape(t.getDate())+"\"");
			}
			outWriter.println(" >");
			writeAttributes(t.getAttributes(), 0, outWriter);
			
			outWriter.println("</template-spec>");
			outWriter.close();
			if (outWriter.checkError())
				return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("TemplateEditor.error writing template");
			return false;
		}
		return true;
	}

	private void writeAttributes(List list, int level, PrintWriter outWriter) throws Exception
	{
		for (int i = 0; i<list.size(); i++)
			writeAttribute((TemplateAttribute)list.get(i), level, outWriter);
	}

	private static String SPACES = "            ";
	private void writeAttribute(TemplateAttribute a, int level, PrintWriter outWriter)throws Exception
	{
		// Indent is 2 spaces plus 2 per level, e.g. level 2 gives 6. SPACES holds 12 characters,
		// so nesting deeper than level 5 throws StringIndexOutOfBoundsException.
		String indent = SPACES.substring(0, 2+2*level);   // each line indented by 2 spaces
		outWriter.print(indent+"<attribute name=\"" + escape(a.getName()) + "\"");
		outWriter.print(" type=\"" + escape(AttributeObject.getNameForType(a.getType())) + "\"");
		if (!a.getLabel().equals(""))
			outWriter.print(" label=\"" + escape(a.getLabel()) + "\"");
		if(!a.getHelp().equals(""))
			outWriter.print(" help=\"" + escape(a.getHelp()) + "\"");
		if(!a.getRegex().equals(""))
			outWriter.print(" regex=\"" + escape(a.getRegex()) + "\"");
		if(a.isHidden())
			outWriter.print(" hidden=\"Y\"");
		if(a.isDisplayonly())
			outWriter.print(" displayonly=\"Y\"");
		if(a.isRequired())
			outWriter.print(" required=\"Y\"");
		if(a.isLongvalue())
			outWriter.print(" longvalue=\"Y\"");
		if(a.isMultiple())
			outWriter.print(" multiple=\"Y\"");
		if (!a.getDefvalue().equals(""))
			outWriter.print(" defvalue=\"" + escape(a.getDefvalue()) + "\"");
		if(!a.getNamespace().equals(""))
			outWriter.print(" namespace=\""+escape(a.getNamespace())+"\"");
		if(!a.getParent().equals(""))
			outWriter.print(" parent=\""+escape(a.getParent())+"\"");
		if(!a.getSubset().equals(""))
			outWriter.print(" subset=\""+escape(a.getSubset())+"\"");
		outWriter.println(" >");
		writeRange(a.getRange(), outWriter);
		writeValueSet(a.getValueSet(), outWriter);
		// write contained attributes
		this.writeAttributes(a.getAttributes(), level+1, outWriter);;
		outWriter.println(indent+"</attribute>");
	}

	private void writeRange(TemplateRange range, PrintWriter outWriter)
	{
		if(range == null)
			return;
		// Range and value-set lines use a fixed indent whatever the nesting level; this changes
		// only the layout, not the meaning.
		outWriter.println("        <range low=\""+range.getLow()+"\" high=\""+range.getHigh()+"\" />");
	}

	private void writeValueSet(TemplateValueSet set, PrintWriter outWriter) throws Exception
	{
		// A set that is empty returns before the size check below, so that branch is reached only
		// if isEmpty and size disagree.
		if(set == null || set.isEmpty())  // no valid values
			return;
		outWriter.print("        <value-set");
		if(set.size() == 0)     // no elements
		{
			outWriter.println(" />");
			return;
		}
		outWriter.println(" >");
		for(int i=0; i<set.size(); i++)
			outWriter.println("          <value-element" + " value=\"" + escape(set.get(i)) + "\" />");
		outWriter.println("        </value-set>");
	}

	private String escape(String s)
	{
		// Ampersands, less-than characters and double quotes are escaped for values inside
		// double-quoted attributes.
		String r = TemplateKBUtils.replace(s, "&", "&amp;");
		r = TemplateKBUtils.replace(r, "<", "&lt;");
		return TemplateKBUtils.replace(r, "\"", "&quot;");
	}

	/**
	 * For backward compatability.
	 * Handle conversion of old cobined template file.
	 * If previous format, converts to sort version, extracts templates,
	 * and writes new templates out as sole template file.
	 * @param file old template files.
	 * @return message describing any error.
	 */
	private synchronized String processOldTemplateFile(File file)
	{
		int ver = getTemplateFileVersion(file);
		if (ver <= 0) // invalid format
			return "Improper format for Template File.";

		if(ver == 1)    // old version
		{
			System.out.println("TemplateEditor.updating Version 1 file to Version 2 file.");
			if(!TemplateFileUpdate.update12(file.getAbsolutePath()))
				return "Unable to convert Version 1 Template file";
		}
		if(ver <= 2)    // old version (a V1 file is V2 now)
		{
			System.out.println("TemplateEditor.updating Version 2 file to Version 3 file.");
			if(!TemplateFileUpdate.update23(file.getAbsolutePath()))
				return "Unable to convert Version 2 Template file";
		}
		// now must be version 3 file - read it in
		String err = readV3TemplateFile();
		File dir = new File(TEMPLATE_SUBDIR);  // directory to write files into
		System.out.println("TemplateEditor.writing "+templates.size() + " Version 4 files.");
		Iterator<String> iter = templates.keySet().iterator();
		while(iter.hasNext())
		{
			Template t = templates.get(iter.next());   // t contains latest template definition
			updateV3Template(t);  // make any necessary changes
			if(!saveTemplate(t, dir))   // write template to disk
			{
System.out.println("Error saving template '"+t.getName()+"'");
				err += "\nError saving template '"+t.getName()+"'.";
			}
		}
		// have converted to new format, so rename old file to prevent re-processing
		String name = file.getAbsolutePath();
		// Assumes the old file name ends in ".xml"; OLD_TEMPLATE_FILE does, so templates.xml
		// becomes templates.bak and is not found on the next load.
		name = name.substring(0, name.lastIndexOf(".xml"))+".bak";  // change extension
System.out.println("TemplateEditor.renaming file "+file.getAbsolutePath()+" to "+name+".");
		// The rename happens even if some saves failed, so a partial conversion is not retried;
		// the save errors reach the user only through the returned message.
		file.renameTo(new File(name));
		return err;
	}

	private void updateV3Template(Template t)
	{
		// A template that updates its own concept namespace keeps its attributes unchanged.
		if(t.getConceptNamespace().equals(t.getUpdateNamespace()))
			return;   // no need to change
		Iterator iter = t.getAttributes().iterator();
		while(iter.hasNext())
		{
			TemplateAttribute a = (TemplateAttribute)iter.next();
			// Type 1 marks the attribute that is made display only; only the first such top-level
			// attribute is changed.
			if(a.getType() == AttributeObject.NAME_TYPE)
			{
				a.setDisplayonly(true);   // make the first string attribute display only
				break;
			}
		}
	}
//------------------------------------------------------------------------
	// for notifying property of a new template
	final Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	public void addPropertyChangeListener( PropertyChangeListener al ) {
	    listeners.addElement( al );
	}

	public void removePropertyChangeListener( PropertyChangeListener al ) {
	    listeners.removeElement( al );
	}

	protected void firePropertyChange( String property, Object obj ) {
	    PropertyChangeEvent pce = new PropertyChangeEvent( this, property , null,obj );
	    // Listeners are called on the calling thread, inside the lock of setTemplate or
	    // deleteTemplate.
	    for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i).propertyChange(pce);
	}
//------------------------------------------------------------------------

	private static ServerConnection getConnection(String host, int port)
	{
		ServerConnection conn;
		try
		{
			// get the connection
			conn = new ServerConnectionSocket(host, port);
		} catch(Exception e)
		{
			return null;
		}
		return conn;
	}

	public static void main( String[] args )
	{
		String host = "localhost";
		String port = "6666";
		int n;
		// The port is a fixed string, so this check cannot fail as written; a negative value would
		// stop before any connection is tried.
		if ((n = Integer.parseInt(port)) < 0)
		{
			System.out.println("Invalid port number");
			return;
		}
		// get the connection
		ServerConnection conn = getConnection(host, n);
		// verify login
		if (conn == null)
		{
			System.out.println("Invalid Username and Password!");
			return;
		}
		DTSAppManager.getQuery().setConnection(conn);

		// set up the XML parser
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");

		// This makes a second instance outside the singleton, with its own map and listener list.
		TemplateFileIO me = new TemplateFileIO();
		String[] names = me.getTemplateNames();
		System.out.println("Error = '"+me.getLoadErrorString()+"'");

		for(int i=0; i<names.length; i++)
		{
			System.out.println("Template: "+names[i]);
		}

		System.out.println("Completed.");
	}
}
