/*
 * Holds the update ping address in a non-final static field, so tests can repoint it.
 */
package fr.syvato.derogation;

public class Config {

    /* update server asked by MainActivity.ping(); here the stand-in stubs/UpdateServer.java on this machine */
    static String PINGURL = "http://localhost:8765/ping";
}
