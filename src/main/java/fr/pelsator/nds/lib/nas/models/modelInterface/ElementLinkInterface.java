package fr.pelsator.nds.lib.nas.models.modelInterface;

/**
 * Accessors shared by ElementLinkModel and ElementLinkModelComponent.
 */
public interface ElementLinkInterface {
	String getM_sText();
	void setM_sText(String m_sText);
	int getM_iGraphicAreaId();
	void setM_iGraphicAreaId(int m_iGraphicAreaId);
	int getM_iGraphicElementId();
	void setM_iGraphicElementId(int m_iGraphicElementId);
	String getM_sObjectInterface1();
	void setM_sObjectInterface1(String m_sObjectInterface1);
	int getM_iPercentage1();
	void setM_iPercentage1(int iPercentage1);
	int getM_iPercentage2();
	void setM_iPercentage2(int iPercentage2);
	void setM_iXOrigine(int m_iXOrigine);
	void setM_iYOrigine(int m_iYOrigine);
	void setM_iXDestination(int m_iXDestination);
	void setM_iYDestination(int m_iYDestination);
	void setM_iXCenter(int m_iXCenter);
	void setM_iYCenter(int m_iYCenter);
	int getM_iXOrigine();
	int getM_iYOrigine();
	int getM_iXDestination();
	int getM_iYDestination();
	int getM_iXCenter();
	int getM_iYCenter();
	int getM_iLayer();
	void setM_iLayer(int m_iLayer);
	String getM_sFontPolice();
	void setM_sFontPolice(String m_sFontPolice);
	int getM_iFontSize();
	void setM_iFontSize(int m_iFontSize);
	String getM_sFontStyle();
	void setM_sFontStyle(String m_sFontStyle);
	String getM_sExternal_Id();
	void setM_sExternal_Id(String sExternalId);
	String getM_sXmlExternalId();
	void setM_sXmlExternalId(String sXmlExternalId);
	int getM_iStrokeSize2();
	void setM_iStrokeSize2(int iLineThickness2);
	int getM_iStrokeSize1();
	void setM_iStrokeSize1(int iLineThickness1);
	String getM_sGraphicViewId();
	void setM_sGraphicViewId(String sGraphicViewId);
	int getM_iAreaModelId();
	String getM_sViewModelId();
	void setM_iAreaModelId(int iAreaModelId);
	void setM_sViewModelId(String sViewModelId);
}
