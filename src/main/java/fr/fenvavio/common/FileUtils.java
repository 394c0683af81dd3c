package fr.fenvavio.common;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * File and folder helpers.
 */
public class FileUtils {

	/**
	 * Creates the folder and its parents; true if it exists afterwards.
	 */
	public static boolean createFolderIfNotExist(final String path) {
		final File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}

	public static boolean fileExist(final String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * Deletes a file; false if it was not there or could not be deleted.
	 */
	public static boolean fileDelete(final String path) {
		return new File(path).delete();
	}

	public static byte[] readFile(final String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void writeFile(final String path, final byte[] content) throws IOException {
		Files.write(new File(path).toPath(), content);
	}

	/**
	 * Writes the text in UTF-8, replacing the file.
	 */
	public static void writeFileStringContent(final String path, final String text) throws IOException {
		writeFile(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void copy(final Path source, final Path target, final CopyOption... options) throws IOException {
		Files.copy(source, target, options);
	}

	/**
	 * Copies the content of source into target, sub-folders included.
	 */
	public static void copyFolder(final Path source, final Path target, final CopyOption... options) throws IOException {
		try (Stream<Path> paths = Files.walk(source)) {
			for (final Path p : (Iterable<Path>) paths::iterator) {
				final Path dest = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, options);
				}
			}
		}
	}

	/**
	 * Files of a folder, sorted by name; its sub-folders' files too if recursive, and the
	 * folders themselves if withDirectories.
	 */
	public static List<File> getFileListing(final File folder, final boolean recursive, final boolean withDirectories)
			throws FileNotFoundException {
		final File[] files = folder.listFiles();
		if (files == null) {
			throw new FileNotFoundException(folder.getPath());
		}
		Arrays.sort(files);
		final List<File> result = new ArrayList<>();
		for (final File f : files) {
			if (f.isDirectory()) {
				if (withDirectories) {
					result.add(f);
				}
				if (recursive) {
					result.addAll(getFileListing(f, true, withDirectories));
				}
			} else {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * True if the program can write in its working folder and in the user's home.
	 */
	public static boolean checkFileSystemPermissions() {
		return new File(System.getProperty("user.dir")).canWrite() && new File(System.getProperty("user.home")).canWrite();
	}

	/**
	 * Writes the image as PNG.
	 */
	public static void saveImage(final Image image, final String path) throws IOException {
		BufferedImage bi;
		if (image instanceof BufferedImage) {
			bi = (BufferedImage) image;
		} else {
			bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			bi.getGraphics().drawImage(image, 0, 0, null);
		}
		ImageIO.write(bi, "png", new File(path));
	}
}
