package fr.pelsator.nds.player.views;

import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Acknowledges the problem of a monitored element, with the author and a comment.
 */
public class AcknowledgementInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	public AcknowledgementInternalFrame(final NHDSController controller, final String username, final String uid) {
		super("Acquittement", true, true, false, false);
		final JTextField user = new JTextField(username, 20);
		final JTextArea comment = new JTextArea(4, 30);

		JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(new JLabel("Utilisateur"));
		fields.add(user);
		fields.add(new JLabel("Commentaire"));

		JButton ok = new JButton("Acquitter");
		ok.addActionListener(e -> {
			try {
				controller.sendAcknowledge(uid, user.getText(), comment.getText());
			} catch (IOException ex) {
				controller.showNotification("Acquittement", "La requête n'a pas pu aboutir.", "ERROR");
			}
			dispose();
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
