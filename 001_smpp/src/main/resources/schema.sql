-- Tables of the SME's jobs (H2 in Oracle mode).
CREATE TABLE IF NOT EXISTS region_masks (region_id NUMBER(10) NOT NULL, mask VARCHAR2(12) NOT NULL);
