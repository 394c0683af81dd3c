package fr.pelsator.nds.nsas.WebServices;

import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;
import fr.pelsator.nds.lib.player.models.StatusModels.CollectorStatusModel;

import java.util.HashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB ne sait pas ecrire une HashMap en retour d'une methode SOAP : ces adaptateurs la placent
 * dans un objet (map/entry/key/value). Utilises par getClientStatus et getCollectorStatus des deux
 * copies des webservices.
 */
public class StatusMapAdapter {

	public static class ClientStatusMap {
		public HashMap<String, ClientStatusModel> map;
	}

	public static class CollectorStatusMap {
		public HashMap<String, CollectorStatusModel> map;
	}

	public static class Clients extends XmlAdapter<ClientStatusMap, HashMap<String, ClientStatusModel>> {
		@Override
		public ClientStatusMap marshal(HashMap<String, ClientStatusModel> v) {
			ClientStatusMap m = new ClientStatusMap();
			m.map = v;
			return m;
		}

		@Override
		public HashMap<String, ClientStatusModel> unmarshal(ClientStatusMap m) {
			return m.map;
		}
	}

	public static class Collectors extends XmlAdapter<CollectorStatusMap, HashMap<String, CollectorStatusModel>> {
		@Override
		public CollectorStatusMap marshal(HashMap<String, CollectorStatusModel> v) {
			CollectorStatusMap m = new CollectorStatusMap();
			m.map = v;
			return m;
		}

		@Override
		public HashMap<String, CollectorStatusModel> unmarshal(CollectorStatusMap m) {
			return m.map;
		}
	}
}
