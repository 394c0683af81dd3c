package fr.fenvavio.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server licence. A new Licence is the restrictive mode: one player, one collector, 50 monitored
 * objects, no module. load() reads a licence file, an XML element
 * &lt;licence name= start= end= players= objects= collectors= beta= nagios= navigation= rs2i=
 * j3tel= wall= partner= zimbra=&gt; (dates in ms; players -1 = no limit) encrypted with AES under the
 * SHA-256 of the server's key. A file that does not decrypt or parse is refused with an exception
 * and leaves the licence as it was; a licence outside its dates leaves the restrictive mode.
 */
public class Licence {

	private static final Logger _log = LoggerFactory.getLogger(Licence.class);

	private String name = "Restrictive mode";
	private long startDate = 0;
	private long endDate = 0;
	private int limitePlayer = 1;
	private int nagiosLimiteObjet = 50;
	private int limiteCollecteur = 1;
	private boolean modeBeta, moduleNagios, moduleNavigation, moduleRs2i, moduleJ3tel, moduleWall, modulePartner, moduleZimbra;

	private byte[] file = null;
	private String key = null;

	public void load(final String key, final byte[] file) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, JDOMException {
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		final byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 16), "AES"));
		final Element l = new SAXBuilder().build(new ByteArrayInputStream(cipher.doFinal(file))).getRootElement();

		final long start = Long.parseLong(l.getAttributeValue("start", "0"));
		final long end = Long.parseLong(l.getAttributeValue("end", "0"));
		final long now = System.currentTimeMillis();
		if (now < start || now > end) {
			_log.warn("Licence {} is out of its dates, restrictive mode", l.getAttributeValue("name"));
			return;
		}
		name = l.getAttributeValue("name", "");
		startDate = start;
		endDate = end;
		limitePlayer = Integer.parseInt(l.getAttributeValue("players", "1"));
		nagiosLimiteObjet = Integer.parseInt(l.getAttributeValue("objects", "50"));
		limiteCollecteur = Integer.parseInt(l.getAttributeValue("collectors", "1"));
		modeBeta = Boolean.parseBoolean(l.getAttributeValue("beta"));
		moduleNagios = Boolean.parseBoolean(l.getAttributeValue("nagios"));
		moduleNavigation = Boolean.parseBoolean(l.getAttributeValue("navigation"));
		moduleRs2i = Boolean.parseBoolean(l.getAttributeValue("rs2i"));
		moduleJ3tel = Boolean.parseBoolean(l.getAttributeValue("j3tel"));
		moduleWall = Boolean.parseBoolean(l.getAttributeValue("wall"));
		modulePartner = Boolean.parseBoolean(l.getAttributeValue("partner"));
		moduleZimbra = Boolean.parseBoolean(l.getAttributeValue("zimbra"));
		this.file = file;
		this.key = key;
	}

	/**
	 * The licence file in force, for the key it was loaded with; null otherwise.
	 */
	public byte[] getLicence(final String key) {
		return file != null && key.equals(this.key) ? file.clone() : null;
	}

	public String getName() {
		return name;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public int getLimitePlayer() {
		return limitePlayer;
	}

	public int getNagiosLimiteObjet() {
		return nagiosLimiteObjet;
	}

	public int getLimiteCollecteur() {
		return limiteCollecteur;
	}

	public boolean isModeBeta() {
		return modeBeta;
	}

	public boolean isModuleNagios() {
		return moduleNagios;
	}

	public boolean isModuleNavigation() {
		return moduleNavigation;
	}

	public boolean isModuleRs2i() {
		return moduleRs2i;
	}

	public boolean isModuleJ3tel() {
		return moduleJ3tel;
	}

	public boolean isModuleWall() {
		return moduleWall;
	}

	public boolean isModulePartner() {
		return modulePartner;
	}

	public boolean isModuleZimbra() {
		return moduleZimbra;
	}
}
