/*
 * Checks that a RegexField in a template decides the match by regular expression over the whole
 * field value, case-sensitive by default, and that Pattern options set on the field, or carried
 * into a copy of it, change the outcome.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A template with a RegexField matches tuples through util/regex.
 */
class RegexFieldMatchTest {

    @Test
    void regexTemplateMatchesWholeValue() throws Exception {
        Tuple template = new Tuple("word", new RegexField("pass.*d"));
        assertTrue(template.matches(new Tuple("word", "password")));
        // "a password" contains a match for "pass.*d" but still fails, so the pattern must cover
        // the entire value.
        assertFalse(template.matches(new Tuple("word", "a password")));
        assertFalse(template.matches(new Tuple("word", "PASSWORD")));

        RegexField anyCase = new RegexField("pass.*d");
        anyCase.setOptions(Pattern.CASE_INSENSITIVE);
        assertTrue(new Tuple("word", anyCase).matches(new Tuple("word", "PASSWORD")));
        // A RegexField built from anyCase keeps its case-insensitive option.
        assertTrue(new Tuple("word", new RegexField(anyCase)).matches(new Tuple("word", "PASSWORD")));

        // options set after a match apply to the next one
        RegexField later = new RegexField("pass.*d");
        assertFalse(new Tuple("word", later).matches(new Tuple("word", "PASSWORD")));
        later.setOptions(Pattern.CASE_INSENSITIVE);
        assertTrue(new Tuple("word", later).matches(new Tuple("word", "PASSWORD")));
    }
}
