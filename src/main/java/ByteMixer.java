/**
 * Replaces the palette of an indexed-colour PNG.
 */
public final class ByteMixer
{
    /**
     * Built on first use by crc32, then kept for later calls.
     */
    private static int[] crcTable;

    /**
     * Copies palette (RGB triplets) into the data of image's PLTE chunk, up to the shorter of the
     * two, and rewrites that chunk's CRC. The array keeps its length.
     */
    public static void replacePalette(byte[] image, byte[] palette)
    {
        // chunks follow the 8-byte signature: length, type, data, CRC
        int p = 8;

        while ( p < image.length )
        {
            // The length is big-endian and counts only the chunk's data.
            int len = ( image[ p ] & 0xFF ) << 24 | ( image[ p + 1 ] & 0xFF ) << 16
                    | ( image[ p + 2 ] & 0xFF ) << 8 | ( image[ p + 3 ] & 0xFF );

            if ( image[ p + 4 ] == 'P' && image[ p + 5 ] == 'L' && image[ p + 6 ] == 'T' && image[ p + 7 ] == 'E' )
            {
                // A longer palette is cut to the chunk; a shorter one leaves the remaining entries
                // as they were.
                System.arraycopy(
                        palette,
                        0,
                        image,
                        p + 8,
                        Math.min( len, palette.length ) );

                // the CRC covers the chunk type and data
                int crc = crc32( image, p + 4, len + 4 );
                // The CRC follows the data and is written big-endian.
                int q = p + 8 + len;

                image[ q ] = (byte) ( crc >>> 24 );
                image[ q + 1 ] = (byte) ( crc >>> 16 );
                image[ q + 2 ] = (byte) ( crc >>> 8 );
                image[ q + 3 ] = (byte) crc;
                return;
            }

            // 12 is the 4-byte length, the 4-byte type and the 4-byte CRC. Without a PLTE chunk
            // the image stays unchanged.
            p += len + 12;
        }
    }

    private static int crc32(byte[] b, int off, int len)
    {
        if ( crcTable == null )
        {
            crcTable = new int[256];

            for ( int n = 0; n < 256; ++n )
            {
                int c = n;

                for ( int k = 0; k < 8; ++k )
                {
                    // This is the reflected CRC-32 polynomial that PNG uses.
                    c = ( c & 1 ) != 0 ? 0xEDB88320 ^ ( c >>> 1 ) : c >>> 1;
                }

                crcTable[ n ] = c;
            }
        }

        // The register starts at all ones and is inverted at the end, as PNG's CRC-32 requires.
        int crc = 0xFFFFFFFF;

        for ( int i = off; i < off + len; ++i )
        {
            crc = crcTable[ ( crc ^ b[ i ] ) & 0xFF ] ^ ( crc >>> 8 );
        }

        return ~crc;
    }
}
