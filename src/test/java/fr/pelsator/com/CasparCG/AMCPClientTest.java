package fr.pelsator.com.CasparCG;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import fr.sollafen.blackmagic.BMDStatic;
import stubs.devices.CasparCGStandIn;

class AMCPClientTest {

	private static String await(CasparCGStandIn server, String expected) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(server.getLayer()); i++) Thread.sleep(20);
		return server.getLayer();
	}

	@Test
	void playsAFileInALoopThenPausesIt() throws Exception {
		try (CasparCGStandIn server = new CasparCGStandIn(0).start()) {
			AMCPClient client = new AMCPClient("127.0.0.1", server.getPort(), "caspar", BMDStatic.VideoSrc.BLACK);
			client.connect();
			client.playFile("AMB");
			assertEquals("AMB LOOP", await(server, "AMB LOOP"));
			client.stop();
			assertEquals("AMB LOOP PAUSED", await(server, "AMB LOOP PAUSED"));
			client.play();
			assertEquals("AMB LOOP", await(server, "AMB LOOP"));
			client.quit();
		}
	}
}
