/*
 * Runs one background thread per agenda id that pulls calendar data through a ZimbraApiStub every
 * COLLECT_PERIOD milliseconds and keeps the latest text for load. A static map, guarded by its own
 * monitor, holds the loaders. initInstance either updates the password and time range on an
 * existing loader's stub or replaces the loader, stopping the old thread first. Constructing a
 * loader starts its thread at once. Callers read freshness through isUpToDate and push appointment
 * edits through modifyText.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.com.zimbra.ZimbraApiStub;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.soap.SOAPException;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZimbraXmlLoader extends Thread implements LoaderInterface
{
	public static final int 	COLLECT_PERIOD = 2000;
	/**
	 * Maximum age in milliseconds of the last successful collect for isUpToDate to report true.
	 */
	public static final int 	IS_UP_TO_DATE_MAXIMUM_DELAY = 30000;

	private static Logger 										_log 				= LoggerFactory.getLogger(ZimbraXmlLoader.class);

	private static final HashMap<String,ZimbraXmlLoader> loaderInstances 	= new HashMap<String, ZimbraXmlLoader>();

	public static ZimbraXmlLoader getInstance(String agendaId)
	{
		synchronized (loaderInstances)
		{
			return loaderInstances.get(agendaId);
		}
	}

	public static HashMap<String,ZimbraXmlLoader> getInstances()
	{
		synchronized (loaderInstances)
		{
			return loaderInstances;
		}
	}

	public static ZimbraXmlLoader initInstance(String agendaId, String baseUrl, String calendarName, String userName, String userPassword, String startTime, String endTime) throws IOException, JDOMException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		synchronized (loaderInstances)
		{
			ZimbraXmlLoader instance = loaderInstances.get(agendaId);

			// Reuse needs both an existing loader and a stub; baseUrl, calendarName and userName
			// are not compared, so a reused loader keeps its original values for them.
			if (instance != null && instance.getZimbraApiStub() != null)
			{
				/*
				 * if a stub already exists for this agenda,
				 * we just apply the changed password and time range
				 */
				try
				{
					if ( !instance.getZimbraApiStub().getUserPassword().equals(userPassword))
					{
						instance.getZimbraApiStub().setUserPassword(userPassword);
					}
					if ( !instance.getZimbraApiStub().getStartTime().equals(startTime))
					{
						instance.getZimbraApiStub().setStartTime(startTime);
					}
					if ( !instance.getZimbraApiStub().getEndTime().equals(endTime))
					{
						instance.getZimbraApiStub().setEndTime(endTime);
					}
				}
				catch (Exception e)
				{
					// A failure while comparing or setting these fields is logged, and the
					// existing loader is still returned.
					_log.warn("Agenda {}",agendaId,e );
				}
			}
			else
			{
				if (instance != null)
				{
					// Clearing the running flag before interrupting lets the old thread leave its
					// loop: the interrupt ends its sleep, the exception is caught, and the loop
					// condition then reads false.
					instance.stopCollects();
					instance.interrupt();
				}
				// The constructor starts the new thread before the map is updated, still inside
				// the lock.
				instance = new ZimbraXmlLoader(agendaId, baseUrl, calendarName, userName, userPassword, startTime, endTime);
				loaderInstances.put(agendaId, instance);
			}
			return instance;
		}
	}

	/**
	 * Only unregisters the loader; its collect thread keeps running unless stopCollects is called
	 * on it.
	 */
	public static void removeInstance(String agendaId)
	{
		synchronized (loaderInstances)
		{
			loaderInstances.remove(agendaId);
		}
	}

	private ZimbraApiStub zimbraApiStub;
	private String calendarData;

	private long lastUpdateTimestamp = 0;

	/**
	 * Volatile because stopCollects writes it from another thread while run reads it on each pass.
	 */
	private volatile boolean isRunning;

	private ZimbraXmlLoader(String agendaId, String baseUrl, String calendarName, String userName, String password, String startTime, String endTime) throws IOException, JDOMException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		this.zimbraApiStub = new ZimbraApiStub(baseUrl, calendarName, userName, password, startTime, endTime);
		this.setName("ZimbraXmlLoader(id:"+agendaId+")");
		// Set before start so that run sees true on its first check.
		isRunning = true;
		_log.info("Zimbra Collect thread starts...");
		this.start();
	}

	public ZimbraApiStub getZimbraApiStub()
	{
		return zimbraApiStub;
	}

	/**
	 * Synchronized on the loader so that load, called from other threads, sees the string the
	 * collect thread last stored.
	 */
	public synchronized String getCalendarData()
	{
		return calendarData;
	}

	public synchronized void setCalendarData(String calendarData)
	{
		this.calendarData = calendarData;
	}

	@Override
	public String load() throws IOException
	{
		return getCalendarData();
	}

	@Override
	public boolean collect() throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		// Always reports true, since the new data is not compared with the previous data.
		String newData = zimbraApiStub.importCalendarData();
		setCalendarData(newData);
		return true;
	}

	/**
	 * Errors are logged and not rethrown, so callers cannot tell whether the appointment was
	 * changed.
	 */
	public void modifyText(String apptId, String startTime, String endTime, String apptObject, String apptDescription)
	{
		try
		{
			zimbraApiStub.authenticateAndModifyAppointmentText(apptId, startTime, endTime, apptObject, apptDescription);
		}
		catch (IOException e)
		{
			_log.error("Zimbra", e);
		}
		catch (JDOMException e)
		{
			_log.error("Zimbra", e);
		}
		catch (SOAPException e)
		{
			_log.error("Zimbra", e);
		}
	}

	@Override
	public void run()
	{

		while (isRunning())
		{
			try
			{
				_log.debug("Zimbra collect begins...");
				this.collect();
				// Stamped only after collect returns normally; a thrown exception skips both the
				// stamp and the sleep, so the next attempt starts right away.
				this.setLastUpdateTimestamp(System.currentTimeMillis());
				_log.debug("Zimbra collect is finished!");
				sleep(COLLECT_PERIOD);

			}
			catch (IOException e)
			{
				_log.error("Zimbra", e);
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				_log.error("Zimbra", e);
				e.printStackTrace();
			}
			catch (KeyManagementException e)
			{
				_log.error("Zimbra", e);
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				_log.error("Zimbra", e);
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				_log.error("Zimbra", e);
				e.printStackTrace();
			}
		}
		_log.warn("Zimbra Collect thread is stoped!");
	}

	public boolean isUpToDate()
	{
		// lastUpdateTimestamp starts at 0, so this is false until the first successful collect; a
		// collect that finished 12000 ms ago gives true, and one that finished 31000 ms ago gives
		// false.
		return System.currentTimeMillis() - lastUpdateTimestamp < IS_UP_TO_DATE_MAXIMUM_DELAY ;
	}

	public void stopCollects()
	{
		setRunning(false);
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	private void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public long getLastUpdateTimestamp()
	{
		return lastUpdateTimestamp;
	}

	protected void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

}
