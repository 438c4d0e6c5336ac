-- Tables of the applications gateway (H2 in Oracle mode).
-- Session tracking (session/SessionTracker): one row per request; session.tracking.type 1 and 2 fill the last columns.
CREATE TABLE IF NOT EXISTS sesstrack (rdate NUMBER(8), tm TIMESTAMP, abonent VARCHAR2(30), source VARCHAR2(15), scenario VARCHAR2(32), page VARCHAR2(32), data VARCHAR2(32), target VARCHAR2(32), error NUMBER(5), sessionid VARCHAR2(25), sessflag VARCHAR2(5), connection_name VARCHAR2(32), operator VARCHAR2(50));
-- Banner SMS requests (session/AddBannerSmsManager): one row per session that ends; req_date is yyyyMMddHHmmss.
CREATE TABLE IF NOT EXISTS bannermessagesrequest (abonent VARCHAR2(30), connection_name VARCHAR2(32), address VARCHAR2(30), address_prefix VARCHAR2(30), transaction_id VARCHAR2(64), req_date NUMBER(14));
-- First visits (scenario/executors/WelcomeExecutor).
CREATE TABLE IF NOT EXISTS visitors (abonent VARCHAR2(30), tm TIMESTAMP);
-- Answers (scenario/impl/StoreAnswerProcessor); rdate is in milliseconds.
CREATE TABLE IF NOT EXISTS results (abonent VARCHAR2(30), address VARCHAR2(30), scenario VARCHAR2(32), question NUMBER(10), answer VARCHAR2(255), rdate NUMBER(19), connection_name VARCHAR2(32), operator VARCHAR2(50));
