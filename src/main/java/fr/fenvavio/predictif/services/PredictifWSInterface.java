/*
 * JAX-RPC service contract that supplies the SOAP 1.1 port stub, either at its default address or
 * at a URL the caller passes.
 */
package fr.fenvavio.predictif.services;

public interface PredictifWSInterface extends javax.xml.rpc.Service {
    public java.lang.String getPredictifWSInterfaceHttpSoap11EndpointAddress();

    public PredictifWSInterfacePortType getPredictifWSInterfaceHttpSoap11Endpoint() throws javax.xml.rpc.ServiceException;

    public PredictifWSInterfacePortType getPredictifWSInterfaceHttpSoap11Endpoint(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
