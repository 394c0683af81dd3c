/*
 * Carries the same link state as ElementLinkModel, field for field and with the same defaults, but
 * as a Swing JComponent, so the object itself can be added to a component tree. Each field is
 * tagged through @MyAnnotation with a name from GlobalElementSql and read or written through the
 * ElementLinkInterface getters and setters. None of these setters touches JComponent's own
 * properties: the font fields do not change getFont(), and the coordinate fields are separate from
 * the component's bounds. Zero percentages are ignored, and only the coordinate setters can be
 * overridden.
 */
package fr.pelsator.nds.lib.nas.models;

import static fr.pelsator.nds.lib.nas.models.GlobalElementSql.*;

import fr.pelsator.nds.lib.nas.models.modelInterface.ElementLinkInterface;

import javax.swing.JComponent;

/**
 * No constructor is declared, so JComponent's no-argument constructor runs and the fields take the
 * defaults below.
 */
public class ElementLinkModelComponent extends JComponent implements ElementLinkInterface {
	/**
	 * JComponent is Serializable; a fixed id stops the runtime from computing one from the class
	 * shape, so adding a method does not by itself make previously written streams unreadable.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Null until setM_sGraphicViewId runs; the component's own name property is unrelated.
	 */
	@MyAnnotation(name = COMPONENT_VIEW_ID)
	 protected String m_sGraphicViewId;
	
	/**
	 * Both ids start at -1 and any int is accepted by their setters, negatives included.
	 */
	@MyAnnotation(name=AREA_ID)
	 protected int m_iGraphicAreaId=-1;
	
	@MyAnnotation(name=COMPONENT_ID)
	 protected int m_iGraphicElementId=-1;
	
	/**
	 * Both percentages start at 75, a value their setters keep whenever they are given 0.
	 */
	@MyAnnotation(name=LINK_PERCENTAGE1)
	 protected int m_iPercentage1=75;
	
	@MyAnnotation(name=LINK_PERCENTAGE2)
	 protected int m_iPercentage2=75;
	
	/**
	 * Stroke sizes start at 9 and, unlike the percentages, accept 0.
	 */
	@MyAnnotation(name=LINK_STROKE_SIZE1)
	 protected int m_iStrokeSize1=9;
	
	@MyAnnotation(name=LINK_STROKE_SIZE2)
	 protected int m_iStrokeSize2=9;
	
	@MyAnnotation(name=COMPONENT_DATA_UUID)
	 protected String m_sObjectInterface1="";

	/**
	 * These font fields are separate from JComponent's font: setting them leaves getFont() as it
	 * was.
	 */
	@MyAnnotation(name = COMPONENT_FONT)
	 protected String m_sFontPolice;
	
	@MyAnnotation(name = COMPONENT_FONT_STYLE)
	 protected String m_sFontStyle;
	@MyAnnotation(name = COMPONENT_FONT_SIZE)
	 protected int m_iFontSize;

	
	@MyAnnotation(name = COMPONENT_TEXT)
	protected String m_sText;
	
	/**
	 * Link coordinates start at -1 and are independent of getX()/getY() and setBounds; moving the
	 * component does not change them.
	 */
	@MyAnnotation(name=AREA_LINK_X1)
	 protected int m_iXOrigine=-1;

	@MyAnnotation(name=AREA_LINK_Y1)
	protected int m_iYOrigine=-1;

	@MyAnnotation(name=AREA_LINK_X2)
	protected int m_iXDestination=-1;

	@MyAnnotation(name=AREA_LINK_Y2)
	protected int m_iYDestination=-1;

	@MyAnnotation(name=AREA_LINK_X3)
	 protected int m_iXCenter=-1;

	@MyAnnotation(name=AREA_LINK_Y3)
	 protected int m_iYCenter=-1;

	/**
	 * Uses the area-level zone_layer name; it starts at 0 and is separate from any Swing layering.
	 */
	@MyAnnotation(name=AREA_COMPONENT_FONT_LAYER)
 protected int m_iLayer;
	/**
	 * Both external ids start non-null; the font and text strings start null.
	 */
	@MyAnnotation(name = COMPONENT_EXTERNAL_ID)
	 protected String m_sExternal_Id="";
	
	@MyAnnotation(name=COMPONENT_XML_EXTENAL_ID)
	 protected String m_sXmlExternalId="";
	
	/**
	 * Model ids start at 0 (ints) or null (strings).
	 */
	@MyAnnotation(name=AREA_MODEL_AREA_ID)
	protected int m_iAreaModelId;
	
	@MyAnnotation(name=AREA_MODEL_VIEW_ID)
	protected String m_sViewModelId;
	
	@MyAnnotation(name=AREA_MODEL_COMPONENT_ID)
	protected int m_iComponentModelId;

	@MyAnnotation(name=AREA_MODEL_COMPONENT_AREA_ID)
	protected int m_iAreaComponentModelId;

	@MyAnnotation(name=AREA_MODEL_LINK_ID)
	protected String m_sLinkModelId;
	/**
	 * @return the m_sText
	 */
    @Override
	public final String getM_sText() {
		return m_sText;
	}
	/**
	 * @param m_sText the m_sText to set
	 */
    @Override
	public final void setM_sText(String m_sText) {
		this.m_sText = m_sText;
	}
	@Override
	public final int getM_iGraphicAreaId() {
		return m_iGraphicAreaId;
	}
	@Override
	public final void setM_iGraphicAreaId(int m_iGraphicAreaId) {
		this.m_iGraphicAreaId = m_iGraphicAreaId;
	}
	@Override
	public final int getM_iGraphicElementId() {
		return m_iGraphicElementId;
	}
	@Override
	public final void setM_iGraphicElementId(int m_iGraphicElementId) {
		this.m_iGraphicElementId = m_iGraphicElementId;
	}
	@Override
	public final String getM_sObjectInterface1() {
		return m_sObjectInterface1;
	}
	@Override
	public final void setM_sObjectInterface1(String m_sObjectInterface1) {
		this.m_sObjectInterface1 = m_sObjectInterface1;
	}
	@Override
	public final int getM_iPercentage1() {
		return m_iPercentage1;
	}
	@Override
	public final void setM_iPercentage1(int iPercentage1) {
		// Zero is skipped, so setM_iPercentage1(0) keeps the current value, 75 on a new instance;
		// any other int, negatives included, is stored.
		if(0!=iPercentage1)
		{
			this.m_iPercentage1 = iPercentage1;
		}
	}
	@Override
	public final int getM_iPercentage2() {
		return m_iPercentage2;
	}
	@Override
	public final void setM_iPercentage2(int iPercentage2) {
		// Only the assignment is governed by the if, as no braces are used.
		if(0!=iPercentage2)
			this.m_iPercentage2 = iPercentage2;
	}
	/**
	 * The coordinate setters are the only ones not final, so subclasses may override them; the
	 * getters stay final.
	 */
	@Override
	public  void setM_iXOrigine(int m_iXOrigine) {
		this.m_iXOrigine = m_iXOrigine;
	}
	@Override
	public  void setM_iYOrigine(int m_iYOrigine) {
		this.m_iYOrigine = m_iYOrigine;
	}
	@Override
	public  void setM_iXDestination(int m_iXDestination) {
		this.m_iXDestination = m_iXDestination;
	}
	@Override
	public  void setM_iYDestination(int m_iYDestination) {
		this.m_iYDestination = m_iYDestination;
	}
	@Override
	public  void setM_iXCenter(int m_iXCenter) {
		this.m_iXCenter = m_iXCenter;
	}
	@Override
	public  void setM_iYCenter(int m_iYCenter) {
		this.m_iYCenter = m_iYCenter;
	}
	/**
	 * @return the m_iXOrigine
	 */
    @Override
	public final int getM_iXOrigine() {
		return m_iXOrigine;
	}
	/**
	 * @return the m_iYOrigine
	 */
    @Override
	public final int getM_iYOrigine() {
		return m_iYOrigine;
	}
	/**
	 * @return the m_iXDestination
	 */
    @Override
	public final int getM_iXDestination() {
		return m_iXDestination;
	}
	/**
	 * @return the m_iYDestination
	 */
    @Override
	public final int getM_iYDestination() {
		return m_iYDestination;
	}
	/**
	 * @return the m_iXCenter
	 */
    @Override
	public final int getM_iXCenter() {
		return m_iXCenter;
	}
	/**
	 * @return the m_iYCenter
	 */
    @Override
	public final int getM_iYCenter() {
		return m_iYCenter;
	}
	@Override
	public final int getM_iLayer() {
		return m_iLayer;
	}
	@Override
	public final void setM_iLayer(int m_iLayer) {
		this.m_iLayer = m_iLayer;
	}
	@Override
	public final String getM_sFontPolice() {
		return m_sFontPolice;
	}
	/**
	 * Stores only the name string here; it is not turned into a java.awt.Font.
	 */
	@Override
	public final void setM_sFontPolice(String m_sFontPolice) {
		this.m_sFontPolice = m_sFontPolice;
	}
	@Override
	public final int getM_iFontSize() {
		return m_iFontSize;
	}
	@Override
	public final void setM_iFontSize(int m_iFontSize) {
		this.m_iFontSize = m_iFontSize;
	}
	@Override
	public final String getM_sFontStyle() {
		return m_sFontStyle;
	}
	@Override
	public final void setM_sFontStyle(String m_sFontStyle) {
		this.m_sFontStyle = m_sFontStyle;
	}
	/**
	 * @return the m_sExternal_Id
	 */
    @Override
	public final String getM_sExternal_Id() {
		return m_sExternal_Id;
	}
	/**
	 * @param sExternalId the m_sExternal_Id to set
	 */
    @Override
	public final void setM_sExternal_Id(String sExternalId) {
		m_sExternal_Id = sExternalId;
	}
	/**
	 * @return the m_sXmlExternalId
	 */
    @Override
	public final String getM_sXmlExternalId() {
		return m_sXmlExternalId;
	}
	/**
	 * @param sXmlExternalId the m_sXmlExternalId to set
	 */
    @Override
	public final void setM_sXmlExternalId(String sXmlExternalId) {
		m_sXmlExternalId = sXmlExternalId;
	}
	/**
	 * @return the m_iStrokeSize2
	 */
    @Override
	public final int getM_iStrokeSize2() {
		return m_iStrokeSize2;
	}
	/**
	 * @param iLineThickness2 the m_iStrokeSize2 to set
	 */
    @Override
	public final void setM_iStrokeSize2(int iLineThickness2) {
		m_iStrokeSize2 = iLineThickness2;
	}
	/**
	 * @return the m_iStrokeSize1
	 */
    @Override
	public final int getM_iStrokeSize1() {
		return m_iStrokeSize1;
	}
	/**
	 * @param iLineThickness1 the m_iStrokeSize1 to set
	 */
    @Override
	public final void setM_iStrokeSize1(int iLineThickness1) {
		// Any int is stored, zero and negatives included.
		m_iStrokeSize1 = iLineThickness1;
	}
	@Override
	public final String getM_sGraphicViewId() {
		return m_sGraphicViewId;
	}
	@Override
	public final void setM_sGraphicViewId(String sGraphicViewId) {
		m_sGraphicViewId = sGraphicViewId;
	}
	@Override
	public final int getM_iAreaModelId() {
		return m_iAreaModelId;
	}
	@Override
	public final String getM_sViewModelId() {
		return m_sViewModelId;
	}
	@Override
	public final void setM_iAreaModelId(int iAreaModelId) {
		this.m_iAreaModelId = iAreaModelId;
	}
	@Override
	public final void setM_sViewModelId(String sViewModelId) {
		this.m_sViewModelId = sViewModelId;
	}
	public final int getM_iComponentModelId() {
		return m_iComponentModelId;
	}
	public final int getM_iAreaComponentModelId() {
		return m_iAreaComponentModelId;
	}
	public final void setM_iComponentModelId(int iComponentModelId) {
		this.m_iComponentModelId = iComponentModelId;
	}
	public final void setM_iAreaComponentModelId(int iAreaComponentModelId) {
		this.m_iAreaComponentModelId = iAreaComponentModelId;
	}
	public final String getM_sLinkModelId() {
		return m_sLinkModelId;
	}
	public final void setM_sLinkModelId(String sLinkModelId) {
		this.m_sLinkModelId = sLinkModelId;
	}

}
