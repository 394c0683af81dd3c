package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import fr.sollafen.blackmagic.HyperDeskStudioMiniClient.HyperDeckSlot;
import fr.sollafen.blackmagic.HyperDeskStudioMiniClient.HyperDeckStatus;
import stubs.devices.HyperDeckStandIn;

class HyperDeskStudioMiniClientTest {

	@Test
	void followsTheDeckRecordsFormatsAndSeesItGo() throws Exception {
		CountDownLatch slot = new CountDownLatch(1), input = new CountDownLatch(1), record = new CountDownLatch(1), gone = new CountDownLatch(1);
		HyperDeckStandIn deck = new HyperDeckStandIn(0).start();
		HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", deck.getPort(), "deck", 1, "1080i50", false);
		client.addEventListener(new HyperDeskStudioMiniClient.HDSListener() {
			public void connected(HyperDeskStudioMiniClient c) { }
			public void disconnected(HyperDeskStudioMiniClient c) { gone.countDown(); }
			public void clip(HyperDeskStudioMiniClient c, String newValue) { }
			public void preview(HyperDeskStudioMiniClient c) { }
			public void stopped(HyperDeskStudioMiniClient c) { }
			public void play(HyperDeskStudioMiniClient c) { }
			public void forward(HyperDeskStudioMiniClient c) { }
			public void rewind(HyperDeskStudioMiniClient c) { }
			public void jog(HyperDeskStudioMiniClient c) { }
			public void shuttle(HyperDeskStudioMiniClient c) { }
			public void record(HyperDeskStudioMiniClient c) { record.countDown(); }
			public void input(HyperDeskStudioMiniClient c, boolean isValid, String videoFormat) { if (isValid) input.countDown(); }
			public void slot(HyperDeskStudioMiniClient c, HyperDeckSlot s) { if (s == HyperDeckSlot.SLOT1) slot.countDown(); }
		});
		client.connect();
		assertTrue(slot.await(5, TimeUnit.SECONDS) && input.await(5, TimeUnit.SECONDS));

		// The deck tells of the new status through its 508 notification
		client.record("take1");
		assertTrue(record.await(5, TimeUnit.SECONDS));
		assertEquals(HyperDeckStatus.RECORD, client.getStatus());

		// format: prepare, the deck's 216 token, then the client's confirm
		client.format();
		for (int i = 0; i < 100 && !deck.getClips().isEmpty(); i++) Thread.sleep(20);
		assertTrue(deck.getClips().isEmpty());

		deck.close();
		assertTrue(gone.await(5, TimeUnit.SECONDS));
	}
}
