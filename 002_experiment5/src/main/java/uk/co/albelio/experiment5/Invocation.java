/*
 * Carries one test call's id, scenario, error, reports and traces from component to component, and
 * is serializable so it can travel with the call. testInvocation records a host/thread trace and
 * then dispatches on the scenario. For SINGLE_BOX, the outward leg at WEB_APP persists a
 * PeristentInvocation holding the current host and thread. Every later hop loads that row under a
 * pessimistic read lock and compares host and thread, recording a mismatch as the error. That
 * outward WEB_APP call must run first; otherwise later hops throw TestException.
 * cloneForOnwardCall prepares the copy sent onward, and mergeState folds the returned copy back
 * in.
 */
package uk.co.albelio.experiment5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import uk.co.albelio.experiment5.runtime.TestException;

public class Invocation implements Serializable{
	private final String id;
	private final DeploymentScenario scenario;	
	/**
	 * Null means no failure so far; inError tests only this field.
	 */
	private String error = null;
	private List<String> reports = new ArrayList<String>();
	private List<String> traces = new ArrayList<String>();
	/**
	 * Defaults to true and is only set and read through setLookupBeans and lookupBeans.
	 */
	private boolean lookupBeans = true;
	
	/**
	 * A fixed serialVersionUID keeps written Invocations readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -8665608497355475644L;
	
	public Invocation(String id, DeploymentScenario scenario) {
		super();
		this.id = id;
		this.scenario = scenario;
	}
	///// Logic 
	public boolean testInvocation(EntityManager em, Component location, boolean outwardBound) {
		// The trace is recorded before dispatch, so every call leaves one, even one that ends in
		// an error or an exception.
		addTrace(location,outwardBound);
		switch (scenario) {
		case SINGLE_BOX:
			return checkSingleBoxAssumtions(em, location,outwardBound);
		case SINGLE_CLUSTER_NO_FRILLS:
			return checkPlainClusterAssumtions(em, location, outwardBound);
		case EXPLICIT_WEB_TIER_SPLIT:
			return checkWebTierSplitAssumtions(em, location, outwardBound);
		case SINGLE_CLUSTER_FULL_LOAD_BALANCE:
			return checkFullLoadBalanceClusterAssumtions(em, location, outwardBound);
		}
		// Fallback for a scenario without a case: it returns false with the error set.
		this.error = "Unimplemented scenario " + this.scenario;
		return false;
	}
	
	
	/**
	 * Error rules: if this has no error, it takes other's error, if any. If both have errors,
	 * other's error replaces this one and this one is not kept. If only this has an error, it
	 * stays the error and is also copied into reports. For example, this "A" and other null leaves
	 * error "A" with "A" in reports.
	 */
	public void mergeState(Invocation other) {
		if (error == null) {
			if (other.inError()) {
				error = other.error;
			}
		} else {
			if (other.inError()) {
				error = other.error;
			} else {
				reports.add(error);				
			}
		}
		// Other's lists are appended after this one's; a copy made by cloneForOnwardCall starts
		// empty, so only the downstream entries get added.
		reports.addAll(other.getReports());
		traces.addAll(other.getTraces());
	}
	

	/**
	 * The clone keeps id, scenario and error but starts with empty reports and traces and with
	 * lookupBeans back at its default of true.
	 */
	public Invocation cloneForOnwardCall() {
		Invocation clone = new Invocation(this.id,this.scenario);
		clone.error = this.error;
		return clone;
	}

	///// Accessors
	public String getId() {
		return id;
	}

	public DeploymentScenario getScenario() {
		return scenario;
	}
	
	public List<String> getTraces() {
		// Returns the live list, so a caller's changes alter this invocation.
		return traces;
	}
	
	public void addTraces(String trace) {
		this.traces.add(trace);
	}


	public void addReport(String report) {
		this.reports.add(report);
	}
	
	public List<String> getReports() {
		// Returns the live list, as getTraces does.
		return reports;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public boolean inError() {
		if (this.error != null) {
			return true;
		}
		return false;
	}	
	
	public String printOut() {
		// Prints id, scenario, error or OK, and reports; traces are not included.
		StringBuilder text = new StringBuilder("Invocation:\n");
		text.append("\tid: " + this.id + "\n");
		text.append("\tscenario: " + this.scenario + "\n");
		if (this.inError()) {
			text.append("\terror: " + this.error + "\n");
		} else {
			text.append("\tOK\n");
		}
		if (!this.reports.isEmpty()) {
			text.append("\treports:\n");
			for (String report : reports) {
				text.append("\t\t" + report + "\n");
			}
		} else {
			text.append("\tNo reports\n");
		}
		return text.toString();
	}
	
	public void setLookupBeans(boolean lookupBeans) {
		this.lookupBeans = lookupBeans;
	}


	public boolean lookupBeans() {
		return lookupBeans;
	}
	
	///// Internals
	private void addTrace(Component location, boolean outwardBound) {
		String currentHostName = this.getCurrentHostname();
		String currentThreadId = this.getCurrentThreadId();
		String desc = this.getCurrentTestDescription(location, outwardBound);
		
		// Trace format example: "host1, 42, Outward bound on WEB_APP for scenario SINGLE_BOX".
		this.addTraces(currentHostName + ", " + currentThreadId + ", " + desc);
	}
	

	
	private boolean checkSingleBoxAssumtions(EntityManager em, Component location, boolean outwardBound) {
		switch (location) {
		case WEB_APP:
			if (outwardBound) {
				// The new row captures this thread and host in its constructor, becoming the
				// reference point for the later hops.
				this.setupContext(em);
				// flush writes the insert now, so a persistence failure shows up in this call
				// rather than at commit.
				em.flush();
				return true; // nothing to compare yet, so the hop holds
			}
			else {
				// The return leg compares against whichever hop last reset the row, and does not
				// reset it itself.
				PeristentInvocation context = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
				if (context == null) {
					// A missing row means no outward WEB_APP call persisted this id.
					throw new TestException("Cannot find PeristentInvocation to match current invocation");
				}
				this.checkContextNotSwitched(context,location,outwardBound);
				em.flush();
				// On this path true means every check held, as on the outward leg.
				return !this.inError();
			}
		case WEB_TIER_BEAN:
		case BEAN_2:
		case BEAN_3:
			PeristentInvocation context = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
			if (context == null) {
				throw new TestException("Cannot find PeristentInvocation to match current invocation");
			}
			this.checkContextNotSwitched(context,location,outwardBound);
			// Overwrites the stored host and thread with this hop's, so each next hop, including
			// WEB_APP's return leg, is compared against the previous hop.
			context.resetCurrentData();
			em.flush();
			return !this.inError();
		}
		// Fallback for a location without a case.
		this.error = "Unimplemented location " + location + " for scenario " + this.scenario;
		return false;
	}
	
	private boolean checkFullLoadBalanceClusterAssumtions(EntityManager em, Component location, boolean outwardBound) {
		return false;
	}
	
	private boolean checkWebTierSplitAssumtions(EntityManager em, Component location, boolean outwardBound) {
		return false;
	}
	
	private boolean checkPlainClusterAssumtions(EntityManager em, Component location, boolean outwardBound) {
		return false;
	}
	
	/**
	 * A thread change always overwrites the error, including one carried in from an earlier hop. A
	 * host change goes to reports if an error is already set, and otherwise becomes the error. For
	 * example, if both change, the thread message is the error and the host message is a report.
	 */
	private void checkContextNotSwitched(PeristentInvocation context, Component location, boolean outwardBound) {
		String lastInvocationThreadId = context.getThreadId();
		String lastInvocationHostname = context.getHostName();
		
		String currentHostName = this.getCurrentHostname();
		String currentThreadId = this.getCurrentThreadId();
		// Thread ids are compared as decimal strings of Thread.getId, as stored by
		// PeristentInvocation.
		if (!currentThreadId.equals(lastInvocationThreadId)) {
			this.error = this.getCurrentTestDescription(location, outwardBound) + " thread has changed from " + lastInvocationThreadId + " to " + currentThreadId;
		}
		if (!currentHostName.equals(lastInvocationHostname)) {
			String problem = this.getCurrentTestDescription(location, outwardBound) + " host has changed from " + lastInvocationHostname + " to " + currentHostName;
			if (this.inError()) {
				this.addReport(problem);
			}
			else {
				this.error = problem;
			}
			
		}		
	}
	
	/**
	 * Lists the ids of all rows, read under a pessimistic read lock, or a not-found line when
	 * there are none.
	 */
	@SuppressWarnings("unused")
	private String getPeristentData(EntityManager em) {
		StringBuilder text = new StringBuilder();
		TypedQuery<PeristentInvocation> q = em.createQuery("select x from PeristentInvocation x",PeristentInvocation.class);
		q.setLockMode(LockModeType.PESSIMISTIC_READ);
		List<PeristentInvocation> results = q.getResultList();
		for (PeristentInvocation e : results) {
			text.append("Found PeristentInvocation " + e.getId() + "\n");
		}
		if (results.isEmpty()) {
			text.append("No PeristentInvocation was found");
		}
		return text.toString();
	}

	private String getCurrentThreadId() {
		return Long.toString(Thread.currentThread().getId());
	}

	private String getCurrentHostname() {
		try {
			// An unresolvable local host aborts the check with TestException instead of comparing
			// an empty name.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new TestException("Cannot find hostname",e);
		}
	}	
	
	private String getCurrentTestDescription(Component location, boolean outwardBound) {
		// Example: "Return leg on WEB_APP for scenario SINGLE_BOX".
		return (outwardBound ? "Outward bound" : "Return leg") + " on " + location + " for scenario " + this.scenario;
	}
	
	private void setupContext(EntityManager em) {
		PeristentInvocation invocation = new PeristentInvocation(id);
		em.persist(invocation);
	}
	
	public static void main(String[] args) {
		// Round-trips an invocation with reports and an error through Java serialization, printing
		// it before and after. It overwrites serializationtest.bin in the working directory.
		try {
			Invocation invocation = new Invocation(UUID.randomUUID().toString(),DeploymentScenario.EXPLICIT_WEB_TIER_SPLIT);
			invocation.addReport("One");
			invocation.addReport("Two");
			invocation.setError("Im in error");
			System.out.println(invocation.printOut());
			File store = new File("serializationtest.bin");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
				out.writeObject(invocation);
				out.flush();
			}
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
				Invocation clone = (Invocation)in.readObject();
				System.out.println(clone.printOut());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
