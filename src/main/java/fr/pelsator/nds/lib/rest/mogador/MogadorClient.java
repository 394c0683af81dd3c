package fr.pelsator.nds.lib.rest.mogador;

import fr.pelsator.nds.lib.predictif.models.mogador.MogadorExposure;
import fr.pelsator.nds.lib.predictif.models.mogador.MogadorPlatform;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;

public class MogadorClient {

	private static String token = null;
	
	public static Client createClient() throws NoSuchAlgorithmException, KeyManagementException {
	
		// Uses the default trust store and host name checks
		HostnameVerifier hv = new HostnameVerifier()
		{
		      public boolean verify(String urlHostName, SSLSession session)
		      {
		        return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
		      }
		};
							
		 SSLContext sc = SSLContext.getInstance("TLS");
	     sc.init(null, null, new java.security.SecureRandom());
	     return ClientBuilder.newBuilder()
                 .sslContext(sc)
                 .hostnameVerifier(hv)
                 .connectTimeout(2, TimeUnit.SECONDS)
                 .readTimeout(30, TimeUnit.SECONDS)
                 .register(EncodingFilter.class).register(GZipEncoder.class)
                 .build();
     
	}
	
	public static void close(Client client) {
		client.close();
	}
	
	public static boolean authenticate(Client client, String baseUrl, String login, String password) {
	
		MogadorLogin sec = new MogadorLogin();
		sec.login = login;
		sec.password = password;
		
		WebTarget webTarget = client.target(baseUrl).path("auth").path("login");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE);
		Response r = invocationBuilder.post(Entity.entity(sec, MediaType.APPLICATION_JSON));
		
		if(r.getStatus() == 200) {
			MogadorLoginResponse retour = r.readEntity(MogadorLoginResponse.class);
			
			token = "Bearer "  + retour.token;
			return true;
		}
		else {
			System.err.println(returnByResponseCode("authenticate", r));
			r.close();
			return false;
		}
			
	}
	
	
	public static String logout(Client client, String baseUrl) {
		
		WebTarget webTarget = client.target(baseUrl).path("auth").path("logout");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", token);
		
		Response r = invocationBuilder.post(Entity.entity("", MediaType.APPLICATION_JSON));
		
		String result = returnByResponseCode("logout", r);
		r.close();
		return result;
	
	}
	
private static String returnByResponseCode(String action, Response r) {
		
		switch(r.getStatus()) {
			case 200 : return "[" + r.getStatus() + "] MOGADOR API " + action + " : " + r.getStatusInfo().getReasonPhrase();
			case 204 : return "[" + r.getStatus() + "] MOGADOR API " + action + " : " + r.getStatusInfo().getReasonPhrase();
			
			case 400 : return "[" + r.getStatus()  + "] MOGADOR API " + action + " : Failed, bad post data " + r.getStatusInfo().getReasonPhrase();
			case 403 : return "[" + r.getStatus()  + "] MOGADOR API " + action + " : Forbidden " + r.getStatusInfo().getReasonPhrase();
			case 404 : return "[" + r.getStatus()  + "] MOGADOR API " + action + " : Not found " + r.getStatusInfo().getReasonPhrase();
			case 422 : return "[" + r.getStatus()  + "] MOGADOR API " + action + " : Unprocessable " + r.getStatusInfo().getReasonPhrase();
			
			default  : return "[" + r.getStatus() + "] MOGADOR API " + action + " : FAIL - " + r.getStatusInfo().getReasonPhrase();
		}
		
	}
	
	
	public static  List<MogadorPlatform> getAllPlatorms(Client client, String baseUrl) {
		
		WebTarget webTarget = client.target(baseUrl).path("platform/");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", token);
		
		GenericType<List<MogadorPlatform>> type = new GenericType<List<MogadorPlatform>>(){};
		
		return invocationBuilder.get(type);
		
	}
	
	public  static List<MogadorExposure> getExposures(Client client, String baseUrl, Integer channelKey, String startTimestamp, String endTimestamp) {
		WebTarget webTarget = client.target(baseUrl).path("exposure/").queryParam("query", channelKey);
		
		if(startTimestamp != null) {
			webTarget = webTarget.queryParam("query2", startTimestamp);
		}
		if(endTimestamp != null) {
			webTarget = webTarget.queryParam("query3", endTimestamp);
		}
		
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE);
		invocationBuilder.header("Authorization", token);
		
		GenericType<List<MogadorExposure>> type = new GenericType<List<MogadorExposure>>(){};
		
		Response r = null;
		
		try {
			r = invocationBuilder.get();
			
			if(r.getStatus() == 200) {
				return r.readEntity(type);
			}
			else
			{
				r.readEntity(MogadorResponse.class).print();
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
			if(r != null) {
				System.err.println(returnByResponseCode("getExposure", r));
			}
		}
		
		return new ArrayList<MogadorExposure>();
		
	}
	public static void main(String[] args) throws IOException, KeyManagementException, NoSuchAlgorithmException {
			
		
		Client c = createClient();
		// The service address is a setting: -Dmogador.url=...
		String baseUrl = System.getProperty("mogador.url", "https://platform-service.example");
				
		authenticate(c, baseUrl, "monitoring_user", "CHANGE_ME");
		
		if(args.length > 0 && args[0] != null && args[0].equalsIgnoreCase("platform")) {
			List<MogadorPlatform> list = getAllPlatorms(c, baseUrl);
			for(MogadorPlatform l : list)
				l.print();
		}
		
		if(args.length > 1 && args[0] != null && args[0].equalsIgnoreCase("exposure")) {
		
			ZonedDateTime nowUTC = ZonedDateTime.now(ZoneOffset.UTC);
			DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
			System.out.println("Start " + nowUTC.minusMonths(1).format(formatter));
			System.out.println("end " + nowUTC.format(formatter));
		
			List<MogadorExposure> list = getExposures(c, baseUrl, Integer.valueOf(args[1]),nowUTC.minusMonths(1).format(formatter),nowUTC.format(formatter));
			for(MogadorExposure l : list)
				l.print();
		}
		
		System.out.println(logout(c, baseUrl));

	}

}
