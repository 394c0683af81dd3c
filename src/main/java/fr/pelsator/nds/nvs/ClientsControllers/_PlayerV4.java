/*
 * Serves one connected display device over an SSL socket, in a reduced variant of the same
 * protocol handling. Incoming messages are read in a loop and routed by TYPE: acks, acknowledge
 * commands, token updates, image requests and readiness, with everything else passed to the
 * subclass. Outgoing text is queued in a list guarded by a ReentrantLock and written by
 * flushSocketBuffer, one head element at a time. There is no user validation, sound handling or
 * update flag here.
 */
package fr.pelsator.nds.nvs.ClientsControllers;

import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.NDS_Device;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class _PlayerV4
{
	final private static Logger _log = LoggerFactory.getLogger(_PlayerV4.class);
		
	protected NDS_Device _device;
	
	protected ClientController _controller;
	
	protected SSLServerClient _socket;
	
	public _PlayerV4(ClientController controller, SSLServerClient socket)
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
	
	
	/**
	 * Guards _socketBuffer; both buffer methods first try to take it immediately and then wait up
	 * to the configured socket timeout, in seconds.
	 */
	private ReentrantLock _mutex = new ReentrantLock();
	private ArrayList<String> _socketBuffer = new ArrayList<>();
	
	
	/**
	 * Throws when the lock cannot be taken within the timeout, so the caller learns that the
	 * message was not queued.
	 */
	protected void addToSocketBuffer(String data) throws Exception
	{
		if (this._mutex.tryLock()
				|| (this._mutex.tryLock(SharedMemory.getInstance().getConfiguration().getSocketTimeout(), TimeUnit.SECONDS)))
		{
			try
			{
				_socketBuffer.add(data);
			}
			finally
			{
				this._mutex.unlock();
			}
		}
		else throw new Exception ("Fail to get socket buffer of client " +this._device.name);
	}
	
	/**
	 * Loops until the list is empty, retrying whenever the lock attempt times out.
	 */
	public void flushSocketBuffer() throws IOException, InterruptedException
	{
		while(_socketBuffer.size() > 0)
		{
			if (this._mutex.tryLock()
					|| (this._mutex.tryLock(SharedMemory.getInstance().getConfiguration().getSocketTimeout(), TimeUnit.SECONDS)))
			{
				try
				{
					// The head is removed only after sendSocket returns, so a failed write leaves
					// it queued for the next flush.
					String toSend = _socketBuffer.get(0);

					sendSocket(toSend);
					
					_socketBuffer.remove(0);
					if (_socketBuffer.size() == 0)
					{
						// Replaces the emptied list with a fresh one rather than keeping the
						// drained instance.
						_socketBuffer = new ArrayList<String>();
					}
				}
				finally
				{
					this._mutex.unlock();
				}
			}
		}
	}
	
	public void sendSocket(String send) throws IOException
	{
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
	
	public void checkIncomingMessage() throws SocketException, IOException, SQLException, Exception
	{
		try
		{
			// Keeps reading while the socket reports an empty buffer. It stops when a read returns
			// null or times out; the timeout is swallowed below as "no data".
			while (_socket.isBufferEmpty())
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
					// Only ACKNOWLEDGE is handled; any other command type falls through with no
					// reply and no log entry.
					String cmdType = NHDSv2Protocol.getValueOf(incomming, "NAGCMDTYPE");
					if (cmdType.equals("ACKNOWLEDGE"))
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
				}
				else if (type.equals("TOKENUPDATE"))
				{
					String token = NHDSv2Protocol.getValueOf(incomming, "TOKENVALUE");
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
					_socket.lock();
					try
					{
						String path = NHDSv2Protocol.getValueOf(incomming, "PATH");
						String base = SharedMemory.getInstance().getConfiguration().getImageCachePath();
						String fullPath = base + File.separator + path;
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
				else if (type.equals("READY"))
				{
					_device.ready = true;
					_log.debug("Device is ready");
				}
				else
					processIncomingMessage(type, incomming);
			}
		}
		catch (SocketTimeoutException e) {} // No data available
		
	}
	
	
	protected void updateImages(NDS_Device device) throws IOException
	{	
	}
	
	private static boolean isInsideFolder(String base, String fullPath) throws IOException
	{
		File baseDir = new File(base + File.separator).getCanonicalFile();
		File target = new File(fullPath).getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath());
	}
	
	protected void sendImages(String imagePath, String distantPath) throws IOException
	{
		File file = new File(imagePath);
		String output = null;
		
		if (file.exists())
		{
			output = NHDSv2Protocol.makePduImageTransfert(file.length(), _socket.getSizeDeflateFile(imagePath), distantPath);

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
			output = imagePath + " does not exist";
	}
	
	/**
	 * Sends an ACK once the device has answered the previous one; otherwise throws when the wait
	 * exceeds 60000 as measured by getAckDuration.
	 */
	public void callHeartBeat() throws Exception
	{
		if (_device.getAckReceived())
		{
			sendSocket("SOT\";\"TYPE=ACK\";\"EOT");
			_device.setAckWaiting();
		}
		else
		{
			if (_device.getAckDuration() > 60000L)
				throw new Exception("NDS HeartBeat control fail");
		}
	}
	
	public void callSystemInfoUpdate() throws IOException
	{
		sendSocket(NHDSv2Protocol.makePduSystemInfo());
	}
	
	/**
	 * Only restart, reboot and whois produce a PDU; any other command sends nothing.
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
			String cmd = "SOT\";\"TYPE=MSG\";\"MESSAGE="+"it's me !"+"\";\"TITLE=Alert\";\"MESSAGETYPE=INFO\";\"DURATION=10000\";\"BLOCKING=false\";\"EOT";
			sendSocket(cmd);
		}
		
		return false;
	}
	
	
	/**
	 * Receives every TYPE value not handled in checkIncomingMessage, together with the raw
	 * message.
	 */
	protected abstract void processIncomingMessage(String type, String incomming) throws Exception;
	public void sendMessage(String message, String title, String messageType, boolean blocking, int duration) throws IOException
	{
		sendSocket(NHDSv2Protocol.makePduMessage(message, title, messageType, blocking, duration));
	}
	
	
	
}
