/*
 * Names the four components at which an Invocation can be checked.
 */
package uk.co.albelio.experiment5;

public enum Component {
	WEB_APP, WEB_TIER_BEAN, BEAN_2, BEAN_3
}
