/*
 * Runs Principal as a child process with mode words as arguments, then checks its console output
 * and what it leaves in database CR and in the preference files. Before each test, preparar
 * rebuilds CR from the schema script through the shared connection bd. It also copies the prefs
 * tree into a temporary folder, which correr passes as the java.util.prefs user root, so the child
 * reads and writes only that copy. The helpers preparada, ejecutar and consultar run statements on
 * bd, and consultar flattens results to strings that can be compared. estado joins table checksums
 * with preference text so a run can be compared before and after, while consultaReconecta calls
 * Conexiones in this JVM.
 */
package com.belsatra.ventas.lrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsatra.ventas.lrm.mediadoresbd.Conexiones;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Principal in its own JVM, as the program runs, on database CR freshly loaded from the
 * shipped schema and on a copy of the shipped settings.
 */
public class ReconversionTest {

  /**
   * JUnit creates this folder before each test and deletes it after, so each test gets its own
   * preferences copy.
   */
  @Rule public TemporaryFolder carpeta = new TemporaryFolder();
  /**
   * Shared by every helper; opened in preparar and closed in cerrar.
   */
  private Connection bd;
  private File preferencias;

  @Before
  public void preparar() throws Exception {
    // allowMultiQueries lets the drop and the whole schema script go in one execute call; the URL
    // names no database.
    bd = DriverManager.getConnection("jdbc:mysql://localhost:3306/?allowMultiQueries=true", "root", "");
    // Dropping first in the same batch means each test starts from an empty schema even if an
    // earlier run left rows.
    bd.createStatement().execute("DROP DATABASE IF EXISTS CR;\n" + Files.readString(Paths.get("src/main/sql/schema.sql")));
    preferencias = carpeta.newFolder("prefs");
    Path origen = Paths.get("src/main/prefs");
    // Files.walk visits a directory before its entries, so each folder is copied (as an empty
    // directory) before the files inside it; the root is skipped because newFolder already made
    // it.
    try (Stream<Path> archivos = Files.walk(origen)) {
      for (Path p : (Iterable<Path>) archivos::iterator) {
        if (!p.equals(origen)) Files.copy(p, preferencias.toPath().resolve(origen.relativize(p)));
      }
    }
  }

  @After
  public void cerrar() throws Exception {
    bd.close();
  }

  /**
   * Uses the same java binary and classpath as the test, so the child runs the classes under test;
   * the exit code is ignored and only the output counts.
   */
  private String correr(File raiz, String... parametros) throws Exception {
    List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Dfile.encoding=UTF-8", "-Djava.util.prefs.userRoot=" + raiz, "-cp", System.getProperty("java.class.path"),
        Principal.class.getName()));
    comando.addAll(List.of(parametros));
    // Standard error is merged into the returned text, so error messages can be matched too.
    Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    proceso.waitFor();
    return salida;
  }

  private PreparedStatement preparada(String sentencia, Object... valores) throws Exception {
    PreparedStatement ps = bd.prepareStatement(sentencia);
    // JDBC parameters are 1-based, so valores[0] binds to index 1.
    for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
    return ps;
  }

  private void ejecutar(String sentencia, Object... valores) throws Exception {
    try (PreparedStatement ps = preparada(sentencia, valores)) {
      ps.executeUpdate();
    }
  }

  /** Rows joined by ';', columns by ','. */
  private String consultar(String sentencia, Object... valores) throws Exception {
    // Two rows of two columns give "a,1;b,2"; no rows give ""; a SQL NULL column appears as
    // "null".
    try (PreparedStatement ps = preparada(sentencia, valores)) {
      // The result set is closed when the statement is closed by the try block.
      ResultSet rs = ps.executeQuery();
      List<String> filas = new ArrayList<>();
      while (rs.next()) {
        List<String> fila = new ArrayList<>();
        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) fila.add(rs.getString(c));
        filas.add(String.join(",", fila));
      }
      return String.join(";", filas);
    }
  }

  /**
   * Reads the file that file-based java.util.prefs keeps for node proyectocr/<nodo> under the user
   * root set in correr.
   */
  private String preferencia(String nodo) throws Exception {
    return Files.readString(preferencias.toPath().resolve(".java/.userPrefs/proyectocr/" + nodo + "/prefs.xml"));
  }

  /** Checksums of every table of CR and the text of every preference node. */
  private String estado() throws Exception {
    // GROUP_CONCAT yields one comma-separated string of all table names, which is passed straight
    // into CHECKSUM TABLE.
    String tablas = consultar("SELECT GROUP_CONCAT(table_name) FROM information_schema.tables WHERE table_schema='CR'");
    // A changed row in any table or any changed preference text changes the returned string.
    return consultar("CHECKSUM TABLE " + tablas) + preferencia("apartado") + preferencia("facturacion")
        + preferencia("listaregalos") + preferencia("db");
  }

  @Test
  public void testNoEscribeNada() throws Exception {
    // Session setting on bd only, so rows can be inserted without the rows they reference.
    ejecutar("SET FOREIGN_KEY_CHECKS=0");
    ejecutar("INSERT INTO producto (codproducto, actualizacion) VALUES (?, NOW())", "P1");
    ejecutar("INSERT INTO serviciotemp (id) VALUES (?)", 1);
    ejecutar("INSERT INTO planificador (entidad) VALUES (?)", "producto");
    ejecutar("INSERT INTO caja (montorecaudado) VALUES (?)", 250000);
    ejecutar("INSERT INTO formadepago (codformadepago, tipoformadepago, nombre, prioridad) VALUES (?, ?, ?, ?)", "01", 1, "Efectivo", 1);
    String antes = estado();
    // Test mode must report the work of all four steps while leaving estado unchanged.
    String salida = correr(preferencias, "test", "eliminartablas", "actualizarpreferencias", "convertirmontos", "ingresarmoneda");
    assertTrue(salida, salida.contains("Ejecución en modo Prueba (Test)"));
    assertTrue(salida, salida.contains("Realizando Test sobre Programa de Reconversion Monetaria...... Ok"));
    assertTrue(salida, salida.contains("Eliminando Tabla serviciotemp"));
    // The reported new value is the old one divided by 1000: 250000.0 becomes 250.0.
    assertTrue(salida, salida.contains("(MontoMinimoApartado). Valor Anterior: 250000.0---> Nuevo Valor: 250.0"));
    assertTrue(salida, salida.contains("Convirtiendo Tabla formadepago"));
    assertTrue(salida, salida.contains("Ingresando Moneda BsF"));
    assertEquals(antes, estado());
  }

  @Test
  public void parametros() throws Exception {
    String uso = "Ingrese los parámetros: [test] [eliminartablas] [actualizarpreferencias] [convertirmontos] [ingresarmoneda]";
    // No arguments prints the usage line.
    assertTrue(correr(preferencias).contains(uso));
    String salida = correr(preferencias, "xyz", "ingresarmoneda");
    assertTrue(salida, salida.contains("Parámetro 0 (xyz) Inválido"));
    assertEquals("17", consultar("SELECT codformadepago FROM formadepago"));
    // An empty user root has no proyectocr node, so only the usage line is printed and no currency
    // is added.
    salida = correr(carpeta.newFolder("sinpreferencias"), "ingresarmoneda");
    assertTrue(salida, salida.contains(uso));
    assertFalse(salida, salida.contains("Ingresando Moneda"));
  }

  @Test
  public void eliminarTablas() throws Exception {
    ejecutar("SET FOREIGN_KEY_CHECKS=0");
    ejecutar("INSERT INTO producto (codproducto, actualizacion) VALUES (?, NOW())", "P1");
    ejecutar("INSERT INTO prodcodigoexterno (codproducto, codexterno, actualizacion) VALUES (?, ?, NOW())", "P1", "E1");
    ejecutar("INSERT INTO promocion (codpromocion) VALUES (?)", 1);
    ejecutar("INSERT INTO detallepromocion (codpromocion, numdetalle, codproducto) VALUES (?, ?, ?)", 1, 1, "P1");
    String[] vaciadas = { "detalleserviciotemp", "devolucionespera", "listaregalosespera", "serviciotemp" };
    // These four tables take a row with only an id.
    for (String tabla : vaciadas) ejecutar("INSERT INTO " + tabla + " (id) VALUES (?)", 1);
    for (String entidad : List.of("producto", "prodcodigoexterno", "promocion", "detallepromocion", "detalleserviciotemp",
        "devolucionespera", "listaregalosespera", "serviciotemp", "caja")) {
      ejecutar("INSERT INTO planificador (entidad) VALUES (?)", entidad);
    }
    String salida = correr(preferencias, "eliminartablas");
    assertFalse(salida, salida.contains("Falla"));
    // The four tables still exist with their column counts, so they are emptied, not dropped;
    // ORDER BY keeps the names alphabetical to match.
    assertEquals("detallepromocion,9;prodcodigoexterno,3;producto,18;promocion,7", consultar("SELECT table_name, COUNT(*) "
        + "FROM information_schema.columns WHERE table_schema='CR' AND table_name IN (?, ?, ?, ?) GROUP BY table_name ORDER BY table_name",
        "producto", "prodcodigoexterno", "promocion", "detallepromocion"));
    for (String tabla : List.of("producto", "prodcodigoexterno", "promocion", "detallepromocion")) {
      assertEquals(tabla, "0", consultar("SELECT COUNT(*) FROM " + tabla));
    }
    for (String tabla : vaciadas) assertEquals(tabla, "0", consultar("SELECT COUNT(*) FROM " + tabla));
    // Only planificador rows naming the cleared tables are removed; caja stays.
    assertEquals("caja", consultar("SELECT entidad FROM planificador"));
  }

  @Test
  public void actualizarPreferencias() throws Exception {
    Path listaRegalos = preferencias.toPath().resolve(".java/.userPrefs/proyectocr/listaregalos/prefs.xml");
    // Setting CostoUT to 1000 in the copy must make the program report it as already converted and
    // leave its text as "1000", while the other preferences are divided by 1000.
    Files.writeString(listaRegalos, Files.readString(listaRegalos).replace("value=\"46000\"", "value=\"1000\""));
    String salida = correr(preferencias, "actualizarpreferencias");
    assertTrue(salida, salida.contains("(CostoUT). Valor Anterior: 1000.0---> Valor ya convertido"));
    assertTrue(preferencia("apartado").contains("key=\"MontoMinimoApartado\" value=\"250.0\""));
    assertTrue(preferencia("facturacion").contains("key=\"montoMinimoDevolucion\" value=\"5.0\""));
    assertTrue(preferencia("listaregalos").contains("key=\"CostoUT\" value=\"1000\""));
  }

  /** Every table of CR whose columns are all amounts gets a row; tienda is dropped so that it fails. */
  @Test
  public void convertirMontos() throws Exception {
    // Without tienda its conversion must fail and be reported, while the other tables are still
    // converted.
    ejecutar("DROP TABLE tienda");
    // SUM(data_type <> 'decimal') counts the non-decimal columns, so only tables made entirely of
    // decimal columns are kept.
    String montos = "SELECT table_name FROM information_schema.columns WHERE table_schema='CR' GROUP BY table_name "
        + "HAVING SUM(data_type <> 'decimal') = 0";
    BigDecimal monto = new BigDecimal("1234567.89");
    for (String tabla : consultar(montos).split(";")) {
      String[] columnas = consultar("SELECT column_name FROM information_schema.columns WHERE table_schema='CR' "
          + "AND table_name=?", tabla).split(";");
      // One row per such table, with every column set to monto.
      ejecutar("INSERT INTO " + tabla + " (" + String.join(",", columnas) + ") VALUES ("
          + String.join(",", Collections.nCopies(columnas.length, "?")) + ")", Collections.nCopies(columnas.length, monto).toArray());
    }
    // formadepago has non-decimal columns, so it gets its own row, with monto in its three amount
    // columns.
    ejecutar("INSERT INTO formadepago (codformadepago, tipoformadepago, nombre, montominimo, montomaximo, montocomision) "
        + "VALUES (?, ?, ?, ?, ?, ?)", "01", 1, "Efectivo", monto, monto, monto);
    String salida = correr(preferencias, "convertirmontos");
    assertTrue(salida, salida.contains("Falla en la actualizacion de tienda"));
    String columnas = consultar("SELECT table_name, column_name, numeric_scale FROM information_schema.columns "
        + "WHERE table_schema='CR' AND (table_name IN (" + montos + ") OR column_name IN (?, ?, ?))",
        "montominimo", "montomaximo", "montocomision");
    for (String columna : columnas.split(";")) {
      String[] c = columna.split(",");
      // Example: 1234567.89 moved three places gives 1234.56789, which becomes 1234.57 at scale 2
      // and stays 1234.56789 at scale 5; toPlainString avoids exponent form.
      BigDecimal esperado = monto.movePointLeft(3).setScale(Integer.parseInt(c[2]), RoundingMode.HALF_UP);
      assertEquals(columna, esperado.toPlainString(), consultar("SELECT " + c[1] + " FROM " + c[0]));
    }
  }

  @Test
  public void ingresarMoneda() throws Exception {
    String insertar = "INSERT INTO formadepago (codformadepago, tipoformadepago, nombre, prioridad) VALUES (?, ?, ?, ?)";
    ejecutar(insertar, "01", 1, "Efectivo", 1);
    ejecutar(insertar, "02", 2, "Cheque", 5);
    ejecutar(insertar, "99", 99, "Otro", 998);
    correr(preferencias, "ingresarmoneda");
    // Code 01 is renamed, a new code 17 is added with priority 2, priority 5 moves to 6, and 998
    // stays 998.
    assertEquals("01,Efectivo (Bs.F.),1;02,Cheque,6;17,Efectivo (Bs.),2;99,Otro,998",
        consultar("SELECT codformadepago, nombre, prioridad FROM formadepago ORDER BY codformadepago"));
    // The rate for type 17 is 1/1000, shown at the column's scale.
    assertEquals("17,0.00100", consultar("SELECT tipoformadepago, cambiodeldia FROM cambiodeldia"));
  }

  @Test
  public void consultaReconecta() throws Exception {
    Conexiones conex = new Conexiones("com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/CR", "root", "");
    // CONNECTION_ID identifies the server session behind the Conexiones connection.
    long conexion = conex.realizarConsulta("SELECT CONNECTION_ID()").getLong(1);
    // Killing that session from bd makes the next query need a new session, so a different id
    // shows that Conexiones reconnected.
    ejecutar("KILL ?", conexion);
    assertNotEquals(conexion, conex.realizarConsulta("SELECT CONNECTION_ID()").getLong(1));
  }
}
