/*
 * Holds fixed lookup tables for a sync job: CIDR blocks compiled into subnet matchers, a table
 * that turns one host name into another, and a table of host names to skip, each with a free-text
 * reason. A static initializer fills all three once when the class loads, and the public methods
 * only read them afterwards. Names are lowercased as they are stored, so the two name lookups
 * match only lowercase input. The subnet check parses an address string and tests it against each
 * block in turn.
 */
package fr.pelsator.nds.ncas.server.cron.iTopSync.tv5;

import java.util.HashMap;

import org.apache.commons.net.util.SubnetUtils;

public class ITopTv5Tools {

	/**
	 * CIDR blocks used by isAdminTv5Subnet. Each entry must parse as address/prefix: a malformed
	 * one makes the SubnetUtils constructor throw during class loading, and the class then fails
	 * to initialize.
	 */
	private static String[] privateSubnets = { "10.0.1.0/24", "192.168.15.192/27", "192.168.13.0/27", "192.168.13.64/27",
			"192.168.13.96/27", "192.168.11.0/28", "192.168.25.128/28", "192.168.25.160/27", "192.168.25.192/26",
			"192.168.27.0/28", "192.168.27.16/28", "192.168.34.0/24", "192.168.43.240/28", "10.255.1.16/28",
			"10.255.1.0/28", "10.255.254.0/24", "10.20.128.0/24", "10.19.254.0/24", "172.18.202.64/27",
			"172.20.128.0/24", "172.20.130.0/24", "172.19.200.64/26", "172.19.200.192/26", "172.20.132.0/24",
			"172.20.131.0/24", "172.18.154.0/24", "172.20.129.0/24", "172.19.236.32/27", "172.20.127.16/28" };

	/**
	 * One SubnetUtils per privateSubnets entry, in the same order. It is sized from that array, so
	 * adding a block needs no other change. The field is not private, so code in the same package
	 * can read or replace its entries.
	 */
	static SubnetUtils[] sus = new SubnetUtils[privateSubnets.length];
	/**
	 * putMapping stores both keys and values lowercased.
	 */
	private static HashMap<String, String> nameMapping;
	/**
	 * putIgnoreMapping lowercases the keys but keeps the reason text as written.
	 */
	private static HashMap<String, String> ignoreMapping;

	static {
		// index advances after each store, so entry i of privateSubnets ends up in sus[i].
		int index = 0;
		for (String subnet : privateSubnets) {
			sus[index++] = new SubnetUtils(subnet);
		}

		// The map must exist before the first putMapping call, because putMapping writes into this
		// field.
		nameMapping = new HashMap<String, String>();
		// HashMap.put replaces the value on a repeated key, so if a source name were listed twice
		// the later line would win. Names that differ only in case also collapse into one key.
		putMapping("W0ITERSWT00100", "00ITERSWT00100");
		putMapping("W0ITERSWT00200", "00ITERSWT00200");
		putMapping("W0ITERSWT00300", "00ITERSWT00300");
		putMapping("W0ITERSWT00400", "00ITERSWT00400");
		putMapping("W0ITERSWT00500", "00ITERSWT00500");
		putMapping("W0ITERSWT00600", "00ITERSWT00600");
		putMapping("W0ITERSWT00700", "00ITERSWT00700");
		putMapping("W0ITERSWT00800", "00ITERSWT00800");
		putMapping("W0ITERSWT00900", "00ITERSWT00900");
		putMapping("W0ITERSWT01000", "00ITERSWT01000");

		putMapping("W0ITSPRAC00100", "RAC1");
		putMapping("W0ITSPRAC00200", "RAC2");

		putMapping("W0ITERASA00100", "ASA_ACTIF");
		putMapping("W1ERSPASA00100", "ASA_Standby");
		putMapping("W0ITERASA00300", "W0ITSPASA00300");
		putMapping("H0ITERASA00100", "ASA_HK");
		putMapping("H0ITERASA00200", "ASA_HK_Standby");

		// Keys may contain spaces or dots and are matched as whole strings after lowercasing, for
		// example "srv phy8".
		putMapping("SRV PHY8", "W0RHSPPMM00199");
		putMapping("SRV PHY9", "W0RHSPPMM00299");

		putMapping("W0ITISINO00100", "00ISSPINO00100");
		putMapping("W0ITISINO00200", "00ISSPINO00200");
		putMapping("W0ITISINO00300", "00ISSPINO00300");
		putMapping("W0ITISINO00400", "00ISSPINO00400");
		putMapping("W0ITISINO00500", "00ISSPINO00500");
		putMapping("W0ITISINO00600", "00ISSPINO00600");
		putMapping("W0ITISINO00700", "00ISSPINO00700");
		putMapping("W0ITISINO00800", "00ISSPINO00800");

		putMapping("W0ITISSAL00100", "00ISSPSAL00100");
		putMapping("W0ITISSAL00200", "00ISSPSAL00200");
		putMapping("W0ITISSAL00300", "00ISSPSAL00300");
		putMapping("W0ITISSAL00400", "00ISSPSAL00400");
		putMapping("W0ITISSAL00500", "00ISSPSAL00500");
		putMapping("W0ITISSAL00600", "00ISSPSAL00600");
		putMapping("W0ITISSAL00700", "00ISSPSAL00700");

		putMapping("01ISSPEOS00100", "H0ISSPEOS00100");
		putMapping("01ISSPEOS00200", "H0ISSPEOS00200");
		putMapping("01ISSPEOS00300", "H0ISSPEOS00300");
		putMapping("01ISSPEOS00400", "H0ISSPEOS00400");
		putMapping("01ISSPEOS00500", "H0ISSPEOS00500");
		putMapping("01ISSPEOS00600", "H0ISSPEOS00600");
		putMapping("01ISSPEOS00700", "H0ISSPEOS00700");

		putMapping("W5ITEPLIB00199", "W0ITSPLIB00199");
		putMapping("01ITSPESX00100", "H0ITSPESX00101");
		putMapping("01ITSPESX00200", "H0ITSPESX00201");

		putMapping("ESX21.paris.tv5monde.org V2", "fr-par-wag-esx21");

		// Baies, switchs ...
		putMapping("W0ITERWSA00100", "00ITERWSA00100");
		putMapping("W1ITERWSA00100", "H0ITERWSA00100");

		putMapping("W0ITISHUS00199", "Baie_HUS110_ctrl0");
		putMapping("W0ITISHUS00198", "Baie_HUS110_ctrl1");

		putMapping("W0ITERSAN00199", "SW01-Brocade_320"); // Switch SAN
															// Fibre-Channel
		putMapping("W0ITERSAN00299", "SW02-Brocade_320"); // Switch SAN
															// Fibre-Channel

		putMapping("W0ITISDAS00199", "RAC_Dell_Baie_ctrl0");
		putMapping("W0ITISDAS00198", "RAC_Dell_Baie_ctrl1");

		// Several sources may share one target: this key and W0ITISINO00100 both resolve to
		// 00isspino00100.
		putMapping("W0ITISINO00000", "00ISSPINO00100");
		putMapping("W0ITISSAL00000", "00ISSPSAL00100");

		putMapping("H1ITISEOS00000", "H0ISIVEOS00100");

		// ASA
		putMapping("P0ITERASA00100", "ASA_PdCongres");

		// UCS
		putMapping("W0ITERFAB00100", "UCS-FabricA");
		putMapping("W0ITERFAB00200", "UCS-FabricB");

		// Routeurs : chaque routeur créé 3 items ... (Public, Aggregation,
		// Core)
		putMapping("W0ITERRTR00100", "00ITERRTR00100");
		putMapping("W0ITERRTR00200", "00ITERRTR00200");
		// The lookup does no prefix or suffix matching, so each suffixed router name needs its own
		// entry.
		putMapping("W0ITERRTR00100-PUBLIC", "00ITERRTR00100-PUBLIC");
		putMapping("W0ITERRTR00100-AGGREGATION", "00ITERRTR00100-AGGREGATION");
		putMapping("W0ITERRTR00100-CORE", "00ITERRTR00100-CORE");
		putMapping("W0ITERRTR00200-PUBLIC", "00ITERRTR00200-PUBLIC");
		putMapping("W0ITERRTR00200-AGGREGATION", "00ITERRTR00200-AGGREGATION");
		putMapping("W0ITERRTR00200-CORE", "00ITERRTR00200-CORE");

		putMapping("00XDSVDIF90300", "W0XDSVDIF90300");
		putMapping("W0ITERASA00400", "ASA_SECOURS_LT5");

		putMapping("SRV PHY11", "H0ITSPTNA00100");

		putMapping("00ISSVINS00100", "W0ISSVINS00100");
		putMapping("FILEMAKER5.5", "FILEMAKER");

		putMapping("0ISSPNYX00100", "00ISSPNYX00100");
		putMapping("0ISSPNYX00200", "00ISSPNYX00200");
		putMapping("0ISSPNYX00300", "00ISSPNYX00300");

		putMapping("W1ITISNYX00000", "NYX_VIP");

		// Created only after the name table is filled, and before the first putIgnoreMapping call,
		// which needs it non-null.
		ignoreMapping = new HashMap<String, String>();

		putIgnoreMapping("W0ITERFEX0101", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0102", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0103", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0104", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0105", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0106", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0107", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0109", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0110", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0111", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0112", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0113", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0116", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0117", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0118", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0119", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0120", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0121", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0122", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0123", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0124", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0125", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0126", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0127", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0128", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0129", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0130", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0132", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0108", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0134", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0135", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0136", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0137", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0138", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0139", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0140", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0141", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0142", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0143", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0144", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0145", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0146", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0147", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0148", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0149", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0150", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0151", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0152", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0153", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0154", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0163", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0155", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0156", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0157", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0158", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0159", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0160", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0161", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0162", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0170", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0171", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0172", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0173", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0174", "Supervisé au traver des 5K");

		putIgnoreMapping("W0ITERFEX0175", "Supervisé au traver des 5K");
		putIgnoreMapping("W0ITERFEX0176", "Supervisé au traver des 5K");

		// Reason strings differ between entries and isTv5Ignored returns them unchanged, so their
		// wording reaches callers as is.
		putIgnoreMapping("BLADE W1", "CB : Superviser avec UCS-FabricA et UCS-FabricB");
		putIgnoreMapping("BLADE W2", "CB : Superviser avec UCS-FabricA et UCS-FabricB");
		putIgnoreMapping("BLADE W3", "CB : Superviser avec UCS-FabricA et UCS-FabricB");
		putIgnoreMapping("BLADE HK1", "CB : Superviser avec UCS-FabricHKA et UCS-FabricHKB");
	}

	
	/**
	 * Exact HashMap lookup with no case folding. The keys were lowercased at load, so the caller
	 * must pass a lowercase name. For example, "w0itsprac00100" yields "rac1". An unknown name or
	 * null yields null.
	 */
	public static String getTV5SupName(String name){
		return nameMapping.get(name);
	}
	
	/**
	 * Lowercases both sides, so lookups are keyed by lowercase names and every returned target is
	 * lowercase too.
	 */
	private static void putMapping(String name1, String name2) {
		nameMapping.put(name1.toLowerCase(), name2.toLowerCase());
	}

	/**
	 * Only the key is lowercased here, so the reason keeps its original capitals and accents.
	 */
	private static void putIgnoreMapping(String name1, String name2) {
		ignoreMapping.put(name1.toLowerCase(), name2);
	}

	/**
	 * Returns the stored reason for a lowercase name, or null when the name is not listed. Callers
	 * test the result for null rather than getting a boolean.
	 */
	public static String isTv5Ignored(String name) {
		return ignoreMapping.get(name);
	}

	/**
	 * Returns true if the address falls inside any block in sus.
	 */
	public static boolean isAdminTv5Subnet(String address) {
		boolean retour = false;
		try {
			// Null or empty input returns false without calling the parser.
			if (address != null && !address.isEmpty()) {
				for (SubnetUtils su : sus) {
					if (!retour)
						retour = su.getInfo().isInRange(address);
				}
			}
		} catch (Exception e) {
			// isInRange throws when the string is not a dotted IPv4 address. That already happens
			// on the first block, so no match can have been recorded and the method returns false
			// after printing the message.
			System.err.println("Fail to parse " + address);
		}
		// False covers no match, null, empty and unparsable input alike. Callers cannot tell these
		// cases apart from the return value.
		return retour;
	}
}
