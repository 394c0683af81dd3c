/*
 * Describes one collector, serialised by XStream as an "nds" element. The active flag is written
 * as an attribute, and the map of InstanceModel entries keyed by string is included. Connection
 * settings (address, port, certificate path and password) carry XStreamOmitField, so XStream skips
 * them. toXml builds an equivalent JDOM element by hand, adding each instance's own toXml output
 * as a child.
 */
package fr.fenvavio.ndo2nds.models;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.pelsator.nds.annotations.NDS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value="nds") 
public class CollectorModel extends AbstractCollectorModel {

	private static final Logger _log = LoggerFactory.getLogger(CollectorModel.class);
	
	/**
	 * Thread-safe map starting with capacity 1; getInstances returns this same map, so callers add
	 * and remove instances on it directly.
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
	@NDS(name="active")	
	protected boolean active = false;

	public CollectorModel() {
		super();
	}

	/**
	 * The name starts out equal to the uuid.
	 */
	public CollectorModel(final String uuid) {
		super(uuid);
		setName(uuid);
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(final String ipAddress) {
		this.address = ipAddress;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public String getCertificatePath() {
		return this.certificatePath;
	}

	public void setCertificatePath(final String certificatePath) {
		this.certificatePath = certificatePath;
	}

	public String getCertificatePassword() {
		return this.certificatePassword;
	}

	public void setCertificatePassword(final String certificatePass) {
		this.certificatePassword = certificatePass;
	}
	
	public ConcurrentMap<String, InstanceModel> getInstances() {
		return this.instances;
	}
	
	public boolean isActive() {
		return this.active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	@Override
	public Element toXml() {
		// The element name and its active attribute match the XStream alias and attribute above,
		// so both serialisations produce the same root shape.
		final Element xml = new Element("nds");
		xml.setAttribute("name", getName());
		xml.setAttribute("active", Boolean.toString(isActive()));
		
		for (InstanceModel nim : instances.values()) {
			if (nim != null) {
				xml.addContent(nim.toXml());
				continue;
			}
			_log.error("Cannot add an InstanceModel to " + getName());
		}
		
		return xml;
	}
	
}
