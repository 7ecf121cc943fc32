// The first run through the stand-in: the plug-in starts and one request reaches its target.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void startsAndSendsARequest() {
        assertTrue(logged("Trading ready - 16 slots per side"), server.log().toString());
        cmd(alice, "/trade Bob");
        assertGot(alice, "Trade request sent to Bob");
        assertGot(bob, "[Accept]  (click: /trade accept Alice");
    }
}
