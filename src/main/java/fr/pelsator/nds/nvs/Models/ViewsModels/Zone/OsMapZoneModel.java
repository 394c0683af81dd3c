/*
 * Builds the rectangles of a map zone from a set of element uids, keyed by sequential ids, and
 * reads its extended configuration through the superclass. fillRectangles gives each uid one
 * rectangle carrying the zone's font, opacity and layer, with the zone id as parent.
 */
package fr.pelsator.nds.nvs.Models.ViewsModels.Zone;

import fr.pelsator.nds.lib.player.models.OsMapRectangleModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;

public class OsMapZoneModel extends AstractFilteredZone {

	private final ConcurrentMap<Integer, OsMapRectangleModel> rectangleModels = new ConcurrentHashMap<Integer, OsMapRectangleModel>(
			0);

	public ConcurrentMap<Integer, OsMapRectangleModel> getRectangleModels() {
		return rectangleModels;
	}

	public void processExtendedConfiguration() {
		Element model = super.getExtendedConfigurationElement();
		// Without an extended configuration element nothing is read and the inherited settings
		// stay as they are.
		if (model != null) {
			super.fillExtendedConfiguration(model);
		}
	}

	/**
	 * Rebuilds the map from scratch. Ids 1..n follow uidToShow's iteration order, with one
	 * rectangle per value, duplicates included, except that an element put again under the same
	 * key counts once. An empty map leaves no rectangles.
	 */
	public void fillRectangles(Map<Long, String> uidToShow) {
		// Clearing first means ids restart at 1 on every call and rectangles for uids no longer
		// shown are dropped.
		this.getRectangleModels().clear();
		int currentId = 0;
		for (String uid : uidsToShow(uidToShow)) {
			currentId++;

			if (!rectangleModels.containsKey(currentId)) {
				OsMapRectangleModel toModel = new OsMapRectangleModel(
						LanguageLoader.RECTANGLEMODELACTIONS);
				rectangleModels.put(currentId, toModel);
				toModel.setSupElementUuid(uid);
				toModel.setId(currentId);
				toModel.setRectId(currentId);
				toModel
						.setMode(RectangleModel.MODE.SIMPLE);
				toModel.setType("osMapRect");

				// Every rectangle starts at 0,0 with a 25 by 25 size; this method applies no
				// layout.
				toModel.setX(0);
				toModel.setY(0);

				toModel.setWidth(25);
				toModel.setHeight(25);

				toModel.setText("[NAME]");

				toModel.setFont(this.getFont());
				toModel.setFontStyle(this.getFontStyle());
				toModel.setFontSize(this.getFontSize());

				toModel.setOpaque(this.isOpaque());
				toModel.setOriginalyOpaque(this.isOpaque());
				toModel.setOriginaltext("[NAME]");
				toModel.setOriginalicon("");
				toModel.setHalignement(0);
				toModel.setHtextposition(0);
				toModel.setValignement(0);
				toModel.setVtextposition(0);
				toModel.setDefil(false);
				toModel.setLayer(this.getLayer());
				toModel.setParentId(getId());
			}
		}

	}
}
