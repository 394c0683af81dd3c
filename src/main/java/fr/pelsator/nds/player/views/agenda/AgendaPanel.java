/*
 * Shows one agenda as a rounded panel holding a title label, a date label and a scrolling schedule
 * built from an AgendaModel. start() runs a timer task that writes the current time into the model
 * and counts ticks since the scroll bar last moved. After SCROLLBAR_MOVED_TIMEOUT idle ticks, it
 * animates the scroll bar back to a fixed position. The panel observes the model, and update()
 * pushes the model's date and title into the schedule and labels. paintComponent recomputes every
 * child's bounds from the panel size on each paint.
 */
package fr.pelsator.nds.player.views.agenda;

import fr.fenvavio.com.nds.configModels.zimbra.ZimbraNCModel;
import fr.fenvavio.ui.agenda.model.AgendaModel;
import fr.fenvavio.ui.agenda.view.AgendaIdLabel;
import fr.fenvavio.ui.agenda.view.DateLabel;
import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;

public class AgendaPanel extends JPanel implements Observer
{ 
	private static final long serialVersionUID = 6784885244678808912L;
	private boolean locked = true;
	/**
	 * Written by the scroll bar listener and read and cleared by the timer task, so the event
	 * thread and the timer thread both use it.
	 */
	private boolean scrollBarMoved = false;
	private AgendaModel agendaModel;
	private int arcRect;
	private Color backgroundColor;
	private Color borderColor;
	private int scaleHour;
	private DateLabel dateLabel;
	private AgendaIdLabel agendaIdLabel;
	private JScrollPane scrollPane;
	private SchedulePanel schedulePanel;
	private ZimbraNCModel zncm;
	
	public static final int SCROLLBAR_MOVED_TIMEOUT = 30;
	public static final int UPDATE_AGENDA_DATA_DELAY = 10;
	public static final int UPDATE_AGENDA_TIMER_DELAY = 1;
	public static final int UPDATE_AGENDA_SCROLL_BAR = 5000;

	private Timer SBTimer = new Timer("AgendaSBPosition");
	/**
	 * Starts at the timeout, so the first tick, which runs at once, already calls
	 * resetScrollBarPosition().
	 */
	private int scrollBarTimeOut = SCROLLBAR_MOVED_TIMEOUT;

	private Rectangle originalBounds	= null;

	public void setOriginalBounds(Rectangle originalBounds){
		this.originalBounds	= originalBounds;
	}

	public Rectangle getOriginalBounds(){
		return this.originalBounds;
	}

	public AgendaPanel(NHDSController _controller,
						boolean     actionsAreEnabled,
						AgendaModel agendaModel, 
						int arcRect, 
						int scaleHour, 
						String defaultFontFamilyName, 
						Color backgroundColor,
						Color borderColor,
						Color titleColor,
						Color scheduleBackgroundColor,
						Color scheduleForegroundColor,
                        Map<String,Color> taskColors,
                        ZimbraNCModel zncm)
	{
		// With a null layout manager, children keep whatever bounds paintComponent gives them.
		super(null);
		this.agendaModel = agendaModel;
		this.arcRect = arcRect;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		this.scaleHour = scaleHour;
		this.zncm = zncm;

		
		dateLabel = new DateLabel(titleColor, defaultFontFamilyName);
		super.add(dateLabel);
		
		agendaIdLabel = new AgendaIdLabel(agendaModel.getTitle(), titleColor, defaultFontFamilyName);
		super.add(agendaIdLabel);
		
		schedulePanel = new SchedulePanel(_controller,
		                                  actionsAreEnabled,
		                                  agendaModel, 
					       					scheduleBackgroundColor, 
					       					scheduleForegroundColor,
					       					taskColors,
					       					arcRect,scaleHour,
					       					agendaModel.getNumberOfDaysInPast(), 
					       					agendaModel.getNumberOfDaysInFuture(),
					       					defaultFontFamilyName,
					       					agendaModel.getDateTime(),
					       					zncm);

		scrollPane = new JScrollPane(schedulePanel);
		// A zero preferred size hides the vertical bar, but its value still scrolls the view and
		// is what the animation sets.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
		{
			
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				// Any nonzero value counts as a move, including values set by
				// resetScrollBarPosition; a value of 0 does not.
				if (e.getValue() != 0)
				{
					scrollBarMoved = true;
				}
			}
		});
		add(scrollPane);

		setOpaque(false);
		
		// Registered after all children exist, because update() uses agendaIdLabel, schedulePanel
		// and dateLabel.
		agendaModel.addObserver(this);
	}
	
	// Repositionnement progressif de la scroll bar (interpolation en cosinus sur 3 secondes)
	private void resetScrollBarPosition()
	{
		final int scrollBarInitialPosition = getScrollBar().getValue();
		// Target is the boundary between past and future days in the schedule (scaleHour pixels
		// per hour), raised by a fifth of the viewport; for example, 2 past days, scaleHour 40 and
		// a 500 px viewport give 2*24*40 - 100 = 1820.
		final int scrollBarFinalPosition = agendaModel.getNumberOfDaysInPast() * 24 * scaleHour - getScrollPane().getHeight() / 5;
		Runnable scrollBarRepositioning = new Runnable()
		{
			
			public void run()
			{
				// Runs 61 steps of 50 ms; going from 0 to 1820, elapsedMs 1500 gives cos(PI/2) = 0
				// and position 910.
				for (int elapsedMs = 0; elapsedMs <= 3000; elapsedMs = elapsedMs + 50)
				{
					// Cosine easing: elapsedMs 0 gives the initial position (cos 0 = 1), elapsedMs 3000
					// gives the final position (cos PI = -1), and the speed is highest at the
					// midpoint.
					final int position = (int) ((scrollBarInitialPosition + scrollBarFinalPosition - (scrollBarFinalPosition - scrollBarInitialPosition) * Math.cos(Math.PI * elapsedMs / 3000.)) / 2.);
					// Each value is posted to the event thread, since this loop runs on the
					// caller's thread.
					SwingUtilities.invokeLater(new Runnable()
					{
					    public void run()
					    {
					    	getScrollBar().setValue(position);
					    }
					}); 
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						// An interrupt is only printed, and the loop carries on with the remaining
						// steps.
						e.printStackTrace();
					}
				}
			}
		};
		
		if (scrollBarInitialPosition != scrollBarFinalPosition)
		{
			// run() is called directly rather than on a new thread, so the timer thread blocks for
			// about 3 seconds; java.util.Timer's fixed-rate scheduling then runs the missed ticks
			// back to back.
			scrollBarRepositioning.run();
		}
	}
	
	public void start()
	{
		TimerTask task = new TimerTask()
		{
			
			@Override
			public void run()
			{
				updateTime();
				
				// Gestion de la scroll bar
				if (isScrollBarMoved())
				{
					scrollBarTimeOut = 0;
					setScrollBarMoved(false);
				}
				if (scrollBarTimeOut < SCROLLBAR_MOVED_TIMEOUT)
				{
					scrollBarTimeOut++;
				}
				else
				{
					resetScrollBarPosition();
					scrollBarTimeOut = 0;
				}
			}
		};
		// The first run is immediate, then one every UPDATE_AGENDA_TIMER_DELAY seconds; once
		// stop() has cancelled this Timer, it accepts no new tasks, so calling start() again
		// throws IllegalStateException.
		SBTimer.scheduleAtFixedRate(task, 0, UPDATE_AGENDA_TIMER_DELAY * 1000);
	}
	
	public void updateTime()
	{
		DateTime date = new DateTime();

		agendaModel.setDateTime(date);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g2d.setColor(backgroundColor);
		// Fill and border are inset by one pixel, and arcRect is both the corner arc width and
		// height.
		g2d.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, arcRect, arcRect);
		
		g2d.setColor(borderColor);
		g2d.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, arcRect, arcRect);

		// The header takes about the top eighth; for a 410 px panel with integer division, the id
		// label is 2*(400/8-10)/3 = 26 px high, and the date label sits at y = 5+2*(48-10)/3 = 30
		// with height 38/3 = 12.
		agendaIdLabel.setBounds(10, 5, getWidth() - 20, 2 * ((getHeight() - 10) / 8 - 10) / 3);
		dateLabel.setBounds(10, 5 + 2 * ((getHeight() - 20) / 8 - 10) / 3, getWidth() - 10, ((getHeight() - 20) / 8 - 10) / 3);
		// Schedule height covers every day at scaleHour pixels per hour; 2 past and 5 future days
		// at 40 give 7*24*40 = 6720 px for the scroll pane to scroll through.
		schedulePanel.setPreferredSize(new Dimension(getWidth() - 40, (agendaModel.getNumberOfDaysInPast() + agendaModel.getNumberOfDaysInFuture()) * 24 * scaleHour));
		// The scroll pane fills the lower seven eighths from y = (height-10)/8; for 410 px that is
		// y 50 and height 350.
		scrollPane.setBounds(10, (getHeight() - 10) / 8, getWidth() - 20, 7 * (getHeight() - 10) / 8);
		
		scrollPane.setBorder(BorderFactory.createLineBorder(borderColor, 1));
	}
	
	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isScrollBarMoved()
	{
		return scrollBarMoved;
	}

	public void setScrollBarMoved(boolean scrollBarMoved)
	{
		this.scrollBarMoved = scrollBarMoved;
	}

	public int getArcRect()
	{
		return arcRect;
	}
	
	public void setArcRect(int arcRect)
	{
		this.arcRect = arcRect;
	}
	
	public Color getBackgroundColor()
	{
		return backgroundColor;
	}
	
	public void setBackgroundColor(Color backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}
	
	public Color getBorderColor()
	{
		return borderColor;
	}
	
	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}
	
	public DateLabel getDateLabel()
	{
		return dateLabel;
	}

	public void setDateLabel(DateLabel dateLabel)
	{
		this.dateLabel = dateLabel;
	}
	
	public SchedulePanel getSchedulePanel()
	{
		return schedulePanel;
	}
	
	public void setSchedulePanel(SchedulePanel schedulePanel)
	{
		this.schedulePanel = schedulePanel;
	}
	
	public JScrollBar getScrollBar()
	{
		return scrollPane.getVerticalScrollBar();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// The casts rely on this panel observing only the AgendaModel registered in the
		// constructor.
		DateTime date = ((AgendaModel) o).getDateTime();
		String title = ((AgendaModel) o).getTitle();
		agendaIdLabel.setText(title);
		schedulePanel.refresh(date);
		dateLabel.refresh(date);
		agendaIdLabel.refresh();
	}

	public Component getScrollPane() 
	{
		return scrollPane;
	}

	public void stop() 
	{
		// Cancelling ends the timer thread, though a task already running finishes first.
		if (SBTimer != null) SBTimer.cancel();
	}

	public AgendaModel getAgendaModel()
	{
		return agendaModel;
	}

	public void setAgendaModel(AgendaModel agendaModel)
	{
		this.agendaModel = agendaModel;
	}
}
