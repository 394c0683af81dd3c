package fr.pelsator.nds.nvs.Data;

import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A display player: its identity (as sent at authentication and stored in the device table), its
 * displays and the views each display runs, and the state of its session (heartbeat, ready,
 * autoswitch).
 */
public class NDS_Device
{
	public enum DISPLAYMODE { PLAN, VIEW }

	public String uuid = "";
	public String name = "";
	public String ipaddr = "";
	public String token = "";
	public String model = "";
	public String version = "";
	public String infos = "";
	public String description = "";

	/** Set once the player answered READY */
	public boolean ready = false;
	/** Display control (power, volume, luminosity, contrast) follows the device week program */
	public boolean device_displayControl = true;

	/** Ids of the views adopted by the device, for all displays */
	public List<Integer> device_viewsIds = new ArrayList<>();
	/** Views shown by each display, in program order */
	public Map<Integer, ArrayList<Integer>> viewProgram = new ConcurrentHashMap<>();
	/** Current program index of each VIEW display, or the shown view id of a PLAN display */
	public Map<Integer, Integer> viewStatus = new ConcurrentHashMap<>();

	private final Date _connectionDate = new Date();
	private TimeZone _timezone = TimeZone.getDefault();
	private HashMap<Integer, DISPLAYMODE> _displaysMode = new HashMap<>();
	private final Map<Integer, Integer> _displaysPlanHome = new HashMap<>();
	private final Map<Integer, Integer> _displaysPlanId = new HashMap<>();
	private final Map<UUID, ActionModel> _actionsMap = new ConcurrentHashMap<>();

	private boolean _autoSwitchView = true;
	private int _lastDay = -1;

	private boolean _ackReceived = true;
	private long _ackWaitingSince = 0;

	private boolean _valid = false;
	private String _anonymizationParameters = null;

	/**
	 * @return the date the device connected
	 */
	public Date getDeviceDate()
	{
		return _connectionDate;
	}

	public TimeZone getTimezone()
	{
		return _timezone;
	}

	public void setTimezone(TimeZone timezone)
	{
		_timezone = timezone;
	}

	public HashMap<Integer, DISPLAYMODE> getDisplaysMode()
	{
		return _displaysMode;
	}

	public void setDisplaysMode(HashMap<Integer, DISPLAYMODE> displaysMode)
	{
		_displaysMode = displaysMode;
	}

	public Map<Integer, Integer> getDisplaysPlanHome()
	{
		return _displaysPlanHome;
	}

	public Map<Integer, Integer> getDisplaysPlanId()
	{
		return _displaysPlanId;
	}

	public Map<UUID, ActionModel> getActionsMap()
	{
		return _actionsMap;
	}

	/**
	 * Restore the views the player showed before it reconnected.
	 * @param states "display:index" pairs separated by commas, as the player sends them, e.g. "0:2,1:0"
	 */
	public void initializeViewStatus(String states)
	{
		if (states == null || states.isEmpty()) return;
		for (String state : states.split(","))
		{
			String[] pair = state.split(":");
			if (pair.length != 2) continue;
			try
			{
				int display = Integer.parseInt(pair[0].trim());
				int index = Integer.parseInt(pair[1].trim());
				if (_displaysMode.get(display) == DISPLAYMODE.VIEW && viewProgram.containsKey(display) && index >= 0 && index < viewProgram.get(display).size())
				{
					viewStatus.put(display, index);
				}
			}
			catch (NumberFormatException e)
			{
				// ignore a malformed pair
			}
		}
	}

	/**
	 * @return the display whose program holds the view, -1 if none
	 */
	public int getDisplayIdForView(int viewId)
	{
		for (Map.Entry<Integer, ArrayList<Integer>> program : viewProgram.entrySet())
		{
			if (program.getValue().contains(viewId)) return program.getKey();
		}
		return -1;
	}

	public boolean isDisplayPlanMode(int display)
	{
		return _displaysMode.get(display) == DISPLAYMODE.PLAN;
	}

	/**
	 * @return the view at this index of the display program, -1 if none
	 */
	public int getViewIdForDisplay(int display, int index)
	{
		ArrayList<Integer> program = viewProgram.get(display);
		if (program == null || index < 0 || index >= program.size()) return -1;
		return program.get(index);
	}

	public boolean isAutoSwitchView()
	{
		return _autoSwitchView;
	}

	public void setAutoSwitchView(boolean autoSwitchView)
	{
		_autoSwitchView = autoSwitchView;
	}

	/**
	 * @return the device time of day as hhmm, 1430 for 14h30
	 */
	public int getDisplayControlTime()
	{
		Calendar now = Calendar.getInstance(_timezone);
		return now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
	}

	/**
	 * @return true on the first call of each device day
	 */
	public boolean isNewDay()
	{
		int day = Calendar.getInstance(_timezone).get(Calendar.DAY_OF_YEAR);
		boolean newDay = day != _lastDay;
		_lastDay = day;
		return newDay;
	}

	public void setAckReceived()
	{
		_ackReceived = true;
	}

	/**
	 * An ACK was sent, the answer is awaited from now
	 */
	public void setAckWaiting()
	{
		_ackReceived = false;
		_ackWaitingSince = System.currentTimeMillis();
	}

	public boolean getAckReceived()
	{
		return _ackReceived;
	}

	/**
	 * @return milliseconds since the awaited ACK was sent
	 */
	public long getAckDuration()
	{
		return System.currentTimeMillis() - _ackWaitingSince;
	}

	public void setValid(boolean valid)
	{
		_valid = valid;
	}

	public void setAnonymizationParameters(String anonymizationParameters)
	{
		_anonymizationParameters = anonymizationParameters;
	}
}
