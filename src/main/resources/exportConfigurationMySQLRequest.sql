SELECT h.host_id AS HostId, h.host_name AS HostName, h.host_alias AS HostAlias, h.host_address AS HostAddress, h.host_activate AS HostActivate,
 (SELECT hg.hg_alias FROM hostgroup_relation hgr INNER JOIN hostgroup hg ON hg.hg_id = hgr.hostgroup_hg_id WHERE hgr.host_host_id = h.host_id ORDER BY hg.hg_name LIMIT 1) AS PROJECT,
 (SELECT hg.hg_name FROM hostgroup_relation hgr INNER JOIN hostgroup hg ON hg.hg_id = hgr.hostgroup_hg_id WHERE hgr.host_host_id = h.host_id ORDER BY hg.hg_name LIMIT 1) AS HostGroup,
 (SELECT e.esc_name FROM escalation_host_relation ehr INNER JOIN escalation e ON e.esc_id = ehr.escalation_esc_id WHERE ehr.host_host_id = h.host_id LIMIT 1) AS HostNotification,
 s.service_id AS ServiceId, s.service_description AS ServiceName, s.service_activate AS ServiceActivate,
 (SELECT e.esc_name FROM escalation_service_relation esr INNER JOIN escalation e ON e.esc_id = esr.escalation_esc_id WHERE esr.service_service_id = s.service_id AND esr.host_host_id = h.host_id LIMIT 1) AS Notification,
 c.command_name AS ServiceCmdName, s.command_command_id_arg AS ServiceCmdArgs, s.service_normal_check_interval AS ServiceInterval, s.service_max_check_attempts AS ServiceMaxAttempts,
 tc.command_name AS ServiceTemplateCmdName, t.command_command_id_arg AS ServiceTemplateCmdArgs, t.service_normal_check_interval AS ServiceTemplateInterval, t.service_max_check_attempts AS ServiceTemplateMaxAttempts
 FROM host h
 INNER JOIN host_service_relation hsr ON hsr.host_host_id = h.host_id
 INNER JOIN service s ON s.service_id = hsr.service_service_id
 LEFT JOIN command c ON c.command_id = s.command_command_id
 LEFT JOIN service t ON t.service_id = s.service_template_model_stm_id
 LEFT JOIN command tc ON tc.command_id = t.command_command_id
 WHERE h.host_register = '1'
 ORDER BY h.host_name, s.service_description
