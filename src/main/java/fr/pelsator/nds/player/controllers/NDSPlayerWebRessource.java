/*
 * Plays named sound files from global.soundPath through a GET endpoint, one sound at a time across
 * all requests. Requests share a static queue and a playing flag guarded by one lock. A request
 * that finds nothing playing becomes the player and drains the queue, while later requests only
 * enqueue their name and return at once. A name already waiting in the queue is not added again.
 */
package fr.pelsator.nds.player.controllers;

import fr.fenvavio.ui.media.SimpleAudioPlayer;
import fr.pelsator.nds.player.common.global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/player")
public class NDSPlayerWebRessource {
	
	private static final Logger _log = LoggerFactory.getLogger(NDSPlayerWebRessource.class);
	
	private static final Object _lock = new Object();
	private static final Deque<String> _queue = new ArrayDeque<>();
	private static boolean _playing = false;
	
	@GET
	@Path("/play/{filename}")
	public Response play(@PathParam("filename") final String soundPath) throws IOException{

		// An invalid name returns 400 and a missing file 404, before anything is queued.
		File soundFile = resolveSoundFile(soundPath);
		if(soundFile == null){
			return Response
					.status(400, "Invalid sound file name")
					.build();
		}
		if(!soundFile.exists()){
			return Response
					.status(404, "Sound file not found")
					.build();
		}

		_log.info("Add new sound to play : {}", soundPath);

		synchronized (_lock) {
			if (_queue.contains(soundPath)) {
				_log.info(" -> REJECTED {} is already queued.", soundPath);
				return Response.ok().build();
			}
			_queue.addLast(soundPath);
			if (_playing) {
				return Response.ok().build();
			}
			// This request now owns playback; pollNext clears the flag under the same lock when
			// the queue empties, so a name queued after that starts a new player.
			_playing = true;
		}

		String sound = null;
		try {
			while ((sound = pollNext()) != null) {
				_log.debug("Play sound : {}", global.soundPath + sound);
				SimpleAudioPlayer.play(global.soundPath + sound);
			}
		} finally {
			synchronized (_lock) {
				// pollNext already cleared the flag when the queue was found empty.
				if (sound != null) {
					_playing = false;
				}
			}
		}

		return Response.ok().build();
	}

	private static String pollNext() {
		synchronized (_lock) {
			String next = _queue.pollFirst();
			if (next == null) {
				_playing = false;
			}
			return next;
		}
	}

	/**
	 * Resolves a requested sound file name to a file inside {@link global#soundPath},
	 * rejecting any path travel attempt (e.g. "../../../etc/passwd").
	 *
	 * @return the resolved file, or null if the name is invalid.
	 */
	private static File resolveSoundFile(final String soundPath) {
		try {
			File base = new File(global.soundPath).getCanonicalFile();
			File target = new File(base, soundPath).getCanonicalFile();
			// Canonical paths resolve ".." and links; requiring base plus a separator as the
			// prefix keeps a sibling folder whose name merely starts with the base name from
			// matching.
			if (target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator)) {
				return target;
			}
			_log.warn("Rejected path traversal attempt : {}", soundPath);
			return null;
		} catch (IOException e) {
			return null;
		}
	}

}
