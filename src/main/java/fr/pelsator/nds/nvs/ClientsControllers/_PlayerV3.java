/*
 * Serves one connected display device over an SSL socket: it reads and dispatches incoming
 * protocol messages and queues, filters and writes outgoing ones. checkIncomingMessage reads one
 * message per call and routes it by its TYPE value: heartbeat acks, monitoring commands, token
 * updates, image and sound requests, readiness, calendar edits, and anything else to the
 * subclass's processIncomingMessage. Outgoing text goes through addToSocketBuffer, where it is
 * rewritten per client type and anonymization settings, and then flushSocketBuffer writes it. The
 * updating flag, raised while an update archive is sent, makes sendSocket, flushSocketBuffer and
 * callHeartBeat return early, so nothing else is written during that transfer.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.NDS_Device;
import fr.pelsator.nds.nvs.Data.NDS_User;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.predictif.loaders.ZimbraXmlLoader;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Languages._PlayerV3Text;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class _PlayerV3
{
	final private static Logger _log = LoggerFactory.getLogger(_PlayerV3.class);
		
	protected NDS_Device _device;
	
	protected NDS_User _user;
	
	protected ClientController _controller;
	
	protected SSLServerClient _socket;
	
	/**
	 * Raised only for the duration of sendMacOsXUpdate's write; while it is true, sends and
	 * heartbeats are skipped but queued data stays in _socketBuffer.
	 */
	protected boolean updating = false;
	
	/**
	 * Localized titles and texts for the notifications sent back to the device, loaded once for
	 * the JVM default locale.
	 */
	private static ResourceBundle lang = ResourceBundle.getBundle ( _PlayerV3Text.class.getName(), Locale.getDefault() );
	
	
	public _PlayerV3(ClientController controller, SSLServerClient socket)
	{
		this._controller = controller;
		this._socket = socket;
	}
	
	public String getDeviceUUID()
	{
		return _device.uuid;
	}
	
	public String getDeviceName()
	{
		return _device.name;
	}
	
	public String getDeviceAddr()
	{
		return _device.ipaddr;
	}
	
	public boolean getDeviceReady()
	{
		return _device.ready;
	}
	
	public Date getDeviceDate()
	{
		return _device.getDeviceDate();
	}
	
	public NDS_Device getDevice()
	{
		return _device;
	}
	
	
	/**
	 * Thread-safe FIFO of fully prepared outgoing messages, filled by addToSocketBuffer and
	 * drained by flushSocketBuffer.
	 */
	private final BlockingDeque<String> _socketBuffer = new LinkedBlockingDeque<>();
	
	/**
	 * Rewrites the message using the shared client status for this device's uuid, then queues it.
	 * If no status entry exists, the type stays NHDS and anonymization stays off.
	 */
	protected void addToSocketBuffer(String data) throws Exception
	{
		ClientStatusModel.ClientType ct = ClientStatusModel.ClientType.NHDS;
		boolean anonymization = false;
		
		ClientStatusModel csm = StatusSharedMemory.getInstance().getClientsStatus().get(_device.uuid);
		if (csm != null)
		{
			anonymization = csm.isAnonymization();
			ct = csm.getType();
		}
		
		// For NHDS clients, HTML text payloads get each literal backslash-n pair turned into a
		// line break, e.g. "TEXT=<html>a\nb" becomes "TEXT=<html>a<br>b".
		if (ct == ClientStatusModel.ClientType.NHDS)
		{
			if (data.contains("TEXT=<html>"))
			{
				data = data.replace("\\n", "<br>");
			}
		}
		
		if (anonymization)
		{
			// Each parameter key is used as a regular expression by replaceAll, so keys containing
			// regex metacharacters match as patterns, not as literal text.
			for (Map.Entry<String, String> s : csm.getAnonymizationParameters().entrySet())
			{
				data = data.replaceAll(s.getKey(), s.getValue());
			}
		}
		
		_socketBuffer.add(data);
	}
	
	/**
	 * Drains the queue in FIFO order. A message is removed before it is written, so if sendSocket
	 * throws, that message is gone and the rest stay queued.
	 */
	public void flushSocketBuffer() throws IOException, InterruptedException
	{
		if (updating) return;
		
		String toSend = _socketBuffer.poll();
		while (toSend != null)
		{
			sendSocket(toSend);
			toSend = _socketBuffer.poll();
		}
	}
	
	/**
	 * Writes under the socket lock so this text cannot interleave with a file transfer or with
	 * another thread's write.
	 */
	public void sendSocket(String send) throws IOException
	{
		if (updating) return;
		
		_socket.lock();
		try
		{
			_socket.write(send);
		}
		finally
		{
			_socket.unlock();
		}
	}
	
	/**
	 * Performs one read attempt with a 50 timeout, then dispatches on TYPE. A read timeout is
	 * swallowed as "no data". A command from a user who is not validated is answered with an error
	 * notification instead of propagating.
	 */
	public void checkIncomingMessage() throws SocketException, IOException, SQLException, Exception
	{
		try
		{
			String incomming = _socket.read(50);
			if (incomming == null) return;
			
			
			String type = NHDSv2Protocol.getValueOf(incomming, "TYPE");
			if (type.equals("ACK"))
			{
				_log.debug("Receive ACK from device");
				_device.setAckReceived();
			}
			else if (type.equals("NAGCMD"))
			{
				// Monitoring commands require a validated user; the exception is caught below and
				// turned into an ERROR notification carrying its message.
				if (!_user.isValidated())
					throw new UserNotLoggedException("User not logged");
				
				String cmdType = NHDSv2Protocol.getValueOf(incomming, "NAGCMDTYPE");
				if (cmdType.equals("ACKNOWLEDGE"))
				 {
					nagiosCommandAcknowledge(incomming);
					// All three command kinds reply with the same success notification, even when
					// the controller call failed, because the helper methods log and swallow their
					// exceptions.
					sendSocket(NHDSv2Protocol.makePduNotification("notification.wav", lang.getString("text_commandSuccess_title"), lang.getString("text_command_acknowledged"), "NOTIF"));
				}
				else if (cmdType.equals("DOWNTIME"))
				{
					nagiosCommandDowntime(incomming);
					sendSocket(NHDSv2Protocol.makePduNotification("notification.wav", lang.getString("text_commandSuccess_title"), lang.getString("text_command_acknowledged"), "NOTIF"));
				}
				else if (cmdType.equals("DELETEDOWNTIME"))
				{
					nagiosCommandDeleteDowntime(incomming);
					sendSocket(NHDSv2Protocol.makePduNotification("notification.wav", lang.getString("text_commandSuccess_title"), lang.getString("text_command_acknowledged"), "NOTIF"));
				}
				else
					_log.error("Unknown Nagios command type {}",cmdType);
			}
			else if (type.equals("TOKENUPDATE"))
			{
				String token = NHDSv2Protocol.getValueOf(incomming, "TOKENVALUE");
				// A missing token is only logged; the stored device record is updated and
				// persisted only when a value is present.
				if (token != null)
				{
					_device.token = token;
					
					_controller.dbUpdateDevice(_device);
				}
				else
					_log.error("No Token find : {}", incomming);
				
			}
			else if (type.equals("GETIMAGE"))
			{
				// The socket lock is held across the path check and the whole transfer, so no
				// other write can slip in between the transfer header and the file bytes.
				_socket.lock();
				try
				{
					String path = NHDSv2Protocol.getValueOf(incomming, "PATH");
					String base = SharedMemory.getInstance().getConfiguration().getImageCachePath();
					String fullPath = base + File.separator + path;
					// Resolves the requested relative path against the configured cache folder and
					// rejects anything that resolves outside it.
					if (isInsideFolder(base, fullPath))
						sendImages(fullPath, path);
					else
						_log.warn("Requested image outside of image folder : {}", path);
					
				}
				finally
				{
					_socket.unlock();
				}
			}
			else if (type.equals("GETSOUND"))
			{
				_socket.lock();
				try
				{
					String path = NHDSv2Protocol.getValueOf(incomming, "PATH");
					String base = SharedMemory.getInstance().getConfiguration().getSoundPath();
					String fullPath = base + File.separator + path;
					if (isInsideFolder(base, fullPath))
						sendSound(fullPath, path);
					else
						_log.warn("Requested sound outside of sound folder : {}", path);
					
				}
				finally
				{
					_socket.unlock();
				}
			}
			else if (type.equals("READY"))
			{
				_device.ready = true;
				_log.debug("Device is ready");
			}
			else if (type.equals("ZIMBRACMD"))
			{
				zimbraCommand(incomming);
			}
			else
				processIncomingMessage(type, incomming);
		}
		catch (SocketTimeoutException e) {} // No data avaible
		catch (UserNotLoggedException e)
		{
			_log.warn("User action", e);
			sendSocket(NHDSv2Protocol.makePduNotification("resendRequest.wav", lang.getString("text_commandFail_title"), e.getMessage(), "ERROR"));
		}
		
	}
	
	/**
	 * Compares canonical forms, so ".." segments and symbolic links are resolved first. For
	 * example, with base /cache and path "../etc/x", the target becomes /etc/x and fails the
	 * check. Path.startsWith compares whole name elements, so /cache2/a does not count as inside
	 * /cache.
	 */
	private static boolean isInsideFolder(String base, String fullPath) throws IOException
	{
		File baseDir = new File(base + File.separator).getCanonicalFile();
		File target = new File(fullPath).getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath());
	}
	
	protected void zimbraCommand(String incomming)
	{
		_log.debug("Received ZIMBRA command from device");
		
		String agendaId = NHDSv2Protocol.getValueOf(incomming, "agendaId");
		// An empty agendaId falls back to the fixed id "62".
		if (agendaId.equals("")) agendaId = "62";
		String taskId = NHDSv2Protocol.getValueOf(incomming, "taskId");
		String startTime = NHDSv2Protocol.getValueOf(incomming, "startTime");
		String endTime = NHDSv2Protocol.getValueOf(incomming, "endTime");
		String taskObject = NHDSv2Protocol.getValueOf(incomming, "taskObject");
		String taskDescription = NHDSv2Protocol.getValueOf(incomming, "taskDescription");
		
		// If no loader exists for the agenda id, the command is dropped without any log entry.
		ZimbraXmlLoader instance = ZimbraXmlLoader.getInstance(agendaId);
		if (instance != null)
		{
			_log.info("Zimbra modify Agenda {}, Appointment {}",agendaId,taskId);
			instance.modifyText(taskId, startTime, endTime,taskObject,taskDescription);
		}		
	}
	
	/**
	 * Exceptions from the controller are logged rather than rethrown, so the caller still sends
	 * its success notification.
	 */
	protected void nagiosCommandDeleteDowntime(String incomming)
	{
		String id = NHDSv2Protocol.getValueOf(incomming, "uid");
		try
		{
			_controller.colCancelDowntime(id);
		}
		catch(Exception e)
		{
			_log.error("Delete downtime", e);
		}
	}
	
	protected void nagiosCommandDowntime(String incomming)
	{
		String id = NHDSv2Protocol.getValueOf(incomming, "uid");
		String start_time = NHDSv2Protocol.getValueOf(incomming, "START_TIME");
		String end_time = NHDSv2Protocol.getValueOf(incomming, "END_TIME");
		String author = NHDSv2Protocol.getValueOf(incomming, "USERNAME");
		String comment = NHDSv2Protocol.getValueOf(incomming, "MESSAGE");
		try
		{
			_controller.colDowntime(id, start_time, end_time, author, comment);
		}
		catch(Exception e)
		{
			_log.error("Downtime", e);
		}
	}
	 
	protected void nagiosCommandAcknowledge(String incomming)
	{
		String id = NHDSv2Protocol.getValueOf(incomming, "uid");
		String author = NHDSv2Protocol.getValueOf(incomming, "USERNAME");
		String comment = NHDSv2Protocol.getValueOf(incomming, "MESSAGE");
		try
		{
			_controller.colAcknowledge(id, author, comment);
		}
		catch(Exception e)
		{
			_log.error("Acknowledgement", e);
		}
	}
	
	protected void sendImages(String imagePath, String distantPath) throws IOException
	{
		File file = new File(imagePath);
		String output = null;
		
		// Missing and zero-length files are skipped without sending anything to the device.
		if ((file.exists()) && (file.length() > 0))
		{
			output = NHDSv2Protocol.makePduImageTransfert(file.length(), _socket.getSizeDeflateFile(imagePath), distantPath);

			if (output != null)
			{
				_log.info("Send file : {}",distantPath);
				_socket.lock();
				try
				{
					_socket.write(output);
					_socket.sendFile(file);
				}
				finally
				{
					_socket.unlock();
				}	
			}
		}
		else
			output = imagePath + " does not exist";
	}
	
	/**
	 * Returns true only when the file exists, a header was built and both the header and the file
	 * were written. A missing file is logged and yields false.
	 */
	public boolean sendMacOsXUpdate(String localPath) throws IOException
	{
		boolean retour = false;
		File file = new File(localPath);
		String output = null;
		
		if (file.exists())
		{
			output = NHDSv2Protocol.makePduMacOsXUpdate(file.length(), _socket.getSizeDeflateFile(localPath), "update.zip");

			if (output != null)
			{
				_log.info("Send update : {}",localPath);
				
				// Raising the flag before taking the lock makes concurrent heartbeats and flushes
				// return early instead of blocking. The finally block clears the flag even if the
				// write fails.
				updating = true;
				_socket.lock();
				try
				{
					_socket.write(output);
					_socket.sendFile(file);
				}
				finally
				{
					_socket.unlock();
					updating = false;
				}
				retour = true;
			}
		}
		else
			_log.error("UPDATE ! {} does not exist", localPath);
		return retour;
	}
	
	
	protected void sendSound(String soundPath, String distantPath) throws IOException
	{
		File file = new File(soundPath);
		String output = null;
		
		if (file.exists())
		{
			output = NHDSv2Protocol.makePduSoundTransfert(file.length(), _socket.getSizeDeflateFile(soundPath), distantPath);

			if (output != null)
			{
				_log.debug("Send file : {}",distantPath);
				_socket.lock();
				try
				{
					_socket.write(output);
					_socket.sendFile(file);
					
				}
				finally
				{
					_socket.unlock();
				}
				
			}
		}

		else
			output = soundPath + " does not exist";
	}
	
	
	/**
	 * Alternates between sending an ACK and waiting for the device's answer, which
	 * checkIncomingMessage records through setAckReceived.
	 */
	public void callHeartBeat() throws Exception
	{
		if (updating) return;
		
		if (_device.getAckReceived())
		{
			sendSocket("SOT\";\"TYPE=ACK\";\"EOT");
			_device.setAckWaiting();
		}
		else
		{
			// Throws once the wait for the device's ACK exceeds 60000, as measured by
			// getAckDuration; the caller decides what to do with the failing client.
			if (_device.getAckDuration() > 60000L)
				throw new Exception("NDS HeartBeat control fail");
		}
	}
	
	public void callSystemInfoUpdate() throws IOException
	{
		sendSocket(NHDSv2Protocol.makePduSystemInfo());
	}
	
	/**
	 * Maps the named commands to fixed PDUs; any other text is sent verbatim as the CMDTYPE value,
	 * e.g. "foo" becomes a CMD PDU with CMDTYPE=foo.
	 */
	public boolean manageDeviceCommand(String command) throws IOException
	{
		if (command.equals("restart"))
		{
			String cmd = "SOT\";\"TYPE=CMD\";\"CMDTYPE=RESTART\";\"EOT";
			sendSocket(cmd);
		}
		else if (command.equals("reboot"))
		{
			String cmd = "SOT\";\"TYPE=CMD\";\"CMDTYPE=";
			
			cmd += "\";\"COMMAND=reboot\";\"EOT";
			sendSocket(cmd);
		}
		else if (command.equals("whois"))
		{
			String cmd = "SOT\";\"TYPE=MSG\";\"MESSAGE="+lang.getString("text_its_me")+"\";\"TITLE=Alert\";\"MESSAGETYPE=INFO\";\"DURATION=10000\";\"BLOCKING=false\";\"EOT";
			sendSocket(cmd);
		}
		else 
		{
			String cmd = "SOT\";\"TYPE=CMD\";\"CMDTYPE=";
			
			cmd += command +"\";\"EOT";
			sendSocket(cmd);
			
		}
		return false;
	}
	
	
	/**
	 * Receives every TYPE value that the dispatch above does not handle, together with the raw
	 * message.
	 */
	protected abstract void processIncomingMessage(String type, String incomming) throws Exception;
	public void sendMessage(String message, String title, String messageType, boolean blocking, int duration) throws IOException
	{
		sendSocket(NHDSv2Protocol.makePduMessage(message, title, messageType, blocking, duration));
	}
}
