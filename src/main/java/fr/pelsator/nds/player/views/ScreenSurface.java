package fr.pelsator.nds.player.views;

import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.objects.StatusBar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen window of one display. It shows the status bar until the server switches a view
 * to it, then that view; settings, details and commands open over it as internal frames. The
 * arrow keys and the space bar ask the server for the next, previous view and pause/play.
 */
public class ScreenSurface extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger _log = LoggerFactory.getLogger(ScreenSurface.class);

	private static final int STATUSBAR_HEIGHT = 52;

	private final int displayId;
	private final JDesktopPane desktop = new JDesktopPane();
	private final StatusBar statusBar = new StatusBar();
	private NHDSView currentView = null;
	private boolean forceHidden = false;

	public ScreenSurface(final NHDSController controller, final int displayId, final Rectangle bounds) {
		super("NDS " + displayId);
		this.displayId = displayId;
		setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setBounds(bounds);

		desktop.setBackground(Color.black);
		desktop.add(statusBar, JLayeredPane.DEFAULT_LAYER);
		setContentPane(desktop);
		desktop.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				statusBar.setBounds(0, 0, desktop.getWidth(), STATUSBAR_HEIGHT);
			}
		});

		bindViewControl(controller, KeyEvent.VK_RIGHT, "NEXT");
		bindViewControl(controller, KeyEvent.VK_LEFT, "PREVIOUS");
		bindViewControl(controller, KeyEvent.VK_SPACE, "SWITCHPLAYPAUSE");
	}

	private void bindViewControl(final NHDSController controller, final int key, final String action) {
		desktop.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), action);
		desktop.getActionMap().put(action, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					controller.sendViewControl(action);
				} catch (IOException ex) {
					_log.error("View control {}", action, ex);
				}
			}
		});
	}

	public int get_displayId() {
		return displayId;
	}

	public boolean isForceHidden() {
		return forceHidden;
	}

	public void setForceHidden(boolean forceHidden) {
		this.forceHidden = forceHidden;
	}

	/**
	 * A surface hidden from the tray menu stays hidden until it is shown from there again.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible && !forceHidden);
	}

	public void showMessage(final String message) {
		SwingUtilities.invokeLater(() -> statusBar.setTitle(message));
	}

	/**
	 * Progress of a file transfer in percent; 100 or more hides the bar.
	 */
	public void setProgress(final int percentage) {
		SwingUtilities.invokeLater(() -> {
			if (percentage >= 100) {
				statusBar.setProgressBarFinished();
			} else {
				statusBar.setProgressBarValue(percentage);
			}
		});
	}

	/**
	 * Puts the view on the surface in place of the one shown.
	 */
	public void showView(final NHDSView view) {
		SwingUtilities.invokeLater(() -> {
			if (currentView == view) {
				return;
			}
			if (currentView != null) {
				currentView.hideView();
				desktop.remove(currentView);
			}
			currentView = view;
			statusBar.setVisible(false);
			view.setBounds(0, 0, desktop.getWidth(), desktop.getHeight());
			desktop.add(view, JLayeredPane.DEFAULT_LAYER);
			view.showView();
			desktop.revalidate();
			desktop.repaint();
		});
	}

	/**
	 * Takes the view off the surface if it is shown there; the status bar comes back.
	 */
	public void removeView(final NHDSView view) {
		SwingUtilities.invokeLater(() -> {
			if (currentView == view) {
				view.hideView();
				desktop.remove(view);
				currentView = null;
				statusBar.setVisible(true);
				desktop.repaint();
			}
		});
	}

	/**
	 * Opens the frame centred over the view.
	 */
	public void showInternalFrame(final JInternalFrame frame) {
		SwingUtilities.invokeLater(() -> {
			if (frame.getWidth() == 0) {
				frame.pack();
			}
			Dimension size = frame.getSize();
			frame.setLocation((desktop.getWidth() - size.width) / 2, (desktop.getHeight() - size.height) / 2);
			desktop.add(frame, JLayeredPane.MODAL_LAYER);
			frame.setVisible(true);
			try {
				frame.setSelected(true);
			} catch (java.beans.PropertyVetoException e) {
				_log.debug("Select frame", e);
			}
		});
	}
}
