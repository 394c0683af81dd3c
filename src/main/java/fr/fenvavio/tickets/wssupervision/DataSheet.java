package fr.fenvavio.tickets.wssupervision;

/**
 * Data sheet of a customer link on the portal: the site and its router (bean of the service, exchanged by SOAP).
 */
public class DataSheet implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String data_sheet_ref;

    private String data_sheet_entity_name;

    private String data_sheet_org;

    private String data_sheet_hostgroup;

    private String data_sheet_status;

    private String data_sheet_equipment_ref;

    private String data_sheet_snmp_version;

    private String data_sheet_snmp_community;

    private String data_sheet_vrf;

    private String data_sheet_ip;

    private String data_sheet_comment;

    public String getData_sheet_ref() {
        return data_sheet_ref;
    }

    public void setData_sheet_ref(String data_sheet_ref) {
        this.data_sheet_ref = data_sheet_ref;
    }

    public String getData_sheet_entity_name() {
        return data_sheet_entity_name;
    }

    public void setData_sheet_entity_name(String data_sheet_entity_name) {
        this.data_sheet_entity_name = data_sheet_entity_name;
    }

    public String getData_sheet_org() {
        return data_sheet_org;
    }

    public void setData_sheet_org(String data_sheet_org) {
        this.data_sheet_org = data_sheet_org;
    }

    public String getData_sheet_hostgroup() {
        return data_sheet_hostgroup;
    }

    public void setData_sheet_hostgroup(String data_sheet_hostgroup) {
        this.data_sheet_hostgroup = data_sheet_hostgroup;
    }

    public String getData_sheet_status() {
        return data_sheet_status;
    }

    public void setData_sheet_status(String data_sheet_status) {
        this.data_sheet_status = data_sheet_status;
    }

    public String getData_sheet_equipment_ref() {
        return data_sheet_equipment_ref;
    }

    public void setData_sheet_equipment_ref(String data_sheet_equipment_ref) {
        this.data_sheet_equipment_ref = data_sheet_equipment_ref;
    }

    public String getData_sheet_snmp_version() {
        return data_sheet_snmp_version;
    }

    public void setData_sheet_snmp_version(String data_sheet_snmp_version) {
        this.data_sheet_snmp_version = data_sheet_snmp_version;
    }

    public String getData_sheet_snmp_community() {
        return data_sheet_snmp_community;
    }

    public void setData_sheet_snmp_community(String data_sheet_snmp_community) {
        this.data_sheet_snmp_community = data_sheet_snmp_community;
    }

    public String getData_sheet_vrf() {
        return data_sheet_vrf;
    }

    public void setData_sheet_vrf(String data_sheet_vrf) {
        this.data_sheet_vrf = data_sheet_vrf;
    }

    public String getData_sheet_ip() {
        return data_sheet_ip;
    }

    public void setData_sheet_ip(String data_sheet_ip) {
        this.data_sheet_ip = data_sheet_ip;
    }

    public String getData_sheet_comment() {
        return data_sheet_comment;
    }

    public void setData_sheet_comment(String data_sheet_comment) {
        this.data_sheet_comment = data_sheet_comment;
    }
}
