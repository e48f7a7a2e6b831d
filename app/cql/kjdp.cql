-- Cassandra的键空间与表(cassandra.keyspaces中的kjdp), 可重复执行; .ci/cassandra/cassandra.sh start 启动后执行本目录下的*.cql
CREATE KEYSPACE IF NOT EXISTS kjdp WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

-- 系统参数(与PostgreSQL的KJDP_SYS_PARAM同列), 语句见 conf/cassandra/mapper/kjdp-sysParam.xml
CREATE TABLE IF NOT EXISTS kjdp.sys_param (
    param_code text PRIMARY KEY,
    param_name text,
    param_value text
);
