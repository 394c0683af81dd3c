-- Stand-in for the Centreon configuration database "centreon" (host program, not part of the
-- project): only the tables and columns the NCAS code reads and writes, with a small seed.
-- Load with: mariadb -h 127.0.0.1 -u nds -pnds < stubs/centreon/centreon.sql
-- The database must be named "centreon": the status queries join centreon.host/centreon.service.
CREATE DATABASE IF NOT EXISTS centreon CHARACTER SET utf8mb4;
USE centreon;

DROP TABLE IF EXISTS informations, command, timeperiod, host, service, hostgroup, hostgroup_relation,
  host_service_relation, host_template_relation, ns_host_relation, extended_host_information,
  extended_service_information, escalation, escalation_host_relation, escalation_service_relation;

CREATE TABLE informations (
  `key` VARCHAR(25) NOT NULL,
  value VARCHAR(255) DEFAULT NULL
);

CREATE TABLE command (
  command_id INT AUTO_INCREMENT PRIMARY KEY,
  command_name VARCHAR(200) NOT NULL,
  command_line TEXT,
  command_example VARCHAR(254) DEFAULT NULL,
  command_type TINYINT DEFAULT 2,
  enable_shell INT DEFAULT 0,
  command_comment TEXT
);

CREATE TABLE timeperiod (
  tp_id INT AUTO_INCREMENT PRIMARY KEY,
  tp_name VARCHAR(200) NOT NULL,
  tp_alias VARCHAR(200) DEFAULT NULL,
  tp_sunday VARCHAR(2048) DEFAULT NULL,
  tp_monday VARCHAR(2048) DEFAULT NULL,
  tp_tuesday VARCHAR(2048) DEFAULT NULL,
  tp_wednesday VARCHAR(2048) DEFAULT NULL,
  tp_thursday VARCHAR(2048) DEFAULT NULL,
  tp_friday VARCHAR(2048) DEFAULT NULL,
  tp_saturday VARCHAR(2048) DEFAULT NULL
);

-- Flag columns hold '0' (no), '1' (yes) or '2' (default); host_register '0' marks a template.
CREATE TABLE host (
  host_id INT AUTO_INCREMENT PRIMARY KEY,
  host_template_model_htm_id INT DEFAULT NULL,
  command_command_id INT DEFAULT NULL,
  timeperiod_tp_id INT DEFAULT NULL,
  timeperiod_tp_id2 INT DEFAULT NULL,
  host_name VARCHAR(200) DEFAULT NULL,
  host_alias VARCHAR(200) DEFAULT NULL,
  host_address VARCHAR(255) DEFAULT NULL,
  host_max_check_attempts INT DEFAULT NULL,
  host_check_interval INT DEFAULT NULL,
  host_retry_check_interval INT DEFAULT NULL,
  host_active_checks_enabled ENUM('0','1','2') DEFAULT '2',
  host_passive_checks_enabled ENUM('0','1','2') DEFAULT '2',
  host_checks_enabled ENUM('0','1','2') DEFAULT '2',
  host_obsess_over_host ENUM('0','1','2') DEFAULT '2',
  host_check_freshness ENUM('0','1','2') DEFAULT '2',
  host_event_handler_enabled ENUM('0','1','2') DEFAULT '2',
  host_low_flap_threshold INT DEFAULT NULL,
  host_high_flap_threshold INT DEFAULT NULL,
  host_flap_detection_enabled ENUM('0','1','2') DEFAULT '2',
  host_process_perf_data ENUM('0','1','2') DEFAULT '2',
  host_retain_status_information ENUM('0','1','2') DEFAULT '2',
  host_retain_nonstatus_information ENUM('0','1','2') DEFAULT '2',
  host_notification_interval INT DEFAULT NULL,
  host_notifications_enabled ENUM('0','1','2') DEFAULT '2',
  host_snmp_community VARCHAR(255) DEFAULT NULL,
  host_snmp_version VARCHAR(255) DEFAULT NULL,
  host_register ENUM('0','1','2','3') DEFAULT '1',
  host_activate ENUM('0','1','2') DEFAULT '1',
  geo_coords VARCHAR(32) DEFAULT NULL
);

-- service_register '0' marks a template
CREATE TABLE service (
  service_id INT AUTO_INCREMENT PRIMARY KEY,
  service_template_model_stm_id INT DEFAULT NULL,
  command_command_id INT DEFAULT NULL,
  command_command_id_arg TEXT,
  timeperiod_tp_id INT DEFAULT NULL,
  timeperiod_tp_id2 INT DEFAULT NULL,
  service_description VARCHAR(200) DEFAULT NULL,
  service_alias VARCHAR(255) DEFAULT NULL,
  service_is_volatile ENUM('0','1','2') DEFAULT '2',
  service_max_check_attempts INT DEFAULT NULL,
  service_normal_check_interval INT DEFAULT NULL,
  service_retry_check_interval INT DEFAULT NULL,
  service_active_checks_enabled ENUM('0','1','2') DEFAULT '2',
  service_passive_checks_enabled ENUM('0','1','2') DEFAULT '2',
  service_parallelize_check ENUM('0','1','2') DEFAULT '2',
  service_obsess_over_service ENUM('0','1','2') DEFAULT '2',
  service_check_freshness ENUM('0','1','2') DEFAULT '2',
  service_event_handler_enabled ENUM('0','1','2') DEFAULT '2',
  service_flap_detection_enabled ENUM('0','1','2') DEFAULT '2',
  service_process_perf_data ENUM('0','1','2') DEFAULT '2',
  service_retain_status_information ENUM('0','1','2') DEFAULT '2',
  service_retain_nonstatus_information ENUM('0','1','2') DEFAULT '2',
  service_notification_interval INT DEFAULT NULL,
  service_notifications_enabled ENUM('0','1','2') DEFAULT '2',
  service_locked TINYINT DEFAULT 0,
  service_register ENUM('0','1','2','3') DEFAULT '1',
  service_activate ENUM('0','1') DEFAULT '1',
  geo_coords VARCHAR(32) DEFAULT NULL
);

CREATE TABLE hostgroup (
  hg_id INT AUTO_INCREMENT PRIMARY KEY,
  hg_name VARCHAR(200) DEFAULT NULL,
  hg_alias VARCHAR(200) DEFAULT NULL,
  hg_activate ENUM('0','1') DEFAULT '1'
);

CREATE TABLE hostgroup_relation (
  hgr_id INT AUTO_INCREMENT PRIMARY KEY,
  hostgroup_hg_id INT DEFAULT NULL,
  host_host_id INT DEFAULT NULL
);

CREATE TABLE host_service_relation (
  hsr_id INT AUTO_INCREMENT PRIMARY KEY,
  hostgroup_hg_id INT DEFAULT NULL,
  host_host_id INT DEFAULT NULL,
  servicegroup_sg_id INT DEFAULT NULL,
  service_service_id INT DEFAULT NULL
);

CREATE TABLE host_template_relation (
  host_host_id INT NOT NULL,
  host_tpl_id INT NOT NULL,
  `order` INT DEFAULT NULL
);

CREATE TABLE ns_host_relation (
  nagios_server_id INT NOT NULL,
  host_host_id INT NOT NULL
);

CREATE TABLE extended_host_information (
  ehi_id INT AUTO_INCREMENT PRIMARY KEY,
  host_host_id INT DEFAULT NULL
);

CREATE TABLE extended_service_information (
  esi_id INT AUTO_INCREMENT PRIMARY KEY,
  service_service_id INT DEFAULT NULL
);

CREATE TABLE escalation (
  esc_id INT AUTO_INCREMENT PRIMARY KEY,
  esc_name VARCHAR(255) DEFAULT NULL
);

CREATE TABLE escalation_host_relation (
  ehr_id INT AUTO_INCREMENT PRIMARY KEY,
  escalation_esc_id INT DEFAULT NULL,
  host_host_id INT DEFAULT NULL
);

CREATE TABLE escalation_service_relation (
  esr_id INT AUTO_INCREMENT PRIMARY KEY,
  escalation_esc_id INT DEFAULT NULL,
  service_service_id INT DEFAULT NULL,
  host_host_id INT DEFAULT NULL
);

-- Seed: three hosts in two groups, five services
INSERT INTO informations (`key`, value) VALUES ('version', '20.10.0');

INSERT INTO command (command_id, command_name, command_line, command_type) VALUES
  (1, 'check-host-alive', '$USER1$/check_ping -H $HOSTADDRESS$ -w 3000.0,80% -c 5000.0,100% -p 1', 2),
  (2, 'check_centreon_ping', '$USER1$/check_icmp -H $HOSTADDRESS$ -n 3', 2),
  (3, 'check_http', '$USER1$/check_http -H $HOSTADDRESS$', 2),
  (4, 'check_mysql', '$USER1$/check_mysql -H $HOSTADDRESS$', 2);

INSERT INTO timeperiod (tp_id, tp_name, tp_alias, tp_sunday, tp_monday, tp_tuesday, tp_wednesday, tp_thursday, tp_friday, tp_saturday) VALUES
  (1, '24x7', 'Always', '00:00-24:00', '00:00-24:00', '00:00-24:00', '00:00-24:00', '00:00-24:00', '00:00-24:00', '00:00-24:00');

INSERT INTO host (host_id, command_command_id, timeperiod_tp_id, host_name, host_alias, host_address, host_snmp_community, host_snmp_version, host_register, host_activate, geo_coords) VALUES
  (1, 1, 1, 'srv-web-01', 'Web server', '127.0.0.1', 'public', '2c', '1', '1', '48.8566,2.3522'),
  (2, 1, 1, 'srv-db-01', 'Database server', '127.0.0.1', 'public', '2c', '1', '1', '45.7640,4.8357,170'),
  (3, 1, 1, 'sw-core-01', 'Core switch', '127.0.0.1', 'public', '2c', '1', '1', NULL);

INSERT INTO service (service_id, command_command_id, timeperiod_tp_id, service_description, service_max_check_attempts, service_normal_check_interval, service_register, service_activate, geo_coords) VALUES
  (1, 2, 1, 'Ping', 3, 5, '1', '1', NULL),
  (2, 3, 1, 'HTTP', 3, 5, '1', '1', '48.8570,2.3530'),
  (3, 2, 1, 'Ping', 3, 5, '1', '1', NULL),
  (4, 4, 1, 'MySQL', 3, 5, '1', '1', NULL),
  (5, 2, 1, 'Ping', 3, 5, '1', '1', NULL);

INSERT INTO host_service_relation (host_host_id, service_service_id) VALUES (1, 1), (1, 2), (2, 3), (2, 4), (3, 5);

INSERT INTO hostgroup (hg_id, hg_name, hg_alias, hg_activate) VALUES (1, 'Servers', 'Serveurs', '1'), (2, 'Network', 'Réseau', '1');
INSERT INTO hostgroup_relation (hostgroup_hg_id, host_host_id) VALUES (1, 1), (1, 2), (2, 3);

INSERT INTO ns_host_relation (nagios_server_id, host_host_id) VALUES (1, 1), (1, 2), (1, 3);
INSERT INTO extended_host_information (host_host_id) VALUES (1), (2), (3);
INSERT INTO extended_service_information (service_service_id) VALUES (1), (2), (3), (4), (5);

INSERT INTO escalation (esc_id, esc_name) VALUES (1, 'Escalade-N1'), (2, 'Escalade-N2');
INSERT INTO escalation_host_relation (escalation_esc_id, host_host_id) VALUES (1, 2);
INSERT INTO escalation_service_relation (escalation_esc_id, service_service_id, host_host_id) VALUES (2, 4, 2);
