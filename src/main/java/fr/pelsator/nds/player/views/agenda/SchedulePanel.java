package fr.pelsator.nds.player.views.agenda;

import fr.fenvavio.com.nds.configModels.zimbra.ZimbraNCModel;
import fr.fenvavio.ui.agenda.model.AgendaModel;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.controllers.agenda.SwitchTaskAuto;
import fr.pelsator.nds.player.controllers.agenda.ValidateTask;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The hours of an agenda from numberOfDaysInPast days before now to numberOfDaysInFuture days
 * after, scaleHour pixels per hour, with its tasks. Now stays at numberOfDaysInPast * 24 *
 * scaleHour from the top (where AgendaPanel scrolls back to) and is marked by a red line. A task
 * is filled with the colour taskColors gives its object, else the foreground colour; with the
 * actions enabled it gets a button to validate it and one to switch its automatic mode.
 */
public class SchedulePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final DateTimeFormatter TASK_TIME = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss");
	private static final DateTimeFormatter HOUR = DateTimeFormat.forPattern("HH:mm");
	private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("EEEE dd MMMM");
	private static final int HOUR_COLUMN = 60;
	private static final int BUTTON_WIDTH = 80;

	private final NHDSController controller;
	private final boolean actionsAreEnabled;
	private final AgendaModel agendaModel;
	private final Color foregroundColor;
	private final Map<String, Color> taskColors;
	private final int arcRect;
	private final int scaleHour;
	private final int numberOfDaysInPast;
	private final String fontFamily;
	private DateTime dateTime;
	private List<TaskModel> shownTasks = new ArrayList<>();

	public SchedulePanel(NHDSController controller, boolean actionsAreEnabled, AgendaModel agendaModel, Color backgroundColor,
			Color foregroundColor, Map<String, Color> taskColors, int arcRect, int scaleHour, int numberOfDaysInPast,
			int numberOfDaysInFuture, String fontFamily, DateTime dateTime, ZimbraNCModel zncm) {
		super(null);
		this.controller = controller;
		this.actionsAreEnabled = actionsAreEnabled;
		this.agendaModel = agendaModel;
		this.foregroundColor = foregroundColor;
		this.taskColors = taskColors;
		this.arcRect = arcRect;
		this.scaleHour = scaleHour;
		this.numberOfDaysInPast = numberOfDaysInPast;
		this.fontFamily = fontFamily;
		this.dateTime = dateTime;
		setBackground(backgroundColor);
		setOpaque(true);
	}

	private DateTime getOrigin() {
		return dateTime.minusDays(numberOfDaysInPast);
	}

	private int toY(DateTime time) {
		return Minutes.minutesBetween(getOrigin(), time).getMinutes() * scaleHour / 60;
	}

	/**
	 * Called by the agenda's timer: the work is done on the event thread.
	 */
	public void refresh(DateTime dateTime) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> refresh(dateTime));
			return;
		}
		this.dateTime = dateTime;
		List<TaskModel> tasks = agendaModel.getTasks();
		if (tasks != shownTasks) {
			shownTasks = tasks;
			removeAll();
			if (actionsAreEnabled) {
				for (TaskModel task : tasks) {
					JButton validate = new JButton(task.isValidated() ? "✔" : "Valider");
					validate.addActionListener(new ValidateTask(controller, task));
					add(validate);
					JButton auto = new JButton(task.isAuto() ? "Auto" : "Manuel");
					auto.addActionListener(new SwitchTaskAuto(controller, task));
					add(auto);
				}
			}
		}
		if (actionsAreEnabled) {
			// The buttons follow their task as now moves.
			int i = 0;
			for (TaskModel task : shownTasks) {
				int y = toY(TASK_TIME.parseDateTime(task.getStartTimeFormatted()));
				getComponent(i++).setBounds(getWidth() - 2 * BUTTON_WIDTH - 10, y + 2, BUTTON_WIDTH, Math.min(scaleHour, 30));
				getComponent(i++).setBounds(getWidth() - BUTTON_WIDTH - 5, y + 2, BUTTON_WIDTH, Math.min(scaleHour, 30));
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(new Font(fontFamily, Font.PLAIN, Math.max(8, scaleHour / 3)));

		// Hour lines, with the day written at midnight
		DateTime hour = getOrigin().hourOfDay().roundCeilingCopy();
		int y;
		while ((y = toY(hour)) < getHeight()) {
			g2.setColor(hour.getHourOfDay() == 0 ? foregroundColor : foregroundColor.darker().darker());
			g2.drawLine(HOUR_COLUMN, y, getWidth(), y);
			g2.drawString(HOUR.print(hour), 5, y + g2.getFontMetrics().getAscent());
			if (hour.getHourOfDay() == 0) {
				g2.drawString(DAY.print(hour), HOUR_COLUMN + 5, y + g2.getFontMetrics().getAscent());
			}
			hour = hour.plusHours(1);
		}

		// Tasks
		int right = getWidth() - (actionsAreEnabled ? 2 * BUTTON_WIDTH + 15 : 5);
		for (TaskModel task : shownTasks) {
			int top = toY(TASK_TIME.parseDateTime(task.getStartTimeFormatted()));
			int bottom = toY(TASK_TIME.parseDateTime(task.getEndTimeFormatted()));
			Color color = taskColors != null && taskColors.containsKey(task.getTaskObject()) ? taskColors.get(task.getTaskObject()) : foregroundColor;
			g2.setColor(color);
			g2.fillRoundRect(HOUR_COLUMN + 5, top, right - HOUR_COLUMN - 5, Math.max(bottom - top, 2), arcRect, arcRect);
			g2.setColor(getBackground());
			g2.drawString((task.isValidated() ? "✔ " : "") + task.getTaskObject(), HOUR_COLUMN + 10, top + g2.getFontMetrics().getAscent() + 2);
		}

		// Now
		g2.setColor(Color.red);
		y = toY(dateTime);
		g2.drawLine(0, y, getWidth(), y);
	}
}
