package com.belsatra.ventas.lrm.mediadoresbd;

import java.sql.ResultSet;

import org.jooq.tools.jdbc.DefaultResultSet;

/**
 * ResultSet returned by Conexiones.realizarConsulta; every call reads through the one it wraps.
 */
public class CRResultSet extends DefaultResultSet {

	/**
	 * Closing this set closes the wrapped one; DefaultResultSet delegates close.
	 */
	public CRResultSet(ResultSet resultado) {
		super(resultado);
	}
}
