/*
 * Drives a media playout server over a text command socket: each method writes one or more command
 * strings through the shared SocketClient and, for some, drains whatever replies are already
 * buffered to standard output. The instance also carries a display name, a switcher input number
 * and a control switch. connect must run before any command, since the constructor only stores the
 * address. Commands that change playback or media first pass through isActiveControl, so turning
 * control off silently drops them. Query and notification commands skip that check.
 */
package fr.pelsator.com.CasparCG;

import fr.sollafen.blackmagic.BMDStatic;
import fr.sollafen.commons.SocketClient;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AMCPClient {
	private static final String CRLF = "\r\n";
	String _ip;
	int _port;

	SocketClient _sc;
	/**
	 * Set by the constructor's initialiser and by connect, cleared by quit.
	 */
	boolean running = true;

	private ExecutorService executorService = Executors.newFixedThreadPool(4);
	private String status = "";
	private String slotId = "none";
	/**
	 * Starts at -1 with an empty clips map, so getCurrentClip returns "?" until both are filled.
	 */
	private int clipId = -1;
	private String currentClip = "";
	private String timecode = "00:00:00:00";
	private String videoFormat = "unknown";
	private Map<Integer, String> clips = new TreeMap<>();
	
	//A nom définit dans le software de contrôle
	private String name = "";
	//L'ID de la source sur un ATEM
	private int AtemVideoInput= BMDStatic.VideoSrc.BLACK;
	//Permet d'enregistrer le flux ATEM dans la CasparCG
	private boolean stopAndRecord = false;
	private String stopAndRecordFileName = "";
	
	//Pour activer ou désactiver les commandes des PC
	private boolean activeControl = true;
	
	/**
	 * Creates the socket object but opens no connection; call connect before sending anything.
	 */
	public AMCPClient(String ip, int port, String name, int videoInput) {
		setName(name);
		setAtemVideoInput(videoInput);
		_ip = ip;
		_port = port;

			_sc = new SocketClient();
	}

	public static class EventType {
		public static final String CURRENTCLIP = "CurrentClip";
		public static final String STATUS = "Status";
	}

	/**
	 * Prints each buffered reply until the socket reports an empty buffer. It stops at the first
	 * empty check, so replies that arrive later stay unread until the next call.
	 */
	public void read() throws SocketException, IOException {
		while (!_sc.isBufferEmpty()) {
			String data = _sc.read();
			System.out.println(data);
		}

	}

	public void record() throws IOException {
		// When control is disabled, isActiveControl logs the host and the command is skipped
		// without any error to the caller.
		if(!isActiveControl())
			return;
		_sc.write("record"+CRLF);
	}

	public void record(String name) throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("record: name: " + name+CRLF);
	}

	public void stop() throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("PAUSE 1"+CRLF);
		read();
	}
	
	public void stopAndRecord(String name) throws IOException {
		if(!isActiveControl())
			return;
		// The file name and flag are stored before the stop command is written, so they are
		// already set even if the write throws.
		stopAndRecordFileName = name;
		stopAndRecord = true;
		_sc.write("stop");
	}

	public void play() throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("PLAY 1"+CRLF);
		read();
	}
	
	public void playFile(String filename) throws IOException {
		if(!isActiveControl())
			return;
		// Stopping channel 1 first makes the new file start from the beginning, and LOOP keeps it
		// repeating until another command replaces it.
		_sc.write("STOP 1"+CRLF);
		_sc.write("PLAY 1 "+filename+" LOOP"+CRLF);
		read();
	}


	public void play(int speed) throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("play: speed: " + speed);
	}


	public void playLoop() throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("play: loop: true single clip: true");
	}


	/**
	 * Each step has its own catch, so a failed write still lets the socket close and running is
	 * cleared whatever happens.
	 */
	public void quit() {
		try {
			_sc.write("quit");
		} catch (IOException e) {
		}
		try {
			_sc.close();
		} catch (Exception e) {
		}
		running = false;

	}


	/**
	 * Like the other query and notification methods below, this sends even when control is
	 * disabled.
	 */
	public void askClips() throws IOException {
		_sc.write("clips get");
	}

	public void enableAllNotifications() throws IOException {
		_sc.write("notify: remote: true");
		_sc.write("notify: transport: true");
		_sc.write("notify: slot: true");
		_sc.write("notify: configuration: true");
	}



	public void getDiskList() throws IOException {
		_sc.write("disk list");
	}


	public void getDiskList(int slotId) throws IOException {
		_sc.write("disk list: slot id: " + slotId);
	}


	public void jogTimecode(String timecode) throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("goto: timecode: " + timecode);
	}


	public void getSlotInfo() throws IOException {
		_sc.write("slot info");
	}


	public void getTransportInfo() throws IOException {
		_sc.write("transport info");
	}


	public void getDeviceInfo() throws IOException {
		_sc.write("device info");
	}


	public void format() throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("format: prepare: exFAT");
	}


	public void switchToPreview(boolean b) throws IOException {
		if(!isActiveControl())
			return;
		_sc.write("preview: enable: "+(b?"true":"false"));
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		// Host and port come from the first two arguments when present; a non-numeric port makes
		// parseInt throw NumberFormatException.
		AMCPClient client = new AMCPClient(args.length > 0 ? args[0] : "192.168.4.100", args.length > 1 ? Integer.parseInt(args[1]) : 5250, "", BMDStatic.VideoSrc.BLACK);
		client.connect();
		
		// The pauses give the connection time to settle and let the first file play for a while
		// before the second replaces it.
		Thread.sleep(1000);
		System.out.println("PLAY AMB");
		client.playFile("AMB");
		Thread.sleep(10000);
		
		System.out.println("PLAY");
		client.playFile("DEMO");
	}

	public String getCurrentClip() {
		// With clipId 3 and clips {3="DEMO"} this returns "DEMO"; a missing key returns "?".
		return clips.getOrDefault(clipId, "?");
	}

	public void connect() throws IOException {
		running = true;
		System.out.println("connect");
		_sc.connect(_ip, _port, 3000);
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public int getAtemVideoInput() {
		return AtemVideoInput;
	}



	public void setAtemVideoInput(int atemVideoInput) {
		AtemVideoInput = atemVideoInput;
	}

	/**
	 * Logs to standard error on every call while disabled, so each skipped command leaves a trace.
	 */
	public boolean isActiveControl() {
		if(!activeControl)
		{
			System.err.println("Control is disabled on "+_ip);
		}
		return activeControl;
	}



	public void setActiveControl(boolean activeControl) {
		this.activeControl = activeControl;
	}
}
