package fr.fenvavio.com.rrt;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Addresses and objects of the RRT REST API. A list address takes optional filters: a null one
 * is left out; "active" set keeps only the objects still in use (is_active).
 */
public class RrtResquests {

	public static String getRRTUrlLogin(String baseUrl) {
		return baseUrl + "login/";
	}

	public static JSONObject getRRTLogin(String username, String password) {
		return new JSONObject().put("username", username).put("password", password);
	}

	public static String getRRTUrlLinkProviders(String baseUrl, String name) {
		return baseUrl + "linkproviders/" + filters("name", name);
	}

	public static String getRRTUrlMembers(String baseUrl) {
		return baseUrl + "members/";
	}

	public static String getRRTUrlSites(String baseUrl, Integer member) {
		return baseUrl + "sites/" + filters("member", member);
	}

	public static String getRRTUrlDevices(String baseUrl, Integer site, boolean active) {
		return baseUrl + "devices/" + filters("site", site, "is_active", active ? "true" : null);
	}

	public static String getRRTUrlLinkTypes(String baseUrl) {
		return baseUrl + "linktypes/";
	}

	public static String getRRTUrlDeviceCategories(String baseUrl) {
		return baseUrl + "devicecategories/";
	}

	public static String getRRTUrlPort(String baseUrl, Integer device, String name, boolean active) {
		return baseUrl + "ports/" + filters("device", device, "name", name, "is_active", active ? "true" : null);
	}

	public static String getRRTUrlWanLinks(String baseUrl) {
		return baseUrl + "wanlinks/";
	}

	public static String getRRTUrlPortAddresses(String baseUrl) {
		return baseUrl + "portaddresses/";
	}

	/**
	 * @param nameValues name, value, name, value... ; null values are left out
	 */
	private static String filters(Object... nameValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null)
				sb.append(sb.length() == 0 ? '?' : '&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1].toString(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static class LinkProvider {
		public int id;
		public String name;

		public LinkProvider(JSONObject jo) {
			id = jo.getInt("id");
			name = jo.optString("name");
		}
	}

	public static class Member {
		public int id;
		public String name;

		public Member(JSONObject jo) {
			id = jo.getInt("id");
			name = jo.optString("name");
		}
	}

	public static class Site {
		public int id;
		public String name;
		public String address_1;
		public String label;
		public String identifier;
		/** -1 without member */
		public int member;
		public HashMap<Integer, Device> devices = new HashMap<>();

		public Site(JSONObject jo) {
			id = jo.getInt("id");
			name = jo.optString("name");
			address_1 = jo.optString("address_1");
			label = jo.optString("label");
			identifier = jo.optString("identifier");
			member = jo.optInt("member", -1);
		}
	}

	public static class Device {
		public int id;
		public int site;
		public String name;
		/** Address, possibly with its prefix length ("10.0.0.1/24") */
		public String mgmt_ip;
		public boolean noc_monitoring;
		public int category;
		public HashMap<Integer, Port> ports = new HashMap<>();

		public Device(JSONObject jo) {
			id = jo.getInt("id");
			site = jo.optInt("site", -1);
			name = jo.optString("name");
			mgmt_ip = jo.optString("mgmt_ip", null);
			noc_monitoring = jo.optBoolean("noc_monitoring");
			category = jo.optInt("category", -1);
		}
	}

	public static class LinkType {
		public int id;
		public String name;
		public int provider;

		public LinkType(JSONObject jo) {
			id = jo.getInt("id");
			name = jo.optString("name");
			provider = jo.optInt("provider", -1);
		}
	}

	public static class DeviceCategory {
		public int id;
		public String name;

		public DeviceCategory(JSONObject jo) {
			id = jo.getInt("id");
			name = jo.optString("name");
		}
	}

	public static class Port {
		public int id;
		public int device;
		public String name;
		public String description;
		public String short_name;
		public boolean monitoring;
		/** -1 when unknown */
		public int snmp_index;
		public HashMap<Integer, WanLink> wanlinks = new HashMap<>();
		public HashMap<Integer, PortAddress> portAddresses = new HashMap<>();

		public Port(JSONObject jo) {
			id = jo.getInt("id");
			device = jo.optInt("device", -1);
			name = jo.optString("name");
			description = jo.optString("description");
			short_name = jo.optString("short_name");
			monitoring = jo.optBoolean("monitoring");
			snmp_index = jo.optInt("snmp_index", -1);
		}
	}

	public static class WanLink {
		public int id;
		public int port;
		public int type;
		/** Names of the type and of its provider, set by the caller */
		public String _type = "";
		public String _provider = "";
		public String m_state;
		public int paying_member;

		public WanLink(JSONObject jo) {
			id = jo.getInt("id");
			port = jo.optInt("port", -1);
			type = jo.optInt("type", -1);
			m_state = jo.optString("m_state");
			paying_member = jo.optInt("paying_member", -1);
		}
	}

	public static class PortAddress {
		public int id;
		public int port;
		/** Address, possibly with its prefix length */
		public String address;

		public PortAddress(JSONObject jo) {
			id = jo.getInt("id");
			port = jo.optInt("port", -1);
			address = jo.optString("address");
		}
	}
}
