import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Runnable
{
    public static DataInputStream dataFile; 
    public static final boolean mask[] = {false, false, true, true, true, true, true, true, true, true };
    public static byte chosenEffect = 1;
    public static final byte maskLen = (byte)mask.length;
    public static final byte effectCount;
    public static final byte rowSpan;
    public static final byte layoutSizes[];
    public static final int chooserWidth;
    public static final int chooserX;
    // (x, y) cell pairs walked by the spiral effect
    public static final byte bOffsets[] =    {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4, 0, 4, 0, 3, 0, 2, 0, 1, 1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2, 2, 2};
    public static int speed = 1;
    public static byte loadProgress = 1;
    public static byte frameFocus = (byte)125;
    // Visible source rectangle in 16.16 fixed point, within a 128 x 172 image
    public static long viewX = 0L;
    public static long viewY = 0L;
    /**
     * 128 pixels in 16.16 fixed point: 128 * 65536 = 8388608.
     */
    public static long viewWidth = 8388608L;
    /**
     * 172 pixels in 16.16 fixed point: 172 * 65536 = 11272192.
     */
    public static long viewHeight = 11272192L;
    public static boolean drawnImm;
    public static byte gameMode = -1;
    public static int labelX1 = 0;
    public static int labelY1 = 0;
    public static Image frame;
    public static Image screenImage;
    public static Image scratchImage;
    public static Graphics gScreen;
    public static Graphics gScratch;
    public static byte imgBuf[];
    public static int framesLoaded;
    // Block offsets read from the header of the "/files" resource
    public static int mBlocks[];
    public static boolean dataLoading = true;
    public static GameScene _game;
    public static byte visibleFrames;
    private static int drawId;
    private static int tmpDrawId;
    public static boolean GA[][];
    public static boolean GB[];
    public static byte GC[];
    public static short GD[];
    public static Random random = new Random();
    public static short p = 0;

    // Scales the source rectangle of the image onto tw x th pixels at (tx, ty), first horizontally then vertically
    public static final void drawScaled(Image from, long sx, long sy, long sw, long sh, int tw, int th, int tx, int ty)
    {
        // Integer pixel parts of the 16.16 source rectangle.
        int nsx = (int)(sx >> 16);
        int nsy = (int)(sy >> 16);
        int nsw = (int)(sw >> 16);
        int nsh = (int)(sh >> 16);
        GameCanvas.setFullClip(gScratch);
        GameCanvas.setFullClip(gScreen);
        // Source columns per target column in 16.16; 128 source px onto 128 target px gives 65536,
        // a step of exactly one pixel.
        long step = (nsw << 16) / tw;
        // Starts half a step in so each target column samples the middle of its source span.
        long pos = step / 2L;
        for(int x = 0; x < tw; x++)
        {
            // A one-pixel clip lets drawImage copy a single column, shifted so the wanted source
            // column lands at x.
            gScratch.setClip(x, 0, 1, nsh);
            gScratch.drawImage(from, (int)(x - (pos >> 16) - nsx), -nsy, 20);
            pos += step;
        }

        // Second pass scales rows of the column-scaled scratchImage into gScreen, offset by (tx,
        // ty).
        step = (nsh << 16) / th;
        pos = 0L;
        for(int y = ty; y < th + ty; y++)
        {
            gScreen.setClip(tx, y, tw, 1);
            gScreen.drawImage(scratchImage, tx, (int)(y - (pos >> 16)), 20);
            pos += step;
        }

    }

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
            // Step is 20 screen rows' worth of the current source height, so scrolling speed stays
            // constant on screen at any zoom.
            step = 20L * viewHeight / 172L;
            if(dir == -2)
            {
                // Skips the scroll when less than one source pixel remains above the rectangle.
                if((shift = Math.min(step, viewY)) >> 16 < 1L)
                    return;
                sourceY = viewY - shift;
                viewY -= shift;
            } else
            {
                // The downward limit needs at least two source pixels before scrolling.
                if((shift = Math.min(step, 11272192L - (viewY + viewHeight))) >> 16 < 2L)
                    return;
                sourceY = viewY + viewHeight;
                viewY += shift;
            }
            sw = viewWidth;
            sh = shift;
            sourceX = viewX;
            stripWidth = 128;
            // Height in screen pixels of the newly exposed strip, plus one to hide rounding gaps.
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
            stripWidth = (int)((shift * 128L) / viewWidth + 1L);
            stripHeight = 172;
        }
        // Full-screen clips undo the narrow clips left by earlier draw calls.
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
            // For a downward scroll the new strip goes at the bottom; one row higher and one row
            // taller covers the seam.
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
        // Fills only the exposed strip by scaling the newly visible source region into it.
        drawScaled(frame, sourceX, sourceY, sw, sh, stripWidth, stripHeight, stripX, stripY);
        System.gc();
        GameCanvas.screenDirty = true;
    }

    public static final void prepareDraw()
    {
        // Mode 0 steps back a frame and plays effects in reverse; other modes step forward.
        boolean flag = gameMode != 0;
        drawId = chosenEffect;
        if(GameCanvas.slideshowStage == 3)
        {
            // pick a random effect other than the previous one
            for(tmpDrawId = drawId; tmpDrawId == drawId; drawId = nextRandomInt(1, effectCount));
        }
        switch(1 + GameCanvas.findNthUnlocked(drawId))
        {
        case 1:
            labelX1 = 0;
            break;

        case 2:
            labelY1 = 0;
            break;

        case 3: 
            labelX1 = 0;
            break;

        case 4:
            labelY1 = 0;
            break;

        case 5:
            labelX1 = 0;
            break;

        case 6:
            GA = new boolean[4][5];
            GB = new boolean[5];
            p = 0;
            break;

        case 7:
            GC = new byte[13];
            GB = new boolean[13];
            p = 0;
            break;

        case 8:
        {
            GC = new byte[18];
            GD = new short[18];
            // Strip speeds 15, 16, ... 32 pixels per step, so lower strips finish sooner.
            GC[0] = 15;
            for(int j = 1; j < 18; j++)
                GC[j] = (byte)(GC[j - 1] + 1);

            break;
        }

        case 9:
        {
            GD = new short[20];
            for(int k = 0; k < 10; k++)
            {
                // Circle-shaped offsets: 90*90 - (9k)^2 is the squared half-chord at row distance
                // 9k, passed through scaleValue.
                int f = GameCanvas.isqrt(90 * 90 - k * k * 9 * 9);
                GD[9 - k] = (short)f;
                GD[10 + k] = (short)f;
            }

            // Subtracting the centre value makes the middle rows start at zero and outer rows
            // start negative, so they enter later.
            p = GD[10];
            for(int l = 0; l < 20; l++)
                GD[l] -= p;

            break;
        }

        case 10:
            if(!flag)
                p = 0;
            else
                p = (short)(bOffsets.length - 2);
            break;

        default:
            break;
        }
        GameCanvas.setFullClip(gScreen);
        // A new frame always starts unzoomed.
        resetView();
        loadFrame(flag);
        drawnImm = true;
    }

    public static final void loadFrame(boolean flag)
    {
        try
        {
            frame = null;
            if(flag)
                frameFocus++;
            else
                frameFocus--;
            // Only entries 9..framesLoaded are photos, so frameFocus wraps between 1 and
            // framesLoaded - 8.
            if(frameFocus > framesLoaded - 8)
                frameFocus = 1;
            else
            if(frameFocus < 1)
                frameFocus = (byte)(framesLoaded - 8);
            // imgBuf holds every photo back to back from mBlocks[8], so offsets are taken relative
            // to it.
            frame = Image.createImage(imgBuf, mBlocks[frameFocus - 1 + 8] - mBlocks[8], mBlocks[frameFocus + 8] - mBlocks[frameFocus - 1 + 8]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static final void performAction()
    {
        if(gameMode < 0)
            return;
        // Effect modes 0 to 2 set up a new frame once, on their first tick.
        if(!drawnImm && gameMode < 3)
            prepareDraw();
        switch(gameMode)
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
        // An effect ends by setting gameMode to -1; per-effect arrays are then released.
        if(gameMode < 0)
        {
            if(1 + GameCanvas.findNthUnlocked(chosenEffect) <= 6)
            {
                GA = null;
                GB = null;
                GC = null;
                GD = null;
            }
            drawnImm = false;
            GameCanvas.markDirty();
            System.gc();
        }
    }

    public static final void animate(boolean flag)
    {
        boolean flag1 = true;
        switch(1 + GameCanvas.findNthUnlocked(drawId))
        {
        case 3:
            wipeHorizontal(flag);
            flag1 = false;
            break;

        case 4:
            wipeVertical(flag);
            flag1 = false;
            break;

        case 5:
            flag1 = slideIn(flag);
            break;

        case 6:
            revealBlocks();
            flag1 = false;
            break;

        case 7:
            dropTiles();
            flag1 = false;
            break;

        case 8:
            sweepStrips(flag);
            flag1 = false;
            break;

        case 9:
            sweepCircle(flag);
            flag1 = false;
            break;

        case 10:
            revealSpiral(flag);
            flag1 = false;
            break;

        default:
            break;
        }
        if(flag1)
            gScreen.drawImage(scratchImage, 0, 0, 0);
        GameCanvas.screenDirty = true;
    }

    public static final void zoomView(boolean zoomIn)
    {
        // Each pan or zoom step changes the rectangle by 20 percent of its size.
        long stepWidth = 20L * viewWidth / 100L;
        long stepHeight = 20L * viewHeight / 100L;
        if(zoomIn)
        {
            long newWidth = viewWidth - stepWidth;
            long newHeight = viewHeight - stepHeight;
            // Zoom in only while a 20-pixel scroll still moves at least 4 source pixels, which
            // caps the magnification.
            if(20L * newWidth / 128L >> 16 >= 4L && 20L * newHeight / 172L >> 16 >= 4L)
            {
                // Half the shrink goes on each side to zoom around the centre, then the rectangle
                // is pushed back inside the image.
                viewX += stepWidth >> 1;
                viewY += stepHeight >> 1;
                viewWidth = newWidth;
                viewHeight = newHeight;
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
            // Zooming out never exceeds the whole image; it clamps to the full 128 x 172 rect.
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
        // Draws 173 rows rather than 172, so the last screen row is also filled.
        drawScaled(frame, viewX, viewY, viewWidth, viewHeight, 128, 173, 0, 0);
        gScreen.drawImage(scratchImage, 0, 0, 0);
        gameMode = -1;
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
        _game = new GameScene();
        dataFile = openResourceStream();
        try
        {
            // Skips a four-byte header value before the frame count.
            dataFile.readInt();
            framesLoaded = dataFile.readUnsignedShort();
            // framesLoaded + 1 offsets bound framesLoaded blocks; block i spans mBlocks[i] to
            // mBlocks[i + 1].
            mBlocks = new int[framesLoaded + 1];
            for(int i = 0; i <= framesLoaded; i++)
                mBlocks[i] = dataFile.readInt();

            visibleFrames = (byte)(framesLoaded - 8);
            return;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static final Image readFrame(int i)
    {
        try
        {
            // Reads are sequential, so frames must be requested in file order after the header.
            imgBuf = new byte[mBlocks[i + 1] - mBlocks[i]];
            dataFile.readFully(imgBuf);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        // On a read failure the image is built from whatever bytes the buffer holds.
        return Image.createImage(imgBuf, 0, imgBuf.length);
    }

    public static final DataInputStream openResourceStream()
    {
        InputStream incoming = MainMidlet.instance.getClass().getResourceAsStream("/files");
        return new DataInputStream(incoming);
    }

    public final void run()
    {
        // Each step waits for dataLoading to be cleared elsewhere, then sets it back to false
        // itself after reading and bumps loadProgress.
        waitForAccess();
        GameCanvas.panelBackground = readFrame(3);
        dataLoading = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.markerImage = readFrame(4);
        dataLoading = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.iconImage = readFrame(5);
        dataLoading = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.arrowImage = readFrame(6);
        dataLoading = false;
        loadProgress++;
        waitForAccess();
        GameCanvas.cursorImage = readFrame(7);
        dataLoading = false;
        loadProgress++;
        imgBuf = null;
        // One buffer holding all photo blocks from 8 to the end, so loadFrame can decode any of
        // them without the stream.
        imgBuf = new byte[mBlocks[framesLoaded] - mBlocks[8]];
        try
        {
            for(int x = 8; x < visibleFrames + 8; x++)
            {
                waitForAccess();
                dataFile.readFully(imgBuf, mBlocks[x] - mBlocks[8], mBlocks[x + 1] - mBlocks[x]);
                dataLoading = false;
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
        screenImage = Image.createImage(128, 172);
        gScreen = screenImage.getGraphics();
        scratchImage = Image.createImage(128, 172);
        gScratch = scratchImage.getGraphics();
    }

    public static final void waitForAccess()
    {
        while(dataLoading) 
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
        // Inclusive range; an empty or reversed range returns min.
        if(min >= max)
            return min;
        else
            return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    // Returns a free cell in column j starting at cell i, or -1 when the column is full
    public static final int findPlace(int i, int j)
    {
        // GB caches columns already found full so they are not rescanned.
        if(GB[j])
            return -1;
        // Searches downward from i, then wraps to the top of the column.
        for(int k = i; k < 4; k++)
            if(!GA[k][j])
                return k;

        for(int l = 0; l < i; l++)
            if(!GA[l][j])
                return l;

        GB[j] = true;
        return -1;
    }

    public static final void wipeHorizontal(boolean flag)
    {
        if(labelX1 >= 128)
        {
            gameMode = -1;
            return;
        }
        // Grows the revealed width by up to 11 pixels each tick, never past 128.
        int j = Math.min(11, 128 - labelX1);
        labelX1 += j;
        GameCanvas.setFullClip(gScreen);
        if(labelX1 >= 128)
        {
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        if(!flag)
        {
            // Reverse play reveals from both edges inward, half the width on each side.
            int half = labelX1 >> 1;
            int j2 = 128 - half;
            gScreen.setClip(0, 0, half, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            gScreen.setClip(j2, 0, half, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        // Forward play reveals a centred band that widens outward.
        int left = 128 - labelX1 >> 1;
        gScreen.setClip(left, 0, labelX1, 172);
        gScreen.drawImage(frame, 0, 0, 0);
    }

    public static final void wipeVertical(boolean flag)
    {
        if(labelY1 >= 172)
        {
            gameMode = -1;
            return;
        }
        // Vertical wipe grows by up to 13 pixels a tick until the full 172 rows.
        labelY1 += Math.min(13, 172 - labelY1);
        if(labelY1 >= 172)
        {
            gScreen.setClip(0, 0, 128, 172);
            gScreen.drawImage(frame, 0, 0, 0);
            return;
        }
        if(flag)
        {
            // Forward play opens a band centred on row 86, half the screen height.
            int k = 86 - (labelY1 >> 1);
            int j3 = k + labelY1;
            gScreen.setClip(0, k, 128, labelY1);
            gScreen.drawImage(frame, 0, 0, 0);
            int ai0[] = {
                k, k + 5, k + 5, k
            };
            int ai1[] = {
                j3 - 5, j3, j3, j3 - 5
            };
            return;
        }
        int k = labelY1 >> 1;
        int k3 = 172 - k;
        gScreen.setClip(0, 0, 128, k);
        gScreen.drawImage(frame, 0, 0, 0);
        gScreen.setClip(0, k3, 128, k);
        gScreen.drawImage(frame, 0, 0, 0);
        int ai0[] = {
            k, k - 5, k - 5, k
        };
        int ai1[] = {
            k3 + 5, k3, k3, k3 + 5
        };
    }

    public static final boolean slideIn(boolean flag)
    {
        if(labelX1 >= 128)
        {
            gameMode = -1;
            return false;
        }
        // Slides 9 pixels a tick; the old screen shifts by the same amount so both move together.
        labelX1 += 9;
        GameCanvas.setFullClip(gScratch);
        if(labelX1 >= 128)
        {
            gScreen.drawImage(frame, 0, 0, 0);
            return false;
        }
        if(flag)
        {
            int i1 = 128 - labelX1;
            gScratch.drawImage(screenImage, -9, 0, 0);
            gScratch.drawImage(frame, i1, 0, 0);
        } else
        {
            gScratch.drawImage(screenImage, 9, 0, 0);
            gScratch.setClip(0, 0, labelX1, 172);
            gScratch.drawImage(frame, labelX1 - 128, 0, 0);
        }
        GameCanvas.setFullClip(gScratch);
        return true;
    }

    public static final void revealBlocks()
    {
        if(p >= 20)
        {
            gameMode = -1;
            return;
        }
        // Grid is 4 cells across and 5 down, 36 pixels each; 20 cells end the effect.
        int startX = nextRandomInt(0, 3);
        int startY = nextRandomInt(0, 4);
        int cellX = -1;
        int cellY = -1;
        // Tries rows from the random start, then wraps to the rows above it.
        for(int y = startY; y < 5; y++)
            if((cellX = findPlace(startX, y)) >= 0)
            {
                cellY = y;
                break;
            }

        if(cellY == -1)
        {
            for(int y = 0; y < startY; y++)
                if((cellX = findPlace(startX, y)) >= 0)
                {
                    cellY = y;
                    break;
                }

        }
        if(cellY >= 0)
        {
            GA[cellX][cellY] = true;
            p++;
            gScreen.setClip(cellX * 36, cellY * 36, 36, 36);
            gScreen.drawImage(frame, 0, 0, 0);
        }
    }

    public static final void dropTiles()
    {
        if(p >= 13)
        {
            gameMode = -1;
            return;
        }
        for(int k2 = 0; k2 < 5; k2++)
        {
            // Up to five tiles fall per tick into random non-full columns, 13 columns of 10 by 15
            // pixel tiles.
            int start = nextRandomInt(0, 12);
            int column = -1;
            for(int c = start; c < 13; c++)
                if(!GB[c])
                {
                    GC[c]++;
                    column = c;
                    break;
                }

            if(column == -1)
            {
                for(int c = 0; c < start; c++)
                    if(!GB[c])
                    {
                        GC[c]++;
                        column = c;
                        break;
                    }

            }
            // every column is already full
            if(column == -1)
                break;
            gScreen.setClip(column * 10, (GC[column] - 1) * 15, 10, 15);
            gScreen.drawImage(frame, 0, 0, 0);
            // A column is full at 12 tiles, and all 13 full ends the effect.
            if(GC[column] >= 12)
            {
                GB[column] = true;
                p++;
            }
        }

    }

    public static final void sweepStrips(boolean flag)
    {
        // Strip 0 is slowest, so it reaching the right edge means every strip has.
        if(GD[0] >= 128)
        {
            gameMode = -1;
            return;
        }
        if(flag)
        {
            for(int l2 = 0; l2 < 18; l2++)
            {
                GD[l2] += GC[l2];
                if(GD[l2] > 128)
                    GD[l2] = 128;
                gScreen.setClip(128 - GD[l2], l2 * 10, GD[l2], 10);
                gScreen.drawImage(frame, 128 - GD[l2], 0, 0);
            }

        } else
        {
            for(int i3 = 0; i3 < 18; i3++)
            {
                GD[i3] += GC[i3];
                if(GD[i3] > 128)
                    GD[i3] = 128;
                gScreen.setClip(0, i3 * 10, GD[i3], 10);
                gScreen.drawImage(frame, GD[i3] - 128, 0, 0);
            }

        }
    }

    public static final void sweepCircle(boolean flag)
    {
        // Row 0 starts furthest behind among the circle rows, so its arrival ends the effect.
        if(GD[0] >= 128)
        {
            gameMode = -1;
            return;
        }
        if(flag)
        {
            for(int i1 = 0; i1 < 20; i1++)
            {
                GD[i1] += 10;
                if(GD[i1] > 128)
                    GD[i1] = 128;
                gScreen.setClip(128 - GD[i1], i1 * 9, GD[i1], 9);
                gScreen.drawImage(frame, 128 - GD[i1], 0, 0);
            }

        } else
        {
            for(int k = 0; k < 20; k++)
            {
                GD[k] += 10;
                if(GD[k] > 128)
                    GD[k] = 128;
                gScreen.setClip(0, k * 9, GD[k], 9);
                gScreen.drawImage(frame, GD[k] - 128, 0, 0);
            }

        }
    }

    public static final void revealSpiral(boolean flag)
    {
        // Ends once p runs off either end of the offsets array.
        if(p > bOffsets.length - 2 || p < 0)
        {
            gameMode = -1;
        } else
        {
            byte byte1 = bOffsets[p];
            byte byte2 = bOffsets[p + 1];
            if(!flag)
                p += 2;
            else
                p -= 2;
            // Cells are 26 by 35 pixels on a 5 by 5 grid covering the screen.
            gScreen.setClip(byte1 * 26, byte2 * 35, 26, 35);
            gScreen.drawImage(frame, 0, 0, 0);
            GameCanvas.setFullClip(gScreen);
        }
    }

    static 
    {
        byte enabled = 0;
        for(int i = 0; i < mask.length; i++)
            if(mask[i])
                enabled++;

        effectCount = enabled;
        // Half of effectCount rounded up, e.g. 8 enabled entries give 4.
        rowSpan = (byte)((effectCount - 1) / 2 + 1);
        layoutSizes = new byte[2];
        for(int j = 0; j < 1; j++)
            layoutSizes[j] = rowSpan;

        // Remaining entries for the second group, e.g. 8 - 4 = 4.
        layoutSizes[1] = (byte)(effectCount - 1 * rowSpan);
        // Width of rowSpan cells of 14 pixels with 3-pixel gaps plus 6 padding, centred in 128 by
        // chooserX.
        chooserWidth = rowSpan * 14 + 6 + (rowSpan - 1) * 3;
        chooserX = 128 - chooserWidth >> 1;
    }
}
