/*
 * Holds the string codes of bex platform types as constants; it has no instances or state.
 */
package com.fennovik.kjdp.core.bex.model;

public class BexType {

    public static final String KCXP_BEX = "2";

    public static final String MYBATIS_BEX = "4";

    public static final String KESB_BEX = "9";

    public static final String CASSANDRA_BEX = "18";

}
