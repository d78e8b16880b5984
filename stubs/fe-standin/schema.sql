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

-- External catalogs (CREATE CATALOG); the internal catalog is MariaDB itself.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_catalogs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL UNIQUE,
    type VARCHAR(64) NOT NULL,
    properties TEXT NOT NULL,
    comment VARCHAR(1024) NOT NULL DEFAULT '',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) AUTO_INCREMENT = 10000;

-- Resources (CREATE RESOURCE), one row per property.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_resources (
    name VARCHAR(128) NOT NULL,
    type VARCHAR(64) NOT NULL,
    item VARCHAR(256) NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (name, item)
);

-- Asynchronous materialized views (CREATE MATERIALIZED VIEW): each is a table built from its query.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_mvs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    db VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    create_sql TEXT NOT NULL,
    query_sql TEXT NOT NULL,
    refresh_info VARCHAR(1024) NOT NULL,
    properties TEXT NOT NULL,
    partition_info VARCHAR(1024) NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY (db, name)
);

-- information_schema with Doris's catalog name.
CREATE OR REPLACE SQL SECURITY INVOKER VIEW __internal_schema.standin_tables AS
    SELECT 'internal' AS TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ENGINE, VERSION, ROW_FORMAT, TABLE_ROWS,
        AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH, DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME,
        CHECK_TIME, TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT
    FROM information_schema.TABLES;
CREATE OR REPLACE SQL SECURITY INVOKER VIEW __internal_schema.standin_schemata AS
    SELECT 'internal' AS CATALOG_NAME, SCHEMA_NAME, DEFAULT_CHARACTER_SET_NAME, DEFAULT_COLLATION_NAME, SQL_PATH
    FROM information_schema.SCHEMATA;

-- Grants MariaDB has no place for (external catalogs, resources, workload groups, clusters, stages),
-- with Doris's privilege names; grantee as 'user'@'host' or 'role'@''.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_grants (
    grantee VARCHAR(256) NOT NULL,
    level VARCHAR(16) NOT NULL,
    object VARCHAR(384) NOT NULL,
    priv VARCHAR(32) NOT NULL,
    PRIMARY KEY (grantee, level, object, priv)
);

-- User properties (SET PROPERTY FOR), such as resource_tags.location.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_user_properties (
    user VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value VARCHAR(1024) NOT NULL,
    PRIMARY KEY (user, name)
);
INSERT IGNORE INTO __internal_schema.standin_settings VALUES ('backend_tag_location', 'default');

-- MariaDB's grants of every user and role, read with the definer's rights.
CREATE OR REPLACE SQL SECURITY DEFINER VIEW __internal_schema.standin_privileges AS
    SELECT GRANTEE AS grantee, 'global' AS level, '' AS object, PRIVILEGE_TYPE AS priv, IS_GRANTABLE AS grantable
    FROM information_schema.USER_PRIVILEGES
    UNION ALL SELECT GRANTEE, 'database', CONCAT('internal.', TABLE_SCHEMA), PRIVILEGE_TYPE, IS_GRANTABLE
    FROM information_schema.SCHEMA_PRIVILEGES
    UNION ALL SELECT GRANTEE, 'table', CONCAT('internal.', TABLE_SCHEMA, '.', TABLE_NAME), PRIVILEGE_TYPE, IS_GRANTABLE
    FROM information_schema.TABLE_PRIVILEGES;

-- The statement each relayed connection runs now (or ran last), written by the relay.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_running (
    conn_id BIGINT PRIMARY KEY,
    query_id VARCHAR(64) NOT NULL,
    stmt MEDIUMTEXT NOT NULL,
    frontend VARCHAR(64) NOT NULL,
    user VARCHAR(128),
    db VARCHAR(128),
    workload_group VARCHAR(128) NOT NULL,
    start_time DATETIME(3) NOT NULL,
    login_time DATETIME(3) NOT NULL,
    client_host VARCHAR(64) NOT NULL
);

-- Workload groups (CREATE / ALTER / DROP WORKLOAD GROUP), with Doris's default group.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_workload_groups (
    ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    NAME VARCHAR(128) NOT NULL UNIQUE,
    CPU_SHARE BIGINT NOT NULL DEFAULT 1024,
    MEMORY_LIMIT VARCHAR(16) NOT NULL DEFAULT '30%',
    ENABLE_MEMORY_OVERCOMMIT VARCHAR(8) NOT NULL DEFAULT 'true',
    MAX_CONCURRENCY BIGINT NOT NULL DEFAULT 2147483647,
    MAX_QUEUE_SIZE BIGINT NOT NULL DEFAULT 0,
    QUEUE_TIMEOUT BIGINT NOT NULL DEFAULT 0,
    CPU_HARD_LIMIT VARCHAR(16) NOT NULL DEFAULT '-1',
    SCAN_THREAD_NUM BIGINT NOT NULL DEFAULT -1,
    MAX_REMOTE_SCAN_THREAD_NUM BIGINT NOT NULL DEFAULT -1,
    MIN_REMOTE_SCAN_THREAD_NUM BIGINT NOT NULL DEFAULT -1,
    TAG VARCHAR(128) NOT NULL DEFAULT ''
);
INSERT IGNORE INTO __internal_schema.standin_workload_groups (ID, NAME) VALUES (1, 'normal');

-- Doris's information_schema.active_queries and backend_active_tasks, from MariaDB's processlist.
CREATE OR REPLACE SQL SECURITY DEFINER VIEW __internal_schema.standin_active_queries AS
    SELECT r.query_id AS QUERY_ID, DATE_FORMAT(r.start_time, '%Y-%m-%d %H:%i:%s') AS QUERY_START_TIME,
        CAST(p.TIME_MS AS SIGNED) AS QUERY_TIME_MS, COALESCE(g.ID, 1) AS WORKLOAD_GROUP_ID, p.DB AS `DATABASE`,
        r.frontend AS FRONTEND_INSTANCE, '' AS QUEUE_START_TIME, '' AS QUEUE_END_TIME, 'RUNNING' AS QUERY_STATUS, r.stmt AS `SQL`
    FROM information_schema.PROCESSLIST p JOIN __internal_schema.standin_running r ON r.conn_id = p.ID
    LEFT JOIN __internal_schema.standin_workload_groups g ON g.NAME = r.workload_group
    WHERE p.COMMAND = 'Query';
CREATE OR REPLACE SQL SECURITY DEFINER VIEW __internal_schema.standin_backend_active_tasks AS
    SELECT CAST((SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_VARIABLES
        WHERE VARIABLE_NAME = 'SERVER_ID') AS SIGNED) AS BE_ID, r.frontend AS FE_HOST, r.query_id AS QUERY_ID,
        CAST(p.TIME_MS AS SIGNED) AS TASK_TIME_MS, CAST(0 AS SIGNED) AS TASK_CPU_TIME_MS,
        CAST(p.EXAMINED_ROWS AS SIGNED) AS SCAN_ROWS, CAST(0 AS SIGNED) AS SCAN_BYTES,
        CAST(p.MAX_MEMORY_USED AS SIGNED) AS BE_PEAK_MEMORY_BYTES, CAST(p.MEMORY_USED AS SIGNED) AS CURRENT_USED_MEMORY_BYTES,
        CAST(0 AS SIGNED) AS SHUFFLE_SEND_BYTES, CAST(0 AS SIGNED) AS SHUFFLE_SEND_ROWS, 'SELECT' AS QUERY_TYPE
    FROM information_schema.PROCESSLIST p JOIN __internal_schema.standin_running r ON r.conn_id = p.ID
    WHERE p.COMMAND = 'Query';

-- Load jobs: INSERT jobs and stream loads the stand-in performed, routine loads (CREATE ROUTINE LOAD; their source is not reached).
CREATE TABLE IF NOT EXISTS __internal_schema.standin_loads (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    db VARCHAR(128) NOT NULL,
    label VARCHAR(128) NOT NULL,
    type VARCHAR(16) NOT NULL,
    tbl VARCHAR(128) NOT NULL DEFAULT '',
    state VARCHAR(32) NOT NULL,
    user VARCHAR(128) NOT NULL DEFAULT '',
    message TEXT NOT NULL,
    loaded_rows BIGINT NOT NULL DEFAULT 0,
    data_source_type VARCHAR(32) NOT NULL DEFAULT '',
    job_properties TEXT NOT NULL,
    data_source_properties TEXT NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    pause_time DATETIME NULL,
    end_time DATETIME NULL,
    UNIQUE KEY (db, type, label)
);

-- The built-in audit log (Doris 2.1), written by the relay while enable_audit_plugin is true.
CREATE TABLE IF NOT EXISTS __internal_schema.audit_log (
    query_id VARCHAR(48), time DATETIME(3), client_ip VARCHAR(128), user VARCHAR(128), catalog VARCHAR(128), db VARCHAR(128),
    state VARCHAR(128), error_code INT, error_message TEXT, query_time BIGINT, scan_bytes BIGINT, scan_rows BIGINT,
    return_rows BIGINT, shuffle_send_rows BIGINT, shuffle_send_bytes BIGINT, scan_bytes_from_local_storage BIGINT,
    scan_bytes_from_remote_storage BIGINT, stmt_id BIGINT, stmt_type VARCHAR(48), is_query TINYINT, is_nereids TINYINT,
    frontend_ip VARCHAR(128), cpu_time_ms BIGINT, sql_hash VARCHAR(128), sql_digest VARCHAR(128), peak_memory_bytes BIGINT,
    workload_group TEXT, compute_group TEXT, stmt TEXT
);
INSERT IGNORE INTO __internal_schema.standin_settings VALUES ('enable_audit_plugin', 'false');

-- Frontend configuration (ADMIN SHOW / SET FRONTEND CONFIG).
CREATE TABLE IF NOT EXISTS __internal_schema.standin_fe_config (
    name VARCHAR(128) PRIMARY KEY,
    value VARCHAR(1024) NOT NULL
);
INSERT IGNORE INTO __internal_schema.standin_fe_config VALUES ('qe_slow_log_ms', '5000');

-- Installed FE plugins (INSTALL PLUGIN); an AuditLoader plugin also gets the relay's audit rows.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_plugins (
    name VARCHAR(128) PRIMARY KEY,
    type VARCHAR(32) NOT NULL,
    description VARCHAR(1024) NOT NULL,
    version VARCHAR(64) NOT NULL,
    source VARCHAR(1024) NOT NULL
);

-- Query profiles, recorded for statements run with enable_profile by the frontend that ran them.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_profiles (
    query_id VARCHAR(64) PRIMARY KEY,
    frontend VARCHAR(64) NOT NULL,
    user VARCHAR(128),
    db VARCHAR(128),
    stmt MEDIUMTEXT NOT NULL,
    start_time DATETIME(3) NOT NULL,
    end_time DATETIME(3) NOT NULL,
    state VARCHAR(16) NOT NULL,
    rows_returned BIGINT NOT NULL
);

-- Clusters (compute groups) of a cloud kernel: the stand-in's one backend.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_clusters (
    name VARCHAR(128) PRIMARY KEY,
    cluster_id VARCHAR(64) NOT NULL
);
INSERT IGNORE INTO __internal_schema.standin_clusters VALUES ('standin_cluster', 'standin_cluster_id');

-- Object storage stages (CREATE STAGE); the object store itself is not reached.
CREATE TABLE IF NOT EXISTS __internal_schema.standin_stages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL UNIQUE,
    endpoint VARCHAR(512) NOT NULL, region VARCHAR(128) NOT NULL, bucket VARCHAR(256) NOT NULL, prefix VARCHAR(512) NOT NULL,
    ak VARCHAR(256) NOT NULL, sk VARCHAR(256) NOT NULL, provider VARCHAR(64) NOT NULL, access_type VARCHAR(32) NOT NULL,
    role_name VARCHAR(256) NOT NULL, arn VARCHAR(512) NOT NULL, default_properties TEXT NOT NULL,
    comment VARCHAR(1024) NOT NULL DEFAULT '',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

DELIMITER //
-- Data sizes as Doris writes them: '0.000 ' for nothing, else three decimals and a unit.
CREATE OR REPLACE FUNCTION __internal_schema.standin_size(bytes BIGINT) RETURNS VARCHAR(32) DETERMINISTIC
BEGIN
    DECLARE value DOUBLE DEFAULT IFNULL(bytes, 0);
    DECLARE unit INT DEFAULT 0;
    IF value = 0 THEN
        RETURN '0.000 ';
    END IF;
    WHILE value >= 1024 AND unit < 4 DO
        SET value = value / 1024, unit = unit + 1;
    END WHILE;
    RETURN CONCAT(FORMAT(value, 3, 'en_US'), ' ', ELT(unit + 1, 'B', 'KB', 'MB', 'GB', 'TB'));
END //

CREATE OR REPLACE PROCEDURE __internal_schema.standin_check_catalog(IN catalog VARCHAR(128))
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Unknown catalog ''', catalog, '''');
    IF catalog <> 'internal' AND NOT EXISTS (SELECT 1 FROM __internal_schema.standin_catalogs WHERE name = catalog) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
END //

CREATE OR REPLACE PROCEDURE __internal_schema.standin_drop_catalog(IN catalog VARCHAR(128))
BEGIN
    CALL __internal_schema.standin_check_catalog(catalog);
    IF catalog = 'internal' THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = 'errCode = 2, detailMessage = Cannot drop internal catalog';
    END IF;
    DELETE FROM __internal_schema.standin_catalogs WHERE name = catalog;
END //

CREATE OR REPLACE PROCEDURE __internal_schema.standin_rename_catalog(IN old_name VARCHAR(128), IN new_name VARCHAR(128))
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Catalog with name ', new_name, ' already exist');
    CALL __internal_schema.standin_check_catalog(old_name);
    IF old_name = 'internal' THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = 'errCode = 2, detailMessage = Cannot alter internal catalog';
    END IF;
    IF new_name = 'internal' OR EXISTS (SELECT 1 FROM __internal_schema.standin_catalogs WHERE name = new_name) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    UPDATE __internal_schema.standin_catalogs SET name = new_name WHERE name = old_name;
END //

-- ALTER DATABASE ... RENAME: MariaDB cannot rename a database, so its tables move to a new one.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_rename_database(IN old_name VARCHAR(128), IN new_name VARCHAR(128))
    SQL SECURITY INVOKER
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE tbl VARCHAR(128);
    DECLARE msg VARCHAR(512);
    DECLARE tables CURSOR FOR SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = old_name;
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    IF NOT EXISTS (SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = old_name) THEN
        SET msg = CONCAT('errCode = 2, detailMessage = Unknown database ''', old_name, '''');
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    IF EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = old_name AND TABLE_TYPE = 'VIEW') THEN
        SET msg = CONCAT('errCode = 2, detailMessage = Database ', old_name, ' has views, which cannot move');
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    SET @standin_ddl = CONCAT('CREATE DATABASE `', REPLACE(new_name, '`', '``'), '`');
    PREPARE ddl FROM @standin_ddl;
    EXECUTE ddl;
    OPEN tables;
    move: LOOP
        FETCH tables INTO tbl;
        IF done THEN
            LEAVE move;
        END IF;
        SET @standin_ddl = CONCAT('RENAME TABLE `', REPLACE(old_name, '`', '``'), '`.`', REPLACE(tbl, '`', '``'), '` TO `',
            REPLACE(new_name, '`', '``'), '`.`', REPLACE(tbl, '`', '``'), '`');
        PREPARE ddl FROM @standin_ddl;
        EXECUTE ddl;
    END LOOP;
    CLOSE tables;
    UPDATE __internal_schema.standin_mvs SET db = new_name WHERE db = old_name;
    SET @standin_ddl = CONCAT('DROP DATABASE `', REPLACE(old_name, '`', '``'), '`');
    PREPARE ddl FROM @standin_ddl;
    EXECUTE ddl;
    DEALLOCATE PREPARE ddl;
END //
-- SHOW CREATE FUNCTION and DROP FUNCTION by name (Doris names a function by its signature).
CREATE OR REPLACE PROCEDURE __internal_schema.standin_function(IN action VARCHAR(16), IN db VARCHAR(128), IN fname VARCHAR(128))
    SQL SECURITY INVOKER
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Unknown function ', fname);
    IF NOT EXISTS (SELECT 1 FROM information_schema.ROUTINES
            WHERE ROUTINE_SCHEMA = db AND ROUTINE_NAME = fname AND ROUTINE_TYPE = 'FUNCTION') THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    SET @standin_ddl = CONCAT(IF(action = 'drop', 'DROP', 'SHOW CREATE'), ' FUNCTION `', REPLACE(db, '`', '``'), '`.`',
        REPLACE(fname, '`', '``'), '`');
    PREPARE ddl FROM @standin_ddl;
    EXECUTE ddl;
    DEALLOCATE PREPARE ddl;
END //
-- Doris's name of a MariaDB privilege.
CREATE OR REPLACE FUNCTION __internal_schema.standin_priv_name(p VARCHAR(64)) RETURNS VARCHAR(32) DETERMINISTIC
    RETURN CASE p WHEN 'SELECT' THEN 'Select_priv' WHEN 'INSERT' THEN 'Load_priv' WHEN 'UPDATE' THEN 'Load_priv'
        WHEN 'DELETE' THEN 'Load_priv' WHEN 'ALTER' THEN 'Alter_priv' WHEN 'CREATE' THEN 'Create_priv' WHEN 'DROP' THEN 'Drop_priv'
        WHEN 'SUPER' THEN 'Admin_priv' WHEN 'RELOAD' THEN 'Node_priv' WHEN 'SHOW VIEW' THEN 'Show_view_priv' END //

-- A grantee's privileges at one level as Doris lists them: "Priv_a,Priv_b" globally, else "object: Priv_a,Priv_b; ...".
CREATE OR REPLACE FUNCTION __internal_schema.standin_privs(who VARCHAR(256), lvl VARCHAR(16)) RETURNS TEXT READS SQL DATA
    RETURN COALESCE((SELECT GROUP_CONCAT(IF(object = '', ps, CONCAT(object, ': ', ps)) ORDER BY object SEPARATOR '; ')
        FROM (SELECT object, GROUP_CONCAT(DISTINCT p ORDER BY p) AS ps FROM (
            SELECT object, __internal_schema.standin_priv_name(priv) AS p FROM __internal_schema.standin_privileges
                WHERE grantee = who AND level = lvl
            UNION SELECT object, 'Grant_priv' FROM __internal_schema.standin_privileges
                WHERE grantee = who AND level = lvl AND grantable = 'YES'
            UNION SELECT object, priv FROM __internal_schema.standin_grants WHERE grantee = who AND level = lvl) a
        WHERE p IS NOT NULL GROUP BY object) b), '') //

-- SET PROPERTY without FOR: a user's own properties (default_cloud_cluster at login), which every user may set.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_set_own_property(IN prop VARCHAR(128), IN val VARCHAR(1024))
    REPLACE INTO __internal_schema.standin_user_properties (user, name, value) VALUES (SUBSTRING_INDEX(USER(), '@', 1), prop, val) //

-- The roles granted to a user ('user'@'host'), less those MariaDB gave their creator to administer.
CREATE OR REPLACE FUNCTION __internal_schema.standin_roles(who VARCHAR(256)) RETURNS TEXT READS SQL DATA
    RETURN COALESCE((SELECT GROUP_CONCAT(Role ORDER BY Role) FROM mysql.roles_mapping
        WHERE CONCAT('''', User, '''@''', Host, '''') = who AND Admin_option = 'N'), '') //

-- DROP USER / DROP ROLE, forgetting what the stand-in kept for them.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_drop_principal(IN who VARCHAR(256), IN user_name VARCHAR(128), IN stmt TEXT)
    SQL SECURITY INVOKER
BEGIN
    SET @standin_ddl = stmt;
    PREPARE ddl FROM @standin_ddl;
    EXECUTE ddl;
    DEALLOCATE PREPARE ddl;
    DELETE FROM __internal_schema.standin_grants WHERE grantee = who;
    DELETE FROM __internal_schema.standin_user_properties WHERE user = user_name;
END //
-- PAUSE / RESUME / STOP ROUTINE LOAD, with Doris's state rules.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_routine_load(IN action VARCHAR(16), IN job_db VARCHAR(128), IN job VARCHAR(128))
BEGIN
    DECLARE current_state VARCHAR(32);
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Routine load job [', job, '] is not found');
    SELECT state INTO current_state FROM __internal_schema.standin_loads
        WHERE db = job_db AND label = job AND type = 'ROUTINE' AND state NOT IN ('STOPPED', 'CANCELLED');
    IF current_state IS NULL THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    SET msg = CONCAT('errCode = 2, detailMessage = Can not ', action, ' routine load job [', job, '] in state ', current_state);
    IF (action = 'pause' AND current_state = 'PAUSED') OR (action = 'resume' AND current_state <> 'PAUSED') THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    UPDATE __internal_schema.standin_loads
        SET state = ELT(FIELD(action, 'pause', 'resume', 'stop'), 'PAUSED', 'RUNNING', 'STOPPED'),
            pause_time = IF(action = 'pause', NOW(), pause_time), end_time = IF(action = 'stop', NOW(), end_time)
        WHERE db = job_db AND label = job AND type = 'ROUTINE' AND state NOT IN ('STOPPED', 'CANCELLED');
END //

-- ALTER ROUTINE LOAD: only a paused job changes.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_alter_routine_load(IN job_db VARCHAR(128), IN job VARCHAR(128),
        IN new_job_properties TEXT, IN new_source_type VARCHAR(32), IN new_source_properties TEXT)
BEGIN
    DECLARE current_state VARCHAR(32);
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Routine load job [', job, '] is not found');
    SELECT state INTO current_state FROM __internal_schema.standin_loads
        WHERE db = job_db AND label = job AND type = 'ROUTINE' AND state NOT IN ('STOPPED', 'CANCELLED');
    IF current_state IS NULL THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    IF current_state <> 'PAUSED' THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = 'errCode = 2, detailMessage = Only supports modification of PAUSED jobs';
    END IF;
    UPDATE __internal_schema.standin_loads
        SET job_properties = new_job_properties, data_source_properties = new_source_properties,
            data_source_type = IF(new_source_type = '', data_source_type, UPPER(new_source_type))
        WHERE db = job_db AND label = job AND type = 'ROUTINE' AND state = 'PAUSED';
END //

-- CANCEL LOAD of a job that has not ended.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_cancel_load(IN job_db VARCHAR(128), IN job VARCHAR(128))
BEGIN
    DECLARE current_state VARCHAR(32);
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Load job does not exist: ', job);
    SELECT state INTO current_state FROM __internal_schema.standin_loads
        WHERE db = job_db AND label = job AND type NOT IN ('ROUTINE', 'STREAM');
    IF current_state IS NULL THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    IF current_state IN ('FINISHED', 'CANCELLED') THEN
        SET msg = CONCAT('errCode = 2, detailMessage = Load job [', job, '] is already ', LOWER(current_state));
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    UPDATE __internal_schema.standin_loads SET state = 'CANCELLED', end_time = NOW()
        WHERE db = job_db AND label = job AND type NOT IN ('ROUTINE', 'STREAM');
END //
-- One audit row for a relayed statement: the built-in table while enabled, and the AuditLoader plugin's tables
-- (SelectDB 3.x in __internal_schema, or the external doris_audit_db__) when it is installed and they exist.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_audit(IN a_query_id VARCHAR(48), IN a_time DATETIME(3),
        IN a_client_ip VARCHAR(128), IN a_user VARCHAR(128), IN a_db VARCHAR(128), IN a_state VARCHAR(16),
        IN a_error_code INT, IN a_error_message TEXT, IN a_query_time BIGINT, IN a_return_rows BIGINT, IN a_is_query TINYINT,
        IN a_frontend VARCHAR(128), IN a_workload_group VARCHAR(128), IN a_stmt TEXT)
BEGIN
    DECLARE slow BOOLEAN DEFAULT a_query_time >= (SELECT CAST(value AS SIGNED) FROM __internal_schema.standin_fe_config
        WHERE name = 'qe_slow_log_ms');
    IF (SELECT value FROM __internal_schema.standin_settings WHERE name = 'enable_audit_plugin') = 'true' THEN
        INSERT INTO __internal_schema.audit_log (query_id, time, client_ip, user, catalog, db, state, error_code, error_message,
            query_time, scan_bytes, scan_rows, return_rows, shuffle_send_rows, shuffle_send_bytes, scan_bytes_from_local_storage,
            scan_bytes_from_remote_storage, stmt_id, stmt_type, is_query, is_nereids, frontend_ip, cpu_time_ms, sql_hash,
            sql_digest, peak_memory_bytes, workload_group, compute_group, stmt)
        VALUES (a_query_id, a_time, a_client_ip, a_user, 'internal', a_db, a_state, a_error_code, a_error_message, a_query_time,
            0, 0, a_return_rows, 0, 0, 0, 0, 0, IF(a_is_query, 'SELECT', 'OTHER'), a_is_query, 1, a_frontend, 0, MD5(a_stmt),
            MD5(a_stmt), 0, a_workload_group, '', a_stmt);
    END IF;
    IF EXISTS (SELECT 1 FROM __internal_schema.standin_plugins WHERE name = 'AuditLoader') THEN
        IF EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = '__internal_schema'
                AND TABLE_NAME = 'doris_audit_log_tbl__') THEN
            INSERT INTO __internal_schema.doris_audit_log_tbl__ VALUES (a_query_id, a_time, a_client_ip, a_user, a_db, a_state,
                a_error_code, a_error_message, a_query_time, 0, 0, a_return_rows, 0, a_is_query, a_frontend, 0, MD5(a_stmt),
                MD5(a_stmt), 0, a_workload_group, '', a_stmt);
            IF slow THEN
                INSERT INTO __internal_schema.doris_slow_log_tbl__ SELECT * FROM __internal_schema.doris_audit_log_tbl__
                    WHERE query_id = a_query_id;
            END IF;
        END IF;
        IF EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'doris_audit_db__'
                AND TABLE_NAME = 'doris_audit_log_tbl__') THEN
            INSERT INTO doris_audit_db__.doris_audit_log_tbl__ (query_id, time, client_ip, user, db, state, error_code,
                error_message, query_time, scan_bytes, scan_rows, return_rows, stmt_id, is_query, frontend_ip, cpu_time_ms,
                sql_hash, sql_digest, peak_memory_bytes, stmt)
            VALUES (a_query_id, a_time, a_client_ip, a_user, a_db, a_state, a_error_code, a_error_message, a_query_time, 0, 0,
                a_return_rows, 0, a_is_query, a_frontend, 0, MD5(a_stmt), MD5(a_stmt), 0, a_stmt);
            IF slow AND EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'doris_audit_db__'
                    AND TABLE_NAME = 'doris_slow_log_tbl__') THEN
                INSERT INTO doris_audit_db__.doris_slow_log_tbl__ SELECT * FROM doris_audit_db__.doris_audit_log_tbl__
                    WHERE query_id = a_query_id;
            END IF;
        END IF;
    END IF;
END //

-- INSTALL PLUGIN of an audit loader: SelectDB 3.x keeps its tables in __internal_schema.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_install_plugin(IN p_name VARCHAR(128), IN p_type VARCHAR(32),
        IN p_description VARCHAR(1024), IN p_version VARCHAR(64), IN p_source VARCHAR(1024))
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = plugin ', p_name, ' has already been installed.');
    IF EXISTS (SELECT 1 FROM __internal_schema.standin_plugins WHERE name = p_name) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    INSERT INTO __internal_schema.standin_plugins VALUES (p_name, p_type, p_description, p_version, p_source);
    IF p_name = 'AuditLoader' THEN
        CREATE TABLE IF NOT EXISTS __internal_schema.doris_audit_log_tbl__ (
            query_id VARCHAR(48), time DATETIME(3), client_ip VARCHAR(128), user VARCHAR(128), db VARCHAR(128),
            state VARCHAR(128), error_code INT, error_message TEXT, query_time BIGINT, scan_bytes BIGINT, scan_rows BIGINT,
            return_rows BIGINT, stmt_id BIGINT, is_query TINYINT, frontend_ip VARCHAR(128), cpu_time_ms BIGINT,
            sql_hash VARCHAR(128), sql_digest VARCHAR(128), peak_memory_bytes BIGINT, workload_group TEXT,
            cloud_cluster TEXT, stmt TEXT);
        CREATE TABLE IF NOT EXISTS __internal_schema.doris_slow_log_tbl__ LIKE __internal_schema.doris_audit_log_tbl__;
    END IF;
END //
-- SELECT * FROM internal.db.tbl LIMIT n, refused in Doris's words when the database or table is missing.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_probe_table(IN p_db VARCHAR(128), IN p_table VARCHAR(128), IN p_limit INT)
    SQL SECURITY INVOKER
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Unknown database ''', p_db, '''');
    IF NOT EXISTS (SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = p_db) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = p_db AND TABLE_NAME = p_table) THEN
        SET msg = CONCAT('errCode = 2, detailMessage = Unknown table ''', p_table, '''');
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    SET @standin_ddl = CONCAT('SELECT * FROM `', REPLACE(p_db, '`', '``'), '`.`', REPLACE(p_table, '`', '``'), '` LIMIT ', p_limit);
    PREPARE probe FROM @standin_ddl;
    EXECUTE probe;
    DEALLOCATE PREPARE probe;
END //
-- CREATE CATALOG, refusing a name in use.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_create_catalog(IN p_name VARCHAR(128), IN p_type VARCHAR(64),
        IN p_properties TEXT, IN p_comment VARCHAR(1024), IN if_not_exists BOOLEAN)
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Catalog ', p_name, ' already exists');
    IF p_name = 'internal' OR EXISTS (SELECT 1 FROM __internal_schema.standin_catalogs WHERE name = p_name) THEN
        IF NOT if_not_exists THEN
            SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
        END IF;
    ELSE
        INSERT INTO __internal_schema.standin_catalogs (name, type, properties, comment) VALUES (p_name, p_type, p_properties, p_comment);
    END IF;
END //

-- CREATE STAGE, refusing a name in use; DROP STAGE, refusing an unknown one.
CREATE OR REPLACE PROCEDURE __internal_schema.standin_create_stage(IN p_name VARCHAR(128), IN p_endpoint VARCHAR(512),
        IN p_region VARCHAR(128), IN p_bucket VARCHAR(256), IN p_prefix VARCHAR(512), IN p_ak VARCHAR(256), IN p_sk VARCHAR(256),
        IN p_provider VARCHAR(64), IN p_access_type VARCHAR(32), IN p_role_name VARCHAR(256), IN p_arn VARCHAR(512),
        IN p_default_properties TEXT, IN p_comment VARCHAR(1024))
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Stage ', p_name, ' already exists');
    IF EXISTS (SELECT 1 FROM __internal_schema.standin_stages WHERE name = p_name) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    INSERT INTO __internal_schema.standin_stages (name, endpoint, region, bucket, prefix, ak, sk, provider, access_type, role_name,
        arn, default_properties, comment) VALUES (p_name, p_endpoint, p_region, p_bucket, p_prefix, p_ak, p_sk, p_provider,
        p_access_type, p_role_name, p_arn, p_default_properties, p_comment);
END //

CREATE OR REPLACE PROCEDURE __internal_schema.standin_drop_stage(IN p_name VARCHAR(128))
BEGIN
    DECLARE msg VARCHAR(512) DEFAULT CONCAT('errCode = 2, detailMessage = Stage ', p_name, ' does not exist');
    IF NOT EXISTS (SELECT 1 FROM __internal_schema.standin_stages WHERE name = p_name) THEN
        SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = msg;
    END IF;
    DELETE FROM __internal_schema.standin_stages WHERE name = p_name;
END //
DELIMITER ;

GRANT SELECT, EXECUTE ON __internal_schema.* TO PUBLIC;

CREATE USER IF NOT EXISTS 'root'@'%';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'%' WITH GRANT OPTION;
CREATE USER IF NOT EXISTS 'admin'@'%';
GRANT ALL PRIVILEGES ON *.* TO 'admin'@'%' WITH GRANT OPTION;

-- The studio's own store for DB_TYPE=mysql (DB_USER=studio DB_PASS=studio).
CREATE DATABASE IF NOT EXISTS webui;
CREATE USER IF NOT EXISTS 'studio'@'%' IDENTIFIED BY 'studio';
GRANT ALL PRIVILEGES ON webui.* TO 'studio'@'%';
