/*
 * Draws a dark status banner with a checkered background and an orange bottom rule. A scaled icon
 * sits at the left, with a large title, a smaller subtitle and a progress bar beside it. The panel
 * listens to its own resize events. Each resize runs updateBounds, which recomputes the icon
 * scale, the text column start, both fonts and the bar position from the new height, and
 * paintComponent then draws with those values. The progress bar is the only child and is placed by
 * hand, while text and progress setters store values or forward them to the bar and request a
 * repaint.
 */
package fr.pelsator.nds.player.objects;

import fr.fenvavio.ui.Components.JLabelImage;
import fr.fenvavio.ui.ProgressBarLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class StatusBar extends JPanel implements ComponentListener,ContainerListener
{
	/** Version ID */
	private static final long serialVersionUID = -8088133146347801585L;
	/**
	 * Loaded once in the constructor; updateBounds and paintComponent read its width and height,
	 * so the resource must be found on the classpath.
	 */
	private final BufferedImage icon;
	/**
	 * Scale applied to the icon so it fills the panel height minus the top and bottom margins;
	 * stays 1 until the first resize.
	 */
	private double iconRatioTarget;
	/**
	 * X where title, subtitle and progress bar start: the scaled icon width plus an 8 px gap.
	 */
	private int afterIconX;
	/**
	 * Pixels kept free above and below the icon and above the progress bar.
	 */
	private int insideHeightMargin = 6;
	
	private Font titleFont;
	private Color titleColor;
	private String title ;
	
	private Font subtitleFont;
	private Color subtitleColor;
	private String subtitle ;
	
	/**
	 * Top edge of the progress bar, also used to put the subtitle baseline just above it.
	 */
	private int yTransfertBar;
	private ProgressBarLabel transfert;
	public StatusBar() {
		// With no layout manager the progress bar keeps exactly the bounds that updateBounds gives
		// it.
		setLayout(null);
		this.addComponentListener(this);
		this.addContainerListener(this);
		icon = getImageResource("/resources/nds.png");
		iconRatioTarget = 1D;
		afterIconX = 0;
		titleFont = Font.decode("Arial-36");
		titleColor = Color.green;
		title = "";
		
		subtitleFont = Font.decode("Arial-12");
		subtitleColor = Color.green;
		subtitle = "Chargement";
		yTransfertBar = 0;
			
			
			// The bar starts hidden and only appears on the first setProgressBarValue call.
			transfert = new ProgressBarLabel();
			transfert.setMaximum(0);
			transfert.setMaximum(100);
			transfert.setBackColor(Color.DARK_GRAY);
			transfert.setGradientColor1(Color.DARK_GRAY);
			transfert.setGradientColor2(Color.gray);
			transfert.setForeground(Color.white);
			transfert.setFont(Font.decode("Arial-16"));
			transfert.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
			transfert.setOpaque(true);
			transfert.setVisible(false);
			this.setOpaque(true);
			this.setBackground(Color.DARK_GRAY);
			this.add(transfert);
	}
	
	/**
	 * Reveals the bar if hidden, then shows the value both as the fill and as the bar's text; the
	 * number is passed as is, so it is read against the 0 to 100 range set in the constructor.
	 */
	public void setProgressBarValue(int percentage) {
		if(transfert == null)
			return;
		if(!transfert.isVisible())
			transfert.setVisible(true);
	
		transfert.setValue(percentage);
		try {
			transfert.setText(Integer.toString(percentage));
		}catch(Exception e){}
		this.repaint();
	}
	
	/**
	 * Hides the bar and clears its value and text, so the next setProgressBarValue starts from an
	 * empty bar.
	 */
	public void setProgressBarFinished() {
		if(transfert == null)
			return;
		transfert.setVisible(false);
		transfert.setValue(0);
		transfert.setText("");
		
		this.repaint();
	}

	/**
	 * Keeps the current title color.
	 */
	public void setTitle(String text) {
		title = text;
		this.repaint();
	}
	public void setTitle(String text, Color color) {
		title = text;
		titleColor = color;
		this.repaint();
	}
	public void setSubtitle(String text) {
		subtitle = text;
		this.repaint();
	}
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSubtitle(String text,Color color) {
		subtitle = text;
		subtitleColor = color;
		this.repaint();
	}
	
	/**
	 * Everything scales from the panel height. For a height of 52 and an icon 40 px tall,
	 * iconRatioTarget is (52 - 12) / 40 = 1.0, the title font is Arial-17 (52 / 3 truncated) and
	 * the subtitle font Arial-8. yTransfertBar is 52 - 6 - 8 - 2 = 36, and the bar is one sixth of
	 * the width (280 px at 1680) and 8 px tall. Fonts set through the setters are replaced here on
	 * every resize.
	 */
	private void updateBounds(Rectangle bounds) {
		iconRatioTarget = (bounds.getHeight() - insideHeightMargin*2) / (double) icon.getHeight();
		afterIconX = (int)(icon.getWidth() * iconRatioTarget) + 8;
		titleFont = Font.decode("Arial-" + (int)(bounds.getHeight()/3));
		subtitleFont = Font.decode("Arial-" + (int)(bounds.getHeight()/6));
		yTransfertBar = (int)bounds.getHeight() - insideHeightMargin - (int)(bounds.getHeight()/6)-2;
		transfert.setBounds(afterIconX, yTransfertBar , (int)(bounds.getWidth()/6), (int)(bounds.getHeight()/6));
		System.out.println(transfert.getBounds());
		this.repaint();
	}
	/**
	 * Shared by every instance; used both as the panel's rendering hints and as the interpolation
	 * settings of the icon scaling op, where the static block selects bilinear interpolation.
	 */
	private static RenderingHints m_renderingHintsImg = new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
	static final Color color1;
	static final Color color2;
	static
	{
	    m_renderingHintsImg.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	    m_renderingHintsImg.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    m_renderingHintsImg.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	    m_renderingHintsImg.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	    m_renderingHintsImg.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	    m_renderingHintsImg.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    // Two near-black shades for the checkered background.
	    color1 = Color.decode("#040404");
	    color2 = Color.decode("#1A1A1A");
	}
	@Override
	public void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHints(m_renderingHintsImg);
		// Cells are laid on a 5 px pitch with one extra row and column, so the grid reaches past
		// the right and bottom edges when the size is not a multiple of 5.
		final int nbrow = (getHeight() / 5) + 1;
        final int nbcol = (getWidth() / 5) + 1;
        int x = 0;
        int y = 0;
        for (int row = 0; row < nbrow; row++) {       
            for (int col = 0; col < nbcol; col++) {
            	x = 5 * col;
                y = 5 * row;
            	
                // Matching row and column parity gives a checkerboard. Each 20 px square is
                // overdrawn by the cells to its right and below, so only its top-left 5 px stays
                // visible.
                if (row % 2 == col % 2) {
                    graphics.setColor(color1);
                } else {
                    graphics.setColor(color2);
                }
                g2.fillRect(x, y, 20, 20);
            }
        }
		g2.setColor(Color.ORANGE);
		g2.setStroke(new BasicStroke(1F));
		// Orange rule 2 px above the bottom edge.
		g2.drawLine(0, getHeight()-2, getWidth(), getHeight()-2);
        // Rebuilt on each paint so it follows the iconRatioTarget from the latest resize.
        AffineTransformOp bilinearScaleOp = new AffineTransformOp(
	            AffineTransform.getScaleInstance(iconRatioTarget,iconRatioTarget) , m_renderingHintsImg);
		// Drawn at x 4 and y insideHeightMargin, so the scaled icon sits inside the vertical
		// margins.
		g2.drawImage(icon,bilinearScaleOp,4,insideHeightMargin);
		g2.setFont(titleFont);
		g2.setColor(titleColor);
		// Baseline is the font size plus 4, so the title's top sits near the panel top; with
		// Arial-17 it lands at y 21.
		g2.drawString(title, afterIconX, 4+titleFont.getSize());
		g2.setFont(subtitleFont);
		g2.setColor(subtitleColor);
		// Baseline sits 4 px above the bar's top edge: with yTransfertBar 36 it is 36 - 6 + 2 =
		// 32.
		g2.drawString(subtitle, afterIconX, (yTransfertBar-insideHeightMargin)+2);
	}
	/**
	 * Loads an image from the classpath relative to JLabelImage's class, so a path starting with a
	 * slash resolves from the classpath root. Returns null for a null or empty path, a missing
	 * resource or a read error, and prints the error's stack trace.
	 */
	public static BufferedImage getImageResource(String sPath)
    {
        if (null == sPath || sPath.length() == 0)
        {
            return null;
        }
        try
        {
            // access to resources image as bytes
            URL urlPath = JLabelImage.class.getResource(sPath);
            if (null == urlPath)
            {
                return null;
            }
            // Read image and flush
            BufferedImage image = ImageIO.read(urlPath);
            image.flush();
            return image;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Fail
        return null;
    }
	/**
	 * Demo: a 1680 px wide frame holding a 52 px status bar that shows the progress bar at 60.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setUndecorated(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
		frame.setLayout(null);
		frame.getContentPane().setLayout(null);
		frame.setBounds(0, 0, 1680, 100);
		frame.setVisible(true);
		frame.setBackground(Color.white);
		frame.getContentPane().setBackground(Color.black);
		frame.setVisible(true);
		StatusBar sb = new StatusBar();
		frame.getContentPane().add(sb);
		// Setting the bounds fires componentResized, which lays out the icon, fonts and bar before
		// the progress call.
		sb.setBounds(0,0,1680,52);
		sb.setProgressBarValue(60);
	}
	@Override
	public void componentAdded(ContainerEvent e) {
		
	}
	@Override
	public void componentRemoved(ContainerEvent e) {
		
	}
	@Override
	public void componentResized(ComponentEvent e) {
		// The only listener method with a body; it recomputes the layout from the panel's new
		// bounds.
		updateBounds(getBounds());
	}
	@Override
	public void componentMoved(ComponentEvent e) {
		
	}
	@Override
	public void componentShown(ComponentEvent e) {
		
	}
	@Override
	public void componentHidden(ComponentEvent e) {
		
	}
	public Font getTitleFont() {
		return titleFont;
	}
	/**
	 * Does not repaint, and the next resize replaces this font through updateBounds.
	 */
	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}
	public Font getSubtitleFont() {
		return subtitleFont;
	}
	public void setSubtitleFont(Font subtitleFont) {
		this.subtitleFont = subtitleFont;
	}
	public void setTitleColor(Color titleColor) {
		this.titleColor = titleColor;
	}
	public void setSubtitleColor(Color subtitleColor) {
		this.subtitleColor = subtitleColor;
	}
}
