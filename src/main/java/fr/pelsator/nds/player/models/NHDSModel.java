package fr.pelsator.nds.player.models;

import fr.fenvavio.ui.Components.Arrows.ArrowLinkPanel;
import fr.fenvavio.ui.ProgressBarLabel;
import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.player.controllers.DetailsController;
import fr.pelsator.nds.player.controllers.NHDSController;
import fr.pelsator.nds.player.objects.DetailsNhdsLabel;
import fr.pelsator.nds.player.objects.Link;
import fr.pelsator.nds.player.objects.NhdsLabel;
import fr.pelsator.nds.player.objects.RectNhdsLabel;
import fr.pelsator.nds.player.views.NHDSView;
import fr.pelsator.nds.player.views.agenda.AgendaPanel;

import java.awt.GraphicsEnvironment;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One view sent by the server (INIT): its size and the number of components of each kind it
 * announces, and the components received so far, keyed by their id in the view.
 */
public class NHDSModel {

	private final NHDSController controller;
	private final InitModel init;

	/** Rectangles */
	public final Map<Integer, RectNhdsLabel> rect = new ConcurrentHashMap<>();
	/** Detail zones, numbered from 0 in the order DetailsController fills them */
	public final Map<Integer, DetailsNhdsLabel> details = new ConcurrentHashMap<>();
	/** Page counter of the detail zones */
	public ProgressBarLabel detailPage = null;
	/** Links, drawn on linkPanel */
	public final Map<Integer, Link> links = new ConcurrentHashMap<>();
	public final ArrowLinkPanel linkPanel = new ArrowLinkPanel();
	/** Agendas (calendar widgets) */
	public final Map<Integer, AgendaPanel> agendas = new ConcurrentHashMap<>();
	/** Infos, traffic lights, widgets and graphs, keyed by PDU type and id ("INFOS3") */
	public final Map<String, NhdsLabel> labels = new ConcurrentHashMap<>();

	private NHDSView view = null;
	private DetailsController detailsController = null;
	private int nbLoadedRect, nbLoadedDetails, nbLoadedGraphs, nbLoadedInfos, nbLoadedLinks, nbLoadedTrafficLigths, nbLoadedWidgets;

	public NHDSModel(NHDSController controller, InitModel init) {
		this.controller = controller;
		this.init = init;
	}

	public NHDSController getController() {
		return controller;
	}

	public int getId() {
		return init.viewId;
	}

	public String getName() {
		return init.viewName;
	}

	public InitModel getInit() {
		return init;
	}

	/**
	 * Without a display the views are drawn off screen, to pictures and a video stream.
	 */
	public boolean isGraphicHeadLessMode() {
		return GraphicsEnvironment.isHeadless();
	}

	public NHDSView getView() {
		return view;
	}

	public void setView(NHDSView view) {
		this.view = view;
	}

	public DetailsController getDetailsController() {
		return detailsController;
	}

	public void setDetailsController(DetailsController detailsController) {
		this.detailsController = detailsController;
	}

	/**
	 * Counts one more component of the PDU type as received.
	 */
	public void addLoaded(String type) {
		switch (type) {
			case "RECT":
				nbLoadedRect++;
				break;
			case "DETAILS":
				nbLoadedDetails++;
				break;
			case "GRAPH":
				nbLoadedGraphs++;
				break;
			case "INFOS":
				nbLoadedInfos++;
				break;
			case "LINK":
				nbLoadedLinks++;
				break;
			case "NLA":
				nbLoadedTrafficLigths++;
				break;
			case "WIDGET":
				nbLoadedWidgets++;
				break;
			default:
				break;
		}
	}

	public int getNbRect() {
		return init.nbRect;
	}

	public int getNbDetails() {
		return init.nbDetails;
	}

	public int getNbGraphs() {
		return init.nbGraphs;
	}

	public int getNbInfos() {
		return init.nbInfos;
	}

	public int getNbLinks() {
		return init.nbLinks;
	}

	public int getNbTrafficLigths() {
		return init.nbNLA;
	}

	public int getNbWidgets() {
		return init.nbWidgets;
	}

	public int getNbLoadedRect() {
		return nbLoadedRect;
	}

	public int getNbLoadedDetails() {
		return nbLoadedDetails;
	}

	public int getNbLoadedGraphs() {
		return nbLoadedGraphs;
	}

	public int getNbLoadedInfos() {
		return nbLoadedInfos;
	}

	public int getNbLoadedLinks() {
		return nbLoadedLinks;
	}

	public int getNbLoadedTrafficLigths() {
		return nbLoadedTrafficLigths;
	}

	public int getNbLoadedWidgets() {
		return nbLoadedWidgets;
	}
}
