/*
 * Delegates both port calls to a stub obtained from CRTWebServiceSupervisionServiceLocator,
 * rebuilding it whenever it is null before a call or in getCRTWebServiceSupervisionPort. The
 * endpoint address is kept in _endpoint and mirrored into the stub's javax.xml.rpc endpoint
 * property, so callers can read or change the target without touching the stub.
 */
package fr.fenvavio.tickets.wssupervision;

public class CRTWebServiceSupervisionPortProxy implements fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort {
  private String _endpoint = null;
  private fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort cRTWebServiceSupervisionPort = null;
  
  public CRTWebServiceSupervisionPortProxy() {
    _initCRTWebServiceSupervisionPortProxy();
  }
  
  public CRTWebServiceSupervisionPortProxy(String endpoint) {
    _endpoint = endpoint;
    _initCRTWebServiceSupervisionPortProxy();
  }
  
  private void _initCRTWebServiceSupervisionPortProxy() {
    try {
      cRTWebServiceSupervisionPort = (new fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionServiceLocator()).getCRTWebServiceSupervisionPort();
      if (cRTWebServiceSupervisionPort != null) {
        // An endpoint given to the constructor overrides the stub's address; without one, the
        // stub's own default address is copied back so getEndpoint reports it.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)cRTWebServiceSupervisionPort)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)cRTWebServiceSupervisionPort)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    // Before the stub exists the address is only stored; the next init applies it because
    // _endpoint is then non-null.
    if (cRTWebServiceSupervisionPort != null)
      ((javax.xml.rpc.Stub)cRTWebServiceSupervisionPort)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public fr.fenvavio.tickets.wssupervision.CRTWebServiceSupervisionPort getCRTWebServiceSupervisionPort() {
    if (cRTWebServiceSupervisionPort == null)
      _initCRTWebServiceSupervisionPortProxy();
    return cRTWebServiceSupervisionPort;
  }
  
  public java.lang.Object[] authenticate(java.lang.Object[] login) throws java.rmi.RemoteException{
    // If the locator threw ServiceException, the stub is still null here and init is attempted
    // again on each call.
    if (cRTWebServiceSupervisionPort == null)
      _initCRTWebServiceSupervisionPortProxy();
    return cRTWebServiceSupervisionPort.authenticate(login);
  }
  
  public fr.fenvavio.tickets.wssupervision.DataSheets getAllLinks() throws java.rmi.RemoteException{
    if (cRTWebServiceSupervisionPort == null)
      _initCRTWebServiceSupervisionPortProxy();
    return cRTWebServiceSupervisionPort.getAllLinks();
  }
  
  
}
