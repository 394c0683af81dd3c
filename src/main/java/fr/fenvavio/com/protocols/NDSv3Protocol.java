package fr.fenvavio.com.protocols;

/**
 * PDUs of the NDS v3 protocol spoken with the status clients (NAS). Frames have the
 * SOT";"KEY=VALUE";"...";"EOT form of the player protocol.
 */
public final class NDSv3Protocol {

	private NDSv3Protocol() {
	}

	/**
	 * Header sent before the raw bytes of a configuration file
	 * @param size file size in bytes
	 * @param compressedSize deflated size in bytes, -1 when the file is sent as is
	 * @param distantPath path of the file on the client side
	 */
	public static String makeConfigurationTransfertHeader(long size, int compressedSize, String distantPath) {
		return "SOT\";\"TYPE=CONFIGURATIONTRANSFERT\";\"SIZE=" + size + "\";\"COMPRESSEDSIZE=" + compressedSize
				+ "\";\"PATH=" + distantPath + "\";\"EOT";
	}
}
