/*
 * Runs an iTop discovery task as a Quartz job and waits for it to finish. The task's log messages
 * then become a text report, which is written to a timestamped file in a per-job report directory
 * and sent by mail. When the task produces a result, it is also exported to Excel, and its
 * Centreon CLAPI commands are saved to lastchanges.clapi. A static lock allows only one run at a
 * time in the JVM, so a trigger that fires while a run is active returns at once. An error raised
 * while waiting for the task or building the reports is mailed with its stack trace.
 */
package fr.pelsator.nds.ncas.server.cron.iTopSync;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.pelsator.nds.ncas.nds.iTopListDiscoveryTask;
import fr.pelsator.nds.ncas.server.cron.iTopSync.tv5.ITopExtractor;
import fr.pelsator.nds.ncas.session.iTopSyncConfiguration;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class iTopSyncJob extends AbstractiTopSyncCollectorJob implements Job {
    private static final Logger _log= LoggerFactory.getLogger(iTopSyncJob.class);
    /**
     * The lock is static, so every instance of the job shares it. tryLock makes an overlapping
     * trigger skip its run instead of waiting.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    private Thread adtThread=null; 

    /**
     * Builds four sections in a fixed order (critical, warning, info, exclusions), each found by a
     * full scan of the list, and puts a count summary line in front. For example, 2 critical, 1
     * warning, 0 info and 3 excluded messages give "2 Critiques, 1 Avertissements, 0 Informations,
     * 3 Exclusions".
     */
    private String processLog(List<iTopListDiscoveryTask.LOGMESSAGE> logs) {
        StringBuilder message=new StringBuilder();
        StringBuilder firstline=new StringBuilder();
        int nb=0;

        // Message critique
        message.append("Alertes critiques :\n");
        for(iTopListDiscoveryTask.LOGMESSAGE lm:logs) {
            if(lm.level== iTopListDiscoveryTask.LOGLEVEL.CRITICAL) {
                // The line reads " - host : message" when the service is empty, and " - host -
                // service : message" otherwise.
                message.append(" - "+lm.host+(lm.service.isEmpty() ?" : ":" - "+lm.service+" : ")+lm.message+"\n");
                nb++;
            }
        }
        firstline.append(nb+" Critiques, ");

        // Warning
        nb=0;
        message.append("\nAvertissements :\n");
        for(iTopListDiscoveryTask.LOGMESSAGE lm:logs) {
            if(lm.level== iTopListDiscoveryTask.LOGLEVEL.WARNING) {
                message.append(" - "+lm.host+(lm.service.isEmpty() ?" : ":" - "+lm.service+" : ")+lm.message+"\n");
                nb++;
            }
        }
        firstline.append(nb+" Avertissements, ");

        // Info
        nb=0;
        message.append("\nInformations :\n");
        for(iTopListDiscoveryTask.LOGMESSAGE lm:logs) {
            // INFO messages of type CANT_INGEST or EXCLUDED are left to the exclusions section, so
            // each INFO message is listed once.
            if(lm.level== iTopListDiscoveryTask.LOGLEVEL.INFO && lm.type!=iTopListDiscoveryTask.LOGTYPE.CANT_INGEST && lm.type!=iTopListDiscoveryTask.LOGTYPE.EXCLUDED) {
                message.append(" - " + lm.host + (lm.service.isEmpty() ? " : " : " - " + lm.service + " : ") + lm.message + "\n");
                nb++;
            }
        }
        firstline.append(nb+" Informations, ");

        // Excluded or can't ingest
        nb=0;
        message.append("\nExclusions :\n");
        for(iTopListDiscoveryTask.LOGMESSAGE lm:logs) {
            if(lm.level== iTopListDiscoveryTask.LOGLEVEL.INFO && (lm.type== iTopListDiscoveryTask.LOGTYPE.CANT_INGEST|| lm.type== iTopListDiscoveryTask.LOGTYPE.EXCLUDED)) {
                message.append(" - " + lm.host + (lm.service.isEmpty() ? " : " : " - " + lm.service + " : ") + lm.message + "\n");
                nb++;
            }
        }
        firstline.append(nb+" Exclusions\n\n");

        firstline.append(message);

        return firstline.toString();
    }


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        _log.info("iTop Job start");
        // The return comes before the try block, so a run that did not get the lock never calls
        // unlock.
        if(!LOCK.tryLock()) {
            _log.info("iTop Job already active. End.");
            return;
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");
            // Get config
            iTopSyncConfiguration itsc = (iTopSyncConfiguration) context.getMergedJobDataMap().get(CONFIGURATION);

            // New report directory, created if it does not exist
            String reportDir = ApplicationContextListener.getReportingDir() + itsc.getName().replaceAll(" ", "_") + File.separatorChar;
            // Spaces in the job name become underscores, so "Daily sync" writes its files under
            // "Daily_sync" in the reporting directory.
            FileUtils.createFolderIfNotExist(reportDir);

            switch (itsc.getType()) {
                // Both types take the same path. Any other type does nothing, but the lock is
                // still released.
                case iTopSyncJob:
                case iTopSyncTV5Job:
                    iTopListDiscoveryTask itldt = iTopListDiscoveryTask.getInstance(itsc.getItopUrl(), itsc.getItopUsername(), itsc.getItopPassword(), itsc.getContractsList(), itsc.getExcludeServices());
                    adtThread = new Thread(itldt);
                    adtThread.start();

                    try {
                        // join blocks until the task ends, so its logs, result and commands are
                        // read only once they are complete.
                        adtThread.join();

                        String message=processLog(itldt.getLogs());
                        FileUtils.writeFileStringContent(reportDir + ZonedDateTime.now().format(formatter) + "-report.log", message);
                        SendMail.sendMail(itsc.getFrom(), itsc.getDestination(), itsc.getSubject(), message, itsc.getSmtpServer(), itsc.getSmtpPort());

                        // The Excel export is written only when the task returned a result.
                        if (itldt.getResult() != null) {
                            ITopExtractor.toExcel(itldt.getResult(), new File(reportDir + ZonedDateTime.now().format(formatter) + "-report.xlsx"));
                        }

                        // Save the Centreon CLAPI commands
                        StringBuffer sb=new StringBuffer();
                        // Each command goes on its own line, and the file is overwritten on every
                        // successful run.
                        for(String s:itldt.getCentreonClapiCmdList()) {
                            sb.append(s).append('\n');
                        }
                        FileUtils.writeFileStringContent(reportDir+"lastchanges.clapi",sb.toString());
                    } catch(Exception e) {
                        _log.error("iTopSync",e);

                        // Send the error report by mail
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String message = "Une erreur est survenue : " + sw.toString();
                        SendMail.sendMail(itsc.getFrom(), itsc.getDestination(), itsc.getSubject(), message, itsc.getSmtpServer(), itsc.getSmtpPort());
                    }

                    break;
                default:
            }
        } finally {
            _log.info("iTop Job ended");
            // Unlocking in finally means a failed run never leaves the lock held, which would make
            // every later trigger skip.
            LOCK.unlock();
            _log.info("iTop Job Unlok");
        }
    }
}
