/*
 * Runs TaccClient against a local TaccServer that is started before each test and stopped after
 * it. The server's address reaches the client through the tacc.url system property, which is set
 * before any client is made and cleared afterwards. The tests cover caching of fetched and failed
 * messages, and the URL and signature VrbaClient builds.
 */
package ma.util.tacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tacc.TaccServer;

public class TaccClientTest {

    private TaccServer server;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash over one.
        server = TaccServer.start(0);
        System.setProperty("tacc.url", server.getUrl());
    }

    @After
    public void stopService() {
        // Clearing the property keeps later tests in the same JVM from reaching a stopped server.
        System.clearProperty("tacc.url");
        server.stop();
    }

    @Test
    public void aMessageIsFetchedOnceAndThenServedFromTheCache() {
        server.putMessage("welcome", "Vítejte");
        TaccClient client = new TaccClient();
        assertEquals("Vítejte", client.getMessage("welcome"));
        server.putMessage("welcome", "Ahoj");
        // A brand-new client still returns the old text, so the test expects the cache to be
        // shared between instances, not held per client.
        assertEquals("Vítejte", new TaccClient().getMessage("welcome"));
    }

    @Test
    public void aFailedFetchIsCachedAsEmpty() {
        TaccClient client = new TaccClient(0, 15);
        // A message the server does not have comes back as an empty string.
        assertEquals("", client.getMessage("missing"));
        server.putMessage("missing", "now here");
        assertEquals("", client.getMessage("missing"));
        // a zero TTL expires at once, so a found message is fetched again
        server.putMessage("fresh", "1");
        assertEquals("1", client.getMessage("fresh"));
        server.putMessage("fresh", "2");
        assertEquals("2", client.getMessage("fresh"));
    }

    @Test
    public void vrbaUrlsCarryEncodedValuesAndTheirSignature() throws Exception {
        // The URL is expected in form encoding. The space becomes "+", the accented letter its
        // UTF-8 bytes %C3%A1, and "&" inside the project becomes %26, so it cannot split the
        // query.
        String url = VrbaClient.renderVrbaUrl("Jan Novák", "projekt&1", true);
        String signature = VrbaClient.renderVrbaSignature("Jan Novák", "projekt&1", true);
        assertEquals("http://vrba-portal.example/index.jsp?username=Jan+Nov%C3%A1k&project=projekt%261&admin=true&signature="
            + signature, url);
        // The signature is lowercase hex and the same for the same input. Changing the admin flag
        // or the project changes it.
        assertTrue(signature.matches("[0-9a-f]+"));
        assertEquals(signature, VrbaClient.renderVrbaSignature("Jan Novák", "projekt&1", true));
        assertNotEquals(signature, VrbaClient.renderVrbaSignature("Jan Novák", "projekt&1", false));
        assertNotEquals(signature, VrbaClient.renderVrbaSignature("Jan Novák", "projekt&2", true));
        // Splitting on "=" and "&" puts the user name value at index 1; this works only because
        // "&" inside values is encoded as %26.
        assertEquals("Jan Novák", URLDecoder.decode(url.split("[=&]")[1], "UTF-8"));
    }
}
