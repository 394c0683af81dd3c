/*
 * Gives REST endpoint classes a common base that carries an ADMIN role annotation and a shared
 * SLF4J logger named after this class.
 */
package fr.pelsator.nds.nsas.WebServices.rest;

import javax.annotation.security.RolesAllowed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RolesAllowed("ADMIN")
public abstract class AbstractEndpoint {
	protected final static Logger	_log	= LoggerFactory.getLogger(AbstractEndpoint.class);
}
