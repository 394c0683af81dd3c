/*
 * Abstract Swing component holding public display settings for screen objects, such as id,
 * z-layer, font, text, icon, colours and alignment. getLayer exposes the layer, and updatePaint is
 * an empty hook that subclasses can override.
 */
package fr.pelsator.nds.player.objects;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

public abstract class NDSObject extends JComponent
{
	private static final long serialVersionUID = 4265033120545540989L;
	public int m_iId = 0;
	public int m_iLayer = 0; // le plus "avancé" en z
	public Font m_fFont = Font.decode("Arial - Plain - 17");
	public boolean m_bDefil = false;
	public int m_iIconTextGap = 0;
	public String m_sIconPath = null;
	public String m_sIconFilename = null;
	public String m_sOldIconFilename = "";
	/**
	 * The default text is the four-character string "null", not a null reference.
	 */
	public String m_sText = "null";
	public Color m_cForeground = Color.white;
	public Color m_cBackground = Color.white;
	public Color m_ColForeground2 = Color.decode("#000000");
	public Color m_ColBackground2 = Color.decode("#000000");
	public Color m_ColForeground1 = Color.decode("#000000");
	public Color m_ColBackground1 = Color.decode("#000000");
	
	public int m_iHAlignement = 0;
	public int m_iHTextPosition = 0;
	public int m_iVAlignement = 0;
	public int m_iVTextPosition = 0;

	public int getLayer() {
		return m_iLayer;
	}

	public void updatePaint()
	{
	}
}
