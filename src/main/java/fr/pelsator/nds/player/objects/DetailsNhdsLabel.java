package fr.pelsator.nds.player.objects;

import fr.fenvavio.ui.ProgressBarLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Detail zone of a view: DetailsController fills it with the title, information, service level
 * times (reaction and execution, each with its progress in percent, -1 for none) and total time
 * of a rectangle that has details.
 */
public class DetailsNhdsLabel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel title = new JLabel();
	private final JLabel info = new JLabel();
	private final ProgressBarLabel reaction = new ProgressBarLabel();
	private final ProgressBarLabel execution = new ProgressBarLabel();
	private final JLabel totalTime = new JLabel();
	private boolean acknowledged = false;

	public DetailsNhdsLabel() {
		super(new GridLayout(0, 1));
		setOpaque(false);
		info.setForeground(Color.white);
		totalTime.setForeground(Color.white);
		for (ProgressBarLabel bar : new ProgressBarLabel[] { reaction, execution }) {
			bar.setForeground(Color.white);
			bar.setBackColor(Color.darkGray);
			bar.setGradientColor1(Color.gray);
			bar.setGradientColor2(Color.darkGray);
			bar.setOpaque(true);
		}
		add(title);
		add(info);
		add(reaction);
		add(execution);
		add(totalTime);
	}

	/**
	 * The zone's font goes to all its lines, so the view's scaling applies to them.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		for (Component c : getComponents()) {
			c.setFont(font);
		}
	}

	public void setTitle(String text, Color color) {
		title.setText(text);
		title.setForeground(color);
	}

	public void setInfo(String text) {
		info.setText(text);
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public void setSLA_Reaction(String date, String text, int progress) {
		setBar(reaction, date + " " + text, progress);
	}

	/**
	 * The comment is the one of the acknowledgement, shown only when the problem is acknowledged.
	 */
	public void setSLA_Execution(String date, String text, int progress, String comment) {
		setBar(execution, date + " " + text + (acknowledged && comment != null && !comment.isEmpty() ? " - " + comment : ""), progress);
	}

	public void setSLA_TotalTime(String time) {
		totalTime.setText(time);
	}

	private static void setBar(ProgressBarLabel bar, String text, int progress) {
		bar.setVisible(progress >= 0);
		bar.setValue(progress);
		bar.setText(text);
	}
}
