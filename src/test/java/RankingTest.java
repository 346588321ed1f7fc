/*
 * Runs stubs/RankingServer.java as a separate Java process on a free port. The JVM's HTTP proxy
 * points at it so the game's ranking requests reach it, and every line it prints is collected in
 * received. Tests open the ranking table by writing fields, submit with the left soft key, and
 * read fetchStatus, playerRank, playerCount and the label texts. Names run in ascending order, so
 * parseResponse runs first with the stages parked, then the submission test, and last the test
 * that kills the server.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11 and the reply rules under it. The trial has no way into the ranking screen (stage 4,
 * screen 2), so these tests begin behind it by setting that stage. The game reaches the
 * stand-in in stubs/ through the JVM's HTTP proxy settings, as the README's start does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test stops the stand-in
public class RankingTest {
    static Process server;
    static final List<String> received = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/RankingServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // The first line must report listening before any request is sent. A daemon thread then
        // reads the rest so tests can look at the last request line.
        assertTrue(out.readLine().contains("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (received) {
                        received.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The proxy is set before the game starts, so the game's HTTP requests go to the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Host.start();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Opens the ranking table (stage 4, screen 2) and waits for its soft keys. */
    static void openRanking() {
        // The slide fields are written before stage 4 so the table slides in afresh. The wait ends
        // once 登録 is on the left soft key and the slide is done.
        Host.set("phase", 2);
        Host.set("slideDirection", 1);
        Host.set("slideDone", false);
        Host.set("stage", 4);
        Host.waitFor("the ranking table", () -> "登録".equals(Host.softLabels()[0]) && (Boolean) Host.get("slideDone"));
    }

    static void submit() {
        Host.leftSoft();
        Host.waitFor("the reply", () -> (Integer) Host.get("phase") == 4); // and parseResponse, later in its frame
    }

    @Test
    public void submissionShowsTheRankAndAHigherScoreRanksFirst() {
        openRanking();
        // This is the query the game should send, built from its current table, its bestLevel and
        // ver=100. It is matched against the last line the server printed.
        String query = "sc=" + ((int[]) Host.get("scores"))[0] + "&ren=" + ((int[]) Host.get("bonuses"))[0]
            + "&lv1=" + ((int[]) Host.get("levels"))[0] + "&lv2=" + Host.get("bestLevel") + "&ver=100";
        submit();
        // A fetchStatus of 3 is the success case, with playerRank and playerCount filled from the
        // reply.
        assertEquals(3, Host.get("fetchStatus"));
        int rank = (Integer) Host.get("playerRank"), players = (Integer) Host.get("playerCount");
        synchronized (received) {
            assertTrue(received.toString(), received.get(received.size() - 1).contains(query));
        }
        // FIRE leaves the reply and returns the table to phase 2.
        Host.key(Host.FIRE);
        assertEquals(2, Host.get("phase"));
        ((int[]) Host.get("scores"))[0] = 99999;
        // The second submission with 99999 must rank first, and the server now holds one more
        // entry, so the count grows by one.
        submit();
        assertEquals(3, Host.get("fetchStatus"));
        assertEquals(1, Host.get("playerRank"));
        assertEquals(players + 1, Host.get("playerCount"));
        assertTrue(rank >= 1 && rank <= players);
        Host.key(Host.FIRE);
    }

    @Test
    public void withoutTheServerTheGameShowsItsFailureText() throws Exception {
        openRanking();
        // The wait makes sure the process is gone before the request is sent.
        server.destroy();
        server.waitFor();
        submit();
        assertEquals(2, Host.get("fetchStatus"));
        assertEquals("通信できません　　　", label(0));
        assertEquals("確認してください　　", label(4));
        Host.key(Host.FIRE);
    }

    static String label(int line) {
        return ((String[]) Host.get("labelTexts"))[line];
    }

    @Test
    public void parseResponseChecksTheEchoAndSplitsMessages() {
        // Stages are parked so no frame overwrites the fields these direct calls set.
        Host.park();
        // In a 0 reply, field 4 is the rank and field 5 the player count. Fields 6 to 9 echo the
        // top score, bonus, level and bestLevel, and here they match the current table.
        Host.call("parseResponse", "0,,,,3,7,24000,1,1,0".getBytes());
        assertEquals(3, Host.get("fetchStatus"));
        assertEquals(3, Host.get("playerRank"));
        assertEquals(7, Host.get("playerCount"));

        Host.call("parseResponse", "2,登録できません//もう一度".getBytes());
        assertEquals(2, Host.get("fetchStatus"));
        assertEquals("登録できません", label(0));
        assertEquals("", label(1));
        assertEquals("もう一度", label(2));

        // The echo 555,2,3,4 does not match the table, so the reply counts as a failure with the
        // score error text. The echoed values replace the top entry and bestLevel.
        Host.call("parseResponse", "0,,,,1,1,555,2,3,4".getBytes());
        assertEquals(2, Host.get("fetchStatus"));
        assertEquals("スコアエラーが発生", label(0));
        assertArrayEquals(new int[] {555, 2400, 240, 24, 2}, (int[]) Host.get("scores"));
        assertEquals(2, ((int[]) Host.get("bonuses"))[0]);
        assertEquals(3, ((int[]) Host.get("levels"))[0]);
        assertEquals(4, Host.get("bestLevel"));
    }
}
