/*
 * Plays frame sequences from sprite sheets, where each image is a grid of equal cells. Painting
 * clips the graphics to one cell and draws the whole sheet shifted so that cell lands at the
 * target point. load parses a binary resource into image metadata and per-sequence frame tables,
 * then decodes the images. It then calls advance(0) so the first frame's image, cell, origin and
 * mirror flags are applied. advance steps through the current sequence by elapsed time and pushes
 * the chosen frame's values into frame, cell and origin, which paintFrame reads; both methods are
 * synchronized on the instance so a paint does not interleave with an update.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation {
    /**
     * Index into images, widths, heights and columns, taken from the current step's id byte masked
     * to 0..255.
     */
    int frame;
    /**
     * Cell number in the current sheet, counted row by row; paintFrame splits it into column and
     * row using columns[frame].
     */
    int cell;
    int offsetX;
    int offsetY;
    int[] widths;
    int[] heights;
    /**
     * Cells per row for each image, computed as image width divided by cell width, with integer
     * division dropping leftover pixels.
     */
    int[] columns;
    int originX;
    int originY;
    boolean visible = true;
    Image[] images;
    int lastFrame;
    int lastSequence;
    int frameWidth;
    int frameHeight;
    /**
     * When true, setCurrentFrame leaves frameWidth and frameHeight unchanged instead of copying
     * the current image's cell size.
     */
    boolean fixedSize;
    boolean[] loopable = new boolean[0];
    /**
     * Per-sequence frame tables indexed [sequence][step]; allocateFrames gives all seven the same
     * length for a sequence, and advance uses cells[s].length as the step count.
     */
    boolean[][] flipH;
    boolean[][] flipV;
    byte[][] frameIds;
    short[][] durations;
    short[][] originXs;
    short[][] originYs;
    short[][] cells;
    /**
     * Playback position: sequenceIndex selects the sequence, sequenceFrame the step within it, and
     * elapsed the time carried into that step.
     */
    int sequenceIndex;
    int sequenceFrame;
    int elapsed;

    public void reset() {
    }

    public void setup(Image image, int frameWidth, int frameHeight) {
        images = new Image[]{image};
        widths = new int[]{frameWidth};
        heights = new int[]{frameHeight};
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Example: a 64-pixel-wide sheet with 16-pixel cells gives 4 columns.
        columns = new int[]{image.getWidth() / frameWidth};
    }

    public void copyFrom(FrameAnimation other) {
        // Arrays are shared by reference, so writes through setFrame on one instance are visible
        // in the other.
        images = other.images;
        widths = other.widths;
        heights = other.heights;
        columns = other.columns;
        fixedSize = other.fixedSize;
        lastFrame = other.lastFrame;
        lastSequence = other.lastSequence;
        frameWidth = other.frameWidth;
        frameHeight = other.frameHeight;
    }

    protected void allocate(int count) {
        images = new Image[count];
        widths = new int[count];
        heights = new int[count];
        columns = new int[count];
    }

    protected void setFrame(int n, Image img, int width, int cols, int height) {
        images[n] = img;
        widths[n] = width;
        heights[n] = height;
        columns[n] = cols;
    }

    public void setCell(int cell) {
        this.cell = cell;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public int getFrameWidth() {
        return widths[frame];
    }

    public int getFrameHeight() {
        return heights[frame];
    }

    public synchronized void paintFrame(GameScreen screen, Graphics g, int x, int y) {
        if (!visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawX = x + offsetX + originX;
        int drawY = y + offsetY + originY;

        // Example: with 4 columns, cell 6 gives col 2 and row 1; with 16x16 cells the sheet is
        // drawn 32 px left and 16 px up, and the clip leaves only that cell visible.
        int col = cell % columns[frame];
        int row = cell / columns[frame];
        int w = widths[frame];
        int h = heights[frame];

        // clipRect intersects with the existing clip, so the caller's clip is saved first and
        // restored afterwards for later drawing.
        g.clipRect(drawX, drawY, w, h);
        // The point given is the sheet's top-left corner.
        g.drawImage(images[frame], drawX - col * w, drawY - row * h, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Throws when the flag is set; load passes the single-image flag here, so a resource with that
     * flag set fails to load.
     */
    void checkFlag(boolean flag) throws IOException {
        if (flag) {
            throw new IOException();
        }
    }

    void setFlag(boolean value) {
    }

    void readExtra(DataInputStream stream) {
    }

    /**
     * frame must be a valid index into widths and heights, or the lookup throws.
     */
    void setCurrentFrame(int frame) {
        this.frame = frame;
        if (!fixedSize) {
            frameWidth = widths[frame];
            frameHeight = heights[frame];
        }
    }

    void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    void setMirror(boolean flipX, boolean flipY) {
    }

    public Image getImage(int i) {
        return images[i];
    }

    FrameAnimation() {
        reset();
    }

    public FrameAnimation(Image image, int frameWidth, int frameHeight) {
        setup(image, frameWidth, frameHeight);
    }

    /**
     * Shares the source's image and sequence tables but keeps its own playback position, starting
     * at step 0 with elapsed 0, applied by advance(0) when sequences exist.
     */
    public FrameAnimation(FrameAnimation other) {
        copyFrom(other);
        loopable = other.loopable;
        frameIds = other.frameIds;
        cells = other.cells;
        originXs = other.originXs;
        originYs = other.originYs;
        durations = other.durations;
        flipH = other.flipH;
        flipV = other.flipV;
        if (loopable.length > 0) {
            advance(0L);
        }
    }

    /**
     * Reads, in order, an ignored int, a short that must equal 4096, two flags, the image table
     * and then the sequence tables, all big-endian through DataInputStream. Any other version
     * value returns an animation with no images or sequences.
     */
    public static FrameAnimation load(GameScreen screen, int resourceId) throws IOException {
        String path = TrialMidlet.buildResourcePath(resourceId, "sex");
        // The resource is looked up on the classpath first, and TrialMidlet.openResourceEntry is
        // used only when that lookup returns null.
        InputStream stream = "".getClass().getResourceAsStream(path);
        if (stream == null) {
            stream = TrialMidlet.openResourceEntry(resourceId);
        }
        DataInputStream dis = new DataInputStream(stream);
        dis.readInt();
        FrameAnimation result = new FrameAnimation();
        int imageCount = 0;
        int[] imageInfo = null;

        if (dis.readShort() == 4096) {
            boolean singleImage = dis.readBoolean();
            result.checkFlag(singleImage);
            result.setFlag(dis.readBoolean());
            if (!singleImage) {
                // Counts and image fields are read as unsigned bytes, so each ranges from 0 to
                // 255.
                int numImages = dis.readByte() & 0xFF;
                imageCount = numImages;
                // per image: image id, frame width, frame height
                imageInfo = new int[numImages * 3];
                result.allocate(numImages);
                for (int i = 0; i < numImages; i++) {
                    imageInfo[i * 3] = dis.readByte() & 0xFF;
                    imageInfo[i * 3 + 1] = dis.readByte() & 0xFF;
                    imageInfo[i * 3 + 2] = dis.readByte() & 0xFF;
                }
            } else {
                result.readExtra(dis);
            }

            int numSequences = dis.readByte() & 0xFF;
            result.allocateSequences(numSequences);
            for (int s = 0; s < numSequences; s++) {
                result.loopable[s] = dis.readBoolean();
                int numFrames = dis.readByte() & 0xFF;
                result.allocateFrames(s, numFrames);
                for (int f = 0; f < numFrames; f++) {
                    // Frame ids are stored as signed bytes and masked with 0xFF in advance, so ids
                    // 128 to 255 still index the image arrays.
                    result.frameIds[s][f] = dis.readByte();
                    result.cells[s][f] = (short) (dis.readByte() & 0xFF);
                    result.originXs[s][f] = dis.readShort();
                    result.originYs[s][f] = dis.readShort();
                    result.durations[s][f] = dis.readShort();
                    result.flipH[s][f] = dis.readBoolean();
                    result.flipV[s][f] = dis.readBoolean();
                }
            }

            // The stream is closed and its references are dropped and a collection is requested
            // before the images are decoded, so the parsed data is not held alongside them.
            dis.close();
            stream = null;
            dis = null;
            System.gc();

            if (!singleImage) {
                for (int i = 0; i < imageCount; i++) {
                    // Columns per image come from the decoded image's width divided by the stored
                    // cell width.
                    Image img = screen.loadImage(imageInfo[i * 3]);
                    int frameW = imageInfo[i * 3 + 1];
                    result.setFrame(i, img, frameW, img.getWidth() / frameW, imageInfo[i * 3 + 2]);
                }
            }
            // Applies step 0 of sequence 0 so frame, cell and origin are set before the first
            // paint.
            if (numSequences > 0) {
                result.advance(0L);
            }
        }
        return result;
    }

    void allocateSequences(int count) {
        loopable = new boolean[count];
        frameIds = new byte[count][];
        cells = new short[count][];
        originXs = new short[count][];
        originYs = new short[count][];
        durations = new short[count][];
        flipH = new boolean[count][];
        flipV = new boolean[count][];
    }

    void allocateFrames(int seq, int count) {
        frameIds[seq] = new byte[count];
        cells[seq] = new short[count];
        originXs[seq] = new short[count];
        originYs[seq] = new short[count];
        durations[seq] = new short[count];
        flipH[seq] = new boolean[count];
        flipV[seq] = new boolean[count];
    }

    /**
     * Adds dt to elapsed, then consumes whole step durations, moving to the next step each time; a
     * loopable sequence wraps to step 0, a non-loopable one stays on its last step.
     */
    public synchronized void advance(long dt) {
        if (frameIds == null) {
            return;
        }
        elapsed = (int) (elapsed + dt);
        // elapsed when the end of the sequence was last reached. A pass that takes no time, on a
        // loopable sequence whose durations are all 0 or on a last frame of 0, ends the loop.
        int lastEnd = -1;
        // Example, non-loopable with a last step of 100 and elapsed 250: it drops to 150 and hits
        // the end (lastEnd 150), then to 50 and hits the end again, and 50 is below 100 so it
        // stops on the last step with 50 left.
        while (elapsed >= durations[sequenceIndex][sequenceFrame]) {
            elapsed -= durations[sequenceIndex][sequenceFrame];
            if (++sequenceFrame == cells[sequenceIndex].length) {
                if (loopable[sequenceIndex]) {
                    sequenceFrame %= cells[sequenceIndex].length;
                } else {
                    sequenceFrame--;
                }
                if (elapsed == lastEnd) {
                    break;
                }
                lastEnd = elapsed;
            }
        }
        // Only the final step reached is applied, so steps passed over inside one large dt never
        // reach frame, cell or origin.
        setCurrentFrame(frameIds[sequenceIndex][sequenceFrame] & 0xFF);
        setCell(cells[sequenceIndex][sequenceFrame]);
        setOrigin(originXs[sequenceIndex][sequenceFrame], originYs[sequenceIndex][sequenceFrame]);
        setMirror(flipH[sequenceIndex][sequenceFrame], flipV[sequenceIndex][sequenceFrame]);
    }

    public void paint(Graphics g) {
        paintFrame(null, g, 0, 0);
    }

    public void paintAt(Graphics g, int x, int y) {
        paintFrame(null, g, x, y);
    }

    public int getSequenceFrame() {
        return sequenceFrame;
    }

    /**
     * Jumps to a step in the current sequence and discards accumulated time; advance(0) then
     * applies it, or moves past it at once if its duration is 0.
     */
    public void setSequenceFrame(int frame) {
        sequenceFrame = frame;
        elapsed = 0;
        advance(0L);
    }
}
