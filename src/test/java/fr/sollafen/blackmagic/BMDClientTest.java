package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.devices.AtemStandIn;

class BMDClientTest {

	/** Connects the client to a switcher stand-in; the latches count connected, finished and failed transfers. */
	private static BMDClient connect(AtemStandIn atem, CountDownLatch connected, CountDownLatch finished, CountDownLatch failed) throws Exception {
		BMDClient client = new BMDClient("127.0.0.1", atem.getPort(), null);
		client.addEventListener(new BMDClient.BMDListener() {
			public void connected(BMDClient c) { connected.countDown(); }
			public void disconnected(BMDClient c) { }
			public void transfertFinished(int id, BMDClient c) { finished.countDown(); }
			public void transfertError(int id, BMDClient c) { failed.countDown(); }
		});
		client.connect();
		assertTrue(connected.await(5, TimeUnit.SECONDS));
		return client;
	}

	@Test
	void connectsReadsTheStateAndCommandsReachTheSwitcher() throws Exception {
		try (AtemStandIn atem = new AtemStandIn(0).start()) {
			BMDClient client = connect(atem, new CountDownLatch(1), new CountDownLatch(1), new CountDownLatch(1));
			assertEquals("Camera 1", client.getInputName(1));
			assertEquals(1, client.getProgramInput(0));
			assertEquals(0, client.getATEMmodel());

			client.changeTransitionPosition(500);
			assertArrayEquals(new byte[] {0, (byte) 228, 0x13, (byte) 0x88}, atem.awaitCommand("CTPs", 2000));
			client.changeUpstreamKeyNextTransition(2, true);
			for (int i = 0; i < 100 && !client.getUpstreamKeyerOnNextTransitionStatus(2); i++) Thread.sleep(20);
			assertTrue(client.getUpstreamKeyerOnNextTransitionStatus(2));
			client.disconnect();
			client.stopAllExecutorService();
		}
	}

	@Test
	void uploadsAStillInChunksThatTheSwitcherChecks() throws Exception {
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		CountDownLatch finished = new CountDownLatch(1), failed = new CountDownLatch(1);
		try (AtemStandIn atem = new AtemStandIn(0).start()) {
			BMDClient client = connect(atem, new CountDownLatch(1), finished, failed);
			client.sendDataToSwitcher(0, 3, 0x013A, "Logo", data, md5);
			assertTrue(finished.await(5, TimeUnit.SECONDS));
			assertEquals("Logo", atem.getStill(0, 3));
			client.disconnect();
			client.stopAllExecutorService();
		}
		try (AtemStandIn atem = new AtemStandIn(0).start()) {
			BMDClient client = connect(atem, new CountDownLatch(1), finished, failed);
			client.sendDataToSwitcher(0, 4, 0x013B, "Bad", data, new byte[16]);
			assertTrue(failed.await(5, TimeUnit.SECONDS));
			client.disconnect();
			client.stopAllExecutorService();
		}
	}

	@Test
	void aStillUploadsAfterTheClientReconnects() throws Exception {
		byte[] data = new byte[5000];
		new Random(2).nextBytes(data);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		CountDownLatch connected = new CountDownLatch(2), disconnected = new CountDownLatch(1), finished = new CountDownLatch(1);
		try (AtemStandIn atem = new AtemStandIn(0).start()) {
			BMDClient client = new BMDClient("127.0.0.1", atem.getPort(), null);
			client.addEventListener(new BMDClient.BMDListener() {
				public void connected(BMDClient c) { connected.countDown(); }
				public void disconnected(BMDClient c) { disconnected.countDown(); }
				public void transfertFinished(int id, BMDClient c) { finished.countDown(); }
				public void transfertError(int id, BMDClient c) { }
			});
			client.connect();
			// the first session gets a few keep-alives, so its packet ids run ahead of the new session's
			Thread.sleep(3000);
			client.disconnect();
			assertTrue(disconnected.await(5, TimeUnit.SECONDS));
			client.connect();
			assertTrue(connected.await(5, TimeUnit.SECONDS));
			client.sendDataToSwitcher(0, 5, 0x013C, "Again", data, md5);
			assertTrue(finished.await(5, TimeUnit.SECONDS));
			assertEquals("Again", atem.getStill(0, 5));
			client.disconnect();
			client.stopAllExecutorService();
		}
	}

	@Test
	void packetHeaderHoldsFlagsLengthSessionAndId() {
		byte[] cmd = {0, 12, 0, 0, 'C', 'P', 'g', 'I', 0, 0, 0, 5};
		BMPacket p = BMPacket.createPacket(5, BMPacket.HEADER_CMD_AckRequested, cmd, 0x8001, 0, 0);
		assertArrayEquals(new byte[] {0x08, 24, (byte) 0x80, 0x01, 0, 0, 0, 0, 0, 0, 0, 6}, java.util.Arrays.copyOf(p.packet, 12));
		BMPacket read = new BMPacket(p.packet);
		assertTrue(read.ackRequest && !read.ack);
		assertEquals(6, read.packetId);
		assertEquals("CPgI", read.commands.get(0).cmd);
		// An ack keeps the id
		assertEquals(5, BMPacket.createPacket(5, BMPacket.HEADER_CMD_Ack, new byte[0], 0x8001, 6, 0).packetId);
	}

	@Test
	void switcherWordsAreReadBackAsSent() throws Exception {
		BMDClient client = new BMDClient("127.0.0.1", 9910, null);
		client._parseCommand("TrSS", new byte[] {0, 0, 0b00100, 0, 0, 0, 0, 0}, 8);
		assertTrue(client.getUpstreamKeyerOnNextTransitionStatus(2));
		assertFalse(client.getUpstreamKeyerOnNextTransitionStatus(1));
		client._parseCommand("TrPs", new byte[] {0, 1, 10, 0, 0x13, (byte) 0x88, 0, 0}, 8);
		assertEquals(5000, client.getTransitionPosition());
		byte[] pin = new byte[44];
		System.arraycopy("ATEM 2 M/E Production".getBytes(), 0, pin, 0, 21);
		client._parseCommand("_pin", pin, pin.length);
		assertEquals(2, client.getATEMmodel());

		// Levels of the channel chosen for readout, not of the channel count
		byte[] amlv = new byte[5 + 32 + 8 + 4 * 16];
		amlv[4] = 4;
		amlv[5 + 17] = 0x12;
		amlv[5 + 18] = 0x34;
		client.setAudioLevelReadoutChannel(1);
		client._parseCommand("AMLv", amlv, amlv.length);
		assertEquals(0x1234, client.getAudioLevels(0));
		client.stopAllExecutorService();
	}
}
