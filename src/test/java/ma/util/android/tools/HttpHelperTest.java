/*
 * Tests HttpHelper against an HttpServer on this machine, started on a free port before each test
 * and stopped after it. /echo answers as text/plain with the method, the query and the request
 * body separated by spaces. This lets each GET and POST variant be checked by its returned bytes,
 * the stream it writes, or the file it fills. Files written by the helper must be closed
 * afterwards, and a non-200 status or an unexpected content type throws IllegalStateException.
 */
package ma.util.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a server on this machine that answers /echo with the request and /missing with 404. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final HttpHelper http = HttpHelper.getInstance();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // getQuery gives null without a query string, which puts "null" into the POST answers.
            // An empty GET body leaves a trailing space.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Whether this process still holds the file open; Linux lists its descriptors in /proc/self/fd. */
    private static boolean isOpen(File file) throws IOException {
        // Resolving the real path lets it match the targets the /proc/self/fd links point to.
        Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (path.equals(Files.readSymbolicLink(descriptor))) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        assertEquals("GET a=1 ", text(http.doGet(base + "/echo?a=1")));
        // "žluť" comes back intact only if the body is sent as UTF-8, which is how the server
        // decodes it.
        assertEquals("POST null žluť", text(http.doPost(base + "/echo", "žluť")));
        assertEquals("POST null x=1", text(http.doPostWithContentType(base + "/echo", "x=1", "application/x-www-form-urlencoded")));
        assertEquals("POST null bytes", text(http.doPost(base + "/echo", "bytes".getBytes(StandardCharsets.UTF_8))));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        http.doPost(base + "/echo", new ByteArrayInputStream("stream".getBytes(StandardCharsets.UTF_8)), "text/plain", out);
        assertEquals("POST null stream", text(out.toByteArray()));

        File file = folder.newFile();
        // The third argument is the expected content type prefix, which text/plain satisfies.
        // "image/" in the last test does not.
        http.doGet(base + "/echo?f=1", file, "text/");
        assertArrayEquals("GET f=1 ".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        // The helper must have closed the file it wrote.
        assertFalse(isOpen(file));
        File posted = folder.newFile();
        http.doPost(base + "/echo", "p", posted);
        assertArrayEquals("POST null p".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(posted.toPath()));
        assertFalse(isOpen(posted));
    }

    @Test(expected = IllegalStateException.class)
    public void otherStatusesThanOkFail() {
        http.doGet(base + "/missing");
    }

    @Test(expected = IllegalStateException.class)
    public void anUnexpectedContentTypeFails() throws Exception {
        http.doGet(base + "/echo", folder.newFile(), "image/");
    }
}
