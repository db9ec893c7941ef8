// Stands in for com.ibm.regex.RegularExpression of an outside regex library (not in any registry), over java.util.regex.
package com.ibm.regex;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A compiled regular expression in java.util.regex syntax.
 * Options: "i" ignore case, "m" multi-line, "s" dot matches line ends,
 * "x" allow white space and comments; other letters are ignored.
 */
public class RegularExpression implements Serializable {

    private Pattern _pattern;

    /** Throws PatternSyntaxException on a bad expression. */
    public RegularExpression(String regex, String options) {
        int flags = 0;
        if (options != null) {
            if (options.indexOf('i') >= 0) flags |= Pattern.CASE_INSENSITIVE;
            if (options.indexOf('m') >= 0) flags |= Pattern.MULTILINE;
            if (options.indexOf('s') >= 0) flags |= Pattern.DOTALL;
            if (options.indexOf('x') >= 0) flags |= Pattern.COMMENTS;
        }
        _pattern = Pattern.compile(regex, flags);
    }

    /**
     * True if the whole target matches (as JavaRegexEvaluatorImpl does,
     * so that both evaluators agree). A null target never matches.
     */
    public boolean matches(String target, Match match) {
        // The library finds a match anywhere; this stub requires the whole target.
        return target != null && _pattern.matcher(target).matches();
    }
}
