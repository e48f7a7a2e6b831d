/*
 * Extends log4j pattern parsing so that the conversion character 'i' produces a
 * SymbolPatternConverter, while every other character keeps the standard handling.
 */
package com.fennovik.kjdp.commons.log4j;

import org.apache.log4j.helpers.PatternParser;

public class KjdpPatternParser extends PatternParser {
    public KjdpPatternParser(String pattern) {
        super(pattern);
    }


    public void finalizeConverter(char c) {
        if ('i' == c) {
            // Passing the current formattingInfo keeps width and alignment modifiers, as in %-12i.
            addConverter(new SymbolPatternConverter(formattingInfo));
            currentLiteral.setLength(0);
        } else {
            super.finalizeConverter(c);
        }
    }
}
