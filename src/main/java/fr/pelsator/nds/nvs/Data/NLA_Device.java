/*
 * Adds a virtual host id and a state to NDS_Device, both defaulting to -1.
 */
package fr.pelsator.nds.nvs.Data;

public class NLA_Device extends NDS_Device
{

    public int virtualHost_id = -1;

    public int state = -1;
}
