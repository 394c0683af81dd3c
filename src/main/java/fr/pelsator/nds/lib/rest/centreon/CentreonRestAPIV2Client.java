package fr.pelsator.nds.lib.rest.centreon;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;

public class CentreonRestAPIV2Client {

	private static String token = null;
	
	public static Client createClient() throws NoSuchAlgorithmException, KeyManagementException {
	
		// Uses the platform's default certificate and host name checks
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
                 .readTimeout(5, TimeUnit.SECONDS)
                 .register(EncodingFilter.class).register(GZipEncoder.class)
                 .build();
     
	}
	
	public static void close(Client client) {
		client.close();
	}
	
	public static boolean authenticate(Client client, String baseUrl, String login, String password) {
	
		CentreonLogin sec = new CentreonLogin();
		sec.security.credentials.login = login;
		sec.security.credentials.password = password;
		
		WebTarget webTarget = client.target(baseUrl).path("login");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE);
		Response r = invocationBuilder.post(Entity.entity(sec, MediaType.APPLICATION_JSON));
		
		if(r.getStatus() == 200) {
			CentreonLogin retour = r.readEntity(CentreonLogin.class);
			token = retour.security.token;
			return true;
		}
		else {
			System.err.println(returnByResponseCode("authenticate", r));
			r.close();
			return false;
		}
			
	}
	
	
	public static String getAllHost(Client client, String baseUrl) {
		
		WebTarget webTarget = client.target(baseUrl).path("monitoring").path("hosts");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("X-AUTH-TOKEN", token);
		
		return  invocationBuilder.get(String.class);
		
	}
	
	
	public static String logout(Client client, String baseUrl) {
		
		WebTarget webTarget = client.target(baseUrl).path("authentication").path("logout");
		Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("X-AUTH-TOKEN", token);
		Response r = invocationBuilder.get();
		
		String result = returnByResponseCode("logout", r);
		r.close();
		return result;
	
	}
	
private static String returnByResponseCode(String action, Response r) {
		
		switch(r.getStatus()) {
			case 404 : return "[" + r.getStatus()  + "] CENTREON API " + action + " : Not found " + r.getStatusInfo().getReasonPhrase();
			case 403 : return "[" + r.getStatus()  + "] CENTREON API " + action + " : Forbidden " + r.getStatusInfo().getReasonPhrase();
			case 200 : return "[" + r.getStatus() + "] CENTREON API " + action + " : " + r.getStatusInfo().getReasonPhrase();
			case 204 : return "[" + r.getStatus() + "] CENTREON API " + action + " : " + r.getStatusInfo().getReasonPhrase();
			
			default : return "[" + r.getStatus() + "] CENTREON API " + action + " : FAIL - " + r.getStatusInfo().getReasonPhrase();
		}
		
	}
	

public static String generateAndReload(Client client, String baseUrl) {
	
	WebTarget webTarget = client.target(baseUrl).path("configuration").path("monitoring-servers").path("generate-and-reload");
	Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("X-AUTH-TOKEN", token);
	Response r = invocationBuilder.get();
	
	String result = returnByResponseCode("generateAndReload", r);
	r.close();
	return result;

}



public static String disableServiceCheck(Client client, String baseUrl, String hostname, String name) {
	
	WebTarget webTarget = client.target(baseUrl).path("configuration").path("services");
	Invocation.Builder invocationBuilder =  webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("X-AUTH-TOKEN", token);
	  
	Response r = invocationBuilder.post(Entity.entity("{ limit=1, search={$and:[{host.name:{$eq:\""+hostname+"\"}},{name:{$eq:\""+name+"\"}}]}}", MediaType.APPLICATION_JSON));
	
	System.out.println(r.readEntity(String.class));
		
	return returnByResponseCode("disableServiceCheck", r);

}

	
	public static void main(String[] args) throws IOException, KeyManagementException, NoSuchAlgorithmException {
			
		
		Client c = createClient();
		String baseUrl = "http://192.168.43.10/centreon/api/latest/";
		
		authenticate(c, baseUrl, "admin", "CHANGE_ME");
	
		System.out.println(disableServiceCheck(c,baseUrl,"demo-host.example","Cpu"));
		System.out.println(logout(c, baseUrl));

	}

}
