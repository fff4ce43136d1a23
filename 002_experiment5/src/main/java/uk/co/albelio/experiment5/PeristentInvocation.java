/*
 * JPA entity keyed by the invocation id that stores the host name and thread id of the last hop
 * that wrote it. The public constructor and resetCurrentData both capture them from the running
 * thread, and Invocation compares them against its own host and thread.
 */
package uk.co.albelio.experiment5;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.Entity;
import javax.persistence.Id;

import uk.co.albelio.experiment5.runtime.TestException;

@Entity
public class PeristentInvocation {
	@Id
	private String id;
	
	private String threadId;
	private String hostName;
	
	/**
	 * A no-argument constructor for the JPA provider to build loaded rows.
	 */
	@SuppressWarnings("unused")
	private PeristentInvocation() {	}
	
	public PeristentInvocation(String id) {
		this.id = id;
		this.resetCurrentData();
	}
	
	public String getId() {
		return id;
	}
	
	public String getThreadId() {
		return threadId;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void resetCurrentData() {
		String hostname = "Unknown";
		try {
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new TestException("Cannot find hostname",e);
		}
		// Both fields are assigned only after the host lookup succeeds, so a failed lookup leaves
		// both unchanged.
		threadId = Long.toString(Thread.currentThread().getId());
		hostName = hostname;		
	}
}
