/*
 * Builds an Excel workbook from monitoring configuration stored in a MySQL database: an inventory
 * sheet with one row per host and a services sheet with one row per query result row. getWorkbook
 * loads an SQL query from a classpath resource and runs it. It steps through the results, writing
 * a host row the first time a host name appears and a service row for every row. Command,
 * arguments, interval and thresholds come from the service or, failing that, its template. Cell
 * styles show state and, after both sheets are protected, decide which cells stay editable. run
 * calls getWorkbook as a background task, reporting status and percent through the inherited task
 * methods, and stores the workbook for getResult.
 */
package fr.pelsator.nds.ncas.nagios;

import fr.pelsator.nds.ncas.TaskBean;
import fr.pelsator.nds.ncas.mysql.DbCentreon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Column positions come from the ordinals of inventaireEnum and serviceEnum, and header texts from
 * HeaderInventaire and HeaderServices. The header arrays must therefore list titles in enum order
 * and hold an entry for every ordinal used, or the getCell calls below return no cell.
 */
public class CentreonConfigurationExportTask extends TaskBean implements CentreonConfiguration_Interface {

    private static final long serialVersionUID = 1L;

    /**
     * Workbook from the last successful run. It stays null until getWorkbook returns normally
     * inside run, and a failed run leaves whatever value it had before.
     */
    private Workbook result = null;

    /**
     * Builds the whole workbook synchronously and returns it without touching result; only run
     * stores it. SQL and resource-reading errors propagate to the caller, and the first database
     * connection is closed in the finally block either way.
     */
    public Workbook getWorkbook() throws SQLException, IOException {

        setStatus("Export monitoring data");

        XSSFWorkbook wb = new XSSFWorkbook();
        // Création de styles pour l'inventaires.
        final CellStyle headerRowStyle = wb.createCellStyle();
        // Header style; every header cell gets it first, and editable columns are then recoloured
        // with the green style.
        headerRowStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
        headerRowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerRowStyle.setBorderBottom(BorderStyle.THIN);
        headerRowStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerRowStyle.setAlignment(HorizontalAlignment.CENTER);
        headerRowStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Green style, used only on header cells of columns whose data cells can be unlocked.
        final CellStyle modifiableRowStyle = wb.createCellStyle();
        modifiableRowStyle.setFillForegroundColor(IndexedColors.BRIGHT_GREEN.getIndex());
        modifiableRowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        modifiableRowStyle.setBorderBottom(BorderStyle.THIN);
        modifiableRowStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        modifiableRowStyle.setWrapText(true);
        modifiableRowStyle.setAlignment(HorizontalAlignment.CENTER);
        modifiableRowStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Orange, locked style for fixed fields of inactive hosts or services. Cell styles are
        // locked by default, so these cells become read-only once the sheet is protected.
        final CellStyle disableRowStyle = wb.createCellStyle();
        disableRowStyle.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
        disableRowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        disableRowStyle.setWrapText(true);
        disableRowStyle.setBorderBottom(BorderStyle.THIN);
        disableRowStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        disableRowStyle.setAlignment(HorizontalAlignment.CENTER);
        disableRowStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Locked, uncoloured style for fixed fields of active rows.
        final CellStyle defaultCellStyle = wb.createCellStyle();
        defaultCellStyle.setWrapText(true);
        defaultCellStyle.setBorderBottom(BorderStyle.THIN);
        defaultCellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        defaultCellStyle.setAlignment(HorizontalAlignment.CENTER);
        defaultCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Orange like disableRowStyle but unlocked, so inactive rows still show as inactive while
        // their editable fields remain writable under sheet protection.
        final CellStyle disableunlockedStyle = wb.createCellStyle();
        disableunlockedStyle.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
        disableunlockedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        disableunlockedStyle.setLocked(false);
        disableunlockedStyle.setWrapText(true);
        disableunlockedStyle.setBorderBottom(BorderStyle.THIN);
        disableunlockedStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        disableunlockedStyle.setAlignment(HorizontalAlignment.CENTER);
        disableunlockedStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Grey unlocked style marking the editable fields of active rows.
        final CellStyle unlockedCellStyle = wb.createCellStyle();
        unlockedCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        unlockedCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        unlockedCellStyle.setLocked(false);
        unlockedCellStyle.setWrapText(true);
        unlockedCellStyle.setBorderBottom(BorderStyle.THIN);
        unlockedCellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        unlockedCellStyle.setAlignment(HorizontalAlignment.CENTER);
        unlockedCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Style only for the free comment cell placed one column past the last serviceEnum column.
        final CellStyle commentCellStyle = wb.createCellStyle();
        commentCellStyle.setWrapText(true);

        // Création de l'inventaire
        final XSSFSheet inventaire = wb.createSheet("Inventaire");

        // Création de l'entête de l'inventaire.
        int rowInventaireIndex = 0;
        // Row 0 of each sheet holds headers; data rows start at 1, because the row indexes are
        // incremented before each createRow.
        Row row = inventaire.createRow(rowInventaireIndex);
        int i = 0;
        for (final String cellvalue : HeaderInventaire) {
            row.createCell(i).setCellValue(cellvalue);
            row.getCell(i).setCellStyle(headerRowStyle);
            i++;
        }
        // Only the NOTIFICATION and ACTIVE columns of the inventory are marked editable in the
        // header; they match the cells that receive unlocked styles in host rows.
        row.getCell(inventaireEnum.NOTIFICATION.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(inventaireEnum.ACTIVE.ordinal()).setCellStyle(modifiableRowStyle);

        // Création des services.
        final XSSFSheet services = wb.createSheet("Services");

        // Création de l'entête des services.
        int rowServiceIndex = 0;
        row = services.createRow(rowServiceIndex);
        i = 0;
        for (final String cellvalue : HeaderServices) {
            row.createCell(i).setCellValue(cellvalue);
            row.getCell(i).setCellStyle(headerRowStyle);
            i++;
        }

        // These six service columns match the cells given unlocked styles in service rows.
        // ARGUMENTS is unlocked in data rows only for recognised commands, yet it is not
        // highlighted here.
        row.getCell(serviceEnum.WARNING.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(serviceEnum.CRITICAL.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(serviceEnum.NOTIFICATION.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(serviceEnum.FREQUENCE.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(serviceEnum.ATTEMPTS.ordinal()).setCellStyle(modifiableRowStyle);
        row.getCell(serviceEnum.ACTIVE.ordinal()).setCellStyle(modifiableRowStyle);
        // Chargement de la connection a la base de donnée MySQL.
        final Connection cnx = DbCentreon.getInstance().getConnection();
        // Declared outside the try so the finally block can close whatever was opened, including
        // when the query fails before either is set.
        PreparedStatement pstmt = null;
        ResultSet res = null;
        try {

        // Chargement initiale de la requête a la base de donnée qui va recenser
        // les informations.

        final InputStreamReader ipsr = new InputStreamReader(
                CentreonConfigurationExportTask.class.getResourceAsStream("/exportConfigurationMySQLRequest.sql"));

        // The resource lines are joined with nothing between them, so the SQL file must keep a
        // space at a line edge wherever two tokens would otherwise run together.
        final BufferedReader br = new BufferedReader(ipsr);
        String sqlRequest = "";
        String ligne;
        while ((ligne = br.readLine()) != null) {
            sqlRequest += ligne;
        }
        br.close();

        // Host names already written to the inventory, so each host gets one inventory row however
        // many services it has and in whatever order the rows arrive.
        final List<String> hosts = new ArrayList<String>();

        pstmt = cnx.prepareStatement(sqlRequest);
        res = pstmt.executeQuery();
        // Moving to the last row gives the row count used for progress; beforeFirst then rewinds
        // so the loop below sees every row. An empty result never enters the loop, so max being 0
        // is never divided by.
        res.last();
        final int max = res.getRow();
        res.beforeFirst();
        setStatus("Data Conversion");
        while (res.next()) {

            // Progress is the current row over the total, in integer arithmetic; for example row 3
            // of 12 gives 3 * 100 / 12 = 25.
            setPercent((res.getRow() * 100 / max));

            // On empêche le service de pouvoir changer de valeur en lecture
            // seul.
            boolean hideServiceRow = true;

            // Recherche de l'hote article

            final String key = res.getString("HostName");
            // The host's inventory data is taken from the first result row carrying that host
            // name; later rows for the same host only add service rows.
            if (!hosts.contains(key)) {
                hosts.add(key);

                // Création de la ligne de l'hôte dans l'inventaire

                rowInventaireIndex++;
                final Row r = inventaire.createRow(rowInventaireIndex);
                // IDs are written as numbers through getDouble. Their column is hidden at the end
                // and its cells use the default locked style.
                r.createCell(inventaireEnum.ID.ordinal()).setCellValue(res.getDouble("HostId"));

                r.createCell(inventaireEnum.PROJET.ordinal()).setCellValue(res.getString("PROJECT"));

                r.createCell(inventaireEnum.GROUPE.ordinal()).setCellValue(res.getString("HostGroup"));
                r.createCell(inventaireEnum.NOM.ordinal()).setCellValue(key);
                r.createCell(inventaireEnum.ALIAS.ordinal()).setCellValue(res.getString("HostAlias"));
                r.createCell(inventaireEnum.ADRESSEIP.ordinal()).setCellValue(res.getString("HostAddress"));
                r.createCell(inventaireEnum.NOTIFICATION.ordinal()).setCellValue(res.getString("HostNotification"));
                r.getCell(inventaireEnum.PROJET.ordinal()).setCellStyle(defaultCellStyle);
                r.getCell(inventaireEnum.GROUPE.ordinal()).setCellStyle(defaultCellStyle);
                r.getCell(inventaireEnum.NOM.ordinal()).setCellStyle(defaultCellStyle);
                r.getCell(inventaireEnum.ALIAS.ordinal()).setCellStyle(defaultCellStyle);
                r.getCell(inventaireEnum.ADRESSEIP.ordinal()).setCellStyle(defaultCellStyle);
                // Edition du status Activate
                if (res.getString("HostActivate").equalsIgnoreCase("1")) {
                    // An active host gets grey unlocked NOTIFICATION and ACTIVE cells; its other
                    // fields keep the default locked style set just above.
                    r.createCell(inventaireEnum.ACTIVE.ordinal()).setCellValue(true);
                    r.getCell(inventaireEnum.NOTIFICATION.ordinal()).setCellStyle(unlockedCellStyle);
                    r.getCell(inventaireEnum.ACTIVE.ordinal()).setCellStyle(unlockedCellStyle);

                } else {
                    // An inactive host turns all fields orange, overriding the default style.
                    // NOTIFICATION and ACTIVE still use an unlocked variant so the host can be
                    // re-enabled in the sheet.
                    r.createCell(inventaireEnum.ACTIVE.ordinal()).setCellValue(false);
                    r.getCell(inventaireEnum.PROJET.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(inventaireEnum.GROUPE.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(inventaireEnum.NOM.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(inventaireEnum.ALIAS.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(inventaireEnum.ADRESSEIP.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(inventaireEnum.NOTIFICATION.ordinal()).setCellStyle(disableunlockedStyle);
                    r.getCell(inventaireEnum.ACTIVE.ordinal()).setCellStyle(disableunlockedStyle);
                }

                setStatus(key);
            }

            // Each of command, arguments and interval falls back to the template value
            // independently, so a row can mix its own command with template arguments.
            String cmd = res.getString("ServiceCmdName");
            String arg = res.getString("ServiceCmdArgs");
            int inte = res.getInt("ServiceInterval");
            String warn = "";
            String crit = "";
            String comment = "";

            if (cmd == null || cmd.isEmpty()) {
                cmd = res.getString("ServiceTemplateCmdName");
            }

            if (arg == null || arg.isEmpty()) {
                arg = res.getString("ServiceTemplateCmdArgs");
            }

            // Interval example: a service value of 0 with a template value of 5 gives 5. If both
            // are 0 the interval becomes 1, so the FREQUENCE cell is never 0.
            if (inte == 0) {
                inte = res.getInt("ServiceTemplateInterval");
            }
            if (inte == 0) {
                inte = 1;
            }

            // Arguments are split on "!". When no argument string exists, s is a single empty
            // string, so every length check below fails and the defaults apply. String.split drops
            // trailing empty fields, so "a!b!!" gives length 2.
            String[] s = { "" };
            if (arg != null) {
                s = arg.split("!");
            }
            // Ajout des info d'arguments sur cmd
            if (cmd != null) {
                // Only the commands listed here clear hideServiceRow and pull thresholds out of
                // the arguments. Any other command, or a null one, keeps the full argument string
                // with empty warning and critical values, and its ARGUMENTS, WARNING and CRITICAL
                // cells stay locked.
                switch (cmd) {
                case "check_centreon_traffic_Gb":
                    // Commentaire sur Threshold
                    comment = "%";

                    hideServiceRow = false;
                    // Example: "x!eth0!70" splits into three fields, giving arguments "eth0",
                    // warning "70" and critical "90", because the fourth field is missing and the
                    // default is used.
                    if (s.length >= 2) {
                        arg = s[1];
                    }
                    if (s.length >= 3) {
                        warn = s[2];
                    } else {
                        warn = "80";
                    }

                    if (s.length >= 4) {
                        crit = s[3];
                    } else {
                        crit = "90";
                    }
                    break;
                // Same field positions as the traffic case, but a missing threshold stays empty
                // instead of getting a default.
                case "check_centreon_remote_storage":

                    hideServiceRow = false;
                    if (s.length >= 2) {
                        arg = s[1];
                    }
                    if (s.length >= 3) {
                        warn = s[2];
                    }

                    if (s.length >= 4) {
                        crit = s[3];
                    }
                    break;

                case "check_host_alive":
                    comment = "Latency" + System.getProperty("line.separator") + "Packet Lost";
                    hideServiceRow = false;
                    // For this command and the ones below, the arguments cell is cleared, and
                    // fields 1 and 2 become warning and critical.
                    arg = "";
                    if (s.length >= 2) {
                        warn = s[1];
                    }
                    if (s.length >= 3) {
                        crit = s[2];
                    }
                    break;
                // The comment names one threshold per line, matching comma-separated threshold
                // values that are later split onto separate lines.
                case "check_centreon_load_average":
                    // Commentaire sur Threshold
                    comment = "1 min" + System.getProperty("line.separator") + "5 mins" + System.getProperty("line.separator") + "15 mins";
                    hideServiceRow = false;
                    arg = "";
                    if (s.length >= 2) {
                        warn = s[1];
                    }
                    if (s.length >= 3) {
                        crit = s[2];
                    }
                    break;

                // These commands share one layout: fields 1 and 2 are warning and critical, with
                // no comment and an empty arguments cell.
                case "check_temp":
                case "check_snmp_mem_cisco":
                case "check_cisco_load":
                case "check_centreon_memory":
                case "check_crt_brocade_temp":
                case "check_crt_snmp_isi_disks":
                case "check_crt_snmp_isi_temp":
                case "check_crt_snmp_isi_cpu":
                case "check_ups_BatteryCapacity":
                case "check_ups_BatteryTemperature":
                case "check_ups_InputLineVoltage":
                case "check_ups_OutputVoltage":
                case "check_crt_brocade_cpu":

                    hideServiceRow = false;
                    arg = "";
                    if (s.length >= 2) {
                        warn = s[1];
                    }
                    if (s.length >= 3) {
                        crit = s[2];
                    }

                    break;

                default:
                    break;
                }
            }

            // Every result row yields one service row, whether or not it also created an inventory
            // row.
            rowServiceIndex++;
            final Row r = services.createRow(rowServiceIndex);
            r.createCell(serviceEnum.ID.ordinal()).setCellValue(res.getDouble("ServiceId"));
            r.createCell(serviceEnum.HOSTID.ordinal()).setCellValue(res.getDouble("HostId"));
            r.createCell(serviceEnum.EQUIPEMENT.ordinal()).setCellValue(key);
            r.createCell(serviceEnum.SERVICE.ordinal()).setCellValue(res.getString("ServiceName"));
            r.createCell(serviceEnum.NOTIFICATION.ordinal()).setCellValue(res.getString("Notification"));
            r.createCell(serviceEnum.COMMANDES.ordinal()).setCellValue(cmd);
            r.createCell(serviceEnum.ARGUMENTS.ordinal()).setCellValue(arg);
            // Commas in thresholds become line breaks inside the cell; the same comma count sets
            // the row height further down.
            r.createCell(serviceEnum.WARNING.ordinal()).setCellValue(warn.replaceAll(",", System.getProperty("line.separator")));
            r.createCell(serviceEnum.CRITICAL.ordinal()).setCellValue(crit.replaceAll(",", System.getProperty("line.separator")));
            r.createCell(serviceEnum.FREQUENCE.ordinal()).setCellValue(inte);
            // A positive service max attempts wins; otherwise the template value is used, even if
            // that is also 0.
            r.createCell(serviceEnum.ATTEMPTS.ordinal()).setCellValue(
                    res.getDouble("ServiceMaxAttempts") > 0 ? res.getDouble("ServiceMaxAttempts") : res.getDouble("ServiceTemplateMaxAttempts"));
            // The comment goes in the column just past the last serviceEnum ordinal, outside the
            // header and the protected-field logic. It is only created when the command set one.
            if (!comment.isEmpty()) {
                r.createCell(serviceEnum.values().length).setCellValue(comment);
                r.getCell(serviceEnum.values().length).setCellStyle(commentCellStyle);
            }

            // Style de cellule rapide.
            r.getCell(serviceEnum.EQUIPEMENT.ordinal()).setCellStyle(defaultCellStyle);
            r.getCell(serviceEnum.SERVICE.ordinal()).setCellStyle(defaultCellStyle);
            r.getCell(serviceEnum.COMMANDES.ordinal()).setCellStyle(defaultCellStyle);

            // EQUIPEMENT, SERVICE and COMMANDES keep the default locked style on active services.
            // The notification, frequency, attempts and active cells are unlocked whatever the
            // command.
            if (res.getString("ServiceActivate").equalsIgnoreCase("1")) {
                r.createCell(serviceEnum.ACTIVE.ordinal()).setCellValue(true);
                if (!hideServiceRow) {
                    r.getCell(serviceEnum.ARGUMENTS.ordinal()).setCellStyle(unlockedCellStyle);
                    r.getCell(serviceEnum.WARNING.ordinal()).setCellStyle(unlockedCellStyle);
                    r.getCell(serviceEnum.CRITICAL.ordinal()).setCellStyle(unlockedCellStyle);
                } else {

                    r.getCell(serviceEnum.ARGUMENTS.ordinal()).setCellStyle(defaultCellStyle);
                    r.getCell(serviceEnum.WARNING.ordinal()).setCellStyle(defaultCellStyle);
                    r.getCell(serviceEnum.CRITICAL.ordinal()).setCellStyle(defaultCellStyle);
                }

                r.getCell(serviceEnum.NOTIFICATION.ordinal()).setCellStyle(unlockedCellStyle);
                r.getCell(serviceEnum.FREQUENCE.ordinal()).setCellStyle(unlockedCellStyle);
                r.getCell(serviceEnum.ATTEMPTS.ordinal()).setCellStyle(unlockedCellStyle);
                r.getCell(serviceEnum.ACTIVE.ordinal()).setCellStyle(unlockedCellStyle);
            } else {
                // An inactive service turns orange throughout. Cells editable on active rows keep
                // an unlocked orange variant, so an inactive service can still be edited and
                // re-enabled.
                r.createCell(serviceEnum.ACTIVE.ordinal()).setCellValue(false);

                r.getCell(serviceEnum.EQUIPEMENT.ordinal()).setCellStyle(disableRowStyle);
                r.getCell(serviceEnum.SERVICE.ordinal()).setCellStyle(disableRowStyle);
                r.getCell(serviceEnum.COMMANDES.ordinal()).setCellStyle(disableRowStyle);

                if (!hideServiceRow) {
                    r.getCell(serviceEnum.ARGUMENTS.ordinal()).setCellStyle(disableunlockedStyle);
                    r.getCell(serviceEnum.WARNING.ordinal()).setCellStyle(disableunlockedStyle);
                    r.getCell(serviceEnum.CRITICAL.ordinal()).setCellStyle(disableunlockedStyle);
                } else {
                    r.getCell(serviceEnum.ARGUMENTS.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(serviceEnum.WARNING.ordinal()).setCellStyle(disableRowStyle);
                    r.getCell(serviceEnum.CRITICAL.ordinal()).setCellStyle(disableRowStyle);
                }

                r.getCell(serviceEnum.NOTIFICATION.ordinal()).setCellStyle(disableunlockedStyle);
                r.getCell(serviceEnum.FREQUENCE.ordinal()).setCellStyle(disableunlockedStyle);
                r.getCell(serviceEnum.ATTEMPTS.ordinal()).setCellStyle(disableunlockedStyle);
                r.getCell(serviceEnum.ACTIVE.ordinal()).setCellStyle(disableunlockedStyle);
            }

            // Row height scales with the larger number of comma-separated values. Example: warning
            // "80,90,95" and critical "85,95" give max(3, 2) = 3, so the row is three times the
            // default height, one line per value.
            r.setHeight((short) (r.getHeight() * Math.max(warn.split(",").length, crit.split(",").length)));

            setStatus(key + "-" + res.getString("ServiceName"));
        }

        } finally {
            // Fin de la bdd
            DbCentreon.fermeturesSilencieuses(res, pstmt, cnx);
        }

        // empêche l'edition d'id

        inventaire.setColumnHidden(inventaireEnum.ID.ordinal(), true);

        // ID columns are hidden rather than removed, so each row still carries the IDs of its host
        // and service.
        services.setColumnHidden(serviceEnum.ID.ordinal(), true);
        services.setColumnHidden(serviceEnum.HOSTID.ordinal(), true);
        // Freezes the first row so headers stay visible while scrolling.
        inventaire.createFreezePane(0, 1);
        services.createFreezePane(0, 1);

        // Sheet protection is what makes the locked and unlocked styles take effect: only cells
        // whose style has setLocked(false) can be edited.
        inventaire.protectSheet("%nni2014!");
        services.protectSheet("%nni2014!");

        // Création de la liste des Escalations
        final Connection temp = DbCentreon.getInstance().getConnection();
        // A separate connection is opened and closed just for the escalation lookup, because the
        // first one was already closed in the finally block. Only the map's keys are used.
        final HashMap<String, Integer> escres = DbCentreon.getEscalation(temp);
        // One extra slot holds an empty first choice, so a notification can be cleared through the
        // list.
        final String[] escalations = new String[escres.size() + 1];
        DbCentreon.fermetureSilencieuse(temp);
        int e = 0;
        // Index 0 is the empty entry; the escalation names follow in the map's iteration order.
        escalations[e] = "";
        for (final String esc : escres.keySet()) {
            e++;
            escalations[e] = esc;
        }

        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(inventaire);
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper
                .createExplicitListConstraint(escalations);

        // The dropdown covers the NOTIFICATION cells from row 1 to the last written host row,
        // leaving the header outside the validation.
        CellRangeAddressList addressList = new CellRangeAddressList(1, rowInventaireIndex, inventaireEnum.NOTIFICATION.ordinal(),
                inventaireEnum.NOTIFICATION.ordinal());
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        validation.setShowErrorBox(true);
        inventaire.addValidationData(validation);

        // Services get the same escalation list, over their own NOTIFICATION column from row 1 to
        // the last service row.
        dvHelper = new XSSFDataValidationHelper(services);
        dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(escalations);

        addressList = new CellRangeAddressList(1, rowServiceIndex, serviceEnum.NOTIFICATION.ordinal(), serviceEnum.NOTIFICATION.ordinal());
        validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        validation.setShowErrorBox(true);
        services.addValidationData(validation);

        // The bound uses <= so the column just after the last enum ordinal is also sized; on the
        // services sheet that column holds the comments.
        for (int j = 0; j <= inventaireEnum.values().length; j++) {
            inventaire.autoSizeColumn((short) (j));
        }

        for (int k = 0; k <= serviceEnum.values().length; k++) {
            services.autoSizeColumn((short) (k));
        }

        // The returned workbook lives only in memory; writing it out is up to the caller.
        return wb;
    }

    /**
     * Returns the workbook stored by run, or null if no run has completed successfully.
     */
    @Override
    public Workbook getResult() {
        return result;
    }

    @Override
    public void run() {

        // The running flag is set before the export starts and cleared in finally. Callers polling
        // the task can therefore always see it end, even after an exception.
        try {
            setRunning(true);
            result = getWorkbook();
            // Percent is forced to 100 only on success; after a failure it stays at the last value
            // getWorkbook reported.
            setPercent(100);
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        } finally {
            // Status is always "Done", even after a failure; a caller can only tell the two apart
            // by whether getResult changed.
            setRunning(false);
            setStatus("Done");
        }

    }

}
