// Stand-in for the preferences proxy library, which no registry serves: a key is missing in its node.
package com.epa.preferencesproxy;

public class UnidentifiedPreferenceException extends Exception {

  public UnidentifiedPreferenceException(String mensaje) {
    super(mensaje);
  }
}
