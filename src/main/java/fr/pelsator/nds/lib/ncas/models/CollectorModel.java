/*
 * Holds one collector's connection settings, its active flag and a concurrent map of instances,
 * and searches the hosts, host groups and services of every instance. parseXml builds a model from
 * the root attributes and "instance" children of a JDOM document. toXml writes a "collector"
 * element with name, active, ip and port, plus one child for each instance. The fields marked
 * XStreamOmitField are left out of XStream output, and active is written as an attribute.
 */
package fr.pelsator.nds.lib.ncas.models;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.pelsator.nds.lib.annotations.NDS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("nds")
public class CollectorModel extends AbstractCollectorModel {

	private static final Logger _log = LoggerFactory.getLogger(CollectorModel.class);

	/**
	 * Instances are keyed by their id. Iteration order is not fixed, so when two instances hold a
	 * match, the lookups below may return either one.
	 */
	protected final ConcurrentMap<String, InstanceModel> instances = new ConcurrentHashMap<String, InstanceModel>(1);

	@XStreamOmitField
	protected String address = "";
	@XStreamOmitField
	protected int port;
	@XStreamOmitField
	protected String certificatePath;
	@XStreamOmitField
	protected String certificatePassword;

	@XStreamAsAttribute
	@NDS(name = "active")
	protected boolean active = false;

	public CollectorModel() {
	}

	public CollectorModel(String uuid) {
		super(uuid);
		// The name starts equal to the uuid until setName replaces it.
		setName(uuid); // Initial value for name
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String ipAddress) {
		this.address = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getCertificatePath() {
		return certificatePath;
	}

	public void setCertificatePath(String certificatePath) {
		this.certificatePath = certificatePath;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}

	public void setCertificatePassword(String certificatePass) {
		this.certificatePassword = certificatePass;
	}

	public ConcurrentMap<String, InstanceModel> getInstances() {
		return instances;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Sums the size of each instance's host map. For example, instances with 3 and 4 hosts give 7,
	 * and an empty map gives 0.
	 */
	public long calculateNumberOfObject() {
		long retour = 0;

		for (InstanceModel nim : this.instances.values()) {
			retour += nim.getHosts().size();
		}

		return retour;
	}

	/**
	 * Compares host names ignoring case and returns the first match in iteration order, or null
	 * when no host matches.
	 */
	public HostModel isHostExistByHostname(String hostname) {
		for (InstanceModel nim : this.instances.values()) {
			for (HostModel hm : nim.getHosts().values()) {
				if (hm.getName().equalsIgnoreCase(hostname)) {
					return hm;
				}
			}
		}

		return null;
	}

	/**
	 * Unlike isHostExistByHostname, this matches the exact key of each instance's host map rather
	 * than the host name.
	 */
	public HostModel isHostExist(String hostname) {
		for (InstanceModel nim : this.instances.values()) {
			if (nim.getHosts().containsKey(hostname)) {
				return nim.getHosts().get(hostname);
			}
		}

		return null;
	}

	/**
	 * Compares host group names ignoring case and returns the first match, or null.
	 */
	public HostGroupModel isHostGroupExist(String hostgroupname) {
		for (InstanceModel nim : this.instances.values()) {
			for (HostGroupModel hgm : nim.getHostgroups().values()) {
				if (hgm.getName().equalsIgnoreCase(hostgroupname)) {
					return hgm;
				}
			}
		}

		return null;
	}

	/**
	 * Walks instance, then host, then service, and returns the first service whose name matches
	 * ignoring case, or null.
	 */
	public ServiceModel isServiceExist(String servicename) {
		for (InstanceModel nim : this.instances.values()) {
			for (HostModel hm : nim.getHosts().values()) {
				for (ServiceModel sm : hm.getServices().values()) {
					if (sm.getName().equalsIgnoreCase(servicename)) {
						return sm;
					}
				}
			}
		}

		return null;
	}

	public static CollectorModel parseXml(Document collector) {
		CollectorModel cm = new CollectorModel();
		Element nds = collector.getRootElement();
		cm.setName(nds.getAttributeValue("name"));
		// Boolean.parseBoolean yields false for a missing attribute or for any text other than
		// "true" in any case.
		cm.setActive(Boolean.parseBoolean(nds.getAttributeValue("active")));
		cm.setAddress(nds.getAttributeValue("ip"));
		// A missing or non-numeric port attribute makes Integer.parseInt throw
		// NumberFormatException, and parsing stops.
		cm.setPort(Integer.parseInt(nds.getAttributeValue("port")));
		cm.setCertificatePath(nds.getAttributeValue("certPath"));
		cm.setCertificatePassword(nds.getAttributeValue("certPassword"));

		for (Element instance : nds.getChildren("instance")) {
			InstanceModel im = InstanceModel.parseXml(instance);
			cm.instances.put(im.getId(), im);
			// computeFields is called only after the instance is stored in the map.
			im.computeFields();
		}
		return cm;
	}

	@Override
	public Element toXml() {
		// The certificate path and password are not written into this element.
		Element xml = new Element("collector");
		xml.setAttribute("name", this.getName());
		xml.setAttribute("active", Boolean.toString(this.isActive()));
		xml.setAttribute("ip", this.getAddress());
		xml.setAttribute("port", Integer.toString(this.getPort()));

		for (InstanceModel nim : this.instances.values()) {
			if (nim != null) {
				xml.addContent(nim.toXml());
			} else {
				_log.error("Cannot add an InstanceModel to " + this.getName());
			}
		}

		return xml;
	}
}
