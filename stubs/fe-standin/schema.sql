-- Doris FE stand-in: its own state, and the users a Doris FE starts with (root and admin, no password).
CREATE DATABASE IF NOT EXISTS __internal_schema;

-- Settings the stand-in answers as FE variables (version_comment moves the studio's version gates).
CREATE TABLE IF NOT EXISTS __internal_schema.standin_settings (
    name VARCHAR(128) PRIMARY KEY,
    value VARCHAR(1024) NOT NULL
);
INSERT IGNORE INTO __internal_schema.standin_settings VALUES ('version_comment', 'Doris version doris-2.1.7-rc03');

-- Query ids the relay gave to statements sent under a trace id (set session_context="trace_id:...").
CREATE TABLE IF NOT EXISTS __internal_schema.standin_trace (
    trace_id VARCHAR(128) PRIMARY KEY,
    query_id VARCHAR(64) NOT NULL,
    conn_id BIGINT NOT NULL,
    created DATETIME NOT NULL
);

CREATE USER IF NOT EXISTS 'root'@'%';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'%' WITH GRANT OPTION;
CREATE USER IF NOT EXISTS 'admin'@'%';
GRANT ALL PRIVILEGES ON *.* TO 'admin'@'%' WITH GRANT OPTION;

-- The studio's own store for DB_TYPE=mysql (DB_USER=studio DB_PASS=studio).
CREATE DATABASE IF NOT EXISTS webui;
CREATE USER IF NOT EXISTS 'studio'@'%' IDENTIFIED BY 'studio';
GRANT ALL PRIVILEGES ON webui.* TO 'studio'@'%';
