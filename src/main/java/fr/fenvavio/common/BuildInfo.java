package fr.fenvavio.common;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

/**
 * Version of the running build: the version Maven writes into the jar
 * (META-INF/maven/fr.pelsator.nds/nds/pom.properties, "dev" when run from the class folders) and
 * a build stamp, the date of the jar or class folder (yyyyMMddHHmm).
 */
public class BuildInfo {

	private static final BuildInfo instance = new BuildInfo();

	private final String version;
	private final String build;

	private BuildInfo() {
		final Properties p = new Properties();
		try (InputStream in = BuildInfo.class.getResourceAsStream("/META-INF/maven/fr.pelsator.nds/nds/pom.properties")) {
			if (in != null) {
				p.load(in);
			}
		} catch (final Exception e) {
			// no version file: "dev"
		}
		version = p.getProperty("version", "dev");
		long date = 0;
		try {
			date = new File(BuildInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified();
		} catch (final Exception e) {
			// unknown location: date 0
		}
		build = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(date));
	}

	public static BuildInfo getInstance() {
		return instance;
	}

	public String getVersion() {
		return version;
	}

	public String getBuild() {
		return build;
	}

	/**
	 * "version (build)".
	 */
	public String getVersionFormatted() {
		return version + " (" + build + ")";
	}

	/**
	 * An id of this build, the same for every run of the same version and build.
	 */
	public String getUuid() {
		return UUID.nameUUIDFromBytes((version + "-" + build).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
