/*
 * Plain public-field record pairing a host and service with their ids, group name and storage
 * type.
 */
package fr.pelsator.nds.ncas.mysql;

public class PerformanceDetail {
    
   
    public int index_data_id;    
    public String host_name;
    public String service_description;
    public int storage_type;
    public String hostgroup_name;    
    public int host_id;
    public int service_id;
}
