package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.MathUtils;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.lib.player.models.LinkModel;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Data.predictif.loaders.ZimbraXmlLoader;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites view XML elements (texts, links, agendas) into the attributes the display reads. Each
 * one gets a _CHANGE flag telling whether it needs redrawing.
 */
public class ViewController extends Thread {

	private final static Logger _log = LoggerFactory.getLogger(ViewController.class);
	private MonitoringSharedMemory _sm = null;

	/**
	 * Holds the default colours, the link colour table and the per-link geometry kept between
	 * passes.
	 */
	private ViewModel model  = new ViewModel();

	private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

	/**
	 * Adapte les balises de texte
	 * @param info
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageDragElement(Element info) throws JDOMException, IOException{

		//il ne faut pas recopier les id !
		info.removeAttribute("id");

		//FOREGROUND
		String foreground = info.getAttributeValue("FOREGROUND1");
		// A literal "null" string counts as no colour. A valid first colour is copied into the
		// second slot so both states look the same.
		if( foreground!=null &&
				!foreground.isEmpty() && !foreground.equals("null") ){
			info.setAttribute("FOREGROUND2", info.getAttributeValue("FOREGROUND1"));
		}else{
			info.setAttribute("FOREGROUND1",model.getColorModel().color_infos_text);
			info.setAttribute("FOREGROUND2",model.getColorModel().color_infos_text);
		}

		//BACKGROUND
		String background = info.getAttributeValue("BACKGROUND1");
		if( background!=null &&
				!background.isEmpty() && !background.equals("null") ){
			info.setAttribute("BACKGROUND2", info.getAttributeValue("BACKGROUND1"));
		}else{
			info.setAttribute("BACKGROUND1",model.getColorModel().color_background);
			info.setAttribute("BACKGROUND2",model.getColorModel().color_background);
		}

		//alignement (eviter les textes decales sur l'IHM)
		info.setAttribute("HALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HALIGNEMENT")));
		info.setAttribute("HTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HTEXTPOSITION")));
		info.setAttribute("VALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VALIGNEMENT")));
		info.setAttribute("VTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VTEXTPOSITION")));


		String text = info.getAttributeValue("_ORIGINALTEXT");

		//Pour l'affichage des données dans les labels
		if(NHDSv2Protocol.containDatesFields(text)){
			info.setAttribute("_CHANGE", "true");
		}else
			info.setAttribute("_CHANGE", "false");

		info.setAttribute("ICON",info.getAttributeValue("_ORIGINALICON"));
		info.setAttribute("backImage",info.getAttributeValue("_ORIGINALICON"));

	}

	/**
	 * Adapte les balises de texte
	 * @param info
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageInfoElement(Element info) throws JDOMException, IOException{

		//il ne faut pas recopier les id !
		info.removeAttribute("id");

		//FOREGROUND
		String foreground = info.getAttributeValue("FOREGROUND1");
		if( foreground!=null && !foreground.isEmpty() && !foreground.equals("null") ){
			info.setAttribute("FOREGROUND2", info.getAttributeValue("FOREGROUND1"));
		}else{
			info.setAttribute("FOREGROUND1",model.getColorModel().color_infos_text);
			info.setAttribute("FOREGROUND2",model.getColorModel().color_infos_text);
		}

		//BACKGROUND
		String background = info.getAttributeValue("BACKGROUND1");
		if( background!=null && !background.isEmpty() && !background.equals("null") ){
			info.setAttribute("BACKGROUND2", info.getAttributeValue("BACKGROUND1"));
		}else{
			info.setAttribute("BACKGROUND1",model.getColorModel().color_background);
			info.setAttribute("BACKGROUND2",model.getColorModel().color_background);
		}

		//alignement (eviter les textes decales sur l'IHM)
		info.setAttribute("HALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HALIGNEMENT")));
		info.setAttribute("HTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HTEXTPOSITION")));
		info.setAttribute("VALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VALIGNEMENT")));
		info.setAttribute("VTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VTEXTPOSITION")));

		String text = info.getAttributeValue("_ORIGINALTEXT");

		//Pour l'affichage des données dans les labels
		if(NHDSv2Protocol.containDatesFields(text)){
			info.setAttribute("_CHANGE", "true");
		}
		else
			info.setAttribute("_CHANGE", "false");

		//propriété defilement
		String defil = info.getAttributeValue("DEFIL");
		if(defil==null){
			_log.error("Defil is null, set false. Info text {}",text);
			defil="0";
		}

		// Only "1" or "true" (any case) enables scrolling. Anything else, including a missing
		// DEFIL, is written as "false".
		if(defil.equalsIgnoreCase("1") || defil.equalsIgnoreCase("true")){
			info.setAttribute("DEFIL", "true");
		}
		else{
			info.setAttribute("DEFIL", "false");
		}

		// Les balises [CS_<uuid>] sont remplacées par l'état du collecteur
		String regex = "\\[CS_[a-z0-9]{0,}\\]";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		// The matcher scans the original text while text is rewritten. Each matched tag is
		// replaced everywhere it occurs. Example: "[CS_ab12]" looks up collector "ab12". If the
		// lookup throws, the tag is left as it is.
		Matcher matcher = pattern.matcher(text);

		boolean find = matcher.find();
		if(find){
			while(find){
				try {
					String uuid = 
							matcher.group().replace("[CS_", "")
							.replace("]", "");
					String replacement = (StatusSharedMemory.getInstance().getCollectorState(uuid))
							?"<font color=green>Ok</font>":"<font color=red>Fail</font>";
					text = text.replace(matcher.group(), replacement);
				} catch (Exception e) {}
				find = matcher.find();
			}

			// Swing labels only interpret the font tags when the text starts with <html>. Such
			// labels are always flagged as changed so the collector state is redrawn.
			text = "<html>"+text+"</html>";
			info.setAttribute("_CHANGE", "true");
		}

		info.setAttribute("TEXT",text);

		info.setAttribute("ICON",info.getAttributeValue("_ORIGINALICON"));
		info.setAttribute("backImage",info.getAttributeValue("_ORIGINALICON"));

		// DATA
		String data;
		if ( (data=info.getAttributeValue("DATA"))!=null ){

			try{
				Element dataElement = Xml2Utils.getRootElement(data);

				l1:{
					// isDraggable
					Attribute isDraggableEl = dataElement.getAttribute("isDraggable");
					if(isDraggableEl != null){
						info.setAttribute("isDraggable", isDraggableEl.getValue());
					}

				}
				l2:{
					// border
					Element borderEl = dataElement.getChild("border");
					if(borderEl != null){
						String border_type = borderEl.getAttributeValue("type");
						String border_size = borderEl.getAttributeValue("size");
						info.setAttribute("border_type", border_type);
						info.setAttribute("border_size", border_size);
					}
				}

				// DATA is only removed after a successful parse. Parse errors are ignored and the
				// attribute is kept.
				info.removeAttribute("DATA");
			}catch(Exception e){}
		}

	}

	/**
	 * Adapte les infos dynamiques des liens
	 * @param link
	 * @param linkID
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageLinkElement(Element link,String linkID) throws JDOMException, IOException{

		String id = link.getAttributeValue("IDxml");
		String text = link.getAttributeValue("_ORIGINALTEXT");

		link.setAttribute("ID",linkID);

		//Debut valeurs sans traffic
		link.removeContent();

		String _InArrowColor = "#4B4B4B";
		String _InArrowDashed = "true";
		String _InArrowText = "";
		String _InArrowTextColor = "#4B4B4B";
		String _InBorderColor = "#4B4B4B";
		String _InSpeed = "";
		String _InTextPosition = "75";
		String _InStrokeSize = "7";
		String _OutArrowColor = "#4B4B4B";
		String _OutArrowDashed = "true";
		String _OutArrowText = "";
		String _OutArrowTextColor = "#4B4B4B";
		String _OutBorderColor = "#4B4B4B";
		String _OutSpeed = "";
		String _OutTextPosition = "75";
		String _OutStrokeSize = "7";
		String _text = "";
		//Fin valeurs sans traffic

		LinkModel linkModel = null;

		if(!model.getSimpleComponentModels().containsKey(linkID)){
			linkModel = new LinkModel();
			model.getLinkModels().put(linkID, linkModel);

			// On first sight of a link ID, X, X2, X3, Y, Y2 and Y3 must be integer strings.
			// Otherwise NumberFormatException leaves the method before any display attribute is
			// written.
			linkModel.setX1(Integer.parseInt(link.getAttributeValue("X")));
			linkModel.setX2(Integer.parseInt(link.getAttributeValue("X2")));
			linkModel.setX3(Integer.parseInt(link.getAttributeValue("X3")));

			linkModel.setY1(Integer.parseInt(link.getAttributeValue("Y")));
			linkModel.setY2(Integer.parseInt(link.getAttributeValue("Y2")));
			linkModel.setY3(Integer.parseInt(link.getAttributeValue("Y3")));
		}else{
			linkModel = (LinkModel) model.getLinkModels().get(linkID);
		}


		//Affichage des donnees du Noeud interne
		SupElementUUID elementUUID = null;
		ElementModel supervisedElement = null;
		if(id != null){
			elementUUID = new SupElementUUID(id);
			supervisedElement = (ElementModel) _sm.getElement(elementUUID);
		}

		if(supervisedElement == null){

			//Si l'element recherché est null alors on l'indique sur la vue
			link.setAttribute("_ASSOCIATED", "false");
			link.setAttribute("_CHANGE", "true");
			_text="???";

			// _CHANGE ends up true only on the pass where the link goes from associated to not
			// associated; it stays false while it remains unassociated.
			if(linkModel.isAssociated()){
				link.setAttribute("_CHANGE", "true");
			}else{
				link.setAttribute("_CHANGE", "false");
			}
			linkModel.setAssociated(false);
		}
		else{

			linkModel.setAssociated(true);
			link.setAttribute("_ASSOCIATED", "true");
		}

		boolean foundTrafficIn=false;
		boolean foundTrafficOut=false;
		boolean visibleTrafficIn=false;
		boolean visibleTrafficOut=false;
		if(supervisedElement!=null){
			String lastCheck = dateFormatter.format(supervisedElement.getLastCheck());// Le dernier check
			// The pattern ends in Z, so getLastCheck() must return a temporal with date, time and
			// offset fields. An unchanged last-check string marks the link as not needing a
			// redraw.
			if ( link.getAttribute("_LAST_CHECK")!=null
					&& link.getAttributeValue("_LAST_CHECK").contentEquals(lastCheck) ){ // The same last check time !
				//Pas de changement
				link.setAttribute("_CHANGE", "false");
			}else{
				link.setAttribute("_LAST_CHECK", lastCheck);
				link.setAttribute("_CHANGE", "true");
			}

			//MONITORING
			boolean isValid = supervisedElement.getPerfdata().containsKey("traffic_in")
					|| supervisedElement.getPerfdata().containsKey("traffic_out")
					|| supervisedElement.getPerfdata().containsKey("traffic.in")
					|| supervisedElement.getPerfdata().containsKey("traffic.out")
					|| supervisedElement.getPerfdata().containsKey("servicesFromEncodersST1")
					|| supervisedElement.getPerfdata().containsKey("servicesFromST1")
					|| supervisedElement.getPerfdata().containsKey("servicesFromEncodersST2")
					|| supervisedElement.getPerfdata().containsKey("servicesFromST2");

			//prendre toujours le current_state meme si PB acquitté !!
			int current_state = supervisedElement.getCurrentState();
			boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
			boolean downtime = supervisedElement.isScheduledDowntimeDepth();

			if(isValid == false){
				// A link with no traffic or services metric is drawn as unknown (dashed, black
				// border), whatever state the element reports.
				current_state = 3; 
			}

			// States outside 0..3 keep the grey dashed defaults set above.
			switch (current_state) {
			case 0:
			case 1:
				_InArrowDashed = "false";
				_OutArrowDashed = "false";
				break;
			case 2:
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#FF0000";
				_OutBorderColor = "#FF0000";
				_InArrowColor = "#FF0000";
				_OutArrowColor = "#FF0000";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
				break;

			case 3:
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#000000";
				_OutBorderColor = "#000000";
				_InArrowColor = "#4B4B4B";
				_OutArrowColor = "#4B4B4B";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
				break;
			}//fin switch


			//les acquittements et arrets programmes sont indiques en bleu
			if(acknowledged || downtime ){
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#000000";
				_OutBorderColor = "#000000";
				_InArrowColor = "#0000FF";
				_OutArrowColor = "#0000FF";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
			}

			//TRAITEMENT METRIQUES
			MetricModel mm = null;
			Iterator<MetricModel> mmIt =supervisedElement.getPerfdata().values().iterator();
			while( mmIt.hasNext() ){
				mm =(MetricModel) mmIt.next();

				String name = mm.getName();
				Double _value = mm.getValue();
				Double _max = mm.getMaximum();
				// The percentage is value over maximum, truncated. Example: value 30 and max 120
				// give 25; with warn 80 above crit 20 the colour index becomes 100 - 25 = 75. A
				// zero maximum gives Infinity, which is clamped to 100, or NaN for 0/0, which
				// becomes 0.
				Double temp = (_value*100)/_max ;
				int _percent = temp.intValue();// pourcentage
				int _colorPercent = temp.intValue();// pourcentage
				Double _warn = mm.getWarning();
				Double _crit = mm.getCritical();

				//si la warn est > à la critique, on inverse le _colorPercent
				if(_warn>_crit){
					_colorPercent = 100 - _colorPercent;
				}

				//bornes des pourcentages entre 0 et 100
				if(_percent > 100)
					_percent = 100;


				if(_percent<0)
					_percent = 0;

				if(_colorPercent > 100)
					_colorPercent = 100;


				if(_colorPercent<0)
					_colorPercent = 0;


				if ( name.contains("traffic_in") || name.contains("traffic.in") ){
					foundTrafficIn=true;
					if(current_state==0){
						// getLinkColors() is indexed by the clamped 0..100 percentage, so it needs
						// 101 rows. Columns are 0 arrow colour, 1 border colour, 2 text colour and
						// 3 dashed flag. Arrow and border follow the table only in state 0; text
						// colour and dashed always do, even over the acknowledged or downtime
						// styling.
						_InArrowColor = getModel().getLinkColors()[_colorPercent][0];
						_InBorderColor = getModel().getLinkColors()[_colorPercent][1];
					}
					_InArrowTextColor = getModel().getLinkColors()[_colorPercent][2];
					_InArrowDashed = getModel().getLinkColors()[_colorPercent][3];

					//affichage de la valeur si le texte vaut [VALUE], sinon du pourcentage
					if(text != null && !text.isEmpty() && text.equalsIgnoreCase("[VALUE]")){
						_InArrowText = MessageFormat.format("{0}"+mm.getUnit(),
								MathUtils.format(_value, 0));
					}else if(_percent>0){
						_InArrowText = MessageFormat.format("{0}%", Integer.toString(_percent));
					}else{
						_InArrowText = "";
					}

					//Récupération du diviseur pour afficher ko ou mo
					float divisor = MathUtils.getDivisorValue(mm.getMaximum());

					//calcul du debit maximum
					_InSpeed = Integer.toString((int)(mm.getMaximum() / divisor));

					_InSpeed += MathUtils.getDivisorUnit(mm.getMaximum());

					visibleTrafficIn=true;//on affiche le texte en dessous de la flèche
				}
				else if ( name.contains("traffic_out") || name.contains("traffic.out") ){
					foundTrafficOut=true;
					if(current_state==0){
						_OutArrowColor = getModel().getLinkColors()[_colorPercent][0];
						_OutBorderColor = getModel().getLinkColors()[_colorPercent][1];
					}
					_OutArrowTextColor = getModel().getLinkColors()[_colorPercent][2];
					_OutArrowDashed = getModel().getLinkColors()[_colorPercent][3];

					//affichage de la valeur si le texte vaut [VALUE], sinon du pourcentage
					if(text != null && !text.isEmpty() && text.equalsIgnoreCase("[VALUE]")){
						_OutArrowText = MessageFormat.format("{0}"+mm.getUnit(),
								MathUtils.format(_value, 0));
					}else if(_percent>0){
						_OutArrowText = MessageFormat.format("{0}%", Integer.toString(_percent));
					}else{
						_OutArrowText = "";
					}

					//Récupération du diviseur pour afficher ko ou mo
					float divisor = MathUtils.getDivisorValue(mm.getMaximum());

					//calcul du debit maximum
					_OutSpeed = Integer.toString((int)(mm.getMaximum() / divisor));

					_OutSpeed += MathUtils.getDivisorUnit(mm.getMaximum());

					visibleTrafficOut=true;//on affiche le texte au dessus de la flèche
				}

				//metriques de services ST1/ST2
				else if (name.contains("servicesFromEncodersST1") || name.contains("servicesFromEncodersST2") || 
						name.contains("servicesFromST1") || name.contains("servicesFromST2") ){
					foundTrafficOut=true;

					if(_value>0){
						visibleTrafficOut=true;

						if(name.contains("servicesFromEncodersST1") || name.contains("servicesFromST1"))
							_OutArrowColor = "#3366FF";

						if(name.contains("servicesFromEncodersST2") || name.contains("servicesFromST2"))
							_OutArrowColor = "#FFA500";

						// Only the first positive services metric sets the count text. Clearing
						// text stops a later traffic metric from matching [VALUE], so it falls
						// back to the percentage.
						if(_OutArrowText.isEmpty()){
							_OutArrowText = Integer.toString(_value.intValue());
							text = "";
						}

						_OutBorderColor = "#000000";
						_OutArrowTextColor = "#4B4B4B";
						_OutArrowDashed = "false";
					}else{
						// Services metrics with a zero or negative value, and all other metrics,
						// produce no <metric> child.
						continue;
					}
				}
				else{
					continue;
				}

				Element element1 = new Element("metric");
				link.addContent(element1);
				element1.setAttribute("min",Double.toString(mm.getMinimum()));
				element1.setAttribute("max",Double.toString(mm.getMaximum()));
				element1.setAttribute("warn",Double.toString(mm.getWarning()));
				element1.setAttribute("crit",Double.toString(mm.getCritical()));
				element1.setAttribute("metric_name",mm.getName());
				element1.setAttribute("unit_name",mm.getUnit());

				Element val = new Element("value");
				element1.addContent(val);
				val.setText(Double.toString(_value));
			}

			//utilisé plus loin pour ajuster les linkBox par défaut.
			if(link.getAttribute("TEXTPOS2")!=null)
				_InTextPosition = link.getAttributeValue("TEXTPOS2");
			if(link.getAttribute("TEXTPOS1")!=null)
				_OutTextPosition = link.getAttributeValue("TEXTPOS1");
			if(link.getAttribute("STROKESIZE2")!=null)
				_InStrokeSize = link.getAttributeValue("STROKESIZE2");
			if(link.getAttribute("STROKESIZE1")!=null)
				_OutStrokeSize = link.getAttributeValue("STROKESIZE1");
		}


		link.setAttribute("InArrowColor", _InArrowColor);
		link.setAttribute("InDashed",_InArrowDashed);
		link.setAttribute("InArrowText", _InArrowText);
		link.setAttribute("InArrowTextColor", _InArrowTextColor);
		link.setAttribute("InBorderColor", _InBorderColor);
		link.setAttribute("InTextPosition", _InTextPosition);
		link.setAttribute("InStrokeSize", _InStrokeSize);
		link.setAttribute("OutArrowColor", _OutArrowColor);
		link.setAttribute("OutDashed", _OutArrowDashed);
		link.setAttribute("OutArrowText", _OutArrowText);
		link.setAttribute("OutArrowTextColor", _OutArrowTextColor);
		link.setAttribute("OutBorderColor", _OutBorderColor);
		link.setAttribute("OutTextPosition", _OutTextPosition);
		link.setAttribute("OutStrokeSize", _OutStrokeSize);
		link.setAttribute("InVisible", Boolean.toString(visibleTrafficIn));
		link.setAttribute("OutVisible", Boolean.toString(visibleTrafficOut));

		// Correction si l'un des fleche n'apparait pas ! On colle la fleche qui se trouve aux extremitées.
		if(foundTrafficIn==true || foundTrafficOut==true){
			//si out trouvé et in non trouvé on colle le point X3 avec X2
			if(foundTrafficOut==true && foundTrafficIn==false){
				link.setAttribute("X3", Integer.toString(linkModel.getX2()));
				link.setAttribute("Y3", Integer.toString(linkModel.getY2()));
			}
			//si in trouvé et out non trouvé on colle le point X3 avec X
			if(foundTrafficOut==false && foundTrafficIn==true){
				link.setAttribute("X3", Integer.toString(linkModel.getX()));
				link.setAttribute("Y3", Integer.toString(linkModel.getY()));
			}
		}

		// Equal speeds (ignoring case) are shown once, otherwise as "in/out". If either side has
		// no traffic metric the text stays empty.
		if ( (!_InSpeed.isEmpty()) && (!_OutSpeed.isEmpty()) ){
			if (_InSpeed.compareToIgnoreCase(_OutSpeed)==0){
				_text = _InSpeed;
			}else{
				_text = MessageFormat.format("{0}/{1}",_InSpeed,_OutSpeed);
			}
		}
		link.setAttribute("TEXT",_text);
	}


	/**
	 * Ajoute un corps xml valide. Il suffit d'ajouter un
	 * objet valide à l'interieur de l'agenda.
	 * @param agenda
	 */
	private void manageWidgetAgenda(Element agenda){
		String agendaId = agenda.getAttributeValue("WIDGETID");
		String url = agenda.getAttributeValue("WIDGETADDRESS");
		String description = agenda.getAttributeValue("WIDGETDESCRIPTION");
		String user = agenda.getAttributeValue("WIDGETUSERNAME");
		String password = agenda.getAttributeValue("WIDGETPASSWORD");
		String lastUpdate = agenda.getAttributeValue("_LAST_UPDATE");

		// These checks only run when assertions are enabled with -ea.
		assert agendaId != null;
		assert url != null;
		assert user != null;
		assert password != null;

		if(description.isEmpty() || "".equals(description)){
			description = "Calendar";
		}

		long update = 0;
		try {
			// Long.decode also accepts 0x and # hex prefixes. A missing or malformed _LAST_UPDATE
			// becomes 0, so any loaded data counts as newer.
			update = Long.decode(lastUpdate);
		} catch (Exception e) {
			update = 0;
		}

		try {
			ZimbraXmlLoader loader = 
					ZimbraXmlLoader.initInstance(agendaId, url, description, user, password, "-1day", "5days");

			// A loader that already has data but reports itself out of date is stopped and
			// recreated under the same agenda ID.
			if( loader.getLastUpdateTimestamp()>0 && !loader.isUpToDate() ){
				_log.warn("Calendar data is not up to date!");
				loader.stopCollects();
				ZimbraXmlLoader.removeInstance(agendaId);
				loader = 
						ZimbraXmlLoader.initInstance(agendaId, url, description, user, password, "-1day", "5days");
			}

			// Content is replaced only when the loader holds data newer than _LAST_UPDATE. Any
			// failure leaves the old content and _CHANGE false.
			if(update<loader.getLastUpdateTimestamp()){
				String tasks = loader.load();

				assert tasks != null;

				agenda.removeContent().clear();
				agenda.addContent(tasks);
				agenda.setAttribute("_CHANGE", "true");

			}else{
				agenda.setAttribute("_CHANGE", "false");
			}
		} catch (Exception e) {
			_log.error("Agenda",e);
			agenda.setAttribute("_CHANGE", "false");
		}
	}

	private Date getGMTDate() {
		// A Date is an instant, so the GMT zone of the calendar does not change the returned
		// value.
		return Calendar.getInstance(new SimpleTimeZone(0,"GMT")).getTime();
	}

	/**
	 * Formate une durée, ex : 30s, 4m 30s, 2h 4m 10s
	 * Si un des chiffres est nul alors il ne sera pas affiché
	 * @param start
	 * @param end
	 * @return
	 */
	private String duration(Date start,Date end) {
		StringBuilder retour = new StringBuilder();
		// The order of the two dates does not matter. Sub-second remainders are dropped.
		long duration = Math.abs( (end.getTime()-start.getTime()) / 1000 );

		long days=0,hours=0,min=0,sec=0;

		// Example: 9010 s gives 0 days, 2 h, 610 s left, 10 min and 10 s, so "2h 10m 10s". A zero
		// unit still prints when the larger unit is present, so 3600 s gives "1h 0m ".
		days=duration / (60*60*24);

		float reste = (duration-(days*24*60*60)); 
		reste = reste/(60*60);
		hours = (int)(reste);

		reste = duration-(days*24*60*60)-(hours*60*60);
		min = (int)(reste/(60));

		sec = (int)(reste-(min*60));

		if (days>0){retour.append(days);retour.append("d ");}
		if (hours>0 || days>0){retour.append(hours);retour.append("h ");};
		if (min>0 || hours>0 ){retour.append(min);retour.append("m ");};
		if (sec>0 || min>0){retour.append(sec);retour.append('s');};
		// Durations under one second are shown as "0s".
		if (retour.length()==0){
			_log.debug("Fail to determine duration {} to {}",start, end);
			retour.append("0");retour.append('s');
		}

		return retour.toString();

	}

}
