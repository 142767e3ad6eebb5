package sbs.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import device.IntentServer;
import java.io.IOException;
import java.net.InetAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteIntentTargetTest {
  private static final IntentServer server = new IntentServer();
  private static RemoteIntentTarget target;

  @BeforeClass
  public static void startServer() throws Exception {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    server.start(loopback);
    target = new RemoteIntentTarget(loopback);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void reachable() throws Exception {
    assertTrue(target.isReachable(2000));
    assertFalse(RemoteIntentTarget.isReachable(InetAddress.getByName("127.0.0.2"), 2000));
  }

  @Test
  public void activityByPackageAndClass() throws Exception {
    assertEquals("startActivity package=p class=p.C categories=[] flags=0 wake=true",
        target.startActivity("p", "p.C"));
    // The flag 0x10000000 appears in decimal as 268435456 in the reply.
    assertEquals("startActivity package=p class=p.C categories=[] flags=268435456 wake=false",
        target.startActivity("p", "p.C", 0x10000000, false));
    assertEquals("startActivity package= class= categories=[x] flags=0 wake=true",
        target.startActivity(null, null, new String[] { "x" }, 0, true));
  }

  @Test
  public void activityByCategory() throws Exception {
    assertEquals("startActivity package= class= categories=[home] flags=4 wake=false",
        target.startActivity("home", 4, false));
    // The null entry in the category array is absent from the reply, which lists only a and b.
    assertEquals("startActivity package=p class=p.C categories=[a, b] flags=0 wake=true",
        target.startActivity("p", "p.C", new String[] { "a", null, "b" }, 0, true));
  }

  @Test
  public void serviceByPackageAndClass() throws Exception {
    assertEquals("startService package=p class=p.S categories=[] flags=0 wake=true",
        target.startService("p", "p.S"));
    assertEquals("startService package=p class=p.S categories=[a] flags=2 wake=false",
        target.startService("p", "p.S", new String[] { "a" }, 2, false));
  }

  @Test
  public void statusAndResponseOfLastRequest() throws Exception {
    String line = target.startActivity("home");
    assertEquals(200, target.getStatusCode());
    assertEquals(line, target.getResponse());
    assertEquals("startActivity package= class= categories=[home] flags=0 wake=true", line);
  }

  @Test
  public void errorStatusIsKeptAndResponseIsNull() throws Exception {
    // This call succeeds first and leaves status 200, so the later 400 and null response show that
    // the failed call replaced them.
    target.startActivity("home");
    try {
      // The cast selects the single-String overload, and a null category with no class makes the
      // server answer 400.
      target.startActivity((String) null);
      fail("a request with no class and no category should be answered 400");
    } catch (IOException expected) {
    }
    assertEquals(400, target.getStatusCode());
    assertNull(target.getResponse());
  }

  @Test
  public void ipv6AddressIsBracketed() throws Exception {
    InetAddress ipv6Loopback = InetAddress.getByName("::1");
    // A separate server is needed because the shared one is bound to IPv4 loopback only, and
    // finally frees port 27380 even if the assertion fails.
    IntentServer ipv6Server = new IntentServer();
    ipv6Server.start(ipv6Loopback);
    try {
      assertEquals("startService package=p class=p.S categories=[] flags=0 wake=true",
          new RemoteIntentTarget(ipv6Loopback).startService("p", "p.S"));
    } finally {
      ipv6Server.stop();
    }
  }
}
