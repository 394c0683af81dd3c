-- Stand-in for the Centreon broker database "centreon_storage" (host program, not part of the
-- project): the status, event and metric tables the NCAS code reads, with a small seed whose
-- times are relative to the load time (the poller instance is alive, downtimes are running).
-- With the Centreon Engine collector type it serves as both the status and the storage database.
-- Load with: mariadb -h 127.0.0.1 -u nds -pnds < stubs/centreon/centreon_storage.sql
-- All times are epoch seconds.
CREATE DATABASE IF NOT EXISTS centreon_storage CHARACTER SET utf8mb4;
USE centreon_storage;

DROP TABLE IF EXISTS instances, hosts, services, hostgroups, hosts_hostgroups, acknowledgements, downtimes,
  index_data, metrics, logs, log, hoststateevents, servicestateevents;

CREATE TABLE instances (
  instance_id INT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(128) DEFAULT NULL,
  last_alive INT DEFAULT NULL,
  start_time INT DEFAULT NULL,
  end_time INT DEFAULT NULL,
  running TINYINT DEFAULT 0,
  pid INT DEFAULT NULL,
  notifications TINYINT DEFAULT 1
);

-- Status columns shared by hosts and services
CREATE TABLE hosts (
  host_id INT PRIMARY KEY,
  instance_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  alias VARCHAR(100) DEFAULT NULL,
  notes VARCHAR(512) DEFAULT NULL,
  address VARCHAR(75) DEFAULT NULL,
  enabled TINYINT DEFAULT 1,
  output TEXT,
  perfdata TEXT,
  last_update INT DEFAULT NULL,
  state TINYINT DEFAULT 0,
  state_type TINYINT DEFAULT 1,
  checked TINYINT DEFAULT 1,
  should_be_scheduled TINYINT DEFAULT 1,
  check_attempt SMALLINT DEFAULT 1,
  max_check_attempts SMALLINT DEFAULT 3,
  check_type TINYINT DEFAULT 0,
  last_check INT DEFAULT 0,
  next_check INT DEFAULT 0,
  last_state_change INT DEFAULT 0,
  last_hard_state_change INT DEFAULT 0,
  last_hard_state TINYINT DEFAULT 0,
  last_time_up INT DEFAULT 0,
  last_time_down INT DEFAULT 0,
  last_time_unreachable INT DEFAULT 0,
  last_notification INT DEFAULT 0,
  next_host_notification INT DEFAULT 0,
  no_more_notifications TINYINT DEFAULT 0,
  notify TINYINT DEFAULT 1,
  acknowledged TINYINT DEFAULT 0,
  acknowledgement_type SMALLINT DEFAULT 0,
  notification_number SMALLINT DEFAULT 0,
  passive_checks TINYINT DEFAULT 0,
  active_checks TINYINT DEFAULT 1,
  event_handler_enabled TINYINT DEFAULT 0,
  flap_detection TINYINT DEFAULT 0,
  flapping TINYINT DEFAULT 0,
  percent_state_change DOUBLE DEFAULT 0,
  latency DOUBLE DEFAULT 0,
  execution_time DOUBLE DEFAULT 0,
  scheduled_downtime_depth SMALLINT DEFAULT 0,
  failure_prediction TINYINT DEFAULT 0,
  process_perfdata TINYINT DEFAULT 1,
  obsess_over_host TINYINT DEFAULT 0,
  modified_attributes INT DEFAULT 0,
  event_handler VARCHAR(255) DEFAULT NULL,
  check_command TEXT,
  check_interval DOUBLE DEFAULT 5,
  retry_interval DOUBLE DEFAULT 1
);

CREATE TABLE services (
  service_id INT NOT NULL,
  host_id INT NOT NULL,
  description VARCHAR(255) NOT NULL,
  enabled TINYINT DEFAULT 1,
  output TEXT,
  perfdata TEXT,
  last_update INT DEFAULT NULL,
  state TINYINT DEFAULT 0,
  state_type TINYINT DEFAULT 1,
  checked TINYINT DEFAULT 1,
  should_be_scheduled TINYINT DEFAULT 1,
  check_attempt SMALLINT DEFAULT 1,
  max_check_attempts SMALLINT DEFAULT 3,
  check_type TINYINT DEFAULT 0,
  last_check INT DEFAULT 0,
  next_check INT DEFAULT 0,
  last_state_change INT DEFAULT 0,
  last_hard_state_change INT DEFAULT 0,
  last_hard_state TINYINT DEFAULT 0,
  last_time_ok INT DEFAULT 0,
  last_time_warning INT DEFAULT 0,
  last_time_unknown INT DEFAULT 0,
  last_time_critical INT DEFAULT 0,
  last_notification INT DEFAULT 0,
  next_notification INT DEFAULT 0,
  no_more_notifications TINYINT DEFAULT 0,
  notify TINYINT DEFAULT 1,
  acknowledged TINYINT DEFAULT 0,
  acknowledgement_type SMALLINT DEFAULT 0,
  notification_number SMALLINT DEFAULT 0,
  passive_checks TINYINT DEFAULT 0,
  active_checks TINYINT DEFAULT 1,
  event_handler_enabled TINYINT DEFAULT 0,
  flap_detection TINYINT DEFAULT 0,
  flapping TINYINT DEFAULT 0,
  percent_state_change DOUBLE DEFAULT 0,
  latency DOUBLE DEFAULT 0,
  execution_time DOUBLE DEFAULT 0,
  scheduled_downtime_depth SMALLINT DEFAULT 0,
  failure_prediction TINYINT DEFAULT 0,
  process_perfdata TINYINT DEFAULT 1,
  obsess_over_service TINYINT DEFAULT 0,
  modified_attributes INT DEFAULT 0,
  event_handler VARCHAR(255) DEFAULT NULL,
  check_command TEXT,
  check_interval DOUBLE DEFAULT 5,
  retry_interval DOUBLE DEFAULT 1,
  PRIMARY KEY (host_id, service_id)
);

CREATE TABLE hostgroups (
  hostgroup_id INT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE hosts_hostgroups (
  host_id INT NOT NULL,
  hostgroup_id INT NOT NULL
);

CREATE TABLE acknowledgements (
  acknowledgement_id INT AUTO_INCREMENT PRIMARY KEY,
  entry_time INT NOT NULL,
  host_id INT NOT NULL,
  service_id INT DEFAULT NULL,
  author VARCHAR(64) DEFAULT NULL,
  comment_data VARCHAR(255) DEFAULT NULL,
  deletion_time INT DEFAULT NULL
);

CREATE TABLE downtimes (
  downtime_id INT AUTO_INCREMENT PRIMARY KEY,
  entry_time INT DEFAULT NULL,
  host_id INT NOT NULL,
  service_id INT DEFAULT NULL,
  author VARCHAR(64) DEFAULT NULL,
  comment_data TEXT,
  start_time INT DEFAULT NULL,
  end_time INT DEFAULT NULL,
  fixed TINYINT DEFAULT 1,
  internal_id INT DEFAULT NULL,
  cancelled TINYINT DEFAULT 0
);

-- One row per service with metrics; storage_type 2 = RRD and database
CREATE TABLE index_data (
  id INT AUTO_INCREMENT PRIMARY KEY,
  host_id INT DEFAULT NULL,
  host_name VARCHAR(255) DEFAULT NULL,
  service_id INT DEFAULT NULL,
  service_description VARCHAR(255) DEFAULT NULL,
  storage_type ENUM('0','1','2') DEFAULT '2'
);

-- Metric RRD files are <rrdPath><metric_id>.rrd
CREATE TABLE metrics (
  metric_id INT AUTO_INCREMENT PRIMARY KEY,
  index_id INT DEFAULT NULL,
  metric_name VARCHAR(255) DEFAULT NULL,
  unit_name VARCHAR(32) DEFAULT NULL,
  warn FLOAT DEFAULT NULL,
  crit FLOAT DEFAULT NULL,
  `min` FLOAT DEFAULT NULL,
  `max` FLOAT DEFAULT NULL,
  current_value FLOAT DEFAULT NULL
);

-- msg_type: 0 service alert, 1 host alert, 2 service notification, 3 host notification,
-- 4 warning, 5 external command, 10/11 service/host acknowledgement
CREATE TABLE logs (
  log_id INT AUTO_INCREMENT PRIMARY KEY,
  ctime INT DEFAULT NULL,
  host_id INT DEFAULT NULL,
  host_name VARCHAR(255) DEFAULT NULL,
  instance_name VARCHAR(255) DEFAULT NULL,
  service_id INT DEFAULT NULL,
  service_description VARCHAR(255) DEFAULT NULL,
  msg_type ENUM('0','1','2','3','4','5','6','7','8','9','10','11') DEFAULT NULL,
  notification_cmd VARCHAR(255) DEFAULT NULL,
  notification_contact VARCHAR(255) DEFAULT NULL,
  output TEXT,
  retry INT DEFAULT NULL,
  status ENUM('0','1','2','3','4') DEFAULT NULL,
  type SMALLINT DEFAULT NULL
);

-- Older name of the same table, still read for the notification list
CREATE TABLE log LIKE logs;

CREATE TABLE hoststateevents (
  hoststateevent_id INT AUTO_INCREMENT PRIMARY KEY,
  host_id INT NOT NULL,
  start_time INT NOT NULL,
  end_time INT DEFAULT NULL,
  state TINYINT NOT NULL,
  ack_time INT DEFAULT NULL,
  in_downtime TINYINT NOT NULL DEFAULT 0,
  last_update TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE servicestateevents (
  servicestateevent_id INT AUTO_INCREMENT PRIMARY KEY,
  host_id INT NOT NULL,
  service_id INT NOT NULL,
  start_time INT NOT NULL,
  end_time INT DEFAULT NULL,
  state TINYINT NOT NULL,
  ack_time INT DEFAULT NULL,
  in_downtime TINYINT NOT NULL DEFAULT 0,
  in_ack TINYINT NOT NULL DEFAULT 0,
  last_update TINYINT NOT NULL DEFAULT 0
);

-- Seed (same ids as the centreon database)
SET @now = UNIX_TIMESTAMP();

INSERT INTO instances (instance_id, name, description, last_alive, start_time, end_time, running, pid, notifications) VALUES
  (1, 'Central', 'Central poller', @now, @now - 86400, 0, 1, NULL, 1);

INSERT INTO hosts (host_id, instance_id, name, alias, notes, address, output, perfdata, last_update, state, last_check, next_check,
  last_state_change, last_hard_state_change, last_hard_state, last_time_up, last_time_down, acknowledged, acknowledgement_type,
  scheduled_downtime_depth, check_command) VALUES
  (1, 1, 'srv-web-01', 'Web server', 'Frontal', '127.0.0.1', 'OK - 127.0.0.1 rta 0.5ms lost 0%', 'rta=0.500ms;3000.000;5000.000;0; pl=0%;80;100;0;100',
   @now, 0, @now - 60, @now + 240, @now - 86400, @now - 86400, 0, @now - 60, 0, 0, 0, 0, 'check-host-alive'),
  (2, 1, 'srv-db-01', 'Database server', NULL, '127.0.0.1', 'CRITICAL - 127.0.0.1: rta nan, lost 100%', 'rta=0.000ms;3000.000;5000.000;0; pl=100%;80;100;0;100',
   @now, 1, @now - 60, @now + 240, @now - 3600, @now - 3600, 1, @now - 3700, @now - 60, 1, 1, 0, 'check-host-alive'),
  (3, 1, 'sw-core-01', 'Core switch', NULL, '127.0.0.1', 'OK - 127.0.0.1 rta 1.2ms lost 0%', 'rta=1.200ms;3000.000;5000.000;0; pl=0%;80;100;0;100',
   @now, 0, @now - 60, @now + 240, @now - 86400, @now - 86400, 0, @now - 60, 0, 0, 0, 1, 'check-host-alive');

INSERT INTO services (service_id, host_id, description, output, perfdata, last_update, state, last_check, next_check,
  last_state_change, last_hard_state_change, last_hard_state, last_time_ok, last_time_warning, last_time_critical,
  acknowledged, acknowledgement_type, scheduled_downtime_depth, check_command) VALUES
  (1, 1, 'Ping', 'OK - 127.0.0.1 rta 0.5ms lost 0%', 'rta=0.500ms;200.000;400.000;0; pl=0%;20;50;0;100 rtmax=0.700ms;;;; rtmin=0.300ms;;;;',
   @now, 0, @now - 60, @now + 240, @now - 86400, @now - 86400, 0, @now - 60, 0, 0, 0, 0, 0, 'check_centreon_ping'),
  (2, 1, 'HTTP', 'HTTP WARNING: HTTP/1.1 200 OK - 2.5 second response time', 'time=2.500000s;2.000000;5.000000;0.000000 size=5120B;;;0',
   @now, 1, @now - 60, @now + 240, @now - 1800, @now - 1800, 1, @now - 1900, @now - 60, 0, 0, 0, 0, 'check_http'),
  (3, 2, 'Ping', 'CRITICAL - 127.0.0.1: rta nan, lost 100%', 'rta=0.000ms;200.000;400.000;0; pl=100%;20;50;0;100',
   @now, 2, @now - 60, @now + 240, @now - 3600, @now - 3600, 2, @now - 3700, 0, @now - 60, 0, 0, 0, 'check_centreon_ping'),
  (4, 2, 'MySQL', 'CRITICAL - Can''t connect to MySQL server', '',
   @now, 2, @now - 60, @now + 240, @now - 3600, @now - 3600, 2, @now - 3700, 0, @now - 60, 1, 1, 0, 'check_mysql'),
  (5, 3, 'Ping', 'OK - 127.0.0.1 rta 1.2ms lost 0%', 'rta=1.200ms;200.000;400.000;0; pl=0%;20;50;0;100',
   @now, 0, @now - 60, @now + 240, @now - 86400, @now - 86400, 0, @now - 60, 0, 0, 0, 0, 1, 'check_centreon_ping');

INSERT INTO hostgroups (hostgroup_id, name) VALUES (1, 'Servers'), (2, 'Network');
INSERT INTO hosts_hostgroups (host_id, hostgroup_id) VALUES (1, 1), (2, 1), (3, 2);

INSERT INTO acknowledgements (entry_time, host_id, service_id, author, comment_data) VALUES
  (@now - 3000, 2, NULL, 'admin', 'Server being replaced'),
  (@now - 2900, 2, 4, 'admin', 'Database down with its server');

INSERT INTO downtimes (entry_time, host_id, service_id, author, comment_data, start_time, end_time, fixed, internal_id, cancelled) VALUES
  (@now - 600, 3, NULL, 'admin', 'Firmware upgrade', @now - 600, @now + 7200, 1, 11, 0),
  (@now - 600, 3, 5, 'admin', 'Firmware upgrade', @now - 600, @now + 7200, 1, 12, 0),
  (@now - 90000, 1, NULL, 'admin', 'Old maintenance', @now - 90000, @now - 86400, 1, 10, 0);

INSERT INTO index_data (id, host_id, host_name, service_id, service_description, storage_type) VALUES
  (1, 1, 'srv-web-01', 1, 'Ping', '2'),
  (2, 1, 'srv-web-01', 2, 'HTTP', '2'),
  (3, 2, 'srv-db-01', 3, 'Ping', '2'),
  (4, 3, 'sw-core-01', 5, 'Ping', '2');

INSERT INTO metrics (metric_id, index_id, metric_name, unit_name, warn, crit, `min`, `max`, current_value) VALUES
  (1, 1, 'rta', 'ms', 200, 400, 0, NULL, 0.5),
  (2, 1, 'pl', '%', 20, 50, 0, 100, 0),
  (3, 2, 'time', 's', 2, 5, 0, NULL, 2.5),
  (4, 3, 'rta', 'ms', 200, 400, 0, NULL, 0),
  (5, 3, 'pl', '%', 20, 50, 0, 100, 100),
  (6, 4, 'rta', 'ms', 200, 400, 0, NULL, 1.2),
  (7, 4, 'pl', '%', 20, 50, 0, 100, 0);

INSERT INTO logs (ctime, host_id, host_name, instance_name, service_id, service_description, msg_type, notification_cmd, notification_contact, output, retry, status, type) VALUES
  (@now - 3700, 2, 'srv-db-01', 'Central', NULL, NULL, '1', NULL, NULL, 'CRITICAL - 127.0.0.1: rta nan, lost 100%', 1, '1', 0),
  (@now - 3600, 2, 'srv-db-01', 'Central', NULL, NULL, '1', NULL, NULL, 'CRITICAL - 127.0.0.1: rta nan, lost 100%', 3, '1', 1),
  (@now - 3600, 2, 'srv-db-01', 'Central', NULL, NULL, '3', 'host-notify-by-email', 'admin', 'CRITICAL - 127.0.0.1: rta nan, lost 100%', 0, '1', 1),
  (@now - 3000, 2, 'srv-db-01', 'Central', NULL, NULL, '11', NULL, 'admin', 'Server being replaced', 0, '1', 1),
  (@now - 3600, 2, 'srv-db-01', 'Central', 4, 'MySQL', '0', NULL, NULL, 'CRITICAL - Can''t connect to MySQL server', 3, '2', 1),
  (@now - 3600, 2, 'srv-db-01', 'Central', 4, 'MySQL', '2', 'service-notify-by-email', 'admin', 'CRITICAL - Can''t connect to MySQL server', 0, '2', 1),
  (@now - 1900, 1, 'srv-web-01', 'Central', 2, 'HTTP', '0', NULL, NULL, 'HTTP WARNING: HTTP/1.1 200 OK - 2.5 second response time', 1, '1', 0),
  (@now - 1800, 1, 'srv-web-01', 'Central', 2, 'HTTP', '0', NULL, NULL, 'HTTP WARNING: HTTP/1.1 200 OK - 2.5 second response time', 3, '1', 1),
  (@now - 1800, 1, 'srv-web-01', 'Central', 2, 'HTTP', '2', 'service-notify-by-email', 'admin', 'HTTP WARNING: HTTP/1.1 200 OK - 2.5 second response time', 0, '1', 1),
  (@now - 600, NULL, NULL, 'Central', NULL, NULL, '5', NULL, NULL, 'EXTERNAL COMMAND: SCHEDULE_HOST_DOWNTIME;sw-core-01', 0, NULL, NULL);

INSERT INTO log SELECT * FROM logs;

INSERT INTO hoststateevents (host_id, start_time, end_time, state, ack_time, in_downtime, last_update) VALUES
  (2, @now - 3700, @now, 1, @now - 3000, 0, 1),
  (3, @now - 172800, @now - 169200, 1, NULL, 0, 0);

INSERT INTO servicestateevents (host_id, service_id, start_time, end_time, state, ack_time, in_downtime, in_ack, last_update) VALUES
  (2, 4, @now - 3700, @now, 2, @now - 2900, 0, 1, 1),
  (1, 2, @now - 1900, @now, 1, NULL, 0, 0, 1);
