// Stand-in for the preferences proxy library, which no registry serves. It reads and writes the
// nodes under the user root of java.util.prefs; -Djava.util.prefs.userRoot names the folder.
package com.epa.preferencesproxy;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class EPAPreferenceProxy {

  private final Preferences raiz;

  public EPAPreferenceProxy(String nombre) throws NoSuchNodeException {
    try {
      if (!Preferences.userRoot().nodeExists(nombre)) throw new NoSuchNodeException(nombre);
    } catch (BackingStoreException e) {
      throw new NoSuchNodeException(nombre + ": " + e.getMessage());
    }
    raiz = Preferences.userRoot().node(nombre);
  }

  private Preferences nodo(String nodo, String clave) throws NoSuchNodeException, UnidentifiedPreferenceException {
    try {
      if (!raiz.nodeExists(nodo)) throw new NoSuchNodeException(nodo);
    } catch (BackingStoreException e) {
      throw new NoSuchNodeException(nodo + ": " + e.getMessage());
    }
    Preferences preferencias = raiz.node(nodo);
    if (preferencias.get(clave, null) == null) throw new UnidentifiedPreferenceException(nodo + "/" + clave);
    return preferencias;
  }

  public String getConfigStringForParameter(String nodo, String clave) throws NoSuchNodeException, UnidentifiedPreferenceException {
    return nodo(nodo, clave).get(clave, null);
  }

  public void setConfigStringForParameter(String nodo, String clave, String valor) throws NoSuchNodeException, UnidentifiedPreferenceException {
    Preferences preferencias = nodo(nodo, clave);
    preferencias.put(clave, valor);
    try {
      preferencias.flush();
    } catch (BackingStoreException e) {
      throw new NoSuchNodeException(nodo + ": " + e.getMessage());
    }
  }
}
