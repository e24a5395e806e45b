/*
 * Runs a one-off conversion of monetary data over a JDBC connection and a preference store, both
 * set up in the constructor. The methods are independent steps, each chosen by a command-line
 * word. The steps cover dividing three stored preference amounts by 1000, emptying or dropping and
 * recreating several tables, dividing listed amount columns by 1000 with rounding, and adding a
 * new cash payment form with its exchange entry. A "test" argument puts every step into a mode
 * where it only prints its start and end times and changes nothing.
 */
package com.belsatra.ventas.lrm;

import com.belsatra.ventas.lrm.mediadoresbd.Conexiones;
import com.epa.preferencesproxy.EPAPreferenceProxy;
import com.epa.preferencesproxy.NoSuchNodeException;
import com.epa.preferencesproxy.UnidentifiedPreferenceException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LRMProcessor {
  
  /**
   * Set by the constructor when any argument equals "test", ignoring case; every step that writes
   * checks it first.
   */
  private boolean isTestRun = false;
  /**
   * Preference node "proyectocr", read for the database settings and read and written by
   * convertir.
   */
  private EPAPreferenceProxy preferenciasCR;
  /**
   * Shared by all the table steps; realizarSentencia returns an int that the steps print as the
   * affected row count.
   */
  private Conexiones conex = null;
  
  /**
   * Creation script that eliminarTabla(String, String) runs right after dropping producto, so the
   * table comes back empty with the same columns, keys and foreign keys.
   */
  private String queryProducto = "CREATE TABLE producto ( " +
      "codproducto varchar(12) NOT NULL default '', " +
      "descripcioncorta varchar(20) NOT NULL default '', " +
      "descripcionlarga varchar(100) default NULL, " +
      "codunidadventa int(11) NOT NULL default '0', " +
      "referenciaproveedor varchar(13) default NULL, " +
      "marca varchar(30) default NULL, " +
      "modelo varchar(30) default NULL, " +
      "coddepartamento char(2) NOT NULL default '', " +
      "codlineaseccion char(2) NOT NULL default '', " +
      "costolista decimal(13,2) NOT NULL default '0.00', " +
      "precioregular decimal(13,2) NOT NULL default '0.00', " +
      "codimpuesto char(3) NOT NULL default '', " +
      "cantidadventaempaque int(11) NOT NULL default '0', " +
      "desctoventaempaque decimal(5,2) default NULL, " +
      "indicadesctoempleado char(1) NOT NULL default 'N', " +
      "indicadespachar char(1) default 'N', " +
      "estadoproducto char(1) NOT NULL default 'A', " +
      "actualizacion timestamp NOT NULL, " +
      "PRIMARY KEY  (codproducto), " +
      "KEY idx_actualizacion (actualizacion), " +
      "KEY idx_proveedor (referenciaproveedor), " +
      "KEY idx_unidadventa (codunidadventa), " +
      "KEY idx_departamento (coddepartamento), " +
      "KEY idx_lineaSeccion (codlineaseccion,coddepartamento), " +
      "KEY idx_desclarga (descripcionlarga), " +
      "KEY idx_desccorta (descripcioncorta), " +
      "KEY idx_marca (marca), " +
      "KEY idx_modelo (modelo), " +
      "CONSTRAINT 0_7414 FOREIGN KEY (codunidadventa) REFERENCES unidaddeventa (codunidadventa), " +
      "CONSTRAINT 0_7416 FOREIGN KEY (codlineaseccion, coddepartamento) REFERENCES lineaseccion (codseccion, coddepartamento) " +
      ") ENGINE=InnoDB COMMENT='Maestro de productos disponibles para la venta'";
  
  private String queryCodExt = "CREATE TABLE prodcodigoexterno ( " +
      "codproducto varchar(12) NOT NULL default '', " +
      "codexterno varchar(13) NOT NULL default '', " +
      "actualizacion timestamp NOT NULL, " +
      "PRIMARY KEY  (codexterno), " +
      "KEY idx_producto (codproducto) " +
      ") ENGINE=InnoDB COMMENT='Referencia entre c\u00f3digos interno y externo de productos'";
  
  private String queryPromocion = "CREATE TABLE promocion ( " +
      "codpromocion int(11) NOT NULL default '0', " +
      "tipopromocion char(1) NOT NULL default '', " +
      "fechainicio date NOT NULL default '0000-00-00', " +
      "horainicio time NOT NULL default '00:00:00', " +
      "fechafinaliza date NOT NULL default '0000-00-00', " +
      "horafinaliza time NOT NULL default '00:00:00', " +
      "prioridad char(1) NOT NULL default '', " +
      "PRIMARY KEY  (codpromocion), " +
      "KEY idx_iniciopromocion (fechainicio,horainicio), " +
      "KEY idx_finpromocion (fechafinaliza,horafinaliza), " +
      "KEY idx_tipopromocion (tipopromocion) " +
      ") ENGINE=InnoDB COMMENT='Cabecera de promociones activas'";
  
  /**
   * Its foreign keys point at producto and promocion, so FOREIGN_KEY_CHECKS is switched off while
   * these tables are dropped and recreated.
   */
  private String queryDetPromocion = "CREATE TABLE detallepromocion ( " +
      "codpromocion int(11) NOT NULL default '0', " +
      "numdetalle int(11) NOT NULL default '0', " +
      "numcupon int(11) default NULL, " +
      "coddepartamento char(2) default NULL, " +
      "codlineaseccion char(2) default NULL, " +
      "codproducto varchar(12) default NULL, " +
      "porcentajedescuento decimal(5,2) NOT NULL default '0.00', " +
      "preciofinal decimal(13,2) NOT NULL default '0.00', " +
      "estadoregistro char(1) NOT NULL default 'A', " +
      "PRIMARY KEY  (codpromocion,numdetalle), " +
      "KEY idx_cupon (numcupon), " +
      "KEY idx_departamento (coddepartamento), " +
      "KEY idx_lineaseccion (codlineaseccion), " +
      "KEY idx_producto (codproducto), " +
      "CONSTRAINT 0_7362 FOREIGN KEY (codproducto) REFERENCES producto (codproducto), " +
      "CONSTRAINT 0_7363 FOREIGN KEY (codpromocion) REFERENCES promocion (codpromocion) ON DELETE CASCADE " +
      ") ENGINE=InnoDB COMMENT='Tabla con detalles de las promociones activas'";
  
  /**
   * Scans all arguments for "test" before any step runs, so its position among the other arguments
   * does not matter.
   */
  public LRMProcessor(String[] args ) throws NoSuchNodeException, UnidentifiedPreferenceException {
    for (int j = 0; j < args.length; j++) {
      if (args[j].equalsIgnoreCase("test")) {
        isTestRun = true;
        System.out.println("Ejecuci\u00f3n en modo Prueba (Test).....");
      }
    }
    preferenciasCR = null;
    preferenciasCR = new EPAPreferenceProxy("proyectocr");
    // conexion por JDBC a la base de datos
    try {
      // Builds the connection from the driver class, URL, user and password stored under the "db"
      // node.
      conex =
          new Conexiones(preferenciasCR.getConfigStringForParameter("db", "dbClaseLocal"),
              preferenciasCR.getConfigStringForParameter("db", "dbUrlLocal"),
              preferenciasCR.getConfigStringForParameter("db", "dbUsuario"),
              preferenciasCR.getConfigStringForParameter("db", "dbClave"));
    } catch (Exception e) {
      // If any of the four reads fails, or the first connection attempt throws, a fixed MySQL
      // driver and local URL are used instead.
      conex = new Conexiones("com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1/CR", "DB_USER", "DB_PASSWORD");
    }    
  }
  
  /**
   * Handles three preferences in turn, each the same way: read, parse, divide by 1000 if above
   * 1000, and store unless in test mode.
   */
  public void convertir() throws NoSuchNodeException, UnidentifiedPreferenceException {
    double valorAnterior=0;
    double nuevoValor=0;
    // A value that is not a number makes parseDouble throw an unchecked NumberFormatException,
    // which ends the method before the later preferences.
    valorAnterior = Double.parseDouble(preferenciasCR.getConfigStringForParameter("apartado", "MontoMinimoApartado"));
    System.out.print("Preferencia Apartado (MontoMinimoApartado). Valor Anterior: "+valorAnterior);
    // Values of 1000 or less count as already converted, so running the step again leaves them
    // alone; for example 150000 becomes 150.0, while 900 is only reported.
    if (valorAnterior>1000) {
      nuevoValor = valorAnterior / 1000;
      // In test mode the new value is still computed and printed but not stored.
      if(!isTestRun) preferenciasCR.setConfigStringForParameter("apartado", "MontoMinimoApartado", String.valueOf(nuevoValor));
      System.out.println("---> Nuevo Valor: "+nuevoValor);
    } else System.out.println("---> Valor ya convertido");
    valorAnterior = Double.parseDouble(preferenciasCR.getConfigStringForParameter("facturacion", "montoMinimoDevolucion"));
    System.out.print("Preferencia Facturaci\u00f3n (montoMinimoDevolucion). Valor Anterior: "+valorAnterior);
    if (valorAnterior>1000) {
      nuevoValor = valorAnterior / 1000;
      if(!isTestRun) preferenciasCR.setConfigStringForParameter("facturacion", "montoMinimoDevolucion", String.valueOf(nuevoValor));
      System.out.println("---> Nuevo Valor: "+nuevoValor);
    } else System.out.println("---> Valor ya convertido");
    valorAnterior = Double.parseDouble(preferenciasCR.getConfigStringForParameter("listaregalos", "CostoUT"));
    System.out.print("Preferencia Lista de Regalos (CostoUT). Valor Anterior: "+valorAnterior);
    if (valorAnterior>1000) {
      nuevoValor = valorAnterior / 1000;
      if(!isTestRun) preferenciasCR.setConfigStringForParameter("listaregalos", "CostoUT", String.valueOf(nuevoValor));
      System.out.println("---> Nuevo Valor: "+nuevoValor);
    } else System.out.println("---> Valor ya convertido");
  }
  
  /**
   * Empties the table with DELETE but keeps its definition, then removes the planificador rows
   * whose entidad equals the table name.
   */
  private void eliminarTabla(String nombreTabla) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long inicio = System.currentTimeMillis();
    int eliminados;
    System.out.println("Eliminando Tabla "+nombreTabla+": Inicio: "+sdf.format(new Date(inicio)));
    if (!isTestRun) {
      try {
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=0");
        // The count from this statement is the number printed as removed.
        eliminados = conex.realizarSentencia("DELETE FROM "+nombreTabla);
        conex.realizarSentencia("DELETE FROM planificador where entidad='"+nombreTabla+"'");
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=1");
        System.out.println("  --- Eliminados(as) "+eliminados+" "+nombreTabla);
      } catch (Exception e) {
        System.out.println("  --- Falla en la eliminaci\u00f3n de "+nombreTabla);
      }
    }
    long fin = System.currentTimeMillis();
    // The elapsed time uses integer division, so 2500 ms shows as 2 seconds.
    System.out.println("  --- Finalizada Eliminaci\u00f3n a las "+sdf.format(new Date(fin))+". Tard\u00f3 "+((fin-inicio)/1000)+" Segs.");
  }
  
  /**
   * Drops the table and rebuilds it from scriptCreacion instead of deleting row by row; the
   * printed count is whatever realizarSentencia returns for DROP TABLE.
   */
  private void eliminarTabla(String nombreTabla, String scriptCreacion) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long inicio = System.currentTimeMillis();
    int eliminados;
    System.out.println("Eliminando Tabla "+nombreTabla+": Inicio: "+sdf.format(new Date(inicio)));
    if (!isTestRun) {
      try {
        // With foreign key checks off, a table that others reference, such as producto, can be
        // dropped and recreated before the tables that point at it.
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=0");
        eliminados = conex.realizarSentencia("DROP TABLE "+nombreTabla);
        conex.realizarSentencia(scriptCreacion);
        conex.realizarSentencia("DELETE FROM planificador where entidad='"+nombreTabla+"'");
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=1");
        System.out.println("  --- Eliminados(as) "+eliminados+" "+nombreTabla);
      } catch (Exception e) {
        System.out.println("  --- Falla en la eliminaci\u00f3n de "+nombreTabla);
      }
    }
    long fin = System.currentTimeMillis();
    System.out.println("  --- Finalizada Eliminaci\u00f3n a las "+sdf.format(new Date(fin))+". Tard\u00f3 "+((fin-inicio)/1000)+" Segs.");
  }
  
  /**
   * The four tables with creation scripts are dropped and recreated; the other four are only
   * emptied.
   */
  public void eliminarDatosTablas() {
    eliminarTabla("producto", queryProducto);
    eliminarTabla("prodcodigoexterno", queryCodExt);
    eliminarTabla("promocion", queryPromocion); 
    eliminarTabla("detallepromocion", queryDetPromocion);
    eliminarTabla("detalleserviciotemp"); 
    eliminarTabla("devolucionespera");
    eliminarTabla("listaregalosespera");
    eliminarTabla("serviciotemp"); 
  }
  
  /**
   * Each entry of campos holds a column name and the number of decimals to round it to after
   * dividing by 1000.
   */
  private void convertirDatosTabla(String nombreTabla, String[][] campos) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long inicio = System.currentTimeMillis();
    System.out.println("Convirtiendo Tabla "+nombreTabla+": Inicio: "+sdf.format(new Date(inicio)));
    if (!isTestRun) {
      try {
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=0");
        int actualizados;
        int i;
        String sentencia = "update "+nombreTabla+" set ";
        // Only the first column is written without a leading comma; for
        // {"montobase","2"},{"montoimpuesto","2"} the statement is "update t set
        // montobase=round((montobase/1000), 2) , montoimpuesto=round((montoimpuesto/1000), 2) ".
        for (i=0; i<campos.length; i++) {
          // Integer.valueOf throws on a non-numeric decimals string, and the catch below then
          // reports the table as failed.
          if (i==0) sentencia = sentencia+campos[i][0]+"=round(("+campos[i][0]+"/1000), "+Integer.valueOf(campos[i][1])+") ";
            else sentencia = sentencia+", "+campos[i][0]+"=round(("+campos[i][0]+"/1000), "+Integer.valueOf(campos[i][1])+") ";
        }
        // The statement has no WHERE clause, so every row of the table is converted at once.
        actualizados = conex.realizarSentencia(sentencia);
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=1");
        System.out.println("  --- Actualizados(as) "+actualizados+" "+nombreTabla);
      } catch (Exception e) {
        System.out.println("  --- Falla en la actualizacion de "+nombreTabla);
      }
    }
    long fin = System.currentTimeMillis();
    System.out.println("  --- Finalizada Actualizacion a las "+sdf.format(new Date(fin))+". Tard\u00f3 "+((fin-inicio)/1000)+" Segs.");
  }
  
  /**
   * Each array lists the amount columns of one table; most round to 2 decimals, while some tax
   * columns keep 3 or 5.
   */
  public void convertirMontosTablas() {
    String[][] camposCaja = { {"montorecaudado","2"} };
    String[][] camposDetAfil = { {"monto","2"} };
    String[][] camposDetLR = { {"precioregular","2"}, {"preciofinal","2"}, {"montoimpuesto","5"}, {"montoabonos","2"} };
    String[][] camposDetOpeLR = { {"monto","2"}, {"montovuelto","2"} };
    String[][] camposDetServ = { {"precioregular","2"}, {"preciofinal","2"}, {"montoimpuesto","5"} };
    String[][] camposDetalleTrx = { {"precioregular","2"}, {"preciofinal","2"}, {"montoimpuesto","5"}, {"desctoempleado","2"} };
    String[][] camposLR = { {"montobase","2"}, {"montoimpuesto","2"}, {"montoabonos","2"} };
    String[][] camposOperacionLR = { {"montobase","2"}, {"montoimpuesto","3"} };
    String[][] camposPagoDeAbonos = { {"monto","2"} };
    String[][] camposPagoDeTrx = { {"monto","2"} };
    String[][] camposReciboEmitido = { {"montorecibo","2"} };
    String[][] camposSaldoCte = { {"saldo","2"} };
    String[][] camposServicio = { {"montobase","2"}, {"montoimpuesto","2"} };
    String[][] camposTienda = { {"limiteentregacaja","2"} };
    String[][] camposTrx = { {"montobase","2"}, {"montoimpuesto","2"}, {"vueltocliente","2"} };
    String[][] camposTrxAbono = { {"monto","2"}, {"vueltocliente","2"} };
    String[][] camposFormaDePago = { {"montominimo","2"},{"montomaximo","2"},{"montocomision","2"} };
    convertirDatosTabla("caja", camposCaja);
    convertirDatosTabla("detalleafiliado", camposDetAfil);
    convertirDatosTabla("detallelistaregalos", camposDetLR);
    convertirDatosTabla("detalleoperacionlistaregalos", camposDetOpeLR);
    convertirDatosTabla("detalleservicio", camposDetServ);
    convertirDatosTabla("detalletransaccion", camposDetalleTrx);
    convertirDatosTabla("listaregalos", camposLR);
    convertirDatosTabla("operacionlistaregalos", camposOperacionLR);
    convertirDatosTabla("pagodeabonos", camposPagoDeAbonos);
    convertirDatosTabla("pagodetransaccion", camposPagoDeTrx);
    convertirDatosTabla("reciboemitido", camposReciboEmitido);
    convertirDatosTabla("saldocliente", camposSaldoCte);
    convertirDatosTabla("servicio", camposServicio);
    convertirDatosTabla("tienda", camposTienda);
    convertirDatosTabla("transaccion", camposTrx);
    convertirDatosTabla("transaccionabono", camposTrxAbono);
    convertirDatosTabla("formadepago", camposFormaDePago);
  }
  
  /**
   * Adds payment form '17' and an exchange entry for its type, after moving the existing forms
   * down the priority order.
   */
  public void ingresarDatosMoneda() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long inicio = System.currentTimeMillis();
    System.out.println("Ingresando Moneda BsF. Inicio: "+sdf.format(new Date(inicio)));
    if (!isTestRun) {
      try {
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=0");
        // Forms below priority 998 move one place down, so a form at 5 goes to 6; forms at 998 or
        // above keep their place.
        conex.realizarSentencia("update formadepago set prioridad=prioridad+1 where prioridad < 998");
        // Form '01' is then pinned back to priority 1 with a new name, whatever the shift gave it.
        conex.realizarSentencia("update formadepago set nombre = 'Efectivo (Bs.F.)', prioridad = 1 where codformadepago='01'");
        // The new form is put at priority 2, with limits from 0.00 to 99999999999.00 and change
        // allowed.
        String sentenciaInsert="INSERT INTO formadepago (codformadepago, tipoformadepago, nombre, codbanco, indicarbanco, indicarnumdocumento, indicarnumcuenta, indicarnumconforma, indicarnumreferencia, indicarcedulatitular, validarsaldocliente, montominimo, montomaximo, montocomision, permitevuelto, entregaparcial, requiereautorizacion, prioridad, regvigente) "+
                               "VALUES ('17', 17, 'Efectivo (Bs.)', NULL, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 0.00, 99999999999.00, 0.00, 'S', 'S', 'N', 2, 'S')"; 
        conex.realizarSentencia(sentenciaInsert);
        // Links payment type 17 to the rate 0.001 in cambiodeldia.
        sentenciaInsert="INSERT INTO cambiodeldia (tipoformadepago, cambiodeldia) VALUES (17, 0.001)";
        conex.realizarSentencia(sentenciaInsert);                      
        conex.realizarSentencia("SET FOREIGN_KEY_CHECKS=1");
      } catch (Exception e) {
        System.out.println("  --- Falla en la creaci\u00f3n de Moneda Bs.F");
      }
    }
    long fin = System.currentTimeMillis();
    System.out.println("  --- Finalizada Creacion de Moneda a las "+sdf.format(new Date(fin))+". Tard\u00f3 "+((fin-inicio)/1000)+" Segs.");
  }
}
