/*
 * Gradient label whose icon is built from an image file, an optional tint colour and an optional
 * bottom-right overlay. The setters only record these three inputs, and refreshImage() must be
 * called afterwards to build and apply the image. It reuses a static LRU cache shared by all
 * labels and skips all work when the inputs, including each file's modification time, match what
 * was last applied.
 */
package fr.pelsator.nds.player.objects;

import fr.fenvavio.ui.Components.GradientLabel;
import fr.fenvavio.ui.ImageFilter;
import fr.pelsator.nds.player.common.global;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NhdsLabel extends GradientLabel {
	private final static Logger _log = LoggerFactory.getLogger(NhdsLabel.class);
	public int m_iId = 0;
	public int m_iLayer = 0; // le plus "avancé" en z
	public boolean m_bDefil = false;
	public boolean m_bInitialized = false;

	public Color m_ColForeground2 = Color.decode("#000000");
	public Color m_ColBackground2 = Color.decode("#000000");
	public Color m_ColForeground1 = Color.decode("#000000");
	public Color m_ColBackground1 = Color.decode("#000000");

	public int m_iIconTextGap = 0;
	public String m_sIconPath = global.imagePath;
	private String m_sIconFilename = null;
	private String m_sIconBottomRightFilename = null;
	private Color m_cIconColorChangeDest = null;


	/**
	 * Null-safe inequality: two nulls count as equal, a single null differs, otherwise equals()
	 * decides.
	 */
	private static boolean changed(final Object current, final Object next) 
	{
	      if ((current == null) && (next == null)) return false;
	      if ((current == null) || (next == null)) return true;
	      return !current.equals(next);
	}

	
	public void setIconFilename(final String m_sIconFilename) 
	{
		if (changed(this.m_sIconFilename, m_sIconFilename)) {
		   this.m_sIconFilename = m_sIconFilename;
		}
	}
	
	public void setIconBottomRightFilename(final String m_sIconBottomRightFilename) 
	{
		if (changed(this.m_sIconBottomRightFilename, m_sIconBottomRightFilename)) {
		   this.m_sIconBottomRightFilename = m_sIconBottomRightFilename;
		}
	}
	
	public void setIconColorChange(final Color m_cIconColorChange) 
	{
		if (changed(m_cIconColorChangeDest, m_cIconColorChange)) {
		   m_cIconColorChangeDest = m_cIconColorChange;
		}
	}

	@Override
	public void setVerticalTextPosition(int textPosition) 
	{
		// TOP or BOTTOM places the text above or below the icon, so the gap is reset to 0.
		if ( (textPosition == NhdsLabel.BOTTOM) || (textPosition == NhdsLabel.TOP) ) {
			this.setIconTextGap(0);
		}
		super.setVerticalTextPosition(textPosition);
	}

	/**
	 * Cache LRU des images traitées, indexé par la clé d'accès de imageKey().
	 * LinkedHashMap en ordre d'accès : l'entrée la plus ancienne est retirée
	 * au-delà de IMAGE_CACHE_SIZE.
	 */
	private static final int IMAGE_CACHE_SIZE = 256;

	/**
	 * Access-ordered, so every get or put counts as a use; adding the 257th entry evicts the least
	 * recently used one, keeping at most 256 images. Synchronized because the static map is shared
	 * by every label.
	 */
	private static final Map<String, BufferedImage> IMAGE_CACHE = Collections.synchronizedMap(
			new LinkedHashMap<String, BufferedImage>(IMAGE_CACHE_SIZE, 0.75f, true) {

				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
					return size() > IMAGE_CACHE_SIZE;
				}
			});

	/** Cle ayant servi a la dernière application */
	private String m_sAppliedImageKey = null;

	/** Clé d'accès pour une reference "fichier @ mtime". evite une relecture
	    si le fichier n'a pas veritablement changé. */
	private static String fileKey(final String filename) {
		if (filename == null) return "";
		final File file = new File(filename);
		// For example "a.png" last modified at 42 gives "a.png@42", and a missing file gives
		// "a.png@-1", so the key changes once the file appears or is rewritten.
		return filename + "@" + (file.isFile() ? file.lastModified() : -1);
	}
	
	/** Cle d'accès pour pour l'image de ce label */
	private String imageKey() {
		// With that icon, no overlay and pure red as the tint, the key is "a.png@42||-65536".
		return fileKey(m_sIconFilename) + "|" + fileKey(m_sIconBottomRightFilename) + "|"
				+ ((m_cIconColorChangeDest != null) ? (Object) m_cIconColorChangeDest.getRGB() : "");
	}
	
	/**
	 * Applique l'image de l'icone au label si elle n'est pas deja appliquee, en
	 * utilisant un cache.
	 */
	public void refreshImage() {
		final String key = imageKey();
		if (key.equals(m_sAppliedImageKey)) {
			return; // deja conforme
		}
		// Recorded before loading, so a missing or undecodable file is not retried until the key
		// changes.
		m_sAppliedImageKey = key;
		if ((m_sIconFilename == null) || !new File(m_sIconFilename).isFile()) {
			setIcon(null);
			return;
		}
		try {
			// reutilise l'image traitee si deja calculee
			BufferedImage img = IMAGE_CACHE.get(key);
			if (img == null) {
				final File file = new File(m_sIconFilename);
				img = ImageIO.read(file);
				// ImageIO returns null for a format it cannot decode; the icon is cleared and the
				// key kept.
				if (img == null) {
					setIcon(null);
					return;
				}
				// The tint is applied before the overlay is added, so the overlay icon is not
				// passed through the tint.
				if (m_cIconColorChangeDest != null) {
					img = ImageFilter.coloredImage(img, m_cIconColorChangeDest);
				}
				if (m_sIconBottomRightFilename != null) {
					final File iconFile = new File(m_sIconBottomRightFilename);
					if (iconFile.isFile()) {
						final BufferedImage extraIcon = ImageIO.read(iconFile);
						img = ImageFilter.addIconOnBottomRight(img, extraIcon);
					}
				}
				// The processed result is cached, so any label with the same inputs skips reading
				// and filtering.
				IMAGE_CACHE.put(key, img);
			}
			setImage(img);
		} catch (final IOException e) {
			_log.error("Image Processing", e);
			// Clearing the key lets the next call retry after an I/O error.
			m_sAppliedImageKey = null;
			setIcon(null);
		}
	}

}
