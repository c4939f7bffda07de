package horse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * The real game, started in MicroEmulator's Headless host in this JVM, so that its MIDlet class
 * loader loads it. Keys go through the canvas's keyPressed and keyReleased; the game's own fields
 * are read back by reflection.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int PRESS_START = 1, MAIN_MENU = 2, RACE = 3, LOADING = 4, HELP = 5, ABOUT = 6,
        OPTIONS = 7, EXIT_CONFIRM = 9, GAME_MENU = 10, COUNTDOWN = 11, PAUSED = 12,
        HIGH_SCORES = 14, GAME_OVER = 15, ITEM_MENU = 17, MORE = 18;

    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final LoggerAppender appender = event -> log.add(event.getMessage()
        + (event.getThrowable() == null ? "" : " " + event.getThrowable()));
    final Object midlet;
    final Object canvas;

    private static final StringBuffer errors = new StringBuffer();

    static {
        // The host prints the stack trace of what paint throws on System.err: keep a copy of it too.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                errors.append((char) b);
            }
        }, true));
    }

    /** Starts the game with the host's options, e.g. "--rms", "file", and waits for its canvas. */
    Game(String... options) throws Exception {
        Logger.addAppender(appender);
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "horse.MIDlet1"));
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("horse.MIDlet1", midlet.getClass().getName());
        canvas = midlet.getClass().getField("canvas").get(null);
    }

    /** Starts the game and answers the sound question, then goes on to the main menu. */
    static Game atMainMenu(boolean music, String... options) throws Exception {
        Game game = new Game(options);
        game.await("the sound question", () -> !game.bool("Splash", "logoPhase"));
        game.press(music ? LEFT_SOFT : RIGHT_SOFT, PRESS_START);
        game.press(SELECT, MAIN_MENU);
        return game;
    }

    /** From the main menu, opens the event menu, picks the first event and waits for the race. */
    void startRace() {
        press(SELECT, ITEM_MENU);
        press(SELECT, COUNTDOWN);
        press(RIGHT_SOFT, RACE);
    }

    /** Plays on as a player until the result screen: up just before a hurdle of the horse's lane, else right. */
    void runToResult() {
        while (state() == RACE) {
            press(hurdleAhead(27, 44) != null ? UP : RIGHT);
        }
        awaitState(GAME_OVER);
    }

    /** A standing hurdle in the horse's lane, from min to max px ahead of it, or null. */
    Object hurdleAhead(int min, int max) {
        int x = integer(horse(), "worldX");
        for (Object hurdle : hurdles()) {
            int ahead = integer(hurdle, "worldX") - x;
            int type = integer(hurdle, "type");
            if (bool(hurdle, "alive") && integer(hurdle, "actorKind") == 1 && (type == 2 || type == 3)
                    && ahead >= min && ahead <= max) {
                return hurdle;
            }
        }
        return null;
    }

    /** Presses and releases the key, then waits until the game loop has taken it. */
    void press(int key) {
        call("keyPressed", key);
        call("keyReleased", key);
        int[] keyStates = (int[]) get(canvas, "keyStates");
        await("key " + key + " taken", () -> keyStates[2] == 0);
    }

    /** Presses the key and waits for the state that it leads to. */
    void press(int key, int state) {
        press(key);
        awaitState(state);
    }

    /** Calls the canvas's public method, as the host does; method handles keep the host's class loader out. */
    void call(String method, Object... args) {
        MethodType type = args.length == 0 ? MethodType.methodType(void.class) : MethodType.methodType(void.class, int.class);
        try {
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), method, type).bindTo(canvas).invokeWithArguments(args);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the state and for a frame of it, so that its set-up has run. */
    void awaitState(int state) {
        await("state " + state, () -> state() == state && integer(canvas, "frameCounter") > 0);
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return integer(canvas, "state");
    }

    /** The state of SoundPlayer's music player: 400 while it plays. */
    int musicState() {
        return ((Player) get(type("SoundPlayer"), "musicPlayer")).getState();
    }

    boolean ended() {
        return get(midlet.getClass(), "instance") == null;
    }

    /** Ends the game, if it has not ended itself, and fails on any exception in the log. */
    void close() {
        if (!ended()) {
            set(canvas, "state", -1);
            await("the game to end", this::ended);
        }
        Logger.removeAppender(appender);
        String err = errors.toString();
        errors.setLength(0);
        if (err.contains("at unnamed.") || err.contains("at horse.MIDlet1")) {
            fail("thrown through the game: " + err);
        }
        for (String line : log.toArray(new String[0])) {
            if (line.contains("Exception") && !line.contains("RecordStoreNotFoundException: record_dp")) {
                fail("in the log: " + line);
            }
        }
    }

    Object horse() {
        return get(canvas, "horse");
    }

    Object[] hurdles() {
        return (Object[]) get(canvas, "hurdles");
    }

    Object[] rivals() {
        return (Object[]) get(canvas, "rivals");
    }

    Class<?> type(String name) {
        try {
            return canvas.getClass().getClassLoader().loadClass("unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    int integer(String className, String name) {
        return integer(type(className), name);
    }

    boolean bool(String className, String name) {
        return (Boolean) get(type(className), name);
    }

    static int integer(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) {
        return (Boolean) get(target, name);
    }

    /** A field of the object, or a static field where target is a class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
