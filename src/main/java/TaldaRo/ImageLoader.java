/*
 * Builds displayable images from a packed frame strip. load reads a small header, one shared chunk
 * from a resource, the size and flags of each frame, and then the pixel bytes of each frame in
 * turn. For every frame, buildImage wraps those bytes in a complete PNG byte array and passes it
 * to Image.createImage. All loader state is static, so only one strip is held at a time and each
 * load replaces the previous frames. setResourceClass must run before load, because it supplies
 * the class used to open resources and fills the CRC table that buildImage relies on; getImage and
 * getFrameCount read the last load, and unload clears it.
 */
package TaldaRo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	// Static fields
    public static String resourcePath = "/res/";
    /**
     * Class whose getResourceAsStream opens the chunk resource; it is null until setResourceClass
     * runs.
     */
    private static Class loaderClass;
    private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] TRNS_CHUNK = new byte[]{
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
    };
    private static final byte[] IEND_CHUNK = new byte[]{
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    /**
     * Lookup table for the standard CRC-32; it holds only zeros until buildCrcTable fills it.
     */
    private static int[] crcTable = new int[256];

    // Loader state
    private static int frameCount = 0;
    /**
     * When bit 0 is set, the stream carries 8 checksum bytes per frame instead of having them
     * computed.
     */
    private static int flags      = 0;
    /**
     * Path of the resource most recently read into rawData.
     */
    private static String loadedPath      = null;
    private static int[] frameWidths = null; // Widths of each frame
    private static int[] frameHeights = null; // Heights of each frame
    /**
     * Per-frame flags; bit 0 adds the TRNS_CHUNK bytes to that frame's image.
     */
    private static byte[] frameFlags = null;
    private static byte[] checksums = null; // Precomputed checksums, 8 bytes per frame
    /**
     * Holds one complete chunk, which is copied unchanged into every frame's PNG right after the
     * header chunk.
     */
    private static byte[] rawData = null; // Shared PNG chunk data
    /**
     * Set only while load builds a frame; buildImage reads it and load clears it right afterwards.
     */
    private static byte[] frameBytes = null; // Current frame image data
	private static Image[] images; // Array of loaded images

    // Set the resource class and build CRC table
    public static final void setResourceClass(Class cls)
    {
        ImageLoader.loaderClass = cls;
        // Because the table is filled here, every CRC that buildImage computes is valid only after
        // this call.
        buildCrcTable();
    }

    // Load image resource from input stream
    public static final void load(InputStream input)
    {
        try
        {
        	// Read frame count
            ImageLoader.frameCount = (input.read() & 0xFF) + ((input.read() & 0xFF) << 8);
            // frameCount arrives low byte first, so bytes 5 then 1 give 5 + 256 = 261; the next
            // byte holds the flags.
            ImageLoader.flags = input.read();
            // DataInputStream adds no buffer of its own, so raw reads on input and reads through
            // dataInput consume the same byte sequence in order.
            DataInputStream dataInput = new DataInputStream(input);

            // Load resource path
            String resPath = ImageLoader.resourcePath + dataInput.readUTF();
            if (resPath != ImageLoader.loadedPath)
            {
            	// Load PNG resource if not already loaded
                ImageLoader.loadedPath = resPath;
                // The first four bytes of the resource give the chunk's data length. The resource
                // is then reopened and read from its start, so rawData holds the length, type,
                // data and trailing four-byte CRC, hence pngLength + 12.
                DataInputStream pngInput = new DataInputStream(ImageLoader.loaderClass.getResourceAsStream(resPath));
                int pngLength = pngInput.readInt();
                pngInput.close();
                ImageLoader.rawData = new byte[pngLength + 12];
                DataInputStream pngRead = new DataInputStream(ImageLoader.loaderClass.getResourceAsStream(resPath));
                pngRead.readFully(ImageLoader.rawData);
                pngRead.close();
            }

            // Read frame dimensions and flags
            ImageLoader.frameWidths = new int[ImageLoader.frameCount];
            ImageLoader.frameHeights = new int[ImageLoader.frameCount];
            ImageLoader.frameFlags = new byte[ImageLoader.frameCount];
            int frameIdx = 0;
            while (frameIdx < ImageLoader.frameCount)
            {
                int repeat = input.read() & 0xFF;
                int fw = input.read() & 0xFF;
                int fh = input.read() & 0xFF;
                // A run that goes past frameCount indexes outside the arrays and throws, and the
                // catch below prints the exception.
                while (repeat > 0)
                {
                    ImageLoader.frameWidths[frameIdx] = fw;
                    ImageLoader.frameHeights[frameIdx] = fh;
                    repeat--;
                    frameIdx++;
                }
            }
            // From here the stream holds the optional checksums, then one flag byte per frame,
            // then width * height pixel bytes for each frame.
            if ((ImageLoader.flags & 1) != 0)
            {
            	// Load precomputed checksums if present
                ImageLoader.checksums = new byte[ImageLoader.frameCount << 3];
                dataInput.readFully(ImageLoader.checksums);
            }
            else
            {
                ImageLoader.checksums = null;
            }
            dataInput.readFully(ImageLoader.frameFlags);

            // Prepare images array
            ImageLoader.images = new Image[ImageLoader.frameCount];
            int idx = 0;
            while (idx < ImageLoader.frameCount)
            {
                ImageLoader.images[idx++] = null;
            }

            // Load and build each image frame
            for (int f = 0; f < ImageLoader.frameCount; f++)
            {
                // Holds one byte per pixel, row by row; buildImage must run while this array is
                // set.
                ImageLoader.frameBytes = new byte[ImageLoader.frameWidths[f] * ImageLoader.frameHeights[f]];
                dataInput.readFully(ImageLoader.frameBytes);
                ImageLoader.images[f] = buildImage(f);
                ImageLoader.frameBytes = null;
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed, and any frame not yet built stays null in images.
            System.out.println("openNMI exception " + ex);
        }
    }
    
    // Get image by index
    public static final Image getImage(int idx)
    {
        // Returns null for a frame whose build failed; an index outside the last load's count
        // throws.
        return ImageLoader.images[idx];
    }
    
    // Build Image object from frame data
    private static final Image buildImage(int frameIdx)
    {
        try
        {
            int width = ImageLoader.frameWidths[frameIdx];
            int height = ImageLoader.frameHeights[frameIdx];
            // 13 is exactly the length of TRNS_CHUNK.
            int trnsLen = (ImageLoader.frameFlags[frameIdx] & 1) != 0 ? 13 : 0;
            // IDAT data length is one leading byte per row plus the width in pixels, plus 3 header
            // bytes, 4 stored-length bytes and 4 checksum bytes; a 2 by 3 frame gives 3 * 3 + 11 =
            // 20.
            int idatLen = (width + 1) * height + 11;
            // This is only the initial capacity of the output buffer, which grows if it needs
            // more.
            int totalLen = ImageLoader.PNG_SIGNATURE.length + 25 + ImageLoader.rawData.length + trnsLen + idatLen + 12 + ImageLoader.IEND_CHUNK.length;
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream(totalLen);
            
            // Write PNG signature
            pngOut.write(ImageLoader.PNG_SIGNATURE, 0, ImageLoader.PNG_SIGNATURE.length);
            // IHDR is built in its own buffer so that its CRC can be taken over the type and the
            // 13 data bytes, offsets 4 through 20.
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            
            // Write IHDR chunk
            writeInt(ihdr, 13);
            writeInt(ihdr, 1229472850);
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            // This int and the single byte after it fill the last five of the 13 header data
            // bytes, after width and height.
            writeInt(ihdr, 134414336);
            ihdr.write(0);
            writeInt(ihdr, crc32(ihdr.toByteArray(), 4, 17));
            // Writes 25 bytes: 4 for the length, 4 for the type, 13 for the data and 4 for the
            // CRC.
            pngOut.write(ihdr.toByteArray(), 0, 25);
            ihdr.close();
            
            // Write raw PNG chunks
            pngOut.write(ImageLoader.rawData, 0, ImageLoader.rawData.length);
            if ((ImageLoader.frameFlags[frameIdx] & 1) != 0)
            {
                pngOut.write(ImageLoader.TRNS_CHUNK, 0, ImageLoader.TRNS_CHUNK.length);
            }
            
            // Write IDAT chunk
            ByteArrayOutputStream idatOut = new ByteArrayOutputStream();
            // The length counts only the data; the 8 leading bytes and the 4-byte CRC are outside
            // it.
            writeInt(idatOut, idatLen);
            writeInt(idatOut, 1229209940);
            idatOut.write(104);
            idatOut.write(222);
            idatOut.write(1);
            // Puts the pixel-data length in the high half and its one's complement in the low
            // half, and the next line swaps the bytes within each half. For 9 bytes this gives
            // 0x0009FFF6, which is written as 09 00 F6 FF.
            int storedLen = (idatLen - 11 << 16) + (65535 - (idatLen - 11));
            writeInt(idatOut, (0xFF00FF & storedLen >> 8) + ((storedLen & 0xFF00FF) << 8));
            
            // Write scanlines
            for (int y = 0; y < height; y++)
            {
                // Each row begins with a 0 byte before its pixels, the PNG filter byte for an
                // unfiltered row.
                idatOut.write(0);
                idatOut.write(ImageLoader.frameBytes, width * y, width);
            }
            // With flag bit 0 set, the 8 bytes come from the stream unchanged, the Adler-32 first
            // and then the CRC; otherwise both are computed here.
            if ((ImageLoader.flags & 1) != 0)
            {
                idatOut.write(ImageLoader.checksums, frameIdx << 3, 8);
            }
            else
            {
                // The Adler-32 covers only the row bytes, which start after the 15 bytes already
                // written. The CRC then covers the type and all data written so far, which is
                // idatLen + 4 bytes from offset 4.
                writeInt(idatOut, adler32(idatOut.toByteArray(), 15, idatLen - 11));
                writeInt(idatOut, crc32(idatOut.toByteArray(), 4, idatLen + 4));
            }
            
            // Append IDAT and IEND chunks
            pngOut.write(idatOut.toByteArray(), 0, idatLen + 12);
            idatOut.close();
            pngOut.write(ImageLoader.IEND_CHUNK, 0, ImageLoader.IEND_CHUNK.length);
            pngOut.close();
            byte[] pngBytes = pngOut.toByteArray();
            // If createImage rejects the assembled bytes, the exception is caught below and null
            // is returned.
            return Image.createImage(pngBytes, 0, pngBytes.length);
        }
        catch (Exception ex)
        {
            System.out.println("getImageFromNMI exception " + ex);
            return null;
        }
    }
    
    // Get loaded frame count
    public static final int getFrameCount()
    {
        return ImageLoader.frameCount;
    }
    
    // Unload all images and free memory
    public static final void unload()
    {
        int i = 0;
        // A load that failed early leaves frameCount set but images null or from an earlier strip.
        while (ImageLoader.images != null && i < ImageLoader.images.length)
        {
            ImageLoader.images[i++] = null;
        }
        // rawData and loadedPath are left as they are, so the shared chunk stays in memory.
        ImageLoader.frameCount = 0;
        ImageLoader.flags = 0;
        ImageLoader.frameWidths = null;
        ImageLoader.frameHeights = null;
        ImageLoader.checksums = null;
        ImageLoader.frameFlags = null;
        ImageLoader.images = null;
        // This only asks the VM to collect the dropped arrays.
        System.gc();
    }
    
    // Update Adler-32 checksum
    private static final int updateAdler(int checksum, byte[] data, int offset, int length)
    {
        // a is the low 16 bits and b the high 16 bits; both start from the checksum passed in, so
        // a run can be continued across calls.
        int a = checksum & 0xFFFF;
        int b = (checksum >> 16) & 0xFFFF;
        for (int i = 0; i < length; i++)
        {
            // Reducing modulo 65521 after each byte keeps a and b small enough that b + a cannot
            // overflow. Starting from 1 with the bytes 1 and 2, a goes 2 then 4 and b goes 2 then
            // 6, which gives 0x00060004.
            a = (a + (data[i + offset] & 0xFF)) % 0xFFF1;
            b = (b + a) % 0xFFF1;
        }
        return (b << 16) + a;
    }
    
    // Compute Adler-32 checksum
    private static final int adler32(byte[] data, int offset, int length)
    {
        // Adler-32 starts from a = 1 and b = 0.
        return updateAdler(1, data, offset, length);
    }

    // Build CRC32 table
    private static final void buildCrcTable()
    {
        // Each entry is its index shifted through eight rounds with the reflected CRC-32
        // polynomial 0xEDB88320.
        for (int i = 0; i < 256; i++)
        {
            long crc = i;
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 1L) != 0L)
                {
                    crc = 0xEDB88320L ^ crc >> 1;
                }
                else
                {
                    crc >>= 1;
                }
            }
            // The long holds an unsigned 32-bit value, and the cast keeps its bit pattern.
            ImageLoader.crcTable[i] = (int) crc;
        }
    }
    
    // Update CRC32 checksum
    private static final int updateCrc(int crc, byte[] data, int offset, int length)
    {
        while (length-- > 0)
        {
            // Masking after the >> 8 makes it an unsigned shift, so the sign bit of crc does not
            // spread into the top byte.
            crc = ImageLoader.crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >> 8) & 0xFFFFFF;
        }
        return crc;
    }
    
    // Compute CRC32 checksum
    private static final int crc32(byte[] data, int offset, int length)
    {
        // Starts with all bits set and inverts the result, as CRC-32 requires; going through a
        // long leaves the same bits that ~ would.
        return (int)(updateCrc(-1, data, offset, length) ^ -1L);
    }
    
    // Write 4-byte big-endian integer to output
    private static final void writeInt(ByteArrayOutputStream out, int value)
    {
        // Writes big-endian, the order PNG uses for lengths, types and checksums; 0x0102 is
        // written as 00 00 01 02.
        out.write(0xFF & value >> 24);
        out.write(0xFF & value >> 16);
        out.write(0xFF & value >> 8);
        out.write(0xFF & value);
    }
}
