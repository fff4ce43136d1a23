/*
 * Lists the deployment scenarios between which Invocation.testInvocation chooses its checks.
 */
package uk.co.albelio.experiment5;

public enum DeploymentScenario {
	SINGLE_BOX,
	SINGLE_CLUSTER_NO_FRILLS,
	EXPLICIT_WEB_TIER_SPLIT,
	SINGLE_CLUSTER_FULL_LOAD_BALANCE
}
