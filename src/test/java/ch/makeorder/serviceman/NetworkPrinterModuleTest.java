/*
 * Runs NetworkPrinterModule against real sockets on the loopback address. A ServerSocket on an
 * ephemeral port plays the printer and records every byte it receives. A port that was just freed
 * plays an unreachable printer.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterModuleTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own context and module.
     */
    private final NetworkPrinterModule module = Host.module(Host.context(false), NetworkPrinterModule.class);

    /**
     * Binding port 0 picks a free port, and closing the socket frees it again; a connect there is
     * refused unless something else takes that port in the meantime.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void printDeliversExactlyTheDecodedBytes() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Promise promise = mock(Promise.class);
            // The module is called before accept(); the connection waits in the server's backlog
            // until it is accepted.
            module.printRawData("127.0.0.1", server.getLocalPort(), "G0BIaQoddgE=", promise);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                // transferTo reads until the module closes its side, so the array check below also
                // proves nothing extra was sent.
                in.transferTo(received);
            }
            // timeout(5000) lets the promise settle on another thread and polls for up to 5 s.
            verify(promise, timeout(5000)).resolve(true);
            assertArrayEquals(new byte[] {0x1b, '@', 'H', 'i', '\n', 0x1d, 'v', 0x01}, received.toByteArray());
        }

        Promise refused = mock(Promise.class);
        module.printRawData("127.0.0.1", closedPort(), "SGk=", refused);
        // A refused connection rejects with NET_ERROR and does not resolve false.
        verify(refused, timeout(5000)).reject(eq("NET_ERROR"), anyString());
    }

    @Test
    public void testConnectionTellsListeningFromClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Promise open = mock(Promise.class);
            // A listening port resolves true even though the server never calls accept().
            module.testConnection("127.0.0.1", server.getLocalPort(), open);
            verify(open, timeout(5000)).resolve(true);
        }
        Promise closed = mock(Promise.class);
        module.testConnection("127.0.0.1", closedPort(), closed);
        // testConnection reports a refused port as a resolved false, not a rejection.
        verify(closed, timeout(5000)).resolve(false);
    }
}
