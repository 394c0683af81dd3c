/*
 * Holds one view configuration: id, name, pixel size, per-kind element counts, a color palette,
 * link colors, and one concurrent map of component models per component kind. The maps are final
 * and their getters return the live instances, so callers fill and update the view by mutating
 * them in place. The counters are plain ints kept by callers through setters and are never
 * computed from map sizes. getActionModelMap is the only method that combines data, merging the
 * action maps of all rectangle models into a new map.
 */
package fr.pelsator.nds.nvs.Data;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;
import fr.pelsator.nds.lib.player.models.ChartModel;
import fr.pelsator.nds.lib.player.models.LinkModel;
import fr.pelsator.nds.lib.player.models.SimpleComponentModel;
import fr.pelsator.nds.lib.player.models.StackModel;
import fr.pelsator.nds.lib.player.models.WidgetModel;
import fr.pelsator.nds.lib.player.models.draw.DrawModel;
import fr.pelsator.nds.lib.player.models.nla.NLAModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.FilteredRectZoneModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.OsMapZoneModel;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ViewModel
{

		/**
		 * One palette per view. The getter returns this same instance, so edits to its public
		 * fields affect every reader of this view.
		 */
		private final ColorModel colorModel =  new ColorModel();
		@NDS(name = "CONFID")
		private int id = -1;
		@NDS(name = "CONFNAME")
		private String name = "";
		
		private int width = 0;
		private int height = 0;

		/**
		 * Starts at the epoch, 0 ms, so any real update time compares later.
		 */
		private Date last_update = new Date(0);

		/**
		 * Set only through setters and not tied to the sizes of the model maps below.
		 */
		private int nbRect;
		private int nbInfos;
		private int nbWidgets;
		private int nbDetails;
		private int nbSeparator;
		private int nbGraphs;
		private int nbLinks;
		private int nbNla;
		private int nbEventsLog;  
        private int detailsInterval;
        /**
         * Defaults to 0 until setMaxIdInDb is called.
         */
        private int maxIdInDb = 0;

	
	
	
	/**
	 * Created with initial capacity 0 and grown on demand. ConcurrentHashMap lets readers iterate
	 * while other threads add or remove entries without ConcurrentModificationException.
	 */
	private final ConcurrentMap<String, RectangleModel> rectangleModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, NLAModel> nlaModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, ChartModel> chartModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, DrawModel> drawModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, SimpleComponentModel> simpleComponentModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, LinkModel> linkModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, WidgetModel> widgetModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, StackModel> stackModels = new ConcurrentHashMap<>(0);	
	private final ConcurrentMap<String, OsMapZoneModel> osmapZoneModels = new ConcurrentHashMap<>(0);
	private final ConcurrentMap<String, FilteredRectZoneModel> filteredRectZoneModels = new ConcurrentHashMap<>(0);
	/**
	 * Null until setLinkColors is called. The setter stores the caller's array reference and the
	 * getter returns it as is.
	 */
	private String[][] linkColors;
	/**
	 * Public field with no accessor, read and written directly.
	 */
	public int details_max_width;


	public ColorModel getColorModel() {
		return colorModel;
	}


	public int getWidth()
	{
		return this.width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNbRect() {
		return nbRect;
	}

	public void setNbRect(int nbRect) {
		this.nbRect = nbRect;
	}

	public int getNbInfos() {
		return nbInfos;
	}

	public void setNbInfos(int nbInfos) {
		this.nbInfos = nbInfos;
	}

	public int getNbWidgets() {
		return nbWidgets;
	}

	public void setNbWidgets(int nbWidgets) {
		this.nbWidgets = nbWidgets;
	}

	public int getNbDetails() {
		return nbDetails;
	}

	public void setNbDetails(int nbDetails) {
		this.nbDetails = nbDetails;
	}

	public int getNbSeparator() {
		return nbSeparator;
	}

	public void setNbSeparator(int nbSeparator) {
		this.nbSeparator = nbSeparator;
	}
	
	public int getNbGraphs() {
		return nbGraphs;
	}

	public void setNbGraphs(int nbGraphs) {
		this.nbGraphs = nbGraphs;
	}

	public int getNbLinks() {
		return nbLinks;
	}

	public void setNbLinks(int nbLinks) {
		this.nbLinks = nbLinks;
	}

	public int getNbNla()
	{
		return nbNla;
	}

	public void setNbNla(int nbNla) {
		this.nbNla = nbNla;
	}

	public int getDetailsInterval() {
		return detailsInterval;
	}

	public void setDetailsInterval(int detailsInterval) {
		this.detailsInterval = detailsInterval;
	}



	
	public String[][] getLinkColors() {
		return linkColors;
	}

	public void setLinkColors(String[][] linkColors) {
		this.linkColors = linkColors;
	}


	
	/**
	 * Returns the live map, not a copy. Like the other model map getters, writes through it change
	 * this view.
	 */
	public ConcurrentMap<String, RectangleModel> getRectangleModels() {
		return rectangleModels;
	}
	
	/**
	 * Builds a new HashMap by copying each rectangle's action map into it. When two rectangles
	 * hold the same UUID, the one iterated later wins, and ConcurrentHashMap iteration order is
	 * unspecified. The returned map is fresh, but its ActionModel values are the same objects the
	 * rectangles hold.
	 */
	public HashMap<UUID, ActionModel> getActionModelMap() {
		HashMap<UUID, ActionModel> retour = new HashMap<>();
		for (RectangleModel rm : rectangleModels.values()) {
			retour.putAll(rm.getActionModelMap());
		}
		return retour;
	}
	
	
	
	
	public int getNbEventsLog()
    {
        return nbEventsLog;
    }

    public void setNbEventsLog(int nbEventsLog)
    {
        this.nbEventsLog = nbEventsLog;
    }

    public Date getLastUpdate()
    {
        return last_update;
    }

    /**
     * Stores the given Date reference, so later changes to that object change this view's last
     * update.
     */
    public void setLastUpdate(Date last_update)
    {
        this.last_update = last_update;
    }


	public ConcurrentMap<String, NLAModel> getNlaModels()
	{
		return nlaModels;
	}

	public ConcurrentMap<String, ChartModel> getChartModels() {
		return chartModels;
	}

	public ConcurrentMap<String, DrawModel> getDrawModels() {
		return drawModels;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
	
	public ConcurrentMap<String, SimpleComponentModel> getSimpleComponentModels() {
		return simpleComponentModels;
	}

	public ConcurrentMap<String, LinkModel> getLinkModels() {
		return linkModels;
	}

	public ConcurrentMap<String, WidgetModel> getWidgetModels() {
		return widgetModels;
	}

	public ConcurrentMap<String, StackModel> getStackModels() {
		return stackModels;
	}

	public ConcurrentMap<String, FilteredRectZoneModel> getFilteredRectZoneModels() {
		return filteredRectZoneModels;
	}

	public int getMaxIdInDb() {
		return maxIdInDb;
	}
	public void setMaxIdInDb(int maxIdInDb) {
		this.maxIdInDb = maxIdInDb;
	}

	public ConcurrentMap<String, OsMapZoneModel> getOsmapZoneModels() {
		return osmapZoneModels;
	}
}
