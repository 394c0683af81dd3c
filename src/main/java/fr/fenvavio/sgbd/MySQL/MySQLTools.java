package fr.fenvavio.sgbd.MySQL;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Dump and restore of a MySQL/MariaDB database with the mariadb-dump and mariadb command line
 * tools (which must be on the PATH). The host may carry a port ("db1:3306"); the password goes
 * to the tools through their MYSQL_PWD environment variable.
 */
public class MySQLTools {

	/**
	 * Dumps the database given as "//host[:port]/database".
	 */
	public static void dump(final String url, final String user, final String password, final String dir,
			final String file, final List<String> ignoredTables) throws Exception {
		final String address = url.replaceFirst("^//", "");
		final int slash = address.lastIndexOf('/');
		dump(address.substring(0, slash), address.substring(slash + 1), user, password, dir, file, ignoredTables);
	}

	/**
	 * Dumps the database into dir/file; the tables in ignoredTables are dumped without their
	 * rows.
	 */
	public static void dump(final String host, final String database, final String user, final String password,
			final String dir, final String file, final List<String> ignoredTables) throws Exception {
		final List<String> command = command("mariadb-dump", host, user);
		command.add("--single-transaction");
		command.add("--routines");
		command.add("--result-file=" + new File(dir, file).getPath());
		for (final String table : ignoredTables) {
			command.add("--ignore-table-data=" + database + "." + table);
		}
		command.add(database);
		run(new ProcessBuilder(command), password);
	}

	/**
	 * Runs the SQL of dir/file on the database.
	 */
	public static void restore(final String host, final String database, final String user, final String password,
			final String dir, final String file) throws Exception {
		final List<String> command = command("mariadb", host, user);
		command.add(database);
		run(new ProcessBuilder(command).redirectInput(new File(dir, file)), password);
	}

	private static List<String> command(final String tool, final String host, final String user) {
		final List<String> command = new ArrayList<>();
		command.add(tool);
		final String[] hostPort = host.split(":");
		command.add("--host=" + hostPort[0]);
		if (hostPort.length > 1) {
			command.add("--port=" + hostPort[1]);
		}
		command.add("--user=" + user);
		return command;
	}

	private static void run(final ProcessBuilder pb, final String password) throws IOException, InterruptedException {
		pb.environment().put("MYSQL_PWD", password == null ? "" : password);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		final Process p = pb.start();
		final String errors = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(pb.command().get(0) + " failed : " + errors.trim());
		}
	}
}
