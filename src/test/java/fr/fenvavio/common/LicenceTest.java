package fr.fenvavio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class LicenceTest {

	@Test
	void aFileItCannotReadIsRefusedAndTheRestrictiveModeStays() {
		Licence licence = new Licence();
		byte[] file = "<licence name='free' players='-1' collectors='99' nagios='true'/>".getBytes(StandardCharsets.UTF_8);
		assertThrows(GeneralSecurityException.class, () -> licence.load("@^0123456789#4", file));
		assertEquals(1, licence.getLimitePlayer());
		assertEquals(1, licence.getLimiteCollecteur());
		assertFalse(licence.isModuleNagios());
		assertNull(licence.getLicence("@^0123456789#4"));
	}
}
