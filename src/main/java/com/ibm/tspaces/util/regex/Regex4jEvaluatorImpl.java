/*
 * Evaluates a regular expression with the com.ibm.regex library, compiling it once in the
 * constructor.
 */
package com.ibm.tspaces.util.regex;

import com.ibm.regex.Match;
import com.ibm.regex.RegularExpression;

import java.io.Serializable;

class Regex4jEvaluatorImpl implements RegexEvaluator {
	private static final String REGEX_NO_OPTIONS="";
	private static final String REGEX_IGNORE_CASE="i";
	String regex;
	int options;
	String optionsStr = REGEX_NO_OPTIONS;		
	RegularExpression regexProc;
	
	public Regex4jEvaluatorImpl(String regex, int options) {
		this.regex = regex; 
		this.options = options;
		// Of the java.util.regex flag bits, only CASE_INSENSITIVE is carried over, as the "i"
		// option string; any other bit is ignored.
		if ((options & java.util.regex.Pattern.CASE_INSENSITIVE) != 0) optionsStr = REGEX_IGNORE_CASE;
		regexProc = new RegularExpression(regex, optionsStr);
	}

	public boolean matches(Serializable target) {
		// Null targets fail this instanceof test too, so they return false.
		if (!(target instanceof String)) return false;
		String targetStr = (String)target;
		Match m = new Match();
		return regexProc.matches(targetStr, m); 

	}	
}
