package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite table read from "<name>.bin", with frame images read from "<name>0.png", "<name>1.png"
 * and so on.
 */
public class SpriteSheet {

    private byte[] data;
    private Image[] frames;
    private int spriteCount;
    private byte frameCount;
    /**
     * Number of bytes for each record.
     * File layout:
     * # of records (2 bytes).
     * frame-count (1 byte).
     * Record: (for each record).
     * imgX-offset (1 byte).
     * imgY-offset (1 byte).
     * width (1 byte), the MSB is a flag bit.
     * height (1 byte), the MSB is a flag bit.
     * drawX-offset (1 byte), the MSB is bit 0 of the frame number.
     * drawY-offset (1 byte), the MSB is bit 1 of the frame number.
     * [upper bits of the frame number (1 byte), only if frame-count > 4]
     *
     */
    private int recordSize;

    private void load(String sheetName) {
        InputStream i = null;

        try {
            if ((i = getClass().getResourceAsStream("/" + sheetName + ".bin")) == null) {
                System.err.println("Leveldata in: \'" + sheetName + ".bin\' could not be opened");
                return;
            }
            // Sprite count is two bytes, low byte first: bytes 0x05 0x01 give 261.
            spriteCount = i.read() & 0xFF;
            spriteCount |= i.read() << 8;
            frameCount = (byte) i.read();

            // Two bits of the frame number fit in the offset MSBs, so frames 0..3 need no seventh
            // byte.
            if (frameCount <= 4) {
                recordSize = 6;
            } else {
                recordSize = 7;
            }

            data = new byte[spriteCount * recordSize];
            // A single read may return fewer bytes than asked, so readFully reads on until the
            // table is full.
            new DataInputStream(i).readFully(data);
            i.close();
        } catch (Exception e) {
            System.err.println("Leveldata in: \'" + sheetName + ".bin\' could not be opened");
        }

    }

    public SpriteSheet(String sheetName) {
        load(sheetName);
        frames = new Image[frameCount];

        for (int i = 0; i < frameCount; i++) {
            String imgName = "/" + sheetName + Long.toString(i) + ".png";

            try {
                frames[i] = Image.createImage(imgName);
            } catch (Exception e) {
                // Stops at the first missing image, so later frames stay null.
                if (frames[i] == null) {
                    System.err.println("LoadPic failed");
                    return;
                }
            }
        }
    }

    public byte getOffsetX(int i) {
        // Shifting left then right sign-extends the low 7 bits; 0x7E gives -2, and the result is
        // negated.
        return (byte) (0 - (((byte) (data[i * recordSize + 4] << 1)) >> 1));
    }

    public byte getOffsetY(int i) {
        return (byte) (0 - (((byte) (data[i * recordSize + 5] << 1)) >> 1));
    }

    public byte getWidth(int i) {
        return (byte) (data[i * recordSize + 2] & 0x7F);
    }

    public byte getHeight(int i) {
        return (byte) (data[i * recordSize + 3] & 0x7F);
    }

    public void draw(Graphics g, int i, int x, int y) {
        if (i >= spriteCount) {
            System.err.println("Spritenumber too large.");
            return;
        }

        int recordIndex = i * recordSize;


        byte width = data[recordIndex + 2],
                height = data[recordIndex + 3];

        int cropX = 0, cropY = 0,
                cropWidth = width & 0x7F, cropHeight = height & 0x7F;

        // A zero-width record marks an empty sprite, and nothing is drawn.
        if (cropWidth <= 0) {
            return;
        }

        byte dataOffsetX = data[recordIndex + 4],
                dataOffsetY = data[recordIndex + 5];

        // Frame bit 0 comes from the X offset's MSB and bit 1 from the Y offset's MSB.
        int frame = (dataOffsetX >>> 7) & 1 | (dataOffsetY >>> 6) & 2;

        if (recordSize == 7) {
            // The seventh byte carries frame bits 2 and up.
            frame |= data[recordIndex + 6] << 2;
        }

        // Offsets are signed 7-bit values; x=10 with a stored 0x03 gives 7.
        int offsetX = x - ((byte) (dataOffsetX << 1) >> 1),
                offsetY = y - ((byte) (dataOffsetY << 1) >> 1);

        cropX = offsetX;
        cropY = offsetY;

        // Clips the sprite rect to the screen, so the clip never covers pixels outside the sprite.
        if (offsetX < 0) {
            cropWidth += offsetX;
            cropX = 0;
        }
        if (offsetY < 0) {
            cropHeight += offsetY;
            cropY = 0;
        }
        if (cropY + cropHeight > MapBase.viewHeight) {
            cropHeight = MapBase.viewHeight - cropY;
        }
        if (cropX + cropWidth > MapBase.viewWidth) {
            cropWidth = MapBase.viewWidth - cropX;
        }

        g.setClip(cropX, cropY,
                cropWidth, cropHeight);

        int imageX = data[recordIndex];
        int imageY = data[recordIndex + 1];
        // The frame image is shifted so that the sprite's image-space origin, read as unsigned
        // bytes, lands at the offset point.
        g.drawImage(frames[frame], offsetX - (imageX & 0xFF), offsetY - (imageY & 0xFF), 0);
    }
}
