package net.quaritor.mobicontrol.enterprise.email;

/**
 * The settings of a POP3 or IMAP account.
 */
public class PopImapEmailAccountInfo extends BaseEmailAccountInfo {
}
