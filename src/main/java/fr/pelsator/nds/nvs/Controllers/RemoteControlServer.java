package fr.pelsator.nds.nvs.Controllers;

import fr.pelsator.nds.nvs.ClientsControllers.RemoteControlSession;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Remote Control Server
 */
public class RemoteControlServer extends Thread {

    // Logger
    private static final Logger _log = LoggerFactory.getLogger(RemoteControlServer.class);

    // Private objects
    private StatusSharedMemory _status;
    /**
     * Always replaced by the constructor argument.
     */
    private int _port = 22;
    private ServerSocket _servSock;
    private boolean _closed;

    // Class Constructor
    public RemoteControlServer(
            StatusSharedMemory status,
            int port) {
        setName("RC Server");
        _port = port;
        _status = status;
    }

    /**
     * If run has not created the socket yet, run closes it as soon as it is created. Closing it
     * makes accept throw, which ends run.
     */
    public synchronized void close() throws IOException {
        _closed = true;
        if (_servSock != null)
            _servSock.close();
    }

    /*
     * Thread section
     */
    @Override
    public void run() {
        try {
            // Create a new server socket
            ServerSocket servSock = new ServerSocket(_port);
            synchronized (this) {
                _servSock = servSock;
                if (_closed)
                    _servSock.close();
            }
            Socket newClient;
            RemoteControlSession newClientSession;
            // Loop to accept connection
            while (true) {
                try {
                    // Each accepted connection gets its own session thread.
                    newClient = _servSock.accept();
                    newClientSession = new RemoteControlSession(newClient, _status);
                    newClientSession.start();

                } catch (SocketTimeoutException e) {
                    // SocketTimeout
                } catch (SecurityException e) {
                    // Security Exception!
                } catch (IllegalBlockingModeException e) {
                    // Ignored
                }
            }
        } catch (IOException e) {
            // The only way out of the accept loop.
            _log.warn("Server stopped", e);
        } finally {
            try {
                if (_servSock != null)
                    _servSock.close();
            } catch (IOException e) {

            }
        }

    }

}
