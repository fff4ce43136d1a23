/*
 * Carries one test call's id, scenario, error, reports and traces through a chain of components,
 * and checks at each hop that the thread, host and server instance are the same as those recorded
 * at the previous hop. A context records that snapshot: a PeristentInvocation row found by id
 * through the EntityManager when usePersistence is true, or otherwise a NonPeristentContext held
 * in the object and copied by cloneForOnwardCall and mergeState. In SINGLE_BOX the outward WEB_APP
 * leg must come first because it creates the context. Each bean leg checks the context and then
 * resets it to its own thread, host and instance, and the WEB_APP return leg checks without
 * resetting. The first failure is kept in error and later ones go to reports, and mergeState folds
 * a callee's result back into the caller. The static test methods round-trip an instance through
 * Java serialization and JAXB files.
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
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import uk.co.albelio.experiment5.runtime.PeristentInvocation;
import uk.co.albelio.experiment5.runtime.TestException;

/**
 * Invocation holds the context for each invocation. It logs which server, thread and 
 * instance each invocation was on and checks there is no change. 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Invocation implements Serializable {
	/**
	 * Used as the primary key for em.find and as the id of the NonPeristentContext.
	 */
	@XmlElement(required=true)
	private String id;
	@XmlElement(required=true)
	private DeploymentScenario scenario;
	/**
	 * A null error means the invocation has passed every check so far, which is what inError
	 * tests.
	 */
	private String error=null;
	@XmlElement(nillable=false)
	private List<String> reports = new ArrayList<String>();
	@XmlElement(nillable=false)
	private List<String> traces = new ArrayList<String>();
	/**
	 * Only set when usePersistence is false. It must be set by the outward WEB_APP leg before
	 * cloneForOnwardCall or mergeState, because both call localClone on it.
	 */
	private NonPeristentContext context = null;
	// host and instance seen by the last context check
	private String lastHost;
	private String lastInstance; 
	
	private int domACalls = 10;
	private boolean domACallsback = false;
	
	/**
	 * With FIELD access, JAXB marshals these unannotated fields too. The initializer gives
	 * usePersistence true for the no-arg constructor, because lookupBeans is still false at that
	 * point.
	 */
	private boolean lookupBeans = false;
	private boolean usePersistence = !lookupBeans;
	
	private static final long serialVersionUID = -8665608497355475644L;
	

	// default constructor needed for JAXB
	@SuppressWarnings("unused")
	private Invocation(){}
		
	public Invocation(String id, DeploymentScenario scenario, boolean usePersistence){
		this.id = id;
		this.scenario = scenario;
		this.usePersistence = usePersistence;
	}
	
	public Invocation(String id, DeploymentScenario scenario){
		this(id,scenario,true);
	}
	
	/**
	 * Returns true when the checks for this hop hold. The trace line is added before anything can
	 * throw, so even a failing hop leaves a record.
	 */
	public boolean testInvocation(EntityManager em,Component location, boolean outwardBound){		
		addTrace(location, outwardBound);
		
		if(em==null&&this.usePersistence){
			throw new TestException("If usePersistence is true the passed in EntityManager "
					+ "must not be null. Cannot continue");
		}
		
		switch(this.scenario){		
		case SINGLE_BOX:
			return checkSingleBoxAssumtions(em,location,outwardBound);
		case SINGLE_CLUSTER_NO_FRILLS:
			return checkPlainClusterAssumtions(em,location,outwardBound);
		case EXPLICIT_WEB_TIER_SPLIT:
			return checkWebTierSplitAssumtions(em,location,outwardBound);		
		case SINGLE_CLUSTER_FULL_LOAD_BALANCE:
			return checkFullLoadBalanceClusterAssumtions(em,location,outwardBound);
		}
		// Reached only for scenario constants that have no case above.
		this.error = "Unimplemented scenario " + this.scenario;
		return false;
	}
	
	/**
	 * When both sides are in error, the callee's error replaces this one and the old error is
	 * dropped. For example, with this error "A" and callee error "B", the result is error "B".
	 * When only this side is in error, "A" stays as the error and is also copied into reports.
	 */
	public void mergeState(Invocation invocation){
		// merge error, reports and traces.
		if(this.error==null){
			if(invocation.inError()){
				// give invocation error precidence.
				this.error = invocation.error;
			}else{
				// no error so continue
			}
		}else{
			if(invocation.inError()){
				// give invocation error precidence.
				this.error = invocation.error;
			}else{
				// my error takes preference move it into the list for audit
				this.reports.add(this.error);
				// invocation has none
			}
		}
		this.reports.addAll(invocation.getReports());
		this.traces.addAll(invocation.getTraces());
		
		// Takes the callee's context, so the next check compares against where the callee left
		// off.
		if(!this.usePersistence){
			this.context = invocation.context.localClone();
		}
		
	}
	
	/**
	 * Reports and traces start empty so that mergeState can append the callee's lists without
	 * duplicating the caller's entries. domACalls and domACallsback are not copied, so the new
	 * object has 10 and false.
	 */
	public Invocation cloneForOnwardCall(){
		Invocation newInvocation = new Invocation(this.id,this.scenario,this.usePersistence);
		newInvocation.error=this.error;					
		newInvocation.lookupBeans=this.lookupBeans;
		if(!this.usePersistence){
			// copy the context so we can track movement between beans.
			newInvocation.context = this.context.localClone();
		}
		return newInvocation;		
	}
	
	/**
	 * A non-persistent run is valid only once a context exists. A persistent run always passes
	 * after printing the context to stderr.
	 */
	public boolean validate(){
		if(!this.usePersistence){
			if(this.context==null){				
				return false;
			}
			// nothing else to check for just now
			return true;
		}		
		System.err.println("Context is "+this.context);
		return true;
	}
	
	public String getId(){
		return this.id;
	}
	
	public DeploymentScenario getScenario(){
		return this.scenario;
	}
	
	/**
	 * Returns the live list, which mergeState appends from.
	 */
	public List<String> getTraces(){
		return this.traces;
	}
	
	public void addTraces(String trace){
		this.traces.add(trace);
	}
	
	public void addReport(String report){
		this.reports.add(report);
	}
	
	public List<String> getReports(){
		return this.reports;
	}
	
	public void setError(String error){
		this.error = error;
	}
	
	public String getError(){
		return this.error;
	}
	
	public boolean inError(){
		if(this.error!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a multi-line, tab-indented report used by the test methods. A null context is printed
	 * as such rather than dereferenced.
	 */
	public String printOut(){
		StringBuilder str = new StringBuilder();
		str.append("Invocation:\n");
		str.append("\tid: " + this.id + "\n");
		str.append("\tscenario: " + this.scenario + "\n");
		if(this.inError()){
			str.append("\terror: " + this.error + "\n");
		}else{
			str.append("\tOK\n");
		}
		if(!this.reports.isEmpty()){
			str.append("\treports:\n");
			for(String report : this.reports){
				str.append("\t\t" + report + "\n");
			}
		}else{
			str.append("\tNo reports\n");
		}
		if(!this.traces.isEmpty()){
			str.append("\ttraces:\n");
			for(String trace : this.traces){
				str.append("\t\t" + trace + "\n");
			}
		}else{
			str.append("\tNo traces\n");
		}
		if(this.lookupBeans){
			str.append("\tUsing InitialContext to get bean references\n");
		}else{
			str.append("\tUsing Injection where possible to get bean references\n");
		}
		if(this.usePersistence){
			str.append("\tStoring id, hostname and thread in database\n");
		}else{
			str.append("\tLast hostname and thread will be passed on stack, will not be persisted\n");			
		}
		if(this.context==null){
			str.append("\tcontext (Non Persistent only): null\n");
		}else{
			str.append("\tcontext: ");
			str.append(this.context.printOut());
		}
		return str.toString();
	}
	
	public void setLookupBeans(boolean lookupBeans) {
		this.lookupBeans = lookupBeans;
	}
	
	public boolean lookupBeans() {
		return lookupBeans;
	}
	
	public boolean usePersistence(){
		return this.usePersistence;
	}
	
	public String getLastHost() {
		return this.lastHost;
	}

	public String getLastInstance() {
		return this.lastInstance;
	}

	public int getDomACalls() {
		return domACalls;
	}
	
	public void setDomACalls(int domACalls) {
		this.domACalls = domACalls;
	}
	
	public boolean isDomACallsback() {
		return domACallsback;
	}
			
	public void setDomACallsback(boolean domACallsback) {
		this.domACallsback = domACallsback;
	}
	
	/**
	 * Produces a line such as "box1, , 42, Outward bound on WEB_APP for scenario SINGLE_BOX",
	 * where the instance is empty when its system property is unset.
	 */
	private void addTrace(Component location, boolean outwardBound){
		String currentHostName = getCurrentHostname();
		String currentInstanceName = retrieveInstanceName();
		String currentThreadId = getCurrentThreadId();
		String desc = getCurrentTestDescription(location, outwardBound);
		addTraces(currentHostName + ", " + currentInstanceName + ", " + currentThreadId + ", " + desc);
	}
	
	/**
	 * The outward WEB_APP leg only creates the context and returns true without checking. Every
	 * other leg loads the context with a pessimistic read lock, checks it, and fails if it is
	 * missing. Bean legs then reset it to their own thread, host and instance.
	 */
	private boolean checkSingleBoxAssumtions(EntityManager em, Component location, boolean  outwardBound){
		switch(location){
		case WEB_APP:
			InvocationContext theContext;
			if(outwardBound){
				if(this.usePersistence){
					// Flushing writes the new row within the current transaction, so later hops
					// can find it by id.
					setupPersistentContext(em);
					em.flush();
				}else{
					this.context = new NonPeristentContext(this.id);
				}
				return true;
			}
			else{
				if(this.usePersistence){
					theContext = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
				}else{
					theContext = this.context;
				}
				// Null means no row exists for this id, or the non-persistent outward leg never
				// ran.
				if(theContext==null){
					throw new TestException("Cannot find PeristentInvocation to match current invocation");					
				}
				checkContextNotSwitched(theContext,location,outwardBound);
				if(this.usePersistence){
					em.flush();
				}	
				
				// The return leg checks but does not reset. Like the outward leg, it returns true
				// when every check has held.
				return !this.inError();
			}
		case WEB_TIER_BEAN:
			if(this.usePersistence){
				theContext = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
			}else{
				theContext = this.context;
			}
			if(theContext==null){
				throw new TestException("Cannot find PeristentInvocation to match current invocation");							
			}
			checkContextNotSwitched(theContext, location, outwardBound);
			// Resetting makes the next hop compare against this bean rather than against the web
			// app.
			theContext.resetCurrentData();
			if(this.usePersistence){
				// Flushing writes any changes made to the managed entity before control moves to
				// the next component.
				em.flush();
			}	
			
			return !this.inError();
		case BEAN_2:
			if(this.usePersistence){
				theContext = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
			}else{
				theContext = this.context;
			}
			if(theContext==null){
				throw new TestException("Cannot find PeristentInvocation to match current invocation");							
			}
			checkContextNotSwitched(theContext, location, outwardBound);
			theContext.resetCurrentData();
			if(this.usePersistence){
				em.flush();
			}	
			return !this.inError();
		case BEAN_3:
			if(this.usePersistence){
				theContext = em.find(PeristentInvocation.class, this.id,LockModeType.PESSIMISTIC_READ);
			}else{
				theContext = this.context;
			}
			if(theContext==null){
				throw new TestException("Cannot find PeristentInvocation to match current invocation");							
			}
			checkContextNotSwitched(theContext,location, outwardBound);
			theContext.resetCurrentData();
			if(this.usePersistence){
				em.flush();
			}	
			return !this.inError();
		}
		// Reached for Component values that have no case above.
		this.error = "Unimplemented location " + location + " for scenario " + this.scenario;
		return false;
	}
	
	private boolean checkFullLoadBalanceClusterAssumtions(EntityManager em, Component location, boolean outwardBound){
		return false;
	}
	
	private boolean checkWebTierSplitAssumtions(EntityManager em, Component location, boolean outwardBound){
		return false;
	}
	
	private boolean checkPlainClusterAssumtions(EntityManager em, Component location, boolean outwardBound){
		return false;
	}
	
	// used to check the state assumptions for different runs 
	private void checkContextNotSwitched(InvocationContext context,Component location, boolean outwardBound){
		String lastInvocationThreadId = context.getThreadId();
		String lastInvocationHostname = context.getHostName();
		String lastInstanceName = context.getInstanceName();
		String currentHostName = getCurrentHostname();
		String currentThreadId =getCurrentThreadId();
		String currentInstanceName = retrieveInstanceName();
		// check for standard scenarios
		if(!currentThreadId.equals(lastInvocationThreadId)){
			// Test failure
			this.error = this.getCurrentTestDescription(location, outwardBound) + " thread has changed from " + lastInvocationThreadId + " to " + currentThreadId;
		}
		if(!currentHostName.equals(lastInvocationHostname)){
			// Test failure
			String problem = this.getCurrentTestDescription(location, outwardBound) + " host has changed from " + lastInvocationHostname + " to " + currentHostName;
			// if already in error record a message otherwise this is stored as the error
			if(this.inError()){
				this.addReport(problem);
			}else{
				this.error = problem;
			}
		}
		if(!currentInstanceName.equals(lastInstanceName)){
			// Test failure
			String problem = this.getCurrentTestDescription(location, outwardBound) + " instance has changed from " + lastInstanceName + " to " + currentInstanceName;
			// if already in error record a message otherwise this is stored as the error
			if(this.inError()){
				this.addReport(problem);
			}else{
				this.error = problem;
			}
		}
		// store the host and instance of the checked context
		this.lastHost = lastInvocationHostname;
		this.lastInstance = lastInstanceName;
	}
	
	private String getPeristentData(EntityManager em){
		StringBuilder str = new StringBuilder();
		TypedQuery<PeristentInvocation> q = em.createQuery("select x from PeristentInvocation x", PeristentInvocation.class);
		q.setLockMode(LockModeType.PESSIMISTIC_READ);
		List<PeristentInvocation> results = q.getResultList();
		for(PeristentInvocation entity:results){
			str.append("Found PeristentInvocation " + entity.getId() + "\n");
		}
		if(results.isEmpty()){
			str.append("No PeristentInvocation was found");
		}
		return str.toString();
	}
	
	/**
	 * The thread id is compared as a decimal string, so it must be formatted the same way as in
	 * resetCurrentData.
	 */
	private String getCurrentThreadId(){
		return Long.toString(Thread.currentThread().getId());
	}
	
	/**
	 * A lookup failure becomes a TestException, which aborts the hop instead of recording an
	 * error.
	 */
	private String getCurrentHostname(){
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new TestException("Cannot find hostname",e);	
		}
	}
	
	/**
	 * Returns an empty string when the property is unset. On such a server both sides read "", so
	 * the instance check always passes.
	 */
	private String  retrieveInstanceName(){
		return (System.getProperty("com.sun.aas.instanceName")==null)?"":System.getProperty("com.sun.aas.instanceName");
	}

	/**
	 * For example, this gives "Return leg on BEAN_2 for scenario SINGLE_BOX", and that prefix
	 * starts every error and report message.
	 */
	private String getCurrentTestDescription(Component location, boolean outwardBound){
		return (outwardBound?"Outward bound":"Return leg") + " on " + location + " for scenario " + this.scenario;
	}
	
	/**
	 * Creates the row that later legs look up with em.find by the same id.
	 */
	private void setupPersistentContext(EntityManager em){
		PeristentInvocation invocation = new PeristentInvocation(this.id);
		em.persist(invocation);
	}
	
	/**
	 * An in-memory snapshot of thread, host and instance that travels with the Invocation when
	 * persistence is off. It is Serializable and JAXB-bound so that it survives either transport.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class NonPeristentContext implements InvocationContext, Serializable{
		@XmlElement(required=true)
		private String id;
		@XmlElement(required=true)
		private String threadId;
		@XmlElement(required=true)
		private String hostName;
		@XmlElement(required=true)
		private String instanceName;
		
		private static final long serialVersionUID = 3821310130766044110L;
		
		@SuppressWarnings("unused")
		private NonPeristentContext(){
			
		}
		
		/**
		 * Captures the calling thread's data at creation, so creating it on the outward WEB_APP
		 * leg records the starting point.
		 */
		private NonPeristentContext(String id){
			this.id = id;
			resetCurrentData();
		}
		
		@Override
		public String getId() {
			return id;
		}
		@Override
		public String getThreadId() {
			return threadId;
		}
		@Override
		public String getHostName() {
			return hostName;
		}

		@Override
		public String getInstanceName() {
			return this.instanceName;
		}
		
		@Override
		public void resetCurrentData() {
			String hostname = "Unknown";
			try {
				hostname = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				throw new TestException("Cannot find hostname",e);	
			}
			this.threadId = Long.toString(Thread.currentThread().getId());
			this.hostName = hostname;
			this.instanceName = retrieveInstanceName();
		}

		/**
		 * The constructor first captures the current thread, and then the source's values
		 * overwrite it. The clone therefore keeps the source's snapshot rather than the thread
		 * that cloned it.
		 */
		public NonPeristentContext localClone() {
			NonPeristentContext clone = new NonPeristentContext(this.id);
			clone.hostName=this.hostName;
			clone.threadId=this.threadId;
			clone.instanceName=this.instanceName;
			return clone;
		}
		
		public String printOut(){
			StringBuilder str = new StringBuilder();
			str.append("NonPeristentContext:\n");
			str.append("\t\tid: " + this.id + "\n");
			str.append("\t\tthreadId: " + this.threadId + "\n");
			str.append("\t\thostName: " + this.hostName + "\n");
			str.append("\t\tinstanceName: " + this.instanceName + "\n");
			return str.toString();
		}
		
		/**
		 * Repeated here because a static nested class cannot call the outer class's instance
		 * method without an Invocation.
		 */
		private String  retrieveInstanceName(){
			return (System.getProperty("com.sun.aas.instanceName")==null)?"":System.getProperty("com.sun.aas.instanceName");
		}
	
	}
	
	/**
	 * Round-trips an invocation through Java serialization using serializationtest.bin in the
	 * working directory. The context is null here, so only the outer fields are exercised.
	 */
	public static void pojsTest(){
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
	
	/**
	 * Sets a NonPeristentContext directly so it is included in the XML. Unmarshalling relies on
	 * the private no-arg constructors of both classes.
	 */
	public static void jaxbTest(){
		try {			
			Invocation invocation = new Invocation(UUID.randomUUID().toString(),DeploymentScenario.EXPLICIT_WEB_TIER_SPLIT);
			invocation.addReport("One");
			invocation.addReport("Two");
			invocation.setError("Im in error");
			invocation.context = new NonPeristentContext(invocation.id);
			System.out.println(invocation.printOut());			
			JAXBContext jaxbContext = JAXBContext.newInstance(Invocation.class);
			File store = new File("xmlserializationtest.xml");
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(invocation, store);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			Invocation clone = (Invocation)unmarshaller.unmarshal(store);
			System.out.println(clone.printOut());
	    } catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only the JAXB round trip.
	 */
	public static void main(String[] args){
		
		Invocation.jaxbTest();
		
	}
}
