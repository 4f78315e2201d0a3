package net.quaritor.mobicontrol.enterprise.cert;

/**
 * Access to the system key chain.
 */
public interface KeyChainManager {
}
