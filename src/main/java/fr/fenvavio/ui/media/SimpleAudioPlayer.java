package fr.fenvavio.ui.media;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a sound file (the formats javax.sound reads: WAV, AIFF, AU) on the default audio device.
 */
public class SimpleAudioPlayer {

	private static final Logger _log = LoggerFactory.getLogger(SimpleAudioPlayer.class);

	/**
	 * Returns when the sound has ended. A file that can't be read or a machine without audio
	 * device is logged, and the call returns at once.
	 */
	public static void play(String path) {
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(new File(path)); Clip clip = AudioSystem.getClip()) {
			CountDownLatch end = new CountDownLatch(1);
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP)
					end.countDown();
			});
			clip.open(stream);
			clip.start();
			end.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			_log.error("Play sound {}", path, e);
		}
	}
}
