/*
 * Drives the Pathfinder MIDlet through a headless MicroEmulator host and checks its states, cursor
 * moves and painted colours. start() fills the shared host and grid fields, and newPath, command,
 * key and painted act on the grid through onHost, which queues work on the host's event thread and
 * waits for it. Each assertion therefore sees the grid after the action has been handled. walk()
 * and offPath() work out the path from each cell's inpath flag through moves(), so the checks hold
 * for any path. The tests treat gsts 1 as path shown, 2 as tracing, 4 as won and 5 as lost.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Pathfinder as MicroEmulator's Headless host does and plays it through the host's
 * DisplayAccess. Paths are read from the cells' flags, so no test depends on which path came up.
 */
public class PathfinderTest {
    /**
     * colour() masks off alpha, so these 24-bit values compare directly with sampled pixels.
     */
    static final int BLACK = 0x000000, WHITE = 0xFFFFFF, GREEN = 0x00FF00, RED = 0xFF0000, CYAN = 0x00FFFF;
    /**
     * The four directions tried in turn to show that no key changes anything in states 1 or 4.
     */
    static final int[] KEYS = {Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.UP};
    static DisplayAccess host;
    static PFGrid grid;

    /** The host is started once and shared; only after Ende is it started again. */
    @Before
    public void running() throws Exception {
        // The grid state is carried over from the previous test, so each test lays its own seeded
        // path; only after Ende is the current MIDlet no longer Pathfinder and the host started
        // again.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Pathfinder)) start();
    }

    @Test
    public void startShowsBlackPathFromCursorToLastRow() throws Exception {
        // Restarts even when the MIDlet is running, so the path checked is the one laid at
        // start-up rather than a seeded one.
        start();
        assertFreshPath();
        Image img = painted();
        for (int id = 0; id < grid.elcount; id++) {
            // Only drawn cells are sampled: path cells must be black and all others white.
            if (visible(id)) assertEquals("cell " + id, grid.getElement(id).inpath ? BLACK : WHITE, colour(img, id));
        }
    }

    @Test
    public void nextStepBeginsTracingThenLaysNewPathAfterRound() throws Exception {
        newPath(1);
        int start = grid.markedid;
        command(grid.cstart);
        assertEquals(2, grid.gsts);
        assertTrue(grid.getElement(start).userselected);
        Image img = painted();
        // After cstart only the starting cell is shown, in green; the remaining path cells paint
        // white, hiding the path.
        assertEquals(GREEN, colour(img, start));
        for (int[] step : walk()) assertEquals(WHITE, colour(img, step[1]));

        // A single step off the path ends the round in state 5, and cstart from there lays a fresh
        // path.
        key(offPath()[0]);
        assertEquals(5, grid.gsts);
        command(grid.cstart);
        assertFreshPath();
    }

    @Test
    public void followingPathWithKeysWins() throws Exception {
        newPath(2);
        command(grid.cstart);
        for (int[] step : walk()) {
            assertEquals(2, grid.gsts);
            key(step[0]);
            assertEquals(step[1], grid.markedid);
        }
        assertEquals(4, grid.gsts);
    }

    @Test
    public void stepOffPathLoses() throws Exception {
        newPath(3);
        int start = grid.markedid;
        command(grid.cstart);
        int[] off = offPath();
        int next = walk().get(0)[1];
        key(off[0]);
        assertEquals(5, grid.gsts);
        assertEquals(off[1], grid.markedid);
        Image img = painted();
        assertEquals(RED, colour(img, off[1]));
        assertEquals(GREEN, colour(img, start));
        assertEquals(CYAN, colour(img, next));
    }

    @Test
    public void neuLaysNewPathWhileShownAndWhileTracing() throws Exception {
        boolean offered = false;
        for (Object c : host.getCurrentUI().getCommandsUI()) offered |= ((CommandUI) c).getCommand() == grid.cneu;
        assertTrue("Neu is not on the screen", offered);
        newPath(5);
        command(grid.cneu);
        assertFreshPath();
        command(grid.cstart);
        key(walk().get(0)[0]);
        command(grid.cneu);
        assertFreshPath();
    }

    @Test
    public void endeDestroysMidlet() throws Exception {
        command(grid.cend);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Pathfinder);
    }

    @Test
    public void keysChangeNothingWhilePathShownOrAfterRound() throws Exception {
        newPath(4);
        int start = grid.markedid;
        for (int k : KEYS) {
            key(k);
            assertEquals(start, grid.markedid);
            assertFreshPath();
        }

        command(grid.cstart);
        for (int[] step : walk()) key(step[0]);
        assertEquals(4, grid.gsts);
        int end = grid.markedid;
        for (int k : KEYS) {
            key(k);
            assertEquals(4, grid.gsts);
            assertEquals(end, grid.markedid);
        }
    }

    @Test
    public void blockedMovesLeaveCursorWhereItWas() throws Exception {
        int[][] blocked = {{0, Canvas.LEFT}, {grid.elcountb - 2, Canvas.RIGHT}};
        for (int[] b : blocked) {
            // Tries seeds from 10 upward until the path starts in the column where the move is
            // blocked. That is column 0 for Left and column elcountb-2, the last drawn one, for
            // Right. The path must also be in state 1.
            for (long seed = 10; grid.markedid % grid.elcountb != b[0] || grid.gsts != 1; seed++) newPath(seed);
            int start = grid.markedid;
            command(grid.cstart);
            key(b[1]);
            assertEquals(start, grid.markedid);
            assertEquals(2, grid.gsts);
        }
    }

    @Test
    public void laidPathStaysInVisibleColumnsAndReachesLastRow() throws Exception {
        // Checks 300 seeded paths to cover many random layouts.
        for (long seed = 0; seed < 300; seed++) {
            newPath(seed);
            assertFreshPath();
        }
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pathfinder"});
        host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits until the start-up work queued so far has run before reading the current
        // displayable.
        handled();
        grid = (PFGrid) host.getCurrent();
    }

    /** Lays a new path from a seeded Random on the host's event thread. */
    static void newPath(long seed) throws Exception {
        // Replacing rand makes setpath's random choices repeat for a given seed.
        grid.rand = new Random(seed);
        onHost(grid::setpath);
    }

    static void command(Command c) throws Exception {
        onHost(() -> host.commandAction(c, grid));
    }

    static void key(int gameAction) throws Exception {
        // keyPressed is called from the test thread; handled() then waits until the event thread
        // has run everything queued before it.
        host.keyPressed(grid.getKeyCode(gameAction));
        handled();
    }

    static void handled() throws Exception {
        onHost(() -> { });
    }

    /** Runs r on the host's event thread, after all that was handed to it before, and waits for it. */
    static void onHost(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The finally block counts down even if r throws, and the 10-second bound turns a stuck
        // event thread into a failure rather than a hang.
        host.getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static Image painted() throws Exception {
        Image img = Image.createImage(grid.getWidth(), grid.getHeight());
        // Paints on the event thread into an off-screen image, so the pixels match the grid state
        // after earlier actions.
        onHost(() -> grid.paint(img.getGraphics()));
        return img;
    }

    static int colour(Image img, int id) {
        PFGrid.FElement e = grid.getElement(id);
        int[] rgb = new int[1];
        // Samples the centre pixel of the cell; dropped cells are shifted right by half a cell, so
        // the sample point moves too. For example, with elw 10, a dropped cell at x 30 is sampled
        // at 40.
        img.getRGB(rgb, 0, 1, e.getX(id) + grid.elw / 2 + (e.dropped ? grid.elw / 2 : 0), e.getY(id) + grid.elh / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static boolean visible(int id) {
        // The last id of each row is the hidden column: with elcountb 8, ids 7 and 15 are not
        // drawn.
        return id >= 0 && id < grid.elcount && (id + 1) % grid.elcountb != 0;
    }

    /** Key and target cell of Right, Left, Down (down-right) and Up (down-left) from a cell. */
    static int[][] moves(int id) {
        // The cell below is id+elcountb, plus one when this cell is dropped, and Up goes one to
        // the left of that. For example, with elcountb 8 and cell 3 dropped, Down is 12 and Up is
        // 11.
        int down = id + grid.elcountb + (grid.getElement(id).dropped ? 1 : 0);
        return new int[][] {{Canvas.RIGHT, id + 1}, {Canvas.LEFT, id - 1}, {Canvas.DOWN, down}, {Canvas.UP, down - 1}};
    }

    /** A move from the cursor onto a drawn cell off the path. */
    static int[] offPath() {
        for (int[] m : moves(grid.markedid)) {
            // Returns the first suitable move in Right, Left, Down, Up order.
            if (visible(m[1]) && !grid.getElement(m[1]).inpath) return m;
        }
        throw new AssertionError("every move from " + grid.markedid + " stays on the path");
    }

    /** Key and cell of each step from the cursor along the path; fails unless it takes in every path cell and ends in the last row. */
    static List<int[]> walk() {
        List<int[]> steps = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        int id = grid.markedid;
        seen.add(id);
        assertTrue("cursor off the path", grid.getElement(id).inpath);
        while (!grid.getElement(id).lastrow) {
            int[] next = null;
            for (int[] m : moves(id)) {
                // seen.add both tests and records a cell, so no path cell is taken twice and the
                // walk cannot loop. The first matching move in order wins.
                if (next == null && visible(m[1]) && grid.getElement(m[1]).inpath && seen.add(m[1])) next = m;
            }
            assertNotNull("path ends short of the last row at " + id, next);
            steps.add(next);
            id = next[1];
        }
        int cells = 0;
        for (int i = 0; i < grid.elcount; i++) if (grid.getElement(i).inpath) cells++;
        // Equal counts prove the walk reached every path cell; a branch, or a path cell in the
        // hidden column, would leave some unreached.
        assertEquals("path cells off the walk, or in the hidden column", cells, seen.size());
        return steps;
    }

    /** State 1, the cursor in row 0, no cell visited, and a whole path to the last row. */
    static void assertFreshPath() {
        assertEquals(1, grid.gsts);
        // Row 0 holds ids below elcountb.
        assertTrue(grid.markedid < grid.elcountb);
        for (int i = 0; i < grid.elcount; i++) assertFalse(grid.getElement(i).userselected);
        walk();
    }
}
