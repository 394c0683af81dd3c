-- Schema of the nds database used by the display server (NSAS and its NVS core), derived from the
-- SQL its code runs. Load it with: mysql nds < nds.sql

CREATE TABLE IF NOT EXISTS device (
  device_uuid VARCHAR(64) NOT NULL PRIMARY KEY,
  device_name VARCHAR(255),
  device_type VARCHAR(64),
  device_token VARCHAR(255),
  device_valid TINYINT(1) NOT NULL DEFAULT 0,
  device_info TEXT,
  device_comment TEXT,
  device_online TINYINT(1) NOT NULL DEFAULT 0,
  device_cmd VARCHAR(255),
  device_connection_date DATETIME,
  device_anonymization TINYINT(1) NOT NULL DEFAULT 0,
  device_anonymizationParameters TEXT,
  device_display_week_program INT
);

CREATE TABLE IF NOT EXISTS display (
  display_id INT AUTO_INCREMENT PRIMARY KEY,
  display_device_uuid VARCHAR(64) NOT NULL,
  display_remote_id INT NOT NULL DEFAULT 0,
  display_mode VARCHAR(16),
  display_x INT,
  display_y INT,
  display_height INT,
  display_width INT
);

CREATE TABLE IF NOT EXISTS display_view_relation (
  display_display_id INT NOT NULL,
  view_view_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS color (
  color_id INT AUTO_INCREMENT PRIMARY KEY,
  color_background VARCHAR(16) DEFAULT '#000000',
  color_rect_blink_text VARCHAR(16) DEFAULT '#FFFFFF',
  color_infos_text VARCHAR(16) DEFAULT '#FFFFFF',
  color_bg_host_up VARCHAR(16) DEFAULT '#00FF00',
  color_bg_host_down VARCHAR(16) DEFAULT '#FF0000',
  color_bg_host_unreachable VARCHAR(16) DEFAULT '#FF8000',
  color_bg_host_ack VARCHAR(16) DEFAULT '#0000FF',
  color_bg_service_ok VARCHAR(16) DEFAULT '#00FF00',
  color_bg_service_warning VARCHAR(16) DEFAULT '#FFFF00',
  color_bg_service_critical VARCHAR(16) DEFAULT '#FF0000',
  color_bg_service_pending VARCHAR(16) DEFAULT '#808080',
  color_bg_service_unknown VARCHAR(16) DEFAULT '#FF8000',
  color_bg_service_ack VARCHAR(16) DEFAULT '#0000FF',
  color_text_host_up VARCHAR(16) DEFAULT '#000000',
  color_text_host_down VARCHAR(16) DEFAULT '#FFFFFF',
  color_text_host_unreachable VARCHAR(16) DEFAULT '#000000',
  color_text_host_ack VARCHAR(16) DEFAULT '#FFFFFF',
  color_text_service_ok VARCHAR(16) DEFAULT '#000000',
  color_text_service_warning VARCHAR(16) DEFAULT '#000000',
  color_text_service_critical VARCHAR(16) DEFAULT '#FFFFFF',
  color_text_service_pending VARCHAR(16) DEFAULT '#000000',
  color_text_service_unknown VARCHAR(16) DEFAULT '#000000',
  color_text_service_ack VARCHAR(16) DEFAULT '#FFFFFF'
);

CREATE TABLE IF NOT EXISTS view (
  view_id INT AUTO_INCREMENT PRIMARY KEY,
  view_name VARCHAR(255) NOT NULL,
  view_width INT NOT NULL DEFAULT 1920,
  view_height INT NOT NULL DEFAULT 1080,
  view_detailsInterval INT NOT NULL DEFAULT 10,
  view_color_id INT,
  view_online TINYINT(1) NOT NULL DEFAULT 0,
  view_zoneToShow VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS component (
  component_id INT AUTO_INCREMENT PRIMARY KEY,
  component_view_id INT NOT NULL,
  component_type VARCHAR(32) NOT NULL,
  component_x INT NOT NULL DEFAULT 0,
  component_y INT NOT NULL DEFAULT 0,
  component_width INT NOT NULL DEFAULT 0,
  component_height INT NOT NULL DEFAULT 0,
  component_font VARCHAR(64) DEFAULT 'Arial',
  component_font_style INT DEFAULT 0,
  component_font_size INT DEFAULT 12,
  component_isOpaque TINYINT DEFAULT 1,
  component_text TEXT,
  component_icon VARCHAR(255),
  component_background VARCHAR(16),
  component_foreground VARCHAR(16),
  component_defil TINYINT DEFAULT 0,
  component_layer INT DEFAULT 0,
  component_HAlignement VARCHAR(16) DEFAULT 'CENTER',
  component_HTextPosition VARCHAR(16) DEFAULT 'CENTER',
  component_VAlignement VARCHAR(16) DEFAULT 'CENTER',
  component_VTextPosition VARCHAR(16) DEFAULT 'BOTTOM',
  component_data_uid VARCHAR(255),
  component_external_id INT,
  component_xml_external_id TEXT,
  component_zone_id INT
);

CREATE TABLE IF NOT EXISTS link (
  link_id INT AUTO_INCREMENT PRIMARY KEY,
  link_x1 INT, link_y1 INT,
  link_x2 INT, link_y2 INT,
  link_x3 INT, link_y3 INT,
  link_percentage1 INT DEFAULT 25,
  link_percentage2 INT DEFAULT 75,
  link_strokesize1 INT DEFAULT 7,
  link_strokesize2 INT DEFAULT 7
);

CREATE TABLE IF NOT EXISTS graph (
  graph_id INT AUTO_INCREMENT PRIMARY KEY,
  graph_type VARCHAR(32),
  graph_duration INT
);

CREATE TABLE IF NOT EXISTS widget (
  widget_id INT AUTO_INCREMENT PRIMARY KEY,
  widget_type VARCHAR(32),
  widget_name VARCHAR(255),
  widget_description VARCHAR(255),
  widget_address VARCHAR(255),
  widget_username VARCHAR(255),
  widget_password VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS zone (
  zone_id INT AUTO_INCREMENT PRIMARY KEY,
  zone_view_id INT NOT NULL,
  zone_type VARCHAR(32) NOT NULL,
  zone_x INT DEFAULT 0,
  zone_y INT DEFAULT 0,
  zone_width INT DEFAULT 0,
  zone_height INT DEFAULT 0,
  zone_font VARCHAR(64) DEFAULT 'Arial',
  zone_font_style VARCHAR(16) DEFAULT '0',
  zone_font_size INT DEFAULT 12,
  zone_isOpaque TINYINT DEFAULT 1,
  zone_layer INT DEFAULT 0,
  zone_nb_rect INT DEFAULT 0,
  zone_rect_width_space INT DEFAULT 0,
  zone_rect_height_space INT DEFAULT 0,
  zone_rect_ratio_hl DOUBLE DEFAULT 1,
  zone_extended_configuration TEXT
);

CREATE TABLE IF NOT EXISTS view_filter_relation (
  view_id INT NOT NULL,
  filter_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS plan (
  plan_id INT AUTO_INCREMENT PRIMARY KEY,
  plan_home_view_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS display_plan_relation (
  display_id INT NOT NULL,
  plan_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS plan_link (
  plan_id INT NOT NULL,
  element_id VARCHAR(64) NOT NULL,
  view_id INT NOT NULL,
  sub_plan_id INT
);

CREATE TABLE IF NOT EXISTS display_week_program (
  display_week_program_id INT AUTO_INCREMENT PRIMARY KEY,
  display_week_program_Monday INT,
  display_week_program_Tuesday INT,
  display_week_program_Wednesday INT,
  display_week_program_Thursday INT,
  display_week_program_Friday INT,
  display_week_program_Saturday INT,
  display_week_program_Sunday INT
);

CREATE TABLE IF NOT EXISTS display_day_program (
  display_day_program_id INT AUTO_INCREMENT PRIMARY KEY
);

-- start and end are times of day as hhmm (1430 for 14h30)
CREATE TABLE IF NOT EXISTS display_period_program (
  display_period_program_id INT AUTO_INCREMENT PRIMARY KEY,
  display_period_program_display_day_program_id INT NOT NULL,
  display_period_program_start INT NOT NULL,
  display_period_program_end INT NOT NULL,
  display_period_program_powerStatus INT,
  display_period_program_volume INT,
  display_period_program_luminosity INT,
  display_period_program_contrast INT
);

CREATE TABLE IF NOT EXISTS display_virtualElement_relation (
  display_display_id INT NOT NULL,
  virtualElement_vitualElement_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS view_data_uid_relation (
  view_view_id INT NOT NULL,
  data_uid VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS view_virtualHost_relation (
  view_view_id INT NOT NULL,
  virtualHost_virtualHost_id INT NOT NULL
);

-- virtualHost_definition: <virtualElement><elements><element id="1" virtualElement="false">uuid</element>...</elements><formula>(1)*1</formula></virtualElement>
CREATE TABLE IF NOT EXISTS virtualHost (
  virtualHost_id INT AUTO_INCREMENT PRIMARY KEY,
  virtualHost_name VARCHAR(255) NOT NULL,
  virtualHost_description TEXT,
  virtualHost_definition TEXT,
  virtualHost_current_state INT NOT NULL DEFAULT 3,
  virtualHost_output TEXT,
  virtualHost_problem_has_been_acknowledged INT NOT NULL DEFAULT 0,
  virtualHost_last_check DATETIME
);

CREATE TABLE IF NOT EXISTS virtualElement_events (
  virtualElement_virtualElement_id INT NOT NULL,
  virtualElement_time DATETIME NOT NULL,
  virtualElement_state INT NOT NULL,
  virtualElement_output TEXT
);

CREATE TABLE IF NOT EXISTS log (
  log_id INT AUTO_INCREMENT PRIMARY KEY,
  log_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  level VARCHAR(16),
  message TEXT,
  user VARCHAR(255),
  controller VARCHAR(255),
  version VARCHAR(64)
);

-- password is the md5 hex of the password; role is the REST role of a user who is not admin
-- (AIRTRACK, STREAMDECK)
CREATE TABLE IF NOT EXISTS user (
  login VARCHAR(64) NOT NULL PRIMARY KEY,
  password VARCHAR(32) NOT NULL,
  is_admin TINYINT(1) NOT NULL DEFAULT 0,
  role VARCHAR(32) NOT NULL DEFAULT ''
);
