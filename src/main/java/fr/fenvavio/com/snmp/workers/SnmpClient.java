package fr.fenvavio.com.snmp.workers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP v1, v2c or v3 session towards one agent, over snmp4j.
 * The address is "udp:ip/port". The version is 1, 2 (2c) or 3;
 * for version 3 the user gives the security name and keys, and the community is not used.
 * A request that gets no answer, or an error status, throws an IOException.
 */
public class SnmpClient {
	private static final Logger _log = LoggerFactory.getLogger(SnmpClient.class);

	private final Snmp snmp;
	private final Target<Address> target;
	private final int version;

	public SnmpClient(String address, String community, int version, UsmUser user) throws IOException {
		Address a = GenericAddress.parse(address);
		if (a == null)
			throw new IOException("Invalid SNMP address " + address);
		this.version = version;
		snmp = new Snmp(new DefaultUdpTransportMapping());
		if (version == 3) {
			USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
			if (user != null)
				usm.addUser(user);
			((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setSecurityModels(new SecurityModels().addSecurityModel(usm));
			UserTarget<Address> ut = new UserTarget<>();
			ut.setSecurityName(user != null ? user.getSecurityName() : new OctetString(community));
			ut.setSecurityLevel(user == null || user.getAuthenticationProtocol() == null ? SecurityLevel.NOAUTH_NOPRIV
					: user.getPrivacyProtocol() == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV);
			target = ut;
		} else {
			CommunityTarget<Address> ct = new CommunityTarget<>();
			ct.setCommunity(new OctetString(community == null ? "" : community));
			target = ct;
		}
		target.setAddress(a);
		target.setVersion(version == 1 ? SnmpConstants.version1 : version == 3 ? SnmpConstants.version3 : SnmpConstants.version2c);
		target.setRetries(1);
		target.setTimeout(1500);
		snmp.listen();
	}

	private PDU newPDU(int type) {
		PDU pdu = version == 3 ? new ScopedPDU() : new PDU();
		pdu.setType(type);
		return pdu;
	}

	private VariableBinding send(PDU pdu) throws IOException {
		ResponseEvent<Address> re = snmp.send(pdu, target);
		PDU response = re.getResponse();
		if (response == null)
			throw new IOException("No SNMP answer from " + target.getAddress());
		if (response.getErrorStatus() != PDU.noError)
			throw new IOException("SNMP error from " + target.getAddress() + " : " + response.getErrorStatusText());
		return response.get(0);
	}

	/**
	 * Value of one OID. An OID the agent does not hold comes back as a noSuchObject/noSuchInstance
	 * binding, whose isException() is true.
	 */
	public VariableBinding get(String oid) throws IOException {
		PDU pdu = newPDU(PDU.GET);
		pdu.add(new VariableBinding(new OID(oid)));
		return send(pdu);
	}

	/**
	 * Sets one OID. The type is an SMI syntax name ("Integer32", "OCTET STRING", "IpAddress", ...)
	 * or one of the short names INTEGER, STRING, Counter32, Gauge32.
	 */
	public VariableBinding set(String oid, String type, String value) throws IOException {
		int syntax;
		switch (type.trim().toUpperCase()) {
		case "INTEGER":
		case "INTEGER32":
		case "I":
			syntax = SMIConstants.SYNTAX_INTEGER32;
			break;
		case "STRING":
		case "OCTETSTRING":
		case "S":
			syntax = SMIConstants.SYNTAX_OCTET_STRING;
			break;
		case "COUNTER32":
			syntax = SMIConstants.SYNTAX_COUNTER32;
			break;
		case "GAUGE32":
			syntax = SMIConstants.SYNTAX_GAUGE32;
			break;
		default:
			syntax = AbstractVariable.getSyntaxFromString(type.trim());
		}
		Variable v = AbstractVariable.createFromSyntax(syntax);
		if (!(v instanceof AssignableFromString))
			throw new IOException("Unknown SNMP type " + type);
		((AssignableFromString) v).setValue(value);
		PDU pdu = newPDU(PDU.SET);
		pdu.add(new VariableBinding(new OID(oid), v));
		_log.debug("SNMP set {} {} = {} on {}", oid, type, value, target.getAddress());
		return send(pdu);
	}

	/**
	 * All the bindings under an OID, in order. An empty list when the agent holds none.
	 */
	public List<VariableBinding> walk(String oid) throws IOException {
		TreeUtils tu = new TreeUtils(snmp, new DefaultPDUFactory(version == 1 ? PDU.GETNEXT : PDU.GETBULK));
		List<VariableBinding> retour = new ArrayList<>();
		for (TreeEvent te : tu.getSubtree(target, new OID(oid))) {
			if (te.isError())
				throw new IOException("SNMP walk of " + oid + " on " + target.getAddress() + " : " + te.getErrorMessage());
			if (te.getVariableBindings() != null)
				for (VariableBinding vb : te.getVariableBindings())
					retour.add(vb);
		}
		return retour;
	}

	public void close() {
		try {
			snmp.close();
		} catch (IOException e) {
			_log.warn("SNMP close : {}", e.getMessage());
		}
	}
}
