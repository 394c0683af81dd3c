/*
 * Holds the settings of a remote SNMP set action, parsed from one semicolon-separated string in
 * the constructor, with getters and setters for changing them afterwards.
 */
package fr.pelsator.nds.lib.player.models.ActionsModels;

public class ActionRemoteSnmpSetModel extends ActionModel{
    private String address = "";
    private String community = "";
    private int port = 161;
    private int version = 2;
    private String oid = "";
    private String oidType = "INTEGER";
    private String oidValue = "24";

    /**
     * For example "host;161;2;oid;public;INTEGER=5" gives address host, port 161, version 2, oid
     * oid, community public, oidType INTEGER and oidValue 5.
     */
    public ActionRemoteSnmpSetModel(String arg) {
        //arg format: "xx.xx.xx.xx;port;version;OID;community;TYPE=VALUE"

        this.setType(ActionModel.TYPE.REMOTE_SNMPSET);

        // Fields are assigned in order, so if parsing stops early (null arg, missing part,
        // non-numeric port or version) the fields already set keep their parsed values and the
        // rest keep the defaults above; with no '=' in the last part, oidType takes the whole part
        // and oidValue stays "24".
        try {
            // The limit of 6 keeps any further semicolons inside the last part.
            String[] args = arg.split(";", 6);
            this.address = args[0];
            this.port = Integer.parseInt(args[1]);
            this.version = Integer.parseInt(args[2]);
            this.oid = args[3];
            this.community = args[4];

            // Limit 2 splits only at the first '=', so a value containing '=' stays whole.
            String[] typeValue = args[5].split("=", 2);
            this.oidType = typeValue[0];
            this.oidValue = typeValue[1];
        }
        catch (Exception e) {
            // mal renseigné il y a valeur par défaut
        }
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getOid() { return oid; }

    public String getOidType() {
        return oidType;
    }

    public String getOidValue() {
        return oidValue;
    }

    public void setAddress(String address) { this.address = address; }

    public void setPort(int port) {
        this.port = port;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setOidType(String oidType) {
        this.oidType = oidType;
    }

    public void setOidValue(String value) {
        this.oidValue = value;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }
}
