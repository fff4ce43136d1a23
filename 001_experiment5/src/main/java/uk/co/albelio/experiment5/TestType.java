/*
 * Enumerates two test types: plain and reentrant web tier.
 */
package uk.co.albelio.experiment5;

public enum TestType {
	PLAIN,
	REENTRANT_WEBTIER
}
