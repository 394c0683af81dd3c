package fr.pelsator.nds.ncas.server.cron.iTopSync.tv5;

import fr.fenvavio.com.snmp.SnmpHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the configuration items (CI) of customer contracts from iTop through its REST/JSON API
 * (webservices/rest.php, operation core/get): the links contract - CI of each contract, then each
 * CI with the fields of its own class.
 */
public class ITopExtractor {
	private static final Logger _log = LoggerFactory.getLogger(ITopExtractor.class);

	private final String url;
	private final String username;
	private final String password;

	/**
	 * A CI as the synchronisation uses it. Absent fields are empty, never null.
	 */
	public static class ciModel {
		public String managementip_name = "";
		public String altManagementip_name = "";
		public String hostname = "";
		public String description = "";
		public String group = "";
		public String ciClass = "";
		public String osFamilyName = "";
		public String status = "";
		public String SNMP_community = "";
		public String SNMP_version = "";
		public String zone = "";
		public String location_name = "";
		public List<String> applicationsolutionList = new ArrayList<String>();
		/** Names of the contracts asked for that hold this CI */
		public List<String> contract = new ArrayList<String>();
		/** Interface name - contract level (H1, H2...) of its physical interfaces */
		public Map<String, String> interfaceContract = new HashMap<String, String>();
		/** Filled by the discovery task */
		public SnmpHost scan = null;
	}

	/**
	 * @param url iTop base address, e.g. https://itop.example/
	 */
	public ITopExtractor(String url, String username, String password) {
		this.url = url.endsWith("/") ? url : url + "/";
		this.username = username;
		this.password = password;
	}

	/**
	 * @return the CIs of the given contracts, by iTop key ("Class::id")
	 */
	public HashMap<String, ciModel> getModelsFromContracts(String[] contracts) throws IOException {
		HashMap<String, ciModel> models = new HashMap<String, ciModel>();
		for (String contract : contracts) {
			if (contract.trim().isEmpty())
				continue;
			JSONObject links = get("lnkContractToFunctionalCI", "SELECT lnkContractToFunctionalCI WHERE contract_name = '" + contract.trim().replace("'", "\\'") + "'", "functionalci_id");
			_log.info("iTop contract {} : {} CI", contract, links.length());
			for (String l : links.keySet()) {
				JSONObject cis = get("FunctionalCI", links.getJSONObject(l).getJSONObject("fields").get("functionalci_id").toString(), "*+");
				for (String key : cis.keySet()) {
					ciModel model = models.get(key);
					if (model == null) {
						model = toModel(cis.getJSONObject(key));
						models.put(key, model);
					}
					model.contract.add(contract.trim());
				}
			}
		}
		return models;
	}

	private static ciModel toModel(JSONObject object) {
		JSONObject f = object.getJSONObject("fields");
		ciModel m = new ciModel();
		m.ciClass = object.optString("class");
		m.hostname = field(f, "name");
		m.description = field(f, "description");
		m.group = field(f, "org_name");
		m.osFamilyName = field(f, "osfamily_name");
		m.status = field(f, "status");
		m.managementip_name = field(f, "managementip_name");
		m.altManagementip_name = field(f, "altmanagementip_name");
		m.SNMP_community = field(f, "snmp_community");
		m.SNMP_version = field(f, "snmp_version");
		m.zone = field(f, "zone");
		m.location_name = field(f, "location_name");
		JSONArray apps = f.optJSONArray("applicationsolution_list");
		for (int i = 0; apps != null && i < apps.length(); i++)
			m.applicationsolutionList.add(field(apps.getJSONObject(i), "applicationsolution_name"));
		JSONArray ifs = f.optJSONArray("physicalinterface_list");
		for (int i = 0; ifs != null && i < ifs.length(); i++)
			m.interfaceContract.put(field(ifs.getJSONObject(i), "name"), field(ifs.getJSONObject(i), "contract"));
		return m;
	}

	private static String field(JSONObject fields, String name) {
		return fields.isNull(name) ? "" : fields.get(name).toString();
	}

	/**
	 * core/get of the objects of a class matching key (an id or an OQL query)
	 * @return the objects found by iTop key, empty if none
	 */
	private JSONObject get(String objectClass, String key, String outputFields) throws IOException {
		JSONObject request = new JSONObject();
		request.put("operation", "core/get");
		request.put("class", objectClass);
		request.put("key", key);
		request.put("output_fields", outputFields);
		String form = "auth_user=" + URLEncoder.encode(username, "UTF-8") + "&auth_pwd=" + URLEncoder.encode(password, "UTF-8")
				+ "&json_data=" + URLEncoder.encode(request.toString(), "UTF-8");

		HttpURLConnection con = (HttpURLConnection) new URL(url + "webservices/rest.php?version=1.3").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream is = con.getInputStream()) {
			is.transferTo(body);
		}
		JSONObject answer = new JSONObject(body.toString("UTF-8"));
		if (answer.optInt("code", -1) != 0)
			throw new IOException("iTop " + answer.optInt("code", -1) + " : " + answer.optString("message"));
		return answer.isNull("objects") ? new JSONObject() : answer.getJSONObject("objects");
	}

	/**
	 * Writes the CIs and what the scan found of them as one sheet
	 */
	public static void toExcel(HashMap<String, ciModel> models, File file) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("iTop");
			String[] titles = { "Nom", "Classe", "Statut", "Groupe", "OS", "IP management", "IP alternative", "Zone", "Site",
					"Applications", "Contrats", "Version SNMP", "Ping", "SNMP" };
			Row row = sheet.createRow(0);
			for (int i = 0; i < titles.length; i++)
				row.createCell(i).setCellValue(titles[i]);
			int r = 1;
			for (ciModel m : models.values()) {
				row = sheet.createRow(r++);
				String[] values = { m.hostname, m.ciClass, m.status, m.group, m.osFamilyName, m.managementip_name, m.altManagementip_name,
						m.zone, m.location_name, String.join("|", m.applicationsolutionList), String.join("|", m.contract), m.SNMP_version,
						m.scan == null ? "" : Boolean.toString(m.scan.isReachableByPing), m.scan == null ? "" : Boolean.toString(m.scan.isReachableBySnmp) };
				for (int i = 0; i < values.length; i++)
					row.createCell(i).setCellValue(values[i]);
			}
			wb.write(os);
		}
	}
}
