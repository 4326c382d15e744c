/*
 * Runs a photo slideshow on a 128 x 172 screen. load reads the offset table of the "/files"
 * resource. run, the Runnable body, then pulls UI images and every photo block into imgBuf before
 * creating the screen and scratch images. performAction dispatches pendingAction: 0 to 2 prepare a
 * transition and step it one frame per call, revealing the previous or next photo onto
 * screenImage, while 3 and 4 zoom the visible rectangle. Effects signal completion by writing -1
 * to pendingAction. panView and zoomView redraw through drawScaled, which scales in one-pixel
 * strips via scratchImage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Runnable
{
    public static DataInputStream dataFile; 
    /**
     * Each true entry counts as one selectable effect; the static block derives effectCount and
     * the chooser layout from how many are true.
     */
    public static final boolean mask[] = {false, false, true, true, true, true, true, true, true, true };
    /**
     * Effect number used by prepareEffect, except when GameCanvas.slideshowStage is 3, where a
     * random one from 1 to effectCount replaces it.
     */
    public static byte chosenEffect = 1;
    public static final byte maskLen = (byte)mask.length;
    public static final byte effectCount;
    public static final byte rowSpan;
    public static final byte layoutSizes[];
    public static final int chooserWidth;
    public static final int chooserX;
    // (x, y) cell pairs walked by the spiral effect
    public static final byte spiralCells[] =    {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4, 0, 4, 0, 3, 0, 2, 0, 1, 1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2, 2, 2};
    public static int splashRepeats = 1;
    /**
     * Counts finished loading steps: run adds one after each of the five UI images and after each
     * photo block.
     */
    public static byte loadProgress = 1;
    /**
     * 1-based photo number that loadPhoto steps before decoding; its wrap check sends the starting
     * 125 to 1 whenever the stepped value exceeds the photo count.
     */
    public static byte photoIndex = 125;
    // Visible source rectangle in 16.16 fixed point, within a 128 x 172 image
    public static long viewX = 0L;
    public static long viewY = 0L;
    public static long viewWidth = 8388608L;
    public static long viewHeight = 11272192L;
    public static boolean effectPrepared;
    /**
     * Requested action: 0 shows the previous photo, 1 and 2 the next, 3 zooms in, 4 zooms out, and
     * -1 means idle.
     */
    public static byte pendingAction = -1;
    /**
     * Progress in pixels of the wipe and slide effects; prepareEffect zeroes the one its effect
     * uses.
     */
    public static int revealX = 0;
    public static int revealY = 0;
    public static Image frame;
    public static Image screenImage;
    public static Image scratchImage;
    public static Graphics gScreen;
    public static Graphics gScratch;
    /**
     * Holds one UI image while run reads blocks 3 to 7, then all photo blocks back to back for
     * loadPhoto.
     */
    public static byte imgBuf[];
    public static int blockCount;
    // Block offsets read from the header of the "/files" resource
    public static int blockOffsets[];
    /**
     * While true, waitForAccess keeps run sleeping before its next read; run writes false after
     * each read.
     */
    public static boolean loaderHeld = true;
    public static GameScene loader;
    public static byte photoCount;
    /**
     * Effect currently being shown; previousEffectId only drives the random redraw loop in
     * prepareEffect.
     */
    private static int effectId;
    private static int previousEffectId;
    /**
     * Indexed [x][row] over a 4 x 5 grid of 36-pixel cells for revealBlocks.
     */
    public static boolean cellShown[][];
    /**
     * Completion flags, sized 5 (rows) for revealBlocks and 13 (columns) for dropTiles.
     */
    public static boolean lineFull[];
    /**
     * Tiles dropped per column in dropTiles, or pixels added per call to each strip in
     * sweepStrips.
     */
    public static byte lineSteps[];
    /**
     * Revealed width of each strip or row in sweepStrips and sweepCircle.
     */
    public static short lineOffsets[];
    public static Random random = new Random();
    /**
     * Counter shared by the grid, tile and spiral effects; the circle setup also uses it briefly
     * as a temporary.
     */
    public static short effectStep = 0;

    // Scales the source rectangle of the image onto tw x th pixels at (tx, ty), first horizontally then vertically
    public static final void drawScaled(Image from, long sx, long sy, long sw, long sh, int tw, int th, int tx, int ty)
    {
        // Only the integer parts of the 16.16 rectangle are used, so the source is sampled on
        // whole pixels.
        int nsx = (int)(sx >> 16);
        int nsy = (int)(sy >> 16);
        int nsw = (int)(sw >> 16);
        int nsh = (int)(sh >> 16);
        GameCanvas.setFullClip(gScratch);
        GameCanvas.setFullClip(gScreen);
        // 16.16 step of source columns per target column, sampled from the middle of each step:
        // for nsw 64 and tw 128 the step is 0.5, so source columns 0, 0, 1, 1, 2 ... are copied,
        // doubling each.
        long step = (nsw << 16) / tw;
        long pos = step / 2L;
        for(int x = 0; x < tw; x++)
        {
            gScratch.setClip(x, 0, 1, nsh);
            // The whole image is drawn offset so source column nsx + (pos >> 16) lands at x; the
            // clip keeps only that column.
            gScratch.drawImage(from, (int)(x - (pos >> 16) - nsx), -nsy, Graphics.TOP | Graphics.LEFT);
            pos += step;
        }

        // Second pass scales rows of the column-scaled scratchImage into gScreen, offset by (tx,
        // ty).
        step = (nsh << 16) / th;
        // Rows start at offset 0, not a half step, so the first target row always takes scratch
        // row 0.
        pos = 0L;
        for(int y = ty; y < th + ty; y++)
        {
            gScreen.setClip(tx, y, tw, 1);
            // Scratch row pos >> 16 lands on target row y, the clip limiting it to one row of
            // width tw at tx.
            gScreen.drawImage(scratchImage, tx, (int)(y - (pos >> 16)), Graphics.TOP | Graphics.LEFT);
            pos += step;
        }

    }

    /**
     * Pans 20 screen pixels' worth of source (dir -2 up, 2 down, 1 right, -1 left), shifting the
     * pixels already on screen and scaling only the newly exposed strip.
     */
    public static final void panView(int dir)
    {
        int stripX = 0;
        int stripY = 0;
        long step;
        long shift;
        long sw;
        long sh;
        long sourceY;
        long sourceX;
        int stripWidth;
        int stripHeight;
        if(Math.abs(dir) == 2)
        {
            // Converts 20 screen rows into source units: at full height viewHeight is 172 << 16,
            // so the step is 20 source rows.
            step = 20L * viewHeight / 172L;
            if(dir == -2)
            {
                // Returns without drawing when less than one whole source pixel remains above the
                // view.
                if((shift = Math.min(step, viewY)) >> 16 < 1L)
                    return;
                sourceY = viewY - shift;
                viewY -= shift;
            } else
            {
                // Panning down needs at least two whole source pixels left below the view.
                if((shift = Math.min(step, 11272192L - (viewY + viewHeight))) >> 16 < 2L)
                    return;
                sourceY = viewY + viewHeight;
                viewY += shift;
            }
            sw = viewWidth;
            sh = shift;
            sourceX = viewX;
            stripWidth = 128;
            // Screen height of the new strip, plus one to cover rounding: a 20-row shift at full
            // zoom gives 21.
            stripHeight = (int)((shift * 172L) / viewHeight + 1L);
        } else
        {
            step = 20L * viewWidth / 128L;
            if(dir == 1)
            {
                if((shift = Math.min(step, 8388608L - (viewX + viewWidth))) >> 16 < 1L)
                    return;
                sourceX = viewX + viewWidth;
                viewX += shift;
            } else
            {
                if((shift = Math.min(step, viewX)) >> 16 < 1L)
                    return;
                sourceX = viewX - shift;
                viewX -= shift;
            }
            sw = shift;
            sourceY = viewY;
            sh = viewHeight;
            // Same conversion for width: a 20-column shift at full zoom gives a 21-pixel strip.
            stripWidth = (int)((shift * 128L) / viewWidth + 1L);
            stripHeight = 172;
        }
        gScreen.setClip(0, 0, 128, 172);
        gScratch.setClip(0, 0, 128, 172);
        if(dir == -2)
        {
            // Copies the current screen into scratchImage, then redraws it into gScreen shifted by
            // the strip size so only the new strip needs scaling.
            gScratch.drawImage(screenImage, 0, 0, 0);
            gScreen.drawImage(scratchImage, 0, stripHeight, 0);
        } else
        if(dir == 2)
        {
            gScratch.drawImage(screenImage, 0, 0, 0);
            gScreen.drawImage(scratchImage, 0, -stripHeight, 0);
            // The bottom strip starts one pixel higher and is one row taller, overlapping the
            // shifted content.
            stripY = 172 - stripHeight - 1;
            stripHeight++;
        } else
        if(dir == 1)
        {
            gScratch.drawImage(screenImage, 0, 0, 0);
            gScreen.drawImage(scratchImage, -stripWidth, 0, 0);
            stripX = 128 - stripWidth;
        } else
        {
            gScratch.drawImage(screenImage, 0, 0, 0);
            gScreen.drawImage(scratchImage, stripWidth, 0, 0);
        }
        GameCanvas.setFullClip(gScreen);
        // Scales just the uncovered source strip into the screen area vacated by the shift.
        drawScaled(frame, sourceX, sourceY, sw, sh, stripWidth, stripHeight, stripX, stripY);
        System.gc();
        GameCanvas.screenDirty = true;
    }

    /**
     * Sets up a transition before its first frame: picks the effect, resets its state, resets the
     * view, then decodes the next or previous photo into frame.
     */
    public static final void prepareEffect()
    {
        // Only action 0 goes backward; 1 and 2 go forward.
        boolean forward = pendingAction != 0;
        effectId = chosenEffect;
        if(GameCanvas.slideshowStage == 3)
        {
            // pick a random effect other than the previous one
            for(previousEffectId = effectId; previousEffectId == effectId; effectId = nextRandomInt(1, effectCount));
        }
        // animate switches on the same expression, so the case numbers here and there must match.
        switch(1 + GameCanvas.findNthUnlocked(effectId))
        {
        case 1:
            revealX = 0;
            break;

        case 2:
            revealY = 0;
            break;

        case 3: 
            revealX = 0;
            break;

        case 4:
            revealY = 0;
            break;

        case 5:
            revealX = 0;
            break;

        case 6:
            cellShown = new boolean[4][5];
            lineFull = new boolean[5];
            effectStep = 0;
            break;

        case 7:
            lineSteps = new byte[13];
            lineFull = new boolean[13];
            effectStep = 0;
            break;

        case 8:
        {
            lineSteps = new byte[18];
            lineOffsets = new short[18];
            // Strip speeds rise from 15 for strip 0 to 32 for strip 17, so strips further down
            // finish first; strip 0 needs 9 calls (15 x 9 = 135, clamped to 128).
            lineSteps[0] = 15;
            for(int j = 1; j < 18; j++)
                lineSteps[j] = (byte)(lineSteps[j - 1] + 1);

            break;
        }

        case 9:
        {
            lineOffsets = new short[20];
            for(int k = 0; k < 10; k++)
            {
                // Circle-shaped offsets: 90*90 - (9k)^2 is the squared half-chord at row distance
                // 9k, passed through isqrt.
                int chord = GameCanvas.isqrt(90 * 90 - k * k * 9 * 9);
                lineOffsets[9 - k] = (short)chord;
                lineOffsets[10 + k] = (short)chord;
            }

            // Subtracting the centre value makes rows 9 and 10 start at 0 and every other row at
            // its chord minus the centre chord, which shapes the sweep front.
            effectStep = lineOffsets[10];
            for(int l = 0; l < 20; l++)
                lineOffsets[l] -= effectStep;

            break;
        }

        case 10:
            // Backward walks spiralCells from its first pair (0, 0); forward starts at the last
            // pair (2, 2), the centre, and walks back outward.
            if(!forward)
                effectStep = 0;
            else
                effectStep = (short)(spiralCells.length - 2);
            break;

        default:
            break;
        }
        GameCanvas.setFullClip(gScreen);
        // The new photo is shown unzoomed, so the view rectangle returns to the full image.
        resetView();
        loadPhoto(forward);
        effectPrepared = true;
    }

    public static final void loadPhoto(boolean forward)
    {
        try
        {
            // Cleared first so a failed decode leaves frame null rather than the old photo.
            frame = null;
            if(forward)
                photoIndex++;
            else
                photoIndex--;
            // Only entries 9..blockCount are photos, so photoIndex wraps between 1 and
            // blockCount - 8.
            if(photoIndex > blockCount - 8)
                photoIndex = 1;
            else
            if(photoIndex < 1)
                photoIndex = (byte)(blockCount - 8);
            // imgBuf holds every photo back to back from blockOffsets[8], so offsets are taken
            // relative to it.
            frame = Image.createImage(imgBuf, blockOffsets[photoIndex - 1 + 8] - blockOffsets[8], blockOffsets[photoIndex + 8] - blockOffsets[photoIndex - 1 + 8]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static final void performAction()
    {
        if(pendingAction < 0)
            return;
        // Effects are prepared lazily on the first call of each transition; zoom actions skip
        // this.
        if(!effectPrepared && pendingAction < 3)
            prepareEffect();
        switch(pendingAction)
        {
        case 0:
            animate(false);
            break;

        case 1:
            animate(true);
            break;

        case 2:
            animate(true);
            break;

        case 3:
            zoomView(true);
            break;

        case 4:
            zoomView(false);
            break;

        default:
            break;
        }
        // An effect ends by setting pendingAction to -1; per-effect arrays are then released.
        if(pendingAction < 0)
        {
            if(1 + GameCanvas.findNthUnlocked(chosenEffect) <= 6)
            {
                cellShown = null;
                lineFull = null;
                lineSteps = null;
                lineOffsets = null;
            }
            effectPrepared = false;
            GameCanvas.markDirty();
            System.gc();
        }
    }

    public static final void animate(boolean forward)
    {
        // Only slideIn draws into scratchImage; the other listed effects paint gScreen directly,
        // so their copy is turned off. Unlisted cases leave it on and copy scratchImage as it
        // stands.
        boolean copyScratch = true;
        switch(1 + GameCanvas.findNthUnlocked(effectId))
        {
        case 3:
            wipeHorizontal(forward);
            copyScratch = false;
            break;

        case 4:
            wipeVertical(forward);
            copyScratch = false;
            break;

        case 5:
            copyScratch = slideIn(forward);
            break;

        case 6:
            revealBlocks();
            copyScratch = false;
            break;

        case 7:
            dropTiles();
            copyScratch = false;
            break;

        case 8:
            sweepStrips(forward);
            copyScratch = false;
            break;

        case 9:
            sweepCircle(forward);
            copyScratch = false;
            break;

        case 10:
            revealSpiral(forward);
            copyScratch = false;
            break;

        default:
            break;
        }
        if(copyScratch)
            gScreen.drawImage(scratchImage, 0, 0, 0);
        GameCanvas.screenDirty = true;
    }

    public static final void zoomView(boolean zoomIn)
    {
        // Each step is 20 percent of the current size: at full width that is 25.6 pixels, giving a
        // new width of 102.4 with viewX moved 12.8 right to keep the centre.
        long stepWidth = 20L * viewWidth / 100L;
        long stepHeight = 20L * viewHeight / 100L;
        if(zoomIn)
        {
            long newWidth = viewWidth - stepWidth;
            long newHeight = viewHeight - stepHeight;
            // Zooming in is refused once a 20-pixel pan would move fewer than 4 source pixels,
            // that is below 25.6 pixels of width or 34.4 of height.
            if(20L * newWidth / 128L >> 16 >= 4L && 20L * newHeight / 172L >> 16 >= 4L)
            {
                viewX += stepWidth >> 1;
                viewY += stepHeight >> 1;
                viewWidth = newWidth;
                viewHeight = newHeight;
                // Centring can push the rectangle past the right or bottom edge, so it is pulled
                // back inside.
                if(viewX + viewWidth > 8388608L)
                    viewX = 8388608L - viewWidth;
                if(viewY + viewHeight > 11272192L)
                    viewY = 11272192L - viewHeight;
            }
        } else
        {
            viewX -= stepWidth >> 1;
            viewY -= stepHeight >> 1;
            viewWidth += stepWidth;
            viewHeight += stepHeight;
            if(viewX + viewWidth > 8388608L)
                viewX = 8388608L - viewWidth;
            if(viewY + viewHeight > 11272192L)
                viewY = 11272192L - viewHeight;
            // Zooming out can overshoot the full image; the size is then capped and the offset set
            // to 0.
            if(viewWidth > 8388608L)
            {
                viewX = 0L;
                viewWidth = 8388608L;
            }
            if(viewHeight > 11272192L)
            {
                viewY = 0L;
                viewHeight = 11272192L;
            }
            if(viewX < 0L)
                viewX = 0L;
            if(viewY < 0L)
                viewY = 0L;
        }
        drawScaled(frame, viewX, viewY, viewWidth, viewHeight, 128, 173, 0, 0);
        gScreen.drawImage(scratchImage, 0, 0, 0);
        // Zoom is one step per request, unlike the effects that run over many calls.
        pendingAction = -1;
        GameCanvas.screenDirty = true;
        System.gc();
    }

    public static final void resetView()
    {
        viewX = 0L;
        viewY = 0L;
        viewWidth = 8388608L;
        viewHeight = 11272192L;
    }

    public static final void load()
    {
        loader = new GameScene();
        dataFile = openResourceStream();
        try
        {
            // The leading int is skipped; an unsigned short block count and blockCount + 1 int
            // offsets follow it.
            dataFile.readInt();
            blockCount = dataFile.readUnsignedShort();
            // blockCount + 1 offsets bound blockCount blocks; block i spans blockOffsets[i] to
            // blockOffsets[i + 1].
            blockOffsets = new int[blockCount + 1];
            for(int i = 0; i <= blockCount; i++)
                blockOffsets[i] = dataFile.readInt();

            // The first 8 blocks are not photos; the rest are counted in a byte, so counts above
            // 127 wrap.
            photoCount = (byte)(blockCount - 8);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the next block's worth of bytes without seeking, so the stream must already sit at the
     * start of block i; run calls it for blocks 3 to 7 in order. After an IOException the buffer,
     * possibly partly filled, is still decoded.
     */
    public static final Image readFrame(int i)
    {
        try
        {
            imgBuf = new byte[blockOffsets[i + 1] - blockOffsets[i]];
            dataFile.readFully(imgBuf);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        return Image.createImage(imgBuf, 0, imgBuf.length);
    }

    public static final DataInputStream openResourceStream()
    {
        InputStream incoming = MainMidlet.instance.getClass().getResourceAsStream("/files");
        return new DataInputStream(incoming);
    }

    public final void run()
    {
        // Each step waits for loaderHeld to be cleared elsewhere, then sets it back to false
        // itself after reading and bumps loadProgress.
        waitForAccess();
        GameCanvas.panelBackground = readFrame(3);
        loaderHeld = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.markerImage = readFrame(4);
        loaderHeld = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.iconImage = readFrame(5);
        loaderHeld = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.arrowImage = readFrame(6);
        loaderHeld = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.cursorImage = readFrame(7);
        loaderHeld = false;
        loadProgress++;
        // Dropping the last UI buffer before allocating the photo buffer lets it be reclaimed
        // first.
        imgBuf = null;
        // One buffer holding all photo blocks from 8 to the end, so loadPhoto can decode any of
        // them without the stream.
        imgBuf = new byte[blockOffsets[blockCount] - blockOffsets[8]];
        try
        {
            // Each block goes into its slot of imgBuf at its offset relative to block 8, with one
            // waitForAccess handshake per block.
            for(int x = 8; x < photoCount + 8; x++)
            {
                waitForAccess();
                dataFile.readFully(imgBuf, blockOffsets[x] - blockOffsets[8], blockOffsets[x + 1] - blockOffsets[x]);
                loaderHeld = false;
                loadProgress++;
            }

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        try
        {
            dataFile.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        dataFile = null;
        // The screen and scratch images are created last, so methods drawing through gScreen or
        // gScratch must wait until run completes.
        screenImage = Image.createImage(128, 172);
        gScreen = screenImage.getGraphics();
        scratchImage = Image.createImage(128, 172);
        gScratch = scratchImage.getGraphics();
    }

    /**
     * Polls loaderHeld every 20 ms and returns once it is false; an interrupt is printed and
     * polling continues.
     */
    public static final void waitForAccess()
    {
        while(loaderHeld) 
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
    }

    public static final int nextRandomInt(int min, int max)
    {
        if(min >= max)
            return min;
        else
            return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    // Returns a free cell in the row starting at startX, or -1 when the row is full
    public static final int findFreeCell(int startX, int row)
    {
        // lineFull caches rows already found full so they are not rescanned.
        if(lineFull[row])
            return -1;
        // Searches rightward from startX, then wraps to the start of the row.
        for(int x = startX; x < 4; x++)
            if(!cellShown[x][row])
                return x;

        for(int x = 0; x < startX; x++)
            if(!cellShown[x][row])
                return x;

        // Reached only when all 4 cells of the row are shown.
        lineFull[row] = true;
        return -1;
    }

    /**
     * Opens the photo from the centre outward (forward) or closes it in from both edges
     * (backward), 11 pixels per call: eleven steps of 11, then one of 7, and one more call to end.
     */
    public static final void wipeHorizontal(boolean forward)
    {
        if(revealX >= 128)
        {
            pendingAction = -1;
            return;
        }
        revealX += Math.min(11, 128 - revealX);
        GameCanvas.setFullClip(gScreen);
        if(revealX >= 128)
        {
            // The last growth paints the whole photo; the next call sets pendingAction to -1.
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        if(!forward)
        {
            // Backward splits the revealed width into two strips of half each, at the left and
            // right edges.
            int half = revealX >> 1;
            int right = 128 - half;
            gScreen.setClip(0, 0, half, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            gScreen.setClip(right, 0, half, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        // Forward centres a strip of revealX width: with revealX 22 it spans x 53 to 75.
        int left = 128 - revealX >> 1;
        gScreen.setClip(left, 0, revealX, 172);
        gScreen.drawImage(frame, 0, 0, 0);
    }

    /**
     * Same pattern vertically at 13 pixels per call: 13 steps reach 169 and the 14th adds the last
     * 3.
     */
    public static final void wipeVertical(boolean forward)
    {
        if(revealY >= 172)
        {
            pendingAction = -1;
            return;
        }
        revealY += Math.min(13, 172 - revealY);
        if(revealY >= 172)
        {
            gScreen.setClip(0, 0, 128, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        if(forward)
        {
            // 86 is half of 172, so the band stays centred.
            int top = 86 - (revealY >> 1);
            gScreen.setClip(0, top, 128, revealY);
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        int half = revealY >> 1;
        int bottom = 172 - half;
        gScreen.setClip(0, 0, 128, half);
        gScreen.drawImage(frame, 0, 0, 0);
        gScreen.setClip(0, bottom, 128, half);
        gScreen.drawImage(frame, 0, 0, 0);
    }

    /**
     * Slides the photo in 9 pixels per call while pushing the old screen out by the same amount.
     * Each frame is built in scratchImage, and true tells animate to copy it; false comes back on
     * the final direct draw and on the ending call.
     */
    public static final boolean slideIn(boolean forward)
    {
        if(revealX >= 128)
        {
            pendingAction = -1;
            return false;
        }
        // Not clamped: the 15th call passes 128 (9 x 15 = 135) and paints the full photo directly.
        revealX += 9;
        GameCanvas.setFullClip(gScratch);
        if(revealX >= 128)
        {
            gScreen.drawImage(frame, 0, 0, 0);
            return false;
        }
        if(forward)
        {
            int frameX = 128 - revealX;
            // The old screen moves 9 left and the new photo's left edge sits at 128 - revealX.
            gScratch.drawImage(screenImage, -9, 0, 0);
            gScratch.drawImage(frame, frameX, 0, 0);
        } else
        {
            gScratch.drawImage(screenImage, 9, 0, 0);
            // Backward enters from the left, so the clip keeps old content right of revealX.
            gScratch.setClip(0, 0, revealX, 172);
            gScratch.drawImage(frame, revealX - 128, 0, 0);
        }
        GameCanvas.setFullClip(gScratch);
        return true;
    }

    /**
     * Shows one 36 x 36 cell per call at a random free spot of the 4 x 5 grid, which covers 144 x
     * 180 and so the whole screen; after all 20 cells the next call ends the effect.
     */
    public static final void revealBlocks()
    {
        if(effectStep >= 20)
        {
            pendingAction = -1;
            return;
        }
        // Random starting column and row; rows from startY down are searched first, then the rows
        // above it.
        int startX = nextRandomInt(0, 3);
        int startY = nextRandomInt(0, 4);
        int cellX = -1;
        int cellY = -1;
        for(int y = startY; y < 5; y++)
            if((cellX = findFreeCell(startX, y)) >= 0)
            {
                cellY = y;
                break;
            }

        if(cellY == -1)
        {
            for(int y = 0; y < startY; y++)
                if((cellX = findFreeCell(startX, y)) >= 0)
                {
                    cellY = y;
                    break;
                }

        }
        if(cellY >= 0)
        {
            cellShown[cellX][cellY] = true;
            effectStep++;
            gScreen.setClip(cellX * 36, cellY * 36, 36, 36);
            gScreen.drawImage(frame, 0, 0, 0);
        }
    }

    /**
     * Fills 13 columns of 10 x 15 tiles from the top, dropping up to 5 tiles per call into random
     * non-full columns. A column is full after 12 tiles (180 pixels), and the effect ends once all
     * 13 are full.
     */
    public static final void dropTiles()
    {
        if(effectStep >= 13)
        {
            pendingAction = -1;
            return;
        }
        for(int tile = 0; tile < 5; tile++)
        {
            int start = nextRandomInt(0, 12);
            int column = -1;
            for(int c = start; c < 13; c++)
                if(!lineFull[c])
                {
                    lineSteps[c]++;
                    column = c;
                    break;
                }

            if(column == -1)
            {
                for(int c = 0; c < start; c++)
                    if(!lineFull[c])
                    {
                        lineSteps[c]++;
                        column = c;
                        break;
                    }

            }
            // every column is already full
            if(column == -1)
                break;
            // lineSteps[column] was just incremented, so the tile goes to row count - 1.
            gScreen.setClip(column * 10, (lineSteps[column] - 1) * 15, 10, 15);
            gScreen.drawImage(frame, 0, 0, 0);
            if(lineSteps[column] >= 12)
            {
                lineFull[column] = true;
                effectStep++;
            }
        }

    }

    /**
     * Grows each of 18 ten-pixel strips by its own speed from lineSteps, revealing from the right
     * edge forward and from the left edge backward. Strip 0 is the slowest, so its reaching 128
     * ends the effect on the next call.
     */
    public static final void sweepStrips(boolean forward)
    {
        if(lineOffsets[0] >= 128)
        {
            pendingAction = -1;
            return;
        }
        if(forward)
        {
            for(int strip = 0; strip < 18; strip++)
            {
                lineOffsets[strip] += lineSteps[strip];
                if(lineOffsets[strip] > 128)
                    lineOffsets[strip] = 128;
                gScreen.setClip(128 - lineOffsets[strip], strip * 10, lineOffsets[strip], 10);
                // Drawing the photo at x = 128 - width makes it slide in from the right, its left
                // edge leading.
                gScreen.drawImage(frame, 128 - lineOffsets[strip], 0, 0);
            }

        } else
        {
            for(int strip = 0; strip < 18; strip++)
            {
                lineOffsets[strip] += lineSteps[strip];
                if(lineOffsets[strip] > 128)
                    lineOffsets[strip] = 128;
                gScreen.setClip(0, strip * 10, lineOffsets[strip], 10);
                gScreen.drawImage(frame, lineOffsets[strip] - 128, 0, 0);
            }

        }
    }

    /**
     * Like sweepStrips, but 20 rows of 9 pixels all advance 10 per call, their differing start
     * offsets from prepareEffect shaping the edge; row 0 is tested for the end.
     */
    public static final void sweepCircle(boolean forward)
    {
        if(lineOffsets[0] >= 128)
        {
            pendingAction = -1;
            return;
        }
        if(forward)
        {
            for(int row = 0; row < 20; row++)
            {
                lineOffsets[row] += 10;
                if(lineOffsets[row] > 128)
                    lineOffsets[row] = 128;
                gScreen.setClip(128 - lineOffsets[row], row * 9, lineOffsets[row], 9);
                gScreen.drawImage(frame, 128 - lineOffsets[row], 0, 0);
            }

        } else
        {
            for(int row = 0; row < 20; row++)
            {
                lineOffsets[row] += 10;
                if(lineOffsets[row] > 128)
                    lineOffsets[row] = 128;
                gScreen.setClip(0, row * 9, lineOffsets[row], 9);
                gScreen.drawImage(frame, lineOffsets[row] - 128, 0, 0);
            }

        }
    }

    /**
     * Shows one 26 x 35 cell per call along spiralCells on a 5 x 5 grid covering 130 x 175, 25
     * cells in either direction.
     */
    public static final void revealSpiral(boolean forward)
    {
        // Ends once effectStep runs off either end of the offsets array.
        if(effectStep > spiralCells.length - 2 || effectStep < 0)
        {
            pendingAction = -1;
        } else
        {
            byte cellX = spiralCells[effectStep];
            byte cellY = spiralCells[effectStep + 1];
            if(!forward)
                effectStep += 2;
            else
                effectStep -= 2;
            gScreen.setClip(cellX * 26, cellY * 35, 26, 35);
            gScreen.drawImage(frame, 0, 0, 0);
            GameCanvas.setFullClip(gScreen);
        }
    }

    static 
    {
        // effectCount is the number of true entries in mask, 8 with the current table.
        byte enabled = 0;
        for(int i = 0; i < mask.length; i++)
            if(mask[i])
                enabled++;

        effectCount = enabled;
        // Half of effectCount rounded up, e.g. 8 enabled entries give 4.
        rowSpan = (byte)((effectCount - 1) / 2 + 1);
        // Two chooser rows: the first gets rowSpan entries and the second the rest, 4 and 4 for 8
        // effects.
        layoutSizes = new byte[2];
        for(int j = 0; j < 1; j++)
            layoutSizes[j] = rowSpan;

        layoutSizes[1] = (byte)(effectCount - 1 * rowSpan);
        // Width of rowSpan cells of 14 pixels with 3-pixel gaps plus 6 padding, centred in 128 by
        // chooserX.
        chooserWidth = rowSpan * 14 + 6 + (rowSpan - 1) * 3;
        // With 8 effects chooserWidth is 71, so chooserX is (128 - 71) >> 1 = 28.
        chooserX = 128 - chooserWidth >> 1;
    }
}
