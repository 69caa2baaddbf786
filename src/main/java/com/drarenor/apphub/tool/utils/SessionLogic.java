package com.drarenor.apphub.tool.utils;

/**
 * A functional interface representing a session logic that can be executed.
 * <p>
 * The {@code SessionLogic} interface defines a single method {@link #run()} that
 * contains the logic to be executed during a session.
 * </p>
 */
@FunctionalInterface
public interface SessionLogic {

    /**
     * Executes the session logic.
     * <p>
     * This method is intended to be implemented by classes that provide specific
     * session logic to be executed.
     * </p>
     *
     * @throws Exception if an error occurs during session logic execution
     */
    void run() throws Exception;
}
