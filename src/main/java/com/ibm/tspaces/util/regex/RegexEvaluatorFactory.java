/*
 * Chooses the java.util.regex evaluator when JavaUtil.isJava14OrHigher() reports true, and
 * otherwise the com.ibm.regex one; both take the same Pattern flags.
 */
package com.ibm.tspaces.util.regex;

import com.ibm.tspaces.server.util.JavaUtil;

public class RegexEvaluatorFactory {
	
	public static RegexEvaluator newInstance(String regex, int options) {
		if (JavaUtil.isJava14OrHigher()) {
			return new JavaRegexEvaluatorImpl(regex, options);
		}
		else {
			return new Regex4jEvaluatorImpl(regex, options);	
		}
	}
}
