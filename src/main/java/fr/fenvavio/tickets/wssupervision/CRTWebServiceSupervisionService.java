/*
 * Service-level lookup for the supervision port: the stored port address, the port at that
 * address, or a port bound to a caller-supplied URL.
 */
package fr.fenvavio.tickets.wssupervision;

public interface CRTWebServiceSupervisionService extends javax.xml.rpc.Service {
    public String getCRTWebServiceSupervisionPortAddress();

    public fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort getCRTWebServiceSupervisionPort() throws javax.xml.rpc.ServiceException;

    public fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort getCRTWebServiceSupervisionPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
