package net.velberio.plusnetworking;

/**
 * A host and the certificate pins ("sha256/...") accepted for it.
 */
public final class CertificatePinningRule {

    private final String hostname;
    private final String[] pins;

    public CertificatePinningRule(final String hostname, final String... pins) {
        this.hostname = hostname;
        this.pins = pins;
    }

    public String getHostname() {
        return hostname;
    }

    public String[] getPins() {
        return pins;
    }
}
