package uk.co.albelio.experiment5;

/**
 * Methods common to both peristent and non persistent runs 
 */
public interface InvocationContext {
	
	public abstract String getId();
	
	public abstract String getThreadId();
	
	public abstract String getHostName();
	
	public abstract String getInstanceName();
	
	/**
	 * This captures the current thread, host and instance for the next check.
	 */
	public abstract void resetCurrentData();

}
