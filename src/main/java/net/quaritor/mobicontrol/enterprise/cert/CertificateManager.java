package net.quaritor.mobicontrol.enterprise.cert;

/**
 * Manages certificates in the key chain and the key store.
 */
public interface CertificateManager {
}
