/*
 * Holds a host group as a list of host id strings plus six counters that sum up the states of
 * those hosts. computeFields removes duplicate ids and rebuilds every counter by looking each id
 * up in the given instance. parseXml and toXml read and write the same attribute names, with each
 * host as a "ref" child carrying an id. The counters are also written as XStream attributes
 * through their annotations.
 */
package fr.pelsator.nds.lib.ncas.models;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

@XStreamAlias("hostgroup")
public class HostGroupModel extends AbstractElementModel {
	private static final long serialVersionUID = 1L;

	public HostGroupModel() {
		super();
	}

	/**
	 * Host ids that are resolved through InstanceModel.getHost in computeFields.
	 */
	protected List<String> hosts = new ArrayList<String>(1);

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_up")
	protected int nds_nb_host_up = 0;

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_up_with_service_problem")
	protected int nds_nb_host_up_with_service_problem = 0;

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_down")
	protected int nds_nb_host_down = 0;

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_unreachable")
	protected int nds_nb_host_unreachable = 0;

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_acknowleged")
	protected int nds_nb_host_acknowleged = 0;

	@XStreamAsAttribute
	@NDS(name = "nds_nb_host_downtime")
	protected int nds_nb_host_downtime = 0;

	public HostGroupModel(CollectorModelType type, String uuid) {
		super(type, uuid);
	}

	public HostGroupModel(String uuid) {
		super(CollectorModelType.NAGIOS, uuid);
	}

	public List<String> getHosts() {
		return hosts;
	}

	public void setHosts(List<String> hosts) {
		this.hosts = hosts;
	}

	/**
	 * The hosts list must be non-null here, because the HashSet constructor needs it. A traced
	 * example: ids [a,a,b,c] become [a,b,c] in some order. If a is acknowledged, then
	 * acknowleged=1. If b is hard with state 1, then down=1. If c is hard with state 0 and one
	 * warning service, then up=1 and up_with_service_problem=1.
	 */
	public void computeFields(InstanceModel im) {
		// Avoid duplicates
		Set<String> hashSet = new HashSet<String>(hosts);
		// Going through a HashSet drops duplicates but does not keep the original order.
		List<String> arrayListWithoutDuplicates = new ArrayList<String>(hashSet);

		// Clearing and refilling keeps the same list object, so callers holding the getHosts
		// reference see the deduplicated list.
		this.hosts.clear();
		this.hosts.addAll(arrayListWithoutDuplicates);

		// Raz
		this.nds_nb_host_up = 0;
		this.nds_nb_host_up_with_service_problem = 0;
		this.nds_nb_host_down = 0;
		this.nds_nb_host_unreachable = 0;
		this.nds_nb_host_acknowleged = 0;
		this.nds_nb_host_downtime = 0;

		for (String hostUUID : hosts) {
			HostModel host = im.getHost(hostUUID);

			// Ids that have no host in the instance are skipped and add to no counter.
			if (host == null) {
				continue;
			}

			// Each host adds to only one of these counts, chosen in order: acknowledged, then
			// scheduled downtime, then the non-hard case, then the current state.
			if (host.isProblemHasBeenAcknowledged()) {
				this.nds_nb_host_acknowleged++;
			} else if (host.isScheduledDowntimeDepth()) {
				this.nds_nb_host_downtime++;
			} else if (!host.isHard() && host.getStateType() != 1) {
				this.nds_nb_host_up++;
			} else {
				switch (host.getCurrentState()) {
				case 0:
					this.nds_nb_host_up++;
					// Hosts counted here are also counted in nds_nb_host_up, so this count is
					// never larger than the up count.
					if (0 < host.getNds_nb_svc_acknowleged() || 0 < host.getNds_nb_svc_unknown() || 0 < host.getNds_nb_svc_downtime() || 0 < host.getNds_nb_svc_critical() || 0 < host.getNds_nb_svc_warning()) {
						this.nds_nb_host_up_with_service_problem++;
					}
					break;
				case 2:
				case 3:
					// Current states 2 and 3 are both counted as unreachable. A state outside 0 to
					// 3 adds to no counter.
					this.nds_nb_host_unreachable++;
					break;
				case 1:
					this.nds_nb_host_down++;
					break;
				}
			}
		}
	}

	/**
	 * Each counter attribute must be present and numeric, or Integer.parseInt throws
	 * NumberFormatException. The id, name and alias may stay null. The name is read from
	 * display_name.
	 */
	public static HostGroupModel parseXml(Element hostgroup) {
		HostGroupModel hgm = new HostGroupModel();

		hgm.setId(hostgroup.getAttributeValue("id"));
		hgm.setName(hostgroup.getAttributeValue("display_name"));
		hgm.setAlias(hostgroup.getAttributeValue("alias"));
		hgm.setNds_nb_host_up(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_up")));
		hgm.setNds_nb_host_up_with_service_problem(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_up_with_service_problem")));
		hgm.setNds_nb_host_down(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_down")));
		hgm.setNds_nb_host_unreachable(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_unreachable")));
		hgm.setNds_nb_host_acknowleged(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_acknowleged")));
		hgm.setNds_nb_host_downtime(Integer.parseInt(hostgroup.getAttributeValue("nds_nb_host_downtime")));

		// A fresh list replaces the default one, with one entry for each "ref" child in document
		// order.
		hgm.hosts = new ArrayList<>();
		for (Element host : hostgroup.getChildren("ref")) {
			hgm.hosts.add(host.getAttributeValue("id"));
		}

		return hgm;
	}

	/**
	 * The counters are written as stored, so they reflect the last computeFields or parseXml
	 * rather than the current host states. A null id, name or alias is written as an empty string.
	 */
	public Element toXml(InstanceModel im) {
		Element xml = new Element("hostgroup");
		xml.setAttribute("id", this.getId() != null ? this.getId() : "");
		xml.setAttribute("display_name", this.getName() != null ? this.getName() : "");
		xml.setAttribute("alias", this.getAlias() != null ? this.getAlias() : "");
		xml.setAttribute("nds_nb_host_up", Integer.toString(this.nds_nb_host_up));
		xml.setAttribute("nds_nb_host_up_with_service_problem", Integer.toString(this.nds_nb_host_up_with_service_problem));
		xml.setAttribute("nds_nb_host_down", Integer.toString(this.nds_nb_host_down));
		xml.setAttribute("nds_nb_host_unreachable", Integer.toString(this.nds_nb_host_unreachable));
		xml.setAttribute("nds_nb_host_acknowleged", Integer.toString(this.nds_nb_host_acknowleged));
		xml.setAttribute("nds_nb_host_downtime", Integer.toString(this.nds_nb_host_downtime));

		// A null list is replaced by an empty one, which writes no refs and stays set on the
		// object afterwards.
		if (this.hosts == null) {
			this.hosts = new ArrayList<>();
		}

		// Duplicate ids are written as they are unless computeFields has removed them first.
		for (String hostUUID : this.hosts) {

			Element host = new Element("ref");
			host.setAttribute("id", hostUUID);
			xml.addContent(host);

		}

		return xml;
	}

	public int getNds_nb_host_up() {
		return nds_nb_host_up;
	}

	public void setNds_nb_host_up(int nds_nb_host_up) {
		this.nds_nb_host_up = nds_nb_host_up;
	}

	public int getNds_nb_host_up_with_service_problem() {
		return nds_nb_host_up_with_service_problem;
	}

	public void setNds_nb_host_up_with_service_problem(int nds_nb_host_up_with_service_problem) {
		this.nds_nb_host_up_with_service_problem = nds_nb_host_up_with_service_problem;
	}

	public int getNds_nb_host_down() {
		return nds_nb_host_down;
	}

	public void setNds_nb_host_down(int nds_nb_host_down) {
		this.nds_nb_host_down = nds_nb_host_down;
	}

	public int getNds_nb_host_unreachable() {
		return nds_nb_host_unreachable;
	}

	public void setNds_nb_host_unreachable(int nds_nb_host_unreachable) {
		this.nds_nb_host_unreachable = nds_nb_host_unreachable;
	}

	public int getNds_nb_host_acknowleged() {
		return nds_nb_host_acknowleged;
	}

	public void setNds_nb_host_acknowleged(int nds_nb_host_acknowleged) {
		this.nds_nb_host_acknowleged = nds_nb_host_acknowleged;
	}

	public int getNds_nb_host_downtime() {
		return nds_nb_host_downtime;
	}

	public void setNds_nb_host_downtime(int nds_nb_host_downtime) {
		this.nds_nb_host_downtime = nds_nb_host_downtime;
	}
}
