/*
 * Contract for testing one serializable target value against a fixed regular expression.
 */
package com.ibm.tspaces.util.regex;

import java.io.Serializable;

public interface RegexEvaluator extends Serializable {
	public boolean matches(Serializable target);
}
