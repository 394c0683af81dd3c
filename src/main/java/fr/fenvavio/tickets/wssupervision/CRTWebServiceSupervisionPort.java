/*
 * Remote contract of the supervision web service: authenticate exchanges object arrays, and
 * getAllLinks returns a DataSheets result.
 */
package fr.fenvavio.tickets.wssupervision;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CRTWebServiceSupervisionPort extends Remote {
    public Object[] authenticate(Object[] o) throws RemoteException;
    public DataSheets getAllLinks() throws RemoteException;
}
