import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one animation at a time from a sprite sheet. frameData holds 4 shorts per frame (offset x,
 * offset y, width, height), and sequenceIndex + position picks the frame.
 */
public final class SpriteAnimation {
    public int x, y, width, height, anchorX, anchorY;
    public int speedX, speedY;      // drift per step, set by the owner
    public Image[] images;
    public byte flags;
    public int frameIndex;          // current animation index
    public short sequenceIndex;     // current sequence start offset
    public short frameCount;        // number of frames in current sequence
    public short position;          // current frame position in sequence
    public byte animType;           // animation type (repeat, ping-pong, etc.)
    public short direction;         // sequence traversal direction (step size)
    public short loopCount;         // number of loops completed
    private short sequenceStep;     // current step index in custom sequence (if type=7)
    public short ticksPerFrame;     // animation speed (ticks per frame)
    public short tickCounter;       // counter for frame timing
    private short imageIndex;       // image resource index
    private short[] frameData;      // shared frame geometry table for current sprite
    private short[][] sequences;    // array of all animation sequences
    public int frameOffset;         // cached frame data offset
    public short[][] hitBoxes;      // collision hit box data

    public SpriteAnimation(Image[] images, short tileWidth) {
        this.images = images;
    }

    // Return width of the current animation frame
    public final short getFrameWidth() {
        // For example, sequenceIndex 5 and position 2 read index (5 + 2) * 4 + 2 = 30.
        return frameData[(sequenceIndex + position) * 4 + 2];
    }

    // Return height of the current animation frame
    public final short getFrameHeight() {
        return frameData[(sequenceIndex + position) * 4 + 3];
    }

    // Draw the current animation frame at the sprite's position
    public final void draw(Graphics g) {
        // Caches the frame's base index. Index 0 is the frame's x offset, 1 its y offset, 2 its
        // width and 3 its height.
        frameOffset = (sequenceIndex + position) * 4;
        // Clipping to the frame's size at x,y and shifting the whole sheet back by the frame's
        // offset means only that frame's region shows.
        g.setClip(x, y,
                  frameData[frameOffset + 2],
                  frameData[frameOffset + 3]);
        g.drawImage(this.images[imageIndex],
                    x - frameData[frameOffset],
                    y - frameData[frameOffset + 1],
                    Graphics.TOP | Graphics.LEFT);
    }

    // Configure sprite to use specific animation index with given frame data
    public final void setFrame(int animIndex, short[] newFrameData) {
        // newFrameData holds 4 shorts per animation: start, frame count, type, and delay.
        int dataOffset = animIndex * 4;
        frameIndex = animIndex;
        sequenceIndex = newFrameData[dataOffset + 0]; // start position in sequence
        frameCount = newFrameData[dataOffset + 1];    // frames in sequence
        animType = (byte)newFrameData[dataOffset + 2]; // type (0,1,2,3…)
        // Integer division, so a delay of 120 gives 3 ticks. A delay under 40 gives 0, and tick
        // then advances on every call.
        ticksPerFrame = (short)(newFrameData[dataOffset + 3] / 40); // delay converted to ticks
        position = 0;
        tickCounter = 0;
        loopCount = 0;
        
        // The backward types start on the last frame. Type 7 takes its first position from the
        // custom sequence table.
        switch (animType) {
                case 6:
                    direction = -1;
                    position = (short)(frameCount - 1);
                    return;

                case 0:
                    direction = 0;
                    return;

                case 1:
                case 2:
                case 3:
                    direction = 1;
                    return;

                case 7:
                    position = sequences[sequenceIndex][0];
                    sequenceStep = 1;
                    return;

                case 4:
                case 5:
                    direction = -1;
                    position = (short)(frameCount - 1);
                    return;
            }
    }

    // Update animation playback based on type and timing
    public final void tick() {
        // The position moves by direction first, and the type then corrects any overrun.
        if (++tickCounter >= ticksPerFrame) {
            tickCounter = 0;
            position += direction;
            switch (animType) {
                // type 4 = play once backward (from last to first)
                case 4:
                    if (position < 0) {
                        position = 0;
                        direction = 0;
                        // A loopCount of 1 marks the one-shot as finished. Direction 0 holds the
                        // sprite on frame 0.
                        loopCount = 1;
                    }
                    break;

                // type 3 = play once forward (from first to last)
                case 3:
                    if (position >= frameCount) {
                        // Steps back onto the last frame, since position reached frameCount.
                        position--;
                        direction = 0;
                        loopCount = 1;
                    }
                    break;

                // type 6 = loop backward
                case 6:
                    if (position < 0) {
                        position = (short)(frameCount - 1);
                        // The count is capped at the short maximum so it never wraps to negative.
                        if (loopCount < 32767) loopCount++;
                    }
                    break;

                // type 5 = ping-pong backward
                case 5:
                    // Direction flips on reaching either end frame, so the end frames are not
                    // repeated.
                    if (position == 0 || position == frameCount - 1) {
                        direction = (short)-direction;
                        if (loopCount < 32767) loopCount++;
                    }
                    break;

                // type 1 = loop forward
                case 1:
                    if (position >= frameCount) {
                        position = 0;
                        if (loopCount < 32767) loopCount++;
                    }
                    break;

                // type 7 = custom sequence
                case 7:
                    if (sequenceStep < frameCount) {
                        // Position is overwritten from the table, so the earlier direction step
                        // has no lasting effect while steps remain.
                        position = sequences[sequenceIndex][sequenceStep];
                        sequenceStep++;
                    } else {
                        // After the last table entry, position stays on that frame and the run is
                        // marked done.
                        loopCount = 1;
                    }
                    break;

                // type 2 = ping-pong forward then backward
                case 2:
                    if (position == 0 || position == frameCount - 1) {
                        direction = (short)-direction;
                        if (loopCount < 32767) loopCount++;
                    }
                    break;

                // type 0 = static frame
                case 0:
                    break;
            }
        }
    }

    // Check if this collides with otherSprite at the given collision hit box index
    public final boolean collidesWith(SpriteAnimation otherSprite, int hitBoxIndex) {
        // This sprite's box is fixed at x+4..x+12 by y+11..y+14. The other sprite's box comes from
        // its hitBoxes entry as x, y, width, height. Edges that only touch do not count as
        // overlap.
        if (x + 4 + 8 <= otherSprite.x + otherSprite.hitBoxes[hitBoxIndex][0]) return false;
        if (x + 4 >= otherSprite.x + otherSprite.hitBoxes[hitBoxIndex][0] + otherSprite.hitBoxes[hitBoxIndex][2]) return false;
        if (y + 11 + 3 <= otherSprite.y + otherSprite.hitBoxes[hitBoxIndex][1]) return false;
        if (y + 11 >= otherSprite.y + otherSprite.hitBoxes[hitBoxIndex][1] + otherSprite.hitBoxes[hitBoxIndex][3]) return false;
        return true;
    }

    // Set the image and frame data for this sprite
    public final void setFrameData(int imgIndex, short[] frameDataArray) {
        imageIndex = (short)imgIndex;
        frameData = frameDataArray;
    }
}
