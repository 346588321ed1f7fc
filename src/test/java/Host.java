import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless host (in-memory
 * record stores, the 240x320 device) and drives the running GameScreen2 as a player would.
 */
final class Host {
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
    static GameScreen2 game;

    static synchronized GameScreen2 start() {
        if (game == null) {
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--device", "device240/device.xml", "--appclassloader", "system", "puyozurashi"})).start();
            waitFor("the MIDlet to start", () -> puyozurashi.game != null);
            game = puyozurashi.game;
            waitFor("the title screen", () -> (Integer) get("stage") == 1 && GameScreen.softKeys[0] != null);
        }
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Waits for a state, then for the frame that reached it to finish, so the rest of that frame's
     * work (the soft keys after gameOver, the scores after stage 1) is done when a test reads it.
     */
    static void waitFor(String what, Check c) {
        poll(what, c);
        if (game != null) {
            frames(1);
        }
    }

    private static void poll(String what, Check c) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!c.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for a state that still holds once the frame that reached it is done: within a frame the
     * game passes through some (a still board, between settling and the next clear) for a moment.
     */
    static void waitForSteady(String what, Check c) {
        poll(what, () -> {
            if (!c.ok()) {
                return false;
            }
            frames(1);
            return c.ok();
        });
    }

    /**
     * Waits for n frames of the game's own loop, which sets frameStartMs as each begins: a slow
     * frame (a sound player that takes a while to open) is waited for, not counted as time.
     * A frame that exits the MIDlet ends the loop, so an exit ends the wait too.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long start = (Long) get("frameStartMs");
            poll("a frame", () -> (Long) get("frameStartMs") != start
                || org.microemu.MIDletBridge.getCurrentMIDlet() != puyozurashi.midlet);
        }
    }

    private static Field field(String name) throws Exception {
        Class<?> c = GameScreen2.class;
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameScreen2.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key; the game takes it on its next frame, done by the second after. */
    static void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
        frames(3);
    }

    static void leftSoft() {
        game.commandAction(GameScreen.softKeys[0], game);
        frames(3);
    }

    static void rightSoft() {
        game.commandAction(GameScreen.softKeys[1], game);
        frames(3);
    }

    static String[] softLabels() {
        return new String[] {label(GameScreen2.leftSoftKey), label(GameScreen2.rightSoftKey)};
    }

    private static String label(javax.microedition.lcdui.Command c) {
        return c == null ? null : c.getLabel();
    }

    /** Brings the game back to the title through its start-up path, whatever state a test left. */
    static void toTitle() {
        for (String flag : new String[] {"paused", "gameOver", "bonusRound"}) {
            set(flag, false);
        }
        set("phase", 0);
        set("stage", 0);
        waitFor("the title", () -> (Integer) get("stage") == 1 && GameScreen2.leftSoftKey != null);
    }

    /** Stops the per-stage handlers (no stage 99 exists), so rule tests call methods alone. */
    static void park() {
        set("stage", 99);
        frames(2);
    }

    /**
     * The menu's help box has its full height (78), so confirm and cursor keys are taken. The game
     * sets panelHeights to null for a moment when it replaces the array, which reads as not yet.
     */
    static boolean menuSettled() {
        int[] heights = (int[]) get("panelHeights");
        return heights != null && heights[3] == 78;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
