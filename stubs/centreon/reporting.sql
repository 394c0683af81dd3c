-- Additions to the centreon_storage stand-in for the NCAS reports (load after centreon_storage.sql):
-- interface traffic, power and environment metrics on the seeded hosts, and yesterday's events.
-- Their RRD files, and those of the other metrics, are made by make-rrd.
-- Load with: mariadb -h 127.0.0.1 -u nds -pnds < stubs/centreon/reporting.sql
USE centreon_storage;

DELETE FROM metrics WHERE metric_id >= 8;
DELETE FROM index_data WHERE id >= 5;

INSERT INTO index_data (id, host_id, host_name, service_id, service_description, storage_type) VALUES
  (5, 3, 'sw-core-01', 6, 'Traffic-Gi0-1', '2'),
  (6, 3, 'sw-core-01', 7, 'Traffic-Gi0-2', '2'),
  (7, 1, 'srv-web-01', 8, 'PDU-A', '2'),
  (8, 2, 'srv-db-01', 9, 'PDU-A', '2'),
  (9, 1, 'srv-web-01', 10, 'Environment', '2');

-- max of a traffic metric is the interface speed (b/s)
INSERT INTO metrics (metric_id, index_id, metric_name, unit_name, warn, crit, `min`, `max`, current_value) VALUES
  (8, 5, 'traffic_in', 'b/s', 800000000, 900000000, 0, 1000000000, 300000000),
  (9, 5, 'traffic_out', 'b/s', 800000000, 900000000, 0, 1000000000, 200000000),
  (10, 6, 'traffic_in', 'b/s', 80000000, 90000000, 0, 100000000, 60000000),
  (11, 6, 'traffic_out', 'b/s', 80000000, 90000000, 0, 100000000, 10000000),
  (12, 7, 'power', 'W', 3000, 3500, 0, 4000, 1800),
  (13, 8, 'power', 'W', 3000, 3500, 0, 4000, 1200),
  (14, 9, 'temperature', 'C', 27, 30, NULL, NULL, 22),
  (15, 9, 'humidity', '%', 60, 70, 0, 100, 45);

SET @yesterday = UNIX_TIMESTAMP(CURDATE() - INTERVAL 1 DAY);

INSERT INTO logs (ctime, host_id, host_name, instance_name, service_id, service_description, msg_type, notification_cmd, notification_contact, output, retry, status, type) VALUES
  (@yesterday + 36000, 1, 'srv-web-01', 'Central', 2, 'HTTP', '0', NULL, NULL, 'HTTP CRITICAL - Socket timeout after 10 seconds', 3, '2', 1),
  (@yesterday + 36000, 1, 'srv-web-01', 'Central', 2, 'HTTP', '2', 'service-notify-by-email', 'admin', 'HTTP CRITICAL - Socket timeout after 10 seconds', 0, '2', 1),
  (@yesterday + 39600, 1, 'srv-web-01', 'Central', 2, 'HTTP', '0', NULL, NULL, 'HTTP OK: HTTP/1.1 200 OK - 0.1 second response time', 1, '0', 1);

INSERT INTO hoststateevents (host_id, start_time, end_time, state, ack_time, in_downtime, last_update) VALUES
  (1, @yesterday + 36000, @yesterday + 39600, 1, @yesterday + 37800, 0, 0);
