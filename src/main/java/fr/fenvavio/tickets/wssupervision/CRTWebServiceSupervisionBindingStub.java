package fr.fenvavio.tickets.wssupervision;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis 1 client of the portal's SOAP 1.1 binding (document/literal wrapped). The headers set on
 * the stub (the "authenticate" header with the account) go with each call.
 */
public class CRTWebServiceSupervisionBindingStub extends org.apache.axis.client.Stub implements CRTWebServiceSupervisionPort {
    static final String NS = "urn:wssupervision";
    private static final QName DATA_SHEETS = new QName(NS, "DataSheets");
    private static final QName DATA_SHEET = new QName(NS, "DataSheet");

    public CRTWebServiceSupervisionBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        this.service = service == null ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    private Object invoke(String operation, QName returnType, Class<?> returnClass, Object[] parameters) throws java.rmi.RemoteException {
        try {
            OperationDesc oper = new OperationDesc();
            oper.setName(operation);
            for (int i = 0; i < parameters.length; i++) {
                oper.addParameter(new ParameterDesc(new QName(NS, "item"), ParameterDesc.IN, org.apache.axis.Constants.XSD_ANYTYPE, Object.class, false, false));
            }
            oper.setReturnType(returnType);
            oper.setReturnClass(returnClass);
            oper.setReturnQName(new QName(NS, "return"));
            oper.setStyle(Style.WRAPPED);
            oper.setUse(Use.LITERAL);

            Call call = (Call) service.createCall();
            // literal: the beans are mapped in the type mapping of no encoding
            call.setEncodingStyle(null);
            call.registerTypeMapping(DataSheets.class, DATA_SHEETS, BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
            call.registerTypeMapping(DataSheet.class, DATA_SHEET, BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
            call.setOperation(oper);
            call.setTargetEndpointAddress(cachedEndpoint);
            if (cachedTimeout != null) call.setTimeout(cachedTimeout);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI(NS + "#" + operation);
            call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
            call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
            call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
            call.setOperationName(new QName(NS, operation));
            setRequestHeaders(call);
            Object resp = call.invoke(parameters);
            if (resp instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException) resp;
            }
            return org.apache.axis.utils.JavaUtils.convert(resp, returnClass);
        } catch (javax.xml.rpc.ServiceException e) {
            throw org.apache.axis.AxisFault.makeFault(e);
        }
    }

    public Object[] authenticate(Object[] o) throws java.rmi.RemoteException {
        return (Object[]) invoke("authenticate", org.apache.axis.Constants.XSD_ANYTYPE, Object[].class, o);
    }

    public DataSheets getAllLinks() throws java.rmi.RemoteException {
        return (DataSheets) invoke("getAllLinks", DATA_SHEETS, DataSheets.class, new Object[] {});
    }
}
