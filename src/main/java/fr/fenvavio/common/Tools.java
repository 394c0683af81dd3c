package fr.fenvavio.common;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small text, colour and compression helpers.
 */
public class Tools {

	/**
	 * Re-reads a text whose UTF-8 bytes were decoded as ISO-8859-1 (as Centreon tables often
	 * give them), e.g. "Ã©" becomes "é".
	 */
	public static String toUTF8(final String text) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		return new String(text.getBytes("ISO-8859-1"), "UTF-8");
	}

	/**
	 * The stack trace of e, as printed by printStackTrace.
	 */
	public static String exceptionToString(final Exception e) {
		final StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A duration in milliseconds written with its non-zero units only, e.g. 90061000 gives
	 * "1d 1h 1min 1s" and 120000 gives "2min". Below one second gives "0s".
	 */
	public static String formatDurationSimplified(final long duration) {
		long s = duration / 1000;
		final long[] values = { s / 86400, (s % 86400) / 3600, (s % 3600) / 60, s % 60 };
		final String[] units = { "d", "h", "min", "s" };
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(values[i]).append(units[i]);
			}
		}
		return sb.length() > 0 ? sb.toString() : "0s";
	}

	/**
	 * The text in a zip archive holding one entry named "content".
	 */
	public static byte[] zip(final String text) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(baos)) {
			out.putNextEntry(new ZipEntry("content"));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return baos.toByteArray();
	}

	/**
	 * A colour written "#rrggbb" (or any form Color.decode reads).
	 */
	public static Color getColor(final String color) {
		return Color.decode(color);
	}
}
