/*
 * Records where an invocation runs as a JPA entity keyed by id. The public constructor stores the
 * id and then calls resetCurrentData(), which captures the calling thread's id, the local
 * canonical host name and the "com.sun.aas.instanceName" system property (empty string when
 * unset). A later resetCurrentData() call overwrites all three values with those of whichever
 * thread makes it. The private no-arg constructor lets JPA instantiate the entity when loading it.
 */
package uk.co.albelio.experiment5.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.Entity;
import javax.persistence.Id;

import uk.co.albelio.experiment5.InvocationContext;

/**
 * Persisted invocation context: id, thread id, host name and server instance name.
 */
@Entity
public class PeristentInvocation implements InvocationContext {

	@Id
	private String id;
	
	private String threadId;
	
	private String hostName;

	private String instanceName;
	
	@SuppressWarnings("unused")
	private PeristentInvocation() {
		
	}
	
	public PeristentInvocation(String id) {
		this.id = id;
		resetCurrentData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getThreadId() {
		return threadId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHostName() {
		return hostName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetCurrentData() {
		String hostname = "Unknown";
		try {
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			// Failing to resolve the local host aborts the reset with a TestException carrying the
			// cause.
			throw new TestException("Cannot find hostname", e);
		}
		
		this.threadId = Long.toString( Thread.currentThread().getId());
		this.hostName = hostname;
		this.instanceName = retrieveInstanceName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInstanceName() {
		return instanceName;
	}

	private String retrieveInstanceName() {
		 return System.getProperty("com.sun.aas.instanceName") == null ? "" : System.getProperty("com.sun.aas.instanceName");
	}
}
