/*
 * Wraps one lazily opened JDBC connection for running SQL text. Both public methods call conectar
 * when the conectado flag is false, and a failure while creating a statement closes the connection
 * and clears the flag, so the next call reconnects. Queries return a scrollable result already
 * moved to its first row, retrying once on a fresh connection; updates return the affected row
 * count.
 */
package com.belsatra.ventas.lrm.mediadoresbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Conexiones {
	private Connection conexion;
	/**
	 * Starts false so the first query or update opens the connection.
	 */
	private boolean conectado = false;
	private String claseDriver;
	private String url;
	private String usuario;
	private String clave;
	
	public Conexiones(String claseDriver, String url, String usuario, String clave){
		this.claseDriver = claseDriver;
		this.url = url;
		this.usuario = usuario;
		this.clave = clave;
	}
	
	private void conectar() throws SQLException, ClassNotFoundException{
		try{
			// Loads the driver class before DriverManager is asked for a connection.
			Class.forName(this.claseDriver);
		}catch(ClassNotFoundException ex){
			conectado = false;
			throw ex;
		}
		
		try{
			conexion = DriverManager.getConnection(url, usuario, clave);
			conectado = true;
		}catch(SQLException ex){
			conectado = false;
			throw ex;
		}
	}
	
	public ResultSet realizarConsulta(String sentenciaSql) throws SQLException, ClassNotFoundException {
		ResultSet resultado = null;
		Statement sentencia = null;
		if(conectado == false){
			conectar();
		}
		try {
			// A scroll-insensitive type is needed because the result is moved with first() below.
			sentencia = conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}catch(SQLException exSQL){
			try{
				conexion.close();
			} catch(SQLException exSQLCerrar){
			}
			conectado = false;
			throw exSQL;
		}
		
		try{
			sentencia.executeQuery(sentenciaSql);
			resultado = new CRResultSet(sentencia.getResultSet());
			resultado.first();
		}catch(SQLException exSQL){
			// Si la consulta falla se reabre la conexion y se reintenta una vez
			try{
				conexion.close();
			} catch(SQLException exSQLCerrar){
			}			
			conectado = false;
			try{
				// The retry runs on a new connection and statement; a second failure is thrown to
				// the caller.
				conectar();
				sentencia = conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sentencia.executeQuery(sentenciaSql);
				resultado = new CRResultSet(sentencia.getResultSet());	
				resultado.first();		
			}catch(SQLException exSQLConectar){
				throw exSQLConectar;
			}			
		}
		return resultado;
	}
	
	public int realizarSentencia (String sentenciaSql) throws SQLException, ClassNotFoundException{
		PreparedStatement sentencia = null;
		
		if (conectado == false){
			conectar();
		}
		
		try{
			sentencia = conexion.prepareStatement(sentenciaSql);
		}catch(SQLException exSQL){
			try{
				conexion.close();
			}catch (SQLException exSQLCerrar){
				//TODO Se debe colocar el manejador de excepción
				//por si hubiera un error al tratar de
				//cerrar una conexion SQL
			}
			conectado = false;
			throw exSQL;
		}
		
		try{
			// Returns the number of rows affected; the finally block closes the statement whether
			// this succeeds or throws.
			return sentencia.executeUpdate();
		}catch(SQLException exSQL){
			throw exSQL;
		}finally{
			try{
				sentencia.close();
			}catch (SQLException exSQL){
				//TODO Se debe colocar el manejador
				// de excepcion por si acaso la conexion decide no cerrarse
			}
			sentencia = null;
		}		
	}
}
