/*
 * Stand-in for the files the real servers hand out, built on the fly from the stand-in's state:
 * CommPortal's message bodies (a mu-law WAV, a PDF fax, an MP4 video message) and the pieces of a
 * CDAP branding ZIP (a PNG logo and the ZIP itself). Part of the stand-in server in stubs/server.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Bodies
{
    private Bodies()
    {
    }

    /** A mono 8 kHz 8-bit mu-law WAV (format 7) holding a tone of the given length. */
    static byte[] wav(int seconds, int toneHz)
    {
        int n = Math.max(1, seconds) * 8000;
        Out o = new Out();
        o.ascii("RIFF").le(50 + n, 4).ascii("WAVE");
        o.ascii("fmt ").le(18, 4).le(7, 2).le(1, 2).le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).le(0, 2);
        o.ascii("fact").le(4, 4).le(n, 4);
        o.ascii("data").le(n, 4);
        for (int i = 0; i < n; i++)
        {
            // A tone that fades in and out over each second, so it is heard as a message.
            double envelope = Math.sin(Math.PI * (i % 8000) / 8000.0);
            o.write(ulaw((int) (9000 * envelope * Math.sin(2 * Math.PI * toneHz * i / 8000.0))));
        }
        return o.toByteArray();
    }

    /** G.711 mu-law encoding of one 16-bit sample. */
    static int ulaw(int pcm)
    {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0)
        {
            pcm = -pcm;
        }
        pcm = Math.min(pcm, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
        {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return ~(sign | (exponent << 4) | mantissa) & 0xFF;
    }

    /** A PDF with one page per fax page, each naming the sender and its page number. */
    static byte[] pdf(int pages, String from)
    {
        pages = Math.max(1, pages);
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int count = 3 + 2 * pages;
        int[] offsets = new int[count + 1];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++)
        {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        String[] objects = new String[count + 1];
        objects[1] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[2] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        objects[3] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
        for (int i = 0; i < pages; i++)
        {
            String text = "BT /F1 18 Tf 72 720 Td (Fax from " + from.replaceAll("[()\\\\]", "")
                + " - page " + (i + 1) + " of " + pages + ") Tj ET";
            objects[4 + 2 * i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                + (5 + 2 * i) + " 0 R >>";
            objects[5 + 2 * i] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        }
        for (int i = 1; i <= count; i++)
        {
            offsets[i] = sb.length();
            sb.append(i).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(count + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= count; i++)
        {
            sb.append(String.format("%010d 00000 n \n", offsets[i]));
        }
        sb.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An MP4 of ftyp, moov (a movie header giving the duration) and mdat boxes. */
    static byte[] mp4(int seconds)
    {
        Out o = new Out();
        o.be(24, 4).ascii("ftyp").ascii("isom").be(512, 4).ascii("isom").ascii("mp41");
        o.be(116, 4).ascii("moov").be(108, 4).ascii("mvhd").be(0, 4).be(0, 4).be(0, 4).be(1000, 4)
            .be(Math.max(1, seconds) * 1000, 4).be(0x00010000, 4).be(0x0100, 2).be(0, 10);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix)
        {
            o.be(m, 4);
        }
        o.be(0, 24).be(2, 4);
        byte[] media = wav(seconds, 523);
        // The mdat box holds WAV bytes and moov has no trak box, so an MP4 reader finds the
        // duration in mvhd but no audio or video track to play.
        o.be(8 + media.length, 4).ascii("mdat").bytes(media);
        return o.toByteArray();
    }

    /** A square PNG logo in the given colour ("#rrggbb") with a white band across it. */
    static byte[] png(int size, String colour)
    {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++)
        {
            raw.write(0);
            boolean band = y > size * 2 / 5 && y < size * 3 / 5;
            for (int x = 0; x < size; x++)
            {
                int c = band ? 0xFFFFFF : rgb;
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(deflated, new Deflater(9)))
        {
            raw.writeTo(d);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        Out o = new Out();
        o.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", new Out().be(size, 4).be(size, 4).be(8, 1).be(2, 1).be(0, 3).toByteArray());
        chunk(o, "IDAT", deflated.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(Out o, String type, byte[] data)
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        o.be(data.length, 4).bytes(typeBytes).bytes(data).be(crc.getValue(), 4);
    }

    /** A ZIP of the named entries, in order. */
    static byte[] zip(LinkedHashMap<String, byte[]> entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A byte buffer with little- and big-endian integer writers. */
    private static final class Out extends ByteArrayOutputStream
    {
        Out le(long v, int n)
        {
            for (int i = 0; i < n; i++)
            {
                write((int) (v >> (8 * i)) & 0xFF);
            }
            return this;
        }

        Out be(long v, int n)
        {
            for (int i = n - 1; i >= 0; i--)
            {
                write(i >= 8 ? 0 : (int) (v >> (8 * i)) & 0xFF);
            }
            return this;
        }

        Out ascii(String s)
        {
            return bytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        Out bytes(byte[] b)
        {
            write(b, 0, b.length);
            return this;
        }
    }
}
