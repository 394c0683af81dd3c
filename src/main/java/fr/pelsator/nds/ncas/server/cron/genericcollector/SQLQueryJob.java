/*
 * Runs a configured SQL query as a scheduled Quartz job against a MySQL database and stores the
 * outcome as a check result in the shared generic collector model. The job's SQLJobConfiguration
 * is read from the merged job data map under the CONFIGURATION key. A result with several columns
 * becomes an HTML table, and a single column becomes a list of name=value pairs. Numeric columns
 * also feed a space-separated perfdata string. Any exception replaces the output with an error
 * text. The connection is closed in a finally block, and the result is stored whether the query
 * succeeded or failed.
 */
package fr.pelsator.nds.ncas.server.cron.genericcollector;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.ncas.session.SQLJobConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLQueryJob extends AbstractGenericCollectorJob implements Job {
    private static final Logger _log= LoggerFactory.getLogger(SQLQueryJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        _log.info("SQL Query Job start");
        // This flag becomes true only after the query and all formatting finish, and at storage it
        // becomes status 0 (success) or 2 (failure).
        boolean success=false;
        String output="";
        String perfdata="";

        SQLJobConfiguration sjc= (SQLJobConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);

        MySQLDataSourceManager sqlManager = null;
        Connection sql = null;
        try {
            // The URL has the form "//address:port/database", so address db1, port 3306 and
            // database stats give "//db1:3306/stats".
            sqlManager = new MySQLDataSourceManager("//" + sjc.getAddress() + ":" + sjc.getPort() + "/" + sjc.getDatabase(), sjc.getUser(), sjc.getPassword());
            sql = sqlManager.getConnection();
            PreparedStatement pstmt=sql.prepareStatement(sjc.getSqlQuery());
            ResultSet res = pstmt.executeQuery();

            // Is there only one column ?
            ResultSetMetaData meta=res.getMetaData();

            // With more than one column the rows are rendered as an HTML table; with one column
            // they become name=value pairs.
            if(meta.getColumnCount()>1) {
                output="<html><table><tr>";
                for(int j=1;j<=meta.getColumnCount();j++) {
                    output+="<td><b>"+meta.getColumnName(j)+"</b></td>";
                }
                output+="</tr>";

                while(res.next()) {
                    output+="<tr>";
                    for(int j=1;j<=meta.getColumnCount();j++) {

                        output+="<td>"+res.getString(j)+"</td>";

                        int type=meta.getColumnType(j);
                        // Only these numeric JDBC types add to perfdata; columns of other types
                        // appear in the table alone.
                        if(type==Types.DECIMAL || type==Types.BIGINT || type==Types.DOUBLE || type==Types.FLOAT ||
                            type==Types.INTEGER || type==Types.NUMERIC || type==Types.TINYINT) {
                            if(!perfdata.isEmpty()) {
                                perfdata+=" ";
                            }
                            // The perfdata label comes from the row's first column, with spaces
                            // turned into underscores, so a row ("disk usage", 42) with a numeric
                            // second column adds "disk_usage=42".
                            perfdata+=res.getString(1).replaceAll(" ","_")+"="+res.getString(j);
                        }
                    }
                    output+="</tr>";
                }
                output+="</table></html>";
            } else {
                int i=0;

                while(res.next()) {
                    // The first row is labelled with the job name and later rows add their index,
                    // so job name count with rows 5 and 7 gives "count=5 count1=7".
                    output+=(i>0?" ":"")+sjc.getName()+(i==0?"=":i+"=")+res.getString(1);
                    int type=meta.getColumnType(1);
                    if(type==Types.DECIMAL || type==Types.BIGINT || type==Types.DOUBLE || type==Types.FLOAT ||
                            type==Types.INTEGER || type==Types.NUMERIC || type==Types.TINYINT) {
                        // A space is added before every perfdata entry after the first row's
                        // entry.
                        if(i>0) {
                            perfdata+=" ";
                        }
                        perfdata+=sjc.getName()+(i==0?"=":i+"=")+res.getString(1);
                    }
                    i++;
                }
            }
            success=true;
        } catch(Exception e) {
            // Any text built before the error is discarded, and perfdata is cleared, so a failed
            // run stores only the error message.
            output="Fail to get data " + e.getMessage();
            perfdata="";
            _log.error("SQLQueryJob",e);
        } finally {
            // Closing the connection has its own try block, so a failure there is logged and the
            // manager is still closed.
            try {
                if (sql != null) {
                    sql.close();
                }
            } catch (SQLException e) {
                _log.error("SQLQueryJob", e);
            }
            if (sqlManager != null) {
                sqlManager.closeConnection();
            }
        }

        // Store results
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
        // The current time and the next scheduled fire time plus one minute are both stored in the
        // "yyyy-MM-dd HH:mm:ss z" format, the latter in the system zone. The job name is passed
        // twice and the output is passed twice.
        NDSCollectorUtils.setRawDataInStore(SharedMemory.getInstance().getGenericCollectorModel(),
                SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), sjc.getHostgroupname(), sjc.getHostname(), sjc.getName(), sjc.getName(), success ? 0 : 2,
                ZonedDateTime.now().format(formatter), ZonedDateTime.ofInstant(Instant.ofEpochMilli(context.getNextFireTime().getTime()), ZoneId.systemDefault()).plusMinutes(1).format(formatter), output,output,perfdata);
        _log.info("SQL Query Job Ended");
    }
}
