/*
 * Serves one remote-control client connection on its own thread: it reads text lines from the
 * socket and hands each one to a separate worker thread, which checks the request format and turns
 * it into view-switch calls on the shared status memory. The reading loop and the workers share
 * only the status object passed in at construction. A session ends on the line "exit", at end of
 * stream or on an I/O error, and the socket and reader are then closed.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteControlSession extends Thread {
	private static final Logger _log = LoggerFactory.getLogger(RemoteControlSession.class);

	private Socket _cliSocket;
	private BufferedReader _br;
	private StatusSharedMemory _status;

	public RemoteControlSession(Socket cliSocket, StatusSharedMemory status) {
		_cliSocket = cliSocket;
		_status = status;
	}

	public void run() {
		try {
			_br = new BufferedReader(new InputStreamReader(_cliSocket.getInputStream()));
			_log.info("Session:{} : New client is connected", _cliSocket.getPort());
			setName("RC - Session " + _cliSocket.getPort());

			boolean isRunning = true;
			String line = null;
			while (isRunning && _cliSocket.isConnected() && !_cliSocket.isClosed()) {
				line = _br.readLine();
				// A null line means the client closed the stream, and "exit" asks to stop. Every
				// other line runs on its own new thread, so requests can finish in a different
				// order than they arrived.
				if (line != null && !line.equals("exit"))
					new Thread(new requestTreatment(line)).start();
				else
					isRunning = false;
			}
		} catch (IOException e) {
			// Fin de la session
		} finally {
			// Fermeture de la socket
			try {
				if (_cliSocket != null)
					_cliSocket.close();
				if (_br != null)
					_br.close();
			} catch (IOException e) {
			}

			_log.info("Session {} : ended", _cliSocket.getPort());
		}
	}

	public class requestTreatment implements java.lang.Runnable {
		private String _request = null;

		public requestTreatment(String request) {
			this._request = request;
		}

		@Override
		public void run() {
			if (_request == null)
				return;

			// The expected shape is D, a wall digit, BTN, a button digit from 1 to 9, D and two
			// digits. For "D2BTN3D07" the wall is 2 and the button is 3.
			if (_request.matches("D[0-9]BTN[1-9]D[0-9]{2}")) {
				_log.info("RC Switch view request {}", _request);

				int wall_id = Integer.parseInt(_request.substring(1, 2));
				// Buttons are 1-based while views are 0-based, so button 3 gives view 2.
				int view_id = Integer.parseInt(_request.substring(5, 6)) - 1;

				if (view_id < 0)
					view_id = 0;

				// Each wall switches two fixed identifiers, each with the third argument 0 and
				// then 1. Wall digits 4 to 9 match the pattern but no case, so nothing is
				// switched.
				switch (wall_id) {
				case 0:
					_status.rcSwitchView("300D4D5E-5BC5-5CDC-B5BD-D4975F11C1D3", view_id, 0);
					_status.rcSwitchView("300D4D5E-5BC5-5CDC-B5BD-D4975F11C1D3", view_id, 1);

					_status.rcSwitchView("BF41A7E2-B1A9-5518-867D-E9969807D94D", view_id, 0);
					_status.rcSwitchView("BF41A7E2-B1A9-5518-867D-E9969807D94D", view_id, 1);
					break;
				case 1:
					_status.rcSwitchView("8E414C98-E262-5BA7-9642-E42FFE7A8B34", view_id, 0);
					_status.rcSwitchView("8E414C98-E262-5BA7-9642-E42FFE7A8B34", view_id, 1);

					_status.rcSwitchView("A65D8924-EC5B-5BFA-AF4D-8C9B36BB47B1", view_id, 0);
					_status.rcSwitchView("A65D8924-EC5B-5BFA-AF4D-8C9B36BB47B1", view_id, 1);
					break;
				case 2:
					_status.rcSwitchView("7989F3E0-BE84-5F8D-BC82-28B3FD1DE5AE", view_id, 0);
					_status.rcSwitchView("7989F3E0-BE84-5F8D-BC82-28B3FD1DE5AE", view_id, 1);

					_status.rcSwitchView("AF91AC25-06AF-543C-9176-04B6BB12E5C6", view_id, 0);
					_status.rcSwitchView("AF91AC25-06AF-543C-9176-04B6BB12E5C6", view_id, 1);
					break;
				case 3:
					_status.rcSwitchView("0D7CE2CC-417F-5F7E-BE00-19E180F7924D", view_id, 0);
					_status.rcSwitchView("0D7CE2CC-417F-5F7E-BE00-19E180F7924D", view_id, 1);

					_status.rcSwitchView("05177B85-D807-5F25-8447-252769C0E1A4", view_id, 0);
					_status.rcSwitchView("05177B85-D807-5F25-8447-252769C0E1A4", view_id, 1);
					break;
				}

			} else
				_log.error("RC Switch unmatch request {}", _request);
		}

	}
}
