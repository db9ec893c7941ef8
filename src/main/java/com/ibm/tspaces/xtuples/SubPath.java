package com.ibm.tspaces.xtuples;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the evaluation of a sub-path within a tuple
 */
public class SubPath {

	private boolean wildcard = false;
	private boolean descendant = false;
	private String tagname = null;
	private String value = null;
	private Vector attributes = null;
	
	/**
	 * Constructor for subPath
	 */
	public SubPath(String pathString) throws XTupleException {
		int frontindex;
		int index;
		
		int quoteStart;
		int quoteEnd;
		
		// A null step is rejected with XTUP001.
		if (pathString == null) {
			throw new XTupleException("XTUP001");
		}
			
		// A lone "*" is a wildcard, and attributes stays null in that case.
		if (pathString.equals("*")) {
			wildcard = true;
			return;
		}
	
		attributes = new Vector();
	
		// Attribute predicates are peeled off from the right. For "first[@type='middle']" the name
		// is chars 7 to 10, "type", the value is "middle", and "first" is left.
		while ((index = pathString.lastIndexOf(']')) != -1) {
			frontindex = pathString.lastIndexOf('[');	
			
			if (frontindex > index || frontindex == -1) {
				throw new XTupleException("XTUP002");
			} 
			
			// Each bracket must open with '@'. The name ends one char before the first quote, so
			// an '=' is expected there.
			if (pathString.charAt(frontindex + 1) != '@') 	{
				throw new XTupleException("XTUP002");
			}
			
			if ((quoteStart = pathString.indexOf('\'', frontindex)) == -1 || (quoteEnd = pathString.lastIndexOf('\'', index)) == -1 ) {
				throw new XTupleException("XTUP002");
			}
			
			attributes.addElement( new TAttr(pathString.substring(frontindex + 2, quoteStart - 1), 
											 pathString.substring(quoteStart + 1, quoteEnd)));
			
			// cut off the processed part; a value after the bracket stays
			pathString = pathString.substring(0, frontindex) + pathString.substring(index + 1);
		} 

		// Without '=', the rest is the tag name, or null if empty. With it, the quotes are
		// dropped: "last='Devlin'" gives tag "last" and value "Devlin".
		if ((index = pathString.indexOf('=')) == -1) {
			if (pathString.length() > 0)	{
				tagname = pathString;
			}
		} else { 
			tagname = pathString.substring(0, index);
			value = pathString.substring(index + 2, pathString.length() - 1);	
		}
	}
	
	/**
	 * Constructor for a descendant ("//") sub-path marker.
	 */
	public SubPath(boolean snip) {
		// The other fields keep their defaults, so tagname and attributes are null.
		this.descendant = snip;
	}
	
	/**
	 * Answer a boolean.
	 * The method answer whether the subpath is a wildcard value.
	 */
	public boolean isWild() {
		return wildcard;
	}
	
	/**
	 * Answer a boolean.
	 * The method answer whether the subpath is a descendant value.
	 */
	public boolean isDescendant() {
		return descendant;
	}
	
	/**
	 * Answer a string.
	 * The method answer tagName
	 */
	
	public String getTagName() {
		return tagname;
	}
	/**
	 * Output Value for this SubPath (the value to be compared against.
	 */
	public String getTagValue() {
		return value;
	}
	/**
	 * Answer a Vector.
	 * The method answer the attribute conditions
	 */
	public Vector getAttributes() {
		return attributes;
	}
	
	/**
	 * String representation of this object
	 * @return A string.
	 */
	public String toString() {
		StringBuffer out = new StringBuffer("SubpathNode: ");
	
		if (wildcard || descendant) {
			out.append("Wildcard: " + wildcard + "; ");
			out.append("Descendant: " + descendant + "; ");
		} else {
			out.append("Tagname: " + tagname + "; ");
			out.append("TagValue: " + value + "; ");
			TAttr at;
		
			Enumeration e = attributes.elements();
			while (e.hasMoreElements()) {
				at = (TAttr) e.nextElement();
				out.append("  " + at.getName() + "=" + at.getValue() + ";");
			}
		}

		return out.toString();
	}
}
