package com.ibm.tspaces;

import com.ibm.tspaces.util.regex.RegexEvaluator;
import com.ibm.tspaces.util.regex.RegexEvaluatorFactory;

import java.io.Serializable;

/**
 * RegexField is a Field that is associated with a regular
 * expression pattern, which is compared against another Field during a
 * tuple match operation.
 */
public class RegexField extends Field {

	static final long serialVersionUID = 5274321135822344015L;

	int options = 0;
    /**
     * Built lazily from the regex and options and then cached; the copy constructor does not copy
     * it.
     */
    RegexEvaluator regexProcessor;
	
	/**
	 * Constructor for a Regex Field with a String value.
	 * 
	 * @param regex
	 *            A String containing a regular expression or pattern.
	 * @throw TupleSpaceException
	 */
	public RegexField(String regex) throws TupleSpaceException {
		super(regex);
	}

	/**
	 * Constructor for a Regex Field with a String value.
	 * 
	 * @param name
	 *            String containing the name of the RegexField.
	 * @param regex
	 *            A String containing a regular expression or pattern.
	 * @throw TupleSpaceException
	 */
	public RegexField(String name, String regex) throws TupleSpaceException {
		super(name, regex);
	}
	
	/**
	 * Copy constructor for a Regex Field.
	 * @param f RegexField
	 */
	public RegexField(RegexField f) {
		super(f);
		options = f.options;
	}


	/**
	 * Get the regular expression held by this Field.
	 */	
	public String getRegex() {
		return (String)getValue();
	}


	// Options passed to the regular expression evaluator.
	
	public int getOptions() {
		return options;
	}
	
	public void setOptions(int regexOptions) {
		// Negative options are ignored. A new value drops the cached evaluator so the next match
		// rebuilds it.
		if(regexOptions > -1 ) {
			options = regexOptions;
			regexProcessor = null;
		}
	}

	/**
	 * RegexField tuple compare algorithm: Return true if the field f matches
	 * this one.
	 */
	public boolean matches(Field f) {
		
		if(f == null) {
			return false;
		}
		
		// A null field or a field with a null value never matches.
		Serializable value = f.getValue();
		if(value == null) {
			return false;
		}
		
		if(regexProcessor == null) {
			regexProcessor = RegexEvaluatorFactory.newInstance(getRegex(),
					                                           getOptions());
		}
		
		return regexProcessor.matches(value);
	}

}
