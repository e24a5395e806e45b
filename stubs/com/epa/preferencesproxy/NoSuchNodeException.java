// Stand-in for the preferences proxy library, which no registry serves: a preferences node is missing.
package com.epa.preferencesproxy;

public class NoSuchNodeException extends Exception {

  public NoSuchNodeException(String mensaje) {
    super(mensaje);
  }
}
