/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.provider;

/**
 * Security policies of an account; a validation reply may carry them.
 */
public class Policy {
}
