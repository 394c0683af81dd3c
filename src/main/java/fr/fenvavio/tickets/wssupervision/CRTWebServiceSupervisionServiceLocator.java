package fr.fenvavio.tickets.wssupervision;

/**
 * JAX-RPC service of the customer portal's supervision web service over Axis 1: hands out SOAP 1.1
 * binding stubs.
 */
public class CRTWebServiceSupervisionServiceLocator extends org.apache.axis.client.Service implements CRTWebServiceSupervisionService {
    private static final long serialVersionUID = 1L;

    private java.lang.String CRTWebServiceSupervisionPort_address = "http://localhost/wssupervision";

    public CRTWebServiceSupervisionServiceLocator() {
    }

    public java.lang.String getCRTWebServiceSupervisionPortAddress() {
        return CRTWebServiceSupervisionPort_address;
    }

    public CRTWebServiceSupervisionPort getCRTWebServiceSupervisionPort() throws javax.xml.rpc.ServiceException {
        try {
            return getCRTWebServiceSupervisionPort(new java.net.URL(CRTWebServiceSupervisionPort_address));
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public CRTWebServiceSupervisionPort getCRTWebServiceSupervisionPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            return new CRTWebServiceSupervisionBindingStub(portAddress, this);
        } catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }
}
