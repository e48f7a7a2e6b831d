/*
 * Log4j layout that parses its conversion pattern with KjdpPatternParser, which adds a %i
 * specifier printing the thread context id; a null pattern falls back to the default one.
 */
package com.fennovik.kjdp.commons.log4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

public class KjdpPatternLayout extends PatternLayout {

    public KjdpPatternLayout() {
        this(DEFAULT_CONVERSION_PATTERN);
    }


    public KjdpPatternLayout(String pattern) {
        super(pattern);
    }


    public PatternParser createPatternParser(String pattern) {
        return new KjdpPatternParser((pattern == null) ? DEFAULT_CONVERSION_PATTERN : pattern);
    }
}
