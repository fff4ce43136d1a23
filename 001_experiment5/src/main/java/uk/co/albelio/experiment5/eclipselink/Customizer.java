/*
 * Logs to standard error when EclipseLink creates this session customizer and when it customizes a
 * session, printing the session and its name without changing it.
 */
package uk.co.albelio.experiment5.eclipselink;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;

public class Customizer implements SessionCustomizer {
	
	public Customizer(){
		System.err.println("The Customizer has been started");
	}
	
	@Override
	public void customize(Session session) throws Exception {
		System.err.println("Customize a "+session);
		System.err.println("Customize session called "+session.getName());
	}
}
