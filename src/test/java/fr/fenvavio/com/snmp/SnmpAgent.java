package fr.fenvavio.com.snmp;

import fr.fenvavio.com.snmp.workers.SnmpClient;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: the loopback snmpd of stubs/snmpd/snmpd.conf, started on a free port of 127.0.0.1
 * and 127.0.0.2 (Debian snmpd, installed by .ci/run).
 */
public class SnmpAgent {
	private static Process process;
	private static int port;

	public static synchronized int start() throws Exception {
		if (process != null)
			return port;
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = ds.getLocalPort();
		}
		Path dir = Files.createTempDirectory("snmpd");
		Path conf = dir.resolve("snmpd.conf");
		Files.writeString(conf, Files.readString(Paths.get("stubs/snmpd/snmpd.conf")).replace(":16161", ":" + port));
		ProcessBuilder pb = new ProcessBuilder(new File("/usr/sbin/snmpd").exists() ? "/usr/sbin/snmpd" : "snmpd",
				"-f", "-Lo", "-C", "-M", "/dev/null", "-c", conf.toString());
		pb.environment().put("SNMP_PERSISTENT_DIR", dir.toString());
		pb.redirectErrorStream(true).redirectOutput(dir.resolve("snmpd.log").toFile());
		process = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 50; i++) {
			SnmpClient sc = new SnmpClient("udp:127.0.0.1/" + port, "public", 2, null);
			try {
				sc.get(".1.3.6.1.2.1.1.5.0");
				return port;
			} catch (IOException e) {
				Thread.sleep(200);
			} finally {
				sc.close();
			}
		}
		throw new IllegalStateException("snmpd does not answer, see " + dir.resolve("snmpd.log"));
	}
}
