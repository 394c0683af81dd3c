package fr.pelsator.nds.lib.player.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class RectangleModelTest {

	@Test
	void optionsGiveTheRemoteActionsAndEveryPreparedDowntimeLabel() {
		Element options = new Element("options").addContent(new Element("actions")
				.addContent(new Element("action").setAttribute("name", "Door").setAttribute("type", "remote_snmpset")
						.setAttribute("arg", "127.0.0.1;1161;2;.1.3.6.1.4.1.6302.2.1.2.14.2.0;private;INTEGER=1"))
				.addContent(new Element("action").setAttribute("name", "Reset").setAttribute("type", "remote_telnet").setAttribute("arg", "127.0.0.1;23")));

		// the display server hands over its own bundle, the player the library's
		for (String bundle : new String[] {"fr.pelsator.nds.nvs.Languages.RectangleModelActionsText", "fr.pelsator.nds.lib.languages.RectangleModelActionsText"}) {
			for (Locale locale : new Locale[] {Locale.FRENCH, Locale.ENGLISH}) {
				RectangleModel rect = new RectangleModel(ResourceBundle.getBundle(bundle, locale), options);
				rect.setActionPreparedDowntime3h(true, "Lab-1-Host-srv1");
				rect.setActionPreparedDowntime24h(true, "Lab-1-Host-srv1");

				Set<String> types = rect.getActionModel().getChildren("action").stream().map(a -> a.getAttributeValue("type")).collect(Collectors.toSet());
				assertEquals(Set.of("remote_snmpset", "remote_telnet", "preparedDowntime3h", "preparedDowntime24h"), types);
				Set<ActionModel.TYPE> remote = rect.getActionModelMap().values().stream().map(ActionModel::getType).collect(Collectors.toSet());
				assertEquals(Set.of(ActionModel.TYPE.REMOTE_SNMPSET, ActionModel.TYPE.REMOTE_TELNET), remote);
			}
		}
	}
}
