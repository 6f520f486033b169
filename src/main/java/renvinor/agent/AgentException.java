package renvinor.agent;

/**
 * A failure reported by the Agent.
 */
public class AgentException extends Exception {

	public AgentException (String message) { super(message); }

	public AgentException (String message, Throwable cause) { super(message, cause); }
}
