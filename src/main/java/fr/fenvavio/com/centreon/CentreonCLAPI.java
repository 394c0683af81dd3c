package fr.fenvavio.com.centreon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives Centreon CLAPI, the command line tool that edits the Centreon configuration.
 * Each configuration change is one CLAPI command line "OBJECT;ACTION;values", the format CLAPI
 * imports (-i) and exports (-e). Outside a command buffer each change runs at once; between
 * startCommandBuffer and stopCommandBuffer the lines are only collected, to be imported together
 * or handed on.
 */
public class CentreonCLAPI {

	private static final Logger _log = LoggerFactory.getLogger(CentreonCLAPI.class);

	/**
	 * Characters Centreon refuses in object names
	 */
	private static final String ILLEGAL_NAME_CHARS = "[~!$%^&*\"|'<>?,()=;/\\\\`]";

	private final String binPath;
	private final String user;
	private final String password;
	private final boolean useSHA1;

	private boolean buffering = false;
	private final List<String> commandsBuffer = new ArrayList<String>();

	/**
	 * Configuration read back from a CLAPI export
	 */
	public static class CentreonConfiguration {
		public final HashMap<String, HostConfiguration> hostConfigurations = new HashMap<String, HostConfiguration>();
		public final HashMap<String, String> hostTemplates = new HashMap<String, String>();
		public final HashMap<String, String> hostGroups = new HashMap<String, String>();
		public final HashMap<String, String> contactGroups = new HashMap<String, String>();
	}

	public static class HostConfiguration {
		public boolean active = true;
		public String ipaddress = "";
		public final HashMap<String, ServiceConfiguration> services = new HashMap<String, ServiceConfiguration>();
		private List<String> templates = new ArrayList<String>();
		private boolean hostPassiveChecksEnabled = false;

		public List<String> getTemplates() {
			return templates;
		}

		public HashMap<String, ServiceConfiguration> getServices() {
			return services;
		}

		public boolean isHostPassiveChecksEnabled() {
			return hostPassiveChecksEnabled;
		}
	}

	public static class ServiceConfiguration {
		public boolean active = true;
	}

	/**
	 * Without CLAPI: the commands can only be buffered and read back with getCommandsBuffer
	 */
	public CentreonCLAPI() {
		this(null, null, null, false);
	}

	/**
	 * @param binPath the CLAPI executable
	 * @param user Centreon user
	 * @param password his password, or its SHA1 when useSHA1 is set
	 * @param useSHA1 the password is given as its SHA1
	 */
	public CentreonCLAPI(String binPath, String user, String password, boolean useSHA1) {
		this.binPath = binPath;
		this.user = user;
		this.password = password;
		this.useSHA1 = useSHA1;
	}

	/**
	 * Host or service name Centreon accepts: no illegal character, no space
	 */
	public static String prepareHostname(String name) {
		if (name == null)
			return "";
		return name.trim().replaceAll(ILLEGAL_NAME_CHARS, "").replaceAll("\\s+", "_");
	}

	/**
	 * Free text on one line, without the CLAPI separator
	 */
	public static String prepareDescription(String description) {
		if (description == null)
			return "";
		return description.replace(';', ',').replaceAll("[\\r\\n]+", " ").trim();
	}

	public static String prepareHostgroup(String hostgroup) {
		return prepareHostname(hostgroup);
	}

	/**
	 * From now on the commands are collected instead of being run
	 */
	public synchronized void startCommandBuffer() {
		buffering = true;
		commandsBuffer.clear();
	}

	/**
	 * Stops collecting; the collected commands stay readable with getCommandsBuffer
	 * @param execute import the collected commands now
	 */
	public synchronized void stopCommandBuffer(boolean execute) {
		buffering = false;
		if (execute && !commandsBuffer.isEmpty()) {
			try {
				_log.info("CLAPI import of {} commands", commandsBuffer.size());
				_log.info("{}", execCommands(commandsBuffer, System.getProperty("java.io.tmpdir")));
			} catch (CentreonCLAPIException e) {
				_log.error("CLAPI import failed : {}", e.getMessage());
			}
		}
	}

	public synchronized List<String> getCommandsBuffer() {
		return new ArrayList<String>(commandsBuffer);
	}

	/**
	 * @return one line "id;name;..." per poller
	 */
	public List<String> getPollerList() throws CentreonCLAPIException {
		List<String> pollers = new ArrayList<String>();
		for (String line : run("-a", "POLLERLIST").split("\n")) {
			// the first line holds the column names
			if (!line.trim().isEmpty() && !line.startsWith("id;"))
				pollers.add(line.trim());
		}
		return pollers;
	}

	/**
	 * Generates, tests and moves the configuration of a poller, then reloads its engine
	 * @param poller poller name or id
	 * @return CLAPI's output
	 */
	public String applyCFG(String poller) throws CentreonCLAPIException {
		return run("-a", "APPLYCFG", "-v", poller);
	}

	/**
	 * @return the whole configuration as CLAPI commands, one a line
	 */
	public String exportCFG() throws CentreonCLAPIException {
		return run("-e");
	}

	/**
	 * Imports a file of CLAPI commands
	 */
	public String execImport(String file) throws CentreonCLAPIException {
		return run("-i", file);
	}

	/**
	 * Imports the commands through a temporary file made in dir
	 */
	public String execCommands(List<String> commands, String dir) throws CentreonCLAPIException {
		File file = null;
		try {
			file = File.createTempFile("clapi", ".clapi", new File(dir));
			Files.write(file.toPath(), commands, StandardCharsets.UTF_8);
			return execImport(file.getAbsolutePath());
		} catch (IOException e) {
			throw new CentreonCLAPIException("Unable to write the CLAPI commands in " + dir, e);
		} finally {
			if (file != null)
				file.delete();
		}
	}

	/**
	 * Reads the current configuration back from an export. On failure the configuration is empty.
	 */
	public CentreonConfiguration getHostConfiguration() {
		CentreonConfiguration cc = new CentreonConfiguration();
		String export;
		try {
			export = exportCFG();
		} catch (CentreonCLAPIException e) {
			_log.error("CLAPI export failed : {}", e.getMessage());
			return cc;
		}
		for (String line : export.split("\n")) {
			String[] f = line.trim().split(";", -1);
			if (f.length < 4)
				continue;
			HostConfiguration hc = cc.hostConfigurations.get(f[2]);
			switch (f[0] + ";" + f[1]) {
			case "HOST;ADD":
				hc = new HostConfiguration();
				hc.ipaddress = f.length > 4 ? f[4] : "";
				if (f.length > 5)
					hc.templates = splitList(f[5]);
				cc.hostConfigurations.put(f[2], hc);
				break;
			case "HOST;SETPARAM":
				if (hc == null || f.length < 5)
					break;
				if (f[3].equals("activate"))
					hc.active = f[4].equals("1");
				else if (f[3].equals("address"))
					hc.ipaddress = f[4];
				else if (f[3].equals("passive_checks_enabled"))
					hc.hostPassiveChecksEnabled = f[4].equals("1");
				break;
			case "HOST;SETTEMPLATE":
				if (hc != null)
					hc.templates = splitList(f[3]);
				break;
			case "HTPL;ADD":
				cc.hostTemplates.put(f[2], f[3]);
				break;
			case "HG;ADD":
				cc.hostGroups.put(f[2], f[3]);
				break;
			case "CG;ADD":
				cc.contactGroups.put(f[2], f[3]);
				break;
			case "SERVICE;ADD":
				if (hc != null)
					hc.services.put(f[3], new ServiceConfiguration());
				break;
			case "SERVICE;SETPARAM":
				if (hc != null && f.length > 5 && f[4].equals("activate") && hc.services.containsKey(f[3]))
					hc.services.get(f[3]).active = f[5].equals("1");
				break;
			}
		}
		return cc;
	}

	public void addCommand(String name, String commandLine) throws CentreonCLAPIException {
		command("CMD;ADD;" + name + ";check;" + commandLine);
	}

	public void addHost(String name, String alias, String address, String template, String instance, String hostgroup, String comment, String snmpCommunity, String snmpVersion) throws CentreonCLAPIException {
		addHost(name, alias, address, template, instance, hostgroup, comment, snmpCommunity, snmpVersion, false);
	}

	/**
	 * @param template hostgroup, templates: several names joined by "|"
	 * @param isTemplate add a host template rather than a host
	 */
	public void addHost(String name, String alias, String address, String template, String instance, String hostgroup, String comment, String snmpCommunity, String snmpVersion, boolean isTemplate) throws CentreonCLAPIException {
		String object = isTemplate ? "HTPL" : "HOST";
		command(object + ";ADD;" + name + ";" + alias + ";" + address + ";" + template + ";" + instance + ";" + hostgroup);
		if (comment != null && !comment.isEmpty())
			command(object + ";SETPARAM;" + name + ";comment;" + comment);
		if (snmpCommunity != null && !snmpCommunity.isEmpty())
			command(object + ";SETPARAM;" + name + ";snmp_community;" + snmpCommunity);
		if (snmpVersion != null && !snmpVersion.isEmpty())
			command(object + ";SETPARAM;" + name + ";snmp_version;" + snmpVersion);
	}

	public void addHostTemplate(String name, String alias, String template, String instance, String hostgroup) throws CentreonCLAPIException {
		command("HTPL;ADD;" + name + ";" + alias + ";;" + template + ";" + instance + ";" + hostgroup);
	}

	public void addHostgroup(String name, String alias) throws CentreonCLAPIException {
		command("HG;ADD;" + name + ";" + alias);
	}

	public void addHostToHostgroup(String host, String hostgroup) throws CentreonCLAPIException {
		command("HOST;ADDHOSTGROUP;" + host + ";" + hostgroup);
	}

	public void setHostActivated(String host, boolean activated) throws CentreonCLAPIException {
		command("HOST;SETPARAM;" + host + ";activate;" + (activated ? "1" : "0"));
	}

	public void setHostTemplate(String host, String template) throws CentreonCLAPIException {
		command("HOST;SETTEMPLATE;" + host + ";" + template);
	}

	public void setHostGroup(String host, String hostgroup) throws CentreonCLAPIException {
		command("HOST;SETHOSTGROUP;" + host + ";" + hostgroup);
	}

	/**
	 * Creates on the host the services of its templates
	 */
	public void applytpl(String host) throws CentreonCLAPIException {
		command("HOST;APPLYTPL;" + host);
	}

	public void setHostContactGroup(String host, String contactGroup) throws CentreonCLAPIException {
		command("HOST;SETCONTACTGROUP;" + host + ";" + contactGroup);
	}

	public void setHostAddress(String host, String address) throws CentreonCLAPIException {
		command("HOST;SETPARAM;" + host + ";address;" + address);
	}

	public void addHostMacro(String host, String name, String value, boolean hidden, String description) throws CentreonCLAPIException {
		command("HOST;SETMACRO;" + host + ";" + name + ";" + value + ";" + (hidden ? "1" : "0") + ";" + description);
	}

	/**
	 * @param checkCommand empty to keep the template's
	 * @param arguments command arguments, as "!arg1!arg2"
	 */
	public void addService(String host, String name, String checkCommand, String description, String template, String arguments) throws CentreonCLAPIException {
		command("SERVICE;ADD;" + host + ";" + name + ";" + template);
		if (checkCommand != null && !checkCommand.isEmpty())
			command("SERVICE;SETPARAM;" + host + ";" + name + ";check_command;" + checkCommand);
		if (arguments != null && !arguments.isEmpty())
			command("SERVICE;SETPARAM;" + host + ";" + name + ";check_command_arguments;" + arguments);
		if (description != null && !description.isEmpty())
			command("SERVICE;SETPARAM;" + host + ";" + name + ";comment;" + prepareDescription(description));
	}

	public void addServicetMacro(String host, String service, String name, String value, boolean hidden, String description) throws CentreonCLAPIException {
		command("SERVICE;SETMACRO;" + host + ";" + service + ";" + name + ";" + value + ";" + (hidden ? "1" : "0") + ";" + description);
	}

	public void setServiceContactGroup(String host, String service, String contactGroup) throws CentreonCLAPIException {
		command("SERVICE;SETCONTACTGROUP;" + host + ";" + service + ";" + contactGroup);
	}

	public void setServiceActivated(String host, String service, boolean activated) throws CentreonCLAPIException {
		command("SERVICE;SETPARAM;" + host + ";" + service + ";activate;" + (activated ? "1" : "0"));
	}

	public void addServiceTemplate(String name, String alias, String checkCommand, String description, String template, String arguments) throws CentreonCLAPIException {
		command("STPL;ADD;" + name + ";" + alias + ";" + template);
		if (checkCommand != null && !checkCommand.isEmpty())
			command("STPL;SETPARAM;" + name + ";check_command;" + checkCommand);
		if (arguments != null && !arguments.isEmpty())
			command("STPL;SETPARAM;" + name + ";check_command_arguments;" + arguments);
		if (description != null && !description.isEmpty())
			command("STPL;SETPARAM;" + name + ";comment;" + prepareDescription(description));
	}

	public void addServiceTemplateToHostTemplate(String serviceTemplate, String hostTemplate) throws CentreonCLAPIException {
		command("STPL;ADDHOSTTEMPLATE;" + serviceTemplate + ";" + hostTemplate);
	}

	/**
	 * Buffers the command line, or runs it as -o OBJECT -a ACTION -v values
	 */
	private synchronized void command(String line) throws CentreonCLAPIException {
		if (buffering) {
			commandsBuffer.add(line);
			return;
		}
		String[] f = line.split(";", 3);
		_log.info("CLAPI {}", line);
		run("-o", f[0], "-a", f[1], "-v", f.length > 2 ? f[2] : "");
	}

	private static List<String> splitList(String value) {
		List<String> list = new ArrayList<String>();
		for (String s : value.split("\\|")) {
			if (!s.isEmpty())
				list.add(s);
		}
		return list;
	}

	/**
	 * Runs CLAPI with the credentials then the arguments
	 * @return its output
	 * @throws CentreonCLAPIException when it can't run or ends in error
	 */
	private String run(String... arguments) throws CentreonCLAPIException {
		if (binPath == null || binPath.isEmpty())
			throw new CentreonCLAPIException("CLAPI is not configured");
		List<String> cmd = new ArrayList<String>(Arrays.asList(binPath, "-u", user, "-p", password));
		if (useSHA1)
			cmd.add("-s");
		cmd.addAll(Arrays.asList(arguments));
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream is = process.getInputStream()) {
				is.transferTo(out);
			}
			String output = out.toString(StandardCharsets.UTF_8.name());
			if (process.waitFor() != 0)
				throw new CentreonCLAPIException(output.trim());
			return output;
		} catch (IOException e) {
			throw new CentreonCLAPIException("Unable to run CLAPI " + binPath, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CentreonCLAPIException("CLAPI interrupted", e);
		}
	}
}
