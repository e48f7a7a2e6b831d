-- kjdp 服务层随代码发布的语句(conf/jdbc/mapper/*.xml)所用的表, PostgreSQL; 可重复执行.
-- psql -h 127.0.0.1 -U postgres -d test -v ON_ERROR_STOP=1 -f app/sql/kjdp-postgresql.sql
SET client_min_messages = warning;

-- 系统参数(conf/jdbc/mapper/kjdp-sysParam.xml)
CREATE TABLE IF NOT EXISTS KJDP_SYS_PARAM (
    PARAM_CODE  VARCHAR(32)  NOT NULL,
    PARAM_NAME  VARCHAR(64)  NOT NULL,
    PARAM_VALUE VARCHAR(256),
    CONSTRAINT PK_KJDP_SYS_PARAM PRIMARY KEY (PARAM_CODE)
);
