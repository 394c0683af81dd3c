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

    // Class Constructor
    public RemoteControlServer(
            StatusSharedMemory status,
            int port) {
        setName("RC Server");
        _port = port;
        _status = status;
    }

    /**
     * Must be called after run has created the socket, otherwise _servSock is null. Closing it
     * makes accept throw, which ends run.
     */
    public void close() throws IOException {
        _servSock.close();
    }

    /*
     * Thread section
     */
    @Override
    public void run() {
        try {
            // Create a new server socket
            _servSock = new ServerSocket(_port);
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
