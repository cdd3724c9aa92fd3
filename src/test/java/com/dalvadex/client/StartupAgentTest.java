package com.dalvadex.client;

import com.dalvadex.client.util.SysUtil;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * At start, ClientApplication.main finds the bugFix agent jar beside its classes and attaches
 * it to its own process before anything else.
 */
class StartupAgentTest {
    @Test
    void bugFixAgentIsFoundAndAttaches() throws Exception {
        File agent = new File(SysUtil.prepareLoadResourceFile("bugFix-1.0.0-jar-with-dependencies.jar"));
        assertTrue(agent.isFile(), agent + " is missing");
        ByteBuddyAgent.attach(agent, SysUtil.getProcessID());
    }
}
