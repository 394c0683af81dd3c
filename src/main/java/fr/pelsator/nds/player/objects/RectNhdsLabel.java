/*
 * Clickable status label whose right click opens a popup built from the actions that setActions
 * loads from a configuration element. Any other click sends the string given to setAction through
 * the model's controller. Popup entries open detail, acknowledgement or downtime internal frames,
 * delete a downtime, send an immediate downtime of one, three or 24 hours, or run a command.
 * Frames appear only when the label sits inside a ScreenSurface, and the SLA and acknowledgement
 * fields choose the text shown in the details frame.
 */
package fr.pelsator.nds.player.objects;

import fr.pelsator.nds.player.NDS;
import fr.pelsator.nds.player.models.NHDSModel;
import fr.pelsator.nds.player.views.AcknowledgementInternalFrame;
import fr.pelsator.nds.player.views.DetailsInternalFrame;
import fr.pelsator.nds.player.views.DowntimeInternalFrame;
import fr.pelsator.nds.player.views.ExecInternalFrame;
import fr.pelsator.nds.player.views.ScreenSurface;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RectNhdsLabel extends NhdsLabel 
	                           implements MouseListener {

	private static final long serialVersionUID = 1L;

	private final static Logger _log = LoggerFactory.getLogger(RectNhdsLabel.class);

	/** Durée de l'action de mise en maintenance. */
	public static final int preparedDowntimeDuration = 3600; // secondes

	@Deprecated
	public String m_sDetail = "null";
	@Deprecated
	public String m_name = "";
	@Deprecated
	public String m_description = "";
	@Deprecated
	public String m_moreDescription = "";
	public Color m_ColBlinkForegroundColor = Color.black;
	public Color m_ColBlinkBackgroundColor = Color.white;

	public String m_info = "";
	public boolean m_haveDetail = false;


	// sla
	
	public String m_SLA_ExecutionDate = "";
	public String m_SLA_ExecutionComment = "";
	public String m_SLA_ExecutionText = "";
	public int m_SLA_ExecutionProgress = 0;
	
	public String m_SLA_ReactionDate = "";
	public String m_SLA_ReactionText = "";
	public int m_SLA_ReactionProgress = 0;
	
	public boolean m_isAcknowledged = false;

	public String m_SLA_TotalTime = "";
	
	private NHDSModel _model;
	private Rectangle originalBounds = null;

	/**
	 * The label listens to its own mouse events, so the popup and click action work as soon as it
	 * is constructed.
	 */
	public RectNhdsLabel(final NHDSModel model) {
		super();
		_model = model;
		this.addMouseListener(this);
	}
	
	public void setOriginalBounds(Rectangle originalBounds)
	{
		this.originalBounds = originalBounds;
	}
	
	public Rectangle getOriginalBounds()
	{
		return originalBounds;
	}

	@Override
	public void setOpaque(final boolean isOpaque) {
		super.setOpaque(isOpaque);
		// Keeps the border in step with opacity: turning opaque adds a raised bevel only when
		// there is no border, and turning transparent removes any border present.
		if (isOpaque ? getBorder() == null : getBorder() != null)
			setBorder(isOpaque ? BorderFactory.createRaisedBevelBorder() : null);
	}

	private void showFrame(final JInternalFrame frame)
	{
		final Container c = getTopLevelAncestor();
		// Outside a ScreenSurface the frame is created but never shown.
		if(c instanceof ScreenSurface) {
			((ScreenSurface) c).showInternalFrame(frame);
		}
	}

	public void showDetailsFrame()
	{
		// Once acknowledged, the details show the SLA execution comment instead of m_info.
		showFrame(new DetailsInternalFrame(m_isAcknowledged ? m_SLA_ExecutionComment : m_info));
	}

	public void showAckFrame(final String uid){
		showFrame(new AcknowledgementInternalFrame(_model.getController(), NDS._conf._username, uid));
	}

	public void showExecFrame(final String command)
	{
		showFrame(new ExecInternalFrame(command));
	}

	public void showDowntimeFrame(final String uid){
		showFrame(new DowntimeInternalFrame(_model.getController(), NDS._conf._username, uid));
	}

	/** Stocke la liste d'actions (config) : associations du nom de l'action,
	    du type associe et de l'argument */
	public void setActions(final Element element) {
		// Replaces all previous actions; each action child supplies name, type and arg, and a
		// repeated name keeps the last one read.
		actions.clear();
		for (final Element actionElement : element.getChildren("action")) {
			final String name = actionElement.getAttributeValue("name");
			final String type = actionElement.getAttributeValue("type");
			final String arg = actionElement.getAttributeValue("arg");
			actions.put(name, new ActionModel(name, type, arg));
		}
	}


	/** Action a emettre lorsque le label est cliqué */
	private String action = null;

	public void setAction(final String action) {
		this.action = action;
	}
	
	/** Envoi d'une mise en maintenance de la durée donnée (secondes) */
	private void sendPreparedDowntime(final String arg, final long durationSeconds, final String notifTitle) {
		// Start and end are in Unix seconds; with 3600 the window ends one hour after the click
		// and the comment reads "(3600s)".
		final long now = System.currentTimeMillis() / 1000L;
		try {
			_model.getController().sendDowntime(arg, now, now + durationSeconds, NDS._conf._username,
					"Mise en maintenance express (" + durationSeconds + "s)");
		} catch (final IOException e) {
			// Only the title differs between menu entries, so the user can tell which request
			// failed.
			_model.getController().showNotification(notifTitle, "La requête n'a pas pu aboutir.", "ERROR");
		}
	}

	private static class ActionModel {
		final String name;
		final String type;
		final String arg;

		ActionModel(final String name, final String type, final String arg) {
			this.name = name;
			this.type = type;
			this.arg = arg;
		}
	}

	private final HashMap<String, ActionModel> actions = new HashMap<>();

	/**
	 * Rebuilt on every right click, so changes made by setActions show on the next click; the
	 * TreeSet sorts entries by action name.
	 */
	private JPopupMenu getPopupMenu() {
		final JPopupMenu popup = new JPopupMenu();
		final Set<String> keySet = new TreeSet<>(actions.keySet());
		for (final String key : keySet) {
			final ActionModel am = actions.get(key);
			final JMenuItem menuItem = new JMenuItem(am.name);
			switch (am.type) {
				case "detail":
					menuItem.addActionListener(e -> showDetailsFrame());
					break;
				case "acknowledge":
					menuItem.addActionListener(e -> showAckFrame(am.arg));
					break;
				case "downtime":
					menuItem.addActionListener(e -> showDowntimeFrame(am.arg));
					break;
				case "deleteDowntime":
					menuItem.addActionListener(e -> {
						try {
							_model.getController().sendDeleteDowntime(am.arg);
						} catch (final IOException ex) {
							_model.getController().showNotification("Suppression de la maintenance",
									"La requête n'a pas pu aboutir.", "ERROR");
						}
					});
					break;
				case "preparedDowntime":
					menuItem.addActionListener(
							e -> sendPreparedDowntime(am.arg, preparedDowntimeDuration, "Mise en maintenance"));
					break;
				// 3 * 3600L is 10800 seconds and 24 * 3600L is 86400 seconds.
				case "preparedDowntime3h":
					menuItem.addActionListener(
							e -> sendPreparedDowntime(am.arg, 3 * 3600L, "Mise en maintenance 3h"));
					break;
				case "preparedDowntime24h":
					menuItem.addActionListener(
							e -> sendPreparedDowntime(am.arg, 24 * 3600L, "Mise en maintenance 24h"));
					break;
				case "exec":
					menuItem.addActionListener(e -> {
						try {
							// Runtime.exec splits the argument on whitespace and starts a separate
							// process without waiting; a launch failure is only logged.
							Runtime.getRuntime().exec(am.arg);
						} catch (final IOException ex) {
							_log.error("Exec action failed: {}", am.arg, ex);
						}
					});
					break;
				default:
					// The item is still added to the popup, with no listener, so it does nothing
					// when chosen.
					_log.warn("Unknown action type: {}", am.type);
			}
			popup.add(menuItem);
		}
		return popup;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		// BUTTON3 is normally the right button; the popup opens at the click point relative to
		// this label.
		if (e.getButton() == MouseEvent.BUTTON3) {
			getPopupMenu().show(this, e.getX(), e.getY());
		} else {
			// With no action set, a plain click does nothing.
			if(action != null) {
				try {
					_model.getController().sendAction(action);
				} catch (final IOException ex) {
					_log.error("Send action failed: {}", action, ex);
				}
			}
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	@Override
	public void mousePressed(final MouseEvent e) {
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
	}

}
