package fr.pelsator.nds.player.views;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command of the player's machine and shows what it writes.
 */
public class ExecInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger _log = LoggerFactory.getLogger(ExecInternalFrame.class);

	private final JTextArea output = new JTextArea();

	public ExecInternalFrame(final String command) {
		super(command, true, true, false, false);
		output.setEditable(false);
		JScrollPane scroll = new JScrollPane(output);
		scroll.setPreferredSize(new Dimension(600, 300));
		setContentPane(scroll);
		pack();

		Thread exec = new Thread(() -> {
			try {
				Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
				try (InputStream in = p.getInputStream()) {
					byte[] buffer = new byte[1024];
					int n;
					while ((n = in.read(buffer)) > 0) {
						final String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
						SwingUtilities.invokeLater(() -> output.append(text));
					}
				}
				final int code = p.waitFor();
				SwingUtilities.invokeLater(() -> output.append("\n[" + code + "]"));
			} catch (IOException e) {
				_log.error("Exec {}", command, e);
				SwingUtilities.invokeLater(() -> output.append(e.getMessage()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "Exec " + command);
		exec.setDaemon(true);
		exec.start();
	}
}
