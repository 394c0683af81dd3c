package fr.fenvavio.predictif.services;

/**
 * JAX-RPC service of the Predictif endpoint over Axis 1: hands out SOAP 1.1 binding stubs.
 */
public class PredictifWSInterfaceLocator extends org.apache.axis.client.Service implements PredictifWSInterface {
    private static final long serialVersionUID = 1L;

    private java.lang.String PredictifWSInterfaceHttpSoap11Endpoint_address = "http://localhost:8080/predictif/services/PredictifWSInterface";

    public PredictifWSInterfaceLocator() {
    }

    /**
     * The engine configuration carries the transports, for example an SSL one.
     */
    public PredictifWSInterfaceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public java.lang.String getPredictifWSInterfaceHttpSoap11EndpointAddress() {
        return PredictifWSInterfaceHttpSoap11Endpoint_address;
    }

    public PredictifWSInterfacePortType getPredictifWSInterfaceHttpSoap11Endpoint() throws javax.xml.rpc.ServiceException {
        try {
            return getPredictifWSInterfaceHttpSoap11Endpoint(new java.net.URL(PredictifWSInterfaceHttpSoap11Endpoint_address));
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public PredictifWSInterfacePortType getPredictifWSInterfaceHttpSoap11Endpoint(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            return new PredictifWSInterfaceSoap11BindingStub(portAddress, this);
        } catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }
}
