package com.belsatra.ventas.lrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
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

  @Rule public TemporaryFolder carpeta = new TemporaryFolder();
  private Connection bd;
  private File preferencias;

  @Before
  public void preparar() throws Exception {
    bd = DriverManager.getConnection("jdbc:mysql://localhost:3306/?allowMultiQueries=true", "root", "");
    bd.createStatement().execute("DROP DATABASE IF EXISTS CR;\n" + Files.readString(Paths.get("src/main/sql/schema.sql")));
    preferencias = carpeta.newFolder("prefs");
    Path origen = Paths.get("src/main/prefs");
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

  private String correr(File raiz, String... parametros) throws Exception {
    List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Dfile.encoding=UTF-8", "-Djava.util.prefs.userRoot=" + raiz, "-cp", System.getProperty("java.class.path"),
        Principal.class.getName()));
    comando.addAll(List.of(parametros));
    Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
    String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    proceso.waitFor();
    return salida;
  }

  private void ejecutar(String sentencia, Object... valores) throws Exception {
    try (PreparedStatement ps = bd.prepareStatement(sentencia)) {
      for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
      ps.executeUpdate();
    }
  }

  /** Rows joined by ';', columns by ','. */
  private String consultar(String sentencia, Object... valores) throws Exception {
    try (PreparedStatement ps = bd.prepareStatement(sentencia)) {
      for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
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

  private String preferencia(String nodo) throws Exception {
    return Files.readString(preferencias.toPath().resolve(".java/.userPrefs/proyectocr/" + nodo + "/prefs.xml"));
  }

  /** Checksums of every table of CR and the text of every preference node. */
  private String estado() throws Exception {
    String tablas = consultar("SELECT GROUP_CONCAT(table_name) FROM information_schema.tables WHERE table_schema='CR'");
    return consultar("CHECKSUM TABLE " + tablas) + preferencia("apartado") + preferencia("facturacion")
        + preferencia("listaregalos") + preferencia("db");
  }

  @Test
  public void testNoEscribeNada() throws Exception {
    ejecutar("SET FOREIGN_KEY_CHECKS=0");
    ejecutar("INSERT INTO producto (codproducto, actualizacion) VALUES (?, NOW())", "P1");
    ejecutar("INSERT INTO serviciotemp (id) VALUES (?)", 1);
    ejecutar("INSERT INTO planificador (entidad) VALUES (?)", "producto");
    ejecutar("INSERT INTO caja (montorecaudado) VALUES (?)", 250000);
    ejecutar("INSERT INTO formadepago (codformadepago, tipoformadepago, nombre, prioridad) VALUES (?, ?, ?, ?)", "01", 1, "Efectivo", 1);
    String antes = estado();
    String salida = correr(preferencias, "test", "eliminartablas", "actualizarpreferencias", "convertirmontos", "ingresarmoneda");
    assertTrue(salida, salida.contains("Ejecución en modo Prueba (Test)"));
    assertTrue(salida, salida.contains("Realizando Test sobre Programa de Reconversion Monetaria...... Ok"));
    assertTrue(salida, salida.contains("Eliminando Tabla serviciotemp"));
    assertTrue(salida, salida.contains("(MontoMinimoApartado). Valor Anterior: 250000.0---> Nuevo Valor: 250.0"));
    assertTrue(salida, salida.contains("Convirtiendo Tabla formadepago"));
    assertTrue(salida, salida.contains("Ingresando Moneda BsF"));
    assertEquals(antes, estado());
  }
}
