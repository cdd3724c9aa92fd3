package com.dalvadex.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.start;

/** ViewsTest's check in Chinese, chosen on the login window, as the risk user risk1. */
class ViewsChineseTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
    }

    @Test
    void everyWindowOpensInChinese() throws InterruptedException {
        ViewsTest.openEveryWindow("risk1", true);
    }
}
