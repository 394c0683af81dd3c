/*
 * Writes an edited spreadsheet back to the Centreon database, then asks Centreon to apply the
 * configuration. run first walks the "Inventaire" sheet to set each host's active flag and
 * escalation. It then walks the "Services" sheet to set each service's active flag, check
 * interval, attempt count, escalation and command arguments, and finally calls CentreonCLAPI
 * applyCFG. Both sheet passes share the escalations cache, which is loaded on first use. They
 * report progress through the task's percent, status and messages, with the inventory pass
 * covering 0 to 50 percent and the service pass 50 to 100. A row that fails is reported and
 * skipped, and the loop carries on with the next one.
 */
package fr.pelsator.nds.ncas.nagios;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.centreon.CentreonCLAPIException;
import fr.pelsator.nds.ncas.TaskBean;
import fr.pelsator.nds.ncas.mysql.DbCentreon;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class CentreonConfigurationImportTask extends TaskBean implements CentreonConfiguration_Interface {

    private static final long serialVersionUID = 1L;
    /**
     * Workbook supplied at construction and read by run; each sheet pass looks up its own sheet by
     * name and returns early if it is missing.
     */
    private final Workbook wb;
    /**
     * Escalation ids keyed by the name written in the Notification column; null until the first
     * sheet pass loads it, then reused by the second pass of the same task.
     */
    private HashMap<String, Integer> escalations = null;

    public CentreonConfigurationImportTask(Workbook wb) {
        this.wb = wb;
    }

    /**
     * Row 0 is the header and is skipped. Every other row is read by column index from serviceEnum
     * ordinals, so a missing cell or a cell of the wrong type throws inside the row's try; the row
     * number is then reported and the loop moves on. One connection serves the whole sheet and is
     * released in the finally block even when loading the escalations fails.
     */
    public void updateServiceConfiguration(Workbook wb) throws SQLException, InterruptedException {
        Sheet sheet = wb.getSheet("Services");
        if (sheet == null)
            return;
        Connection connection = DbCentreon.getInstance().getConnection();
        try {
            if (escalations == null)
                escalations = DbCentreon.getEscalation(connection);
            for (Row row : sheet) {
                if (row.getRowNum() == 0) continue;
                try {
                    int id = (int) row.getCell(serviceEnum.ID.ordinal()).getNumericCellValue();
                    int hostId = (int) row.getCell(serviceEnum.HOSTID.ordinal()).getNumericCellValue();
                    int freq = (int) row.getCell(CentreonConfiguration_Interface.serviceEnum.FREQUENCE.ordinal())
                            .getNumericCellValue();
                    int attempts = (int) row.getCell(CentreonConfiguration_Interface.serviceEnum.ATTEMPTS.ordinal())
                            .getNumericCellValue();
                    String name = row.getCell(serviceEnum.EQUIPEMENT.ordinal()).getStringCellValue() + "-"
                            + row.getCell(serviceEnum.SERVICE.ordinal()).getStringCellValue();
                    String cmd = row.getCell(serviceEnum.COMMANDES.ordinal()).getStringCellValue();
                    String argument = row.getCell(serviceEnum.ARGUMENTS.ordinal()).getStringCellValue();
                    // Line breaks inside the threshold cells become commas, with the platform line
                    // separator used as the pattern; where the separator is "\n", "80\n90" becomes
                    // "80,90".
                    String warning = row.getCell(serviceEnum.WARNING.ordinal()).getStringCellValue().replaceAll(System.getProperty("line.separator"), ",");
                    String critical = row.getCell(serviceEnum.CRITICAL.ordinal()).getStringCellValue().replaceAll(System.getProperty("line.separator"), ",");
                    String notification = row.getCell(serviceEnum.NOTIFICATION.ordinal()).getStringCellValue();
                    boolean active = row.getCell(CentreonConfiguration_Interface.serviceEnum.ACTIVE.ordinal())
                            .getBooleanCellValue();
                    // Maps service rows onto 50 to 100 percent: row 10 of a sheet whose last row
                    // is 20 gives 50 + 500 / 20 = 75. A header-only sheet never reaches this line,
                    // so the division by getLastRowNum never sees zero.
                    setPercent(50 + row.getRowNum() * 50 / sheet.getLastRowNum());
                    setStatus(name);
                    // Active flag, interval and attempts are written for every readable row;
                    // escalation and arguments are touched only for active services.
                    DbCentreon.updateServiceActive(connection, id, active);
                    DbCentreon.updateServiceNormalInterval(connection, id, freq);
                    DbCentreon.updateServiceMaxCheckAttempts(connection, id, attempts);
                    if (!active)
                        continue;
                    // The escalation is reconciled by name. An empty Notification removes an
                    // existing escalation, a new name inserts one, and a different name (compared
                    // ignoring case) replaces it. Names absent from the escalations map are
                    // ignored, which leaves the current escalation as it is.
                    String current_esc = DbCentreon.getServiceEscalation(connection, id, hostId);
                    if (notification == null || notification.isEmpty()) {
                        if (current_esc != null) {
                            DbCentreon.deleteServiceEscalation(connection, id, hostId);
                        }
                    } else {
                        if (current_esc == null) {
                            if (escalations.containsKey(notification))
                                DbCentreon.insertServiceEscalation(connection, id, hostId,
                                        escalations.get(notification));
                        }
                        if (current_esc != null) {
                            if (!notification.equalsIgnoreCase(current_esc)) {
                                if (escalations.containsKey(notification))
                                    DbCentreon.updateServiceEscalation(connection, id, hostId,
                                            escalations.get(notification));
                            }
                        }
                    }
                    // Builds the "!"-separated argument string. Threshold-only commands get
                    // "!warning!critical", and the traffic and remote storage commands also lead
                    // with the Arguments cell, e.g. "!eth0!80!90". Any other command leaves the
                    // builder empty, and that empty string is still written, clearing the stored
                    // arguments.
                    StringBuilder arguments = new StringBuilder();
                    // A null command is mapped to the empty string because a switch on a null
                    // String throws; the empty string then matches no case.
                    if (cmd == null)
                        cmd = "";
                    switch (cmd) {
                    case "check_temp":
                    case "check_snmp_mem_cisco":
                    case "check_host_alive": // host_alive
                    case "check_cisco_load": // CPU
                    case "check_centreon_load_average": // CPU
                    case "check_centreon_memory": // RAM
                    case "check_crt_brocade_temp":
                    case "check_crt_snmp_isi_disks":
                    case "check_crt_snmp_isi_temp":
                    case "check_crt_snmp_isi_cpu":
                    case "check_ups_BatteryCapacity":
                    case "check_ups_BatteryTemperature":
                    case "check_ups_InputLineVoltage":
                    case "check_ups_OutputVoltage":
                    case "check_crt_brocade_cpu":
                        arguments.append("!").append(warning);
                        arguments.append("!").append(critical);
                        break;
                    case "check_centreon_traffic_Gb": arguments.append("!").append(argument);
                        arguments.append("!").append(warning);
                        arguments.append("!").append(critical);
                        break;
                    case "check_centreon_remote_storage":
                        arguments.append("!").append(argument);
                        arguments.append("!").append(warning);
                        arguments.append("!").append(critical);
                        break;
                    }
                    DbCentreon.updateServiceCommandArguments(connection, id, arguments.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    appendMessage("Error line " + row.getRowNum());
                    continue;
                }
            }
        } finally {
            DbCentreon.fermetureSilencieuse(connection);
        }
    }

    /**
     * Uses the same row handling as the service pass, but for hosts on the "Inventaire" sheet: the
     * active flag first, then, for active hosts only, the escalation reconciled by the same
     * insert, update and delete rules. Reads only the ID, NOM, NOTIFICATION and ACTIVE columns.
     */
    public void updateInventaireConfiguration(Workbook wb) throws SQLException, InterruptedException {
        Sheet sheet = wb.getSheet("Inventaire");
        if (sheet == null)
            return;
        Connection connection = DbCentreon.getInstance().getConnection();
        try {
            if (escalations == null)
                escalations = DbCentreon.getEscalation(connection);
            for (Row row : sheet) {
                if (row.getRowNum() == 0) continue;
                try {
                    int id = (int) row.getCell(inventaireEnum.ID.ordinal()).getNumericCellValue();
                    String notification = row.getCell(inventaireEnum.NOTIFICATION.ordinal()).getStringCellValue();
                    String name = row.getCell(inventaireEnum.NOM.ordinal()).getStringCellValue();
                    boolean active = row.getCell(inventaireEnum.ACTIVE.ordinal()).getBooleanCellValue();
                    // Inventory rows fill the first half of the progress bar: row 10 of 20 gives
                    // 10 * 50 / 20 = 25.
                    setPercent(row.getRowNum() * 50 / sheet.getLastRowNum());
                    setStatus(name);
                    DbCentreon.updateHostActive(connection, id, active);
                    if (!active)
                        continue;
                    String current_esc = DbCentreon.getHostEscalation(connection, id);
                    if (notification == null || notification.isEmpty()) {
                        if (current_esc != null) {
                            DbCentreon.deleteHostEscalation(connection, id);
                        }
                    } else {
                        if (current_esc == null) {
                            if (escalations.containsKey(notification))
                                DbCentreon.insertHostEscalation(connection, id, escalations.get(notification));
                        }
                        if (current_esc != null) {
                            if (!notification.equalsIgnoreCase(current_esc)) {
                                if (escalations.containsKey(notification))
                                    DbCentreon.updateHostEscalation(connection, id, escalations.get(notification));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    appendMessage("Error line " + row.getRowNum());
                    continue;
                }
            }
        } finally {
            DbCentreon.fermetureSilencieuse(connection);
        }
    }

    @Override
    public synchronized Object getResult() {
        return null;
    }

    @Override
    public void run() {
        try {
            setRunning(true);
            setStatus("Mise à jour de l'inventaire");
            this.updateInventaireConfiguration(wb);
            setStatus("Mise à jour des services");
            this.updateServiceConfiguration(wb);
            setStatus("Apply configuration ...");
            setPercent(97);
            // CLAPI connection settings come from the shared configuration model; the command
            // output has its newlines turned into <br/> line breaks before it is appended.
            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            CentreonCLAPI cclapi = new CentreonCLAPI(cm.getClapi_binPath(), cm.getClapi_user(), cm.getClapi_password(),
                    cm.isClapi_useSHA1());
            try {
                appendMessage(cclapi.applyCFG("1").replace("\n", "<br/>"));
                setPercent(100);
                setStatus("Configuration OK");
            } catch (CentreonCLAPIException e) {
                setPercent(100);
                setStatus("Configuration NOK");
                appendMessage(e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            setPercent(100);
            setStatus("Configuration NOK");
            appendMessage("Error " + e.getMessage());
        } finally {
            setRunning(false);
            appendMessage("Done");
        }
    }

}
