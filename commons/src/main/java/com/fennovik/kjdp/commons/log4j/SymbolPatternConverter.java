/*
 * Log4j converter that prints the ThreadContext context id for each logged event; the event itself
 * is not consulted.
 */
package com.fennovik.kjdp.commons.log4j;

import com.fennovik.kjdp.commons.context.ThreadContext;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class SymbolPatternConverter extends PatternConverter {
    public SymbolPatternConverter(FormattingInfo formattingInfo) {
        super(formattingInfo);
    }

    protected String convert(LoggingEvent event) {
        // Read at format time from the shared ThreadContext singleton.
        return ThreadContext.getContext().getContextId();
    }


}
