/*
 * Process-wide holder that ties the server's ConfigurationModel to the status, monitoring,
 * broadcast and view shared memories. getInstance lazily creates one instance, and setInstance
 * swaps in another, for example one read back by XStream. initialize() then fills in defaults and
 * attaches the four memories. XStream skips the four memory fields, so only the configuration is
 * stored, and initialize() re-fetches the memories from their own singletons.
 */
package fr.pelsator.nds.nsas.session;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.pelsator.nds.lib.player.models.LinkColorRangeModel;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;

public class SharedMemory {
	private static SharedMemory instance;

	/**
	 * Replaces the instance outright. initialize() must then run on the new one, since its omitted
	 * memory fields are not restored.
	 */
	public static void setInstance(SharedMemory sm) {
		instance = sm;
	}

	public static SharedMemory getInstance() {
		if (instance == null) {
			instance = new SharedMemory();
		}
		return instance;
	}

	private ConfigurationModel configuration = null;
	@XStreamOmitField
	public StatusSharedMemory statusSharedMemory;
	@XStreamOmitField
	private MonitoringSharedMemory monitoringSharedMemory;
	@XStreamOmitField
	private BroadcastSharedMemory broadcastSharedMemory;
	@XStreamOmitField
	private ViewSharedMemory viewSharedMemory;

	/**
	 * Set the configuration before calling this, because defaults are added only when
	 * configuration is null or its link colour list is empty.
	 */
	public void initialize() {

		if (configuration == null) {
			configuration = new ConfigurationModel();
		}

		// Six default ranges are added: 0-1, 1-25, 26-50, 51-75, 76-90 and 91-100. Each has its
		// own arrow colour, a shared border and text colour, and dashed set to "false". A list
		// with any entries is kept untouched.
		if (configuration.getLinkColors().isEmpty()) {
			LinkColorRangeModel lcrm = new LinkColorRangeModel();
			lcrm.start = 0;
			lcrm.end = 1;
			lcrm.arrowColor = "#4B4B4B";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);

			lcrm = new LinkColorRangeModel();
			lcrm.start = 1;
			lcrm.end = 25;
			lcrm.arrowColor = "#3366FF";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);

			lcrm = new LinkColorRangeModel();
			lcrm.start = 26;
			lcrm.end = 50;
			lcrm.arrowColor = "#009900";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);

			lcrm = new LinkColorRangeModel();
			lcrm.start = 51;
			lcrm.end = 75;
			lcrm.arrowColor = "#FFFF00";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);

			lcrm = new LinkColorRangeModel();
			lcrm.start = 76;
			lcrm.end = 90;
			lcrm.arrowColor = "#FF6600";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);

			lcrm = new LinkColorRangeModel();
			lcrm.start = 91;
			lcrm.end = 100;
			lcrm.arrowColor = "#FF0000";
			lcrm.borderColor = "#000000";
			lcrm.textColor = "#4B4B4B";
			lcrm.dashed = "false";
			configuration.getLinkColors().add(lcrm);
		}

		statusSharedMemory = StatusSharedMemory.getInstance();
		monitoringSharedMemory = MonitoringSharedMemory.getInstance();
		broadcastSharedMemory = BroadcastSharedMemory.getInstance();
		viewSharedMemory = ViewSharedMemory.getInstance();

		// Only the monitoring memory is initialized here; the other three are just fetched.
		monitoringSharedMemory.initialize();
	}

	public ConfigurationModel getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConfigurationModel configuration) {
		this.configuration = configuration;
	}
}
