package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13's failure rules (Session.handleFailure), without a start: in the world the next endpoint
 * takes over after more than one failure and the last one is kept; outside the world a failure
 * ends the session and shows the network page with the platform of the settings.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the failure count is static: the world case runs first
public class SessionFailureTest {

    @Test
    public void a_inTheWorldFailoverAfterTheSecondFailure() {
        GameLoop.state = 3;
        Session.protocol = 3;
        Session.connect((short) 99, "#98_10.0.0.9:1#99_127.0.0.1:7001|127.0.0.1:7003|127.0.0.1:7005");
        assertEquals(0, Session.serverIndex);
        Session.handleFailure(true);
        assertEquals(0, Session.serverIndex);
        Session.handleFailure(true);
        assertEquals(1, Session.serverIndex);
        Session.handleFailure(true);
        Session.handleFailure(true);
        assertEquals(2, Session.serverIndex);
        Session.handleFailure(true);
        Session.handleFailure(true);
        Session.handleFailure(true);
        assertEquals(2, Session.serverIndex);
        assertEquals(3, GameLoop.state);
    }

    @Test
    public void b_outsideTheWorldTheNetworkPage() {
        GameLoop.state = 7;
        GameLoop.defaultProtocol = 3;
        Session.protocol = 1;
        Session.handleFailure(true);
        assertEquals(4, GameLoop.state);
        assertEquals(8, GameLoop.screenState);
        assertEquals(3, Session.protocol);
    }
}
