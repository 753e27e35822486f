/*
 * Integration tests that run the main methods of RedisManagerTool and RedisClusterManagerTool with
 * scripted console input against a live Redis on 6379 and cluster nodes on 7000-7002. They then
 * check the printed text against what the servers actually hold. Every test starts with all four
 * servers flushed, and ends with System.in and System.out restored. keyOf recovers the generated
 * key for a token from output lines shaped "key|token".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Drives both tools against the servers that start-redis.sh started (6379, and the cluster on 7000-7002). */
public class RedisToolsTest {
    private static final int[] CLUSTER_PORTS = {7000, 7001, 7002};
    /**
     * The original console streams are kept so restoreConsole can reinstate them; otherwise later
     * tests would read from and print into a spent byte buffer.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final Jedis server = new Jedis("127.0.0.1", 6379);

    @Before
    public void emptyServers() {
        // Every node is emptied so keys from earlier tests cannot break the exact key-set and
        // count assertions below.
        server.flushAll();
        for (int port : CLUSTER_PORTS) {
            try (Jedis node = new Jedis("127.0.0.1", port)) {
                node.flushAll();
            }
        }
    }

    @After
    public void restoreConsole() {
        System.setIn(in);
        System.setOut(out);
        server.close();
    }

    /** Runs a tool's main with the given lines typed in, and returns what it printed. */
    private String run(Runnable main, String... lines) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Joining with "\n" plus a trailing newline terminates the last line too, so a final
        // "Exit" is read as a full line; an empty argument becomes a blank input line.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
        System.setOut(new PrintStream(printed, true));
        main.run();
        return printed.toString();
    }

    private static String keyOf(String printed, String token) {
        for (String line : printed.split("\n")) {
            // Matching on "|" plus the token as a suffix picks the right line, e.g. "abc|token1"
            // yields "abc", while "x|token11" is not taken for token1.
            if (line.endsWith("|" + token)) {
                return line.substring(0, line.indexOf('|'));
            }
        }
        // Throwing AssertionError makes an unlisted token fail the test just like a failed assert.
        throw new AssertionError(token + " not listed in:\n" + printed);
    }

    @Test
    public void typedCommandsAddListAndRemoveTokens() {
        String printed = run(() -> RedisManagerTool.main(new String[] {"127.0.0.1", "6379"}),
                "Login,chief,token1", "Login,bob,token2", "", "All", "Logout,chief,token1", "All", "Exit");

        String key2 = keyOf(printed, "token2");
        // The delete message puts the key straight after "delete key-value" with no separator, so
        // the expected text is built the same way.
        assertTrue(printed.contains("delete key-value" + keyOf(printed, "token1") + "|token1"));
        assertEquals(Set.of(key2), server.keys("*"));
        assertEquals("token2", server.get(key2));
    }

    @Test
    public void allOptionListsEveryStoredToken() {
        server.set("k1", "token1");
        server.set("k2", "token2");

        String printed = run(() -> RedisManagerTool.main(new String[] {"127.0.0.1", "6379", "-a"}));

        assertTrue(printed.startsWith("Redis Server with hostname: 127.0.0.1 and port: 6379 get tokens\n"));
        assertTrue(printed.contains("k1|token1\n"));
        assertTrue(printed.contains("k2|token2\n"));
    }

    @Test
    public void connectTellsWhetherTheServerAnswers() throws Exception {
        int closedPort;
        // Port 0 lets the OS pick a free port; the socket closes when the try block exits, so
        // nothing listens there when connect is tried.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(new RedisManagerTool("127.0.0.1", 6379).connect());
        assertFalse(new RedisManagerTool("127.0.0.1", closedPort).connect());
    }

    @Test
    public void missingArgumentsPrintUsage() {
        String printed = run(() -> RedisManagerTool.main(new String[] {"127.0.0.1"}));

        assertTrue(printed.contains("Usage\tRedisManagerTool [hostname] [port]"));
    }

    @Test
    public void clusterTypedCommandsReachEveryNode() {
        List<String> lines = new ArrayList<>();
        // Nine logins give enough distinct keys that they should hash to slots owned by more than
        // one node.
        for (int i = 1; i <= 9; i++) {
            lines.add("Login,user" + i + ",token" + i);
        }
        lines.addAll(Arrays.asList("All", "Logout,user5,token5", "Exit"));

        String printed = run(() -> RedisClusterManagerTool.main(new String[] {"127.0.0.1", "7000"}),
                lines.toArray(new String[0]));

        int nodesWithKeys = 0;
        List<String> left = new ArrayList<>();
        for (int port : CLUSTER_PORTS) {
            try (Jedis node = new Jedis("127.0.0.1", port)) {
                Set<String> keys = node.keys("*");
                nodesWithKeys += keys.isEmpty() ? 0 : 1;
                keys.forEach(key -> left.add(node.get(key)));
            }
        }
        assertTrue("keys landed on one node only", nodesWithKeys > 1);
        for (int i = 1; i <= 9; i++) {
            keyOf(printed, "token" + i);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // number of delete messages, which must be one.
        assertEquals(1, printed.split("delete key-value", -1).length - 1);
        assertTrue(printed.contains("delete key-value" + keyOf(printed, "token5") + "|token5"));
        // Nine tokens logged in minus one logged out leaves eight values across the nodes.
        assertEquals(8, left.size());
        assertFalse(left.contains("token5"));
    }
}
