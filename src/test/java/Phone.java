/*
 * Drives the game through MicroEmulator without a window: start() launches or re-initialises the
 * MIDlet and caches its GameCanvas, key presses go straight to that canvas, and the game's private
 * fields are read and written by reflection so tests can wait on them. Every wait polls through
 * waitFor, so a step that never happens fails after a minute instead of hanging. Each screen
 * helper assumes the state its comment names, so they must be called in play order.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game as the handset does, headless in MicroEmulator, and presses its keys.
 */
final class Phone
{
    /**
     * Raw key codes that key() tells apart by value; every other code is looked up through
     * getGameAction.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * Set by start() and read by every field helper; PlayRulesTest also takes null to mean no game
     * has been started yet.
     */
    static GameCanvas canvas;

    private Phone()
    {
    }

    /** Starts the MIDlet and waits for its title screen. */
    static void start()
    {
        // The first call boots the headless emulator with an in-memory record store; later calls
        // restart the MIDlet on that same emulator, so records in the store stay between starts.
        if (MIDletBridge.getMicroEmulator() == null)
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Bobby"});
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Cleared so the wait cannot pass on the canvas of the run before.
        canvas = null;
        waitFor("the game's canvas", () -> {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameCanvas)
                canvas = (GameCanvas) current;
            return canvas != null && num("state") == 2;
        });
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 5 ms for up to 60 s; an interrupt is turned into a test failure.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static void waitState(int state)
    {
        waitFor("state " + state, () -> num("state") == state);
    }

    static Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int value)
    {
        try
        {
            field(name).setInt(canvas, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException
    {
        // Only fields declared on GameCanvas itself are found, private ones included once made
        // accessible.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int num(String name)
    {
        // Field.get boxes the primitive, so byte, short and int fields all read through Number.
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name)
    {
        return (Boolean) get(name);
    }

    static int code(int gameAction)
    {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses a key and lets it go once the game has taken the press. */
    static void key(int keyCode)
    {
        // Picks the flag the game sets for this key and clears once it has used the press; FIRE,
        // for example, maps through game action 8 to actionPressed.
        String flag = keyCode == SOFT_LEFT ? "softLeftPressed" : keyCode == SOFT_RIGHT ? "softRightPressed"
            : new String[]{null, "upHeld", "leftHeld", null, null, "rightHeld", "downHeld", null, "actionPressed"}[canvas.getGameAction(keyCode)];
        hold(keyCode, () -> !flag(flag));
    }

    /** Holds a key down until the condition holds. */
    static void hold(int keyCode, BooleanSupplier until)
    {
        canvas.keyPressed(keyCode);
        waitFor("the result of key " + keyCode, until);
        // Released only after the condition holds, so a held direction keeps the player moving or
        // a list scrolling until then.
        canvas.keyReleased(keyCode);
    }

    /** Holds a direction in play against something that refuses it, for a second of game ticks or until idle. */
    static void refused(int gameAction)
    {
        // Starting from a standing player makes the idle count a clean baseline.
        waitFor("the player to stand", () -> num("moveTicks") == 0);
        int ticks = num("idleTicks");
        hold(code(gameAction), () -> num("idleTicks") >= ticks + 40 || num("playerAnim") == 4);
    }

    /** Walks in one direction until the player stands on the given cell. */
    static void walk(int gameAction, int col, int row)
    {
        hold(code(gameAction), () -> num("playerCol") == col && num("playerRow") == row);
        // Waiting out the step lets the next walk or check start from a player at rest.
        waitFor("the step to end", () -> num("moveTicks") == 0);
    }

    /** Moves the menu cursor to the label and selects it with the left soft key. */
    static void select(String label)
    {
        String[] labels = (String[]) get("menuLabels");
        // The cursor is read afresh after each DOWN; after 12 presses without a match, whatever
        // entry the cursor is on gets selected.
        for (int i = 0; i < 12 && !label.equals(labels[num("menuIndex")]); i++)
            key(code(Canvas.DOWN));
        key(SOFT_LEFT);
    }

    /** From the title: opens the main menu. */
    static void mainMenu()
    {
        key(SOFT_LEFT);
        waitState(3);
    }

    /** From the title: a new game in the mode named, waiting until level 1 takes keys. */
    static void newGame(String mode)
    {
        mainMenu();
        select("新游戏");
        waitState(11);
        select(mode);
        waitPlay();
    }

    /** Waits until a level has faded in and takes keys. */
    static void waitPlay()
    {
        // playerAnim goes above 4 during a restart (PlayRulesTest waits for 5), so this also waits
        // that out.
        waitFor("play", () -> num("state") == 4 && num("transitionTimer") == 0 && num("playerAnim") <= 4);
    }

    /** Walks the shipped level's row to its exit and waits for the level result. */
    static void clearLevel()
    {
        // Holds RIGHT from the start cell and lets go on column 4, so it assumes the player starts
        // on that row with a clear way right.
        hold(code(Canvas.RIGHT), () -> num("playerCol") == 4);
        waitState(7);
        // Leading on before this flag is set would press soft-left too early.
        waitFor("the continue prompt", () -> flag("pauseEnabled"));
    }

    /** From the result of a level cleared for the first time: past the name editor into the next level. */
    static void pastNewBest()
    {
        key(SOFT_LEFT);
        waitFor("the name editor", () -> num("levelPhase") == 1);
        key(SOFT_LEFT);
        waitPlay();
    }

    /** Opens the pause menu in play and picks the entry. */
    static void pauseMenu(String label)
    {
        key(SOFT_LEFT);
        waitState(6);
        select(label);
    }

    /** Puts a grid in place of the loaded level: '#' wall, '.' floor, other tiles by TILES. */
    static void grid(String... rows)
    {
        // Writes into the game's own array in place; the player's position and counters are left
        // as they were.
        byte[][] level = (byte[][]) get("levelGrid");
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
            {
                // Cells past a row's end and rows past the last one given become walls, so "" is a
                // row of walls.
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '#';
                // Other characters map by their place in TILES from 19 up: 'S' is at 2, giving 21;
                // a character not in TILES gives -1 + 19 = 18, the same as '.'.
                level[y][x] = (byte) (c == '#' ? 0 : c == '.' ? 18 : TILES.indexOf(c) + 19);
            }
    }

    /** Tile ids from 19 up, one character each. */
    static final String TILES = "gGSrR123456tTaAbBcCoO<>^vXeE";

    static int tile(int col, int row)
    {
        // Rows come first in the array, so the column is the second index.
        return ((byte[][]) get("levelGrid"))[row][col];
    }

    static byte[] record(String store, int id) throws Exception
    {
        // With false, opening fails if the store does not exist yet.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    static int readInt(byte[] data, int offset)
    {
        // Big-endian, matching save(): bytes 00 00 01 02 give 258.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    /** Writes both BobbySaveGame slots: level, time and moves for normal, then for hard mode. */
    static void save(int... slots) throws Exception
    {
        // Expects six ints, three per slot, normal first.
        RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
        for (int slot = 0; slot < 2; slot++)
        {
            byte[] data = new byte[12];
            for (int i = 0; i < 3; i++)
                for (int b = 0; b < 4; b++)
                    data[i * 4 + b] = (byte) (slots[slot * 3 + i] >>> 24 - 8 * b);
            rs.addRecord(data, 0, 12);
        }
        rs.closeRecordStore();
    }
}
