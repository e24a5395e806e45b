// Stand-in for the preferences proxy library, which no registry serves. It reads and writes the
// nodes under the user root of java.util.prefs; -Djava.util.prefs.userRoot names the folder.
package com.epa.preferencesproxy;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class EPAPreferenceProxy {

  private final Preferences raiz;

  public EPAPreferenceProxy(String nombre) throws NoSuchNodeException {
    raiz = hijo(Preferences.userRoot(), nombre);
  }

  private static Preferences hijo(Preferences padre, String nombre) throws NoSuchNodeException {
    try {
      if (padre.nodeExists(nombre)) return padre.node(nombre);
    } catch (BackingStoreException e) {
      throw new NoSuchNodeException(nombre + ": " + e.getMessage());
    }
    throw new NoSuchNodeException(nombre);
  }

  public String getConfigStringForParameter(String nodo, String clave) throws NoSuchNodeException, UnidentifiedPreferenceException {
    String valor = hijo(raiz, nodo).get(clave, null);
    if (valor == null) throw new UnidentifiedPreferenceException(nodo + "/" + clave);
    return valor;
  }

  public void setConfigStringForParameter(String nodo, String clave, String valor) throws NoSuchNodeException, UnidentifiedPreferenceException {
    getConfigStringForParameter(nodo, clave);
    Preferences preferencias = raiz.node(nodo);
    preferencias.put(clave, valor);
    try {
      preferencias.flush();
    } catch (BackingStoreException e) {
      throw new NoSuchNodeException(nodo + ": " + e.getMessage());
    }
  }
}
