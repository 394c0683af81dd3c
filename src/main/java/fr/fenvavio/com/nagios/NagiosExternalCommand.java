package fr.fenvavio.com.nagios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends external commands to the monitoring engine (Nagios, Centreon Engine) by writing them to its
 * command file, one line "[time] COMMAND;arguments" per command. Each method returns false when
 * the command could not be written.
 */
public class NagiosExternalCommand {

	private static final Logger _log = LoggerFactory.getLogger(NagiosExternalCommand.class);

	private final String commandFile;

	/**
	 * @param commandFile the engine command file (a named pipe while the engine runs)
	 */
	public NagiosExternalCommand(String commandFile) {
		this.commandFile = commandFile;
	}

	/**
	 * Sticky acknowledgement (kept until the service is OK), notified and persistent
	 */
	public boolean acknowledge_svc_problem(String host, String service, String author, String comment) {
		return send("ACKNOWLEDGE_SVC_PROBLEM;" + host + ";" + service + ";2;1;1;" + author + ";" + comment);
	}

	public boolean acknowledge_host_problem(String host, String author, String comment) {
		return send("ACKNOWLEDGE_HOST_PROBLEM;" + host + ";2;1;1;" + author + ";" + comment);
	}

	/**
	 * @param start start time, epoch seconds
	 * @param end end time, epoch seconds
	 * @param duration duration in seconds of a flexible downtime
	 * @param fixed fixed downtime, from start to end
	 */
	public boolean schedule_svc_downtime(String host, String service, long start, long end, long duration, boolean fixed, String author, String comment) {
		return send("SCHEDULE_SVC_DOWNTIME;" + host + ";" + service + ";" + start + ";" + end + ";" + (fixed ? 1 : 0) + ";0;" + duration + ";" + author + ";" + comment);
	}

	public boolean schedule_host_downtime(String host, long start, long end, long duration, boolean fixed, String author, String comment) {
		return send("SCHEDULE_HOST_DOWNTIME;" + host + ";" + start + ";" + end + ";" + (fixed ? 1 : 0) + ";0;" + duration + ";" + author + ";" + comment);
	}

	/**
	 * Downtime of the host and, triggered by it, of its child hosts
	 */
	public boolean schedule_and_propagate_host_downtime(String host, long start, long end, long duration, boolean fixed, String author, String comment) {
		return send("SCHEDULE_AND_PROPAGATE_HOST_DOWNTIME;" + host + ";" + start + ";" + end + ";" + (fixed ? 1 : 0) + ";0;" + duration + ";" + author + ";" + comment);
	}

	public boolean delete_svc_downtime(String downtimeId) {
		return send("DEL_SVC_DOWNTIME;" + downtimeId);
	}

	public boolean delete_host_downtime(String downtimeId) {
		return send("DEL_HOST_DOWNTIME;" + downtimeId);
	}

	/**
	 * The file must exist: the engine creates its command pipe when it starts.
	 */
	private boolean send(String command) {
		File file = new File(commandFile);
		if (!file.exists()) {
			_log.error("External command file {} doesn't exist, command not sent : {}", commandFile, command);
			return false;
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			writer.write("[" + (System.currentTimeMillis() / 1000) + "] " + command + "\n");
			writer.flush();
			_log.info("External command : {}", command);
			return true;
		} catch (IOException e) {
			_log.error("External command " + command, e);
			return false;
		}
	}
}
