/*
 * Holds a frame atlas decoded from a packed stream, with optional palette swaps. read parses frame
 * sizes and atlas offsets when the layout flag byte is 0. It then takes either one plain PNG, or
 * palette bytes plus a palettized PNG. For the palettized case, setPalette rewrites the PNG's PLTE
 * chunk for each palette, decodes it and caches one Image per palette. draw cuts a frame out of
 * the current image using its offset and size. A sheet without its own layout borrows the arrays
 * of another sheet through copyLayoutFrom.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lombok.SneakyThrows;

public final class SpriteSheet {

    private boolean useLayout;                          // 使用坐标布局
    private short frameCount;
    /**
     * Interleaved per frame, with width at 2*i and height at 2*i+1, so frame 3 uses entries 6 and
     * 7. imageOffsets pairs each frame's x and y inside the atlas the same way.
     */
    private short[] frameBounds;
    private short[] imageOffsets;
    private byte paletteCount;                          // 贴图集调色板组数
    private short paletteStride;                        // 贴图集调色板长度(bytes)
    private byte[] paletteBytes;                        // 贴图集调色板数据(bytes)
    private byte[] imageBytes;                          // 贴图集图片数据
    private Image[] paletteImages;                      // 贴图集
    private Image[] frameImages;
    private int currentPalette;
    private Image currentImage;
    private static int[] crcTable;                      // CRC32 查找表缓存

    /**
     * 更改贴图集调色板组
     */
    private void setPalette(int paletteIndex) {
        // The early return keeps the cached image for the current palette. read sets
        // currentPalette to -1 first, so its setPalette(0) is not skipped.
        if (paletteIndex == currentPalette) {
            return;
        }
        if (paletteIndex < 0 || paletteIndex >= paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if (paletteIndex != currentPalette) {
            currentPalette = paletteIndex;
            currentImage = null;
            if (paletteImages[currentPalette] != null) {
                currentImage = paletteImages[currentPalette];
                return;
            }
            // patchPng writes into imageBytes in place, so each palette's Image is created from
            // those bytes before the next patch overwrites the palette.
            patchPng(imageBytes, paletteBytes, currentPalette, paletteStride);
            currentImage = paletteImages[currentPalette] = Image.createImage(imageBytes, 0, imageBytes.length);
            // Once every palette has its Image, the raw palette and PNG bytes are no longer needed
            // and are dropped. While any image is still missing, they are kept for a later call.
            for (int i = 0; i < paletteCount; i++) {
                if (paletteImages[i] == null) {
                    return;
                }
            }
            paletteBytes = null;
            imageBytes = null;
        }
    }

    /**
     * 用指定调色板组替换 PNG 数据中的 PLTE 块，并重算该块的 CRC32
     */
    private static void patchPng(byte[] srcPng, byte[] paletteData, int paletteIndex, int paletteStride) {
        // Starts past the 8-byte PNG signature. Each chunk is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC. The scan stops only on a PLTE chunk, so srcPng must
        // contain one.
        int i = 8;
        int chunkDataLength = 0;
        do {
            chunkDataLength = ((srcPng[i] & 0xFF) << 24) + ((srcPng[i + 1] & 0xFF) << 16)
                    + ((srcPng[i + 2] & 0xFF) << 8) + (srcPng[i + 3] & 0xFF);
            i += 4;
            // "PLTE" 块
            if (srcPng[i] == 80 && srcPng[i + 1] == 76 && srcPng[i + 2] == 84 && srcPng[i + 3] == 69) {
                // 写调色板
                System.arraycopy(paletteData, paletteIndex * paletteStride, srcPng, i + 4, chunkDataLength);
                // 写CRC32
                int crcStart = i;
                // The palette copy above takes chunkDataLength bytes starting at paletteIndex *
                // paletteStride, so with stride 48, palette 2 starts at byte 96. The CRC covers
                // the type bytes and the data, ending where the CRC field begins.
                int crcEnd = i + chunkDataLength + 4;
                int crcRemainder = 0xffffffff;
                // The 256-entry table for the reflected CRC-32 polynomial that PNG uses is built
                // once, on first use, and cached in the static field.
                if (crcTable == null) {
                    crcTable = new int[256];
                    for (int n = 0; n < 256; n++) {
                        int crcByteData = n;
                        for (int m = 0; m < 8; m++) {
                            if ((crcByteData & 1) == 1) {
                                crcByteData = (int) (0xedb88320L ^ (crcByteData >>> 1));
                            } else {
                                crcByteData >>>= 1;
                            }
                        }
                        crcTable[n] = crcByteData;
                    }
                }
                for (int j = crcStart; j < crcEnd; j++) {
                    // Masking with 0xFF after the XOR drops the byte's sign extension, so bytes
                    // above 127 still pick the right table entry.
                    int index = (crcRemainder ^ srcPng[j]) & 0xFF;
                    int tableValue = crcTable[index];
                    crcRemainder = tableValue ^ (crcRemainder >>> 8);
                }
                // The final inversion completes the CRC-32. Its four bytes are stored big-endian
                // right after the chunk data, where PNG expects the chunk CRC.
                crcRemainder ^= 0xffffffff;
                srcPng[crcEnd] = (byte) ((crcRemainder & 0xff000000) >> 24);
                srcPng[crcEnd + 1] = (byte) ((crcRemainder & 0x00ff0000) >> 16);
                srcPng[crcEnd + 2] = (byte) ((crcRemainder & 0x0000ff00) >> 8);
                srcPng[crcEnd + 3] = (byte) ((crcRemainder & 0x000000ff));
                return;
            }
            // 跳过块类型、数据和 CRC
            i += chunkDataLength + 8;
        } while (true);
    }

    /**
     * 不使用坐标布局的情况下，从另一个实例共享坐标布局并切换调色板组
     */
    public final void copyLayoutFrom(SpriteSheet other, int newPaletteIndex) {
        // Only a sheet read without a layout borrows one. The arrays are shared by reference, so
        // both sheets see the same values.
        if (!useLayout) {
            frameBounds = other.frameBounds;
            imageOffsets = other.imageOffsets;
            setPalette(newPaletteIndex);
        }
    }

    public final void draw(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
        short frameWidth = frameBounds[frameIndex << 1];
        short frameHeight = frameBounds[(frameIndex << 1) + 1];
        // Without a current image the frame comes from frameImages, laid out palette by palette:
        // with 10 frames, frame 3 of palette 2 is entry 23.
        if (currentImage == null) {
            // The anchor is always Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner
            // and the anchor argument is not used.
            GameData.drawRegion(g, frameImages[frameIndex + frameCount * currentPalette], 0, 0, frameWidth, frameHeight, x, y, Graphics.TOP | Graphics.LEFT, transform);
            return;
        }
        // With a shared atlas, imageOffsets gives the frame's top-left corner inside currentImage.
        short clipX = imageOffsets[frameIndex << 1];
        short clipY = imageOffsets[(frameIndex << 1) + 1];
        GameData.drawRegion(g, currentImage, clipX, clipY, frameWidth, frameHeight, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    public final int getWidth(int index) {
        return frameBounds[index << 1];
    }

    public final int getHeight(int index) {
        return frameBounds[(index << 1) + 1];
    }

    @SneakyThrows
    public static SpriteSheet read(DataInputStream in) {
        SpriteSheet sheet = new SpriteSheet();
        // A leading 0 byte means the stream carries frame sizes and offsets. Any other value means
        // they must be supplied later through copyLayoutFrom.
        sheet.useLayout = in.readByte() == 0;
        sheet.frameCount = in.readShort();
        if (sheet.useLayout) {
            sheet.frameBounds = new short[sheet.frameCount << 1];
            for (int i = 0; i < sheet.frameCount; i++) {
                sheet.frameBounds[i << 1] = in.readShort();
                sheet.frameBounds[(i << 1) + 1] = in.readShort();
            }
            sheet.imageOffsets = new short[sheet.frameCount << 1];
            for (int i = 0; i < sheet.frameCount; i++) {
                sheet.imageOffsets[i << 1] = in.readShort();
                sheet.imageOffsets[(i << 1) + 1] = in.readShort();
            }
        }
        sheet.paletteCount = in.readByte();
        sheet.paletteImages = new Image[sheet.paletteCount];
        sheet.paletteStride = in.readShort();
        // A positive stride marks a palettized PNG. All palettes are read as one block of
        // paletteCount * paletteStride bytes, then the PNG follows, and palette 0 is applied.
        if (sheet.paletteStride > 0) {
            sheet.paletteBytes = new byte[sheet.paletteCount * sheet.paletteStride];
            in.readFully(sheet.paletteBytes);
            sheet.imageBytes = new byte[in.readInt()];
            in.readFully(sheet.imageBytes);
            sheet.frameImages = new Image[sheet.frameCount * sheet.paletteCount];
            sheet.currentPalette = -1;
            sheet.setPalette(0);
        } else {
            byte[] img = new byte[in.readInt()];
            in.readFully(img);
            sheet.currentImage = Image.createImage(img, 0, img.length);
        }
        return sheet;
    }

    public final void release() {
        // Drops every array and image reference so they can be reclaimed; the sheet cannot draw or
        // report sizes afterwards.
        frameBounds = null;
        imageOffsets = null;
        paletteBytes = null;
        imageBytes = null;
        paletteImages = null;
        frameImages = null;
        paletteBytes = null;
        imageBytes = null;
        currentImage = null;
        frameImages = null;
    }

}
