/*
 * A double-buffered MIDP canvas runs a timed startup of splash frames, a loading bar and a wait
 * for any key, then an interactive photo screen with a sliding menu panel at the bottom. A thread
 * started by the constructor loops repaint and serviceRepaints, so each paint call renders one
 * frame through renderPhase into a 128x172 back buffer. Phase changes are requested in nextPhase
 * and applied at the start of the next frame. Key handlers only set shared static flags, which
 * renderPhase and the update methods read on later frames. GameScene supplies the images, view
 * coordinates, effect layout and pending actions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Buffered graphics
    public static Image backBuffer;
    public static Graphics backGraphics;

    // UI state
    public static byte phase;
    public static byte nextPhase;
    /**
     * These are the x positions of the seven menu slots in the panel, 14 pixels apart. The array
     * length also bounds menuIndex when RIGHT wraps, and the last slot shows the current effect
     * marker.
     */
    public static final short[] slotPositions;
    /**
     * Set while a direction is held during pan stage 3, which forces the scene to be redrawn on
     * every frame.
     */
    public static boolean dragging;
    public static Image panelBackground;
    public static Image cursorImage;
    public static Image iconImage;
    public static Image markerImage;
    public static Image arrowImage;

    // Panel rendering
    private static Image panelImage;
    /**
     * Built when the chooser opens and set to null when it closes.
     */
    private static Image chooserImage;
    private static Graphics panelGraphics;

    // Menu selection and redraw state
    public static byte menuIndex = 1;
    public static boolean menuReady = true;
    public static boolean screenDirty = true;
    public static boolean needsRepaint = true;

    // Instance reference
    public static GameCanvas instance;

    // Scrolling
    private static byte scrollDir;
    private static short scrollY = 149;

    // Slideshow
    public static byte slideshowStage;

    // Timing
    private static long slideTime;
    private static long phaseStartTime;

    // Flags
    private static boolean stopRequested;
    private static byte panStage;

    // Input
    private static byte moveDir;

    // Transition chooser
    private static boolean chooserOpen;
    /**
     * Holds chosenEffect as it was when the chooser opened, so the 201 key can restore it.
     */
    private static byte savedEffect;

    static {
        backBuffer = Image.createImage(128, 172);
        backGraphics = GameCanvas.backBuffer.getGraphics();
        // Starting in phase 1 makes the first frame draw the splash image loaded by the
        // constructor.
        phase = 1;
        slotPositions = new short[]{15, 29, 43, 57, 71, 85, 99};
    }

    public GameCanvas() {
        // mapKey calls getGameAction through this reference, so it must be set before any key
        // event.
        GameCanvas.instance = this;
        GameScene.load();
        GameScene.frame = GameScene.readFrame(0);
        // The render thread starts only after resources are open and frame 0 is loaded, since
        // phase 1 draws frame at once.
        new Thread(this).start();
    }

    public final void paint(final Graphics g) {
        // The clip is reset first because the helper methods leave small clips, down to 8x8, set
        // on the shared graphics from the previous frame.
        setFullClip(GameCanvas.backGraphics);
        renderPhase(GameCanvas.backGraphics);
        g.setColor(0);
        // Two black rectangles form a 2-pixel border around the 128x172 buffer, which fills a
        // 132x176 area.
        g.drawRect(0, 0, 131, 175);
        g.drawRect(1, 1, 129, 173);
        g.drawImage(GameCanvas.backBuffer, 2, 2, 0);
    }

    public final void renderPhase(final Graphics g) {
        try {
            // A pending phase is applied on a frame of its own, without drawing anything else.
            // Entering phase 6 loads a photo, draws frame into GameScene.gScreen and marks the
            // scene dirty.
            if (GameCanvas.nextPhase > 0) {
                if (GameCanvas.nextPhase == 6) {
                    GameCanvas.screenDirty = true;
                    GameScene.loadPhoto(true);
                    GameScene.gScreen.drawImage(GameScene.frame, 0, 0, 0);
                }
                GameCanvas.phase = GameCanvas.nextPhase;
                GameCanvas.nextPhase = 0;
            } else if (GameCanvas.phase == 1) {
                g.drawImage(GameScene.frame, 0, 0, 0);
                // Phase 1 lasts a single frame: it draws the frame, stamps the start time and
                // hands over to phase 2, which holds the image until 2500 ms have passed.
                phaseStartTime = System.currentTimeMillis();
                GameCanvas.nextPhase = 2;
            } else if (GameCanvas.phase == 2) {
                g.drawImage(GameScene.frame, 0, 0, 0);
                if (System.currentTimeMillis() - phaseStartTime > 2500L) {
                    // Each pass with splashRepeats above zero reloads frame 1 and goes back through
                    // phases 1 and 2 for another 2500 ms, so the loop ends once splashRepeats
                    // reaches 0.
                    if (GameScene.splashRepeats > 0) {
                        GameScene.frame = GameScene.readFrame(1);
                        GameCanvas.nextPhase = 1;
                        --GameScene.splashRepeats;
                    } else {
                        g.drawImage(GameScene.frame, 0, 0, 0);
                        GameCanvas.panelImage = Image.createImage(128, 23);
                        GameCanvas.panelGraphics = GameCanvas.panelImage.getGraphics();
                        GameCanvas.nextPhase = 3;
                    }
                }
            } else if (GameCanvas.phase == 3) {
                // phaseStartTime still holds the value stamped in phase 1, and phase 2 only ended
                // once more than 2500 ms had passed. So this test already holds on the first frame
                // of phase 3.
                if (System.currentTimeMillis() - phaseStartTime > 2500L) {
                    GameScene.frame = GameScene.readFrame(2);
                    g.drawImage(GameScene.frame, 0, 0, 0);
                    // The loader runs on its own thread while phase 4 reads loadProgress on every
                    // frame.
                    new Thread(GameScene.loader).start();
                    GameCanvas.nextPhase = 4;
                }
            } else if (GameCanvas.phase == 4) {
                g.setColor(255);
                // Width scales as 128 * loadProgress / (blockCount - 3), so blockCount must exceed
                // 3 or the division throws and the catch below swallows it. With blockCount 13,
                // ten loaded frames fill all 128 pixels.
                g.fillRect(0, 168, 128 * GameScene.loadProgress / (GameScene.blockCount - 3), 4);
                GameScene.loaderHeld = false;
                // With blockCount 13 the switch happens at loadProgress 11. On that frame the bar
                // width is 128 * 11 / 10 = 140, which the 128-pixel clip cuts off.
                if (GameScene.loadProgress >= GameScene.blockCount - 2) {
                    GameCanvas.nextPhase = 5;
                }
            } else if (GameCanvas.phase == 5) {
                // Phase 5 keeps showing the last frame until keyPressed requests phase 6.
                g.drawImage(GameScene.frame, 0, 0, 0);
            } else if (GameCanvas.phase == 6) {
                // Only one of the slideshow and pan updates runs per frame, and the slideshow is
                // checked first.
                if (GameCanvas.slideshowStage > 0) {
                    updateSlideshow();
                } else if (panStage > 0) {
                    updatePan();
                }
                // performAction runs only on frames that start without a pending panel repaint.
                if (!GameCanvas.needsRepaint) {
                    GameScene.performAction();
                }
                // The panel is neither rebuilt nor scrolled while a slideshow or pan is running
                // (stage 3).
                if (GameCanvas.slideshowStage != 3 && panStage != 3) {
                    updatePanel();
                }
                // This reads as (!chooserOpen && screenDirty) || dragging, so a held direction
                // keeps redrawing the scene even with the chooser open.
                if (!GameCanvas.chooserOpen && GameCanvas.screenDirty || GameCanvas.dragging) {
                    g.drawImage(GameScene.screenImage, 0, 0, 0);
                    // viewX, viewY, viewWidth and viewHeight are 16.16 fixed point, and
                    // shifting right by 16 keeps whole pixels, so 0x00030000 gives 3.
                    final int sx = (int) (GameScene.viewX >> 16);
                    final int sy = (int) (GameScene.viewY >> 16);
                    final int viewW = (int) ((GameScene.viewWidth >> 16) + 1L);
                    final int viewH = (int) ((GameScene.viewHeight >> 16) + 1L);
                    // Arrows are drawn only while panning, and each one only if the view can still
                    // move that way. For example, sy 0 hides the top arrow, and with sx 100 and
                    // viewW 27 the sum 100 + 27 + 1 = 128 hides the right arrow.
                    if (panStage == 3) {
                        int heldArrow = -1;
                        // heldArrow is the arrow column for the held direction: up (-2) maps to
                        // top 1, down (2) to bottom 0, left (-1) to 3 and right (1) to 2.
                        // drawArrow then draws that arrow from the highlighted row.
                        if (GameCanvas.moveDir != 0) {
                            if (GameCanvas.moveDir == -2) {
                                heldArrow = 1;
                            } else if (GameCanvas.moveDir == 2) {
                                heldArrow = 0;
                            } else if (GameCanvas.moveDir == -1) {
                                heldArrow = 3;
                            } else if (GameCanvas.moveDir == 1) {
                                heldArrow = 2;
                            }
                            GameCanvas.dragging = true;
                        } else {
                            GameCanvas.dragging = false;
                        }
                        final boolean showTop = sy > 0;
                        final boolean showLeft = sx > 0;
                        final boolean showBottom = sy + viewH + 1 < 172;
                        final boolean showRight = sx + viewW + 1 < 128;
                        if (showTop) {
                            drawArrow(g, 1, heldArrow, 60, 0);
                        }
                        if (showBottom) {
                            drawArrow(g, 0, heldArrow, 60, 163);
                        }
                        if (showLeft) {
                            drawArrow(g, 3, heldArrow, 0, 60);
                        }
                        if (showRight) {
                            drawArrow(g, 2, heldArrow, 120, 60);
                        }
                    }
                    // Redrawing the scene covers the panel, so the panel has to be blitted again
                    // on this same frame.
                    GameCanvas.needsRepaint = true;
                }
                if (GameCanvas.needsRepaint) {
                    drawScrollPanel(g);
                    // Clearing both flags lets the next frame skip the scene redraw unless a key,
                    // a scroll step or an update sets them again.
                    GameCanvas.needsRepaint = false;
                    GameCanvas.screenDirty = false;
                }
                if (GameCanvas.chooserOpen) {
                    drawChooserPanel(g);
                }
                setFullClip(g);
                g.setColor(0);
                // Draws a black separator on the buffer's last row.
                g.drawLine(0, 171, 128, 171);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds panelImage only when needsRepaint is set, then moves the scroll animation on by 2
     * pixels. Hiding goes 149, 151 and so on to 173, then stops there with no clamp. Showing from
     * 173 steps down to 149, then to 147, which is clamped back to 149, so it takes 13 steps. Each
     * step sets screenDirty so that the scene and panel are drawn again.
     */
    public static final void updatePanel() {
        if (GameCanvas.needsRepaint) {
            try {
                setFullClip(GameCanvas.panelGraphics);
                GameCanvas.panelGraphics.drawImage(GameCanvas.panelBackground, 0, 0, 0);
                // The cursor strip is made of 14-pixel frames behind a 14x14 clip. menuReady
                // selects the first frame; otherwise shifting left by 14 shows the second. The
                // chooser panel uses the third frame (cx - 28).
                int cursorX = GameCanvas.menuReady ? GameCanvas.slotPositions[GameCanvas.menuIndex] : GameCanvas.slotPositions[GameCanvas.menuIndex] - 14;
                GameCanvas.panelGraphics.setClip(GameCanvas.slotPositions[GameCanvas.menuIndex], 8, 14, 14);
                GameCanvas.panelGraphics.drawImage(GameCanvas.cursorImage, cursorX, 8, 0);
                setFullClip(GameCanvas.panelGraphics);
                GameCanvas.panelGraphics.drawImage(GameCanvas.iconImage, 19, 10, 0);
                drawCurrentEffectMarker(GameCanvas.panelGraphics);
                setFullClip(GameCanvas.panelGraphics);
                // The bar is at most 124 pixels wide, spanning x 2 to 126, so blockCount must
                // exceed 8. For example, blockCount 18 and photoIndex 5 gives 62.
                final int barW = GameScene.photoIndex * 124 / (GameScene.blockCount - 8);
                // Yellow fill with a darker outline: lines above and below the bar, and one-pixel
                // caps at x 1 and at x 2 + barW.
                GameCanvas.panelGraphics.setColor(16776960);
                GameCanvas.panelGraphics.fillRect(2, 3, barW, 2);
                GameCanvas.panelGraphics.setColor(13684747);
                GameCanvas.panelGraphics.drawLine(2, 2, 2 + barW - 1, 2);
                GameCanvas.panelGraphics.drawLine(2, 5, 2 + barW - 1, 5);
                GameCanvas.panelGraphics.drawLine(1, 3, 1, 4);
                GameCanvas.panelGraphics.drawLine(2 + barW, 3, 2 + barW, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (GameCanvas.scrollDir != 0) {
            GameCanvas.scrollY += GameCanvas.scrollDir * 2;
            if (GameCanvas.scrollDir > 0 && GameCanvas.scrollY > 172) {
                GameCanvas.scrollDir = 0;
            }
            if (GameCanvas.scrollDir < 0 && GameCanvas.scrollY < 149) {
                GameCanvas.scrollY = 149;
                GameCanvas.scrollDir = 0;
            }
            GameCanvas.screenDirty = true;
        }
    }

    public static final void drawScrollPanel(final Graphics g) {
        try {
            // Once scrollY passes 172 the panel lies wholly below the buffer, so nothing is drawn.
            if (GameCanvas.scrollY < 172) {
                g.drawImage(GameCanvas.panelImage, 0, GameCanvas.scrollY, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(final int keyCode) {
        // In phase 5 any key moves on to the interactive screen.
        if (GameCanvas.phase == 5) {
            GameCanvas.nextPhase = 6;
            return;
        }
        if (GameCanvas.phase != 6) {
            return;
        }
        // In slideshow stage 3, a key asks for a stop through stopRequested if an action is
        // pending, and otherwise jumps straight to stage 4. Either way the check below then
        // returns, so the key does nothing else.
        if (GameCanvas.slideshowStage == 3) {
            if (GameScene.pendingAction >= 0) {
                GameCanvas.stopRequested = true;
            } else {
                GameCanvas.needsRepaint = true;
                GameCanvas.slideshowStage = 4;
            }
        }
        // Input is dropped while an action is pending (any pendingAction of 0 or more), while the
        // panel scrolls, or during slideshow stages 2 and 4 (the key that stops the slideshow).
        if (GameScene.pendingAction >= 0 || GameCanvas.scrollDir != 0 || GameCanvas.slideshowStage == 2 || GameCanvas.slideshowStage == 4) {
            return;
        }
        final int act = mapKey(keyCode);
        if (panStage == 3) {
            // Only one direction is held at a time; keyReleased clears moveDir before a new
            // direction is taken.
            if (GameCanvas.moveDir != 0) {
                return;
            }
            switch (act) {
                case Canvas.UP: {
                    GameCanvas.moveDir = -2;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.moveDir = 1;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.moveDir = -1;
                    break;
                }
                case Canvas.DOWN: {
                    GameCanvas.moveDir = 2;
                    break;
                }
                case 200:
                case 201:
                // Fire and both soft keys end panning by going straight to stage 4, which
                // updatePan turns into a slide back up.
                case Canvas.FIRE: {
                    panStage = 4;
                    GameCanvas.menuReady = true;
                    GameCanvas.needsRepaint = true;
                    break;
                }
            }
            return;
        } else {
            if (GameCanvas.chooserOpen) {
                switch (act) {
                    // LEFT and RIGHT step through effects one at a time, clamped to the range
                    // 1..effectCount.
                    case Canvas.LEFT: {
                        --GameScene.chosenEffect;
                        if (GameScene.chosenEffect < 1) {
                            GameScene.chosenEffect = 1;
                            break;
                        }
                        break;
                    }
                    case Canvas.RIGHT: {
                        ++GameScene.chosenEffect;
                        if (GameScene.chosenEffect > GameScene.effectCount) {
                            GameScene.chosenEffect = GameScene.effectCount;
                            break;
                        }
                        break;
                    }
                    case Canvas.UP: {
                        // Up moves back by the first row's size and down moves forward by the last
                        // row's size. Both keep chosenEffect within 1..effectCount.
                        if (GameScene.chosenEffect > GameScene.layoutSizes[0]) {
                            GameScene.chosenEffect -= GameScene.layoutSizes[0];
                            if (GameScene.chosenEffect < 1) {
                                GameScene.chosenEffect = 1;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case Canvas.DOWN: {
                        if (GameScene.chosenEffect <= GameScene.effectCount - GameScene.layoutSizes[GameScene.layoutSizes.length - 1]) {
                            GameScene.chosenEffect += GameScene.layoutSizes[GameScene.layoutSizes.length - 1];
                            if (GameScene.chosenEffect > GameScene.effectCount) {
                                GameScene.chosenEffect = GameScene.effectCount;
                            }
                            break;
                        }
                        break;
                    }
                    case 200:
                    case 201:
                    // FIRE and 200 keep the new choice, while 201 restores the effect saved when
                    // the chooser opened. The chooser image is set to null, so the next opening
                    // builds it again.
                    case Canvas.FIRE: {
                        GameCanvas.chooserOpen = false;
                        GameCanvas.menuReady = true;
                        GameCanvas.needsRepaint = true;
                        GameCanvas.screenDirty = true;
                        if (act == 201) {
                            GameScene.chosenEffect = GameCanvas.savedEffect;
                        }
                        GameCanvas.chooserImage = null;
                        break;
                    }
                }
                return;
            }
            // The raw code is checked here rather than the result of mapKey. If the panel is fully
            // shown it slides down; otherwise it slides back up.
            if (keyCode == -1) {
                if (GameCanvas.scrollY == 149) {
                    GameCanvas.scrollDir = 1;
                } else {
                    GameCanvas.scrollDir = -1;
                }
                return;
            }
            if (keyCode == -4) {
                // Key -4 ends the MIDlet outright.
                MainMidlet.instance.notifyDestroyed();
                return;
            }
            switch (act) {
                case Canvas.UP: {
                    return;
                }
                case Canvas.DOWN: {
                    return;
                }
                case Canvas.FIRE: {
                    // Slot 1 starts a slideshow, slots 2 to 4 become pendingAction for
                    // GameScene.performAction, slot 5 starts panning and slot 6 opens the chooser.
                    // Slot 0 only marks the panel for a repaint. menuReady false shows the pressed
                    // cursor frame.
                    if (GameCanvas.menuIndex == 1) {
                        GameCanvas.slideshowStage = 1;
                        GameCanvas.stopRequested = false;
                        GameCanvas.menuReady = false;
                        GameCanvas.scrollDir = 1;
                    } else if (GameCanvas.menuIndex <= 4) {
                        GameScene.pendingAction = GameCanvas.menuIndex;
                        GameCanvas.menuReady = false;
                    } else if (GameCanvas.menuIndex == 5) {
                        panStage = 1;
                        GameCanvas.stopRequested = false;
                        GameCanvas.menuReady = false;
                        GameCanvas.scrollDir = 1;
                    } else if (GameCanvas.menuIndex == 6) {
                        buildChooserPanel();
                        GameCanvas.chooserOpen = true;
                        GameCanvas.menuReady = false;
                        GameCanvas.savedEffect = GameScene.chosenEffect;
                    }
                    GameCanvas.needsRepaint = true;
                    break;
                }
                case Canvas.LEFT: {
                    // Menu moves are ignored while a scene redraw is still pending. LEFT wraps
                    // from 0 to 6, and RIGHT wraps from 6 back to 0.
                    if (!GameCanvas.screenDirty) {
                        GameCanvas.menuReady = true;
                        if (--GameCanvas.menuIndex < 0) {
                            GameCanvas.menuIndex = 6;
                        }
                        GameCanvas.needsRepaint = true;
                        break;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    if (!GameCanvas.screenDirty) {
                        GameCanvas.menuReady = true;
                        if (++GameCanvas.menuIndex >= GameCanvas.slotPositions.length) {
                            GameCanvas.menuIndex = 0;
                        }
                        GameCanvas.needsRepaint = true;
                        break;
                    }
                    break;
                }
            }
            return;
        }
    }

    public final void keyReleased(final int keyCode) {
        // Releasing any key stops movement, whichever key set moveDir.
        if (panStage == 3) {
            GameCanvas.moveDir = 0;
        }
    }

    public static final void setFullClip(final Graphics g) {
        g.setClip(0, 0, 128, 172);
    }

    /**
     * Asks for a panel rebuild with the cursor shown in its normal frame.
     */
    public static final void markDirty() {
        GameCanvas.needsRepaint = true;
        GameCanvas.menuReady = true;
    }

    public static final void updateSlideshow() {
        // Stage 2 waits for updatePanel to finish hiding the panel before the slideshow runs.
        // Stage 4 slides the panel back up and turns the slideshow off.
        if (GameCanvas.slideshowStage == 1) {
            GameCanvas.scrollDir = 1;
            GameCanvas.slideshowStage = 2;
            slideTime = System.currentTimeMillis();
        } else if (GameCanvas.slideshowStage == 2 && GameCanvas.scrollDir == 0) {
            GameCanvas.slideshowStage = 3;
        } else if (GameCanvas.slideshowStage == 3) {
            // While the slideshow waits, pendingAction 1 is raised again every 4000 ms until a key
            // requests a stop.
            if (System.currentTimeMillis() - slideTime >= 4000L) {
                GameScene.pendingAction = 1;
                slideTime = System.currentTimeMillis();
            }
            if (GameCanvas.stopRequested) {
                GameCanvas.needsRepaint = true;
                GameCanvas.slideshowStage = 4;
            }
        } else if (GameCanvas.slideshowStage == 4) {
            GameCanvas.scrollDir = -1;
            GameCanvas.slideshowStage = 0;
        }
    }

    public static final void updatePan() {
        // Works the same way as the slideshow stages. Stage 2 also marks the scene dirty, so the
        // pan arrows appear at once, and stage 4 also clears slideshowStage.
        if (panStage == 1) {
            GameCanvas.scrollDir = 1;
            panStage = 2;
        } else if (panStage == 2 && GameCanvas.scrollDir == 0) {
            panStage = 3;
            GameCanvas.screenDirty = true;
        } else if (panStage == 3) {
            if (GameCanvas.moveDir != 0) {
                // panView runs once per frame for as long as a direction is held.
                GameScene.panView(GameCanvas.moveDir);
            }
            if (GameCanvas.stopRequested) {
                GameCanvas.needsRepaint = true;
                panStage = 4;
            }
        } else if (panStage == 4) {
            GameCanvas.scrollDir = -1;
            panStage = 0;
            GameCanvas.slideshowStage = 0;
        }
    }

    public static final void buildChooserPanel() {
        // The chooser's own background is the part of the scene it covers, taken from (chooserX,
        // 56). That scene shows through outside the rounded box, which is filled and outlined in
        // the next lines.
        GameCanvas.chooserImage = Image.createImage(GameScene.chooserWidth + 1, 38);
        final Graphics g = GameCanvas.chooserImage.getGraphics();
        g.drawImage(GameScene.screenImage, -GameScene.chooserX, -56, 0);
        g.setColor(7105644);
        g.fillRoundRect(0, 0, GameScene.chooserWidth - 1, 36, 10, 10);
        g.setColor(0);
        g.drawRoundRect(0, 0, GameScene.chooserWidth - 1, 36, 10, 10);
        g.setColor(-1);
        // Only rows 0 and 1 are drawn, so layoutSizes needs at least two entries. The effect in
        // row r, column c is number c + rowSpan * r + 1.
        for (int row = 0; row < 2; ++row) {
            final int slotCount = GameScene.layoutSizes[row];
            // Shorter rows are centred using half of 14 pixels per missing slot. For example,
            // rowSpan 4 and slotCount 3 give (1 * 14) >> 1 = 7.
            final int offsetX = (GameScene.rowSpan - slotCount) * 14 >> 1;
            for (int col = 0; col < slotCount; ++col) {
                drawEffectMarker(g, col + GameScene.rowSpan * row + 1, 3 + col * 17 + offsetX, 3 + row * 17);
            }
        }
    }

    public static final void drawChooserPanel(final Graphics g) {
        setFullClip(g);
        g.drawImage(GameCanvas.chooserImage, GameScene.chooserX, 56, 0);
        g.setColor(-1);
        // chosenEffect is 1-based, so with rowSpan 4, chosenEffect 6 gives column 1 and row 1.
        final int col = (GameScene.chosenEffect - 1) % GameScene.rowSpan;
        final int row = (GameScene.chosenEffect - 1) / GameScene.rowSpan;
        final int slotCount = GameScene.layoutSizes[row];
        final int offsetX = (GameScene.rowSpan - slotCount) * 14 >> 1;
        final int cx = GameScene.chooserX + 3 + col * 17 + offsetX;
        // cy is 3 pixels below the panel's top edge at y 56, which matches the marker rows drawn
        // in buildChooserPanel.
        final int cy = 59 + row * 17;
        g.setClip(cx, cy, 14, 14);
        g.drawImage(GameCanvas.cursorImage, cx - 28, cy, 0);
        drawEffectMarker(g, col + GameScene.rowSpan * row + 1, cx, cy);
    }

    // Integer square root by eight Newton iterations
    public static final int isqrt(int val) {
        // For positive val, starting at half the value and averaging result with val / result
        // converges from above. For example, val 10 gives 5, then 3, and it stays at 3.
        int result = val + 1 >> 1;
        for (int i = 0; i < 8; ++i) {
            result = result + val / result >> 1;
        }
        return result;
    }

    /**
     * Returns the index of the n-th true entry in mask, counting from 1. If fewer entries are
     * set, the result is 0, which cannot be told apart from a first-slot hit.
     */
    public static final byte findNthUnlocked(final int n) {
        byte position = 0;
        int count = 0;
        for (int i = 0; i < GameScene.maskLen; ++i) {
            // Example: mask {false, true, true} with n 2 counts 1 at index 1 and 2 at index 2, so
            // the method returns 2.
            if (GameScene.mask[i] && ++count >= n) {
                position = (byte) i;
                break;
            }
        }
        return position;
    }

    // Key codes -1 and -4 map to the pseudo actions 200 and 201
    public static final int mapKey(int keyCode) {
        if (keyCode == -1) {
            return 200;
        }
        if (keyCode == -4) {
            return 201;
        }
        // Other keys go through the platform's game action mapping, such as UP, DOWN, LEFT, RIGHT
        // or FIRE.
        return GameCanvas.instance.getGameAction(keyCode);
    }

    public static final void drawEffectMarker(final Graphics g, final int n, final int x, final int y) {
        // markerImage is a strip of 8-pixel cells, and the mask index picks the cell. For example,
        // index 2 shifts the strip 16 pixels left, behind an 8x8 clip inset by 3 pixels into the
        // 14x14 slot.
        int index = findNthUnlocked(n);
        g.setClip(x + 3, y + 3, 8, 8);
        g.drawImage(GameCanvas.markerImage, x - index * 8 + 3, y + 3, 0);
    }

    public static final void drawCurrentEffectMarker(final Graphics g) {
        // Shows the chosen effect in the last menu slot, at x 99 and y 8.
        drawEffectMarker(g, GameScene.chosenEffect, GameCanvas.slotPositions[GameCanvas.slotPositions.length - 1], 8);
    }

    public static final void drawArrow(final Graphics g, final int arrow, int offset, final int x, final int y) {
        // offset arrives as the held arrow column, or -1 if none is held, and is reused here as
        // the row offset.
        if (offset == arrow) {
            offset = 8;
        } else {
            offset = 0;
        }
        g.setClip(x, y, 8, 8);
        // arrowImage holds 8x8 cells: the column is the direction of arrow, and the lower row
        // (y offset 8) is the highlighted form.
        g.drawImage(GameCanvas.arrowImage, x - arrow * 8, y - offset, 0);
    }

    public final void run() {
        while (true) {
            // serviceRepaints blocks until paint has finished, so the loop draws one frame per
            // pass with no sleep, at whatever rate paint allows.
            this.repaint();
            this.serviceRepaints();
        }
    }

    public final void showNotify() {
        super.showNotify();
        // When the canvas becomes visible again, the scene and the panel are both redrawn in full.
        GameCanvas.screenDirty = true;
        GameCanvas.needsRepaint = true;
    }

    public final void hideNotify() {
        super.hideNotify();
    }
}
