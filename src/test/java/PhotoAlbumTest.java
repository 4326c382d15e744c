/*
 * Runs the MIDlet end to end in a headless emulator started once per class. It presses keys
 * through the display access and checks the results by sampling pixels of GameCanvas.backBuffer
 * and reading static fields of GameCanvas and GameScene. Each test starts where the previous one
 * left the menu cursor, photo index, zoom and chosen effect, so z9, which ends the MIDlet, has to
 * sort last. Most steps go through runSlot, which moves the menu cursor and presses FIRE. Every
 * wait is a waitFor poll that fails after 10 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once in MicroEmulator's headless host and drives it with the Siemens key
 * codes. The tests run in name order and carry the program's state from one to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoAlbumTest {
    private static final int LEFT_SOFT = -1, RIGHT_SOFT = -4;
    private static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    // The flat colours of the placeholder art in src/main/resources/files.
    private static final int SPLASH0 = 0x204080, SPLASH1 = 0x802080, LOADING = 0x404040;
    private static final int PANEL = 0xc0c0c0, ARROW = 0xffff00, BAR = 0x0000ff;
    private static final int[] PHOTOS = {0xff0000, 0x00c000, 0x0000ff};
    /**
     * A view width of 128 in 16.16 fixed point; b2 expects the view to come back to exactly this
     * after zooming all the way out.
     */
    private static final long FULL_WIDTH = 128L << 16;

    @BeforeClass
    public static void startMidlet() {
        // Headless.main runs the emulator and does not return, so it gets its own thread.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
                "--device", "org/microemu/device/default/siemens.xml", "MainMidlet"}));
        // A daemon thread lets the JVM exit when the tests finish, even though the emulator is
        // still running.
        host.setDaemon(true);
        host.start();
        // access() dereferences getMIDletAccess(), so no key can be sent before this returns
        // non-null.
        waitFor("the MIDlet to start", () -> MIDletBridge.getMIDletAccess() != null);
    }

    @Test
    public void a1_startShowsSplashesLoadingThenPhoto1() {
        // Each wait starts only after the previous one has succeeded, so the screens must appear
        // in exactly this order.
        waitFor("splash 0", () -> pixel(64, 86) == SPLASH0);
        waitFor("splash 1", () -> pixel(64, 86) == SPLASH1);
        waitFor("the loading screen", () -> pixel(64, 86) == LOADING);
        waitFor("the loading bar", () -> pixel(0, 170) == BAR);
        // The test presses FIRE only in phase 5 with gScreen set, and expects that press to lead
        // to phase 6, the photo viewer.
        waitFor("the data loaded", () -> GameCanvas.phase == 5 && GameScene.gScreen != null);
        press(FIRE);
        waitFor("photo 1", () -> GameCanvas.phase == 6 && photoShown(1));
        waitFor("the panel", () -> pixel(124, 149) == PANEL);
    }

    @Test
    public void a2_nextPhoto() {
        // The slots as these tests use them: 0 previous, 1 slideshow, 2 next, 3 zoom in, 4 zoom
        // out, 5 pan, 6 transition chooser.
        runSlot(2);
        waitFor("photo 2", () -> photoShown(2));
    }

    @Test
    public void a3_previousPhoto() {
        runSlot(0);
        waitFor("photo 1", () -> photoShown(1));
    }

    @Test
    public void a4_slideshowAdvancesAndFireStopsIt() throws InterruptedException {
        final int before = GameScene.photoIndex;
        runSlot(1);
        waitFor("the panel to hide", () -> pixel(124, 170) != PANEL);
        // A changed index with no pending action means a slide transition has run to its end.
        waitFor("the next slide", () -> GameScene.photoIndex != before && GameScene.pendingAction < 0);
        press(FIRE);
        waitFor("the slideshow to stop", () -> GameCanvas.slideshowStage == 0);
        waitFor("the panel to come back", () -> pixel(124, 149) == PANEL);
        final int shown = GameScene.photoIndex;
        // The wait is long enough that a running slideshow would have advanced again, so an
        // unchanged index shows that the timer is stopped.
        Thread.sleep(4500);
        assertEquals(shown, GameScene.photoIndex);
        assertEquals(0, GameCanvas.slideshowStage);
    }

    @Test
    public void a5_zoomIn() {
        runSlot(3);
        waitFor("a zoomed view", () -> GameScene.viewWidth < FULL_WIDTH);
    }

    @Test
    public void a6_zoomOut() {
        final long width = GameScene.viewWidth;
        runSlot(4);
        waitFor("a wider view", () -> GameScene.viewWidth > width);
    }

    @Test
    public void a7_panMovesTheZoomedViewAndFireLeaves() {
        runSlot(3);
        enterPan();
        final long x = GameScene.viewX;
        // keyPressed without keyReleased holds the key, so the pan repeats until the release
        // below.
        access().keyPressed(RIGHT);
        waitFor("the view to move right", () -> GameScene.viewX > x);
        access().keyReleased(RIGHT);
        leavePan();
    }

    @Test
    public void a8_chooseTransitionFireKeepsRightSoftKeyCancels() {
        final int chosen = GameScene.chosenEffect;
        runSlot(6);
        press(RIGHT);
        press(FIRE);
        assertEquals(chosen + 1, GameScene.chosenEffect);
        // The cursor is still on slot 6, so this FIRE reopens the chooser; after RIGHT, the right
        // soft key restores the last kept effect and must not end the MIDlet.
        press(FIRE);
        press(RIGHT);
        assertEquals(chosen + 2, GameScene.chosenEffect);
        press(RIGHT_SOFT);
        assertEquals(chosen + 1, GameScene.chosenEffect);
        assertTrue(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
    }

    @Test
    public void a9_leftSoftKeyHidesAndShowsThePanel() {
        press(LEFT_SOFT);
        waitFor("the panel to hide", () -> pixel(124, 170) != PANEL);
        // settle runs before the second press, so the panel has stopped before it is toggled back.
        settle();
        press(LEFT_SOFT);
        waitFor("the panel to come back", () -> pixel(124, 149) == PANEL);
        settle();
    }

    @Test
    public void b1_eachTransitionRunsToItsEndBothWaysAndPhotosWrap() {
        for (int effect = 1; effect <= 8; effect++) {
            GameScene.chosenEffect = (byte) effect;
            // Steps forward with wrap: from 3 it gives 3 % 3 + 1 = 1, and from 1 it gives 2.
            final int next = GameScene.photoIndex % 3 + 1;
            runSlot(2);
            waitFor("effect " + effect + " forward to photo " + next, () -> photoShown(next));
        }
        for (int effect = 1; effect <= 8; effect++) {
            GameScene.chosenEffect = (byte) effect;
            // Steps back with wrap: from 1 it gives (1 + 1) % 3 + 1 = 3, and from 3 it gives 2.
            final int previous = (GameScene.photoIndex + 1) % 3 + 1;
            runSlot(0);
            waitFor("effect " + effect + " back to photo " + previous, () -> photoShown(previous));
        }
    }

    @Test
    public void b2_zoomInStopsAtItsLimitAndZoomOutAtTheWholePhoto() {
        long width = FULL_WIDTH;
        for (int step = 0; step < 10; step++) {
            runSlot(3);
            // idle() waits for the zoom to finish before the new width is read, so each step is
            // compared with the settled width before it.
            idle();
            assertTrue(GameScene.viewWidth <= width);
            width = GameScene.viewWidth;
        }
        // 20 screen pixels still cover at least 4 photo pixels at the limit
        assertTrue(20 * width / 128 >> 16 >= 4);
        // A width one fifth smaller must drop below 4. With 26 << 16 that gives 212992 >> 16 = 3,
        // so the limit is the narrowest width that still passes.
        assertTrue(20 * (width - width / 5) / 128 >> 16 < 4);
        for (int step = 0; step < 10; step++) {
            runSlot(4);
            idle();
        }
        assertEquals(FULL_WIDTH, GameScene.viewWidth);
        assertEquals(0, GameScene.viewX);
        assertEquals(0, GameScene.viewY);
    }

    @Test
    public void b3_panStopsAtAnEdge() throws InterruptedException {
        runSlot(3);
        idle();
        enterPan();
        access().keyPressed(LEFT);
        waitFor("the left edge", () -> GameScene.viewX == 0);
        // The key is still held, so the view must stay pinned at 0, and the left pan arrow at (3,
        // 63) must no longer be drawn.
        Thread.sleep(200);
        assertEquals(0, GameScene.viewX);
        assertNotEquals(ARROW, pixel(3, 63));
        access().keyReleased(LEFT);
        leavePan();
    }

    @Test
    public void b4_chooserStaysWithin1To8AndUpOnTheTopRowStaysPut() {
        runSlot(6);
        // Nine presses reach the lowest effect from any start up to 9, as long as the chooser
        // clamps at 1.
        for (int i = 0; i < 9; i++) {
            press(LEFT);
        }
        assertEquals(1, GameScene.chosenEffect);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // From 1, three RIGHT presses reach 4. UP on the top row leaves it at 4, and DOWN then
        // adds 4, so rows hold four effects.
        press(UP);
        assertEquals(4, GameScene.chosenEffect);
        press(DOWN);
        assertEquals(8, GameScene.chosenEffect);
        // DOWN on the bottom row and RIGHT at 8 both leave the choice at 8.
        press(DOWN);
        press(RIGHT);
        assertEquals(8, GameScene.chosenEffect);
        press(UP);
        assertEquals(4, GameScene.chosenEffect);
        // FIRE closes the chooser and keeps effect 4.
        press(FIRE);
    }

    @Test
    public void z9_rightSoftKeyEndsTheMidlet() {
        idle();
        // A bare keyPressed is used here; the release and the event-thread wait of press() are not
        // needed for the exit.
        access().keyPressed(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the event thread has handled both. */
    private static void press(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        // callSerially runs the count-down on the event thread after the two queued key events, so
        // a count of zero means both were handled.
        final CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(MainMidlet.instance).callSerially(handled::countDown);
        try {
            assertTrue("key " + keyCode + " handled", handled.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu cursor to the slot and presses FIRE; a move made while busy is repeated. */
    private static void runSlot(int slot) {
        // Each poll waits for idle and moves at most one step. A step the busy program ignored is
        // simply retried on the next poll, all within one 10 second budget.
        waitFor("menu slot " + slot, () -> {
            idle();
            if (GameCanvas.menuIndex != slot) {
                press(GameCanvas.menuIndex < slot ? RIGHT : LEFT);
            }
            return GameCanvas.menuIndex == slot;
        });
        press(FIRE);
    }

    private static void idle() {
        // A negative pendingAction means no action is queued or running.
        waitFor("no action running", () -> GameScene.pendingAction < 0 && !GameCanvas.screenDirty);
    }

    /** Gives a panel that has just reached its place the frame in which it stops. */
    private static void settle() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void enterPan() {
        runSlot(5);
        waitFor("the pan arrows", () -> pixel(123, 63) == ARROW);
    }

    private static void leavePan() {
        press(FIRE);
        waitFor("the panel to come back", () -> pixel(124, 149) == PANEL);
        settle();
    }

    private static boolean photoShown(int number) {
        int colour = PHOTOS[number - 1];
        // Five sample points must show the photo's flat colour and no action may be pending, so a
        // frame taken in the middle of a transition does not count.
        return GameScene.photoIndex == number && GameScene.pendingAction < 0 && pixel(0, 0) == colour
                && pixel(127, 0) == colour && pixel(64, 74) == colour && pixel(0, 148) == colour
                && pixel(127, 148) == colour;
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares directly with the 0xRRGGBB
        // constants.
        return rgb[0] & 0xffffff;
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is polled every 5 ms. fail throws, so a timeout ends the test with the
        // name of the awaited event.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
