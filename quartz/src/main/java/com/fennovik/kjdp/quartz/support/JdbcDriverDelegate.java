/*
 * Maps a JDBC driver class name to the name of the Quartz job-store delegate class to use with it;
 * getDelegate scans the constants in declaration order and falls back to DEFAULT, whose standard
 * delegate serves any driver not listed.
 */
package com.fennovik.kjdp.quartz.support;

public enum JdbcDriverDelegate {
    ORACLE("oracle.jdbc.OracleDriver", "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate"),
    MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver", "org.quartz.impl.jdbcjobstore.MSSQLDelegate"),
    POSTGRES("org.postgresql.Driver", "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate"),
    DEFAULT("janedoe big god", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate")
    ;

    private String driverClassName;
    private String driverDelegateClass;

    JdbcDriverDelegate(String driverClassName, String driverDelegateClass) {
        this.driverClassName = driverClassName;
        this.driverDelegateClass = driverDelegateClass;
    }

    /**
     * Matching is exact and case-sensitive, so a null or unknown name matches nothing and yields
     * DEFAULT; for example, "org.postgresql.Driver" gives POSTGRES.
     */
    public static JdbcDriverDelegate getDelegate(String driverClassName) {
        JdbcDriverDelegate[] delegates = JdbcDriverDelegate.values();
        for (JdbcDriverDelegate delegate : delegates) {
            if( delegate.getDriverClassName().equals(driverClassName) ) {
                return delegate;
            }
        }
        return DEFAULT;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getDriverDelegateClass() {
        return driverDelegateClass;
    }
}
