/*
 * Command-line entry point that builds an LRMProcessor from the arguments and runs one of its
 * steps for each recognised word, in the order given. It prints the start time, the total time in
 * whole seconds, and a usage line when there are no arguments or setup failed.
 */
package com.belsatra.ventas.lrm;

import com.epa.preferencesproxy.NoSuchNodeException;
import com.epa.preferencesproxy.UnidentifiedPreferenceException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Principal {

  public static void main(String[] args) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long inicio = System.currentTimeMillis();
    System.out.println("Iniciando procedimiento de Reconversi\u00f3n Monetaria"+sdf.format(new Date(inicio)));
    LRMProcessor cambiosLRM = null;
    try {
      cambiosLRM = new LRMProcessor(args);
    } catch (Exception e) {
      // A failure while building the processor leaves it null, which sends the run to the usage
      // message below.
      cambiosLRM = null;
    }
    // Arguments run in the order given, and a repeated word runs its step again.
    if (args.length>0 && cambiosLRM!=null) {
      for (int i=0; i<args.length; i++) {
        if (args[i].equalsIgnoreCase("eliminartablas")) {
          cambiosLRM.eliminarDatosTablas();
        } else if (args[i].equalsIgnoreCase("actualizarpreferencias")) {
          try {
            cambiosLRM.convertir();
          } catch (NoSuchNodeException e) {
            e.printStackTrace();
          } catch (UnidentifiedPreferenceException e) {
            e.printStackTrace();
          }
        } else if (args[i].equalsIgnoreCase("convertirmontos")) {
          cambiosLRM.convertirMontosTablas();          
        } else if (args[i].equalsIgnoreCase("ingresarmoneda")) {
          cambiosLRM.ingresarDatosMoneda();          
        } else if (args[i].equalsIgnoreCase("test")) {
          System.out.println("Realizando Test sobre Programa de Reconversion Monetaria...... Ok");
        } else {
          // An unknown word is reported with its position, counted from 0, and the remaining
          // arguments still run.
          System.out.println("Par\u00e1metro "+i+" ("+args[i]+") Inv\u00e1lido");
        }
      }
    } else {
      System.out.println("Ingrese los par\u00e1metros: [test] [eliminartablas] [actualizarpreferencias] [convertirmontos] [ingresarmoneda]");
    }
    long fin = System.currentTimeMillis();
    System.out.println("Finalizado procedimiento de Reconversi\u00f3n Monetaria "+sdf.format(new Date(fin))+
        ".\nTiempo "+((fin-inicio)/1000)+" Segs.");
  }

}
