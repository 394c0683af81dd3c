/*
 * Holds the geometry and style of a two-arrow link drawn on an ArrowLinkPanel. Callers set the
 * public fields directly and then call refresh(). It copies them into a single ArrowLinkData and
 * initialises it, and only the first successful call registers that data with the panel; later
 * calls update the same object. The "Out" settings drive arrow 1 and the "In" settings drive arrow
 * 2, while print() logs the style fields for diagnosis.
 */
package fr.pelsator.nds.player.objects;

import fr.fenvavio.ui.Components.Arrows.ArrowLinkData;
import fr.fenvavio.ui.Components.Arrows.ArrowLinkPanel;

import java.awt.Color;
import java.awt.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Link {
	private final static Logger _log = LoggerFactory.getLogger(Link.class);
	/**
	 * One data object reused by every refresh; the panel receives this same instance once, so
	 * later field changes reach the view through it.
	 */
	final ArrowLinkData link = new ArrowLinkData();
	final ArrowLinkPanel linksPanel; // to update view
	public int m_iX1 = 0; // ancor1
	public int m_iY1 = 0;
	public int m_iX2 = 0;
	public int m_iY2 = 0;// ancor2
	public int m_iX3 = 0; // position text
	public int m_iY3 = 0;

	/**
	 * Set only after addArrowLink has run, so the same link is never added to the panel twice.
	 */
	private boolean m_bIsCreated = false; // true if added to view

	public Color _InArrowColor = null; // In Color
	public Color _OutArrowColor = null; // Out Color
	public Boolean _OutArrowDashed = false; // is Out dashed
	public Boolean _InArrowDashed = false; // is In dashed

	public Boolean _OutVisible = true;
	public Boolean _InVisible = true;

	public String _text = null; // Central text display
	public String _InArrowText = null; // In arrow text
	public String _OutArrowText = null; // Out arrow text

	public Color _InArrowTextColor = null; // In text color
	public Color _OutArrowTextColor = null; // Out text color

	public Color _InBorderColor = null; // In dashed border color
	public Color _OutBorderColor = null; // Out dashed border color

	public int _InTextPosition = 75; // in text position
	public int _OutTextPosition = 75; // out text position
	public float _InStrokeSize = 7; // in link size
	public float _OutStrokeSize = 7; // out link size

	/**
	 * The three points are the two arrow anchors and the middle text position, stored as given;
	 * nothing reaches the panel until refresh() is called.
	 */
	public Link(ArrowLinkPanel linksPanel, int startX1, int startY1, int startX2, int startY2, int startX3, int startY3) {
		this.linksPanel = linksPanel;
		this.m_iX1 = startX1;
		this.m_iY1 = startY1;
		this.m_iX2 = startX2;
		this.m_iY2 = startY2;
		this.m_iX3 = startX3;
		this.m_iY3 = startY3;
	}

	public void print() {
		_log.info("-- LINK CLASS --");
		_log.info("_InArrowColor=" + _InArrowColor);
		_log.info("_OutArrowColor=" + _OutArrowColor);
		_log.info("_OutArrowDashed=" + _OutArrowDashed);
		_log.info("_InArrowDashed=" + _InArrowDashed);
		_log.info("_text=" + _text);
		_log.info("_InArrowText=" + _InArrowText);
		_log.info("_OutArrowText=" + _OutArrowText);
		_log.info("_InArrowTextColor=" + _InArrowTextColor);
		_log.info("_OutArrowTextColor=" + _OutArrowTextColor);
		_log.info("_InBorderColor=" + _InBorderColor);
		_log.info("_OutBorderColor=" + _OutBorderColor);
		_log.info("_InTextPosition=" + _InTextPosition);
		_log.info("_OutTextPosition=" + _OutTextPosition);
		_log.info("_InStrokeSize=" + _InStrokeSize);
		_log.info("_OutStrokeSize=" + _OutStrokeSize);
		_log.info("-- LINK CLASS END --");

	}

	public void refresh() {
		try {
			final Point p1 = new Point(this.m_iX1, this.m_iY1);
			final Point p2 = new Point(this.m_iX2, this.m_iY2);
			final Point p3 = new Point(this.m_iX3, this.m_iY3);

			link.setSource1(p1);
			link.setSource2(p2);
			link.setMiddle(p3);
			// The middle text is always drawn in white; no field controls its colour.
			link.setMiddleText(_text, Color.WHITE);

			link.setArrow1StrokeColor(_OutArrowColor);
			link.setArrow2StrokeColor(_InArrowColor);

			// Dashed arrows get a stroke pattern of 1 then 25, solid ones 1 then 0; a null
			// _OutArrowDashed or _InArrowDashed fails unboxing here with a NullPointerException.
			if (_OutArrowDashed)
				link.setArrow1StrokePattern(new float[] { 1.0f, 25.0f });
			else
				link.setArrow1StrokePattern(new float[] { 1.0f, 0.0f });

			if (_InArrowDashed)
				link.setArrow2StrokePattern(new float[] { 1.0f, 25.0f });
			else
				link.setArrow2StrokePattern(new float[] { 1.0f, 0.0f });

			link.setArrow1DashedStroke(_OutArrowDashed, _OutBorderColor);
			link.setArrow2DashedStroke(_InArrowDashed, _InBorderColor);

			link.setArrow1Text(_OutArrowText, _OutArrowTextColor, _OutTextPosition);
			link.setArrow2Text(_InArrowText, _InArrowTextColor, _InTextPosition);

			link.setArrow1Stroke(_OutStrokeSize);
			link.setArrow2Stroke(_InStrokeSize);

			link.setArrow1visible(_OutVisible);
			link.setArrow2visible(_InVisible);

			link.init();

			if (!m_bIsCreated) {
				linksPanel.addArrowLink(link);
				m_bIsCreated = true;
			}
		} catch (NullPointerException e) {
			// Any NullPointerException stops the remaining steps and is only printed; if it
			// happens before addArrowLink, m_bIsCreated stays false and the next refresh() tries
			// to register the link again.
			e.printStackTrace();
		}
	}

}
