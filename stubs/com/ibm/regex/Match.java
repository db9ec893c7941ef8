// Stands in for com.ibm.regex.Match of an outside regex library (not in any registry).
package com.ibm.regex;

/**
 * Match state handed to RegularExpression.matches. No caller reads the
 * groups, so it holds nothing.
 */
public class Match {

    public Match() {
    }
}
