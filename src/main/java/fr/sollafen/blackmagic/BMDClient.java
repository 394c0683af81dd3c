/*
 * Keeps a UDP control session with a video switcher, mirrors the state the switcher reports, and
 * sends it control commands and media uploads. connect opens the socket and queues the hello
 * packet and runLoop on a single-thread executor; the loop acknowledges packets, asks for missing
 * ones, answers resend requests and hands each received command to _parseCommand, which fills the
 * fields and observable maps that the getters read. Every outgoing command is framed by
 * _sendPacketBufferCmdData and passes through send, which records it in packetSent so it can be
 * resent later. File uploads run as a chain of messages: sendDataToSwitcher sends FTSD, each FTCD
 * request makes flushTransferBuffer send data chunks, and FTDC finishes the transfer. Listener
 * callbacks run on a separate four-thread pool, and connect must run before any send because it
 * creates the socket.
 */
package fr.sollafen.blackmagic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All connection and shadow state belongs to the instance; only globalSessionID and the fields
 * used by main are static.
 */
public class BMDClient {

    /**
     * Shared by every client in the process and pre-incremented by each connect, so the first
     * connect starts with session 0x1025 and each later one with the next number.
     */
    private static int globalSessionID = 0x1024;
    /**
     * Starting session for the hello packet; runLoop replaces it with whatever session the
     * switcher's first reply carries.
     */
    private int _sessionID = 0x3142;

    /**
     * Four threads for listener notifications and initCamera, so callbacks never stall packet
     * reception.
     */
    private final ExecutorService executorService;
    /**
     * One thread runs the hello and receive loop, so a reconnect queued from a disconnected
     * callback only starts after the previous loop task has finished.
     */
    private final ExecutorService mainExecutorService;

    /**
     * No setter is shown, so these print switches stay as initialised; deepdebug prints every sent
     * packet.
     */
    private boolean debug = false;
    private boolean deepdebug = false;

    private DatagramSocket _Udp;
    private InetAddress _switcherIP;
    /**
     * Millisecond time of the last received datagram; 0 disables the timeout check in
     * isConnectionTimedOut.
     */
    private long _lastContact;
    /**
     * Highest remote packet id seen in this session; 0 means none yet, and the first packet seeds
     * it.
     */
    private int _lastRemotePacketID = 0;
    /**
     * Id handed to BMPacket.createPacket for new packets; sendWithoutLock replaces it with the id
     * of each newly sent packet.
     */
    private int _localPacketID = 0x1;
    // Remote port on switcher
    private int _remotePort = 9910;
    /**
     * Filled by the _pin command, empty until then.
     */
    private String productId = "";
    // Flag to enable serial output of info messages.
    private boolean _serialOutput = false;
    // Protocol status
    // Has received hello package back.
    private boolean _hasInitialized = false;
    /**
     * Makes sure the default camera configuration is pushed at most once per handshake; the
     * connect reply clears it again.
     */
    private boolean _cameraInitialized = false;
    // General
    private boolean _ATEM_TrPr;                                // Transition Preview
    private boolean _ATEM_FtbS_state;                        // FadeToBlack shown as On-Air
    /**
     * Holds the first 17 characters of the product id; the model getters look only at index 5.
     */
    private char _ATEM_pin[] = new char[17];                // Product ID
    private int _ATEM_VidM;                                    // video mode
    /**
     * Transition, fade-to-black and mix values, all set by _parseCommand from single bytes or
     * 16-bit words.
     */
    private int _ATEM_TrPs_frameCount;
    private int _ATEM_TrPs_position;
    private int _ATEM_FtbS_frameCount;
    private int _ATEM_FtbP_time;
    private int _ATEM_TMxP_time;
    private int _ATEM_TrSS_KeyersOnNextTransition;
    private int _ATEM_TrSS_TransitionStyle;
    private int _ATEM_ver_m;                // ATEM protocol version, major / minor
    private int _ATEM_ver_l;
    /**
     * Chooses which level pair the AMLv parser extracts: 0 and 1 read from the first 32-byte
     * block, 3 and above pick the per-channel record value minus 3, and 2 matches nothing.
     */
    private int _ATEM_AMLv_channel;

    // Upstream and downstream keyers. Values represents on-air state
    private final boolean _ATEM_KeOn[] = new boolean[4];
    private final boolean _ATEM_DskOn[] = new boolean[2];
    /**
     * Tie flags for the two downstream keyers, set by DskP and read through getDownstreamKeyTie
     * with keyer numbers 1-2.
     */
    private final boolean _ATEM_DskTie[] = new boolean[2];
    // MediaPlayer
    private final int _ATEM_MPType[] = new int[2];
    /**
     * Stored 0-based as the switcher sends them; the getters add 1.
     */
    private final int _ATEM_MPStill[] = new int[2];        // index of still
    private final int _ATEM_MPClip[] = new int[2];        // index of clip

    /**
     * Two 16-bit levels for the channel chosen by _ATEM_AMLv_channel, read back by getAudioLevels.
     */
    private final int[] _ATEM_AMLv = new int[2];

    // Video sources for ME 0 and ME 1. Index via ME index.
    private final ObservableConcurrentHashMap<Integer, Integer> meActiveProgram = new ObservableConcurrentHashMap<>(2);
    /**
     * Keyed by ME index; filled both by PrgI/PrvI reports and by the local change methods before
     * they send.
     */
    private final ObservableConcurrentHashMap<Integer, Integer> meActivePreview = new ObservableConcurrentHashMap<>(2);
    // Video sources for Aux.
    private final ObservableConcurrentHashMap<Integer, Integer> auxActiveInput = new ObservableConcurrentHashMap<>(10);
    // Super source box inputs
    private final ObservableConcurrentHashMap<Integer, Integer> sprSrcActiveInput = new ObservableConcurrentHashMap<>(2);
    // Tally by index
    private final ObservableConcurrentHashMap<Integer, Integer> _ATEM_TlIn = new ObservableConcurrentHashMap<>(30);
    // Channel mode for an audio input
    private final ObservableConcurrentHashMap<Integer, Integer> _ATEM_AudioChannelMode = new ObservableConcurrentHashMap<>(30);

    /**
     * Media store id to locked flag from LKST; a missing key counts as locked in aquireMediaLock.
     */
    private final ObservableConcurrentHashMap<Integer, Boolean> mediaLocks = new ObservableConcurrentHashMap<>(3);

    /**
     * Created either by addIfNotExistCamera or on the first CCdP report for a camera id.
     */
    private final ObservableConcurrentHashMap<Integer, Camera> cameras = new ObservableConcurrentHashMap<>(20);
    /**
     * Never null after construction; runLoop pushes each entry to the switcher once per handshake.
     */
    private final ObservableConcurrentHashMap<Integer, Camera> defaultCamConf;

    private final ObservableConcurrentHashMap<Integer, String> inputs = new ObservableConcurrentHashMap<>(30);
    private final ObservableConcurrentHashMap<Integer, String> inputsShortName = new ObservableConcurrentHashMap<>(30);
    /**
     * Macro id to name, holding only macros reported as active; execMacro refuses any id not
     * present here.
     */
    private final ObservableConcurrentHashMap<Integer, String> _ATEM_MPrp = new ObservableConcurrentHashMap<>(0);
    /**
     * Only written by mediaPlayerSelectSource; no switcher report updates it.
     */
    private final ObservableConcurrentHashMap<Integer, Integer> mediaPlayerSrc = new ObservableConcurrentHashMap<>();
    /**
     * Sent packets by local id, kept so resend requests can be answered; acks prune every id up to
     * the acked one, and connect clears it.
     */
    private final ConcurrentHashMap<Integer, BMPacket> packetSent = new ConcurrentHashMap<>(0);

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private List<BMDListener> onEventListener = new CopyOnWriteArrayList<>();

    public void addEventListener(BMDListener listener){
        if (debug) System.out.println("add listener");
        onEventListener.add(listener);
    }

    public void remEventListener(BMDListener listener){
        onEventListener.remove(listener);
    }


    /**
     * All listeners run in one pool task, in registration order, off the receive thread.
     */
    private void notifyConnected(){
        if (debug) System.out.println("ATEM Notify Connected");
        executorService.execute(()->{
            for (BMDListener el : onEventListener){
                el.connected(this);
            }
        });
    }

    /**
     * Submits one pool task per listener, so disconnected callbacks can run concurrently on up to
     * four threads.
     */
    private void notifyDisconnect(){
        if (debug) System.err.println("ATEM Notify Disconnected");
        for (BMDListener el : onEventListener){
            executorService.execute(()-> el.disconnected(this));
        }
    }

    /**
     * Resolves the host here, which can throw UnknownHostException, but opens no socket; connect
     * does that. Thread names carry the creating thread's id, and a null default camera map is
     * replaced by an empty one.
     */
    public BMDClient(String ip, int port, ObservableConcurrentHashMap<Integer, Camera> cameraDefaultConfiguration) throws SocketException, UnknownHostException {
        ThreadFactory threadFactory = new NameableThreadFactory("BMDClient-Optionnals "+Thread.currentThread().getId());
        executorService = Executors.newFixedThreadPool(4, threadFactory);
        ThreadFactory threadFactory2 = new NameableThreadFactory("BMDClient-Main "+Thread.currentThread().getId());
        mainExecutorService = Executors.newSingleThreadExecutor(threadFactory2);

        _switcherIP = InetAddress.getByName(ip);
        _remotePort = port;
        if (cameraDefaultConfiguration == null) defaultCamConf = new ObservableConcurrentHashMap<>(); else defaultCamConf = cameraDefaultConfiguration;
    }

    /**
     * Already queued tasks still run; after this, connect and the notifications can no longer
     * submit work to these executors.
     */
    public void stopAllExecutorService(){
        executorService.shutdown();
        mainExecutorService.shutdown();
    }

    /**
     * Leaves an existing Camera untouched and only adds a blank one for a new id.
     */
    public void addIfNotExistCamera(int id){
        if (!cameras.containsKey(id)) cameras.put(id, new Camera());
    }

    /**
     * Each call opens a fresh socket, resets session, packet and init state, and queues hello plus
     * runLoop on the main executor. However the loop ends, the socket is closed and listeners get
     * disconnected; if the socket cannot be created that happens at once on the caller's thread.
     */
    public void connect() {
        if (debug)  System.out.println("Connect");
        try {
            _Udp = new DatagramSocket();
            // The 500 ms receive timeout wakes runLoop regularly so it can check the 3 s contact
            // timeout while the switcher is silent.
            _Udp.setSoTimeout(500);
            if (debug) System.out.println("New UDP Socket on port "+_Udp.getLocalPort());
            _sessionID = ++globalSessionID;
            _localPacketID = 0;
            _lastRemotePacketID = 0;
            // Packets from a previous session must not be offered for resend in the new one.
            packetSent.clear();
            _hasInitialized = false;
            _cameraInitialized = false;
            _lastContact = 0;
            running = true;
            // Starts the contact window at connect time, so a switcher that never answers ends the
            // loop after about 3 s.
            _lastContact = System.currentTimeMillis();
            // Hello goes first so the switcher has something to answer; the disconnect and notify
            // steps after the try run on both normal loop exit and exceptions.
            mainExecutorService.execute(()->{
                try {
                    _sendHelloPacket();
                    runLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                notifyDisconnect();
            });
        } catch (SocketException e) {
            // Even without a socket, listeners are told of the disconnect, so a listener that
            // reconnects keeps retrying.
            if (debug)e.printStackTrace();
            try {
                disconnect();
            } catch (IOException ex) {
                if (debug)ex.printStackTrace();
            }
            notifyDisconnect();
        }
    }

    /**
     * Clearing running stops the loop at its next check, and closing the socket makes a receive
     * blocked in read throw, so the loop task ends promptly. _Udp is null only if connect never
     * ran.
     */
    public void disconnect() throws IOException {
        running = false;
        if (_Udp != null) {
            _Udp.disconnect();
            _Udp.close();
        }
    }

    /**
     * Loop flag; connect sets it before queuing the loop and disconnect clears it.
     */
    private boolean running = true;

    /**
     * Set after answering a connect reply so the very next packet is accepted whatever session it
     * carries, and its session is then adopted.
     */
    private boolean nextPacketGiveSessionId = false;
    /**
     * Each datagram passes these steps in order: timeout check, validity and session filter,
     * handshake, acks, pruning of packetSent, gap detection, one-time camera setup, command
     * parsing, id tracking, and resend handling. Parsing happens before _lastRemotePacketID is
     * advanced so the FTCD duplicate test can see whether the packet is new.
     */
    public void runLoop() throws IOException, InterruptedException {
        while (running) {
            BMPacket bp;
            try{
                bp = read();
            } catch (SocketTimeoutException e){
                if (isConnectionTimedOut()) {
                    reset();
                    break;
                }
                continue;
            }
            // Checked again after a successful read, so a datagram arriving after more than 3 s of
            // silence still ends the session.
            if (isConnectionTimedOut()) {
                reset();
                break;
            }
            // Contact is refreshed for every datagram, including invalid ones and those from other
            // sessions that are dropped below.
            _lastContact = System.currentTimeMillis();
            if (!bp.isValid){
                System.err.println("Ignore invalid packet");
                continue;
            }
            //Ensure we have correct session
            if (bp.session != _sessionID && !nextPacketGiveSessionId){
                System.err.println("Ignore session "+bp.session+" our is "+_sessionID+" connect "+bp.connect);
                continue;
            }
            nextPacketGiveSessionId = false;
            _sessionID = bp.session;
            // A connect reply restarts the handshake: init flags are cleared, an empty ack is sent
            // and the next packet's session is adopted.
            if (bp.connect) {
                _hasInitialized = false;
                _cameraInitialized = false;
                if (debug)System.out.println("Session "+bp.session+" - Hello Answer Packet n°" + _lastRemotePacketID + " Length = " + bp.packetLength);
                BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Ack,new byte[0x0], _sessionID, 0, 0);
                send(bpsend);
                nextPacketGiveSessionId = true;
            }
            // Every ack-requested packet is acknowledged with its own id; the first one without
            // payload completes the handshake and fires connected.
            if (bp.ackRequest){
                //Acknowledge the received packet
                BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Ack,new byte[0x0], _sessionID, bp.packetId, 0);
                send(bpsend);
                if (!_hasInitialized && !bp.hasPayload) {
                    _hasInitialized = true;
                    notifyConnected();
                }
            }
            // An ack covers every earlier id: with packets 5, 6 and 7 pending and ackId 6, only 7
            // stays in packetSent.
            if (bp.ack){
                for(Integer p : packetSent.keySet()){
                    if (p <= bp.ackId){
                        packetSent.remove(p);
                    }
                }
            }
            // Seeds the counter with the first id seen, so no gap is reported for the very first
            // packet.
            if (_lastRemotePacketID == 0){
                _lastRemotePacketID = bp.packetId;
            }
            //Check missing packet
            if (_hasInitialized && bp.packetId - _lastRemotePacketID > 1){
                for (int i = 1; i <= bp.packetId - _lastRemotePacketID - 1; i++) {
                    BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Resend,new byte[0x0], _sessionID, 0, _lastRemotePacketID + i);
                    send(bpsend);
                }
            }

            // Runs once after the handshake, on an ack-requested packet; initCamera works on the
            // pool so this loop does not wait for the camera commands.
            if (bp.ackRequest && _hasInitialized && !_cameraInitialized){
                _cameraInitialized = true;
                //On envoie la configuration par defaut des cameras si elle existe
                if (defaultCamConf != null)
                    for (Map.Entry<Integer, Camera> conf : defaultCamConf.entrySet()){
                        initCamera(conf.getKey(), conf.getValue());
                    }

            }

            // FTCD is only acted on for a new packet id, so a duplicate chunk request does not
            // send the chunks twice; other commands only overwrite state, so repeating them is
            // harmless.
            for(BMPacket.Command entry : bp.commands){
                if (entry.cmd.equalsIgnoreCase("FTCD")){
                    if (bp.packetId > _lastRemotePacketID)
                        _parseCommand(entry.cmd,entry.data,entry.data.length); // Only if not processed already.
                } else {
                    _parseCommand(entry.cmd,entry.data,entry.data.length);
                }
            }

            // Only moves forward and ignores id 0, so a late or resent older packet cannot pull
            // the counter back.
            if (bp.packetId != 0 && bp.packetId > _lastRemotePacketID) {
                _lastRemotePacketID = bp.packetId;
            }

            // Check for request packet for resending a missing packet:
            if (_hasInitialized && bp.resendRequest){
                if (packetSent.containsKey(bp.resendPacketId)){
                    int i;
                    for(i=0; packetSent.containsKey(bp.resendPacketId+i); i++){
                        BMPacket toResend = packetSent.get(bp.resendPacketId + i);
                        toResend.changePacketId((byte) (BMPacket.HEADER_CMD_AckRequested | BMPacket.HEADER_CMD_Resend), toResend.packetId);
                       send(toResend);
                    }
                    if (debug)System.out.println("Resent "+i+" packets");
                } else {
                    // If the requested id is no longer held, an empty packet under that id,
                    // flagged as a resend, is sent in its place.
                    System.err.println("Can't resend, create a fake");
                    BMPacket bpsend = BMPacket.createPacket(bp.resendPacketId, BMPacket.HEADER_CMD_Ack,new byte[0x0], _sessionID, 0, 0);
                    bpsend.changePacketId((byte) (BMPacket.HEADER_CMD_AckRequested | BMPacket.HEADER_CMD_Resend), bpsend.packetId);
                    send(bpsend);
                }
            }

        }
        if (debug)System.out.println("End of main loop");
    }

    /**
     * Runs on the pool: first enables Iris, Shutter, Gain, Gain2 and White Balance through CCdo,
     * then sends their values, taken from camera or from the type defaults when camera is null.
     * Gain2 reuses the Gain value, and any Gain other than 512, 1024, 2048 or 4096 is refused by
     * changeCameraControl. An IOException stops the remaining steps.
     */
    public void initCamera(int cameraId, Camera camera){
        executorService.execute(() -> {
            try {
                changeCameraOption(cameraId, "Lens", "Iris", true);
                changeCameraOption(cameraId, "Camera", "Shutter", true);
                changeCameraOption(cameraId, "Camera", "Gain", true);
                changeCameraOption(cameraId, "Camera", "Gain2", true);
                changeCameraOption(cameraId, "Camera", "White Balance", true);

                if (camera != null){
                    changeCameraControl(cameraId, "Lens", "Iris", camera.getIris(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Shutter", camera.getShutter(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Gain", camera.getGain(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Gain2", camera.getGain(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "White Balance", camera.getWhiteBalance(), 0,0,0);
                } else {
                    changeCameraControl(cameraId, "Lens", "Iris", Iris.getDefault(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Shutter", Shutter.getDefault(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Gain", Gain.getDefault(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "Gain2", Gain.getDefault(), 0,0,0);
                    changeCameraControl(cameraId, "Camera", "White Balance", WhiteBalance.getDefault(), 0,0,0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    // Send packet with data
    private void _sendPacketBufferCmdData(String cmd, byte[] cmdData) throws IOException{
        // Frames a command as a 2-byte big-endian total length (header plus name plus data), two
        // zero bytes, the name and the data; CPgI with 4 data bytes gives 12, sent as 0x00 0x0C.
        // Every such packet asks for an ack.
        int payloadSize = cmd.length() + cmdData.length +4;
        ByteBuffer bb = ByteBuffer.allocate(payloadSize);
        bb.put((byte) (payloadSize >> 8));
        bb.put( (byte) (payloadSize & 0xFF));
        bb.put((byte) 0);
        bb.put((byte) 0);
        // getBytes uses the default charset; the 4-character ASCII names always give 4 bytes.
        bb.put(cmd.getBytes());
        bb.put(cmdData);
        BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_AckRequested,bb.array(), _sessionID, 0, 0);
        send(bpsend);
    }

    /**
     * Same framing as _sendPacketBufferCmdData, but returns the packet unsent so
     * flushTransferBuffer can send each data chunk itself.
     */
    private BMPacket createCommandBMPacket(String cmd, byte[] cmdData) throws IOException{
        int payloadSize = cmd.length() + cmdData.length +4;
        ByteBuffer bb = ByteBuffer.allocate(payloadSize);
        bb.put((byte) (payloadSize >> 8));
        bb.put( (byte) (payloadSize & 0xFF));
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put(cmd.getBytes());
        bb.put(cmdData);
        return BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_AckRequested ,bb.array(), _sessionID, 0,0);
    }

    /**
     * The hello body is 8 bytes with only the first set to 1, sent with the connect flag under the
     * current session id.
     */
    private void _sendHelloPacket() throws IOException{
        byte[] payload = new byte[8];
        payload[0] = 0x01;
        BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Connect,payload, _sessionID, _lastRemotePacketID, 0);
        send(bpsend);
    }

    /**
     * Blocks for up to the 500 ms socket timeout; the whole 1500-byte array, not only the received
     * length, goes to BMPacket, and a longer datagram is cut to the buffer size.
     */
    private BMPacket read() throws IOException {
        byte[] receiveData = new byte[1500];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        _Udp.receive(receivePacket);
        return new BMPacket(receivePacket.getData());
    }

    /**
     * Serialises sends from the loop thread, the pool and callers, because each send also updates
     * _localPacketID and packetSent.
     */
    private final ReentrantLock lock = new ReentrantLock();
    public void send(BMPacket bp) throws IOException{
        try {
            // If the lock is not obtained within two seconds, the packet is still sent, just
            // without holding the lock, and no unlock follows.
            boolean locked = lock.tryLock(2, TimeUnit.SECONDS);
            try{
                sendWithoutLock(bp);
            } finally {
                if (locked) lock.unlock();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock skips the send entirely.
            e.printStackTrace();
        }
    }

    /**
     * Any send failure is printed and swallowed, so a caller's IOException never comes from the
     * socket send itself.
     */
    private void sendWithoutLock(BMPacket bp) throws IOException{
        try {
            DatagramPacket sendPacket = new DatagramPacket(bp.packet, bp.packet.length, _switcherIP, _remotePort);
            _Udp.send(sendPacket);
            // Acks and resent packets reuse an id: only a new packet moves the local id on
            if (!bp.ack && !bp.resended) {
                _localPacketID = bp.packetId;
                packetSent.put(bp.packetId, bp);
            }
            if (deepdebug) {
                System.out.println("Deepdebug");
                bp.print();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True once more than 3000 ms have passed since the last contact: last contact at 10000 and
     * now 13001 gives true. Resetting _lastContact to 0 makes it report true only once until
     * contact is renewed.
     */
    private boolean isConnectionTimedOut() {
        long currentTime = System.currentTimeMillis();
        if (_lastContact > 0L && (_lastContact + 3000L) < (currentTime)) { //3s
            _lastContact = 0L;
            return true;
        }
        return false;
    }

    //cmd de 4 caractère pas UTF
    public void _parseCommand(String cmdStr, byte[] _packetBuffer, int _cmdLength) throws IOException {
        switch(cmdStr) {
            case "PrgI":
                // Program Bus
                meActiveProgram.put((int) _packetBuffer[0], word(_packetBuffer[2], _packetBuffer[3]));
                if (_serialOutput) System.out.println("Program Bus: " + meActiveProgram);
                break;
            case "PrvI":
                // Preview Bus
                meActivePreview.put((int) _packetBuffer[0], word(_packetBuffer[2], _packetBuffer[3]));
                break;
            case "TlSr":
                break;
            case "CCst":
                break;
            case "TlIn": // Tally by index
                //byte 1 == count
                int count = Math.min(_packetBuffer[1], _packetBuffer.length - 2);
                for (int i=0; i<count; i++){
                    _ATEM_TlIn.put(i, (int) _packetBuffer[2+i]);
                }
                break;
            case "Time":
                if (debug) System.out.println("TIME : "+_packetBuffer[0]+"h"+_packetBuffer[1]+"m"+_packetBuffer[2]+"."+_packetBuffer[3]);
                break;

            case "_top":
                break;

            case "TrPr": // Transition Preview
                _ATEM_TrPr = (_packetBuffer[1] > 0);
                if (_serialOutput) System.out.println("Transition Preview: " + _ATEM_TrPr);
                break;

            case "TrPs": // Transition Position
                // The frame count is one signed byte; the position is the word in bytes 4-5.
                _ATEM_TrPs_frameCount = _packetBuffer[2];
                _ATEM_TrPs_position = word(_packetBuffer[4], _packetBuffer[5]);
                break;

            case "TrSS": // TrSS: Transition Settings
                // Keeps the low five bits, bit n for keyer n, which is how
                // getUpstreamKeyerOnNextTransitionStatus and changeUpstreamKeyNextTransition read
                // the mask.
                _ATEM_TrSS_KeyersOnNextTransition = _packetBuffer[2] & 0x1F;
                if (_serialOutput) System.out.println("Keyers on Next Transition: " + _ATEM_TrSS_KeyersOnNextTransition);
                _ATEM_TrSS_TransitionStyle = _packetBuffer[1];
                if (_serialOutput) System.out.println("Transition Style: " + _ATEM_TrSS_TransitionStyle);
                break;

            case "FtbS": // Fade to Black status
                // On air only when byte 2 is exactly 1; byte 3 holds the remaining frame count.
                _ATEM_FtbS_state = (_packetBuffer[2] == 0x01);
                _ATEM_FtbS_frameCount = _packetBuffer[3];
                if (_serialOutput) System.out.println("FTB:" + _ATEM_FtbS_state + "/" + _ATEM_FtbS_frameCount);
                break;

            case "FtbP": // FadeToBlack (_packetBuffer[1] = frames)
                _ATEM_FtbP_time = _packetBuffer[1];
                break;

            case "TMxP": // Mix
                _ATEM_TMxP_time = _packetBuffer[1];
                break;

            case "DskS": // Downstream keyers on-air
                // Byte 0 selects the keyer and must be 0 or 1; other values, including negative
                // ones, are ignored.
                int idx = _packetBuffer[0];
                if (idx >= 0 && idx <= 1) {
                    _ATEM_DskOn[idx] = _packetBuffer[1] > 0;
                    if (_serialOutput) System.out.println("Dsk Keyer " + (idx + 1) + ": " + _ATEM_DskOn[idx]);
                }
                break;

            case "DskP": // Downstream keyers tie status
                idx = _packetBuffer[0];
                if (idx >= 0 && idx <= 1) {
                    _ATEM_DskTie[idx] = _packetBuffer[1] > 0;
                    if (_serialOutput) System.out.println("Dsk Keyer" + (idx + 1) + " Tie: " + _ATEM_DskTie[idx]);
                }
                break;

            case "KeOn": // Keyer on Air (Upstream)
                // For KeOn the keyer index is byte 1, not byte 0, and byte 2 is the on-air flag.
                idx = _packetBuffer[1];
                if (idx >= 0 && idx <= 3) {
                    _ATEM_KeOn[idx] = _packetBuffer[2] > 0;
                    if (_serialOutput) {
                        System.out.println("Upstream Keyer " + (idx + 1) + ": " +_ATEM_KeOn[idx]);
                    }
                }
                break;

            case "MPCE": // Media player
                // Player index in byte 0, then type, still and clip as single bytes.
                idx = _packetBuffer[0];
                if (idx >= 0 && idx <= 1) {
                    _ATEM_MPType[idx] = _packetBuffer[1];
                    _ATEM_MPStill[idx] = _packetBuffer[2]; // 0 based
                    _ATEM_MPClip[idx] = _packetBuffer[3]; // 0 based
                }
                break;

            case "AuxS": // Aux
                // The aux number in byte 0 becomes the key; bytes 2-3 give the source.
                int auxInput = _packetBuffer[0];
                auxActiveInput.put(auxInput, word(_packetBuffer[2], _packetBuffer[3]));
                if (deepdebug) System.out.println("Aux " + auxInput + " is " + auxActiveInput.get(auxInput));
                break;

            case "_ver":
                // Major and minor are each a 16-bit word, so 2 and 28 arrive as 0x0002 and 0x001C.
                _ATEM_ver_m = word(_packetBuffer[0], _packetBuffer[1]);
                _ATEM_ver_l = word(_packetBuffer[2], _packetBuffer[3]);
                if (debug) System.out.println("Protocol version : " + _ATEM_ver_m + "." + _ATEM_ver_l);
                break;

            case "InPr": // Long Name & Short Name
                // The long name runs from byte 2 to the first zero byte or the end of the body;
                // the short name is always bytes 22-25, so trailing zeros are kept as NUL
                // characters.
                int id = word(_packetBuffer[0], _packetBuffer[1]);
                StringBuffer sb = new StringBuffer();
                int k = 2;
                while(k < _packetBuffer.length && _packetBuffer[k] != 0x0){
                    sb.append((char) _packetBuffer[k]);
                    k++;
                }
                StringBuffer sb2 = new StringBuffer();
                for(int l=22; l<26 && l<_packetBuffer.length; l++){
                    sb2.append((char) _packetBuffer[l]);
                }
                inputs.put(id, sb.toString());
                inputsShortName.put(id, sb2.toString());
                break;

            case "_pin":
                if (debug) System.out.println("Product length = "+_cmdLength);
                StringBuffer productId = new StringBuffer();
                // Takes _cmdLength minus 13 characters from the start of the body: a length of 40
                // yields 27 characters. The copy into _ATEM_pin keeps at most 17 of them.
                for (int i=0; i<(_cmdLength-1-12); i++){
                    productId.append((char) _packetBuffer[i]);
                }
                this.productId = productId.toString();
                this.productId.getChars(0, Math.min(this.productId.length(), _ATEM_pin.length), _ATEM_pin, 0);
                if (debug) System.out.println("Detect "+this.productId);
                break;

            case "_MAC":
                break;

            case "_VMC":
                break;

            case "_AMC":
                break;

            case "_SSC":
                break;
            case "_MvC":
                break;
            case "_mpl":
                break;
            case "_MeC":
                break;
            case "_TlC":
                break;
            case "AMIP": //Audio Mixer Input
                // The channel is the word in bytes 0-1 and the mode the single byte 8.
                int channel = word(_packetBuffer[0], _packetBuffer[1]);
                int mode =  _packetBuffer[8];
                _ATEM_AudioChannelMode.put(channel, mode);
                break;
            case "AMLv":
                // Reads the body through a ByteBuffer so each get advances; the 32-byte block read
                // first is what channels 0 and 1 take their levels from.
                ByteBuffer bb = ByteBuffer.wrap(_packetBuffer);
                //On saute les 4 premiers bytes
                bb.position(4);
                //Le 5e byte contient le nombre de channels
                int numberOfChannels = bb.get();
                if (debug)
                    System.out.println("Audio channels = "+numberOfChannels);
                int readingOffset = 0;
                byte[] packetBuffer = new byte[32];
                bb.get(packetBuffer);
                if (_ATEM_AMLv_channel <= 1){
                    // The two levels are words at offsets 1-2 and 5-6 of a 16-byte slot: channel 1
                    // uses offset 16, so bytes 17-18 and 21-22 of the block.
                    readingOffset = (_ATEM_AMLv_channel << 4);
                    _ATEM_AMLv[0] = word(packetBuffer[readingOffset+1], packetBuffer[readingOffset+2]);
                    readingOffset += 4;
                    _ATEM_AMLv[1] = word(packetBuffer[readingOffset+1], packetBuffer[readingOffset+2]);
                } else {
                    //On saute la table de filtres, 2 bytes par channel
                    packetBuffer = new byte[((numberOfChannels & 1) ==  1) ? ((numberOfChannels +1) << 1) : (numberOfChannels << 1)];
                    bb.get(packetBuffer);
                    for (int j = 0; j < numberOfChannels; j++){
                    }
                    // Each channel then has a 16-byte record; record j is used when the selected
                    // channel equals j plus 3, with levels at the same offsets as above.
                    for(int j=0; j < numberOfChannels; j++) {
                        packetBuffer = new byte[12+4];
                        bb.get(packetBuffer);
                        if (_ATEM_AMLv_channel == (j+3)){
                            readingOffset = 0;
                            _ATEM_AMLv[0] = word(packetBuffer[readingOffset+1], packetBuffer[readingOffset+2]);
                            readingOffset += 4;
                            _ATEM_AMLv[1] = word(packetBuffer[readingOffset+1], packetBuffer[readingOffset+2]);
                        }
                    }
                }
                break;

            case "VidM": // Video mode
                // A single signed byte, so mode numbers from 128 up would read as negative.
                _ATEM_VidM = _packetBuffer[0];
                if (debug) System.out.println("ATEM Video mode = "+_ATEM_VidM);
                break;

            case "MPrp": // Macro properties
                // Id in bytes 0-1, active flag byte 2, name length in bytes 4-5, name from byte 8
                // and cut at the body end: length 5 reads bytes 8-12.
                int macroId = word(_packetBuffer[0], _packetBuffer[1]);
                int length = word(_packetBuffer[4], _packetBuffer[5]);
                boolean active = _packetBuffer[2] == 1;
                // An inactive report is not stored and does not remove a name already in
                // _ATEM_MPrp.
                if (active) {
                    StringBuffer sbn = new StringBuffer();
                    for (int l = 0; l < length && l + 8 < _packetBuffer.length; l++) {
                        sbn.append((char) _packetBuffer[l + 8]);
                    }
                    _ATEM_MPrp.put(macroId, sbn.toString());
                }
                break;

            case "MPfe":
                break;

            case "InCm":
                break;

            case "CSSc":
                break;

            case "MRPr":
                break;

            case "MRcS":
                break;

            case "SSBP":
                break;

            case "SSrc":
                break;
            case "SSBd":
                break;

            case "AMPP":
                break;

            case "AMMO":
                break;

            case "AMmO":
                break;

            case "ATMP":
                break;

            case "TMIP":
                break;

            case "MPfM":
                break;

            case "RXMS":
                break;

            case "RXCP":
                break;

            case "RXSS":
                break;

            case "RXCC":
                break;

            case "RCPS":
                break;

            case "MPSp": // Media Player Settings
                break;

            case "MPCS": // Media Player Clip Settings
                break;

            case "MPAS": // Media Player Audio Settings
                break;

            case "DskB":
                break;

            case "MvVM":
                break;
            case "TDpP":
                break;
            case "TWpP":
                break;
            case "TDvP":
                break;
            case "TStP":
                break;
            case "KePP":
                break;
            case "KeFS":
                break;
            case "KeDV":
                break;
            case "KePt":
                break;
            case "KeCk":
                break;
            case "KeLm":
                break;
            case "KeBP":
                break;
            case "KKFP":
                break;
            case "SPZS":
                break;
            case "SPtM":
                break;
            case "PZCS":
                break;
            case "ColV":
            case "AMTl":
            case "_DVE":
            case "TcLk":
            case "V3sl":
            case "DHVm":
            case "MvPr":
            case "MvIn":
            case "VuMC":
            case "SaMw":
            case "VuMo":
            case "Powr":
            case "TlFc":
                break;


            // Camera control parameters
            case "CCdP":
                // A camera entry is created on first mention, even if the body then turns out
                // shorter than 24 bytes.
                int cameraId = _packetBuffer[0];
                Camera c = cameras.get(cameraId);
                if (c == null) {
                    if (debug) System.out.println("ATEM Nouvelle camera "+cameraId);
                    c = new Camera();
                    cameras.put(cameraId, c);
                }
                int domain = _packetBuffer[1];
                int feature = _packetBuffer[2];
                if (_packetBuffer.length < 24) break;
                // Four big-endian words at bytes 16-23; the Lift, Gamma and Gain chip cases use
                // all four, most other features only the first.
                int value = word(_packetBuffer[16], _packetBuffer[17]);
                int value2 = word(_packetBuffer[18], _packetBuffer[19]);
                int value3 = word(_packetBuffer[20], _packetBuffer[21]);
                int value4 = word(_packetBuffer[22], _packetBuffer[23]);

                switch (domain){
                    case 0x00: //Lens
                        switch (feature) {
                            case 0x00: //Focus
                                c.setFocus(value);
                                break;
                            case 0x01:
                                System.err.println("Feature not supported AutoFocus value = "+value);
                                break;
                            case 0x02: //Iris
                                c.setIris(value);
                                break;
                            case 0x09: //Zoom
                                c.setZoomSpeed(value);
                                break;
                            default:
                                System.err.println("set " + feature + " doesn't exist in domain " + domain + " value="+value+" value2="+value2+" value3="+value3+" value4="+value4);
                                // An unknown feature leaves the whole method with no further
                                // processing; the stored camera is not changed.
                                return;
                        }
                        break;
                    case 0x01: //Camera
                        switch (feature) {
                            case 0x01: //Gain
                                c.setGain(value);
                                break;
                            case 0x02: //White balance
                                c.setWhiteBalance(value);
                                break;
                            case 0x05: //Shutter
                                // Shutter is taken from the second word, matching
                                // changeCameraControl, which writes shutter into bytes 18-19.
                                c.setShutter(value2);
                                break;
                            default:
                                System.err.println("set " + feature + " doesn't exist in domain " + domain + " value="+value+" value2="+value2+" value3="+value3+" value4="+value4);
                                return;
                        }
                        break;
                    case 0x08: //Chip
                        switch (feature){
                            //Have four values
                            case 0x00: //Lift
                                c.setLiftR(value);
                                c.setLiftG(value2);
                                c.setLiftB(value3);
                                c.setLiftY(value4);
                                break;
                            case 0x01: //Gamma
                                c.setGammaR(value);
                                c.setGammaG(value2);
                                c.setGammaB(value3);
                                c.setGammaY(value4);
                                break;
                            case 0x02: //Gain
                                c.setGainR(value);
                                c.setGainG(value2);
                                c.setGainB(value3);
                                c.setGainY(value4);
                                break;
                            case 0x03: //Aperture
                                // Aperture is logged as unsupported but its value is still stored.
                                System.err.println("Feature not supported  "+domain+" / "+feature);
                                c.setAperture(value);
                                break;
                            case 0x04: //Contrast
                                // Contrast also comes from the second word, matching bytes 18-19
                                // in changeCameraControl.
                                c.setContrast(value2);
                                break;
                            case 0x05: //Lum Mix
                                c.setLumMix(value);
                                break;
                            case 0x06: //Hue Saturation
                                c.setHue(value);
                                c.setSaturation(value2);
                                break;
                            default:
                                System.err.println("set " + feature + " doesn't exist in domain " + domain + " value="+value+" value2="+value2+" value3="+value3+" value4="+value4);
                                return;
                        }
                        break;
                }
                break;

            case "CSBP": //Super source box parameters
                // The box and source are only decoded for the debug line; sprSrcActiveInput is not
                // updated from this report.
                int box = word(_packetBuffer[2], _packetBuffer[3]);
                int source = word(_packetBuffer[6], _packetBuffer[7]);
                if (debug)System.out.println("Change SuperSource box n°" + box + " to source " + source);
                break;

            // The file transfer and lock messages are handled by the on* methods further down,
            // which share the m_transfer fields.
            case "FTCD":
                onFTCD(_packetBuffer);
                break;
            case "FTDC":
                onFTDC(_packetBuffer);
                break;
            case "FTDa":
                onFTDa(_packetBuffer);
                break;
            case "FTDE": // Data transfer error
                onFTDE(_packetBuffer);
                break;
            case "LKST":
                onLKST(_packetBuffer);
                break;
            case "LKOB":
                onLKOB(_packetBuffer);
                break;
            default:
                if (debug) System.err.println("Unknown command : "+cmdStr);
                break;
        }
    }

    /**
     * Treats both bytes as unsigned and joins them big-endian: high 0x01 and low (byte) 0xF4 give
     * 500.
     */
    public static int word(byte high, byte low) {return ((high&0xff) << 8) | (low&0xff);}
    /**
     * The int overload masks the same way, so callers can pass sign-extended bytes or wider ints.
     */
    public static int word(int high, int low) {return ((high&0xff) << 8) | (low&0xff);}

    // Send packet with data given as unsigned values, cmdBytes long
    private void _sendCommandPacket(String cmd, int[] commandBytes, int cmdBytes) throws IOException {
        byte[] cmdData = new byte[cmdBytes];
        for (int i = 0; i < cmdBytes && i < commandBytes.length; i++) cmdData[i] = (byte) commandBytes[i];
        _sendPacketBufferCmdData(cmd, cmdData);
    }

    /**
     * Turns the state-change printouts in _parseCommand and the model getters on or off.
     */
    public void serialOutput(boolean serialOutput) {
        _serialOutput = serialOutput;
    }

    public boolean hasInitialized() {
        return _hasInitialized;
    }

    public int getATEM_lastRemotePacketId() {
        return _lastRemotePacketID;
    }
    /**
     * Returns 0-3 from character 5 of the product id, or 255 when it is unknown, including before
     * _pin has arrived and the array is still all NUL.
     */
    public int getATEMmodel() {
        int model = 255;
        if (_ATEM_pin[5] == 'T') {
            model = 0;
            if ( _serialOutput) System.out.println("ATEM TeleVision Studio Detected");
        } else if (_ATEM_pin[5] == '1') {
            model = 1;
            if ( _serialOutput) System.out.println("ATEM 1 M/E Detected");
        } else if (_ATEM_pin[5] == '2') {
            model = 2;
            if ( _serialOutput) System.out.println("ATEM 2 M/E Detected");
        } else if (_ATEM_pin[5] == 'P') {
            model = 3;
            if ( _serialOutput) System.out.println("ATEM Production Studio 4K");
        }
        return model;
    }
    /**
     * Same character test as getATEMmodel, returning a label instead of a number.
     */
    public String getATEMmodelString() {
        if (_ATEM_pin[5] == 'T') {
            return "ATEM TeleVision Studio Detected";
        } else if (_ATEM_pin[5] == '1') {
            return "ATEM 1 M/E Detected";
        } else if (_ATEM_pin[5] == '2') {
            return "ATEM 2 M/E Detected";
        } else if (_ATEM_pin[5] == 'P') {
            return "ATEM Production Studio 4K";
        }
        return "UNKNOWN";
    }

    // Switcher shadow state parameters
    public int getProgramInput(int me) {
        // 0 while the switcher has not reported that ME.
        return meActiveProgram.getOrDefault(me, 0);
    }
    public int getPreviewInput(int me) {
        return meActivePreview.getOrDefault(me, 0);
    }
    public boolean getProgramTally(int inputNumber) {
        // Input numbers are 1-based while tally keys are 0-based: input 3 reads key 2 and tests
        // bit 0x01.
        return ( _ATEM_TlIn.getOrDefault(inputNumber-1, 0) &  0x01 ) > 0;
    }
    public boolean getPreviewTally(int inputNumber) {
        return ( _ATEM_TlIn.getOrDefault(inputNumber-1, 0) &  0x02 ) > 0;
    }
    public boolean getUpstreamKeyerStatus(int inputNumber) {
        // Keyer 1-4 maps to array slots 0-3; anything else gives false.
        return ((inputNumber >= 1 && inputNumber <= 4) ? _ATEM_KeOn[inputNumber-1] : false);
    }
    public boolean getUpstreamKeyerOnNextTransitionStatus(int inputNumber) {
        // Unlike the other keyer getters this takes the bit number 0-4 directly, the same
        // numbering changeUpstreamKeyNextTransition uses.
        return ((inputNumber >= 0 && inputNumber <= 4) ? (( _ATEM_TrSS_KeyersOnNextTransition&(1<<inputNumber)) != 0) : false);
    }
    public boolean getDownstreamKeyerStatus(int inputNumber) {
        return ((inputNumber >= 1 && inputNumber <= 2) ? _ATEM_DskOn[inputNumber-1] : false);
    }
    public int getTransitionPosition() {
        return _ATEM_TrPs_position;
    }
    public boolean getTransitionPreview() {
        return _ATEM_TrPr;
    }
    public int getTransitionType() {
        return _ATEM_TrSS_TransitionStyle;
    }
    public int getTransitionMixTime() {
        return _ATEM_TMxP_time;
    }
    public boolean getFadeToBlackState() {
        return _ATEM_FtbS_state;
    }
    public int getFadeToBlackFrameCount() {
        return _ATEM_FtbS_frameCount;
    }
    public int getFadeToBlackTime() {
        return _ATEM_FtbP_time;
    }
    public boolean getDownstreamKeyTie(int keyer) {
        return ((keyer >= 1 && keyer <= 2) ? _ATEM_DskTie[keyer-1] : false);
    }
    public int getAuxState(int auxOutput) {
        // 0 for an aux output that neither the switcher nor changeAuxInput has set.
        return (auxActiveInput.containsKey(auxOutput)?auxActiveInput.get(auxOutput):0);
    }
    public int getMediaPlayerType(int mediaPlayer) {
        return ( (mediaPlayer >= 1 && mediaPlayer <= 2) ? _ATEM_MPType[mediaPlayer-1] : 0);
    }
    public int getMediaPlayerStill(int mediaPlayer) {
        // Adds 1 to the stored 0-based index, so a valid player returns at least 1 and 0 signals
        // an invalid player number.
        return ( (mediaPlayer >= 1 && mediaPlayer <= 2) ? _ATEM_MPStill[mediaPlayer-1]+1 : 0);
    }
    public int getMediaPlayerClip(int mediaPlayer) {
        return ( (mediaPlayer >= 1 && mediaPlayer <= 2) ? _ATEM_MPClip[mediaPlayer-1]+1 : 0);
    }
    public int getAudioLevels(int channel) {
        // Indexes the two-element array directly, so only channel 0 or 1 is accepted; anything
        // else throws ArrayIndexOutOfBoundsException.
        return _ATEM_AMLv[channel];
    }
    public int getAudioChannelMode(int channelNumber) {
        return _ATEM_AudioChannelMode.getOrDefault(channelNumber, 0);
    }

    /**
     * Single-bit flags that changeKeyMask writes into byte 0 of CKMs to say which field a packet
     * changes.
     */
    public static class MaskChange{
        public static int MASKED = 1;
        public static int TOP = 2;
        public static int BOTTOM = 4;
        public static int LEFT = 8;
        public static int RIGHT = 16;
    }

    /**
     * On-Air setting for upstream keyer. keyer is 0-3 for upstream keyer 1-4
     */
    public void changeUpstreamKeyOn(int me, int keyer, boolean enabled) throws IOException {
        // Body layout: ME, keyer, on flag and one zero byte.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) me;
        cmdData[1] = (byte) keyer;
        cmdData[2] = (enabled?(byte)1:(byte)0);
        _sendPacketBufferCmdData("CKOn", cmdData);
    }

    /**
     * Keyer mask settings, sent once per mask flag.
     */
    public void changeKeyMask(int me, int keyer, boolean enabled, int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        // Fills one 12-byte body with the ME, keyer, enable flag and four 16-bit edges, then sends
        // it five times, changing only the flag in byte 0, so each field is set by its own packet.
        byte[] cmdData = new byte[4+8];
        cmdData[1] = (byte) me;
        cmdData[2] = (byte) keyer;
        cmdData[3] = (enabled?(byte)1:(byte)0);//mask
        cmdData[4] = (byte) (topMask >> 8);
        cmdData[5] = (byte) (topMask & 0xff);
        cmdData[6] = (byte) (bottomMask >> 8);
        cmdData[7] = (byte) (bottomMask & 0xff);
        cmdData[8] = (byte) (leftMask >> 8);
        cmdData[9] = (byte) (leftMask & 0xff);
        cmdData[10] = (byte) (rightMask >> 8);
        cmdData[11] = (byte) (rightMask & 0xff);
        cmdData[0] = (byte) MaskChange.MASKED;
        _sendPacketBufferCmdData("CKMs", cmdData);//mask
        cmdData[0] = (byte) MaskChange.TOP;
        _sendPacketBufferCmdData("CKMs", cmdData);//top
        cmdData[0] = (byte) MaskChange.BOTTOM;
        _sendPacketBufferCmdData("CKMs", cmdData);//bottom
        cmdData[0] = (byte) MaskChange.LEFT;
        _sendPacketBufferCmdData("CKMs", cmdData);//left
        cmdData[0] = (byte) MaskChange.RIGHT;
        _sendPacketBufferCmdData("CKMs", cmdData);//right
    }

    /**
     * Flags written as a 16-bit big-endian word into bytes 0-1 of CSBP, each naming the single
     * field a packet changes.
     */
    public static class SuperSourceBoxParametersChange{
        public static int ENABLED = 1;
        public static int INPUTSOURCE = 2;
        public static int POSITIONX = 4;
        public static int POSITIONY = 8;
        public static int SIZE = 16;
        public static int CROPPED = 32;
        public static int CROPPED_TOP = 64;
        public static int CROPPED_BOTTOM = 128;
        public static int CROPPED_LEFT = 256;
        public static int CROPPED_RIGHT = 512;
    }
    /**
     * Bit values that name single super source settings, one bit each.
     */
    public static class SuperSourceSet{
        public static int FILLSOURCE = 1;
        public static int KEYSOURCE = 2;
        public static int FOREGROUND = 4;
        public static int PREMULTIPLIED = 8;
        public static int CLIP = 16;
        public static int GAIN = 32;
        public static int INVERT = 64;
        public static int BORDER_ENABLED = 128;
        public static int BORDER_BEVEL = 256;
        public static int BORDER_OUTERWIDTH = 512;
        public static int BORDER_INNERWIDTH = 1024;
        public static int BORDER_OUTERSOFTNESS = 2048;
        public static int BORDER_INNERSOFTNESS = 4096;
        public static int BORDER_BEVELSOFTNESS = 8192;
        public static int BORDER_BEVELPOS = 16384;
        public static int BORDER_HUE = 32768;
        public static int BORDER_SATURATION = 65536;
        public static int BORDER_LUMA = 131072;
        public static int BORDER_LIGHTSOURCEDIRECTION = 262144;
        public static int BORDER_LIGHTSOURCEALTITUDE = 524288;
    }
    /**
     * Flags for byte 0 of CKPt; changeDVEKeyPattern only uses SIZE.
     */
    public static class KeyPatternChange{
        public static int PATTERN = 1;
        public static int SIZE = 2;
        public static int SYMMETRY = 4;
        public static int SOFTNESS = 8;
        public static int POSITIONX = 16;
        public static int POSITIONY = 32;
        public static int INVERT = 64;
    }

    /**
     * Changes the size of the key pattern; the change flag is in byte 0.
     */
    public void changeDVEKeyPattern(int me, int keyer, int size) throws IOException {
        // Sends only the pattern size, in bytes 4-5, with the SIZE flag in byte 0; the other
        // pattern fields stay zero.
        byte[] cmdData = new byte[4+12];
        cmdData[1] = (byte) me;
        cmdData[2] = (byte) keyer;
        cmdData[3] = (byte) 0;
        cmdData[4] = (byte) (size >> 8);
        cmdData[5] = (byte) (size & 0xff);
        cmdData[6] = (byte) 0;
        cmdData[7] = (byte) 0;
        cmdData[8] = (byte) 0;
        cmdData[9] = (byte) 0;
        cmdData[10] = (byte) 0;
        cmdData[11] = (byte) 0;
        cmdData[12] = (byte) 0;
        cmdData[13] = (byte) 0;
        cmdData[14] = (byte) 0;
        cmdData[15] = (byte) 0;

        cmdData[0] = (byte) KeyPatternChange.SIZE;
        _sendPacketBufferCmdData("CKPt", cmdData);
    }

    /**
     * Updates the local map before sending, so its listeners see the new source before the
     * switcher confirms it; the INPUTSOURCE flag 2 becomes bytes 0x00 0x02.
     */
    public void changeSuperSourceBoxSource(int boxId, int videoSrc) throws IOException {
        sprSrcActiveInput.put(boxId, videoSrc);
        byte[] cmdData = new byte[4+20];
        cmdData[2] = (byte) (boxId >> 8);
        cmdData[3] = (byte) (boxId & 0xff);
        cmdData[4] = (byte) 1;
        cmdData[5] = (byte) 0;
        cmdData[6] = (byte) (videoSrc >> 8);
        cmdData[7] = (byte) (videoSrc & 0xff);
        cmdData[0] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);
    }

    public void changeSuperSourceFillSource(int fillVideoSrc) throws IOException {
        // Flag byte 0 set to 1, fill source as a word in bytes 2-3, and the rest of the 16 bytes
        // zero.
        byte[] cmdData = new byte[4+12];
        cmdData[0] = (byte) 1;
        cmdData[2] = (byte) (fillVideoSrc >> 8);
        cmdData[3] = (byte) (fillVideoSrc & 0xff);
        _sendPacketBufferCmdData("CSSc", cmdData);
    }

    /**
     * Super Source box parameters, sent once per change flag.
     * @param boxId box index
     * @param croppedTop sent multiplied by 10
     * @param croppedBottom sent multiplied by 10
     * @param croppedLeft sent multiplied by 10
     * @param croppedRight sent multiplied by 10
     */
    public void changeSuperSourceBoxParameters(int boxId, boolean enabled, int videoSrc, int x, int y, int size, boolean cropped, int croppedTop, int croppedBottom, int croppedLeft, int croppedRight) throws IOException {
        // Always records the source in sprSrcActiveInput.
        changeSuperSourceBoxParameters(boxId,enabled,videoSrc,x,y,size,cropped,croppedTop,croppedBottom,croppedLeft,croppedRight,true);
    }

    /**
     * Sends ten CSBP packets with the same body, one per change flag; notif false leaves
     * sprSrcActiveInput alone. Crop values are multiplied by 10 before encoding, so 25 goes out as
     * 250, bytes 0x00 0xFA.
     */
    public void changeSuperSourceBoxParameters(int boxId, boolean enabled, int videoSrc, int x, int y, int size, boolean cropped, int croppedTop, int croppedBottom, int croppedLeft, int croppedRight, boolean notif) throws IOException {
        if (notif) sprSrcActiveInput.put(boxId, videoSrc);
        byte[] cmdData = new byte[4+20];
        croppedTop *= 10;//sent x10
        croppedBottom *= 10;
        croppedLeft *= 10;
        croppedRight *= 10;
        cmdData[2] = (byte) (boxId >> 8);
        cmdData[3] = (byte) (boxId & 0xff);
        cmdData[4] = (enabled?(byte)1:(byte)0);
        cmdData[5] = 0;
        cmdData[6] = (byte) (videoSrc >> 8);
        cmdData[7] = (byte) (videoSrc & 0xff);
        cmdData[8] = (byte) (x >> 8);
        cmdData[9] = (byte) (x & 0xff);
        cmdData[10] = (byte) (y >> 8);
        cmdData[11] = (byte) (y & 0xff);
        cmdData[12] = (byte) (size >> 8);
        cmdData[13] = (byte) (size & 0xff);
        cmdData[14] = (cropped?(byte)1:(byte)0);
        cmdData[15] = 0;
        cmdData[16] = (byte) (croppedTop >> 8);
        cmdData[17] = (byte) (croppedTop & 0xff);
        cmdData[18] = (byte) (croppedBottom >> 8);
        cmdData[19] = (byte) (croppedBottom & 0xff);
        cmdData[20] = (byte) (croppedLeft >> 8);
        cmdData[21] = (byte) (croppedLeft & 0xff);
        cmdData[22] = (byte) (croppedRight >> 8);
        cmdData[23] = (byte) (croppedRight & 0xff);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.ENABLED >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.ENABLED & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//enabled

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//source

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.POSITIONX >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.POSITIONX & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//x

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.POSITIONY >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.POSITIONY & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//y

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.SIZE >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.SIZE & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//size

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//cropped

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_TOP >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_TOP & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//croptop

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_BOTTOM >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_BOTTOM & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//cropbot

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_LEFT >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_LEFT & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//croplft

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_RIGHT >> 8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_RIGHT & 0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);//cropright
    }

    /**
     * Sends a camera control command.
     * @param value2 used by Lift, Gamma, Gain (Chip) and Hue-Saturation
     * @param value3 used by Lift, Gamma, Gain (Chip)
     * @param value4 used by Lift, Gamma, Gain (Chip)
     */
    public void changeCameraControl(int cameraId, String domain, String feature, int value, int value2, int value3, int value4) throws IOException {
        // Body layout: camera id in byte 0, domain byte 1, feature byte 2, per-feature marker
        // bytes in 3-15 and the values as big-endian words from byte 16. An unknown domain or
        // feature, or an unlisted Gain value, is printed and nothing is sent.
        byte[] cmdData = new byte[24];
        cmdData[3] = 0;
        cmdData[4] = 0;
        cmdData[5] = 0;
        cmdData[6] = 0;
        cmdData[7] = 0;
        cmdData[8] = 0;
        cmdData[9] = 0;
        cmdData[10] = 0;
        cmdData[11] = 0;
        cmdData[12] = 0;
        cmdData[13] = 0;
        cmdData[14] = 0;
        cmdData[15] = 0;

        cmdData[0] = (byte) cameraId;
        switch (domain){
            case "Lens":
                cmdData[1] = 0x00; //domain
                switch (feature){
                    case "Focus":
                        cmdData[2] = 0x00; //feature
                        cmdData[3] = 0;
                        // -128 is the byte 0x80.
                        cmdData[4] = -128;
                        cmdData[9] = 1;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    case "Auto Focused":
                        cmdData[2] = 0x01; //feature
                        break;
                    case "Iris":
                        cmdData[2] = 0x02; //feature
                        cmdData[4] = -128;
                        cmdData[9] = 1;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    case "Zoom":
                        cmdData[2] = 0x09; //feature
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            case "Camera":
                cmdData[1] = 0x01; //domain
                switch (feature){
                    case "Gain":
                        cmdData[2] = 0x01;
                        // Gain accepts only these four values; any other is rejected before
                        // sending.
                        if (value == 512 || value == 1024 || value == 2048 || value == 4096) {
                            cmdData[4] = 0x01;
                            cmdData[7] = 0x01;
                            cmdData[16] = (byte) (value >> 8);
                            cmdData[17] = (byte) (value & 0xff);
                        } else {
                            System.err.println("Value out of range : "+value);
                            return;
                        }
                        break;
                    case "Gain2":
                        cmdData[2] = 0x0d; //feature
                        cmdData[4] = 0x01;
                        cmdData[7] = 0x01;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    case "White Balance":
                        cmdData[2] = 0x02; //feature
                        cmdData[4] = 0x02;
                        cmdData[9] = 0x01;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    case "Shutter":
                        cmdData[2] = 0x05; //feature
                        cmdData[4] = 0x03;
                        cmdData[11] = 0x01;
                        // Shutter goes in the second value slot, bytes 18-19, which is where CCdP
                        // parsing reads it back from.
                        cmdData[18] = (byte) (value >> 8);
                        cmdData[19] = (byte) (value & 0xff);
                        break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            case "Chip":
                cmdData[1] = 0x08; //domain
                switch (feature){
                    case "Lift":
                        cmdData[2] = 0x00;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2 & 0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3 & 0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4 & 0xff);
                        break;
                    case "Gamma":
                        cmdData[2] = 0x01;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2 & 0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3 & 0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4 & 0xff);
                        break;
                    case "Gain":
                        cmdData[2] = 0x02;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2 & 0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3 & 0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4 & 0xff);
                        break;
                    // Aperture sends only the feature number, with no value bytes.
                    case "Aperture":
                        cmdData[2] = 0x03;
                        break;
                    case "Contrast":
                        cmdData[2] = 0x04;
                        cmdData[18] = (byte) (value >> 8);
                        cmdData[19] = (byte) (value & 0xff);
                        break;
                    case "Lum":
                        cmdData[2] = 0x05;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        break;
                    case "Hue-Saturation":
                        cmdData[2] = 0x06;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value & 0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2 & 0xff);
                        break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            default:
                System.err.println(domain+" doesn't exist");
                return;
        }

        _sendPacketBufferCmdData("CCmd", cmdData);
    }

    public void changeCameraOption(int cameraId, String domain, String feature, boolean value) throws IOException {
        // Enables or disables a camera feature through CCdo: byte 0 is 1, then camera, domain,
        // feature and the on flag in byte 4. The domain and feature numbers match those in
        // changeCameraControl.
        byte[] cmdData = new byte[8];
        cmdData[0] = 0x01;
        cmdData[1] = (byte) cameraId;
        cmdData[2] = 0;
        cmdData[3] = 0;
        cmdData[4] = (value?(byte)1:(byte)0);
        cmdData[5] = 0;
        cmdData[6] = 0;
        cmdData[7] = 0;

        switch (domain){
            case "Lens":
                cmdData[2] = 0x00; //domain
                switch (feature){
                    case "Focus":
                        cmdData[3] = 0x00;
                        break;
                    case "Auto Focused":
                        cmdData[3] = 0x01;
                        break;
                    case "Iris":
                        cmdData[3] = 0x02;
                        break;
                    case "Zoom":
                        cmdData[3] = 9;
                        break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            case "Camera":
                cmdData[2] = (byte) 0x01; //domain
                switch (feature){
                    case "Gain":
                        cmdData[3] = 1;
                        break;
                    case "Gain2":
                        cmdData[3] = 13;
                        break;
                    case "White Balance":
                        cmdData[3] = 2;
                        break;
                    case "Shutter":
                        cmdData[3] = 5;
                        break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            case "Chip":
                cmdData[2] = 8; //domain
                switch (feature){
                    case "Lift":
                        cmdData[3] = 0;
                        break;
                    case "Gamma":
                        cmdData[3] = 1;
                        break;
                    case "Gain":
                        cmdData[3] = 2;
                        break;
                    case "Aperture":
                        cmdData[3] = 3;
                        break;
                    case "Contrast":
                        cmdData[3] = 4;
                        break;
                    case "Lum":
                        cmdData[3] = 5;
                        break;
                    case "Hue-Saturation":
                        cmdData[3] = 6;
                        break;
                default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
                break;
            default:
                System.err.println(domain+" doesn't exist");
                return;
        }

        _sendPacketBufferCmdData("CCdo", cmdData);
    }

    public void changeProgramInput(int inputNumber) throws IOException {
        // Targets ME 0.
        changeProgramInput(inputNumber, 0);
    }

    /**
     * Records the new input locally before sending; input 1000 goes into bytes 2-3 as 0x03 0xE8.
     */
    public void changeProgramInput(int inputNumber, int me) throws IOException {
        if (debug) System.out.println("Thread "+Thread.currentThread().getId()+" change input ME "+me+" to "+inputNumber);
        meActiveProgram.put(me, inputNumber);
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) me;
        cmdData[1] = 0;
        cmdData[2] = (byte) (inputNumber >> 8);
        cmdData[3] = (byte) (inputNumber & 0xff);
        _sendPacketBufferCmdData("CPgI", cmdData);
    }

    public void changeMultiViewInput(int mv, int inputNumber, int videoSrc) throws IOException {
        // Multiview and window index take one byte each; the source takes bytes 2-3.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) mv;
        cmdData[1] = (byte) inputNumber;
        cmdData[2] = (byte) (videoSrc >> 8);
        cmdData[3] = (byte) (videoSrc & 0xff);
        _sendPacketBufferCmdData("CMvI", cmdData);
    }

    public void changePreviewInput(int inputNumber) throws IOException {
        changePreviewInput(inputNumber, 0);
    }

    public void changePreviewInput(int inputNumber, int me) throws IOException {
        // Like changeProgramInput, the local map is updated before the switcher confirms.
        meActivePreview.put(me, inputNumber);
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) me;
        cmdData[1] = 0;
        cmdData[2] = (byte) (inputNumber >> 8);
        cmdData[3] = (byte) (inputNumber & 0xff);
        _sendPacketBufferCmdData("CPvI", cmdData);
    }

    public void changeAuxInput(int auxOutput, int inputNumber) throws IOException {
        // The local map changes first; the command then carries flag 1, the aux output and the
        // 16-bit input.
        auxActiveInput.put(auxOutput, inputNumber);
        if (auxActiveInput.containsKey(auxOutput)) {
            byte[] commandBytes = new byte[4];
            commandBytes[0] = 0x1;
            commandBytes[1] = (byte) auxOutput;
            commandBytes[2] = (byte) (inputNumber >> 8);
            commandBytes[3] = (byte) (inputNumber & 0xFF);
            _sendPacketBufferCmdData("CAuS", commandBytes);
        }
    }

    public void changeTime(int hour, int minute, int seconde) throws IOException {
        // Hour, minute and second go in bytes 0-2 of an 8-byte body, the rest zero.
        byte[] commandBytes = new byte[8];
        commandBytes[0] = (byte) hour;
        commandBytes[1] = (byte) minute;
        commandBytes[2] = (byte) seconde;
        commandBytes[3] = 0;
        _sendPacketBufferCmdData("Time", commandBytes);
    }

    public void execMacro(int macroId) throws IOException {
        // Only macros reported by MPrp can run, so nothing is sent before the switcher has listed
        // them.
        if (_ATEM_MPrp.containsKey(macroId)) {
            byte[] cmdData = new byte[4];
            cmdData[0] = (byte) (macroId >> 8);
            cmdData[1] = (byte) (macroId & 0xff);
            _sendPacketBufferCmdData("MAct", cmdData);
        } else {
            System.err.println("Macro "+macroId+" doesn't exist");
        }
    }

    public void doCut() throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[1] = (byte) 0xEF;
        cmdData[2] = (byte) 0xBF;
        cmdData[3] = (byte) 0x5F;
        _sendPacketBufferCmdData("DCut", cmdData);
    }

    public void doAuto() throws IOException {
        doAuto(0);
    }

    /**
     * Byte 0 selects the ME; the other three bytes stay zero.
     */
    public void doAuto(int me) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) me;
        _sendPacketBufferCmdData("DAut", cmdData);
    }

    public void fadeToBlackActivate() throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[1] = (byte) 0x02;
        cmdData[2] = (byte) 0x58;
        cmdData[3] = (byte)  0x99;
        _sendPacketBufferCmdData("FtbA", cmdData);
    }

    public void changeTransitionPosition(int value) throws IOException { // @param value 1-1000
        // Values outside 1-1000 are dropped silently. The value is scaled by 10 and split into two
        // bytes: 500 gives 5000, sent as 19 and 136.
        if (value > 0 && value <= 1000) {
            int[] commandBytes = {0, 228, (value * 10) / 256, (value * 10) % 256};
            _sendCommandPacket("CTPs", commandBytes, 4);
        }
    }
    public void changeTransitionPositionDone() throws IOException {
        int[] commandBytes = {0, 246, 0, 0};
        _sendCommandPacket("CTPs", commandBytes, 4);
    }
    public void changeTransitionPreview(boolean state) throws IOException {
        int[] commandBytes = {0, state?1:0, 0, 0};
        _sendCommandPacket("CTPr", commandBytes, 4);
    }
    public void changeTransitionType(int type) throws IOException { // @param type 0-4
        // Types outside 0-4 are ignored without sending.
        if (type >= 0 && type <= 4) {
            int[] commandBytes = {1, 0, type, 2};
            _sendCommandPacket("CTTp", commandBytes, 4);
        }
    }
    public void changeTransitionMixTime(int frames) throws IOException { // @param frames 1-250
        // Mix time is one byte, limited to 1-250 frames; other values send nothing.
        if (frames >= 1 && frames <= 250) {
            int[] commandBytes = {0, frames, 0, 0};
            _sendCommandPacket("CTMx", commandBytes, 4);
        }
    }
    public void changeFadeToBlackTime(int frames) throws IOException { // @param frames 1-250
        if (frames >= 1 && frames <= 250) {
            int[] commandBytes = {1, 0, frames, 2};
            _sendCommandPacket("FtbC", commandBytes, 4);
        }
    }
    public void changeUpstreamKeyOn(int keyer, boolean state) throws IOException {
        // Keyer 1-4 is sent 0-based in byte 1 while byte 0 stays 0.
        if (keyer >= 1 && keyer <= 4) {
            byte[] cmdData = new byte[4];
            cmdData[1] = (byte) (keyer-1);
            cmdData[2] = (byte) (state?1:0);
            cmdData[3] = (byte) 0x90;
            _sendPacketBufferCmdData("CKOn", cmdData);
        }
    }
    public void changeUpstreamKeyNextTransition(int keyer, boolean state) throws IOException {
        if (keyer >= 0 && keyer <= 4) {
            // Starts from the mask last reported by TrSS, so the result depends on that report:
            // mask 0b00011 with keyer 2 set gives 0b00111, sent as 7.
            int stateValue = _ATEM_TrSS_KeyersOnNextTransition;
            if (state) {
                stateValue |= (1<<keyer);
            } else {
                stateValue &= ~(1<<keyer);
            }
            int[] commandBytes = {2, 0, 106, stateValue&0x1F};
            _sendCommandPacket("CTTp", commandBytes, 4);
        }
    }
    public void changeDownstreamKeyOn(int keyer, boolean state) throws IOException {
        // Keyer 1-2 is sent 0-based in byte 0 with the flag in byte 1.
        if (keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {keyer-1, state?1:0, 255, 255};
            _sendCommandPacket("CDsL", commandBytes, 4);
        }
    }
    public void changeDownstreamKeyTie(int keyer, boolean state) throws IOException {
        if (keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {keyer-1, state?1:0, 255, 255};
            _sendCommandPacket("CDsT", commandBytes, 4);
        }
    }
    public void doAutoDownstreamKeyer(int keyer) throws IOException {
        // Keyer numbers outside 1-2 send nothing.
        if (keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {keyer-1, 50, 22, 2};
            _sendCommandPacket("DDsA", commandBytes, 4);
        }
    }
    public void settingsMemorySave() throws IOException {
        int[] commandBytes = {0, 0, 0, 0};
        _sendCommandPacket("SRsv", commandBytes, 4);
    }
    public void settingsMemoryClear() throws IOException {
        int[] commandBytes = {0, 0, 0, 0};
        _sendCommandPacket("SRcl", commandBytes, 4);
    }

    public void changeColorValue(int colorGenerator, int hue, int saturation, int lightness) throws IOException { // @param colorGenerator 1-2 @param hue 0-3600 @param saturation 0-1000 @param lightness 0-1000
        // All four ranges must hold or nothing is sent; the values follow the index in byte 1 as
        // big-endian pairs.
        if (colorGenerator >= 1 && colorGenerator <= 2 && hue >= 0 && hue <= 3600 && saturation >= 0 && saturation <= 1000 && lightness >= 0 && lightness <= 1000) {
            int[] commandBytes = new int[]{7, colorGenerator-1, highByte(hue), lowByte(hue), highByte(saturation), lowByte(saturation), highByte(lightness), lowByte(lightness)};
            _sendCommandPacket("CClV", commandBytes, 8);
        }
    }

    public void mediaPlayerSelectSource(int mediaPlayer, boolean movieclip, int sourceIndex) throws IOException {
        //memo
        mediaPlayerSrc.put(mediaPlayer, sourceIndex);
        //send cmd
        byte[] cmdData = new byte[4+4];
        // The player number is written unchanged here, whereas mediaPlayerClipStart subtracts 1
        // from it.
        cmdData[1] = (byte) mediaPlayer;
        if (movieclip) {
            cmdData[0] = 4;
            cmdData[4] = (byte) sourceIndex;
        } else {
            cmdData[0] = 3;
            cmdData[2] = 1;
            cmdData[3] = (byte) sourceIndex;
            cmdData[4] = 0;
        }
        _sendPacketBufferCmdData("MPSS", cmdData);
        if (debug) System.out.println("Change MediaPlayer "+mediaPlayer+" Index "+sourceIndex);
    }

    public void mediaPlayerClipStart(int mediaPlayer) throws IOException {
        // Player 1-2 is sent 0-based in byte 1.
        if (mediaPlayer >= 1 && mediaPlayer <= 2) {
            int[] commandBytes = {1, mediaPlayer - 1, 1, 0xBF, 0x21, 0xA9, 0x94, 0xFA};
            _sendCommandPacket("SCPS", commandBytes, 8);
        }
    }

    public void changeSwitcherVideoFormat(int format) throws IOException { // @param format 0-5
        // Formats outside 0-5 are ignored.
        if (format>=0 && format <= 5) {
            int[] commandBytes = {format, 235, 0xFF, 0xBF};
            _sendCommandPacket("CVdM", commandBytes, 4);
        }
    }

    // DVE
    public void changeDVESettingsTemp(long Xpos, long Ypos, long Xsize, long Ysize) throws IOException {
        // The sizes keep their low 16 bits and the positions are written as 32-bit big-endian
        // values; the rest of the 64-byte body is fixed.
        int[] commandBytes = {
                0, 0, 0, 21,
                0, 0, 0, 0,
                0, 0,
                highByte(Xsize), lowByte(Xsize), 0, 0,
                highByte(Ysize), lowByte(Ysize),
                (int) (Xpos >> 24 & 0xffL), (int) (Xpos >> 16 & 0xffL), (int) (Xpos >> 8 & 0xffL), (int) (Xpos >> 0 & 0xffL), // X pos, big-endian
                (int) (Ypos >> 24 & 0xffL), (int) (Ypos >> 16 & 0xffL), (int) (Ypos >> 8 & 0xffL), (int) (Ypos >> 0 & 0xffL), // Y pos, big-endian
                0xBF, 0xFF, 0xDB, 0x7F, 0xC2, 0xA2, 0x09, 0x90,
                0xDB, 0x7E, 0xBF, 0xFF, 0x82, 0x34, 0x2E, 0x0B,
                0x05, 0, 0, 0,
                0x34, 0xC1, 0x00, 0x2C,
                0xE2, 0x00, 0x4E, 0x02,
                0xA3, 0x98, 0xAC, 0x02,
                0xDB, 0xD9, 0xBF, 0xFF,
                0x74, 0x34, 0xE9, 0x01
        };
        _sendCommandPacket("CKDV", commandBytes, 64);
    }
    public void changeDVEMaskTemp(long top, long bottom, long left, long right) throws IOException {
        // The four mask edges are 16-bit words placed near the end of the body; _sendCommandPacket
        // pads the body to 64 bytes.
        int[] commandBytes = {3, 224, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, highByte(top), lowByte(top),
                highByte(bottom), lowByte(bottom), highByte(left), lowByte(left), highByte(right), lowByte(right), 0, 0,
                0, 0};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }
    public void changeDVEBorder(boolean enableBorder) throws IOException {
        // Only the flag byte changes with the argument; everything else in the 64-byte body is
        // zero.
        int[] commandBytes = {0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                enableBorder ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }
    public void changeDVESettingsTemp_Rate(int rateFrames) throws IOException {
        // rateFrames keeps only its low 8 bits in the one variable byte of the fixed body.
        int[] commandBytes = {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 191, 255, 219,
                127, 194, 162, 9, 144, 219, 126, 191, 255, 130, 52, 46, 11, 5, 0, 0, 0, 52, 193, 0, 44, 226, 0, 78, 2,
                163, 152, 172, 2, 219, 217, 191, 255, rateFrames, 52, 233, 1};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }
    public void changeDVESettingsTemp_RunKeyFrame(int runType) throws IOException {
        // runType goes in byte 5 of the 8-byte body.
        int[] commandBytes = {2, 0, 0, 2, 0, runType, 0xFF, 0xFF};
        _sendCommandPacket("RFlK", commandBytes, 8);
    }
    public void changeKeyerMask(int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        // Unlike changeKeyMask, all four edges go in one packet, as 16-bit words from byte 4.
        int[] commandBytes = {48, 0, 0, 0, highByte(topMask), lowByte(topMask), highByte(bottomMask), lowByte(bottomMask), highByte(leftMask), lowByte(leftMask), highByte(rightMask), lowByte(rightMask)};
        _sendCommandPacket("CKMs", commandBytes, 12);
    }
    public void changeDownstreamKeyMask(int keyer, int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        if (keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {48, keyer-1, 0, 0, highByte(topMask), lowByte(topMask), highByte(bottomMask), lowByte(bottomMask), highByte(leftMask), lowByte(leftMask), highByte(rightMask), lowByte(rightMask)};
            _sendCommandPacket("CDsM", commandBytes, 12);
        }
    }
    public void changeUpstreamKeyFillSource(int keyer, int inputNumber) throws IOException {
        if (keyer >= 1 && keyer <= 4) {
            int[] commandBytes = {0, keyer-1, highByte(inputNumber), lowByte(inputNumber)};
            _sendCommandPacket("CKeF", commandBytes, 4);
        }
    }
    public void changeUpstreamKeyBlending(int keyer, boolean preMultipliedAlpha, int clip, int gain, boolean invKey) throws IOException {
        if (keyer >= 1 && keyer <= 4) {
            // The premultiplied flag sits in byte 3 here but in byte 2 for the downstream keyer;
            // clip and gain are words in bytes 4-7.
            int[] commandBytes = {2, keyer-1, 0, preMultipliedAlpha?1:0, highByte(clip), lowByte(clip), highByte(gain), lowByte(gain), invKey?1:0, 0, 0, 0};
            _sendCommandPacket("CKLm", commandBytes, 12);
        }
    }

    public void changeDownstreamKeyBlending(int keyer, boolean preMultipliedAlpha, int clip, int gain, boolean invKey) throws IOException {
        if (keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {2, keyer-1, preMultipliedAlpha?1:0, 0, highByte(clip), lowByte(clip),  highByte(gain), lowByte(gain), invKey?1:0, 0, 0, 0};
            _sendCommandPacket("CDsG", commandBytes, 12);
        }
    }
    public void changeDownstreamKeyFillSource(int keyer, int inputNumber) throws IOException { // Set key fill source of downstream keyer
        if (keyer >= 1 && keyer <= 2) {
            // Keyer 1-2 goes 0-based in byte 0 and the input word in bytes 2-3.
            int[] commandBytes = {keyer-1, 0, highByte(inputNumber), lowByte(inputNumber)};
            _sendCommandPacket("CDsF", commandBytes, 4);
        }
    }
    public void changeDownstreamKeyKeySource(int keyer, int inputNumber) throws IOException { // Set key cut source of downstream keyer
        if (keyer >= 1 && keyer <= 2) {
            // Same layout as the fill source command, under a different command name.
            int[] commandBytes = {keyer-1, 0, highByte(inputNumber), lowByte(inputNumber)};
            _sendCommandPacket("CDsC", commandBytes, 4);
        }
    }
    public void setOneAudioChannelMode(int wantedChannelNumber) throws IOException {
        // One CAMI per channel known from AMIP: the wanted channel gets mode 1 and all others 0.
        // If the wanted channel is not known, every listed channel is set to 0.
        for(int channelNumber : _ATEM_AudioChannelMode.keySet()) {
            int mode = 0;
            if (channelNumber == wantedChannelNumber){
                mode = 1;
            }
            changeAudioChannelMode(channelNumber, mode);
        }
    }
    public void changeAudioChannelMode(int channelNumber, int mode) throws IOException
    { // Set audio mix option of a fader strip
        // Only modes up to 2 are sent; byte 0 is 1, the channel is a word in bytes 2-3 and the
        // mode is byte 4.
        if (mode <= 2) {
            byte[] cmdData = new byte[12];
            cmdData[0] = 1;
            cmdData[2] = (byte) (channelNumber >> 8);
            cmdData[3] = (byte) (channelNumber & 0xff);
            cmdData[4] = (byte) mode;
            cmdData[6] = highByte(0);
            cmdData[7] = lowByte(0);
            cmdData[8] = highByte(0);
            cmdData[9] = lowByte(0);
            _sendPacketBufferCmdData("CAMI", cmdData);
        }
    }

    public void changeAudioChannelVolume(int channelNumber, int volume) throws IOException
    {
        // Byte 0 is 2 and the channel is a word in bytes 2-3; volumes above 65381 are capped
        // before being written to bytes 6-7.
        byte[] cmdData = new byte[12];
        cmdData[0] = 2;
        cmdData[2] = highByte(channelNumber);
        cmdData[3] = lowByte(channelNumber);
        if (volume > 65381) volume = 65381;
        cmdData[6] = highByte(volume);
        cmdData[7] = lowByte(volume);
        _sendPacketBufferCmdData("CAMI", cmdData);
    }

    /**
     * Bits 8-15 of the value; values above 65535 lose their higher bits.
     */
    private static byte highByte(int val){
        return (byte) ((val >> 8) & 0xFF);
    }

    /**
     * Bits 0-7 of the value.
     */
    private static byte lowByte(int val){
        return (byte) (val & 0xFF);
    }

    /**
     * Long versions used by the DVE methods, with the same truncation to two bytes.
     */
    private static byte highByte(long val){
        return (byte) ((val >> 8) & 0xFF);
    }

    private static byte lowByte(long val){
        return (byte) (val & 0xFF);
    }

    public void changeAudioMasterVolume(int volume) throws IOException {
        byte[] cmdData = new byte[8];
        cmdData[0] = 1;
        // Capped at 65381; dividing and taking the remainder by 0x100 split it like highByte and
        // lowByte, so 65381 becomes 255 and 101.
        if (volume > 65381) volume = 65381;
        cmdData[2] = (byte) (volume / 0x100);
        cmdData[3] = (byte) (volume % 0x100);
        _sendPacketBufferCmdData("CAMM", cmdData);
    }

    public void sendAudioLevelNumbers(boolean enable) throws IOException
    {
        byte[] cmdData = new byte[4];
        // Byte 0 switches the level reports on or off.
        cmdData[0] = (byte) (enable?1:0);
        _sendPacketBufferCmdData("SALN", cmdData);
    }

    public void setAudioLevelReadoutChannel(int AMLv) {
        // Only affects how later AMLv reports are parsed; nothing is sent.
        this._ATEM_AMLv_channel = AMLv;
    }



    public void setWipeReverseDirection(boolean reverse) throws IOException {
        byte[] cmdData = new byte[20];
        cmdData[0] = 1;
        // Byte 0 is 1 and the reverse flag sits in byte 18 of a 20-byte body.
        cmdData[18] = (byte) (reverse?1:0);
        _sendPacketBufferCmdData("CTWp", cmdData);
    }

    public String getInputName(int input) {
        // Falls back to "Input n" until an InPr report names the input.
        return inputs.getOrDefault(input, "Input "+input);
    }

    public ConcurrentHashMap<Integer, String> get_ATEM_MPrp() {
        // Returns the live map, so callers see later macro reports and can change it.
        return _ATEM_MPrp;
    }

    /**
     * Static state shared by main and its anonymous listeners to step through two uploads.
     */
    private static boolean firstFileSent = false;
    private static boolean secondFileSent = false;
    private static int firstImageid = 0x00;
    private static int secondImageid = 0x01;
    private static int transfertIdFirst = 0x013A;
    private static int transfertIdSecond = 0x013B;

    private static boolean alreadyConnected = false;

    /**
     * acquireOnBoot and alreadyConnected are not read by the methods in this class.
     */
    private static boolean acquireOnBoot = false;
    private static String path = "";
    private static boolean ready = false;

    public static void main(String[] args) throws Exception {
        // If this local file exists, the files read later come from its folder; otherwise the
        // relative names apply.
        if (new File("/Users/example/Documents/project/logo.png").exists()) {
            System.out.println("Developpement environement");
            path = "/Users/example/Documents/project/";
        } else {
            System.out.println("Production environement");
        }
        // Host and port come from the first two arguments, with a fixed address and port 9910 as
        // defaults.
        BMDClient bc = new BMDClient(args.length > 0 ? args[0] : "192.168.10.2", args.length > 1 ? Integer.parseInt(args[1]) : 9910, null);
        bc.serialOutput(false);
        Path pathLogo = Paths.get("welcome.png");
        Path pathLogoCache = Paths.get("welcome.cache");
        Path pathLogoMd5 = Paths.get("welcome.md5");
        // Builds the cache and hash files through BMDStatic.createFileCache only when one of them
        // is missing and the PNG exists.
        if (
                (!pathLogoCache.toFile().exists()
                ||
                !pathLogoMd5.toFile().exists())
                && pathLogo.toFile().exists()) {
            try {
                BMDStatic.createFileCache(pathLogo, pathLogoCache, pathLogoMd5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        bc.addEventListener(new BMDListener() {
            @Override
            public void connected(BMDClient client) {
                try {
                    //Set video for background
                    bc.changeSuperSourceFillSource(BMDStatic.VideoSrc.Input_2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ready = true;
            }

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {
                try {
                    System.out.println("Transfert " + transfertId + " is finished");
                    if (transfertId == transfertIdFirst) {
                        firstFileSent = true;
                    }
                    if (transfertId == transfertIdSecond) {
                        secondFileSent = true;
                    }
                    // Releases store 0 after each finished transfer; once the switcher reports the
                    // change through LKST, the mediaLocks listener below takes the next step.
                    bc.unlockMediaLock(0);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void disconnected(BMDClient client) {
                // Reconnects from a pool thread; the new loop starts after the old loop task has
                // finished.
                client.connect();
            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {

            }
        });
        bc.connect();

        // ready is set by the connected callback; until then main polls once a second.
        while(!ready) {
            Thread.sleep(1000);
            System.out.println("Wait");
        }

        bc.mediaLocks.addOnEventListener(new ObservableConcurrentHashMap.OnEventListener<Integer, Boolean>() {
            @Override
            public void onRemove(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {

            }

            @Override
            public void onClear(ObservableConcurrentHashMap<Integer, Boolean> map) {

            }

            @Override
            public void onPut(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {
                // The upload sequence is driven by lock reports: a lock before the first upload
                // starts it, an unlock after the first upload asks for a lock for the second
                // image, and a lock then starts the second upload.
                if (!firstFileSent && value) {
                    System.out.println("tip "+key);
                    try {
                        byte[] data = Files.readAllBytes(Paths.get(path, "logo.cache"));
                        byte[] md5 = Files.readAllBytes(Paths.get(path, "logo.md5"));
                        // Uses the reported store id as the target store and fixed image indexes
                        // and transfer ids.
                        bc.sendDataToSwitcher(key, firstImageid, transfertIdFirst, "Logo", data, md5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (firstFileSent && !secondFileSent && !value) {
                    System.out.println("top");
                    try {
                        bc.aquireMediaLock(0, secondImageid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (firstFileSent && !secondFileSent && value) {
                    System.out.println("tap");
                    try {
                        byte[] data = Files.readAllBytes(Paths.get(path, "welcome.cache"));
                        byte[] md5 = Files.readAllBytes(Paths.get(path, "welcome.md5"));
                        bc.sendDataToSwitcher(key, secondImageid, transfertIdSecond, "Welcome", data, md5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("pit");
                }
            }
        });

        // Retries every second while the lock state of store 0 is unknown or locked; once the
        // request is sent, main returns and the client threads carry on.
        while (!bc.aquireMediaLock(0, firstImageid)){
            Thread.sleep(1000);
            System.out.println("Wait for lock");
        }

    }

    /**
     * State of the single transfer in progress; uploads and downloads share these fields.
     */
    int m_transferStoreId = 0;
    int m_lastTransferId = 0;
    int m_transferId = 0;
    int m_transferIndex = 0;
    String m_transferName = "";
    byte[] m_transferHash;
    byte[] m_transferData;
    boolean m_transferActive = false;
    /**
     * Source of upload chunks, opened by sendDataToSwitcher and closed by onFTDC.
     */
    ByteArrayInputStream bis = null;

    /**
     * Called by runLoop on timeout; it clears only the transfer fields, not the connection state
     * or bos.
     */
    public void reset(){
        m_transferStoreId = 0;
        m_lastTransferId = 0;
        m_transferId = 0;
        m_transferIndex = 0;
        m_transferName = "";
        m_transferHash = null;
        m_transferData = null;
        m_transferActive = false;
        bis = null;
    }
    /**
     * Stores the upload parameters, wraps data in a stream, keeps the previous id in
     * m_lastTransferId and sends FTSD. The chunks themselves only go out when the switcher asks
     * with FTCD.
     */
    public int sendDataToSwitcher(int storeId, int index, int transferId, String name, byte[] data, byte[] md5) throws NoSuchAlgorithmException, IOException {
        // Starting a new upload overrides an active one after a warning.
        if (m_transferActive) {
            System.err.println("WARNING - Already active transfert");
            m_transferActive = false;
        }
        m_transferStoreId = storeId;
        m_transferIndex = index;
        m_transferName = name;
        m_transferData = data;
        bis = null;
        if (m_transferData != null)
            bis = new ByteArrayInputStream(m_transferData);
        m_lastTransferId = m_transferId;
        m_transferId = transferId;
        m_transferHash = md5;
        initDownloadToSwitcher();
        return m_transferId;
    }
    public void initDownloadToSwitcher() throws IOException {
        // m_transferData must be non-null here. Body: transfer id in bytes 0-1, store byte 2,
        // index byte 7, size 32-bit big-endian in bytes 8-11 and 1 in byte 13; 70000 bytes give
        // 0x00 0x01 0x11 0x70.
        byte[] cmdData = new byte[4 + 12];
        int size = m_transferData.length;

        cmdData[0] = (byte) ((m_transferId >> 8) & 0xff);
        cmdData[1] = (byte) ((m_transferId) & 0xff);
        cmdData[2] = (byte) m_transferStoreId;
        cmdData[7] = (byte) m_transferIndex;
        cmdData[8] = (byte) ((size >> 24) & 0xff);
        cmdData[9] = (byte) ((size >> 16) & 0xff);
        cmdData[10] = (byte) ((size >> 8) & 0xff);
        cmdData[11] = (byte) ((size) & 0xff);
        cmdData[13] = (byte) 0x01;

        if (debug) System.out.println("Init Upload "+m_transferId+" - Store="+m_transferStoreId+" Index="+m_transferIndex+" Size="+size);
        _sendPacketBufferCmdData("FTSD", cmdData);
    }

    /**
     * Requests a lock on a media store. Returns false if the lock state is unknown or the store is already locked.
     */
    public boolean aquireMediaLock(int id, int index) throws IOException {
        // A store never reported by LKST counts as locked, so false comes back until LKST has
        // reported it as unlocked. Sending the request does not change mediaLocks; only the next
        // LKST does.
        if (mediaLocks.getOrDefault(id, true)) return false;
        byte[] cmdData = new byte[8];
        // Store id and index as 16-bit words, with the lock flag in byte 5.
        cmdData[0] = (byte) ((id >> 8) & 0xff);
        cmdData[1] = (byte) ((id) & 0xff);
        cmdData[2] = (byte) ((index >> 8) & 0xff);
        cmdData[3] = (byte) ((index) & 0xff);
        cmdData[5] = (byte) 0x01;//Lock it
        if (debug) System.out.print("Try to lock "+id+" index "+index);
        _sendPacketBufferCmdData("PLCK", cmdData);
        return true;
    }

    public void onLKST(byte[] _packetBuffer) { // LKST: Lock Status
        // Byte 2 nonzero means locked; byte 3 is only printed.
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        if (debug) System.out.println("Lock "+id+" -> "+( (_packetBuffer[2] != 0) ? "Vérouillé" : "Dévérouillé" )+" index ? "+_packetBuffer[3]);
        mediaLocks.put(id, _packetBuffer[2] != 0);
    }

    public void onLKOB(byte[] _packetBuffer) { // Lock Obtained
        // Only logs the id; the lock state itself comes from LKST.
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        if (debug) System.out.println("LKOB "+id);
    }
    public void unlockMediaLock(int id) throws IOException {
        // Only the low byte of the id is sent, in byte 1, with byte 3 set to 1.
        byte[] cmdData = new byte[4];
        cmdData[1] = (byte) id;
        cmdData[3] = (byte) 0x01;
        _sendPacketBufferCmdData("LOCK", cmdData);
    }

    // FTCD: Transfer Chunk Data, the switcher asks for a number of data chunks
    public void onFTCD(byte[] _packetBuffer) throws IOException {
        // Id in bytes 0-1 and the requested chunk count in bytes 8-9; requests for another
        // transfer are ignored.
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        int count = word(_packetBuffer[8], _packetBuffer[9]);

        if (id == m_transferId) {
            flushTransferBuffer(count);
        }
    }

    public void flushTransferBuffer(int count) throws IOException {
        // Needs an upload in progress, since bis is read here. Sends up to count chunks of at most
        // 1392 bytes: 3000 bytes with count 10 go out as 1392, 1392 and 216.
        for(int i=0; bis.available() > 0 && i<count; i++) {
            byte[] data = new byte[1392];
            int size = bis.read(data);
            BMPacket bp = sendData(m_transferId, size, data);
            send(bp);
        }
        // The file description follows the first batch, because m_transferActive is still false
        // then; afterwards it stays true while bytes remain.
        if (!m_transferActive) {
            sendFileDescription();
        }

        m_transferActive = bis.available() > 0;
    }

    /**
     * Builds an FTDa packet whose body is the transfer id and chunk size as two 16-bit words
     * followed by the first dataSize bytes; a 216-byte chunk gets the header 0x00 0xD8. The caller
     * sends it.
     */
    public BMPacket sendData(int id, int dataSize, byte[] data) throws IOException {
        //header
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) ((id >> 8) & 0xff);
        cmdData[1] = (byte) ((id) & 0xff);
        cmdData[2] = (byte) ((dataSize >> 8) & 0xff);
        cmdData[3] = (byte) ((dataSize) & 0xff);
        ByteBuffer bb = ByteBuffer.allocate(cmdData.length + dataSize);
        bb.put(cmdData);
        //data
        bb.put(data, 0, dataSize);
        return createCommandBMPacket("FTDa", bb.array());
    }

    public void sendFileDescription() throws IOException {
        byte[] cmdData = new byte[2];
        // Only the low 16 bits of the transfer id fit in these two bytes.
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);
        byte[] filename = m_transferName.getBytes();
        if (debug) System.out.print("Name "+m_transferHash.length);
        // ID (2 bytes), name padded to 194 bytes, then the MD5 hash
        ByteBuffer bb = ByteBuffer.allocate(41+171);
        bb.put(cmdData);
        bb.put(filename, 0, Math.min(m_transferName.length(), 194));
        bb.put(new byte[194-Math.min(m_transferName.length(), 194)]);
        bb.put(m_transferHash);
        _sendPacketBufferCmdData("FTFD", bb.array());
    }

    /**
     * Collects downloaded chunks across FTDa messages.
     */
    ByteArrayOutputStream bos = null;

    public void onFTDa(byte[] _packetBuffer) throws IOException {
        // Chunks for another transfer id are dropped without an acknowledgement.
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        if (id != m_transferId) {
            System.err.println("Unknown transfer ID : "+id+" ("+m_transferId+")");
            return;
        }
        int size = word(_packetBuffer[2], _packetBuffer[3]);
        if (bos == null) bos = new ByteArrayOutputStream();
        // Copies the announced size but never past the body end, and never a negative range: a
        // 100-byte body announcing 200 yields 96 bytes. Each chunk is acknowledged with FTUA.
        bos.write(Arrays.copyOfRange(_packetBuffer, 4, Math.max(4, Math.min(4+size, _packetBuffer.length))));
        acceptData();
    }

    public void onFTDE(byte[] _packetBuffer) throws IOException {
        // Byte 3 is taken as an index for the log line; listeners only get the transfer id.
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        System.err.println("Data Transfert Error ID :" + id);
        int index = _packetBuffer[3];
        System.err.println("Data Transfert Error ID :" + id + " Index : " + index);
        notifyTransfertError(id);
    }

    /**
     * One pool task calls every listener in registration order.
     */
    private void notifyTransfertError(int id){
        if (debug) System.out.println("ATEM Transfer Error");
        executorService.execute(()->{
            for (BMDListener el : onEventListener){
                el.transfertError(id,this);
            }
        });
    }

    public void acceptData() throws IOException {
        // Acknowledges a received chunk with the current transfer id and index.
        byte[] cmdData = new byte[4];
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);
        cmdData[3] = (byte) m_transferIndex;
        _sendPacketBufferCmdData("FTUA", cmdData);
    }

    /**
     * Closes and drops the upload stream if there is one, then tells listeners the transfer
     * finished, for uploads and downloads alike.
     */
    public void onFTDC(byte[] _packetBuffer) throws IOException {
        if (debug) System.out.println("onFTDC");
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        if (debug) System.out.println("File transfert finished "+id);
        if (bis != null) {
            try {
                bis.close();
                bis = null;
            }catch (Exception e){}
        }
        notifyTransfertFinished(id);

    }

    /**
     * Like notifyTransfertError, all listeners run in a single pool task.
     */
    private void notifyTransfertFinished(int id){
        if (debug) System.out.println("ATEM Transfer Finished");
        executorService.execute(()->{
            for (BMDListener el : onEventListener){
                el.transfertFinished(id,this);
            }
        });
    }

    /**
     * Callbacks run on the client's four-thread pool, never on the receive loop thread.
     */
    public interface BMDListener {
        void connected(BMDClient client);
        void disconnected(BMDClient client);
        void transfertFinished(int transfertId, BMDClient bmdClient);
        void transfertError(int transfertId, BMDClient bmdClient);
    }

    /**
     * Takes a new transfer id by incrementing m_lastTransferId, marks the transfer active and asks
     * for it; the data comes back as FTDa chunks gathered in bos.
     */
    public int getDataFromSwitcher(int storeId, int index) throws IOException {
        m_transferStoreId = storeId;
        m_transferIndex = index;
        m_lastTransferId++;
        m_transferId = m_lastTransferId;
        m_transferActive = true;
        m_transferData = null;

        requestData();

        return m_transferId;
    }

    public void requestData() throws IOException {
        // Transfer id in bytes 0-1, store byte 2, index byte 7; store 0xFF also sets byte 8 to 3.
        byte[] cmdData = new byte[4+8];
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);
        cmdData[2] = (byte) m_transferStoreId;
        cmdData[7] = (byte) m_transferIndex;
        if (m_transferStoreId == 0xFF)
            cmdData[8] = (byte) 0x03;
        _sendPacketBufferCmdData("FTSU", cmdData);
    }

    /**
     * Returns the live map, so a caller's changes become the client's state.
     */
    public ObservableConcurrentHashMap<Integer, Camera> getCameras() {
        return cameras;
    }

    /**
     * Live map of long names from InPr, keyed by input id.
     */
    public ObservableConcurrentHashMap<Integer, String> getInputs() {
        return inputs;
    }

    public ObservableConcurrentHashMap<Integer, String> getInputsShortName() {
        return inputsShortName;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMeActiveProgram() {
        return meActiveProgram;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMeActivePreview() {
        return meActivePreview;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getAuxActiveInput() {
        return auxActiveInput;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getSprSrcActiveInput() {
        return sprSrcActiveInput;
    }

    public ObservableConcurrentHashMap<Integer, Boolean> getMediaLocks() {
        return mediaLocks;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMediaPlayerSrc() {
        return mediaPlayerSrc;
    }

    /**
     * Empty until the switcher has sent _pin.
     */
    public String getProductId() {
        return productId;
    }
}
