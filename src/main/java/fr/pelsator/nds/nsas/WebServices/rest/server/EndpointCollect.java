/*
 * Serves routes under /collect that read the collector tree and write monitoring results and
 * geographic positions into it. The two GET reads return MonitoringSharedMemory collectors and
 * StatusSharedMemory collector status as they stand. The two push routes forward each raw result,
 * with its sourceId, to NDSCollectorUtils, which stores it in that source's CollectorModel. The
 * two geo routes take their values from request headers and rebuild element keys with
 * SupElementUUID using a fixed group id of "1". They then set coordinates on an existing host or
 * service. Every write route first requires a live ServerController and otherwise throws
 * ServerNotRunningException.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.commons.models.BasicRawDataModel;
import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Exception.InvalidDataException;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/collect")
public class EndpointCollect extends AbstractEndpoint{

	@Path("/getCollectorsData")
	@GET
	public Response getCollectorsData() {
		return Response.ok(MonitoringSharedMemory.getInstance().getCollectors()).build();
	}
	
	@Path("/getCollectorStatus")
	@GET
	public Response getCollectorsStatus() {
		return Response.ok(StatusSharedMemory.getInstance().getCollectorsStatus()).build();
	}
	
	@Path("/pushMultipleRawData")
	@POST
	public boolean pushMultipleRawData(MultipleRawDataModel data) throws ServerNotRunningException{
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			// Each item goes through setRawDataInStore, which checks the server again, so if the
			// server stops mid-loop the earlier items stay stored and the exception surfaces after
			// them.
			if(data.getBasics() != null)
				for(BasicRawDataModel value : data.getBasics())
					EndpointCollect.setRawDataInStore(value.getSourceId(), value.getGroupId(), value.getSystemId(), value.getServiceId(), value.getServiceName(), value.getState(), value.getDateTime(), value.getExpirationTime(), value.getExpirationOutput(),value.getOutput(), value.getPerfdata());
			return true;
		}
		throw new ServerNotRunningException("Server not running");
	}
	
	@Path("/pushBasicRawData")
	@POST
	public boolean pushBasicRawData(BasicRawDataModel value) throws ServerNotRunningException{
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			EndpointCollect.setRawDataInStore(value.getSourceId(), value.getGroupId(), value.getSystemId(), value.getServiceId(), value.getServiceName(), value.getState(), value.getDateTime(), value.getExpirationTime(), value.getExpirationOutput(),value.getOutput(), value.getPerfdata());
			return true;
		}
		throw new ServerNotRunningException("Server not running");
	}
	
	@Path("/updateSystemGeoPosition")
	@GET
	public boolean updateSystemGeoPosition(@HeaderParam("sourceId") String SourceID, @HeaderParam("systemId") String SystemID, 
			@HeaderParam("latitude") Double latitude, @HeaderParam("longitude")Double longitude, @HeaderParam("elevation")Double elevation) throws InvalidDataException, ServerNotRunningException{
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			CollectorModel ncm = MonitoringSharedMemory.getInstance().getCollector(SourceID);
			// The group id is fixed at "1", so the instance key comes from sourceId, "1" and
			// systemId, whatever group the data was pushed with.
			SupElementUUID uuid = new SupElementUUID(SourceID,"1",SystemID);
			// Creating the instance when absent guarantees that the get below returns an entry.
			// The new entry stays in the map even when the host check then throws.
			if(!ncm.getInstances().containsKey(uuid.getInstanceUuid()))
				ncm.getInstances().put(uuid.getInstanceUuid(),new InstanceModel(uuid.getInstanceUuid()));
			InstanceModel nim = ncm.getInstances().get(uuid.getInstanceUuid());
			
			// Only existing hosts are updated; this route never creates a host, so an unknown
			// system ends in InvalidDataException.
			HostModel nhm = nim.getHost(uuid.getHostUuid());
			if(nhm==null)
				throw new InvalidDataException("Host doesn't exist");
			nhm.setLatitude(latitude);
			nhm.setLongitude(longitude);
			nhm.setElevation(elevation);
			return true;
		}
		throw new ServerNotRunningException("Server not running");
	}
	
	@Path("/updateServiceGeoPosition")
	@GET
	public boolean updateServiceGeoPosition(@HeaderParam("sourceId") String SourceID, @HeaderParam("systemId") String SystemID, 
			@HeaderParam("id") String ID, @HeaderParam("latitude") Double latitude, @HeaderParam("longitude")Double longitude, @HeaderParam("elevation")Double elevation) throws InvalidDataException, ServerNotRunningException{
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			CollectorModel ncm = MonitoringSharedMemory.getInstance().getCollector(SourceID);
			// The four-argument form adds the service id, and its getUuid() is the key used for
			// the service lookup below.
			SupElementUUID uuid = new SupElementUUID(SourceID,"1",SystemID,ID);
			if(!ncm.getInstances().containsKey(uuid.getInstanceUuid()))
				ncm.getInstances().put(uuid.getInstanceUuid(),new InstanceModel(uuid.getInstanceUuid()));
			InstanceModel nim = ncm.getInstances().get(uuid.getInstanceUuid());
			
			HostModel nhm = nim.getHost(uuid.getHostUuid());
			if(nhm==null)
				throw new InvalidDataException("Host doesn't exist");
			
			// A service must already exist under the host; like the host, it is never created
			// here.
			ServiceModel nsm = nhm.getService(uuid.getUuid());
			if(nsm==null)
				throw new InvalidDataException("Service doesn't exist");
			
			nsm.setLatitude(latitude);
			nsm.setLongitude(longitude);
			nsm.setElevation(elevation);
			return true;
		}
		throw new ServerNotRunningException("System not running");
	}

	/**
	 * Shared by both push routes. It repeats the server-alive check and resolves the
	 * CollectorModel for SourceID before delegating the actual storage to NDSCollectorUtils with
	 * every raw field unchanged.
	 */
	private static void setRawDataInStore(String SourceID, String GroupID, String SystemID, String ID, String name, int state, String dateTime, String expirationDateTime, String expirationOutput, String output, String perfdata) throws ServerNotRunningException {
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			CollectorModel ncm = MonitoringSharedMemory.getInstance().getCollector(SourceID);
			NDSCollectorUtils.setRawDataInStore(ncm, SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationDateTime, expirationOutput, output,perfdata);
		}else{
			throw new ServerNotRunningException("Server not running");
		}
		
	}



}
