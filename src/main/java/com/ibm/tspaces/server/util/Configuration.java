package com.ibm.tspaces.server.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This Configuration class reads in parameters and values from a file, and sorts them into an in-memory hash table where they can be accessed from any thread.
 * The file may contain sections (as indicated by lines that start with '['), followed by attribute lines.
 * These attributes may stand alone on a line, or may have associated values that are separated by an '='.
 */
public class Configuration {
    protected static final String COMMENT_CHAR    = "#";
    protected static final String SECTION_START_CHAR = "[";
    protected static final String SECTION_END_CHAR = "]";
    protected static final String ASSIGN_CHAR     = "=";
    protected static final String INCLUDE_CHAR    = "%";
    protected static final String INCLUDE_PREFIX  = "%include ";

    protected Hashtable sections = null;
    protected String configFileName = null;
    protected File configFile = null;
    protected Hashtable currentSection = null;

    /**
     * Creates a Configuration from the named file. The file should contain a series of lines (separated by new-line characters) following the syntax described below.
     * @param configFileName The name of the file from which the configuration should be read.
     * @exception ConfigException if the file cannot be read or parsed.
     */
    public Configuration(String configFileName) throws ConfigException {
	this.configFileName = configFileName;
	sections = new Hashtable();
	readFile(configFileName,sections);
    }

    /**
     * The whole stream is read here; errors are reported by line count alone since there is no
     * file name.
     */
    public Configuration(DataInputStream in) throws ConfigException {
	this.configFileName = null;
	sections = new Hashtable();
	readReader(new BufferedReader(new InputStreamReader(in)),null,sections);
    }

    /**
     * This is a convenience constructor that creates an empty configuration.
     * This will be used to internally create a Configuration when there is no configuration file specified. Use of this blank configuration will allow default values to be used.
     */
    public Configuration() {
        sections = new Hashtable();
    }

    /**
     * Reads a configuration file and stores the properties into sections.
     * Note that these sections may already have contents; we will add to them as needed.
     */
    private void readFile(String configFileName, Hashtable sections)
    throws ConfigException {
	try {
	    File configFile = new File(configFileName);
	    BufferedReader brin = new BufferedReader(new FileReader(configFile));
	    try {
		readReader(brin, configFileName, sections);
	    } finally {
		brin.close();
	    }
	}
	catch (IOException ie) {
	    throw new ConfigException("CONF0001",new Object[] { configFileName }, ie);
	}
    }

    private void readReader(BufferedReader brin, String fileName, Hashtable sections)
    throws ConfigException {
	String line = null;
	int lineCount = 0;
	try {
	    do {
		line = brin.readLine();
		if (line != null) this.parseLine(line, lineCount++);
	    } while (line != null);
	}
	catch (IOException ie) {
	    // lineCount is the number of lines parsed before the failing read.
	    if (fileName == null) throw new ConfigException("CONF0002", new Object[] { new Integer(lineCount ) }, ie);
	    else throw new ConfigException("CONF0003", new Object[] { fileName, new Integer(lineCount ) }, ie);
	}
    }

    /**
     * Returns the value associated with the specified attribute. There can be "loose" attributes. If there is no associated value, then this will return an empty string.
     * @param section The section to which the attribute belongs.
     * @param attribute The desired attribute name.
     *
     * @return a String representing the value associated with the specified attribute.
     * @exception ConfigException if the section or attribute does not exist.
     */
    public synchronized String getValue(String section,String attribute)
    throws ConfigException {
	// Both names are lower-cased to match how parseLine stores sections and split keys.
	section = section.toLowerCase();
	if (sections.containsKey(section)) {
	    Hashtable secTable = (Hashtable)sections.get(section);
	    attribute = attribute.toLowerCase();
	    if (secTable.containsKey(attribute))
		return (String)secTable.get(attribute);
	    else throw new ConfigException("CONF0004",attribute,section);
	}
	else {
	    throw new ConfigException("CONF0005",section);
	}
    }

    public synchronized String getStringValue(String section, String attribute)
    throws ConfigException {
	    return getValue(section, attribute);
    }

    public synchronized String getStringValue(String section, String attribute, String defaultValue) {
	try {
	    return getValue(section, attribute);
	} catch (ConfigException ce) {
	    return defaultValue;
	}
    }

    public synchronized boolean getBooleanValue(String section, String attribute) {
        String flag;
	boolean retValue = false;
	
	try {
	    flag = getValue(section, attribute);
	    // Any value other than "true", ignoring case, reads as false; a missing entry also gives
	    // false.
	    if (flag != null) retValue = Boolean.valueOf(flag).booleanValue();
	} catch (ConfigException ce) {
	    retValue = false;
	}

	return retValue;
    }

    public synchronized boolean getBooleanValue(String section, String attribute, boolean defaultValue) {
        String flag;
	boolean retValue = defaultValue;
	
	try {
	    flag = getValue(section, attribute);
	    if (flag != null) retValue = Boolean.valueOf(flag).booleanValue();
	} catch (ConfigException ce) {
	    retValue = defaultValue;
	}
	return retValue;
    }

    public synchronized int getIntValue(String section, String attribute)
    throws ConfigException {
	int retValue = 0;
	String value = null;

	try {
	    value = getValue(section, attribute);
	    // An empty loose attribute value makes parseInt throw, which is reported as CONF0006.
	    if (value != null) retValue = Integer.parseInt(value);
	    return retValue;
	}
	catch (NumberFormatException nfe) {
	    throw new ConfigException("CONF0006", new Object[] { value,
							attribute, section }, nfe);
	}
    }

    public synchronized int getIntValue(String section, String attribute, int defaultValue)
    throws ConfigException {
	int retValue = defaultValue;
	String value = null;

	try {
	    value = getValue(section, attribute);
	    // A missing entry gives the default, but a present value that is not an integer still
	    // throws.
	    if (value != null) retValue = Integer.parseInt(value);
	}
	catch (NumberFormatException nfe) {
	    throw new ConfigException("CONF0006", new Object[] { value,
	    	attribute, section }, nfe);
	} catch (ConfigException ce) {
	    retValue = defaultValue;
	}
	return retValue;
    }

    /**
     * Sets the value for the specified attribute name. If there was no previous value associated with this attribute, then this method creates a new entry.
     * @param section The section which has the configuration value.
     * @param attribute The attribute for which this value should be set.
     * @param value The value associated with this attribute.
     *
     * @exception ConfigException if the section does not exist.
     */
    public synchronized void setValue(String section,String attribute,String value)
    throws ConfigException {
	// Unlike getSection, this never creates a section; it must already exist.
	section = section.toLowerCase();
	if (sections.containsKey(section)) {
	    Hashtable secTable = (Hashtable)sections.get(section);
	    secTable.put(attribute.toLowerCase(),value);
	} else {
	    throw new ConfigException("CONF0005",section);
	}
    }

    /**
     * Gets the attributes of the specified section.
     *
     * @return An Enumeration with values that are Strings.
     */
    public synchronized Enumeration getAttributes(String sectionName) {
	// getSection creates and stores an empty section when the name is unknown, so this query can
	// add sections.
	Hashtable section = getSection(sectionName.toLowerCase());
        return section.keys();
    }

    /**
     * Gets the sections stored in this Configuration.
     *
     * @return An Enumeration with values that are Strings.
     */
    public synchronized Enumeration getSections() {
        return sections.keys();
    }

    /**
     * This saves all the configuration information into the original
     * configuration file.
     */
    public synchronized void save() throws ConfigException{
	// With the stream or empty constructor configFileName is null, and new File(null) throws
	// NullPointerException.
	save(configFileName);
    }

    /**
     * This saves all the configuration information into the named file.
     */
    public synchronized void save(String fileName) throws ConfigException{
        try {
	    File configFile = new File(fileName);
	    // The writer is flushed by printOn but never closed.
	    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile)));
	    this.printOn(out);

	}
	catch (IOException ie) {
	    throw new ConfigException("CONF0007",new Object[] { fileName }, ie);
	}
    }

    /**
     * This saves all the configuration information into an update configuration
     * file (with a different name than the original file). This allows runtime
     * changes to be saved to an external file.
     */
    public synchronized void saveUpdate()
    throws ConfigException {
        // The original file is left untouched; with no file name this writes to "null.update".
        save(configFileName + ".update");
    }

    /**
     * Parses a line (a comment, an include, a section header or an attribute with an optional value) into the current section.
     *
     * @param line The input line to parse.
     */
    private void parseLine(String line, int lineNum)
    throws ConfigException {
        // Lines are trimmed first, so indented comments, sections and includes are still
        // recognized.
        line = line.trim();
        if (line.length() == 0 || line.startsWith(COMMENT_CHAR)); // do nothing
	else if (line.startsWith(INCLUDE_CHAR)) {
	    // Only the exact prefix "%include " followed by a space triggers inclusion; any other line
	    // starting with '%' is ignored.
	    if (line.startsWith(INCLUDE_PREFIX)) {
		StringTokenizer st = new StringTokenizer(line);
		st.nextToken();
		String fileName = null;
		// A bare "%include " trims to "%include", so it never reaches here; when a name is
		// present, only the first token is used, so paths with spaces are cut short.
		if (st.hasMoreTokens()) fileName = st.nextToken();
		// Included files parse into the shared sections and the current section, so attributes
		// after an include land in the last section the included file opened.
		readFile(fileName,sections);
	    }
	    // ELSE do nothing (skip any file includes)
        } else if (line.startsWith(SECTION_START_CHAR)) {
	    int index = line.indexOf(SECTION_END_CHAR);
	    if (index > -1) {
		// Section names are lower-cased; any text after ']' on the same line is ignored.
		String sectionName = line.substring(1,index).toLowerCase();
		currentSection = getSection(sectionName);
	    }
	    else {
		throw new ConfigException("CONF0008","]",new Integer(lineNum));
	    }
        }
        else {
	    // Attribute lines need a preceding section header, even across included files.
	    if (currentSection == null) throw new ConfigException("CONF0009",new Integer(lineNum));
	    String attribute = "";
	    String value = "";
	    int index = line.indexOf(ASSIGN_CHAR);
	    if (index > -1) {
		/* check for the escape character */
		int preIndex = index - 1;
		// A backslash before '=' keeps the whole line as the attribute with the backslash removed
		// and the value empty; e.g. "A\=b" stores key "a=b".
		if (preIndex >= 0 && line.charAt(preIndex) == '\\') {
		    attribute = (line.substring(0, preIndex) +
				line.substring(index)).toLowerCase();
		} else {
                    /* separate the string into the key and value */
                    attribute = line.substring(0,index).toLowerCase();
                    value = line.substring(index+1,line.length());
		}
            }
            else attribute = line.toLowerCase();
            // A repeated attribute in the same section overwrites the earlier value; the last one
            // read wins.
            currentSection.put(attribute.trim(), value.trim());
        }
    }

    /**
     * Locate the Hashtable representing the given section.
     * @param sectionName The section to find.
     */
     public Hashtable getSection(String sectionName) {
	 // Lookup is case-sensitive here; callers are expected to pass lower-case names.
	 if (sections.containsKey(sectionName)) return (Hashtable)sections.get(sectionName);
	 else {
	     Hashtable newSection = new Hashtable();
	     sections.put(sectionName, newSection);
	     return newSection;
	 }
     }

    /**
     * This prints the configuration information to a print writer.
     * @param out The PrintWriter.
     */
    public synchronized void printOn(PrintWriter out) {
        // The header is a comment line so that reading the file back skips it.
        out.println(COMMENT_CHAR + " " + configFileName);
	String sectionName, attribute;
	Enumeration s = sections.keys();
	while (s.hasMoreElements()) {
	    sectionName = (String) s.nextElement();
	    out.println(SECTION_START_CHAR + sectionName + SECTION_END_CHAR);
	    // Printing reuses the currentSection field, so after printOn or toString it points at the
	    // last section printed, not the last one parsed.
	    currentSection = (Hashtable)sections.get(sectionName);
	    Enumeration a = currentSection.keys();
	    while (a.hasMoreElements()) {
		attribute = (String)a.nextElement();
		String value = (String)currentSection.get(attribute);
		// Empty values are written as bare attributes, matching how parseLine reads lines without
		// '='.
		if (value.equals("")) out.println(attribute);
		else out.println(attribute + "\t" + ASSIGN_CHAR + "\t" + value);
	    }
        }
	out.flush();
    }


    /**
     * This returns a string with the configuration information
     * to be printed to std out or the log.
     */
    public synchronized String toString() {
	StringBuffer sb = new StringBuffer();
	String sectionName, attribute;
	Enumeration s = sections.keys();
	while (s.hasMoreElements()) {
	    sectionName = (String) s.nextElement();
	    sb.append(SECTION_START_CHAR + sectionName + SECTION_END_CHAR + "\n");
	    currentSection = (Hashtable)sections.get(sectionName);
	    Enumeration a = currentSection.keys();
	    while (a.hasMoreElements()) {
		attribute = (String)a.nextElement();
		String value = (String)currentSection.get(attribute);
		if (value.equals("")) sb.append(attribute + "\n");
		else sb.append(attribute + "\t" + ASSIGN_CHAR + "\t" + value + "\n");
	    }
        }
	return sb.toString();
    }

    /**
     * This returns the configuration information formatted as an HTML table.
     * @param baseURL The site to link the entries to.
     * @param caption The table caption.
     */
    public String toHTMLTable(String baseURL,String caption) {
	StringBuffer sb = new StringBuffer();
	sb.append("<table border>\n");
	sb.append("<caption> <STRONG>" + caption + " </STRONG> </caption>\n");
	sb.append("<th> Section </th>\n");
	sb.append("<th> Attribute </th>\n");
	sb.append("<th> Value </th><tr>\n");
	String sectionName, attribute;
	Enumeration s = sections.keys();
	while (s.hasMoreElements()) {
	    sectionName = (String) s.nextElement();
	    Hashtable section = (Hashtable)sections.get(sectionName);
	    int numAttributes = section.size();
	    // The rowspan equals the attribute count; a section with no attributes gets rowspan=0 and
	    // an empty row.
	    sb.append("<td rowspan=" + numAttributes + ">" +
		"<a href=\"" + baseURL + "\">" + sectionName + "<a>" +
		"</td>\n");
	    if (numAttributes == 0)
		sb.append("<tr>\n");
	    else {
		currentSection = (Hashtable)sections.get(sectionName);
		Enumeration a = currentSection.keys();
		while (a.hasMoreElements()) {
		    attribute = (String)a.nextElement();
		    String value = (String)currentSection.get(attribute);
		    if (value.equals("")) sb.append("<td columnspan=2>" +
			"<a href=\"" + baseURL + "\">" + attribute + "<a>" +
			"</td><tr>\n");
		    else sb.append(
			"<td>" +
			"<a href=\"" + baseURL + "\">" + attribute + "<a>" +
			"</td>" +
			"<td>" +
			"<a href=\"" + baseURL + "\">" + value + "<a>" +
			"</td><tr>\n");
		}
	    }
        }
        sb.append("</table>\n");
	return sb.toString();
    }

    public static void main(String[] args) {
	try {
	    Configuration config = new Configuration("/GCS/Development/java/COM/ibm/almaden/gcs/util/configtest.cfg");
	    config.printOn(new PrintWriter(System.out));
	}
	catch (Exception e) {
	    System.out.println("Caught exception " + e.getMessage());
	    e.printStackTrace(System.out);
	}
	System.out.println("\nAll done.");
    }

}
