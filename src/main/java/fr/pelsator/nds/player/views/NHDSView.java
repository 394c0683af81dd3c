/*
 * Shows one dashboard model as a Swing panel. The panel stacks five transparent layers in a
 * JLayeredPane and covers them with a loading label until showView runs. rescale always runs on
 * the event thread. It fits originalSize into the parent's size, or the default screen size when
 * headless, centers the content layers and passes the zoom factor to the layer panels. In graphic
 * headless mode, a timer saves a PNG every 10 seconds and the streamer pulls JPEG frames through
 * getImage; both paint the panel off-screen with paintToImage. Until setOriginalSize is called,
 * scaling is skipped, screenshots are null and getImage returns no bytes.
 */
package fr.pelsator.nds.player.views;

import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.ui.Components.Arrows.ArrowLinkPanel;
import fr.fenvavio.ui.stack.controller.MoveElementAnimation;
import fr.fenvavio.ui.stack.controller.UpdateProgressValueOfElementAnimation;
import fr.fenvavio.ui.stack.view.ElementPanel;
import fr.fenvavio.ui.stack.view.StackPanel;
import fr.pelsator.nds.player.NDS;
import fr.pelsator.nds.player.languages.NHDSViewText;
import fr.pelsator.nds.player.models.NHDSModel;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View is an abstraction of a dash
 */
public class NHDSView extends JPanel implements AncestorListener, ComponentListener, ContainerListener, JpegImageSource {

	private static final long serialVersionUID = -1072580033878633402L;

	private static final Logger _log = LoggerFactory.getLogger(NHDSView.class);

	/**
	 * Loaded once, when the class initializes, with the locale NDS holds at that moment.
	 */
	private static ResourceBundle lang = ResourceBundle.getBundle(NHDSViewText.class.getName(), NDS.currentLocale);

	/**
	 * Ratio between the displayed content and originalSize. It stays 1.0 until updateScale finds a
	 * different fit, and getContentBounds, setLayerLink and componentAdded read it.
	 */
	private double currentFactor = 1.0;

	/**
	 * Indexed by the NDS_* constants, not by paint depth.
	 */
	private JComponent[] _layers;

	/**
	 * Wraps the current link panel; setLayerLink disposes the old one and replaces it.
	 */
	private ComponentScaler linkScaler = null;

	private JLayeredPane layers = new JLayeredPane();

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Content
	private JLabel _loading = new JLabel();

	/**
	 * Design size of the content. While null, the content layers fill the whole view and no zoom
	 * is computed.
	 */
	private Dimension originalSize = null;
	/**
	 * Last bounds applied by rescale, so that an unchanged size skips setBounds.
	 */
	private Rectangle currentBounds = null;

	private Boolean initialized = false;

	private Boolean validated = false;
	/**
	 * rescale takes this with tryAcquire, so a call that arrives while it is held is logged and
	 * dropped instead of waiting.
	 */
	private Semaphore scalingMutex = new Semaphore(1);

	// ////////////////////////////////////////////////////////////////////////////////////////
	// modele

	private final NHDSModel model;

	/**
	 * Length of _layers; every NDS_* index must be below it.
	 */
	public static final int LAYERNUMBER = 5;

	// Indexes in _layers
	public static final int NDS_FRONTFRONT = 4;
	public static final int NDS_LINK = 3;
	public static final int NDS_BACKGROUND = 2;
	public static final int NDS_MIDDLE = 1;
	/**
	 * Array position is not paint order: NDS_FRONT is index 0 but is painted at LAYER_FRONT, above
	 * the link and middle layers.
	 */
	public static final int NDS_FRONT = 0;

	// Depths in the layered pane
	private static final int LAYER_FRONTFRONT = 4;
	/**
	 * In a JLayeredPane a higher depth paints on top, so front-front covers everything and
	 * background is lowest.
	 */
	private static final int LAYER_FRONT = 3;
	private static final int LAYER_LINK = 2;
	private static final int LAYER_MIDDLE = 1;
	private static final int LAYER_BACKGROUND = 0;

	/**
	 * Set only in graphic headless mode, and it stays null if creating it fails.
	 */
	private MjpegStreamer streamer = null;

	/**
	 * Builds the GUI with invokeAndWait, so this constructor cannot be called on the event
	 * dispatch thread; Swing throws an Error there.
	 */
	public NHDSView(NHDSModel model) throws InvocationTargetException, InterruptedException {
		addAncestorListener(this);
		addComponentListener(this);
		this.model = model;

		setName(model.getName());

		// Each font is loaded from the class path on every construction, before the layers are
		// built.
		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/LCD2U___.TTF"));

		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/TRANA___.TTF"));
		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/TRANGA__.TTF"));

		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/ALPNSCND.TTF"));
		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/ELEKTRA_.ttf"));

		OperatingSystem.loadFontResource(NDS.class.getResourceAsStream("/resources/ZEROTHRE.TTF"));

		// Must finish before the code below, because hideView and every later call index _layers.
		SwingUtilities.invokeAndWait(this::initGUI);

		// Queues the loading label to show and the layers to hide, so the view starts hidden until
		// showView.
		hideView();

		if (model.isGraphicHeadLessMode()) {
			startScreenshotTimer();
			try {
				// The second argument is 10000 plus the model id, so views with different ids pass
				// different values. A failure is printed and the view runs without streaming.
				streamer = new MjpegStreamer(this, 10000 + model.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stop timer, detach listeners and stop the streamer
	 */
	public void cleanBeforDestroy() {
		// Non-null only in graphic headless mode.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		removeAncestorListener(this);
		removeComponentListener(this);
		removeContainerListener(this);

		if (streamer != null)
			streamer.stop();
	}

	private void initGUI() {
		// With no layout manager, rescale and layoutLayers set every bound by hand.
		setLayout(null);

		// The black background shows in the margins around the centered content; in a headless
		// environment the panel stays transparent.
		if (!GraphicsEnvironment.isHeadless()) {
			setOpaque(true);
			setBackground(Color.black);
		} else {
			setOpaque(false);
		}

		_loading.setOpaque(true);
		_loading.setVisible(true);
		_loading.setBackground(Color.black);
		_loading.setForeground(Color.darkGray);

		_loading.setHorizontalAlignment(SwingConstants.CENTER);
		_loading.setVerticalAlignment(SwingConstants.CENTER);

		_loading.setText(lang.getString("text_view_loading") + " " + lang.getString("text_inprogress") + " ...");
		// Without the splash setting the label is never added, though setLoadingVisible still
		// changes its bounds and visibility.
		if (NDS._conf._splashEnabled)
			add(_loading);
		// -----------------------------------------------------------------------------------------------------------------
		// JLayer

		_layers = new JComponent[LAYERNUMBER];

		// Each ViewPanel layer is transparent with a null layout, so lower layers show through and
		// children keep the bounds they are given.
		_layers[NDS_BACKGROUND] = new ViewPanel();
		_layers[NDS_BACKGROUND].setLayout(null);
		_layers[NDS_BACKGROUND].setOpaque(false);
		layers.add(_layers[NDS_BACKGROUND], Integer.valueOf(LAYER_BACKGROUND));

		_layers[NDS_MIDDLE] = new ViewPanel();
		_layers[NDS_MIDDLE].setLayout(null);
		_layers[NDS_MIDDLE].setOpaque(false);
		layers.add(_layers[NDS_MIDDLE], Integer.valueOf(LAYER_MIDDLE));

		_layers[NDS_LINK] = new ViewPanel();
		_layers[NDS_LINK].setLayout(null);
		_layers[NDS_LINK].setOpaque(false);
		layers.add(_layers[NDS_LINK], Integer.valueOf(LAYER_LINK));

		_layers[NDS_FRONT] = new ViewPanel();
		_layers[NDS_FRONT].setLayout(null);
		_layers[NDS_FRONT].setOpaque(false);
		layers.add(_layers[NDS_FRONT], Integer.valueOf(LAYER_FRONT));

		// Overlay that dims the whole view. It starts hidden and only setExpired shows it.
		_layers[NDS_FRONTFRONT] = new JPanel() {
			private static final long serialVersionUID = -3029573179649213713L;

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;

				g2d.setColor(getBackground());

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// A half-alpha fill dims lower layers without hiding them. Because the panel is
				// not opaque, super.paintComponent does not paint over this fill.
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

				g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

				super.paintComponent(g2d);
			}
		};

		_layers[NDS_FRONTFRONT].setLayout(null);
		_layers[NDS_FRONTFRONT].setOpaque(false);
		_layers[NDS_FRONTFRONT].setBackground(Color.DARK_GRAY);
		_layers[NDS_FRONTFRONT].setVisible(false);

		layers.add(_layers[NDS_FRONTFRONT], Integer.valueOf(LAYER_FRONTFRONT));

		layers.setOpaque(false);
		add(layers);
	}

	public void setLayerLink(ArrowLinkPanel panel) {
		// Capturing the old panel lets the queued task remove the right one even if this method is
		// called again before the task runs.
		JComponent previous = _layers[NDS_LINK];

		// The array changes at once so that applyZoom reaches the new panel; the swap inside the
		// pane waits for the event thread.
		_layers[NDS_LINK] = panel;

		if (linkScaler != null)
			linkScaler.dispose();
		linkScaler = new ComponentScaler(panel);

		SwingUtilities.invokeLater(() -> {
			layers.remove(previous);
			// Placed with the same centering rule layoutLayers uses, read from the pane's size
			// when the task runs.
			panel.setBounds(getContentBounds(new Rectangle(0, 0, layers.getWidth(), layers.getHeight())));
			panel.setScale(currentFactor, currentFactor);
			linkScaler.setFactor(currentFactor);
			layers.add(panel, Integer.valueOf(LAYER_LINK));
			layers.revalidate();
			layers.repaint();
		});
	}

	/**
	 * ArrowLinkPanel layers get the scale and the link scaler gets the factor; ViewPanel layers
	 * get the scale. The front-front JPanel is neither, so it is left as it is.
	 */
	public void applyZoom(double zoomFactor) {
		for (JComponent panel : _layers) {
			if (panel instanceof ArrowLinkPanel) {
				ArrowLinkPanel arrowLinkPanel = (ArrowLinkPanel) panel;
				arrowLinkPanel.setScale(zoomFactor, zoomFactor);

				if (linkScaler != null) {
					linkScaler.setFactor(zoomFactor);
				}

				arrowLinkPanel.repaint();
			}

			if (panel instanceof ViewPanel) {
				ViewPanel viewPanel = (ViewPanel) panel;
				viewPanel.setScale(zoomFactor, zoomFactor);
			}
		}
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		_loading.setText("<html>" + lang.getString("text_view_loading") + " \"<b>" + name + "</b>\" " + lang.getString("text_inprogress") + " ...</html>");
	}

	public void updateLoadText() {
		// Sums seven object categories. For example, 3 rectangles and 2 links with 4 loaded shows
		// "4/5".
		int totalObjects = model.getNbRect() + model.getNbDetails() + model.getNbGraphs() + model.getNbInfos() + model.getNbLinks()
				+ model.getNbTrafficLigths() + model.getNbWidgets();

		int totalLoadedObjects = model.getNbLoadedRect() + model.getNbLoadedDetails() + model.getNbLoadedGraphs() + model.getNbLoadedInfos()
				+ model.getNbLoadedLinks() + model.getNbLoadedTrafficLigths() + model.getNbLoadedWidgets();

		_loading.setText("<html>" + lang.getString("text_view_loading") + " \"<b>" + model.getName() + "</b>\" " + lang.getString("text_inprogress")
				+ " ... " + totalLoadedObjects + "/" + totalObjects + "<br/></html>");
	}

	private void setLoadingVisible(boolean visible) {
		// Either way the change runs on the event thread. When queued, the bounds are read when
		// the task runs, not when it is queued.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> {
				_loading.setBounds(0, 0, getBounds().width, getBounds().height);
				_loading.setVisible(visible);
			});
		} else {
			_loading.setBounds(0, 0, getBounds().width, getBounds().height);
			_loading.setVisible(visible);
		}
	}

	public void showView() {
		// Tasks run in order: layers visible, then each layer repainted, then the label hidden.
		// Called on the event thread, rescale runs at once, before those queued tasks.
		SwingUtilities.invokeLater(() -> {
			_log.info("Show view");
			layers.setVisible(true);
		});

		rescale();

		for (JComponent jc : _layers)
			SwingUtilities.invokeLater(() -> jc.repaint());

		SwingUtilities.invokeLater(() -> {
			setLoadingVisible(false);
			repaint();
		});
	}

	public void hideView() {
		_log.info("Hide view");

		// Both changes go in one task, so no frame shows the label and the layers flipped
		// separately.
		SwingUtilities.invokeLater(() -> {
			setLoadingVisible(true);
			layers.setVisible(false);
		});

	}

	/**
	 * layer is an NDS_* index. Values at or above LAYERNUMBER are ignored, and index -1 appends
	 * the component at the end.
	 */
	public void addComponentToLayer(JComponent comp, int layer) {
		if (layer < _layers.length)
			SwingUtilities.invokeLater(() -> _layers[layer].add(comp, -1));
	}

	public void addComponentToLayer(Canvas comp, int layer) {
		if (layer < _layers.length)
			SwingUtilities.invokeLater(() -> _layers[layer].add(comp, -1));
	}

	private Timer timer = null;

	/**
	 * The task runs on the Timer thread; painting still happens on the event thread through
	 * paintToImage. It runs first at once, then every 10000 ms.
	 */
	private void startScreenshotTimer() {
		timer = new Timer("Screenshot");

		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// A view with this name is never saved.
					if (getName().equalsIgnoreCase("View start"))
						return;

					Image img = getScaledScreenshot(getWidth(), getHeight());

					if (img != null) {
						// Saved as <output>/<name>/<name>.png, then copied after 500 ms to
						// <name>_2.png, replacing any older copy. The exception is caught, so one
						// failed run does not stop later runs.
						String path = NDS._conf._imageOutputPath + File.separatorChar + getName() + File.separatorChar;

						FileUtils.createFolderIfNotExist(path);

						FileUtils.saveImage(img, path + getName() + ".png");
						Thread.sleep(500);

						Files.copy(Paths.get(path + getName() + ".png"), Paths.get(path + getName() + "_2.png"), StandardCopyOption.REPLACE_EXISTING);

						_log.info("Save image {}", NDS._conf._imageOutputPath + File.separatorChar + getName() + ".png");
					}
				} catch (Exception e) {
					_log.error("Save screenshot", e);
				}
			}
		};

		timer.scheduleAtFixedRate(timerTask, 0, 10000);
	}

	/**
	 * Returns the unscaled image when it is null or already the requested size. For example, a
	 * 1920x1080 capture requested at 960x540 is drawn into a new half-size ARGB image.
	 */
	public Image getScaledScreenshot(int width, int height) {
		BufferedImage img = getScreenshot();

		if (img != null && (img.getWidth() != width || img.getHeight() != height)) {
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = scaled.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(img, 0, 0, width, height, null);
			g2.dispose();
			return scaled;
		}

		return img;
	}

	public BufferedImage getScreenshot() {
		if (originalSize == null) {
			return null;
		}

		// ARGB keeps the areas left transparent by the non-opaque layers.
		BufferedImage img = new BufferedImage(originalSize.width, originalSize.height, BufferedImage.TYPE_INT_ARGB);

		paintToImage(img, true);

		return img;
	}

	public BufferedImage getRGBScreenshot() {
		if (originalSize == null) {
			return null;
		}

		// No alpha channel, so pixels the view leaves unpainted stay black after the clear.
		BufferedImage img = new BufferedImage(originalSize.width, originalSize.height, BufferedImage.TYPE_INT_RGB);

		paintToImage(img, true);

		return img;
	}

	/**
	 * Runs directly on the event thread and otherwise waits on it; calling invokeAndWait on that
	 * thread would throw. If the wait is interrupted, the flag is restored and the image may be
	 * left unpainted.
	 */
	private void paintToImage(BufferedImage img, boolean quality) {
		Runnable paint = () -> {
			Graphics2D g2 = img.createGraphics();

			// Clearing first means a reused buffer, like streamFrame, never keeps the previous
			// frame. SrcOver then lets layers blend.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, img.getWidth(), img.getHeight());
			g2.setComposite(AlphaComposite.SrcOver);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			// Screenshots pass true; the stream passes false for faster frames.
			if (quality) {
				g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			} else {
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			}

			// Paint only the content area, not the centering margins
			Rectangle content = _layers[NDS_BACKGROUND].getBounds();
			// The content is shown at currentFactor times the original size the image has, so
			// it is painted back at that size.
			if (!content.isEmpty())
				g2.scale((double) img.getWidth() / content.width, (double) img.getHeight() / content.height);
			// Scale comes before translate, so the shift is in view pixels. For example, a view of
			// 1600x900 with an 800x600 original gives content 1200x900 at x=200; scale 800/1200
			// and shift -200 put the content at the image origin.
			g2.translate(-content.x, -content.y);
			// Prints the panel and its children, including the loading label if it is visible.
			print(g2);

			g2.dispose();
		};

		if (SwingUtilities.isEventDispatchThread()) {
			paint.run();
			return;
		}

		try {
			SwingUtilities.invokeAndWait(paint);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			_log.error("Paint view to image", e.getCause());
		}
	}

	public Dimension getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(Dimension originalSize) {
		this.originalSize = originalSize;
	}

	/**
	 * For every stack panel holding elementId as an ElementPanel, runs the progress animation on
	 * the calling thread.
	 */
	public void updateProgressValueInElement(HashMap<String, StackPanel> stackPanelsMap, String elementId) {
		for (String stackPanelKey : stackPanelsMap.keySet()) {
			if (stackPanelsMap.get(stackPanelKey).getElementComponentsMap().containsKey(elementId)
					&& stackPanelsMap.get(stackPanelKey).getElementComponentsMap().get(elementId) instanceof ElementPanel) {
				UpdateProgressValueOfElementAnimation updateProgressValueOfElementAnimation = new UpdateProgressValueOfElementAnimation(
						(ElementPanel) stackPanelsMap.get(stackPanelKey).getElementComponentsMap().get(elementId));
				updateProgressValueOfElementAnimation.run();
			}
		}
	}

	public void moveElement(HashMap<String, StackPanel> stackPanelsMap, String elementId) {
		for (String stackPanelKey : stackPanelsMap.keySet()) {
			if (stackPanelsMap.get(stackPanelKey).getElementComponentsMap().containsKey(elementId)
					&& stackPanelsMap.get(stackPanelKey).getElementComponentsMap().get(elementId) instanceof ElementPanel) {
				ElementPanel elementPanel = (ElementPanel) stackPanelsMap.get(stackPanelKey).getElementComponentsMap().get(elementId);
				// Source and destination stacks are looked up by the element model's previous and
				// current parent ids; an id missing from the map yields null.
				MoveElementAnimation moveElementAnimation = new MoveElementAnimation(elementPanel,
						stackPanelsMap.get(elementPanel.getElementModel().getPrevParentStackId()),
						stackPanelsMap.get(elementPanel.getElementModel().getParentStackId()), this);
				moveElementAnimation.run();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// ANCESTOR LISTENER
	// ---------------------------------------------------------------------------------------------------

	@Override
	public void ancestorAdded(AncestorEvent event) {
		// Once attached, the parent's bounds are known, so the view can be fitted.
		rescale();
		System.out.println("View is added to screensurface");
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
	}

	// ---------------------------------------------------------------------------------------------------
	// POSITION & SIZE
	// ---------------------------------------------------------------------------------------------------

	public void rescale() {
		// Requeues itself so that scaling and every bounds change happen on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::rescale);
			return;
		}

		Rectangle bounds = null;

		// Origin is always 0,0. Only the size comes from the parent or from the default screen.
		if (GraphicsEnvironment.isHeadless()) {
			bounds = new Rectangle(0, 0, NDS.DEFAULT_SCREEN_WIDTH, NDS.DEFAULT_SCREEN_HEIGHT);
		} else {
			if (getParent() == null) {
				_log.error("Can't get parent bounds !!! No rescale");
				return;
			}

			bounds = new Rectangle(0, 0, getParent().getBounds().width, getParent().getBounds().height);
		}

		if (scalingMutex.tryAcquire()) {
			try {
				// The first call always resizes, because currentBounds starts null.
				if (!bounds.equals(currentBounds)) {
					_log.info("Start resize view from {} to {}", currentBounds, bounds);
					setBounds(bounds);
					updateScale(bounds);
					currentBounds = bounds;
				} else {
					_log.info("No resizing is needed, original Size = " + originalSize + ", currentBounds = " + currentBounds + ", current Factor = " + currentFactor);
					// The original size may have been set after the last resize, so the factor is
					// checked again.
					updateScale(bounds);
				}
				// Runs in both branches, since a changed factor moves the content layers even when
				// the view size is unchanged.
				layoutLayers(bounds);
				// The loading label always covers the whole view.
				_loading.setBounds(bounds);
			} finally {
				scalingMutex.release();
			}
		} else {
			_log.error("Scaling mutex is busy, cancel task");
		}
	}

	/**
	 * Bounds are set only where they differ, which avoids needless revalidation of unchanged
	 * layers.
	 */
	private void layoutLayers(Rectangle viewBounds) {
		Rectangle content = getContentBounds(viewBounds);

		layers.setBounds(viewBounds);

		// The front-front overlay covers the whole view, the others only the content area
		for (int i = 0; i < _layers.length; i++) {
			Rectangle target = i == NDS_FRONTFRONT ? viewBounds : content;

			if (!target.equals(_layers[i].getBounds())) {
				_layers[i].setBounds(target);
			}
		}
	}

	/**
	 * For example, a view of 1600x900, an 800x600 original and factor 1.5 give 1200x900 at (200,
	 * 0). Integer division rounds odd margins down.
	 */
	private Rectangle getContentBounds(Rectangle viewBounds) {
		if (originalSize == null) {
			return new Rectangle(0, 0, viewBounds.width, viewBounds.height);
		}

		int width = (int) Math.round(originalSize.width * currentFactor);
		int height = (int) Math.round(originalSize.height * currentFactor);

		return new Rectangle((viewBounds.width - width) / 2, (viewBounds.height - height) / 2, width, height);
	}

	/**
	 * Does nothing until both bounds and originalSize exist.
	 */
	private void updateScale(Rectangle newBounds) {
		if (newBounds == null || getOriginalSize() == null)
			return;

		Dimension size = getOriginalSize();

		double zoomW = newBounds.width / size.getWidth();
		double zoomH = newBounds.height / size.getHeight();

		// The smaller ratio keeps the aspect ratio. 1600x900 over 800x600 gives min(2.0, 1.5) =
		// 1.5, leaving side margins.
		double zoomFactor = Math.min(zoomW, zoomH);

		// Exact double comparison; applyZoom runs only when the factor actually changes.
		if (zoomFactor != currentFactor) {
			_log.info("Resize view from {} to {} : zoom {} -> {}", new Object[] { currentBounds, newBounds, currentFactor, zoomFactor });
			currentFactor = zoomFactor;
			applyZoom(zoomFactor);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// COMPONENT LISTENER
	// ------------------------------------------------------------------------------------------------

	@Override
	public void componentHidden(ComponentEvent arg0) {
	}

	@Override
	public void componentMoved(ComponentEvent arg0) {
	}

	@Override
	public void componentResized(ComponentEvent arg0) {
		// The label follows the new size at once; rescale then fits the layers.
		SwingUtilities.invokeLater(() -> {
			_loading.setBounds(0, 0, arg0.getComponent().getWidth(), arg0.getComponent().getHeight());
		});

		rescale();
	}

	@Override
	public void componentShown(ComponentEvent arg0) {
		SwingUtilities.invokeLater(() -> {
			_layers[NDS_LINK].repaint();
			repaint();
		});
	}

	/**
	 * At factor 1 children are left untouched.
	 */
	@Override
	public void componentAdded(ContainerEvent arg0) {
		if (currentFactor == 1)
			return;

		Component c = arg0.getChild();
		// Font size and bounds are multiplied by the factor and truncated. At 1.5, a 12-point font
		// becomes 18 and bounds (10,20,100,40) become (15,30,150,60).
		c.setFont(c.getFont().deriveFont((float) (c.getFont().getSize() * currentFactor)));

		c.setBounds((int) (c.getBounds().x * currentFactor), (int) (c.getBounds().y * currentFactor), (int) (c.getBounds().width * currentFactor),
				(int) (c.getBounds().height * currentFactor));
	}

	@Override
	public void componentRemoved(ContainerEvent arg0) {
		// Removing from a container that is not the child's parent does nothing, so each layer can
		// be tried.
		for (JComponent panel : _layers)
			panel.remove(arg0.getComponent());
	}

	public Boolean isValidated() {
		return validated;
	}

	public void setValidated(Boolean validated) {
		this.validated = validated;
		// The repaint is queued on the event thread.
		SwingUtilities.invokeLater(() -> repaint());
	}

	public void setExpired(boolean expired) {
		// The overlay is toggled only when the splash setting is on.
		if (NDS._conf._splashEnabled)
			_layers[NDS_FRONTFRONT].setVisible(expired);
	}

	public NHDSModel getModel() {
		return model;
	}

	public Boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(Boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * getImage holds streamLock so concurrent callers share the single streamFrame buffer one at a
	 * time.
	 */
	private final Object streamLock = new Object();
	private BufferedImage streamFrame = null;

	@Override
	public byte[] getImage() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (originalSize == null) {
			return baos.toByteArray();
		}

		synchronized (streamLock) {
			// A new buffer is allocated only when originalSize changes; otherwise the same one is
			// repainted.
			if (streamFrame == null || streamFrame.getWidth() != originalSize.width || streamFrame.getHeight() != originalSize.height) {
				streamFrame = new BufferedImage(originalSize.width, originalSize.height, BufferedImage.TYPE_INT_RGB);
			}

			paintToImage(streamFrame, false);

			try {
				ImageIO.write(streamFrame, "jpg", baos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return baos.toByteArray();
	}
}
