package uk.co.albelio.experiment5.webtier;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import uk.co.albelio.experiment5.Component;
import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.TestType;

/**
 * Servlet implementation class TestMainServlet
 */
@WebServlet(description = "The main component in the web tier which initiates all the tests", urlPatterns = { "/TestMainServlet" })
public class TestMainServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// One of the injected entity managers that is used in the tests
	@PersistenceContext(name="Experiment5jndiPU")
	EntityManager emInj;

	/**
	 * Default constructor. 
	 */
	public TestMainServlet() {
		super();
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET and reads the same parameters.
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Get the arguments
		String testTypeStr = request.getParameter("test");
		String scenarioStr = request.getParameter("scenario");
		DeploymentScenario scenario = null;
		TestType testType = null;
		try {
			// Find out what was done so we can interpret the results
			// valueOf throws IllegalArgumentException for a name that matches no constant, and for
			// the empty name that stands in for a missing argument. The scenario is parsed first, so
			// if it fails, testType is still null.
			scenario = DeploymentScenario.valueOf(scenarioStr == null ? "" : scenarioStr);
			testType = TestType.valueOf(testTypeStr == null ? "" : testTypeStr);
			Invocation result = performTest(testTypeStr, scenario, testType);
			reportResults(response, result);
		} catch (IllegalArgumentException illex) {
			// Incorrect arguments
			if (scenario == null) {
				// Not set at all?
				if (! isSet(scenarioStr)) {
					reportError(response, "No 'scenario' argument provided");
				} else {
					reportError(response, scenarioStr + " is not a valid DeploymentScenario");
				}
			}
			// This is checked separately from the scenario branch, so a request with both
			// arguments bad gets both messages written to the response. A test type left unparsed
			// by a bad scenario is reported only if it is not a TestType.
			if (testType == null && !isTestType(testTypeStr)) {
				// Not set at all?
				if (! isSet(testTypeStr)) {
					reportError(response, "No 'test' argument provided");
				} else {
					reportError(response, testTypeStr + " is not a valid TestType");
				}
			}
		} catch (NamingException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (NotSupportedException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SystemException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (RollbackException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (HeuristicMixedException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (HeuristicRollbackException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	/*
	 * Runs the test inside a user transaction: tests the web app,
	 * calls the first bean and merges its results back in
	 */
	private Invocation performTest(String test, DeploymentScenario scenario, TestType type) throws NamingException, NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
		// Perform a call to the EJB within a manually managed transaction
		InitialContext context = new InitialContext();
	    // The web tier demarcates the transaction itself through the container's UserTransaction.
	    UserTransaction tx = (UserTransaction) context.lookup("java:comp/UserTransaction");

	    // Set scenario up to include WebApp
	    tx.begin();
	    // A new random id for every run; it is shown in the title and heading of the result page.
	    Invocation invocation = new Invocation(UUID.randomUUID().toString(), scenario);
	    // Called once before the remote call and once after the merge, with true and then false,
	    // both inside the same transaction.
	    invocation.testInvocation(emInj, Component.WEB_APP, true); 

		// The invocation decides which JNDI name is used, so both names must be bound for either
		// setting to run.
		SLSB1Remote bean = (SLSB1Remote) context.lookup(invocation.lookupBeans() ? "SLSB1NoInj" : "SLSB1");
		// The bean gets a copy, and its returned state is merged back into the original, which is
		// what this method returns.
		Invocation result = bean.doTest(invocation.cloneForOnwardCall());
		invocation.mergeState(result);
		invocation.testInvocation(emInj, Component.WEB_APP, false); 
	    // Commit is reached only if every step above succeeded; any exception goes up to doGet and
	    // becomes a ServletException.
	    tx.commit();
	    return invocation;
	}

	/*
	 * Makes the results available to the output
	 */
	private void reportResults(HttpServletResponse response, Invocation result){

		try {
			PrintWriter out = response.getWriter();  
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
					+ "<title>Results for: " + result.getScenario() + " : " + result.getId() + "</title>"
					+ "</head>" 
					+ "<body>" 
					+ "<H3>Results for: " + result.getScenario() + " : " + result.getId() + ":</H3>" 
					+ "<br/><br/><br/>"
					+ (result.inError() ? "Error: " + result.getError() : "Assumptions held") + "<br/><br/><br/>"
					+ (result.lookupBeans() ? "Beans look up other beans via InitialContext" : "Beans are using injected references to other beans"));
			for (String report : result.getReports()) {
				out.println("<br/>.\t\t" + report + "<br/>");
			}
			out.println("<br/><br/><br/>");
			for (String trace : result.getTraces()) {
				out.println("<br/>.\t\t" + trace + "<br/>");
			}
			out.println("</body></html>");
			out.flush();
			System.out.println(result.printOut());
		} catch (IOException e) {
			try {
				// Reached only when the writer could not be obtained or written; a second failure
				// is only printed.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot be print writer");
			} catch (IOException e1) {
				// Nothing we can do
				e1.printStackTrace();
			}
		}
	}

	private void reportError(HttpServletResponse response, String error) {
		try {
			// The error may contain request parameters
			String safeError = escapeHtml(error);
			PrintWriter out = response.getWriter();  
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
					+ "<title>Error: " + safeError + "</title>"
					+ "</head>" 
					+ "<body>" 
					+ "<H3>The Test cannot be run:</H3>"
					+ safeError 
					+ "</body>"
					+ "</html>");
			out.flush();
		} catch (IOException e) {
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot be print writer");
			} catch (IOException e1) {
				// Nothing we can do
				e1.printStackTrace();
			}
		}
	}

	// Replaces the five HTML-special characters one char at a time, so existing entities are
	// escaped again: "&lt;" becomes "&amp;lt;". Null stays null.
	private String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private boolean isTestType(String value) {
		for (TestType type : TestType.values()) {
			if (type.name().equals(value)) {
				return true;
			}
		}
		return false;
	}

	// Null, empty and whitespace-only strings all count as not set, so " " gives false.
	private boolean isSet(String value) {
		if (value == null) {
			return false;
		}
		if (value.trim().length() == 0) {
			return false;
		}
		return true;
	}

}
