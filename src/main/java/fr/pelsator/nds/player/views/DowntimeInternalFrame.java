package fr.pelsator.nds.player.views;

import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Puts a monitored element in maintenance from a start to an end date ("yyyy-MM-dd HH:mm",
 * now and one hour later by default), with the author and a comment.
 */
public class DowntimeInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	public DowntimeInternalFrame(final NHDSController controller, final String username, final String uid) {
		super("Mise en maintenance", true, true, false, false);
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final long now = System.currentTimeMillis();
		final JTextField user = new JTextField(username, 20);
		final JTextField start = new JTextField(format.format(new Date(now)));
		final JTextField end = new JTextField(format.format(new Date(now + 3600000L)));
		final JTextArea comment = new JTextArea(4, 30);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel("Utilisateur"));
		fields.add(user);
		fields.add(new JLabel("Début"));
		fields.add(start);
		fields.add(new JLabel("Fin"));
		fields.add(end);
		fields.add(new JLabel("Commentaire"));

		JButton ok = new JButton("Valider");
		ok.addActionListener(e -> {
			try {
				controller.sendDowntime(uid, format.parse(start.getText()).getTime() / 1000L, format.parse(end.getText()).getTime() / 1000L,
						user.getText(), comment.getText());
				dispose();
			} catch (ParseException ex) {
				controller.showNotification("Mise en maintenance", "Date invalide : " + ex.getMessage(), "ERROR");
			} catch (IOException ex) {
				controller.showNotification("Mise en maintenance", "La requête n'a pas pu aboutir.", "ERROR");
				dispose();
			}
		});
		JButton cancel = new JButton("Annuler");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(fields, BorderLayout.NORTH);
		content.add(new JScrollPane(comment), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}
}
