/*
 * Evaluates a regular expression with java.util.regex, compiling it once with the given Pattern
 * flags; an invalid pattern throws at construction.
 */
package com.ibm.tspaces.util.regex;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class JavaRegexEvaluatorImpl implements RegexEvaluator {
	Pattern pattern;		
	int options;
	String regex; 
	public JavaRegexEvaluatorImpl(String regex, int options) {
		this.options = options;	
		this.regex = new String(regex);
		pattern = Pattern.compile(regex, options);		
	}

	public boolean matches(Serializable target) {
		if (target == null) return false;
		if (!(target instanceof String)) return false;
		if (regex == null || pattern == null) return false;
		// Matcher.matches() requires the whole string to match, so pattern "ab" fails on "abc".
		Matcher m = pattern.matcher((String)target);
		return m.matches();
	}
}
