package fr.pelsator.nds.player.views;

import fr.fenvavio.common.NHDSConfiguration;
import fr.pelsator.nds.player.NDS;
import fr.pelsator.nds.player.common.Tools;
import fr.pelsator.nds.player.common.global;
import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits nhds.xml: server address and port, account, picture folder and splash. Saving restarts
 * the player with the new settings.
 */
public class SettingsInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	public SettingsInternalFrame(final NHDSController controller) {
		super("Settings", true, true, false, false);
		final NHDSConfiguration conf = NDS._conf;
		final JTextField ip = new JTextField(conf._server_ip, 20);
		final JTextField port = new JTextField(conf._server_port);
		final JTextField user = new JTextField(conf._username);
		final JPasswordField password = new JPasswordField(conf._password);
		final JTextField output = new JTextField(conf._imageOutputPath);
		final JCheckBox splash = new JCheckBox("", conf._splashEnabled);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel("NDS Server address"));
		fields.add(ip);
		fields.add(new JLabel("Port"));
		fields.add(port);
		fields.add(new JLabel("Username"));
		fields.add(user);
		fields.add(new JLabel("Password"));
		fields.add(password);
		fields.add(new JLabel("Image output path"));
		fields.add(output);
		fields.add(new JLabel("Splash"));
		fields.add(splash);

		JButton save = new JButton("Save");
		save.addActionListener(e -> {
			if (!Tools.isAnInteger(port.getText())) {
				controller.showNotification("Settings", "Port : " + port.getText(), "ERROR");
				return;
			}
			conf._server_ip = ip.getText().trim();
			conf._server_port = port.getText().trim();
			conf._username = user.getText();
			conf._password = new String(password.getPassword());
			conf._imageOutputPath = output.getText();
			conf._splashEnabled = splash.isSelected();
			try {
				conf.save(new FileOutputStream(global.confPath + "nhds.xml"));
				dispose();
				NDS.reload();
			} catch (IOException ex) {
				controller.showNotification("Settings", ex.getMessage(), "ERROR");
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(save);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}
}
