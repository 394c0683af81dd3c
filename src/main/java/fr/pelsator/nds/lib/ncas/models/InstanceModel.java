package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance model, holding the hosts and hostgroups of a collector instance.
 */
@XStreamAlias("instance")
public class InstanceModel extends AbstractElementModel {

  private static final Logger _log = LoggerFactory.getLogger(InstanceModel.class);

  private static final long serialVersionUID = 1L;

  @XStreamAsAttribute
  @NDS(name = "id")
  protected String instanceId;

  @XStreamAsAttribute
  @NDS(name = "status_update_time")
  protected ZonedDateTime statusUpdateTime = null;

  /**
   * Stays null until set, and toXml throws while either time is null.
   */
  @XStreamAsAttribute
  @NDS(name = "program_start_time")
  protected ZonedDateTime programStartTime = null;

  @XStreamAsAttribute
  @NDS(name = "active")
  protected boolean active = true;

  /**
   * Starts true. setProgramStartTime recomputes it on every call.
   */
  @XStreamAsAttribute
  protected boolean programRestarted = true;

  @XStreamAsAttribute
  protected boolean notificationsEnabled = false;

  private ConcurrentMap<String, HostModel> hosts = new ConcurrentHashMap<>(1);

  private ConcurrentMap<String, HostGroupModel> hostgroups = new ConcurrentHashMap<>(1);

  /**
   * Default constructor for serializing/unmarshalling.
   */
  public InstanceModel() {

  }

  /**
   * Default contructor, for a NAGIOS instance.
   * 
   * @param uuid UUID of this Instance.
   */
  public InstanceModel(final String uuid) {
    // Instances built from a uuid alone are typed NAGIOS.
    super(CollectorModelType.NAGIOS, uuid);
  }

  /**
   * Default contructor.
   * 
   * @param type from a controlled list of possible types for discrimination.
   * @param uuid UUID of this Instance.
   */
  public InstanceModel(final CollectorModelType type, final String uuid) {
    super(type, uuid);
  }

  /**
   * Getter of instanceId.
   * 
   * @return instance id field.
   */
  public String getInstanceId() {
    return instanceId;
  }

  /**
   * Setter of instanceId.
   * 
   * @param instanceId id field.
   */
  public void setInstanceId(final String instanceId) {
    this.instanceId = instanceId;
  }

  /**
   * Getter of statusUpdateTime.
   * 
   * @return statusUpdateTime
   */
  public ZonedDateTime getStatusUpdateTime() {
    return statusUpdateTime;
  }

  /**
   * Setter of statusUpdateTime.
   * 
   * @param statusUpdateTime to set
   */
  public void setStatusUpdateTime(final ZonedDateTime statusUpdateTime) {
    this.statusUpdateTime = statusUpdateTime;
  }

  /**
   * Getter of programStartTime.
   * 
   * @return programStartTime
   */
  public ZonedDateTime getProgramStartTime() {
    return programStartTime;
  }

  /**
   * Setter of programStartTime.
   * 
   * @param programStartTime to set
   */
  public void setProgramStartTime(final ZonedDateTime programStartTime) {
    // Checks for restarted collector
    setProgramRestarted(this.programStartTime == null || programStartTime == null ? true
        : !this.programStartTime.equals(programStartTime));

    // Assigned only after the comparison above has read the previous value. The flag ends up false
    // only when a non-null time equal to the previous one is set again. ZonedDateTime equality
    // also compares the zone, so the same instant in another zone counts as a restart.
    this.programStartTime = programStartTime;
  }

  /**
   * Getter, backed by jdom2 instance parser.
   * 
   * @return active active field.
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Setter, backed by jdom2 instance parser.
   * 
   * @param active source active field.
   */
  public void setActive(final boolean active) {
    this.active = active;
  }

  /**
   * Convenience method to allow JSON serialization of hosts map.
   * 
   * @return hosts collection.
   */
  @JsonIgnore
  public Collection<HostModel> getHostsValues() {
    // Live view of the map.
    return hosts.values();
  }

  /**
   * Convenience method to allow JSON deserialization of hosts map.
   * 
   * @param values hosts collection.
   */
  @JsonIgnore
  public void setHostsValues(final Collection<HostModel> values) {
    // Merges into the current hosts without clearing them. A repeated id replaces the earlier
    // host.
    for (final HostModel value : values) {
      hosts.put(value.getId(), value);
    }
  }

  /**
   * Getter of hosts.
   * 
   * @return hosts
   */
  public ConcurrentMap<String, HostModel> getHosts() {
    return hosts;
  }

  /**
   * Get a host from all those in the instance.
   * 
   * @param uuid host identifier to retrieve.
   * @return an hostmodel.
   */
  public HostModel getHost(final String uuid) {
    return hosts.get(uuid);
  }

  /**
   * Get an hostgroup from all those in the instance.
   * 
   * @param uuid hostgroup identifier to retrieve.
   * @return an hostgroupmodel.
   */
  public HostGroupModel getHostgroup(final String uuid) {
    return hostgroups.get(uuid);
  }

  /**
   * Convenience method to allow JSON serialization of hostgroups map.
   * 
   * @return hostgroups collection.
   */
  @JsonIgnore
  public Collection<HostGroupModel> getHostgroupsValues() {
    return hostgroups.values();
  }

  /**
   * Convenience method to allow JSON deserialization of hostgroups map.
   * 
   * @param values hostgroups collection.
   */
  @JsonIgnore
  public void setHostgroupsValues(final Collection<HostGroupModel> values) {
    for (final HostGroupModel value : values) {
      hostgroups.put(value.getId(), value);
    }
  }

  /**
   * Getter of hostgroups.
   * 
   * @return hostgroups
   */
  public ConcurrentMap<String, HostGroupModel> getHostgroups() {
    return hostgroups;
  }

  /**
   * Getter of programRestarted.
   * 
   * @return programRestarted
   */
  public boolean isProgramRestarted() {
    return programRestarted;
  }

  /**
   * Setter of programRestarted.
   * 
   * @param programRestarted to set
   */
  public void setProgramRestarted(final boolean programRestarted) {
    this.programRestarted = programRestarted;
  }

  /**
   * Getter of notificationsEnabled.
   * 
   * @return notificationsEnabled
   */
  public boolean isNotificationsEnabled() {
    return notificationsEnabled;
  }

  /**
   * Setter of notificationsEnabled.
   * 
   * @param notificationsEnabled to set
   */
  public void setNotificationsEnabled(final boolean notificationsEnabled) {
    this.notificationsEnabled = notificationsEnabled;
  }

  /**
   * formatter has no zone field, so toXml prints each time converted to GMT and appends a literal
   * GMT. formatter2 reads that suffix back as the zone.
   */
  private static final DateTimeFormatter formatter = DateTimeFormatter
      .ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter formatter2 = DateTimeFormatter
      .ofPattern("yyyy-MM-dd HH:mm:ss z");

  /**
   * Compute statistics.
   */
  public void computeFields() {

    // Hosts are refreshed before hostgroups, and each hostgroup is then handed this instance.
    for (final HostModel h : getHosts().values()) {
      h.computeFields();
    }

    for (final HostGroupModel hg : getHostgroups().values()) {
      hg.computeFields(this);
    }
  }

  /**
   * Create an InstanceModel from all children of the specified Instance jdom2 element.
   * 
   * @param instance the jdom2 XML representation of an Instance element.
   * @return a new InstanceModel.
   */
  public static InstanceModel parseXml(final Element instance) {
    final InstanceModel im = new InstanceModel();

    im.setId(instance.getAttributeValue("id"));
    im.setName(instance.getAttributeValue("name"));
    im.setAlias(instance.getAttributeValue("alias"));
    // A missing attribute reads as false, although the field itself defaults to true.
    im.setActive(Boolean.parseBoolean(instance.getAttributeValue("active")));
    // The instance is new, so the previous start time is null and every parsed instance comes out
    // flagged as restarted.
    im.setProgramStartTime(ZonedDateTime.parse(instance.getAttributeValue("program_start_time"),
        formatter2));
    im.setStatusUpdateTime(ZonedDateTime.parse(instance.getAttributeValue("status_update_time"),
        formatter2));

    im.hostgroups = new ConcurrentHashMap<>(1);
    im.hosts = new ConcurrentHashMap<>(1);

    // Hostgroups must be loaded before hosts, because HostModel.parseXml resolves each host's
    // hostgroup ids through im.getHostgroup. In the other order, every link from a host to its
    // hostgroups would be dropped.
    for (final Element hostgroup : instance.getChildren("hostgroup")) {
      final HostGroupModel hgm = HostGroupModel.parseXml(hostgroup);
      im.hostgroups.put(hgm.getId(), hgm);
    }

    for (final Element host : instance.getChildren("host")) {
      final HostModel hm = HostModel.parseXml(im, host);
      im.hosts.put(hm.getId(), hm);
    }

    return im;
  }

  /**
   * Translates an InstanceModel into an “instance” element.
   * 
   * @return A Jdom Element describing this instance, deeply including children but not metadata.
   */
  public Element toXml() {
    // Serialising recomputes statistics first. This rewrites the counters and durations of every
    // host and service, so the written values reflect the time of the call.
    computeFields();

    final Element xml = new Element("instance");
    xml.setAttribute("id", getId());
    xml.setAttribute("name", name);
    // Only alias is given a fallback for null. JDOM2 rejects a null attribute value.
    xml.setAttribute("alias", alias == null ? "" : alias);
    xml.setAttribute("active", Boolean.toString(active));
    // Both times must be set before calling this, since formatting a null time throws.
    xml.setAttribute("program_start_time", formatter.format(programStartTime.withZoneSameInstant(ZoneId.of("GMT"))) + " GMT");
    xml.setAttribute("status_update_time", formatter.format(statusUpdateTime.withZoneSameInstant(ZoneId.of("GMT"))) + " GMT");

    if (hostgroups == null) {
      hostgroups = new ConcurrentHashMap<>(1);
    }
    if (hosts == null) {
      hosts = new ConcurrentHashMap<>(1);
    }

    for (final HostGroupModel nhgm : hostgroups.values()) {
      if (nhgm != null) {
        // A hostgroup that fails to serialise is logged and skipped, and the rest of the instance
        // is still written.
        try {
          xml.addContent(nhgm.toXml(this));
        } catch (final Exception e) {
          _log.error("Can't create {}", nhgm.getId(), e);
        }
      } else {
        _log.error("Cannot add an HostGroupModel to {}", getName());
      }
    }

    for (final HostModel nhm : hosts.values()) {
      if (nhm != null) {
        // A host that fails to serialise is logged and skipped in the same way.
        try {
          xml.addContent(nhm.toXml());
        } catch (final Exception e) {
          _log.error("Can't create {}", nhm.getId(), e);
        }
      } else {
        _log.error("Cannot add an HostModel to {}", getName());
      }
    }

    return xml;
  }

}
