/*
 * Runs one device connection on its own thread. It either takes an already accepted TLS socket or,
 * in proxy mode, first dials out and wraps the resulting socket. It then does a short handshake,
 * reads the client's TYPE value and hands the session to an NLA, NHDS or NAS handler that loops
 * until the session ends. The chosen handler is kept in _client, and NLA and NHDS sessions
 * register this instance with _status.addClient under the device UUID; the public methods forward
 * commands, updates and view switches to an NHDS handler or update the device row through
 * dbDevice. Every session loop polls _active, so setInactive or forceQuit ends it at the next
 * check. The col* methods start background threads that expand virtual element UUIDs into element
 * UUIDs and submit acknowledgements, downtimes or cancellations to the collect worker.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.BuildInfo;
import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.ClientsControllers.V3_NAS;
import fr.pelsator.nds.nvs.ClientsControllers.V3_NHDS;
import fr.pelsator.nds.nvs.ClientsControllers.V3_NLA;
import fr.pelsator.nds.nvs.Data.NDS_Device;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.Exception.DeviceAddedException;
import fr.pelsator.nds.nvs.Exception.DeviceAlreadyConnectedException;
import fr.pelsator.nds.nvs.Exception.DeviceNotConfiguredException;
import fr.pelsator.nds.nvs.Exception.DeviceNotValidatedException;
import fr.pelsator.nds.nvs.Exception.DeviceReadyTimeoutException;
import fr.pelsator.nds.nvs.Exception.DeviceRestartException;
import fr.pelsator.nds.nvs.Exception.UnsupportedClientException;
import fr.pelsator.nds.nvs.MySQL.DbDevice;
import fr.pelsator.nds.nvs.MySQL.DbLog;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientController implements Runnable
{
    private static final Logger      _log        = LoggerFactory.getLogger(ClientController.class);
    /**
     * Shared per-client status store, used to mark a device active or inactive, to register this
     * controller and, for NAS, to attach status change listeners.
     */
    private StatusSharedMemory       _status      = null;
    /**
     * Null in proxy mode until run has connected and wrapped the outbound socket, so getClientInfo
     * and forceQuit rely on run having passed that point.
     */
    private SSLServerClient          _socket      = null;
    /**
     * Holds 0x20 until run replaces it with the parsed TYPE value; runNHDSv2_3 reads it afterwards
     * to decide whether to wait for the device ready signal.
     */
    private int                      _protocolVersion = 0x20;
    /**
     * Monitoring store holding the virtual elements and elements that the alert colours and the
     * col* expansions read.
     */
    private MonitoringSharedMemory   _sm        = null;
    /**
     * Loop flag for every session loop; cleared by setInactive and forceQuit, and each loop ends
     * at its next check of this value.
     */
    private boolean                  _active    = true;
    /**
     * Holds a V3_NLA, V3_NHDS or V3_NAS instance once run has picked a protocol; typed as Object,
     * so each public method casts or checks it before use.
     */
    private Object                     _client    = null;
    /**
     * Set only once a session has reached the database step; its being non-null is what lets
     * finally blocks and dbUpdateDevice touch the device row.
     */
    private DbDevice                dbDevice    = null;
    /**
     * Milliseconds of accumulated wait after which the NHDS ready wait gives up; compared against
     * the sum of READY_WAIT steps, not against clock time.
     */
    private static final int        READY_TIMEOUT   = 60000;
    /**
     * Sleep step in milliseconds between ready checks, also the amount added to the wait counter
     * each pass.
     */
    private static final int        READY_WAIT      = 100;
    
    private MySQLDataSourceManager _sql = null;
    
    /**
     * True only when the proxy constructor was used; run then opens the connection itself before
     * the handshake.
     */
    boolean isProxyClient = false;
    /**
     * Outbound client created in run for proxy mode and closed by forceQuit, or directly in run
     * when connecting throws.
     */
    SSLClient _proxyClient = null;

    /**
     * The fields from here to _timeout are used only in proxy mode, passed unchanged to
     * SSLClient.connect in run, with _timeout also given to the wrapping SSLServerClient.
     */
    String _keystorePath;
    String _keystorePass;
    String _keyPass;
    String _ipAddress;
    int _port;
    int _timeout;

    /**
     * Server side: the socket is already accepted, so run goes straight to the handshake.
     */
    public ClientController(SSLServerClient socket, StatusSharedMemory status, MonitoringSharedMemory sm, MySQLDataSourceManager sql) throws SQLException
    {
        this._status = status;
        this._socket = socket;
        this._sm = sm;
        this._sql = sql;

    }

    /**
     * Proxy side: no socket is given here; run connects to ipAddress and port with the keystore
     * settings and only then builds _socket.
     */
    public ClientController(
        String keystorePath,
        String keystorePass,
        String keyPass,
        String ipAddress,
        int port,
        int timeout,
        StatusSharedMemory status, 
        MonitoringSharedMemory sm, 
        MySQLDataSourceManager sql
    ) throws SQLException
    {
        this._status = status;
        this._sm = sm;
        this._sql = sql;
        this.isProxyClient = true;

        this._keystorePath = keystorePath;
        this._keystorePass = keystorePass;
        this._keyPass = keyPass;

        this._ipAddress = ipAddress;
        this._port = port;
        this._timeout = timeout;
    }

    /**
     * Returns the peer address of the current socket; in proxy mode that socket exists only after
     * run has connected.
     */
    public String getClientInfo()
    {
        return this._socket.getClientIP();
    }

    /**
     * Retourne le message d'identification contenant la version du serveur
     * @return
     */
    private String getProtocolVersion()
    {
        // Builds the IDENT message carrying the server build version, framed with SOT and EOT
        // separators and ending in a newline; run sends it right after the first read.
        return MessageFormat.format(
            "SOT\";\"TYPE=IDENT\";\"SERVERVERSION={0}\";\"EOT\n",
            BuildInfo.getInstance().getVersion()
        );
    }

    /**
     * Envoie sur la socket sous verrou
     * @param send
     * @throws IOException
     */
    private void sendSocket(String send) throws IOException 
    {
        // Writes hold the socket lock, so this write does not interleave with any other write made
        // under the same lock; unlock sits in finally so a failing write still releases it.
        this._socket.lock();
        try {
            this._socket.write(send);
        } finally {
            this._socket.unlock();
        }
    }
    
    /**
     * Steps are fixed in order: optional proxy connect, a first read that filters non-NDS peers,
     * sending the server version, reading the client's TYPE, then one protocol loop; the outer
     * finally closes the socket on every path that reaches the protocol read.
     */
    @Override
    public void run()
    {
        if (this.isProxyClient) {
            _proxyClient = new SSLClient();
            try {
                // A false result from connect returns at once without closing anything; only an
                // exception closes the proxy client.
                if (! _proxyClient.connect(this._keystorePath, this._keystorePass, this._keyPass, this._ipAddress, this._port, this._timeout, false, false)) {
                    return;
                }
                // Wrapping the raw proxy socket in SSLServerClient lets every later step use the
                // same socket API as an accepted connection.
                this._socket = new SSLServerClient(this._proxyClient.get_socket(), this._timeout);
            } catch (Exception e) {
                _log.info("La connexion au client proxy \u00e0 \u00e9chou\u00e9e", e);
                this._proxyClient.close();
                return;
            }
        }


        /** 
         * Recupère le message si contient "TYPE" (ou rien) continue la connexion
         * sinon fermeture socket
         */
        try {
            // A null or empty result, or any message containing TYPE, lets the handshake go on;
            // any other text closes the connection with forceQuit.
            String read = this._socket.read(500);
            if(read == null || read.isEmpty() || read.contains("TYPE")) {
                // up
            } else {
                // close
                _log.info("Client refused, may not be NDS client : " + read);
                forceQuit();
                return;
            }
        } catch (Exception e) {
            // read failure is ignored, the connection goes on
        }
        
        /**
         * envoie la version du serveur
         */
        try {
            // If the version cannot be sent the connection is closed and run returns before
            // reading the client's TYPE.
            sendSocket( getProtocolVersion() );
        } catch (Exception e) {
            forceQuit();
            return;
        }

        try
        {
            /**
             * Ident du client version du client puis lancement NLA ou NHDS
             */
            // ! bloquant
            String ident = this._socket.read();

            // Only the TYPE value of the client's reply is kept and parsed as an integer; a value
            // that does not parse goes to the generic catch below and the finally closes the
            // socket.
            ident = NHDSv2Protocol.getValueOf(ident, "TYPE");
            this._protocolVersion = Integer.parseInt(ident);

            // Dispatch: 1 runs NLA; 2 and 3 (NDSv2) and 32, 33, 34 (0x20 to 0x22, NDSv3) all run
            // NHDS; 0x28, which is 40, runs NAS; any other value throws
            // UnsupportedClientException, logged as a client error before the socket is closed.
            switch(this._protocolVersion)
            {
                // 1 => NLA - global
                case 1:
                    if (this._protocolVersion == 0x01) _log.info("NDSv3 - NLA"); 
                    runNLAv3();
                    break;
                // 2 => NHDS iNHDS aNHDS - global
                case 2:
                case 3:
                case 32:
                case 33:
                case 34:
                    if (this._protocolVersion == 0x2) _log.info("NDSv2 - NHDS"); 
                    if (this._protocolVersion == 0x3) _log.info("NDSv2 - iNHDS");
                    if (this._protocolVersion == 0x20) _log.info("NDSv3 - NHDS");
                    if (this._protocolVersion == 0x21) _log.info("NDSv3 - iNHDS");
                    if (this._protocolVersion == 0x22) _log.info("NDSv3 - aNHDS");
                    runNHDSv2_3();
                    break;
                // 40 = NAS
                case 0x28:
                    _log.info("use NDS protocol version 3");
                    runNASv3();

                    break;
                default:
                    throw new UnsupportedClientException("Client protocol not supported");
            }
        }
        catch (IOException e)
        {
            _log.error("Network", e);
        }
        catch (Exception e)
        {
            _log.error("Client", e);
        }
        finally
        {
            forceQuit();
        }
    }


    /**
     * Only clears the loop flag; the running session finishes its current pass and then its own
     * finally closes the socket.
     */
    public void setInactive()
    {
        _log.info("Turn in inactive state");
        _active = false;
    }

    
    /**
     * Clears the loop flag and closes both the proxy client, if any, and the socket; the session
     * finally blocks and run's finally each call it, so it runs more than once for one session.
     */
    public void forceQuit()
    {
        _active = false;
        if(_proxyClient != null) _proxyClient.close();
        _socket.close();
    }


    /**
     * v3 V3_NLA
     * @throws Exception
     */
    private void runNLAv3() throws Exception
    {
        // The handler is built before the try so that the catch and finally blocks below can still
        // use it to send error messages and reset status.
        this._client = new V3_NLA(this._socket,
                this._status,
                this._sm,
                this._sql,
                this);
        V3_NLA client = (V3_NLA)this._client;
        try
        {
            // Authentication must come first: the thread name, active flag, registration and
            // database state all use the UUID and name it establishes.
            client.authentification();

            Thread.currentThread().setName(MessageFormat.format("Client {0}", client.getDeviceName()));
            this._status.setClientActive(client.getDeviceUUID(), true, client.getDeviceName());
            
            _log.info("Auth. success     : {}", client.getDeviceUUID());
            _log.info("Device Hostname   : {}", client.getDeviceName());
            _log.info("Device Address    : {}", client.getDeviceAddr());
            _log.info("Cipher\t\t     : {}", _socket.getEnabledCipherSuites());

            // Registration is skipped for an empty or null UUID.
            if ((!"".equals(client.getDeviceUUID())) && (client.getDeviceUUID() != null) )
            {
                this._status.addClient(client.getDeviceUUID(), this);
                
            }
            
            // dbDevice is created only after authentication, so when authentication throws, the
            // finally resets the shared status but leaves the database device state untouched.
            this.dbDevice = new DbDevice(this._sql);
            this.dbDevice.setDeviceState(client.getDeviceUUID(), true);
            
            client.initialization();
            client.callSystemInfoUpdate();
            
            _log.info("Device is ready for configurations");
            
            // Each pass, about one second apart, refreshes the active flag, sends a heartbeat,
            // handles incoming messages and syncs the alert colour with the virtual element bound
            // to this device.
            while (this._active)
            {
                this._status.setClientActive(client.getDeviceUUID(), true, client.getDeviceName());
                client.callHeartBeat();
                
                // Gestion externe
                client.checkIncomingMessage();
                
                // Affichage ALERTE
                VirtualElement ve = this._sm.getVirtualHost(client.getVirtualElementId());

                // A colour message is sent only when the element's state ordinal differs from the
                // one last stored on the client, and setState then records it so the same state is
                // not resent every second; UNKNOWN sends nothing but is still recorded, and any
                // unlisted state sends the same message as CRITICAL.
                if (ve != null)
                {
                    if (ve._state.ordinal() != client.getState())
                    {
                        switch(ve._state)
                        {
                            case CRITICAL:               
                                client.sendSocket("SOT\";\"TYPE=COLOR\";\"BLOCK=1\";\"COLOR=2\";\"EOT");
                                break;
                            case OK:
                                client.sendSocket("SOT\";\"TYPE=COLOR\";\"BLOCK=3\";\"COLOR=0\";\"EOT");
                                break;
                            case UNKNOWN: 
                                break;
                            case WARNING: client.sendSocket("SOT\";\"TYPE=COLOR\";\"BLOCK=2\";\"COLOR=1\";\"EOT");
                                break;
                            default:
                                client.sendSocket("SOT\";\"TYPE=COLOR\";\"BLOCK=1\";\"COLOR=2\";\"EOT");
                                break;
                        }                    
                        
                        client.setState(ve._state.ordinal());
                    }
                }
                
                Thread.sleep(1000);
            }
        }
        // device validation
        catch (DeviceNotValidatedException e)
        {   
            // For the rejection exceptions below, the message is sent to the device and the
            // two-second sleep runs before the finally closes the socket.
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        catch (SQLException e)
        {
            client.sendMessage(e.getMessage(), "Error", "WARNING", false, 5000);
            _log.error("NDS", e);
        }
        // Configuration Gateway
        catch (DeviceNotConfiguredException e)
        {
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // Device added
        catch (DeviceAddedException e)
        {   
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // divers
        catch  (InterruptedException e)
        {
            _log.error("Thread - {}", e.getMessage());
        }
        catch(IOException e)
        {
            _log.error("Network - {}", e.getMessage());
        }
        catch (Exception e)
        {
            _log.error("Problem", e);
        }
        finally
        {
            // Runs for every outcome: the device is always marked inactive in shared status, and
            // the database flag is reset only if dbDevice was created after authentication.
            this._status.setClientActive(client.getDeviceUUID(), false, client.getDeviceName());
            if (this.dbDevice != null)
            {
                this.dbDevice.setDeviceState(client.getDeviceUUID(), false);
            }
            
            forceQuit();
        }
    }


    /**
     * 
     * @param command
     * @throws IOException 
     */
    public boolean sendCommand(String command) throws IOException
    {
        // Only valid once an NHDS session has set _client; any other handler type fails this cast.
        return ((V3_NHDS)this._client).manageDeviceCommand(command);
    }

    /**
     * send update request v3 
     * @param file
     * @throws IOException
     */
    public boolean sendUpdate(String file) throws IOException
    {
        // The full path joins the configured update directory and the given file name with the
        // platform separator, for example update path /opt/updates and file a.pkg give
        // /opt/updates/a.pkg on Unix.
        return ((V3_NHDS)this._client).sendMacOsXUpdate(SharedMemory.getInstance().getConfiguration().getUpdatePath() + File.separator + file);
    }

    /**
     * v2 / v3 NHDS 
     * @throws Exception
     */
    private void runNHDSv2_3() throws Exception
    {
        // Unlike NLA, this handler gets neither shared memory object; it works from the socket,
        // the database and this controller.
        this._client = new V3_NHDS(this._socket,
                                    this._sql,
                                    this);
        
        V3_NHDS client = (V3_NHDS)this._client;
        
        // dbDevice is created before the try so the finally block can reset the device
        // state, even when authentication fails. A rejected duplicate clears it so the connected
        // device is left as it is.
        this.dbDevice = new DbDevice(this._sql);
        
        try
        {
            client.authentification();

            // A UUID already marked active means another session holds this device, so this one is
            // rejected before any status or database change.
            if (this._status.getClientActive(client.getDeviceUUID()))
            {    
                throw new DeviceAlreadyConnectedException("Device is already connected to the server UUID="+client.getDeviceUUID());
            }
            
            Thread.currentThread().setName(MessageFormat.format("Client {0}", client.getDeviceName()));
            this._status.setClientActive(client.getDeviceUUID(), true, client.getDeviceName());
            
            // The connection log entry records name, address, UUID and device version before the
            // session starts.
            new DbLog(this._sql).insertLog("INFO", "Connection ("+client.getDeviceName()+", "+client.getDeviceAddr()+")", client.getDeviceUUID(), "ClientController", client.getDevice().version);
            
            _log.info("Auth. success     : {}", client.getDeviceUUID());
            _log.info("Device Hostname   : {}", client.getDeviceName());
            _log.info("Device IP Address : {}", client.getDeviceAddr());
            _log.info("Device date       : {}", client.getDeviceDate());
            _log.info("Device token      : {}", "****");

            if ((!"".equals(client.getDeviceUUID())) && (client.getDeviceUUID() != null) )
            {
                // ajoute le client dans la ClientsList
                this._status.addClient(client.getDeviceUUID(), this);
            }
            
            // update connection date
            this.dbDevice.setDeviceConnectionDateNow(client.getDeviceUUID());
            // The device is marked connected in the database only after the duplicate check has
            // passed.
            this.dbDevice.setDeviceState(client.getDeviceUUID(), true);

            // mise à jour des paramètres d'anonymisation en statut
            HashMap<String,String> anonymization = this.dbDevice.getAnonymization(client.getDeviceUUID());
            // The status entry is looked up under the UUID just marked active; a null result from
            // the database turns anonymization off, otherwise the returned parameters are stored
            // with the flag.
            if (anonymization != null){
                this._status.getClientsStatus().get(client.getDeviceUUID()).setAnonymization(true);
                this._status.getClientsStatus().get(client.getDeviceUUID()).setAnonymizationParameters(anonymization);
            } else {
                this._status.getClientsStatus().get(client.getDeviceUUID()).setAnonymization(false);
            }
            
            client.initialization();

            // wait for device ready if protocol > 3.0
            if (this._protocolVersion > 0x1E)
            {
                _log.debug("Wait for device ready");
                // Only protocol values above 0x1E (30), that is 32, 33 and 34, wait for the ready
                // signal. Trace: time rises by 100 per pass and the check fails once time exceeds
                // 60000, so after 601 waits, about 60.1 seconds plus message handling,
                // DeviceReadyTimeoutException is thrown.
                int time = 0;
                while (!client.getDeviceReady())
                {
                    if (time > ClientController.READY_TIMEOUT)
                    {
                        throw new DeviceReadyTimeoutException("NDS Ready Timemout excedeed");
                    }
                    client.checkIncomingMessage();
                    time += ClientController.READY_WAIT;
                    Thread.sleep(ClientController.READY_WAIT);
                }
            }
            
            _log.info("Device is ready for configurations");
            
            // Each outer pass sends a heartbeat, updates display control and switches
            // configuration, then the inner loop polls 100 times with 10 ms sleeps, so heartbeats
            // are at least about one second apart.
            int timeToSleep = 10;
            while (this._active)
            {
                client.callHeartBeat();
                client.updateDisplayControl();
                client.switchConfig();
               
                // The inner loop also checks _active, so a stop request is seen within one 10 ms
                // step rather than after the full 100 passes.
                for (int i = 0; (i < 100) && this._active; i ++)
                {                    
                    // flush inputstream
                    client.flushSocketBuffer();
                    
                    try
                    {
                        // A database error while handling one message is logged and polling
                        // continues, unlike other exceptions, which end the session.
                        client.checkIncomingMessage();
                    }
                    catch(SQLException e)
                    {
                        _log.error("NDS", e);
                    }

                    Thread.sleep(timeToSleep);
                }                
            }

            System.out.println("End of device thread " + client.getDeviceName());
        }
        // device validation
        catch (DeviceNotValidatedException e)
        {   
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("Device not validated ({}, {})", client.getDeviceName(), client.getDeviceUUID());
        }
        // Configuration Gateway
        catch (DeviceNotConfiguredException e)
        {
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // Device added
        catch (DeviceAddedException e)
        {   
            new DbLog(this._sql).insertLog("INFO", "Device added ("+client.getDeviceName()+", "+client.getDeviceAddr()+")", client.getDeviceUUID(), "ClientController", client.getDevice().version);

            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // DeviceRestart
        catch (DeviceRestartException e)
        {   
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // DeviceReadyTimeoutException
        catch (DeviceReadyTimeoutException e)
        {   
            client.sendMessage(e.getMessage(), "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        // DeviceAlreadyConnectedException
        catch (DeviceAlreadyConnectedException e)
        {   
            // Clearing dbDevice here makes the finally skip both the inactive flag and the
            // database reset, so the session already connected for this UUID keeps its status.
            this.dbDevice = null;
            client.sendMessage("Already connected", "Error", "WARNING", true, 1);
            Thread.sleep(2000);

            _log.error("NDS", e);
        }
        catch  (InterruptedException e)
        {
            _log.error("Thread", e);
        }
        catch (IOException e)
        {
           _log.error("Network", e);
        }
        catch (Exception e)
        {
            _log.error("Problem", e);
        }
        finally
        {
            System.out.println("Finalize device thread " + client.getDeviceName());
            // A disconnection log entry is written for every outcome, including failed
            // authentication and rejected duplicates, using whatever name and UUID the handler
            // holds.
            new DbLog(this._sql).insertLog("INFO", "Disconnection ("+client.getDeviceName()+", "+client.getDeviceAddr()+")", client.getDeviceUUID(), "ClientController", client.getDevice().version);

            if (this.dbDevice != null) this._status.setClientActive(client.getDeviceUUID(), false, client.getDeviceName());
            // Listeners are removed on every outcome, whether or not the device was marked
            // inactive.
            client.removeListeners();
            
            if (this.dbDevice != null)
            {
                this.dbDevice.setDeviceState(client.getDeviceUUID(), false);
            }

            // forceQuit here and again in run's finally means the socket close runs twice for this
            // session.
            forceQuit();
        }
    }

    /**
     * NAS session: no authentication step here; the handler is fed by shared status change events
     * and a one-second loop of heartbeats and incoming message checks.
     */
    private void runNASv3() throws Exception
    {
        this._client = new V3_NAS(
            this._socket,
            this._status,
            this._sm,
            this._sql,
            this
        );
        V3_NAS client = (V3_NAS)this._client;
        // Listener references are taken before the try so the same objects are added and later
        // removed.
        PropertyChangeListener clientStatusListener = client.getClientStatusChangeListener();
        PropertyChangeListener collectorStatusListener = client.getCollectorStatusChangeListener();

        // active mode compression
        this._socket.enableCompression(true);
        
        // Compression is switched on before the first heartbeat, so every frame of this session
        // uses it.
        try
        {
            try
            {
                // register CollectState listener to update clientstatus
                this._status.addClientStatusChangeListener(clientStatusListener);
                // From here on changes to client or collector status in the shared store are
                // pushed to this NAS client through its listeners.
                this._status.addCollectorStatusChangeListener(collectorStatusListener);

                // Only InterruptedException is handled here; any other exception leaves this
                // method after the listeners are removed and is logged by run.
                while (this._active)
                {
                    // send messages manage acknowledges etc
                    client.sendHeartBeat();
                    client.checkIncomingMessage(); // enhancement possible store in queue / manage multiple
                    Thread.sleep(1000);
                }
            }
            catch  (InterruptedException e)
            {
                _log.debug("Thread", e);
            }
        }
        finally {
            // the shared status keeps no listener of an ended session
            this._status.removeClientStatusChangeListener(clientStatusListener);
            // Removal runs even when the loop throws, since this is the outer finally.
            this._status.removeCollectorStatusChangeListener(collectorStatusListener);
        }

    }

    /******************************************************************************************************************
     * DB access methods
     ******************************************************************************************************************/
    
    /**
     * Met à jour l'occurrence correspondante au device dans la base de données
     * @param device
     * @throws SQLException
     */
    public void dbUpdateDevice(NDS_Device device) throws SQLException
    {
        // A no-op until a session has created dbDevice, and after a duplicate NHDS rejection has
        // cleared it; both the device row and its infos are written from the same object.
        if (this.dbDevice != null)
        {
            this.dbDevice.updateDevice(device);
            this.dbDevice.setDeviceInfos(device);
        }
    }

    /**
     * Send acknowledge request to collect server, first retrieve virtual element child's if needed
     * @param id element or VE UUID
     * @param author
     * @param comment
     */
    public void colAcknowledge(final String id, final String author, final String comment)
    {
        // The work runs on a new thread, so the caller returns at once and any failure is only
        // logged.
        new Thread()
        {
            @Override
            public void run()
            {
                // iterate again if this element exist in another ve and we are in a VE
                List<String> velist = new ArrayList<>();
                // create a list of element uuid
                List<String> list = new ArrayList<>();
                
                // First pass: every virtual element that directly contains id has its own UUID put
                // in velist, so the expansion below will not descend back into those parents.
                for (Map.Entry<Integer, VirtualElement> ve : _sm.getVirtualHosts().entrySet())
                {
                    _log.info("Check if VE {} Contains {}", ve.getValue()._name, id);
                    if (ve.getValue().getElementsUUIDs().contains(id))
                    {
                        velist.add(ve.getValue().getUuid());
                        _log.info("Acknowledge Add in ignore list {}", id);
                    }
                }

                _log.info("Acknowledge {}", id);
                try
                {
                    // Ids containing VirtualElement are expanded into their element UUIDs; any
                    // other id is acknowledged alone. The list may be empty when the element is
                    // not found, and it is still sent to the collect worker.
                    if (id.contains("VirtualElement"))
                    {
                        colAcknowledgeVirtualElement(list, id, velist);
                    }
                    else
                    {
                        list.add(id);
                    }
                    
                    // acknowledge
                    ServerController.getInstance().getCollectWorker().setAcknowledge(list, author, comment);
                }
                catch(Exception e)
                {
                    _log.info("Acknowledgements", e);
                }

                _log.info("End of acknowledgements");
            }
        }.start();
    }

    /**
     * recursive method for VE
     * @param list
     * @param id
     * @param velist
     * @throws Exception
     */
    private void colAcknowledgeVirtualElement(final List<String> list, final String id, List<String> velist) throws Exception
    {
        // Recursion with cycle protection. Example: VE A holds e1 and VE B, and B holds e2 and A.
        // Calling with A adds A to velist and e1 to list, recurses into B (velist A, B), adds e2,
        // then skips A because velist has it; list ends as e1, e2.
        VirtualElement ve = this._sm.getVirtualHost(id);
        if (ve != null)
        {
            velist.add(id);
            for (String childId : ve.getElementsUUIDs())
            {
                // try to prevent ignore duplicate loop maybe list contain 
                if (!(list.contains(childId)) && (!velist.contains(childId)))
                {
                    // Only children whose UUID contains VirtualElement are expanded further;
                    // everything else is treated as a plain element UUID.
                    if (childId.contains("VirtualElement"))
                    {
                        colAcknowledgeVirtualElement(list, childId, velist);
                    }
                    else
                    {
                        list.add(childId);                        
                    }
                }
                else
                {
                    // Reached for both a repeated element and a virtual element already visited.
                    _log.error("{} already in downtime list", childId);
                }
            }
        }
    }

    /**
     * Recupere element ou VE UUID
     * @param id
     * @param start_time
     * @param end_time
     * @param author
     * @param comment
     */
    public void colDowntime(final String id,final String start_time, final String end_time, final String author, final  String comment)
    {
        // Same expansion as colAcknowledge, but the resulting list is sent as a downtime with the
        // given start and end times; the times are passed through unchanged as strings.
        new Thread()
        {
            @Override
            public void run()
            {
                // recursive iteration if we are in a VE
                List<String> velist = new ArrayList<>();
                // create a list of element uuid
                List<String> list = new ArrayList<>();
                
                // iterate again if this element exist in another ve and we are in a VE
                for (Map.Entry<Integer, VirtualElement> ve : _sm.getVirtualHosts().entrySet())
                {
                    // Parents that directly contain id are put in velist so the expansion does not
                    // climb back into them.
                    _log.info("Check if VE {} Contains {}", ve.getValue()._name, id);
                    if (ve.getValue().getElementsUUIDs().contains(id))
                    {
                        velist.add(ve.getValue().getUuid());
                        _log.info("Downtime Add in ignore list {}", id);
                    }
                }

                _log.info("Downtime {}", id);
                try
                {
                    // element or VE ? uuid
                    if (id.contains("VirtualElement"))
                    {
                        // A virtual element id is expanded through colDowntimeVirtualElement; a
                        // plain id becomes a one-item list.
                        colDowntimeVirtualElement(list, id, velist);
                    }
                    else
                    {
                        list.add(id);
                    }

                    // The list is submitted even when expansion found no element.
                    ServerController.getInstance().getCollectWorker().setDowntime(list, start_time, end_time, author, comment);
                }
                catch(Exception e)
                {
                    _log.info("Downtime", e);
                }

                _log.info("End of downtime");
            }
        }.start();
    }

    /**
     * recursive method for VE
     * @param list
     * @param id
     * @param velist
     * @throws Exception
     */
    private void colDowntimeVirtualElement(final List<String> list, final String id, List<String> velist) throws Exception
    {
        // Same rules as colAcknowledgeVirtualElement: velist stops revisiting a virtual element,
        // and list stops adding an element twice.
        VirtualElement ve = this._sm.getVirtualHost(id);
        if (ve != null)
        {
            velist.add(id);
            for (String childId : ve.getElementsUUIDs())
            {
                // try to prevent ignore duplicate loop
                if (!(list.contains(childId)) && (!velist.contains(childId)))
                {
                    if (childId.contains("VirtualElement"))
                    {
                        colDowntimeVirtualElement(list, childId, velist);
                    }
                    else
                    {
                        list.add(childId);                        
                    }
                }
                else
                {
                    _log.error("{} already in downtime list", childId);
                }
            }
        }
    }

    /**
     * Send downtime cancellation to collect server for an element or VE UUID
     * @param id
     */
    public void colCancelDowntime(final String id)
    {
        // Builds a map from element UUID to the downtime id the collect worker uses, then asks the
        // worker to delete those downtimes.
        new Thread()
        {
            @Override
            public void run()
            {
                // recursive iteration if we are in a VE
                List<String> velist = new ArrayList<>();
                // create a list of downtime, {element uuid, down_id}
                HashMap<String, String> list = new HashMap<>();
                
                // iterate again if this element exist in another ve and we are in a VE
                for (Map.Entry<Integer, VirtualElement> ve : _sm.getVirtualHosts().entrySet())
                {
                    // Unlike the other two col* methods, this pass adds id itself, not the
                    // containing element's UUID, to velist whenever some virtual element lists it.
                    _log.info("Check if VE {} Contains {}", ve.getValue()._name, id);
                    if (ve.getValue().getElementsUUIDs().contains(id))
                    {
                        velist.add(id);
                        _log.info("Cancel Downtime Add in ignore list {}", id);
                    }
                }

                // The first argument of deleteDowntime is the first key in HashMap iteration
                // order, which is not insertion order; on an empty map next() throws
                // NoSuchElementException, which the catch below logs, so nothing is sent.
                try
                {
                    // element or VE ? uuid
                    if (id.contains("VirtualElement"))
                    {
                        colCancelDowntimeVirtualElement(list, id, velist);
                    }
                    else
                    {
                        list.put(id, colCancelDowntimeElement(id));
                    }

                    // key is element uuid and value is downtime internal id
                    ServerController.getInstance().getCollectWorker().deleteDowntime(list.keySet().iterator().next(), list);
                }
                catch(Exception e)
                {
                    _log.error("Delete Downtime", e);
                }

                _log.info("End of delete downtime");
            }
        }.start();
    }

    
    /**
     * recursive method for VE
     * @param list
     * @param id
     * @param velist
     */
    private void colCancelDowntimeVirtualElement(HashMap<String, String> list , String id, List<String> velist) throws Exception
    {
        // Each leaf child is paired with the downtime id found by colCancelDowntimeElement; an
        // unknown virtual element is logged and adds nothing.
        VirtualElement ve = this._sm.getVirtualHost(id);
        if (ve != null)
        {
            velist.add(id);
            for (String childId : ve.getElementsUUIDs())
            {           
                // try to prevent ignore duplicate loop
                if (!(list.containsKey(childId)) && (!velist.contains(childId)))
                {
                    if (childId.contains("VirtualElement"))
                    {
                        colCancelDowntimeVirtualElement(list, childId, velist);
                    }
                    else
                    {
                        list.put(childId, colCancelDowntimeElement(childId));
                    }
                }
                else
                {
                    _log.error("{} already in cancel downtime list", childId);
                }
            }
        }
        else
        {
            _log.error("VE is null");
        }
    }

    /**
     * 
     * @param id
     * @return downtime id utilisé par collect
     */
    private String colCancelDowntimeElement(String id) throws Exception
    {
        // Only the first downtime in the element's downtime map is used, so an element with
        // several downtimes gives one id. An unknown element or one with no downtime is logged,
        // and an empty string is returned and still put in the map.
        ElementModel aem = (ElementModel)this._sm.getElement(new SupElementUUID(id));
        if (aem != null)
        {
            if (!aem.getDowntime().isEmpty())
            {
                return aem.getDowntime().values().iterator().next().getInternalDowntimeId();
            }
            else
            {
                _log.error("unable to determine downtime id, no downtime are registred");
            }
        }
        else
        {
            _log.error("element didn't find {}", id);
        }

        return "";
    }

    /**
     * Effectue une commande de switch vue / display dans la file des requêtes
     * @param view
     * @param display
     */
    public void rcSwitchView(int view, int display)
    {
        // Ignored when no session has picked a handler yet, and refused when the handler is not
        // NHDS; a send failure is logged, not rethrown.
        if(this._client == null)
        {
            _log.warn("Ignore rcSwitchView command View {}\u00a0| Display {}", view, display);
            return;
        }

        if(this._client instanceof V3_NHDS)
        {
            try
            {
                ((V3_NHDS)this._client).sendViewForDisplay(view, display);
            }
            catch (IOException e)
            {
                _log.warn("Remote Control fail", e);
            }
        }
        else
        {
            _log.warn("Remote Control fail, incompatible client");
        }
    }
}
