/*
 * Drives a networked recorder/player over a line-based text protocol. Public command methods write
 * text commands through a SocketClient. A polling loop started by connect() reads the numbered
 * replies, and read() groups each multi-line reply: a header ending in ':' followed by lines up to
 * a blank line. processMessage then routes the reply by its code to a process* method, which
 * updates shared fields such as status, slot, clip, timecode and input format. Those changes are
 * passed on asynchronously to registered HDSListener objects. Most commands are skipped while
 * activeControl is false, unless called with force set to true, and quit() stops the loop and
 * closes the socket.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.commons.SocketClient;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.CopyOnWriteArrayList;

public class HyperDeskStudioMiniClient {

	/**
	 * When true, parsing and command steps are traced to stdout and stderr; set from the
	 * constructor's dbg argument.
	 */
	private boolean debug = false;
	
	private final String _name;
	/**
	 * Only stored and returned by getAtemVideoInput(); the client itself never reads it.
	 */
	private final int _atemVideoInput;

	private final String _ip;
	private final int _port;
	private SocketClient _sc;
	private ExecutorService _executorService;

	/**
	 * Clip id to clip text, filled from 205 replies; the TreeMap keeps ids in order. Read by
	 * updateCurrentClip, getCurrentClip and the goto-clip methods to resolve clipId.
	 */
	private Map<Integer, String> _clipsMap;

	/**
	 * Loop flag for the session started by connect(); quit() clears it, which ends the polling
	 * loop at its next check.
	 */
	private boolean _running = true;

	/**
	 * When null or empty, any input format other than 'none' counts as valid; otherwise only a
	 * case-insensitive match does.
	 */
	private String _expectedVideoFormat = null;

	/**
	 * Checked by isActiveControl() in the command methods; false makes them return without
	 * writing, unless force is true.
	 */
	private boolean activeControl = true;
	private boolean validInput = false;
	/**
	 * Only set and read through setReady/isReady; no reply parsing touches it.
	 */
	private boolean readyToRecord = false;

	/**
	 * Mirrors the status the device last reported in a 208/508 reply, while requestedStatus below
	 * is what the last command here asked for. requestedStatus is set as soon as a command is
	 * written and is never compared with status in this class.
	 */
	private HyperDeckStatus status = HyperDeckStatus.STOPPED;
	private HyperDeckStatus requestedStatus = HyperDeckStatus.STOPPED;
	private HyperDeckSlot activeSlot = HyperDeckSlot.NONE;
	private Map<HyperDeckSlot, Integer> recordingTimeSlot;

	/**
	 * -1 means no clip: the device said 'none' or sent an id that did not parse.
	 */
	private int clipId = -1;
	/**
	 * Text of the current clip as sent to listeners. It is resolved from _clipsMap by
	 * updateCurrentClip, or set directly to the name passed to record(name).
	 */
	private String currentClip = "";

	private String timecode = "00:00:00:00";
	private String timeline = "0";

	/**
	 * Placeholder while there is no input signal; processFieldVideoFormatValue maps a reported
	 * 'none' back to this same text.
	 */
	private String videoFormat = "PAS DE SIGNAL !";
	/**
	 * Pending stop-then-record request. stopAndRecord() sets this flag and the name, and the next
	 * STOPPED or PREVIEW status seen in process208TransportInfo consumes both.
	 */
	private boolean stopAndRecord = false;
	private String stopAndRecordFileName = "";

	/**
	 * Loop bounds captured from the current timecode by setPlayRangeIn/Out. When both are
	 * non-empty, play() switches to looping, and playRange() sends them.
	 */
	private String playRangeIn = "";
	private String playRangeOut = "";

	/**
	 * Callbacks iterate a snapshot of this CopyOnWriteArrayList, so a listener can be added or
	 * removed during a notification without a ConcurrentModificationException.
	 */
	private final List<HDSListener> _eventListener;

	/**
	 * Pool size. connect() keeps one thread busy for the whole session, which leaves the rest for
	 * queued listener callbacks.
	 */
	public static final int THREADPOOLNUMBER = 3;

	public void addEventListener(HDSListener listener) {
		_eventListener.add(listener);
	}

	public void remEventListener(HDSListener listener) {
		_eventListener.remove(listener);
	}

	/**
	 * Runs on the connection thread right after the socket opens. It turns on device notifications
	 * and asks for slot, device and transport info, whose replies come back later through read().
	 * A write failure is only printed, and listeners are still told of the connection.
	 */
	private void notifyConnected() {
		if(debug) System.out.println(getName() + " - HyperDeck Notify connected");
		try {
			enableAllNotifications();
			getSlotInfo();
			getDeviceInfo();
			getTransportInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_executorService.execute(() -> {
			for (HDSListener el : _eventListener) {
				el.connected(this);
			}
		});
	}

	private void notifyDisconnected() {
		if(debug) System.out.println(getName() + " - HyperDeck Notify disconnected");
		_executorService.execute(() -> {
			for (HDSListener el : _eventListener) {
				el.disconnected(this);
			}
		});
	}

	/**
	 * Maps the status just parsed to one listener callback on the pool. STOPPED is reported only
	 * while a slot is active, so a stop with activeSlot NONE stays silent.
	 */
	private void notifyStatus() {
		if(debug) System.out.println(getName() + " - Notify status");
		switch (status) {
		case PREVIEW:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.preview(this);
				}
			});
			break;
		case STOPPED:
			if(activeSlot != HyperDeckSlot.NONE) {
				_executorService.execute(() -> {
					for (HDSListener el : _eventListener) {
						el.stopped(this);
					}
				});
			}
			break;
		case PLAY:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.play(this);
				}
			});
			break;
		case FORWARD:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.forward(this);
				}
			});
			break;
		case REWIND:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.rewind(this);
				}
			});
			break;
		case JOG:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.jog(this);
				}
			});
			break;
		case SHUTTLE:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.shuttle(this);
				}
			});
			break;
		case RECORD:
			_executorService.execute(() -> {
				for (HDSListener el : _eventListener) {
					el.record(this);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * The task reads activeSlot when it runs, not when it is queued, so two quick changes can both
	 * report the later slot.
	 */
	public void notifySlot() {
		_executorService.execute(() -> {
			for (HDSListener el : _eventListener) {
				el.slot(HyperDeskStudioMiniClient.this, activeSlot);
			}
		});
	}

	/**
	 * Uses a fresh thread rather than the pool, so clip callbacks may run before or after pool
	 * callbacks queued earlier. currentClip is read when the thread runs.
	 */
	private void notifyClip() {
		new Thread(() -> {
			for (HDSListener el : _eventListener) {
				el.clip(HyperDeskStudioMiniClient.this, currentClip );
			}
		}).start();
	}

	/**
	 * Also on its own thread, reading validInput and videoFormat when it runs, so its order
	 * against status or slot callbacks is not fixed.
	 */
	private void notifyInput() {
		new Thread(() -> {
			for (HDSListener el : _eventListener) {
				el.input(this, validInput, videoFormat);
			}
		}).start();
	}


	/**
	 * Only prepares the socket object, pool and maps; no connection is made until connect(). Both
	 * slots start with a recording time of 0.
	 */
	public HyperDeskStudioMiniClient(String ip, int port, String name, int videoInput, String expectedVideoFormat, boolean dbg) {
		_name = name;
		_ip = ip;
		_port = port;
		_atemVideoInput = videoInput;
		_expectedVideoFormat = expectedVideoFormat;
		debug = dbg;
		_sc = new SocketClient();
		ThreadFactory threadFactory = new NameableThreadFactory(name);
		_executorService = Executors.newFixedThreadPool(THREADPOOLNUMBER, threadFactory);
		_clipsMap = new TreeMap<Integer, String>();
		recordingTimeSlot = new HashMap<HyperDeckSlot, Integer>();
		recordingTimeSlot.put(HyperDeckSlot.SLOT1, 0);
		recordingTimeSlot.put(HyperDeckSlot.SLOT2, 0);
		_eventListener = new CopyOnWriteArrayList<HDSListener>();
	}


	@SuppressWarnings("unused")
	private void processErrorMessage(int code, List<String> lines) throws IOException {
		if(debug) System.out.println(getName() + " - Error code " + code + " - To process : " + lines);
	}

	@SuppressWarnings("incomplete-switch")
	private void processFieldError(int code, String data) {
		if(debug) System.err.println(getName() + " - Error " + data);

		switch (code) {
		case 105:
			activeSlot = HyperDeckSlot.NONE;
			notifySlot();
			break;
		case 110:
			validInput = false;
			notifyInput();
		}
	}


	/**
	 * Rebuilds _clipsMap from a clips reply. The header line has no ': ' and is skipped, so a list
	 * of size 1 means the reply held no clips and the map is emptied. For example, '3:
	 * interview.mov 00:00:00:00 00:00:10:00' parses id 3 and stores the rest of the line. A 'clip
	 * count: 2' line clears the map where it occurs, so only clip lines after it survive.
	 */
	private void process205Clips(List<String> lines) {
		if (lines.size() == 1) {
			_clipsMap.clear();
			return;
		}

		for (String line : lines) {
			String[] info = line.split(": ", 2);
			if (info.length != 2) {
				if(debug) System.err.println(getName() + " - Not processed line : " + line);
				continue;
			}

			int id = -1;
			try {
				// A non-numeric key leaves id at -1 and falls through to the named-field switch
				// below.
				id = Integer.parseInt(info[0]);
			} catch (NumberFormatException e) {
			}

			if (id != -1) {
				if(debug) System.out.println(getName() + " - Add clip " + id + " - " + info[1]);
				_clipsMap.put(id, info[1]);
				continue;
			}

			switch (info[0]) {
			case "clip count":
				_clipsMap.clear();
				break;
			default:
				if(debug) System.err.println(getName() + " - Not processed clip : " + lines);
				break;
			}
		}

		// Re-resolves the current clip name, which also completes the askClips() request made when
		// a transport reply named an unknown clip id.
		updateCurrentClip();
	}


	/**
	 * Second half of the handshake begun by format(). The line after the header is taken as the
	 * confirmation token and echoed back as 'format: confirm: <token>'. With fewer than two lines
	 * there is no token, so nothing is sent.
	 */
	private void process216Format(List<String> lines) throws IOException {
		if (lines.size() < 2) {
			if(debug) System.err.println(getName() + " - Not enought data for format : " + lines);
			return;
		}

		if(debug) System.out.print(getName() + " - Confirm format with code " + lines.get(1));
		_sc.write("format: confirm: " + lines.get(1));
	}


	/**
	 * Only the 'display timecode' field is read; other fields in the reply are ignored.
	 */
	private void process513Timecode(List<String> lines) throws IOException {

		for (String line : lines) {
			String[] info = line.split(": ", 2);
			if (info.length != 2) continue;
			String value = info[1];

			switch (info[0]) {
			case "display timecode":
				timecode = value;
				break;
			}
		}
	}


	/**
	 * Only the 'timeline' field is kept, as raw text.
	 */
	private void process514Timeline(List<String> lines) throws IOException {

		for (String line : lines) {
			String[] info = line.split(": ", 2);
			if (info.length != 2) continue;
			String value = info[1];

			switch (info[0]) {
			case "timeline":
				timeline = value;
				break;
			}
		}
	}


	/**
	 * Applies transport fields in reply order, and each change is notified at once, so listeners
	 * can see intermediate state; 508 replies share this path.
	 */
	private void process208TransportInfo(List<String> lines) throws IOException {

		for (String line : lines) {
			String[] info = line.split(": ", 2);
			if (info.length != 2) continue;
			String value = info[1];

			switch (info[0]) {
			case "slot id":
				activeSlot = processFieldSlotId(value);
				break;
			case "clip id":
				// An id not yet in _clipsMap triggers a clips request, and the name is resolved
				// when that 205 reply arrives. A known id, or -1, is resolved now, and -1 falls to
				// the empty default.
				clipId = processFieldClipId(value);
				if (!_clipsMap.containsKey(clipId) && clipId != -1) {
					askClips();
				} else {
					updateCurrentClip();
				}
				break;
			case "timecode":
				timecode = value;
				break;
			case "status":
				status = processFieldStatus(value);
				notifyStatus();
				// A pending stopAndRecord() fires once the device reports STOPPED or PREVIEW. The
				// flag is cleared first, and record(name) still checks activeControl, so with
				// control disabled the pending record is dropped.
				if ((status == HyperDeckStatus.STOPPED || status == HyperDeckStatus.PREVIEW) && stopAndRecord) {
					stopAndRecord = false;
					record(stopAndRecordFileName);
					stopAndRecordFileName = "";
				}
				break;
			case "video format":
				videoFormat = value;
				break;
			case "active slot":
				activeSlot = processFieldSlotId(value);
				notifySlot();
				break;
			case "input video format":
				// Sets both validity and the displayed format; 'none' yields an invalid input and
				// the no-signal text.
				validInput = processFieldVideoFormat(value);
				videoFormat = processFieldVideoFormatValue(value);
				notifyInput();
				break;
			case "timeline":
				timeline = value;
				break;
			default:
				if(debug) System.err.println(getName() + " - Process208 - Not processed : " + line);
				break;
			}
		}
	}

	/**
	 * '1' becomes SLOT1 through valueOf("SLOT1"), and 'none' gives NONE. Any other value, such as
	 * '3', throws inside valueOf and also falls back to NONE.
	 */
	private HyperDeckSlot processFieldSlotId(String id) {
		if ("none".equalsIgnoreCase(id))
			return HyperDeckSlot.NONE;

		try {
			return HyperDeckSlot.valueOf("SLOT" + id);
		} catch (Exception e) {
			e.printStackTrace();
			if(debug) System.err.println(getName() + " - Unable to change for Slot : " + id);
			return HyperDeckSlot.NONE;
		}
	}

	/**
	 * Example: with expected '1080p25', a reported '1080P25' is valid and '720p50' is not; with no
	 * expected format, both are valid. 'none' is invalid in every case.
	 */
	private boolean processFieldVideoFormat(String format) {
		if ("none".equalsIgnoreCase(format)) return false;

		if (_expectedVideoFormat != null && !_expectedVideoFormat.isEmpty()) {
			if (_expectedVideoFormat.equalsIgnoreCase(format)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	private String processFieldVideoFormatValue(String format) {
		if ("none".equalsIgnoreCase(format)) return "PAS DE SIGNAL !";

		return format;
	}

	/**
	 * 'none' and unparsable text both map to -1, the no-clip value.
	 */
	private int processFieldClipId(String id) {
		if(debug) System.out.println(getName() + " - " + id);
		if ("none".equalsIgnoreCase(id)) return -1;
		try {
			return Integer.parseInt(id);
		} catch (Exception e) {
			e.printStackTrace();
			if(debug) System.out.println("Erreur de conversion du clip id : " + id);
			return -1;
		}
	}

	/**
	 * Upper-cases the reported word, so 'play' becomes PLAY; a word outside the enum falls back to
	 * STOPPED.
	 */
	private HyperDeckStatus processFieldStatus(String value) {
		try {
			if(debug) System.out.println(getName() + " - " + value.toUpperCase());
			return HyperDeckStatus.valueOf(value.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
			if(debug) System.err.println(getName() + " - Unable to change for Slot : " + value);
			return HyperDeckStatus.STOPPED;
		}
	}


	/**
	 * Slot info: the slot id and the slot's video format update activeSlot and the input state,
	 * and each change is notified at once.
	 */
	private void process202SlotInfo(List<String> lines) throws IOException {

		for (String line : lines) {
			String[] info = line.split(": ", 2);
			if (info.length != 2) continue;
			String value = info[1];

			switch (info[0]) {
			case "slot id":
				activeSlot = processFieldSlotId(value);
				notifySlot();
				break;
			case "video format":
				validInput = processFieldVideoFormat(value);
				videoFormat = processFieldVideoFormatValue(value);
				notifyInput();
				break;
			default:
				if(debug) System.err.println(getName() + " - Process202 - Not processed : " + line);
				break;
			}
		}
	}


	/**
	 * Dispatches a grouped non-error reply by its code. The header line is still the first element
	 * of lines: each field handler skips it for lacking ': ', and process216Format reads past it
	 * at index 1.
	 */
	@SuppressWarnings("unused")
	private void processMessage(int code, List<String> lines) throws IOException {
		if(debug) System.out.println(getName() + " - Code " + code + " - To process : " + lines);
		switch (code) {
		case 202:
			process202SlotInfo(lines);
			break;
		case 205:
			process205Clips(lines);
			break;
		case 208:
		case 508:
			process208TransportInfo(lines);
			break;
		case 216:
			process216Format(lines);
			break;
		case 513:
			process513Timecode(lines);
			break;
		case 514:
			process514Timeline(lines);
			break;
		default:
			if(debug) System.err.println(getName() + " - Code " + code + " - Not processed : " + lines);
			break;
		}
	}


	/**
	 * Drains every line buffered so far; each line must start with a numeric code and a space. For
	 * example, '200 ok' splits into code 200 and is skipped. '208 transport info:' ends with ':',
	 * so the lines after it are gathered and sent to process208TransportInfo. Lines without a
	 * numeric code are dropped.
	 */
	public void read() throws SocketException, IOException {
		while (!_sc.isBufferEmpty()) {
			String data = _sc.read();
			String[] response = data.split(" ", 2);

			if (response.length != 2) {
				if(debug) System.out.println(getName() + " - Ignored line : " + data);
				continue;
			}

			int code = -1;
			try {
				code = Integer.parseInt(response[0]);
			} catch (NumberFormatException e) {
			}

			if (code == -1) {
				if(debug) System.out.println(getName() + " - Ignored line (no response code) : " + data);
				continue;
			}

			// Single-line reply: only 1xx codes change state here.
			if (!data.endsWith(":")) {
				if (code >= 100 && code <= 199) {
					processFieldError(code, data);
				}
				else if (code == 200) {
					// Plain "200 ok" acknowledgement, nothing to process
				}
				else {
					if(debug) System.out.println(getName() + " - Ignored simple line : " + data);
				}
				continue;
			}

			List<String> datas = new LinkedList<String>();
			datas.add(data);

			// Collection stops at an empty line or a bare CRLF; that terminator is consumed and
			// not added to the list.
			data = _sc.read();
			while (!data.isEmpty() && !data.equalsIgnoreCase("\r\n")) {
				datas.add(data);
				data = _sc.read();
			}

			if (code >= 100 && code <= 199) {
				processErrorMessage(code, datas);
			} else {
				processMessage(code, datas);
			}
		}
	}


	public void record() throws IOException {
		record(false);
	}

	/**
	 * Writes 'record' and sets requestedStatus; status itself changes only when the device reports
	 * it.
	 */
	public void record(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("record");
		setRequestedStatus(HyperDeckStatus.RECORD);
	}

	public void record(String name) throws IOException {
		record(name, false);
	}

	/**
	 * The name is taken as currentClip and announced before the device confirms anything.
	 */
	public void record(String name, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("record: name: " + name);
		setRequestedStatus(HyperDeckStatus.RECORD);
		currentClip = name;
		notifyClip();
	}

	public void setTimeCode(String timecode) throws IOException {
		setTimeCode(timecode, false);
	}

	/**
	 * Sends a timecode preset; the local timecode field stays as it is until a reply updates it.
	 */
	public void setTimeCode(String timecode, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("configuration: timecode preset: " + timecode);

	}

	public void stop() throws IOException {
		stop(false);
	}

	public void stop(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("stop");
		setRequestedStatus(HyperDeckStatus.STOPPED);
	}

	public void stopAndRecord(String name) throws IOException {
		stopAndRecord(name, false);
	}

	/**
	 * Two-step command: it stores the name and sends 'stop', and the record itself is sent from
	 * process208TransportInfo once the stop is reported. Calling it again before that replaces the
	 * pending name.
	 */
	public void stopAndRecord(String name, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		stopAndRecordFileName = name;
		stopAndRecord = true;
		_sc.write("stop");
		setRequestedStatus(HyperDeckStatus.STOPPED);
	}

	public void play() throws IOException {
		play(false);
	}

	/**
	 * Defaults the speed to 100; the control check repeats inside play(int, boolean) with the same
	 * force value.
	 */
	public void play(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		this.play(100, force);
	}

	public void play(int speed) throws IOException {
		play(speed, false);
	}

	/**
	 * If both range bounds are set, playback loops; otherwise it is a plain play at the given
	 * speed.
	 */
	public void play(int speed, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		if (playRangeIn.isEmpty() || playRangeOut.isEmpty()) {
			_sc.write("play: speed: " + speed);
		} else {
			_sc.write("play: loop: true speed: " + speed);
		}
		setRequestedStatus(HyperDeckStatus.PLAY);
	}

	public void playRangeClear() throws IOException {
		playRangeClear(false);
	}

	/**
	 * The local bounds are cleared even when control is disabled; only the device command is
	 * gated.
	 */
	public void playRangeClear(boolean force) throws IOException {
		playRangeIn = "";
		playRangeOut = "";
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("playrange clear");
	}

	public void playRange(int speed) throws IOException {
		playRange(speed, false);
	}

	/**
	 * Expects setPlayRangeIn() and setPlayRangeOut() to have captured timecodes first. It sends
	 * the bounds, then a looping play, and leaves requestedStatus unchanged.
	 */
	public void playRange(int speed, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("playrange set: in: " + playRangeIn + " out: " + playRangeOut);
		_sc.write("play: loop: true" + " speed: " + speed);
	}

	public void playLoop() throws IOException {
		playLoop(false);
	}

	/**
	 * Loops the current clip only, leaving the stored range untouched.
	 */
	public void playLoop(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("play: loop: true single clip: true");
		setRequestedStatus(HyperDeckStatus.PLAY);
	}

	/**
	 * Errors from the write and the close are swallowed. _running is cleared last, so the
	 * connect() loop ends at its next check; that loop also calls quit() on exit.
	 */
	public void quit() {
		try {
			_sc.write("quit");
		} catch (IOException e1) {
		}

		try {
			_sc.close();
		} catch (Exception e) {
		}
		_running = false;
	}

	public void askClips() throws IOException {
		_sc.write("clips get");
	}

	/**
	 * Asks the device to push remote, transport, slot, dropped-frame and display-timecode changes,
	 * which then arrive through read() without being requested.
	 */
	public void enableAllNotifications() throws IOException {
		_sc.write("notify: remote: true");
		_sc.write("notify: transport: true");
		_sc.write("notify: slot: true");
		_sc.write("notify: dropped frames: true");
		_sc.write("notify: display timecode: true");
	}

	public void getDiskList() throws IOException {
		_sc.write("disk list");
	}

	public void getDiskList(int slotId) throws IOException {
		_sc.write("disk list: slot id: " + slotId);
	}

	public void jogTimecode(String timecode) throws IOException {
		jogTimecode(timecode, false);
	}

	public void jogTimecode(String timecode, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}
		if(debug) System.out.println("Goto Timecode : " + timecode);
		_sc.write("goto: timecode: " + timecode);
	}

	public void gotoNextClip() throws IOException {
		gotoNextClip(false);
	}

	/**
	 * Sends a relative move plus a jump to the clip start. The local clipId advances only if the
	 * next id is already in _clipsMap; otherwise it waits for a later transport reply.
	 */
	public void gotoNextClip(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("goto: clip id: +1");
		_sc.write("goto: clip: start");

		if (_clipsMap.containsKey(clipId + 1)) {
			clipId++;
			updateCurrentClip();
		}

	}

	public void gotoClipStartEnd(boolean toTheEnd) throws IOException {
		gotoClipStartEnd(toTheEnd, false);
	}

	public void gotoClipStartEnd(boolean toTheEnd, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}
		if (toTheEnd) {
			_sc.write("goto: clip: end");
		} else {
			_sc.write("goto: clip: start");
		}
	}

	public void gotoPreviousClip() throws IOException {
		gotoPreviousClip(false);
	}

	/**
	 * Mirror of gotoNextClip, stepping the local clipId down only when id - 1 is known.
	 */
	public void gotoPreviousClip(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("goto: clip id: -1");
		_sc.write("goto: clip: start");

		if (_clipsMap.containsKey(clipId - 1)) {
			clipId--;
			updateCurrentClip();
		}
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
		format(false);
	}

	/**
	 * Starts an exFAT format; the device's 216 reply is confirmed automatically by
	 * process216Format with no further call.
	 */
	public void format(boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("format: prepare: exFAT");
	}

	public void switchToPreview(boolean b) throws IOException {
		switchToPreview(b, false);
	}

	/**
	 * b maps directly to the 'preview: enable:' value.
	 */
	public void switchToPreview(boolean b, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write("preview: enable: " + (b ? "true" : "false"));
	}

	public void writeToHyperDeck(String commande) throws IOException {
		writeToHyperDeck(commande, false);
	}

	/**
	 * Raw passthrough for any command text, gated by activeControl like the others.
	 */
	public void writeToHyperDeck(String commande, boolean force) throws IOException {
		if (!force && !isActiveControl()) {
			return;
		}

		_sc.write(commande);
	}


	/**
	 * Demo entry point: the optional arguments are host and port, and the listener prints each
	 * event. connect() returns at once while the session runs on the pool.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		HyperDeskStudioMiniClient hdsmc = new HyperDeskStudioMiniClient(args.length > 0 ? args[0] : "192.168.10.12",
				args.length > 1 ? Integer.parseInt(args[1]) : 9993, "", BMDStatic.VideoSrc.BLACK, null, true);
		hdsmc.addEventListener(new HDSListener() {

			@Override
			public void connected(HyperDeskStudioMiniClient client) {
				System.out.println("connected");
			}

			@Override
			public void disconnected(HyperDeskStudioMiniClient client) {
				System.out.println("disconnected");
			}

			@Override
			public void clip(HyperDeskStudioMiniClient client, String newValue) {
				System.out.println("clip " + newValue);
			}

			@Override
			public void preview(HyperDeskStudioMiniClient client) {
				System.out.println("preview");
			}

			@Override
			public void stopped(HyperDeskStudioMiniClient client) {
				System.out.println("stopped");
			}

			@Override
			public void play(HyperDeskStudioMiniClient client) {
				System.out.println("play");
			}

			@Override
			public void forward(HyperDeskStudioMiniClient client) {
				System.out.println("forward");
			}

			@Override
			public void rewind(HyperDeskStudioMiniClient client) {
				System.out.println("rewind");
			}

			@Override
			public void jog(HyperDeskStudioMiniClient client) {
				System.out.println("jog");
			}

			@Override
			public void shuttle(HyperDeskStudioMiniClient client) {
				System.out.println("shuttle");
			}

			@Override
			public void record(HyperDeskStudioMiniClient client) {
				System.out.println("record");
			}

			@Override
			public void input(HyperDeskStudioMiniClient client, boolean isValid, String videoFormat) {
				System.out.println("Video ? " + isValid + " format " + videoFormat);
			}

			@Override
			public void slot(HyperDeskStudioMiniClient client, HyperDeckSlot slot) {
				System.out.println("Slot ? " + slot);
			}
		});
		hdsmc.connect();
	}


	public static class EventType {

		public static final String CURRENTCLIP = "CurrentClip";
		public static final String STATUS = "Status";

	}

	/**
	 * Looks up the name live from _clipsMap and gives '?' for an unknown id, whereas
	 * updateCurrentClip defaults to ''.
	 */
	public String getCurrentClip() {
		return _clipsMap.getOrDefault(clipId, "?");
	}

	/**
	 * Runs the whole session on one pool thread: it connects with a 3000 timeout, announces the
	 * connection, then polls checkSocket() and read() every 5 ms until _running is false. Any
	 * exception, including a failed connect, ends the loop. quit() and the disconnected callback
	 * always follow, so listeners can get disconnected without ever having been sent connected.
	 */
	public void connect() {
		_running = true;
		_executorService.execute(() -> {
			try {
				_sc.connect(_ip, _port, 3000);
				notifyConnected();

				while (_running) {
					_sc.checkSocket();
					read();
					Thread.sleep(5);
				}
			} catch (Exception e) {
				if(debug) System.err.println(getName() + " - Fail to connect " + e.getMessage());
			}
			this.quit();
			notifyDisconnected();
			if(debug) System.out.println(getName() + " - Fin du thread " + _name);
		});
	}

	/**
	 * Notifies even when the name is unchanged.
	 */
	public void updateCurrentClip() {
		currentClip = _clipsMap.getOrDefault(clipId, "");
		notifyClip();
	}

	public String getName() {
		return _name;
	}

	public int getAtemVideoInput() {
		return _atemVideoInput;
	}

	/**
	 * Logs when control is disabled; callers treat false as a reason to skip their command.
	 */
	public boolean isActiveControl() {
		if (!activeControl) {
			if(debug) System.err.println(getName() + " - Control is disabled on " + _ip);
		}
		return activeControl;
	}

	public void setActiveControl(boolean activeControl) {
		this.activeControl = activeControl;
	}

	public boolean isReady() {
		return readyToRecord;
	}

	public void setReady(boolean ready) {
		this.readyToRecord = ready;
	}

	public HyperDeckStatus getStatus() {
		return status;
	}

	/**
	 * Local override only; the next status field in a transport reply replaces it.
	 */
	public void setStatus(HyperDeckStatus status) {
		this.status = status;
	}

	public String getTimecode() {
		return timecode;
	}

	/**
	 * Local override only; the next timecode from a 208/508 or 513 reply replaces it.
	 */
	public void setTimecode(String timecode) {
		this.timecode = timecode;
	}

	public String getVideoFormat() {
		return videoFormat;
	}

	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}

	public HyperDeckStatus getRequestedStatus() {
		return requestedStatus;
	}

	public void setRequestedStatus(HyperDeckStatus requestedStatus) {
		this.requestedStatus = requestedStatus;
	}

	public boolean isValidInput() {
		return validInput;
	}


	public String getPlayRangeIn() {
		return playRangeIn;
	}

	/**
	 * Captures the last reported timecode as the loop start; setPlayRangeOut does the same for the
	 * end.
	 */
	public void setPlayRangeIn() {
		playRangeIn = timecode;
	}

	public String getPlayRangeOut() {
		return playRangeOut;
	}

	public void setPlayRangeOut() {
		playRangeOut = timecode;
	}

	public HyperDeckSlot getActiveSlot() {
		return activeSlot;
	}

	/**
	 * The names match the upper-cased status words that processFieldStatus converts with valueOf.
	 */
	public enum HyperDeckStatus {
		PREVIEW, STOPPED, PLAY, FORWARD, REWIND, JOG, SHUTTLE, RECORD
	}

	/**
	 * The SLOT names are built as 'SLOT' plus the reported id in processFieldSlotId.
	 */
	public enum HyperDeckSlot {
		NONE, SLOT1, SLOT2
	}

	/**
	 * Callbacks arrive on pool or dedicated threads, never on the caller's thread. Each one
	 * receives the client, so one listener can serve several devices.
	 */
	public interface HDSListener {
		void connected(HyperDeskStudioMiniClient client);

		void disconnected(HyperDeskStudioMiniClient client);

		void clip(HyperDeskStudioMiniClient client, String newValue);

		void preview(HyperDeskStudioMiniClient client);

		void stopped(HyperDeskStudioMiniClient client);

		void play(HyperDeskStudioMiniClient client);

		void forward(HyperDeskStudioMiniClient client);

		void rewind(HyperDeskStudioMiniClient client);

		void jog(HyperDeskStudioMiniClient client);

		void shuttle(HyperDeskStudioMiniClient client);

		void record(HyperDeskStudioMiniClient client);

		void input(HyperDeskStudioMiniClient client, boolean isValid, String videoFormat);

		void slot(HyperDeskStudioMiniClient client, HyperDeckSlot slot);
	}
}
