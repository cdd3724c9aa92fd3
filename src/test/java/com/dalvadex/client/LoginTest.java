package com.dalvadex.client;

import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 4: the trader logs in through the login window and reaches the main window. */
class LoginTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
    }

    @Test
    void traderLogsInAndSeesTheMainWindow() {
        loginAndWait("trader1", "trader1");
        assertFalse(bean(UserDataManager.class).isRisk());
    }
}
