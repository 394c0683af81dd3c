package fr.pelsator.nds.nsas.WebServices.rest;

import fr.pelsator.nds.nsas.server.ServerController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentification HTTP Basic des webservices REST sur la table user de la base nds (mot de passe
 * en MD5 hexa) puis controle des roles @RolesAllowed de la methode, sinon de la classe ou de ses
 * parentes (AbstractEndpoint : ADMIN). Un administrateur (is_admin) a le role ADMIN, les autres
 * utilisateurs le role de la colonne role (AIRTRACK, STREAMDECK, ...).
 */
public class AuthenticationFilter implements ContainerRequestFilter {
	private static final Logger _log = LoggerFactory.getLogger(AuthenticationFilter.class);

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Roles de la methode, sinon de la classe puis des classes parentes (RolesAllowed n'est pas @Inherited)
		Method method = resourceInfo.getResourceMethod();
		RolesAllowed rolesAllowed = method.getAnnotation(RolesAllowed.class);
		for (Class<?> c = resourceInfo.getResourceClass(); rolesAllowed == null && c != null; c = c.getSuperclass()) {
			rolesAllowed = c.getAnnotation(RolesAllowed.class);
		}
		if (rolesAllowed == null) {
			return;
		}

		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (authorization == null || !authorization.startsWith("Basic ")) {
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"NSAS\"").build());
			return;
		}

		try {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			String role = getUserRole(credentials[0], credentials.length > 1 ? credentials[1] : "");

			if (role == null) {
				_log.warn("REST login fail : {}", credentials[0]);
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"NSAS\"").build());
			} else if (!Arrays.asList(rolesAllowed.value()).contains(role)) {
				_log.warn("REST access denied : {} ({}) on {}", credentials[0], role, requestContext.getUriInfo().getPath());
				requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
			}
		} catch (Exception e) {
			_log.error("REST authentication", e);
			requestContext.abortWith(Response.serverError().build());
		}
	}

	/**
	 * Role de l'utilisateur dont le login et le mot de passe correspondent, null sinon.
	 */
	private static String getUserRole(String login, String password) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String md5Password = String.format("%032x", new BigInteger(1, md5.digest(password.getBytes(StandardCharsets.UTF_8))));

		try (Connection connection = ServerController.getInstance().sqlDataSourceManager.getConnection();
				PreparedStatement pstmt = connection.prepareStatement("SELECT is_admin, role FROM user WHERE login = ? AND password = ?")) {
			pstmt.setString(1, login);
			pstmt.setString(2, md5Password);

			try (ResultSet res = pstmt.executeQuery()) {
				if (!res.next()) {
					return null;
				}
				return res.getBoolean("is_admin") ? "ADMIN" : res.getString("role");
			}
		}
	}
}
