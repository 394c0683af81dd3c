/*
 * Builds scheduled power-consumption reports as Word documents and emails them. execute walks from
 * the configured start date one period at a time, and skips any period that has not ended yet or
 * whose report file already exists. For each remaining period it reads every power metric of each
 * configured hostgroup from its RRD file and folds the samples into a PowerReportModel. It then
 * ranks the elements per hostgroup by average power and by signed spread. createWord lays out the
 * header, footer, styles and table of contents; processResults and its append helpers add the
 * sections, tables and charts. A single static lock keeps runs from overlapping, whichever job
 * instance fires.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.graphs.TopList.TopListView;
import fr.fenvavio.ui.graphs.XYChartPanel;
import fr.pelsator.nds.lib.commons.MathUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.server.cron.ThisLocalizedWeek;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sourceforge.jrrd.RRDException;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job driven by a ReportingConfiguration stored in the merged job data map under the
 * CONFIGURATION key, which is inherited rather than declared here.
 */
public class PowerReportJob extends AbstractReportingJob implements Job {
    private final static Logger _log = LoggerFactory.getLogger(PowerReportJob.class);

    /**
     * Static, so the lock is shared by every instance of the job, not only by the one that fires.
     * Because execute uses tryLock, a second firing returns at once instead of queueing behind the
     * running one.
     */
    private final static ReentrantLock LOCK = new ReentrantLock();

    /**
     * Day/month/year then a 24-hour time; used in the introduction text, the footer timestamp and
     * the email subject and body.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");

    /**
     * Public no-argument constructor, as Quartz's default job factory needs in order to
     * instantiate the job by reflection.
     */
    public PowerReportJob() {
    }

    /**
     * Generates and mails every missing report between the configuration's max-age date and now,
     * then releases the lock in the finally block. Any exception ends the whole loop, so the
     * remaining periods wait for the next firing. An error email carrying the stack trace is sent
     * instead.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        _log.info("Power Job start");
        // The lock is taken before the try, so the early return here never reaches the unlock in
        // finally. Unlocking a lock this thread does not hold would throw.
        if (!LOCK.tryLock()) {
            _log.info("Power Job already active. End.");
            return;
        }
        // Read before the try so that the catch block can still use the SMTP settings. If it is
        // null, the first use inside the try throws; the catch then fails again, and that failure
        // is caught and logged.
        ReportingConfiguration rce = (ReportingConfiguration) context.getMergedJobDataMap()
                .get(CONFIGURATION);
        try {
            // The trailing separator lets period-based file names be appended straight to the
            // directory.
            String reportDir = ApplicationContextListener.getReportingDir() + rce
                    .getFileSystemDirName() + File.separatorChar;
            FileUtils.createFolderIfNotExist(reportDir);
            // Cursor date: each pass handles the period containing it and then moves it forward by
            // one period.
            ZonedDateTime date = rce.getMaxAgeStats();
            String reportFile;
            _log.info("Start loop");
            while (date.isBefore(ZonedDateTime.now())) {
                // Placeholder values only, so the variables are definitely assigned; every case
                // below overwrites them or returns.
                ZonedDateTime start = ZonedDateTime.now();
                ZonedDateTime end = ZonedDateTime.now();
                switch (rce.getPeriod()) {
                case daily:
                    // Month and day are zero-padded so that file names sort chronologically; month
                    // 3 and day 7 give ".03.07".
                    reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue()) + "." + (date.getDayOfMonth() < 10 ? "0" + date.getDayOfMonth() : date.getDayOfMonth());
                    start = date.withHour(0).withMinute(0).withSecond(0).withNano(0);
                    end = date.withHour(23).withMinute(59).withSecond(59).withNano(0);
                    break;
                case monthly:
                    reportFile = reportDir + date.getYear() + "." + (date.getMonthValue() < 10 ? "0" + date.getMonthValue() : date.getMonthValue());
                    start = date.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
                    // Last day of the month: plus one month, then minus one day. From the 1st of
                    // February in a non-leap year that is the 1st of March minus one day, the 28th
                    // of February.
                    end = start.plusMonths(1).minusDays(1).withHour(23).withMinute(59).withSecond(59).withNano(0);
                    break;
                case weekly:
                    // The first and last day of the week come from French week rules.
                    ThisLocalizedWeek frenchWeek = new ThisLocalizedWeek(Locale.FRANCE);
                    start = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
                    end = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
                    // The week number and week-year in the file name come from a Calendar in the
                    // JVM default locale and time zone. getWeekYear keeps days at a year boundary
                    // with the year their week belongs to.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(Date.from(date.toInstant()));
                    int week = cal.get(Calendar.WEEK_OF_YEAR);
                    reportFile = reportDir + cal.getWeekYear() + ".week." + (((week) < 10) ? "0" + week : week);
                    break;
                case yearly:
                    reportFile = reportDir + date.getYear();
                    start = date.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
                    end = date.withMonth(12).withDayOfMonth(31).withHour(23).withMinute(59).withSecond(59).withNano(0);
                    break;
                // An unrecognised period ends the job with no report; the finally block still
                // releases the lock.
                default:
                    return;
                }
                // The cursor is advanced before the skip test below, so the continue still moves
                // the loop forward and cannot spin forever on a skipped period.
                switch (rce.getPeriod()) {
                case daily:
                    date = date.plusDays(1);
                    break;
                case monthly:
                    date = date.plusMonths(1);
                    break;
                case weekly:
                    date = date.plusWeeks(1);
                    break;
                case yearly:
                    date = date.plusYears(1);
                    break;
                default:
                    break;
                }
                // Skips periods that are still running, and periods that start before the
                // configured date. For example, if that date falls mid-month, the first monthly
                // period starts on the 1st, which is earlier, so it is skipped.
                if (end.isAfter(ZonedDateTime.now()) || start.isBefore(rce.getMaxAgeStats())) {
                    _log.info("Ignore period : Start {} / End {}", start, end);
                    continue;
                }
                // Whole hours in the span, truncated; a daily span from 00:00:00 to 23:59:59 gives
                // 23. It is passed to RRDFetcher as its count argument.
                long nbValues = ChronoUnit.HOURS.between(start, end);
                reportFile += ".docx";
                _log.info(" from {} to {}", start, end);

                // Per hostgroup: each element's average power over its non-NaN samples.
                Map<String, Map<SupElementUUID, Double>> topByHGTotalPower = new HashMap<>();
                // Per hostgroup: each element's signed standard deviation, whose sign shows
                // whether the last sample ended above the first.
                Map<String, Map<SupElementUUID, Double>> topByHGStartEndDeltaPower = new HashMap<>();
                // Keyed by element across all hostgroups; if one element appears in two
                // hostgroups, the later model replaces the earlier.
                Map<SupElementUUID, PowerReportModel> globalModels = new HashMap<>();

                // An existing file means the report was already built and mailed, so reruns
                // regenerate nothing and send nothing again; deleting the file forces a new
                // report.
                if (!new File(reportFile).exists()) {
                    Connection sql_centstorage = null;
                    try {
                        // One connection is used for every hostgroup's metric query and is closed
                        // in the finally below.
                        sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
                        for (String hostgroup : rce.getHostgroupList()) {
                            Map<SupElementUUID, Double> topTotalPower = new HashMap<>();
                            Map<SupElementUUID, Double> startEndDeltaPower = new HashMap<>();
                            topByHGTotalPower.put(hostgroup, topTotalPower);
                            topByHGStartEndDeltaPower.put(hostgroup, startEndDeltaPower);
                            HashMap<SupElementUUID, MetricModel> metrics = DbCentstorage.getAllMetrics(sql_centstorage, new String[]{hostgroup});
                            for (final Entry<SupElementUUID, MetricModel> e : metrics.entrySet()) {
                                // Keeps metrics whose name contains the lowercase word "power" (a
                                // case-sensitive test) and whose unit is W in any case, except
                                // those of the apPower service.
                                if (e.getValue().getName().contains("power") && e.getValue().getUnit().
                                        equalsIgnoreCase("W") && !e.getKey().getServiceName().equalsIgnoreCase("apPower")) {
                                    _log.info(" Process metric {} of {} in file {}", e.getValue().getName(), e.
                                              getKey(), SharedMemory.getInstance().getConfiguration().getRrdPath()
                                              + e.getValue().getMetricId() + ".rrd");
                                    try {
                                        String filename = SharedMemory.getInstance().getConfiguration().getRrdPath()
                                                + e.getValue().getMetricId() + ".rrd";
                                        // Only the first map of the returned array is used.
                                        Map<Date, Double>[] datas = RRDFetcher.fetchFile(filename, start
                                                .toEpochSecond(), end.toEpochSecond(), (int) nbValues);
                                        Map<Date, Double> data = datas[0];
                                        PowerReportModel prm = new PowerReportModel();

                                        prm.metricFilename = filename;
                                        prm.start = start;
                                        prm.end = end;

                                        // realStart and realEnd follow the map's iteration order.
                                        // They include NaN samples, while all the statistics below
                                        // skip them.
                                        for (Entry<Date, Double> entry : data
                                                .entrySet()) {
                                            if (prm.realStart == null) {
                                                prm.realStart = entry.getKey();
                                            }
                                            prm.realEnd = entry.getKey();
                                            Double val = entry.getValue();
                                            if (!Double.isNaN(val)) {
                                                prm.total += val;
                                                // While min or max is still NaN, the first real
                                                // sample sets it.
                                                if (Double.isNaN(prm.min) || val < prm.min) {
                                                    prm.min = val;
                                                }
                                                if (Double.isNaN(prm.max) || val > prm.max) {
                                                    prm.max = val;
                                                }
                                                if (Double.isNaN(prm.first)) {
                                                    prm.first = val;
                                                }
                                                prm.last = val;
                                                prm.count++;
                                            }
                                        }

                                        // A metric with no non-NaN sample leaves these untouched.
                                        // Skipping it keeps it out of every map, so no average is
                                        // taken over a count of zero.
                                        if (Double.isNaN(prm.min) && Double.isNaN(prm.max) && Double.isNaN(prm.first) && Double.isNaN(prm.last)) {
                                            _log.warn(" --> Ignore, all data are empty");
                                            continue;
                                        }

                                        _log.info(" --> Min : {} , Max : {} , First : {} , Last : {}", prm.min,
                                                  prm.max, prm.first, prm.last);

                                        // The sign compares the last sample with the first, with
                                        // the first floored at 0.000001. First 200 and last 350
                                        // give 150, which is positive. First and last both 300
                                        // give 0, which is not greater than zero, so the value is
                                        // negated.
                                        if (prm.last - Math.max(prm.first, 0.000001) > 0) {
                                            // The magnitude is the spread of the whole series, not
                                            // the first-to-last difference.
                                            prm.variance = standardDeviation(data);
                                        } else {
                                            prm.variance = standardDeviation(data) * -1;
                                        }

                                        // Each key stored here is also put into both ranking maps
                                        // just below, so later lookups by those keys find a model.
                                        globalModels.put(e.getKey(), prm);

                                        // Mean power per real sample: total over count. Four
                                        // samples summing to 800 give 200.
                                        topTotalPower.put(e.getKey(), prm.total / prm.count);
                                        startEndDeltaPower.put(e.getKey(), prm.variance);

                                    } catch (IOException | RRDException e1) {
                                        // An unreadable RRD file drops only that metric; the
                                        // hostgroup and the period carry on.
                                        _log.error("Saturation RRD Problem", e1);
                                    }
                                }
                            }
                        }
                    } catch (SQLException e) {
                        _log.error("Saturation Job problem", e);
                        // Rethrown so the outer catch sends the error email; the finally here
                        // closes the connection first.
                        throw e;
                    } finally {
                        if (sql_centstorage != null) {
                            sql_centstorage.close();
                        }
                    }
                    // Create the word doc
                    XWPFDocument document = createWord(rce.getName(), "Ce rapport est généré pour la période du " + dateFormatter.format(start) + " au " + dateFormatter.format(end));
                    // Every hostgroup and every metric must be processed before this call, because
                    // the overview sums across all of them.
                    processResults(document, topByHGTotalPower, topByHGStartEndDeltaPower, globalModels);
                    // Marks fields to be refreshed when the file is opened, which fills in the
                    // table of contents and the page numbers.
                    document.enforceUpdateFields();

                    // The file is written before the email, because the mail attaches it by its
                    // path.
                    try (FileOutputStream out = new FileOutputStream(reportFile)) {
                        document.write(out);
                    }
                    document.close();

                    // Send the email
                    SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), rce.getSmtpSubject() + " : " + dateFormatter.format(start) + " - " + dateFormatter.format(end), "<html>" + "Reporting des puissances électrique pour la période du " + dateFormatter.format(start) + " au " + dateFormatter.format(end)
                                      + "<br/><br/>Ce rapport vous est envoyé automatiquement par la supervision, merci de ne pas y répondre." + "<br/>"
                                      + "</html>", rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword(), null, null, reportFile, null);

                }
            }
        } catch (Exception e) {
            // Catches failures of any period, including the rethrown SQL error, and reports them
            // once by email.
            _log.error("Saturation Job problem", e);
            try {
                SendMail.sendMail(rce.getSmtpFrom(), rce.getSmtpDestination(), "Error on " + rce.getSmtpSubject(), Tools.exceptionToString(e), rce.getSmtpServer(), rce.getSmtpPort(), rce.getSmtpUsername(), rce.getSmtpPassword());
            } catch (Exception e1) {
                _log.error("Cannot send email", e1);
            }
        } finally {
            _log.info("Saturation Job ended");
            // Runs on every exit path after the lock was taken, including the return for an
            // unknown period.
            LOCK.unlock();
            _log.info("Saturation Job Unlok");
        }

    }

    /**
     * Returns the population standard deviation (divides by n, not n-1) of every non-NaN value in
     * the map. For example, values 100 and 300 give a mean of 200 and a result of 100. A map with
     * no non-NaN value gives 0/0, which is NaN.
     */
    private Double standardDeviation(Map<Date, Double> dataInput) {
        // Values are copied in map order. NaN entries stay in the array and are skipped in both
        // passes, so n counts only real samples.
        Double[] data = new Double[dataInput.size()];
        data = dataInput.values().toArray(data);
        double mean = 0;
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            if (!Double.isNaN(data[i])) {
                mean += data[i];
                n++;
            }
        }

        mean /= (double) n;
        double variance = 0;
        for (int i = 0; i < data.length; i++) {
            if (!Double.isNaN(data[i])) {
                // Second pass: the sum of squared distances from the mean, divided by n just
                // below.
                variance += Math.pow(data[i] - mean, 2);
            }
        }

        variance /= (double) n;
        return Math.sqrt(variance);
    }

    /**
     * Renders a single blue line series as a 600×200 image. The date axis is labelled day / month,
     * and the duration is handed to the chart's series setup.
     */
    private BufferedImage dataToXYGraph(Map<Date, Double> data, String title, long durationInMillis) {
        XYChartPanel chart = new XYChartPanel(1, true);
        chart.setAntiAlias(true);
        chart.setDomainColor(Color.gray);
        chart.setMyForeground(Color.black);
        org.jfree.chart.axis.DateAxis dateAxis = new org.jfree.chart.axis.DateAxis();
        dateAxis.setDateFormatOverride(new SimpleDateFormat("dd / MM"));
        dateAxis.setLabelAngle(-45.0);

        chart.getPlot().setDomainAxis(dateAxis);

        final org.jfree.data.time.TimeSeries tsGlobalPower = new org.jfree.data.time.TimeSeries("Power");
        chart.setTimeSeries(0, tsGlobalPower, durationInMillis);
        final StandardXYItemRenderer renderer0 = new StandardXYItemRenderer();
        chart.setRenderer(0, renderer0);
        chart.setStyle(0, Color.blue, new BasicStroke(1), 1.0f);

        // The size must be set before painting, because the image below is allocated from the
        // chart's width and height.
        chart.setSize(600, 200);

        for (Entry<Date, Double> d : data.entrySet()) {
            // addOrUpdate keeps one point per millisecond timestamp; a repeated timestamp replaces
            // the earlier value.
            tsGlobalPower.addOrUpdate(new org.jfree.data.time.FixedMillisecond(d.getKey()), d.getValue());
        }
        chart.addSubtitle(title, Font.decode("Arial-12"), 2, 1);
        chart.setMyTitleColor(Color.black);
        // Resets the axes to fit the data that was just added.
        chart.restoreAutoBounds();

        // Off-screen rendering: the chart paints into an ARGB image, and disposing the graphics
        // releases it.
        BufferedImage bimage = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D bGr = bimage.createGraphics();
        chart.paint(bGr);
        bGr.dispose();
        return bimage;
    }

    /**
     * Draws a ranked bar view of the map's values in a 450×200 image.
     */
    private BufferedImage dataBarGraph(Map<SupElementUUID, Double> data, String title, int limit) {
        TopListView chart = new TopListView();
        chart.setSize(450, 200);
        chart.setTextColor(Color.black);

        HashMap<String, Double> dataset = new HashMap<>();
        for (Entry<SupElementUUID, Double> e : data.entrySet()) {
            // Bars are keyed by display name, so two elements with the same name collapse into one
            // bar.
            dataset.put(e.getKey().getName(), e.getValue());
        }
        chart.getModel().update(dataset);

        BufferedImage bimage = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D bGr = bimage.createGraphics();
        chart.paint(bGr);
        bGr.dispose();
        return bimage;
    }

    /**
     * Writes a global overview, then one section per hostgroup. Each section has a top-10 table,
     * increases and decreases above 100 in signed spread, and a page break. Hostgroups follow the
     * HashMap's iteration order.
     */
    private void processResults(XWPFDocument document, Map<String, Map<SupElementUUID, Double>> statsByHostgroup, Map<String, Map<SupElementUUID, Double>> topByHGStartEndDeltaPower, Map<SupElementUUID, PowerReportModel> globalModels) {
        // Processing values
        appendHostgroup(document, "Vue globale");
        StringBuilder sb = new StringBuilder();
        // The run is kept so that each hostgroup line is added to this same paragraph.
        XWPFRun paragraph = appendParagraph(document, "Ce rapport couvre les groupes : ");
        for (Entry<String, Map<SupElementUUID, Double>> hg : statsByHostgroup.entrySet()) {
            Double total = 0D;
            for (Entry<SupElementUUID, Double> data : hg.getValue().entrySet()) {
                // The hostgroup figure is the sum of its elements' average powers.
                total = total + data.getValue();
            }
            paragraph.addBreak();
            sb.setLength(0);
            sb.append(" - ").append(hg.getKey().replaceAll("_", " ")).append(" représentant ").append(MathUtils.format(total, 2)).append("Wh");
            // setText on an existing run appends a new text segment, so each hostgroup adds one
            // line between breaks.
            paragraph.setText(sb.toString());
            paragraph.addBreak();
        }
        XWPFParagraph para0 = document.createParagraph();
        para0.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun para0Run = para0.createRun();
        para0Run.addBreak(BreakType.PAGE);
        
        for (Entry<String, Map<SupElementUUID, Double>> hg : statsByHostgroup.entrySet()) {
            appendHostgroup(document, hg.getKey().replaceAll("_", " "));
            appendSubtitle(document, "Top 10 des puissances consommées");
            appendParagraph(document, "Liste des 10 baies consommant le plus d'électricité dans la période.");
            // Sorted by average power, highest first. LinkedHashMap keeps that order; the merge
            // function never runs, because keys come from a map and are unique.
            Map<SupElementUUID, Double> topSorted = hg.getValue().
                    entrySet().stream().
                    sorted(Collections.reverseOrder(Entry.comparingByValue())).
                    collect(Collectors.toMap(Entry::getKey, Entry::getValue,
                                             (e1, e2) -> e2, LinkedHashMap::new));
            appendTop(document, topSorted, globalModels, 10);
            // appendParagraph returns its run, so the page break follows the note.
            appendParagraph(document, "NOTE : ").addBreak(BreakType.PAGE);
            appendSubtitle(document, "Augmentations de puissance > 100Wh");

            // Increases: signed spread above 100, largest first.
            topSorted = topByHGStartEndDeltaPower.get(hg.getKey()).
                    entrySet().stream().filter(x -> (x.getValue() > 100)).
                    sorted(Collections.reverseOrder(Entry.comparingByValue())).
                    collect(Collectors.toMap(Entry::getKey, Entry::getValue,
                                             (e1, e2) -> e2, LinkedHashMap::new));
            if (!topSorted.isEmpty()) {
                appendTopWithGraph(document, topSorted, globalModels, 10);
                appendParagraph(document, "NOTE : ");
            } else {
                appendParagraph(document, "Aucune augmentation de puissance supérieure à 100Wh n'a été détectée durant la période sur ce périmètre.");
            }
            appendSubtitle(document, "Diminutions de puissance > 100Wh");
            // Decreases: signed spread below -100, in ascending order, so the largest drop comes
            // first; -250 is listed before -120.
            topSorted = topByHGStartEndDeltaPower.get(hg.getKey()).
                    entrySet().stream().filter(x -> (x.getValue() < -100)).
                    sorted(Entry.comparingByValue()).
                    collect(Collectors.toMap(Entry::getKey, Entry::getValue,
                                             (e1, e2) -> e2, LinkedHashMap::new));
            if (!topSorted.isEmpty()) {
                appendTopWithGraph(document, topSorted, globalModels, 10);
                appendParagraph(document, "NOTE : ");
            } else {
                appendParagraph(document, "Aucune diminution de puissance supérieure à 100Wh n'a été détectée durant la période sur ce périmètre.");
            }
            para0 = document.createParagraph();
            para0.setAlignment(ParagraphAlignment.LEFT);
            para0Run = para0.createRun();
            para0Run.addBreak(BreakType.PAGE);
        }
    }

    /**
     * Table of up to limit elements with their average and a trend arrow, followed by a bar chart
     * of the whole map.
     */
    private void appendTop(XWPFDocument document, Map<SupElementUUID, Double> top, Map<SupElementUUID, PowerReportModel> globalModels, int limit) {
        XWPFTable table = document.createTable();
        table.setTableAlignment(TableRowAlign.CENTER);
        table.setWidth("70%");
        // createTable starts with one row of one cell; two cells are added to make the three
        // header columns.
        XWPFTableRow tableRowOne = table.getRow(0);

        tableRowOne.getCell(0).setText("Equipement");
        tableRowOne.addNewTableCell().setText("Puissance consommée");
        tableRowOne.addNewTableCell().setText("Tendance");

        // setColor on a cell sets its background shading.
        tableRowOne.getCell(0).setColor("111111");
        tableRowOne.getCell(1).setColor("111111");
        tableRowOne.getCell(2).setColor("111111");
        int i = 0;
        for (Entry<SupElementUUID, Double> element : top.entrySet()) {
            if (i >= limit) {
                break;
            }
            // Every key in these maps was added to globalModels at the same time, so a model is
            // found.
            PowerReportModel prm = globalModels.get(element.getKey());
            XWPFTableRow tableRowTwo = table.createRow();
            tableRowTwo.getCell(0).setText(element.getKey().getName());
            tableRowTwo.getCell(1).setText(MathUtils.format(element.getValue(), 2) + "Wh");
            // Exactly one arrow applies to any finite value: up at 100 or more, down at -100 or
            // less, flat in between. A value of -150 shows the down arrow.
            tableRowTwo.getCell(2).setText((prm.variance >= 100 ? "↗" : "") + (prm.variance <= -100 ? "↘" : "") + (prm.variance < 100 && prm.variance > -100 ? "→" : ""));

            tableRowTwo.getCell(1).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
            tableRowTwo.getCell(2).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);

            i++;
        }

        try {
            // Built from the full map, not only the rows shown in the table.
            BufferedImage bimage = dataBarGraph(top, "", 10);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(bimage, "png", os);
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            XWPFParagraph image = document.createParagraph();
            image.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imageRun = image.createRun();
            imageRun.addBreak();
            imageRun.setTextPosition(20);
            // A random UUID gives each embedded picture a distinct name.
            imageRun.addPicture(is, XWPFDocument.PICTURE_TYPE_PNG, "picture_" + UUID.randomUUID(), Units.pixelToEMU(bimage.getWidth()), Units.pixelToEMU(bimage.getHeight()));
            imageRun.addBreak();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Table of up to limit elements with their first-to-last delta and signed spread. Then, for
     * the same elements, a level-3 heading, a line chart read again from RRD, and a summary
     * sentence.
     */
    private void appendTopWithGraph(XWPFDocument document, Map<SupElementUUID, Double> top, Map<SupElementUUID, PowerReportModel> globalModels, int limit) {
        XWPFTable table = document.createTable();
        table.setTableAlignment(TableRowAlign.CENTER);
        table.setWidth("70%");
        XWPFTableRow tableRowOne = table.getRow(0);

        tableRowOne.getCell(0).setText("Equipement");
        tableRowOne.addNewTableCell().setText("Delta");
        tableRowOne.addNewTableCell().setText("Tendance");

        tableRowOne.getCell(0).setColor("111111");
        tableRowOne.getCell(1).setColor("111111");
        tableRowOne.getCell(2).setColor("111111");
        int i = 0;
        for (Entry<SupElementUUID, Double> element : top.entrySet()) {
            if (i >= limit) {
                break;
            }
            PowerReportModel prm = globalModels.get(element.getKey());
            XWPFTableRow tableRowTwo = table.createRow();
            tableRowTwo.getCell(0).setText(element.getKey().getName());
            // The delta uses the same floored first value as the sign test in execute. The "+"
            // prefix follows the sign of the spread, not of the delta.
            tableRowTwo.getCell(1).setText((prm.variance >= 0 ? "+" : "") + MathUtils.format(prm.last - Math.max(prm.first, 0.000001), 2) + "Wh");
            tableRowTwo.getCell(2).setText((prm.variance >= 0 ? "+" : "") + MathUtils.format(prm.variance, 2) + "Wh");
            i++;
        }
        // i is reused to count the chart sections; the break below stops after limit elements, so
        // limit 10 handles the elements at indexes 0 through 9.
        i = 0;
        try {
            Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
            for (Entry<SupElementUUID, Double> element : top.entrySet()) {
                PowerReportModel prm = globalModels.get(element.getKey());
                try {

                    appendSubsubtitle(document, element.getKey().getName());
                    // Fetches again with the model's own span and hour count, so the chart covers
                    // the same period as the statistics.
                    Map<Date, Double>[] datas = RRDFetcher.fetchFile(prm.metricFilename, prm.start.toEpochSecond(), prm.end.toEpochSecond(), ChronoUnit.HOURS.between(prm.start, prm.end));
                    Map<Date, Double> data = datas[0];

                    BufferedImage bimage = dataToXYGraph(data, "", prm.getDurationMillis());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ImageIO.write(bimage, "png", os);
                    InputStream is = new ByteArrayInputStream(os.toByteArray());
                    XWPFParagraph image = document.createParagraph();
                    image.setAlignment(ParagraphAlignment.CENTER);
                    XWPFRun imageRun = image.createRun();
                    imageRun.setTextPosition(20);
                    // The picture name uses the element's UUID, so each element's chart gets its
                    // own name within one table.
                    imageRun.addPicture(is, XWPFDocument.PICTURE_TYPE_PNG, "picture_" + element.getKey().getUuid(), Units.pixelToEMU(bimage.getWidth()), Units.pixelToEMU(bimage.getHeight()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Says "augmentée" only for a positive spread; zero and negative values read
                // "diminuée".
                appendParagraph(document, "La consommation en début de période était de " + MathUtils.format(prm.first, 2) + "Wh et a " + (prm.variance > 0 ? "augmentée" : "diminuée") + " pour finir à " + MathUtils.format(prm.last, 2) + "Wh. La variance globale est de " + MathUtils.format(prm.variance, 2) + "Wh.");

                if (i + 1 >= limit) {
                    break;
                }
                i++;
            }

            sql_centstorage.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the document skeleton: header, footer with a page-number field, heading styles,
     * title, introduction and a table of contents, ending with a page break. All later content is
     * appended after it.
     */
    private XWPFDocument createWord(String titre, String introduction) {
        XWPFDocument document = new XWPFDocument();

        // Ensures a header/footer policy exists before the default header and footer are created.
        XWPFHeaderFooterPolicy headerFooterPolicy = document.getHeaderFooterPolicy();
        if (headerFooterPolicy == null) {
            headerFooterPolicy = document.createHeaderFooterPolicy();
        }
        XWPFHeader header = document.createHeader(HeaderFooterType.DEFAULT);

        XWPFParagraph paragraph = header.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun run = paragraph.createRun();
        run.setText("EXAMPLE CORP - " + titre);

        // Create Footer for document
        XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);
        paragraph = footer.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        run = paragraph.createRun();
        run.setFontFamily("Helvetica Neue Thin");
        run.setFontSize(10);
        run.setText("Rapport automatique généré le " + dateFormatter.format(ZonedDateTime.now()) + " - Document confidentiel - Ne pas diffuser");
        run = paragraph.createRun();
        run.setText(" - Page ");
        // add page number field
        paragraph.getCTP().addNewFldSimple().setInstr("PAGE \\* MERGEFORMAT");

        // Registers the style IDs that appendHostgroup, appendSubtitle and appendSubsubtitle
        // assign. Their outline level is what lets the table of contents pick up those headings.
        addCustomHeadingStyle(document, "heading 1", 1);
        addCustomHeadingStyle(document, "heading 2", 2);
        addCustomHeadingStyle(document, "heading 3", 3);

        XWPFParagraph title = document.createParagraph();
        title.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun titleRun = title.createRun();
        titleRun.setText(titre);
        titleRun.setColor("12335b");
        titleRun.setBold(true);
        titleRun.setFontFamily("Helvetica Neue Bold");
        titleRun.setFontSize(24);

        appendParagraph(document, introduction);

        // add a table of contents field
        paragraph = document.createParagraph();
        CTP ctP = paragraph.getCTP();

        CTSimpleField toc = ctP.addNewFldSimple();
        // \h makes the entries hyperlinks. The dirty flag asks Word to rebuild the field on open,
        // because the field is written without content.
        toc.setInstr("TOC \\h");
        toc.setDirty(STOnOff1.ON);
        
        XWPFParagraph para1 = document.createParagraph();
        para1.setAlignment(ParagraphAlignment.BOTH);
        XWPFRun para1Run = para1.createRun();
        // Page break so the report body starts after the title page.
        para1Run.addBreak(BreakType.PAGE);

        return document;

    }

    /**
     * Returns the run so that callers can add breaks or more text to the same paragraph.
     */
    private XWPFRun appendParagraph(XWPFDocument document, String paragraph) {
        XWPFParagraph para1 = document.createParagraph();
        para1.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun para1Run = para1.createRun();
        para1Run.setText(paragraph);
        para1Run.setFontFamily("Helvetica Neue Light");
        // A text-wrapping break is a plain line break after the text.
        para1Run.addBreak(BreakType.TEXT_WRAPPING);
        return para1Run;
    }

    /**
     * Top-level section heading, styled "heading 1" so it appears in the table of contents.
     */
    private void appendHostgroup(XWPFDocument document, String title) {
        XWPFParagraph subTitle = document.createParagraph();
        subTitle.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun subTitleRun = subTitle.createRun();
        subTitleRun.setText(title);
        subTitleRun.setColor("12335b");
        subTitleRun.setFontFamily("Helvetica Neue");
        subTitleRun.setFontSize(16);
        subTitleRun.setTextPosition(20);
        subTitle.setStyle("heading 1");
    }

    /**
     * Second-level heading, "heading 2", used for the ranking subsections.
     */
    private void appendSubtitle(XWPFDocument document, String title) {
        XWPFParagraph subTitle = document.createParagraph();
        subTitle.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun subTitleRun = subTitle.createRun();
        subTitleRun.setText(title);
        subTitleRun.setColor("2F267F");
        subTitleRun.setFontFamily("Helvetica Neue");
        subTitleRun.setFontSize(14);
        subTitleRun.setTextPosition(20);
        subTitle.setStyle("heading 2");
    }

    /**
     * Third-level heading, "heading 3", used above each element's chart.
     */
    private void appendSubsubtitle(XWPFDocument document, String title) {
        XWPFParagraph subTitle = document.createParagraph();
        subTitle.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun subTitleRun = subTitle.createRun();
        subTitleRun.setText(title);
        subTitleRun.setColor("2F267F");
        subTitleRun.setFontFamily("Helvetica Neue");
        subTitleRun.setFontSize(12);
        subTitleRun.setTextPosition(20);
        subTitle.setStyle("heading 3");
    }

    /**
     * Adds a paragraph style whose ID and name are both strStyleId. The same heading number serves
     * as both its UI priority and its outline level.
     */
    private static void addCustomHeadingStyle(XWPFDocument docxDocument, String strStyleId, int headingLevel) {
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(strStyleId);
        CTString styleName = CTString.Factory.newInstance();
        styleName.setVal(strStyleId);
        ctStyle.setName(styleName);
        CTDecimalNumber indentNumber = CTDecimalNumber.Factory.newInstance();
        indentNumber.setVal(BigInteger.valueOf(headingLevel));
        ctStyle.setUiPriority(indentNumber);
        // An on/off element with no value counts as on, so the style is unhidden when used and is
        // listed among quick styles.
        CTOnOff onoffnull = CTOnOff.Factory.newInstance();
        ctStyle.setUnhideWhenUsed(onoffnull);
        ctStyle.setQFormat(onoffnull);
        CTPPrGeneral ppr = CTPPrGeneral.Factory.newInstance();
        ppr.setOutlineLvl(indentNumber);
        ctStyle.setPPr(ppr);
        XWPFStyle style = new XWPFStyle(ctStyle);
        // createStyles returns the document's styles part, creating it on first use, so repeated
        // calls add to one part.
        XWPFStyles styles = docxDocument.createStyles();
        style.setType(STStyleType.PARAGRAPH);
        styles.addStyle(style);
    }

}
