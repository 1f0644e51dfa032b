package net.velberio.plusnetworking;

/**
 * The server environment a service talks to.
 */
public enum Ambiente {
    Test,
    Prod
}
