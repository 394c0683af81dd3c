package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.io.Serializable;
import java.time.Duration;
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
 * HostModel internal representation.
 */
@XStreamAlias("host")
public class HostModel extends ElementModel implements Serializable {

  private static final Logger _log = LoggerFactory.getLogger(ElementModel.class);

  private static final long serialVersionUID = 1L;

  /**
   * Keyed by service id. Putting a service under an id already present replaces the earlier one.
   */
  private final ConcurrentMap<String, ServiceModel> services = new ConcurrentHashMap<>(1);

  private final ConcurrentMap<String, String> hostgroups = new ConcurrentHashMap<>(1);

  @XStreamAsAttribute
  @NDS(name = "last_time_up")
  protected ZonedDateTime lastTimeUp = ZonedDateTime.now();

  @XStreamAsAttribute
  @NDS(name = "last_time_down")
  protected ZonedDateTime lastTimeDown = ZonedDateTime.now();

  @XStreamAsAttribute
  @NDS(name = "last_time_unreachable")
  protected ZonedDateTime lastTimeUnreachable = ZonedDateTime.now();

  @XStreamAsAttribute
  @NDS(name = "obsessOverHost")
  protected boolean obsessOverHost = false;

  @XStreamAsAttribute
  @NDS(name = "address")
  protected String address = "";

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_ok")
  private int nds_nb_svc_ok = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_warning")
  private int nds_nb_svc_warning = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_critical")
  private int nds_nb_svc_critical = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_unknown")
  private int nds_nb_svc_unknown = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_acknowleged")
  private int nds_nb_svc_acknowleged = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_nb_svc_downtime")
  private int nds_nb_svc_downtime = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_state_duration")
  private long nds_state_duration = 0;

  @XStreamAsAttribute
  @NDS(name = "nds_state_svc_duration")
  private long nds_state_svc_duration = 0;

  /** Snmp community. */
  private String snmpCommunity = "";

  /** Snmp version. */
  private String snmpVersion = "";

  /** Unique ID set in Centreon. */
  private int centreonId = -1;

  /**
   * Default constructor for serializing/unmarshalling.
   */
  public HostModel() {

  }

  /**
   * Default contructor.
   * 
   * @param uuid
   *        UUID of this Host.
   */
  public HostModel(final String uuid) {
    super(uuid);
  }

  /**
   * Convenience method to allow JSON serialization of services map.
   * 
   * @return services collection.
   */
  @JsonIgnore
  public Collection<ServiceModel> getServicesValues() {
    // Returns a live view of the map. Services added or removed later show up in it.
    return services.values();
  }

  /**
   * Convenience method to allow JSON deserialization of services map.
   * 
   * @param values services collection.
   */
  @JsonIgnore
  public void setServicesValues(final Collection<ServiceModel> values) {
    // Adds to the services already held and never clears them. A value whose id is already present
    // replaces the earlier entry.
    for (final ServiceModel value : values) {
      services.put(value.getId(), value);
    }
  }

  /**
   * Getter of services.
   * 
   * @return services
   */
  public ConcurrentMap<String, ServiceModel> getServices() {
    return services;
  }

  /**
   * Get a specific service from this hosts.
   * 
   * @param uuid
   *        Service identifier to retrieve.
   * @return The Service object or null if uuid doesn't match.
   */
  public ServiceModel getService(final String uuid) {
    return services.get(uuid);
  }

  
  /**
   * Get last time the host is up.
   * 
   * @return the lastTimeUp
   */
  public ZonedDateTime getLastTimeUp() {
    return lastTimeUp;
  }

  
  /**
   * Get the last time the host is down.
   * 
   * @return the lastTimeDown
   */
  public ZonedDateTime getLastTimeDown() {
    return lastTimeDown;
  }

  
  /**
   * Get last time the host is unreachable.
   * 
   * @return the lastTimeUnreachable
   */
  public ZonedDateTime getLastTimeUnreachable() {
    return lastTimeUnreachable;
  }

  
  /**
   * Set last time the host is up.
   * 
   * @param lastTimeUp the new lastTimeUp
   */
  public void setLastTimeUp(final ZonedDateTime lastTimeUp) {
    this.lastTimeUp = lastTimeUp;
  }

  
  /**
   * Set last time the host is down.
   * 
   * @param lastTimeDown the new lastTimeDown
   */
  public void setLastTimeDown(final ZonedDateTime lastTimeDown) {
    this.lastTimeDown = lastTimeDown;
  }

  
  /**
   * Set last time the host is unreachable.
   * 
   * @param lastTimeUnreachable the new lastTimeUnreachable
   */
  public void setLastTimeUnreachable(final ZonedDateTime lastTimeUnreachable) {
    this.lastTimeUnreachable = lastTimeUnreachable;
  }

  /**
   * Convenience method to allow JSON serialization of hostgroups map.
   * 
   * @return hostgroups collection.
   */
  @JsonIgnore
  public Collection<String> getHostgroupsValues() {
    return hostgroups.values();
  }

  /**
   * Convenience method to allow JSON deserialization of hostgroups map.
   * 
   * @param values hostgroups collection.
   */
  @JsonIgnore
  public void setHostgroupsValues(final Collection<String> values) {
    for (final String value : values) {
      // Each name is stored as both key and value. parseXml instead stores hostgroup id mapped to
      // alias.
      hostgroups.put(value, value);
    }
  }

  /**
   * Getter of hostgroups.
   * 
   * @return hostgroups
   */
  public ConcurrentMap<String, String> getHostgroups() {
    return hostgroups;
  }

  /**
   * Get the address.
   * 
   * @return the address
   */
  public String getAddress() {
    return address;
  }

  /**
   * Set the address.
   * 
   * @param address the new address
   */
  public void setAddress(final String address) {
    this.address = address;
  }

  /**
   * Indicates whether host checks are being obsessed over.
   * 
   * @return the obsessOverHost
   */
  public boolean isObsessOverHost() {
    return obsessOverHost;
  }

  /**
   * Set obsess over host.
   * 
   * @param obsessOverHost the obsessOverHost to set
   */
  public void setObsessOverHost(final boolean obsessOverHost) {
    this.obsessOverHost = obsessOverHost;
  }

  /**
   * The same pattern, including the zone text, is used to parse the last_time attributes and to
   * write them, so whatever toXml writes can be read back.
   */
  private static final DateTimeFormatter formatter =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

  /**
   * Compute statistics.
   */
  public void computeFields() {

    // Each service is refreshed before the tallies below read its hard flag and current state.
    for (final ServiceModel nsm : services.values()) {
      nsm.updateStatusAndOuput();
      nsm.computeFields();
    }
    super.updateStatusAndOuput();

    // Determine service states
    nds_nb_svc_ok = 0;
    nds_nb_svc_warning = 0;
    nds_nb_svc_critical = 0;
    nds_nb_svc_unknown = 0;
    nds_nb_svc_acknowleged = 0;
    nds_nb_svc_downtime = 0;
    for (final ServiceModel nsm : services.values()) {
      // Precedence is acknowledged, then downtime, then hard state, so each service adds to at
      // most one counter. Soft-state services and states outside 0 to 3 are not counted, so the
      // six totals can add up to fewer than the number of services.
      if (nsm.isProblemHasBeenAcknowledged()) {
        nds_nb_svc_acknowleged++;
      } else if (nsm.isScheduledDowntimeDepth()) {
        nds_nb_svc_downtime++;
      } else if (nsm.isHard()) {
        switch (nsm.getCurrentState()) {
          case 0:
            nds_nb_svc_ok++;
            break;
          case 1:
            nds_nb_svc_warning++;
            break;
          case 2:
            nds_nb_svc_critical++;
            break;
          case 3:
            nds_nb_svc_unknown++;
            break;
          default:
            break;
        }
      }
    }

    // Seconds between the inherited lastStateChange and now. abs() keeps the result positive if
    // the change time lies ahead of the clock. For example, a change at 10:00:00 UTC read at
    // 10:05:30 UTC gives 330.
    nds_state_duration =
        Duration
            .between(lastStateChange.toInstant(), ZonedDateTime.now(ZoneId.of("UTC")).toInstant())
            .abs().getSeconds();

    // Counted from the earliest hard state change of the services; with no services it is 0.
    ZonedDateTime zdt = ZonedDateTime.now(ZoneId.of("UTC"));
    for (final ServiceModel nsm : services.values()) {
      if (zdt.isAfter(nsm.getLastHardStateChange())) {
        zdt = nsm.getLastHardStateChange();
      }
    }
    nds_state_svc_duration =
        Duration.between(zdt.toInstant(), ZonedDateTime.now(ZoneId.of("UTC")).toInstant()).abs()
            .getSeconds();

  }

  /**
   * Create an HostModel from all children of the specified Host Jdom2 element.
   * 
   * @param im
   *        the instance whose hostgroups are referenced by the host.
   * @param host
   *        the Jdom2 Host whose children will be used to create the HostModel.
   * @return a new HostModel
   */
  public static HostModel parseXml(final InstanceModel im, final Element host) {
    // The superclass overload reads the inherited attributes before the host-specific ones below.
    final HostModel hm = new HostModel();
    parseXml(hm, host);

    // The three time attributes must be present and match formatter. A missing or differently
    // shaped value throws and aborts the whole host.
    hm.setLastTimeUp(ZonedDateTime.parse(host.getAttributeValue("last_time_up"), formatter));
    hm.setLastTimeDown(ZonedDateTime.parse(host.getAttributeValue("last_time_down"), formatter));
    hm.setLastTimeUnreachable(ZonedDateTime.parse(host.getAttributeValue("last_time_unreachable"),
        formatter));
    // Anything other than a case-insensitive "true", including a missing attribute, reads as
    // false.
    hm.setObsessOverHost(Boolean.parseBoolean(host.getAttributeValue("obsess_over_host")));
    // Stored counts and durations are taken as written. They stay stale until computeFields runs
    // again, and a missing one throws NumberFormatException.
    hm.setNds_nb_svc_ok(Integer.parseInt(host.getAttributeValue("nds_nb_svc_ok")));
    hm.setNds_nb_svc_warning(Integer.parseInt(host.getAttributeValue("nds_nb_svc_warning")));
    hm.setNds_nb_svc_critical(Integer.parseInt(host.getAttributeValue("nds_nb_svc_critical")));
    hm.setNds_nb_svc_unknown(Integer.parseInt(host.getAttributeValue("nds_nb_svc_unknown")));
    hm.setNds_nb_svc_acknowleged(Integer.parseInt(host.getAttributeValue("nds_nb_svc_acknowleged")));
    hm.setNds_nb_svc_downtime(Integer.parseInt(host.getAttributeValue("nds_nb_svc_downtime")));
    hm.setNds_state_duration(Long.parseLong(host.getAttributeValue("nds_state_duration")));
    hm.setNds_state_svc_duration(Long.parseLong(host.getAttributeValue("nds_state_svc_duration")));

    // Hostgroup references are resolved against the instance, so the instance must hold its
    // hostgroups before hosts are parsed. An unknown id is skipped without notice.
    for (final Element hostgroup : host.getChildren("hostgroup")) {
      final HostGroupModel hgm = im.getHostgroup(hostgroup.getAttributeValue("id"));
      if (hgm != null) {
        hm.getHostgroups().put(hgm.getId(), hgm.getAlias());
      }
    }

    // A repeated service id keeps the service parsed last.
    for (final Element service : host.getChildren("service")) {
      final ServiceModel sm = ServiceModel.parseXml(service);
      hm.services.put(sm.getId(), sm);
    }

    return hm;
  }

  /**
   * Translates an HostModel into a “host” element.
   * 
   * @return A Jdom Element describing this host, deeply including services but not the parental
   *         context.
   */
  public Element toXml() {
    final Element xml = new Element("host");

    // Inherited attributes are written first, before the host-specific ones.
    super.addToXml(xml);

    // The setters accept null, and a null time here throws, which fails the whole host element.
    xml.setAttribute("last_time_up", lastTimeUp.format(formatter));
    xml.setAttribute("last_time_down", lastTimeDown.format(formatter));
    xml.setAttribute("last_time_unreachable", lastTimeUnreachable.format(formatter));
    // Attribute names here match the ones parseXml reads, which keeps the round trip intact.
    xml.setAttribute("obsess_over_host", Boolean.toString(obsessOverHost));
    xml.setAttribute("nds_nb_svc_ok", Integer.toString(nds_nb_svc_ok));
    xml.setAttribute("nds_nb_svc_warning", Integer.toString(nds_nb_svc_warning));
    xml.setAttribute("nds_nb_svc_critical", Integer.toString(nds_nb_svc_critical));
    xml.setAttribute("nds_nb_svc_unknown", Integer.toString(nds_nb_svc_unknown));
    xml.setAttribute("nds_nb_svc_acknowleged", Integer.toString(nds_nb_svc_acknowleged));
    xml.setAttribute("nds_nb_svc_downtime", Integer.toString(nds_nb_svc_downtime));
    xml.setAttribute("nds_state_duration", Long.toString(nds_state_duration));
    xml.setAttribute("nds_state_svc_duration", Long.toString(nds_state_svc_duration));

    // Each hostgroup is written as a reference by id. The stored value, which is the alias when it
    // came from parseXml, becomes both display_name and the element text.
    for (final String hg : hostgroups.keySet()) {
      final Element hostgroup = new Element("hostgroup");
      hostgroup.setAttribute("type", "ref");
      hostgroup.setAttribute("id", hg);
      hostgroup.setAttribute("display_name", hostgroups.get(hg));
      hostgroup.setText(hostgroups.get(hg));
      xml.addContent(hostgroup);
    }

    for (final ServiceModel nsm : services.values()) {
      if (nsm != null) {
        // A service that fails to serialise is logged and left out, and the remaining services are
        // still written.
        try {
          xml.addContent(nsm.toXml());
        } catch (final Exception e) {
          // SLF4J treats the trailing exception as the throwable, so the stack trace is logged
          // along with the id.
          _log.error("Can't create {}", nsm.getId(), e);
        }
      } else {
        _log.error("Cannot add an ServiceModel to " + getName());
      }
    }

    return xml;
  }

  
  
  /**
   * Get the nbr of services OK.
   * @return the nds_nb_svc_ok
   */
  public int getNds_nb_svc_ok() {
    return nds_nb_svc_ok;
  }

  
  /**
   * Set the nbr of services OK.
   * @param nds_nb_svc_ok the nds_nb_svc_ok to set
   */
  public void setNds_nb_svc_ok(final int nds_nb_svc_ok) {
    // computeFields overwrites this value, so a value set here lasts only until the next recount.
    this.nds_nb_svc_ok = nds_nb_svc_ok;
  }

  
  /**
   * Get the nbr of services WARNING.
   * @return the nds_nb_svc_warning
   */
  public int getNds_nb_svc_warning() {
    return nds_nb_svc_warning;
  }

  
  /**
   * Set the nbr of services WARNING.
   * @param nds_nb_svc_warning the nds_nb_svc_warning to set
   */
  public void setNds_nb_svc_warning(final int nds_nb_svc_warning) {
    this.nds_nb_svc_warning = nds_nb_svc_warning;
  }

  
  /**
   * Get the nbr of services CRITICAL.
   * @return the nds_nb_svc_critical
   */
  public int getNds_nb_svc_critical() {
    return nds_nb_svc_critical;
  }

  
  /**
   * Set the nbr of services CRITICAL.
   * @param nds_nb_svc_critical the nds_nb_svc_critical to set
   */
  public void setNds_nb_svc_critical(final int nds_nb_svc_critical) {
    this.nds_nb_svc_critical = nds_nb_svc_critical;
  }

  
  /**
   * Get the nbr of services UNKNOWN.
   * @return the nds_nb_svc_unknown
   */
  public int getNds_nb_svc_unknown() {
    return nds_nb_svc_unknown;
  }

  
  /**
   * Set the nbr of services UNKNOWN.
   * @param nds_nb_svc_unknown the nds_nb_svc_unknown to set
   */
  public void setNds_nb_svc_unknown(final int nds_nb_svc_unknown) {
    this.nds_nb_svc_unknown = nds_nb_svc_unknown;
  }

  
  /**
   * Get the nbr of services ACKNOWLEGED.
   * @return the nds_nb_svc_acknowleged
   */
  public int getNds_nb_svc_acknowleged() {
    return nds_nb_svc_acknowleged;
  }

  
  /**
   * Set the nbr of services ACKNOWLEGED.
   * @param nds_nb_svc_acknowleged the nds_nb_svc_acknowleged to set
   */
  public void setNds_nb_svc_acknowleged(final int nds_nb_svc_acknowleged) {
    this.nds_nb_svc_acknowleged = nds_nb_svc_acknowleged;
  }

  
  /**
   * Get the nbr of services in DOWNTIME.
   * @return the nds_nb_svc_downtime
   */
  public int getNds_nb_svc_downtime() {
    return nds_nb_svc_downtime;
  }

  
  /**
   * Set the nbr of services in DOWNTIME.
   * @param nds_nb_svc_downtime the nds_nb_svc_downtime to set
   */
  public void setNds_nb_svc_downtime(final int nds_nb_svc_downtime) {
    this.nds_nb_svc_downtime = nds_nb_svc_downtime;
  }

  
  /**
   * Get the state duration.
   * @return the nds_state_duration
   */
  public long getNds_state_duration() {
    return nds_state_duration;
  }

  
  /**
   * Set the state duration.
   * @param nds_state_duration the nds_state_duration to set
   */
  public void setNds_state_duration(final long nds_state_duration) {
    this.nds_state_duration = nds_state_duration;
  }

  
  /**
   * Get the longest service state duration.
   * @return the nds_state_svc_duration
   */
  public long getNds_state_svc_duration() {
    return nds_state_svc_duration;
  }

  
  /**
   * Set the longest service state duration.
   * @param nds_state_svc_duration the nds_state_svc_duration to set
   */
  public void setNds_state_svc_duration(final long nds_state_svc_duration) {
    this.nds_state_svc_duration = nds_state_svc_duration;
  }

  
  /**
   * Get the SNMP Community.
   * @return the snmpCommunity
   */
  public String getSnmpCommunity() {
    return snmpCommunity;
  }

  
  /**
   * Set the SNMPCommunity.
   * @param snmpCommunity the snmpCommunity to set
   */
  public void setSnmpCommunity(final String snmpCommunity) {
    this.snmpCommunity = snmpCommunity;
  }

  
  /**
   * Get the SNMP version.
   * @return the snmpVersion
   */
  public String getSnmpVersion() {
    return snmpVersion;
  }

  
  /**
   * Set the SNMPVersion.
   * @param snmpVersion the snmpVersion to set
   */
  public void setSnmpVersion(final String snmpVersion) {
    this.snmpVersion = snmpVersion;
  }

  
  /**
   * Get the unique ID assigned by Centreon.
   * @return the centreonId
   */
  public int getCentreonId() {
    return centreonId;
  }

  
  /**
   * Set the unique ID assigned by Centreon.
   * @param centreonId the centreonId to set
   */
  public void setCentreonId(final int centreonId) {
    this.centreonId = centreonId;
  }

}
