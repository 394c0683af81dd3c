package fr.fenvavio.predictif.services;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis 1 client of the Predictif SOAP 1.1 binding (document/literal wrapped): each call sends the
 * operation element with its parameter and reads the "return" elements of the answer.
 */
public class PredictifWSInterfaceSoap11BindingStub extends org.apache.axis.client.Stub implements PredictifWSInterfacePortType {
    private static final String NS = "http://services.predictif.fenvavio.fr";
    private static final String XSD_NS = "http://nonlinear.data.predictif.fenvavio.fr/xsd";
    private static final QName XSD_STRING = org.apache.axis.Constants.XSD_STRING;
    private static final QName XSD_LONG = org.apache.axis.Constants.XSD_LONG;
    private static final QName XSD_BOOLEAN = org.apache.axis.Constants.XSD_BOOLEAN;
    private static final QName CHANNEL_BEAN = new QName(XSD_NS, "ChannelBean");
    private static final QName FIELD_TYPE_BEAN = new QName(XSD_NS, "NonLinearProgramFieldTypeBean");

    public PredictifWSInterfaceSoap11BindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        this.service = service == null ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    private Object invoke(String operation, QName returnType, Class<?> returnClass, String parameter, String value) throws java.rmi.RemoteException {
        try {
            OperationDesc oper = new OperationDesc();
            oper.setName(operation);
            if (parameter != null) {
                oper.addParameter(new ParameterDesc(new QName(NS, parameter), ParameterDesc.IN, XSD_STRING, String.class, false, false));
            }
            oper.setReturnType(returnType);
            oper.setReturnClass(returnClass);
            oper.setReturnQName(new QName(NS, "return"));
            oper.setStyle(Style.WRAPPED);
            oper.setUse(Use.LITERAL);

            Call call = (Call) service.createCall();
            call.registerTypeMapping(ChannelBean.class, CHANNEL_BEAN, BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
            call.registerTypeMapping(NonLinearProgramFieldTypeBean.class, FIELD_TYPE_BEAN, BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
            call.setOperation(oper);
            call.setTargetEndpointAddress(cachedEndpoint);
            if (cachedTimeout != null) call.setTimeout(cachedTimeout);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI("urn:" + operation);
            call.setEncodingStyle(null);
            call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
            call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
            call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
            call.setOperationName(new QName(NS, operation));
            Object resp = call.invoke(parameter == null ? new Object[] {} : new Object[] { value });
            if (resp instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException) resp;
            }
            return org.apache.axis.utils.JavaUtils.convert(resp, returnClass);
        } catch (javax.xml.rpc.ServiceException e) {
            throw org.apache.axis.AxisFault.makeFault(e);
        }
    }

    public Boolean getLastConductorCollectSuceeded() throws java.rmi.RemoteException {
        return (Boolean) invoke("getLastConductorCollectSuceeded", XSD_BOOLEAN, Boolean.class, null, null);
    }

    public String getNonLinearChannelCounters() throws java.rmi.RemoteException {
        return (String) invoke("getNonLinearChannelCounters", XSD_STRING, String.class, null, null);
    }

    public String[] getElementPositioningRuleListKeys() throws java.rmi.RemoteException {
        return (String[]) invoke("getElementPositioningRuleListKeys", XSD_STRING, String[].class, null, null);
    }

    public ChannelBean[] getExistingNonLinearChannels() throws java.rmi.RemoteException {
        return (ChannelBean[]) invoke("getExistingNonLinearChannels", CHANNEL_BEAN, ChannelBean[].class, null, null);
    }

    public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws java.rmi.RemoteException {
        return (NonLinearProgramFieldTypeBean[]) invoke("getExistingNonLinearProgramFieldTypes", FIELD_TYPE_BEAN, NonLinearProgramFieldTypeBean[].class, null, null);
    }

    public String getUrgentAlertsOnSubtitleMetrics() throws java.rmi.RemoteException {
        return (String) invoke("getUrgentAlertsOnSubtitleMetrics", XSD_STRING, String.class, null, null);
    }

    public String[] getExistingIndicatorIdSet() throws java.rmi.RemoteException {
        return (String[]) invoke("getExistingIndicatorIdSet", XSD_STRING, String[].class, null, null);
    }

    public Long getUrgentAlertsOnHrMetricsDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getUrgentAlertsOnHrMetricsDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String[] getExistingOutputStackIds(String elementPositioningRuleListKey) throws java.rmi.RemoteException {
        return (String[]) invoke("getExistingOutputStackIds", XSD_STRING, String[].class, "elementPositioningRuleListKey", elementPositioningRuleListKey);
    }

    public Long getWorkflowsDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getWorkflowsDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String getWorkflows() throws java.rmi.RemoteException {
        return (String) invoke("getWorkflows", XSD_STRING, String.class, null, null);
    }

    public Long getUrgentAlertsOnSubtitleMetricsDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getUrgentAlertsOnSubtitleMetricsDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String[] getExistingPlaylistEventCategories() throws java.rmi.RemoteException {
        return (String[]) invoke("getExistingPlaylistEventCategories", XSD_STRING, String[].class, null, null);
    }

    public Long getPlaylistsDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getPlaylistsDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String getPlaylists() throws java.rmi.RemoteException {
        return (String) invoke("getPlaylists", XSD_STRING, String.class, null, null);
    }

    public Long getNonLinearProgramsDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getNonLinearProgramsDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String getUrgentAlertsOnHrMetrics() throws java.rmi.RemoteException {
        return (String) invoke("getUrgentAlertsOnHrMetrics", XSD_STRING, String.class, null, null);
    }

    public String getIngestElementWorkflows(String ingestElementPositioningRuleListKey) throws java.rmi.RemoteException {
        return (String) invoke("getIngestElementWorkflows", XSD_STRING, String.class, "ingestElementPositioningRuleListKey", ingestElementPositioningRuleListKey);
    }

    public Long getNonLinearChannelCountersDataVersion() throws java.rmi.RemoteException {
        return (Long) invoke("getNonLinearChannelCountersDataVersion", XSD_LONG, Long.class, null, null);
    }

    public String[] getExistingPlaylistChannels() throws java.rmi.RemoteException {
        return (String[]) invoke("getExistingPlaylistChannels", XSD_STRING, String[].class, null, null);
    }

    public Boolean getLastPlaylistCollectSuceeded() throws java.rmi.RemoteException {
        return (Boolean) invoke("getLastPlaylistCollectSuceeded", XSD_BOOLEAN, Boolean.class, null, null);
    }

    public String[] getExistingNonLinearChannelCounters() throws java.rmi.RemoteException {
        return (String[]) invoke("getExistingNonLinearChannelCounters", XSD_STRING, String[].class, null, null);
    }

    public String getNonLinearPrograms() throws java.rmi.RemoteException {
        return (String) invoke("getNonLinearPrograms", XSD_STRING, String.class, null, null);
    }

    public Long getIngestElementWorkflowsDataVersion(String elementPositioningRuleListKey) throws java.rmi.RemoteException {
        return (Long) invoke("getIngestElementWorkflowsDataVersion", XSD_LONG, Long.class, "elementPositioningRuleListKey", elementPositioningRuleListKey);
    }

    public Boolean getLastIngestCollectSuceeded() throws java.rmi.RemoteException {
        return (Boolean) invoke("getLastIngestCollectSuceeded", XSD_BOOLEAN, Boolean.class, null, null);
    }
}
