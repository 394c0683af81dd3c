package fr.pelsator.nds.nvs.Controllers;

import edu.emory.mathcs.backport.java.util.Collections;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AbstractElementModel;
import fr.pelsator.nds.lib.player.models.OsMapRectangleModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.FilteredRectZoneModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.OsMapZoneModel;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController
                extends
                    Thread {

        private static final Logger _log = LoggerFactory
                        .getLogger(ViewController.class);

	private MonitoringSharedMemory _sm;
	private int configurationId = -1;
	private ViewModel model = new ViewModel();


	/**
	 * This method fill all the filteredRectElement, verify the number of supervised elements
	 * and creat the needed couple Text / SupervisedElement
	 *
	 * @param element is the panel
	 * @param offsetIdRect the last rectangle id used before this zone
	 * @return the number of rectangles of the current filteredRectElement
	 */
	private int manageFilteredRectElement(Element element, int offsetIdRect) throws Exception {
	    //Get the model for that element (need to have the model init before)
	    FilteredRectZoneModel frzm = (FilteredRectZoneModel) model.getFilteredRectZoneModels().get(element.getAttributeValue("ID"));
	    Map<Long,String> uidToShow;
	    // Any value other than "asc", in any case, sorts the keys in descending order, so the most
	    // recent entries fill the first rectangles.
	    if (frzm.getTimeOrder().equalsIgnoreCase("asc")) {
	        uidToShow =  new TreeMap<Long, String>();
	    } else {
	        uidToShow =  new TreeMap<Long, String>(Collections.reverseOrder());
	    }
	    SupElementUUID elementUUID;
	    AbstractElementModel supervisedElement;
	    for(String uid : frzm.getSupervised_elements_uids()) {
	    	_log.debug("Analyse uid : {}", uid);
	        elementUUID = null;
	        supervisedElement = null;
	        if (uid != null) {
	            elementUUID = new SupElementUUID(uid);
	            supervisedElement = _sm.getElement(elementUUID);
	        }
	        // A null uid or an element missing from the shared memory is skipped, so it takes no
	        // rectangle.
	        if (supervisedElement == null) {
	            _log.error("FilteredRectZone - Can't find " + uid);
	            continue;
	        }
	        // A failing element is ignored so the rest of the zone still gets filled.
	        try {
	            frzm.processThisSupervisedElement(elementUUID, supervisedElement, uidToShow);
	        } catch (Exception e) {
	            //do nothing
	        }
	    }

	    //Calc de la position graphique de chaque RECT
	    frzm.setRect_ratio_hl(0.2);
	    // This runs after every element is processed, so the layout gets the final number of
	    // entries to show.
	    frzm.refreshLocations(uidToShow.size());

	    //Add elements to fit rectangle
	    Iterator<String> uuids = uidToShow.values().iterator();
	    // Rectangles take entries in key order. Rectangles left over are hidden with
	    // "DO_NOT_SHOW", and entries beyond the rectangle count get no rectangle.
	    for (RectangleModel r : frzm.getRectangleModels().values()) {
	    	// Ids continue from the previous zone: with an offset of 10 and three rectangles, the
	    	// ids are 11, 12 and 13. The caller adds the returned count to get the next offset.
	    	offsetIdRect++;
	        r.setId(offsetIdRect);
	        r.setRectId(r.getId());
	        r.setViewId(configurationId);
	        if (uuids.hasNext()) {
	            String u = uuids.next();
	            _log.debug("Set Rect UUID " + u);
	            r.setSupElementUuid(u);
	            r.setText("[NAME]");
	        } else {
	            r.setSupElementUuid("DO_NOT_SHOW");
	            r.setText("");
	        }
	    }
	    //Update a XML représentation of every rectangles
	    element.removeContent().clear();
	    for(RectangleModel r : frzm.getRectangleModels().values()) {
	        element.addContent(r.toXml());
	    }
	    return frzm.getRectangleModels().size();
	}

	/**
     * This method fill all the rectangles of an OsMap zone element with its supervised elements
     * and rewrites the XML content of the element
     *
     * @param element is the panel
     * @param offsetIdRect the last rectangle id used before this zone
     * @return the number of rectangles of the current OsMap zone
     */
    private int manageOsMapZoneElement(Element element, int offsetIdRect) throws Exception {
        //Get the model for that element (need to have the model init before)
        OsMapZoneModel frzm = (OsMapZoneModel) model.getOsmapZoneModels().get(element.getAttributeValue("ID"));
        // This is reset before the null check, so even an unknown zone ends up with "false".
        element.setAttribute("_CHANGE", "false");

        // OsMap zones always sort their keys in ascending order.
        Map<Long,String> uidToShow =  new TreeMap<Long, String>();

        // Returning 0 leaves the caller's rectangle offset unchanged and keeps the element's XML
        // content as it was.
        if (frzm == null) {
        	_log.error("Can't find OsMap zone n°{}", element.getAttributeValue("ID") );
        	return 0;
        }
        SupElementUUID elementUUID;
        AbstractElementModel supervisedElement;
        for(String uid : frzm.getSupervised_elements_uids()) {
            _log.debug("Analyse uid : {}", uid);
            elementUUID = null;
            supervisedElement = null;
            if (uid != null) {
                elementUUID = new SupElementUUID(uid);
                supervisedElement = _sm.getElement(elementUUID);
            }
            if (supervisedElement == null) {
                continue;
            }
            try {
                frzm.processThisSupervisedElement(elementUUID, supervisedElement, uidToShow );
            } catch (Exception e) {
                _log.error("UID utilisé : " + uid);
                _log.error("Attention Zone compatible avec la version 3.7.0.4 des collecteurs", e);
            }
        }

        //Add elements to fit rectangle
        frzm.fillRectangles(uidToShow);

        //Update a XML représentation of every rectangles
        element.removeContent().clear();
        // Ids are assigned only after fillRectangles, so every rectangle gets a consecutive id,
        // filled or not.
        for(OsMapRectangleModel r : frzm.getRectangleModels().values()) {
        	offsetIdRect++;
            r.setId(offsetIdRect);
            r.setRectId(r.getId());
            r.setViewId(configurationId);
            element.addContent(r.toXml());
        }
        return frzm.getRectangleModels().size();
    }

}
