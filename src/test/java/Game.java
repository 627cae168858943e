import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator, once per JVM (surefire gives each test class its
 * own), and drives it with the phone's key codes on the emulator's event thread.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static XBikeStunts midlet;
    static GameScreen screen;

    /** Starts the MIDlet and waits for the first menu. */
    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", "ShownMidlet"});
        attach();
    }

    private static void attach() throws Exception {
        await("the MIDlet starts", new Check() {
            public boolean ok() {
                return XBikeStunts.instance != null && XBikeStunts.instance.game != null;
            }
        }, 10000);
        midlet = XBikeStunts.instance;
        screen = midlet.game;
        awaitState(0, 13);
    }

    /** QUIT from the start menu; the release never comes, as the MIDlet is gone. */
    static void quit() throws Exception {
        key(LEFT);
        press(screen, FIRE);
        await("the MIDlet ends", new Check() {
            public boolean ok() {
                return XBikeStunts.instance == null;
            }
        }, 5000);
    }

    /** The host starts the MIDlet again, as at the next start of the phone's application. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /** TRACK RACE and name entry from the start menu, up to the intro of stage 1. */
    static StuntCanvas startRace() throws Exception {
        key(FIRE);
        awaitState(3);
        key(FIRE);
        awaitRace(0);
        return screen.race;
    }

    /** Fire on the intro starts riding. */
    static void ride() throws Exception {
        raceKey(FIRE);
        awaitRace(1);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the screen draws all these lines of text (menu entries between arrows). */
    static void awaitShown(final String... wanted) throws Exception {
        ShownMidlet.lines.clear();
        await("the screen shows " + java.util.Arrays.toString(wanted), new Check() {
            public boolean ok() {
                return ShownMidlet.lines.containsAll(java.util.Arrays.asList(wanted));
            }
        }, 5000);
    }

    /** Waits until the menus and result screens show one of the given states. */
    static void awaitState(final int... states) throws Exception {
        await("the screen shows one of the states " + java.util.Arrays.toString(states), new Check() {
            public boolean ok() throws Exception {
                for (int s : states) {
                    if (state() == s && midlet.display.getCurrent() == screen) return true;
                }
                return false;
            }
        }, 15000);
    }

    /** Waits until the race shows the given screen (-1 loading, 0 intro, 1 riding, 2 paused). */
    static void awaitRace(final int raceScreen) throws Exception {
        await("the race screen is " + raceScreen, new Check() {
            public boolean ok() {
                return StuntCanvas.screen == raceScreen && midlet.display.getCurrent() == screen.race;
            }
        }, 15000);
    }

    static int state() throws Exception {
        return ((Integer) get(screen, "state")).intValue();
    }

    static int cursor() throws Exception {
        return ((Integer) get(screen, "cursor")).intValue();
    }

    static void press(Canvas canvas, int key) throws Exception {
        onEventThread(canvas, key, true);
    }

    static void release(Canvas canvas, int key) throws Exception {
        onEventThread(canvas, key, false);
    }

    /** A press and release of one key on the menus and result screens. */
    static void key(int... keys) throws Exception {
        for (int k : keys) {
            press(screen, k);
            release(screen, k);
        }
    }

    /** A press and release of one key in the race. */
    static void raceKey(int... keys) throws Exception {
        for (int k : keys) {
            press(screen.race, k);
            release(screen.race, k);
        }
    }

    private static void onEventThread(final Canvas canvas, final int key, final boolean down) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                if (canvas instanceof GameScreen) {
                    if (down) ((GameScreen) canvas).keyPressed(key);
                    else ((GameScreen) canvas).keyReleased(key);
                } else {
                    if (down) ((StuntCanvas) canvas).keyPressed(key);
                    else ((StuntCanvas) canvas).keyReleased(key);
                }
            }
        });
    }

    /** Runs the keys' work on the emulator's event thread, as a phone delivers its keys. */
    static void onEventThread(final Runnable work) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    work.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not take the keys");
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a private method of the game; parameters are int or none. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
