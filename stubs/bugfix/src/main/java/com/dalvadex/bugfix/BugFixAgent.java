package com.dalvadex.bugfix;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in of the agent in bugFix-1.0.0-jar-with-dependencies.jar, which the client attaches to
 * itself at start. What the real agent patches is unknown, so this one changes nothing.
 */
public class BugFixAgent {
    public static void agentmain(String args, Instrumentation instrumentation) {
    }

    public static void premain(String args, Instrumentation instrumentation) {
    }
}
