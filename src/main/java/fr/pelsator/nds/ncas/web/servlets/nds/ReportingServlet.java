/*
 * Serves the reporting page. A "data=reportGraph" request returns one entry of a stored
 * availability report as JSON. Otherwise an action parameter downloads, views, runs, deletes or
 * adds a reporting configuration held in the SharedMemory configuration map, which is keyed by
 * name. Adding and deleting change that shared map, persist it through
 * ApplicationContextListener.save, and then hand the whole map to ReportingController. When the
 * default view is kept, each reporting's directory is walked to list its report files, and every
 * path ends by setting the enum choices and forwarding to the chosen JSP.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import com.google.gson.Gson;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricStatisticsModel;
import fr.pelsator.nds.ncas.server.ReportingController;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateJob;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateModel;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateStatisticsModel;
import fr.pelsator.nds.ncas.server.cron.reporting.SaturationJob;
import fr.pelsator.nds.ncas.server.cron.reporting.SaturationStatisticsModel;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

@WebServlet(name = "ReportingServlet", urlPatterns = {"/reporting"})
public class ReportingServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	public static final String VUE = "WEB-INF/nds/reporting.jsp";
	public static final String VUESTATURATIONJOBRESULT = "WEB-INF/nds/reportingSaturationJobResult.jsp";
	public static final String VUEAVAILABILITYJOBJOBRESULT = "WEB-INF/nds/reportingAvailabilityJobResult.jsp";

	@Override
	@SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseOfSystemOutOrSystemErr"})
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
	{
		// GET is routed through the same code as POST, so any action can also be triggered from a
		// query string.
		this.doPost(req, resp);
	}

	@Override
	@SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseOfSystemOutOrSystemErr"})
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
	{
		// Must run before the first getParameter call, or form values would already have been
		// decoded with another charset.
		req.setCharacterEncoding("UTF-8");

		String targetView = VUE;
		String action = req.getParameter("action");

		// The presence of a "download" parameter, whatever its value, overrides the action field.
		if(req.getParameter("download") != null)
		{
			action = "download";
		}

		if(req.getParameter("data") != null)
		{
			switch(req.getParameter("data"))
			{
			case "reportGraph":
			{
				System.out.println("Ask for report");
				System.out.println("data = " + req.getParameter("data"));
				System.out.println("Report = " + req.getParameter("report"));
				System.out.println("ReportKey = " + req.getParameter("reportKey"));
				// Both the requested path and the reporting root are made absolute and normalized
				// before startsWith, so ".." segments are resolved first; for example
				// "<root>/../x" normalizes to a path outside the root and gets a 404.
				final Path reportBase = Paths.get(ApplicationContextListener.getReportingDir()).toAbsolutePath().normalize();

				if((req.getParameter("report") == null) || !Paths.get(req.getParameter("report")).toAbsolutePath().normalize().startsWith(reportBase))
				{
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				final AvailabilityRateStatisticsModel availabilityStatistics = AvailabilityRateJob.loadReport(req.getParameter("report"));

				// The reportKey parameter selects one entry of the report's availability map, and
				// only that entry's data is serialized.
				final String json = new Gson().toJson(availabilityStatistics.getAvailabilities().get(req.getParameter("reportKey")).getDatas());

				resp.setContentType("application/json");
				resp.setCharacterEncoding("UTF-8");
				resp.getWriter().write(json);

				// Returning here means no JSP forward happens after the JSON body has been
				// written.
				return;
			}
			}
		}

		// A null or empty action skips straight to the listing page.
		if((action != null) && !action.isEmpty())
		{
			final String id = req.getParameter("id");
			final String name = req.getParameter("name");

			switch(action)
			{
			case "download":
			{
				// The id parameter is a key of the reportings map, which "add" fills using the
				// name parameter.
				final ReportingConfiguration reporting = SharedMemory.getInstance().getConfiguration().getReportings().get(id);

				// isInReportDir confines the file to this reporting's own subdirectory, not just
				// to the reporting root.
				if((reporting == null) || !isInReportDir(id, req.getParameter("report")))
				{
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				// The reporting type selects the output. The two Word types re-serialize the
				// stored .docx through XWPFDocument, and the Saturation and Availability types
				// convert the loaded report to a spreadsheet. For any other type nothing is
				// written, but the method still returns without a page.
				switch(reporting.getType())
				{
				case PowerReportJob:
				case EnvironmentaleReportJob:
				{
					final Path path = Paths.get(req.getParameter("report"));
					try(final FileInputStream fis = new FileInputStream(path.toFile());
							final XWPFDocument document = new XWPFDocument(fis))
					{
						resp.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
						// The attachment name is the last element of the requested path.
						resp.setHeader("Content-Disposition", "attachment;filename=" + path.getFileName());
						document.write(resp.getOutputStream());
						resp.getOutputStream().flush();
					}
					break;
				}
				case SaturationJob:
				{
					final SaturationStatisticsModel saturationStatistics = SaturationJob.loadReport(req.getParameter("report"));
					final XSSFWorkbook wb = toExcel(saturationStatistics);

					resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					resp.setHeader("Content-Disposition", "attachment;filename=report.xlsx");
					wb.write(resp.getOutputStream());
					resp.getOutputStream().flush();
					// The workbook is closed only after it has been written and flushed to the
					// response.
					wb.close();

					break;
				}

				case AvailabilityRateJob:
				{
					final AvailabilityRateStatisticsModel availabilityStatistics = AvailabilityRateJob.loadReport(req.getParameter("report"));
					final XSSFWorkbook wb = toExcel(availabilityStatistics);

					resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					resp.setHeader("Content-Disposition", "attachment;filename=report.xlsx");
					wb.write(resp.getOutputStream());
					resp.getOutputStream().flush();
					wb.close();

					break;
				}

				}

				// The file is sent: no page follows
				return;
			}
			case "view":
			{
				final ReportingConfiguration reporting = SharedMemory.getInstance().getConfiguration().getReportings().get(id);

				if((reporting == null) || !isInReportDir(id, req.getParameter("report")))
				{
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				// Set before the type switch. For any type other than the two handled below,
				// targetView stays VUE, and the listing step then overwrites this attribute with
				// the whole reportings map.
				req.setAttribute("reportingConfiguration", reporting);

				switch(reporting.getType())
				{
				case SaturationJob:
				{
					req.setAttribute("result", SaturationJob.loadReport(req.getParameter("report")));
					targetView = VUESTATURATIONJOBRESULT;
					break;
				}

				case AvailabilityRateJob:
				{
					// Only the availability view receives the report path, the same value the
					// reportGraph branch expects in its report parameter.
					req.setAttribute("filename", req.getParameter("report"));
					req.setAttribute("result", AvailabilityRateJob.loadReport(req.getParameter("report")));
					targetView = VUEAVAILABILITYJOBJOBRESULT;
					break;
				}
				}

				break;
			}

			case "execute":
			{
				final ReportingConfiguration reporting = SharedMemory.getInstance().getConfiguration().getReportings().get(id);

				if(reporting == null)
				{
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				// Runs the configuration at once; the page then lists report files as usual.
				ReportingController.getInstance().runNow(reporting);

				break;
			}

			case "delete":
			{
				// Removing an absent id leaves the map unchanged, but save and update still run.
				SharedMemory.getInstance().getConfiguration().getReportings().remove(id);

				ApplicationContextListener.save();

				// The controller is updated after the map has been persisted, and it always
				// receives the whole map, not just the changed entry.
				ReportingController.getInstance().update(SharedMemory.getInstance().getConfiguration().getReportings());

				break;
			}

			case "add":
			{
				// The three enum parameters must match constant names exactly; valueOf throws on
				// an unknown or missing value.
				final ReportingConfiguration.REPORTINGJOBTYPE type = ReportingConfiguration.REPORTINGJOBTYPE.valueOf(req.getParameter("type"));
				final ReportingConfiguration.REPORTINGPERIOD period = ReportingConfiguration.REPORTINGPERIOD.valueOf(req.getParameter("period"));
				final ReportingConfiguration.REPORTINGTRIGGER trigger = ReportingConfiguration.REPORTINGTRIGGER.valueOf(req.getParameter("trigger"));
				final String description = req.getParameter("description");
				final String cronExpression = req.getParameter("cronExpression");

				// On a duplicate name the break leaves the existing configuration untouched and
				// falls through to the listing page with errorMessage set.
				if(SharedMemory.getInstance().getConfiguration().getReportings().containsKey(name))
				{
					req.setAttribute("errorMessage", "This reporting name already exist !");
					break;
				}

				final ReportingConfiguration reporting = new ReportingConfiguration();
				reporting.setType(type);
				reporting.setName(name);
				reporting.setDescription(description);
				reporting.setPeriod(period);
				reporting.setTrigger(trigger);
				reporting.setCronExpression(cronExpression);
				// Statistics older than one year before creation time are excluded by default.
				reporting.setMaxAgeStats(ZonedDateTime.now().minusYears(1));
				// Splits the textarea one hostgroup per line: "a\r\nb\n" loses its carriage
				// returns and splits into ["a","b"], because split drops trailing empty strings.
				reporting.setHostgroupList(req.getParameter("hostgroups").replaceAll("\r", "").split("\n"));
				reporting.setSmtpFrom(req.getParameter("smtpFrom"));
				reporting.setSmtpDestination(req.getParameter("smtpDestination"));
				reporting.setSmtpSubject(req.getParameter("smtpSujet"));
				reporting.setSmtpServer(req.getParameter("smtpServer"));
				reporting.setSmtpPort(req.getParameter("smtpPort"));
				reporting.setSmtpUsername(req.getParameter("smtpUsername"));
				reporting.setSmtpPassword(req.getParameter("smtpPassword"));

				// The map key and the configuration's name are the same value.
				SharedMemory.getInstance().getConfiguration().getReportings().put(name, reporting);

				ApplicationContextListener.save();

				ReportingController.getInstance().update(SharedMemory.getInstance().getConfiguration().getReportings());

				break;
			}
			}
		}

		// The file listing is built only when no result view was chosen.
		if(targetView.equals(VUE))
		{
			req.setAttribute("reportingConfiguration", SharedMemory.getInstance().getConfiguration().getReportings());

			final Map<String, Map<String, String>> filesLists = new TreeMap<>();

			for(final Entry<String, ReportingConfiguration> entry : SharedMemory.getInstance().getConfiguration().getReportings().entrySet())
			{
				// Reverse ordering makes each reporting's labels sort in descending order.
				filesLists.put(entry.getKey(), new TreeMap<>(
						Collections.reverseOrder()));

				// The directory is the reporting root plus the key with spaces turned into
				// underscores, so "Weekly Traffic" gives "<root>Weekly_Traffic/". isInReportDir
				// applies the same transform.
				final String reportDir = ApplicationContextListener.getReportingDir() + entry.getKey().replaceAll(" ", "_") + File.separatorChar;

				// If the directory does not exist yet, Files.walk throws, the error is printed,
				// and that reporting keeps an empty file map.
				try(Stream<Path> walk = Files.walk(Paths.get(reportDir)))
				{
					final List<String> result = walk.filter(Files::isRegularFile)
							.map(x -> x.toString()).collect(Collectors.toList());

					for(final String file : result)
					{
						// The label strips the directory prefix, every "xml" and "docx" substring
						// (not only the extension), then turns dots into spaces: "a.b.xml" becomes
						// "a.b." and then "a b ".
						final String humanReadableFileName = file.replace(reportDir, "").replaceAll("xml", "").replaceAll("docx", "").replaceAll("\\.", " ");

						// Each label maps to the full path, which the page can send back as the
						// report parameter. Files whose labels collide keep only the last one
						// walked.
						filesLists.get(entry.getKey()).put(humanReadableFileName, file);
					}

				} catch(final IOException exception)
				{
					exception.printStackTrace();
				}
			}

			req.setAttribute("reportingLists", filesLists);
		}

		// Set on every path that reaches the forward, so the add form always has its choices.
		req.setAttribute("REPORTINGJOBTYPE", ReportingConfiguration.REPORTINGJOBTYPE.values());
		req.setAttribute("REPORTINGPERIOD", ReportingConfiguration.REPORTINGPERIOD.values());
		req.setAttribute("REPORTINGTRIGGER", ReportingConfiguration.REPORTINGTRIGGER.values());

		req.getRequestDispatcher(targetView).forward(req, resp);
	}

	// Returns false when either argument is null. Path.startsWith compares whole name elements, so
	// "<root>Weekly_Traffic2/x" is not inside "<root>Weekly_Traffic".
	private static boolean isInReportDir(final String id, final String report)
	{
		if((id == null) || (report == null))
		{
			return false;
		}

		final Path base = Paths.get(ApplicationContextListener.getReportingDir() + id.replaceAll(" ", "_")).toAbsolutePath().normalize();

		return Paths.get(report).toAbsolutePath().normalize().startsWith(base);
	}

	// Builds one sheet for incoming and one for outgoing traffic, sharing a single cell style that
	// is created once per workbook. Any exception is printed and null is returned.
	private XSSFWorkbook toExcel(final SaturationStatisticsModel statistics)
	{
		try
		{
			final XSSFWorkbook wb = new XSSFWorkbook();
			final XSSFSheet TrafficIn = wb.createSheet("Traffic In");
			final XSSFSheet TrafficOut = wb.createSheet("Traffic Out");

			final CellStyle normalStyle = wb.createCellStyle();

			normalStyle.setWrapText(true);
			normalStyle.setVerticalAlignment(VerticalAlignment.CENTER);

			processTraffic(TrafficIn, statistics.getTrafficIn(), normalStyle);
			processTraffic(TrafficOut, statistics.getTrafficOut(), normalStyle);

			return wb;
		} catch(final Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	// Same pattern with a single "Availabilities" sheet.
	private XSSFWorkbook toExcel(final AvailabilityRateStatisticsModel statistics)
	{
		try
		{
			final XSSFWorkbook wb = new XSSFWorkbook();
			final XSSFSheet availabilities = wb.createSheet("Availabilities");

			final CellStyle normalStyle = wb.createCellStyle();

			normalStyle.setWrapText(true);
			normalStyle.setVerticalAlignment(VerticalAlignment.CENTER);

			processAvailabilities(availabilities, statistics.getAvailabilities(), normalStyle);
			return wb;
		} catch(final Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	// Row 0 holds the header, then each map entry gets one row in the map's iteration order. The
	// Rank cell is written as an empty string.
	private void processAvailabilities(final XSSFSheet sheet, final Map<String, AvailabilityRateModel> availabilities, final CellStyle normalStyle)
	{
		int line = 0;

		Row row = sheet.createRow(line);
		row.createCell(0).setCellValue("Rank");
		row.createCell(1).setCellValue("Name");
		row.createCell(2).setCellValue("Availability");
		row.createCell(3).setCellValue("Average value");

		for(int column = 0; column <= 3; column++)
		{
			// Every header cell was created just above, so getCell returns it here.
			row.getCell(column).setCellStyle(normalStyle);
		}

		line++;

		for(final Entry<String, AvailabilityRateModel> entry : availabilities.entrySet())
		{
			row = sheet.createRow(line);
			final AvailabilityRateModel statistics = entry.getValue();
			final String id = entry.getKey();

			row.createCell(0).setCellValue("");
			row.createCell(1).setCellValue(id);
			// doubleValue turns both statistics into numeric spreadsheet cells.
			row.createCell(2).setCellValue(statistics.getAvailability().doubleValue());
			row.createCell(3).setCellValue(statistics.getAverage().doubleValue());

			for(int column = 0; column <= 3; column++)
			{
				if(row.getCell(column) != null)
				{
					row.getCell(column).setCellStyle(normalStyle);
				}
			}

			line++;
		}
	}

	// Writes the same header-then-rows layout as processAvailabilities, with eleven columns (0 to
	// 10), one row per traffic entry.
	private void processTraffic(final XSSFSheet sheet, final Map<SupElementUUID, MetricStatisticsModel> traffic, final CellStyle normalStyle)
	{
		int line = 0;

		Row row = sheet.createRow(line);
		row.createCell(0).setCellValue("Rank");
		row.createCell(1).setCellValue("Hostgroup");
		row.createCell(2).setCellValue("Hostname");
		row.createCell(3).setCellValue("Service");
		row.createCell(4).setCellValue("Average");
		row.createCell(5).setCellValue("95P");
		row.createCell(6).setCellValue("Average Saturation");
		row.createCell(7).setCellValue("Min");
		row.createCell(8).setCellValue("Max");
		row.createCell(9).setCellValue("Warning");
		row.createCell(10).setCellValue("Critical");

		for(int column = 0; column <= 10; column++)
		{
			row.getCell(column).setCellStyle(normalStyle);
		}

		line++;

		for(final Entry<SupElementUUID, MetricStatisticsModel> entry : traffic.entrySet())
		{
			row = sheet.createRow(line);
			final MetricStatisticsModel statistics = entry.getValue();
			final SupElementUUID id = entry.getKey();

			row.createCell(0).setCellValue(statistics.getRank());

			try
			{
				// Looks the host up in the live SharedMemory model by instance UUID and host UUID,
				// joining its hostgroups one per line; the wrap-text style displays them on
				// separate lines. Any failure along this chain, such as an instance that is no
				// longer present, leaves the cell empty instead of aborting the sheet.
				row.createCell(1).setCellValue(SharedMemory.getInstance()
						.getModel()
						.getInstances()
						.get(id.getInstanceUuid())
						.getHost(id.getHostUuid())
						.getHostgroupsValues()
						.stream()
						.map(n -> n.toString())
						.collect(
								Collectors.joining("\n")));
			} catch(final Exception e)
			{
				e.printStackTrace();
				row.createCell(1).setCellValue("");
			}
			row.createCell(2).setCellValue(id.getName());
			row.createCell(3).setCellValue(id.getServiceName());
			row.createCell(4).setCellValue(statistics.getAverage().doubleValue());
			row.createCell(5).setCellValue(statistics.getPercentil95().doubleValue());
			row.createCell(6).setCellValue(statistics.getSaturationPercentage().doubleValue());
			// Min, max, warning and critical come from the metric itself rather than from the
			// computed statistics.
			row.createCell(7).setCellValue(statistics.getMetric().getMinimum());
			row.createCell(8).setCellValue(statistics.getMetric().getMaximum());
			row.createCell(9).setCellValue(statistics.getMetric().getWarning());
			row.createCell(10).setCellValue(statistics.getMetric().getCritical());

			for(int column = 0; column <= 10; column++)
			{
				if(row.getCell(column) != null)
				{
					row.getCell(column).setCellStyle(normalStyle);
				}
			}

			line++;
		}
	}
}
