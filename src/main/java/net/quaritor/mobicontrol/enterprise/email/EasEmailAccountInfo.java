package net.quaritor.mobicontrol.enterprise.email;

/**
 * The settings of an Exchange ActiveSync account.
 */
public class EasEmailAccountInfo extends BaseEmailAccountInfo {
}
