-- Tables of the SME's jobs (H2 in Oracle mode).
CREATE TABLE IF NOT EXISTS region_masks (region_id NUMBER(10) NOT NULL, mask VARCHAR2(12) NOT NULL);
-- Informer (network/Informer): the message to broadcast in two languages, its phones, its dispatches.
CREATE TABLE IF NOT EXISTS inform_messages (id NUMBER(10) PRIMARY KEY, charset VARCHAR2(32), eng BLOB, rus BLOB);
CREATE TABLE IF NOT EXISTS inform_phones (phone VARCHAR2(20) NOT NULL, language NUMBER(2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS inform_dispatches (start_time NUMBER(12), stop_time NUMBER(12));
-- FakeSme (network/FakeMultiplexor, util/OracleSerializator): serialized ru.aurorisoft.smpp.Message
-- objects in, replies out. The write of replies is an Oracle PL/SQL block that only Oracle runs.
CREATE TABLE IF NOT EXISTS java_objects (id NUMBER(19) PRIMARY KEY, classname VARCHAR2(255), bytes BLOB);
CREATE SEQUENCE IF NOT EXISTS java_obj_seq;
CREATE TABLE IF NOT EXISTS java_objects_out (id NUMBER(19) PRIMARY KEY, classname VARCHAR2(255), bytes BLOB);
CREATE SEQUENCE IF NOT EXISTS java_obj_out_seq;
-- SMPP statistics (network/FullStatisticsCollector): one row per message in (I) and out (O).
CREATE TABLE IF NOT EXISTS smppstats (rdate NUMBER(8), tm TIMESTAMP, direction CHAR(1), abonentaddr VARCHAR2(32), sourceaddr VARCHAR2(32), message VARCHAR2(4000), conn_name VARCHAR2(32));
