package fr.fenvavio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

	/**
	 * The maintenance export and import: a dump and the zipped data folder go into one archive,
	 * which is then unzipped and the folder's zip unzipped again.
	 */
	@Test
	void anExportUnzipsBackToTheSameFilesWithoutTheIgnoredOnes(@TempDir Path tmp) throws Exception {
		Path nsas = tmp.resolve("nsas");
		Files.createDirectories(nsas.resolve("images/sub"));
		Files.writeString(nsas.resolve("images/sub/a.png"), "image");
		Files.writeString(nsas.resolve("images/Thumbs.db"), "cache");
		Files.createDirectories(nsas.resolve("backups"));
		Files.writeString(nsas.resolve("backups/old.sql"), "old");
		Files.writeString(tmp.resolve("nds.sql"), "dump");

		String folderZip = tmp.resolve("nsas.zip").toString();
		new ZipUtils(folderZip, nsas.toString()).zipIt(Arrays.asList("Thumbs.db"), Arrays.asList("nsas/backups/"));
		String export = tmp.resolve("export.zip").toString();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(export))) {
			ZipUtils.writeToZipFile(tmp.resolve("nds.sql").toString(), zos);
			ZipUtils.writeToZipFile(folderZip, zos);
		}

		File app = tmp.resolve("app").toFile();
		assertEquals("", ZipUtils.unzipIt(export, app));
		// entries are named by their path without the leading "/"
		Path restored = app.toPath().resolve(tmp.toString().substring(1));
		assertEquals("dump", Files.readString(restored.resolve("nds.sql")));
		File out = tmp.resolve("out").toFile();
		assertEquals("", ZipUtils.unzipIt(restored.resolve("nsas.zip").toString(), out));
		assertEquals("image", Files.readString(out.toPath().resolve("nsas/images/sub/a.png")));
		assertFalse(new File(out, "nsas/images/Thumbs.db").exists());
		assertFalse(new File(out, "nsas/backups").exists());
	}
}
