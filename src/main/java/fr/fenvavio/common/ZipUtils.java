package fr.fenvavio.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder (its entries are named from the folder's own name, e.g. "nsas/images/a.png" for
 * the folder /opt/nds/nsas), adds single files to an open archive, and unzips an archive into a
 * folder.
 */
public class ZipUtils {

	private final String zipFile;
	private final String sourceFolder;

	public ZipUtils(final String zipFile, final String sourceFolder) {
		this.zipFile = zipFile;
		this.sourceFolder = sourceFolder;
	}

	public void zipIt() throws IOException {
		zipIt(Collections.<String>emptyList(), Collections.<String>emptyList());
	}

	/**
	 * Leaves out the files whose name is in ignoreFiles and the entries whose name starts with
	 * one of ignoreDirs (e.g. "nagios/plugins/centreon-plugins/").
	 */
	public void zipIt(final List<String> ignoreFiles, final List<String> ignoreDirs) throws IOException {
		final Path source = new File(sourceFolder).toPath();
		final Path base = source.toAbsolutePath().getParent();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> paths = Files.walk(source)) {
			for (final Path p : (Iterable<Path>) paths::iterator) {
				final boolean dir = Files.isDirectory(p);
				final String name = base.relativize(p.toAbsolutePath()).toString().replace(File.separatorChar, '/') + (dir ? "/" : "");
				if (ignoreFiles.contains(p.getFileName().toString()) || ignoreDirs.stream().anyMatch(name::startsWith)) {
					continue;
				}
				zos.putNextEntry(new ZipEntry(name));
				if (!dir) {
					Files.copy(p, zos);
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Adds the file under its path without the leading "/", e.g. "tmp/nds.sql" for /tmp/nds.sql.
	 */
	public static void writeToZipFile(final String path, final ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(path.replace(File.separatorChar, '/').replaceFirst("^/+", "")));
		Files.copy(new File(path).toPath(), zos);
		zos.closeEntry();
	}

	/**
	 * Unzips the archive into destDir, replacing existing files.
	 * @return the entries that could not be written, one per line (empty if none)
	 */
	public static String unzipIt(final String zip, final File destDir) throws IOException {
		final StringBuilder errors = new StringBuilder();
		final Path destPath = destDir.toPath().toAbsolutePath().normalize();
		try (ZipFile zf = new ZipFile(zip)) {
			final Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File f = new File(destDir, entry.getName());
				try {
					if (!f.toPath().toAbsolutePath().normalize().startsWith(destPath)) {
						throw new IOException("entry is outside " + destDir);
					}
					if (entry.isDirectory()) {
						Files.createDirectories(f.toPath());
					} else {
						Files.createDirectories(f.getParentFile().toPath());
						try (InputStream in = zf.getInputStream(entry)) {
							Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				} catch (final IOException e) {
					errors.append(entry.getName()).append(" : ").append(e.getMessage()).append('\n');
				}
			}
		}
		return errors.toString();
	}

	/**
	 * Deflates data in the zlib format that InflaterInputStream and Inflater read back.
	 */
	public static byte[] deflate(final byte[] data) {
		final Deflater deflater = new Deflater();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
		final byte[] buffer = new byte[1024];
		try {
			deflater.setInput(data);
			deflater.finish();
			while (!deflater.finished()) {
				bytes.write(buffer, 0, deflater.deflate(buffer));
			}
		} finally {
			deflater.end();
		}
		return bytes.toByteArray();
	}
}
