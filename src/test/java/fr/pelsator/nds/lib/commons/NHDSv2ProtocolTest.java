package fr.pelsator.nds.lib.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;

import java.awt.Color;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class NHDSv2ProtocolTest {

	@Test
	void serverPdusReadBackThroughTheSerializer() {
		String init = NHDSv2Protocol.makePduInitialization(12, "Main", 1920, 1080, 4, 1, 2, 0, 3, 0, 1, 5000, "#102030", "#ff0000");
		InitModel model = (InitModel) NdsProtocolSerializer.fromNdsPdu(init);
		assertEquals(12, model.getViewId());
		assertEquals("Main", model.viewName);
		assertEquals(3, model.nbLinks);
		assertEquals(new Color(0x10, 0x20, 0x30), model.bgColor);
		// colours go back out in the form they are read
		assertEquals(model.bgColor, ((InitModel) NdsProtocolSerializer.fromNdsPdu(NdsProtocolSerializer.toNdsPdu(model))).bgColor);

		Element conf = new Element("configuration").setAttribute("id", "12");
		conf.addContent(new Element("rectangle").setAttribute("ID", "7").setAttribute("TEXT", "srv1\nCPU 85%")
				.addContent(new Element("problem").setAttribute("name", "cpu")));
		conf.addContent(new Element("link").setAttribute("ID", "8").setAttribute("X2", "40"));
		String[] pdus = NHDSv2Protocol.fromXML(new Document(new Element("root").addContent(conf))).split("\n");
		assertEquals(2, pdus.length);
		RectangleModel rect = (RectangleModel) NdsProtocolSerializer.fromNdsPdu(pdus[0]);
		assertEquals(7, rect.getId());
		assertEquals(12, rect.getViewId());
		assertEquals("srv1\\nCPU 85%", rect.text);
		assertEquals("<problem name=\"cpu\" />", NHDSv2Protocol.getValueOf(pdus[0], "CONTENT"));
		assertEquals("LINK", NHDSv2Protocol.getValueOf(pdus[1], "TYPE"));
		assertEquals("", NHDSv2Protocol.fromXML(new Document(new Element("root"))));
	}

	@Test
	void keysMatchWhole() {
		String reply = "SOT\";\"TYPE=2\";\"SCREENX2=100\";\"SCREENX=0\";\"DATA=a=b\";\"EOT";
		assertEquals("0", NHDSv2Protocol.getValueOf(reply, "SCREENX"));
		assertEquals("a=b", NHDSv2Protocol.getValueOf(reply, "DATA"));
		assertEquals("", NHDSv2Protocol.getValueOf(reply, "USERNAME"));
		assertEquals("4", NHDSv2Protocol.toJavaSwingConstant("right"));
		assertEquals("0", NHDSv2Protocol.toJavaSwingConstant(null));
		assertTrue(NHDSv2Protocol.containDatesFields("It is [TIME]"));
	}
}
