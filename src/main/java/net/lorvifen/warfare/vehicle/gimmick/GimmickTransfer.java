/*
 * Deflates gimmick JSON and splits it into fixed-size chunks for sending, then rejoins and
 * inflates them on receipt. The sender passes Prepared's rawBytes, compressed length and count()
 * to the receiver's Incoming. Incoming checks these values, takes each chunk once through accept
 * in any order, and rebuilds the text in finish. expired lets a holder drop a transfer that has
 * stalled.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Chunked, deflate-compressed transfer of gimmick JSON between client and server. */
public final class GimmickTransfer {
    public static final int CHUNK_BYTES = 24576;
    /**
     * Ceiling of MAX_BYTES over CHUNK_BYTES, plus one spare chunk, so deflate output slightly
     * larger than incompressible input still fits.
     */
    public static final int MAX_CHUNKS = (GimmickCodec.MAX_BYTES + CHUNK_BYTES - 1) / CHUNK_BYTES + 1;
    /** A transfer with no new chunk for this long is dropped. */
    public static final long TIMEOUT_NANOS = 30_000_000_000L;

    private GimmickTransfer() {}

    public static Prepared prepare(String json) throws IOException {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        if (raw.length > GimmickCodec.MAX_BYTES) throw new IOException("Gimmick JSON exceeds " + GimmickCodec.MAX_BYTES + " bytes");
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            byte[] compressed = out.toByteArray();
            if (compressed.length > CHUNK_BYTES * MAX_CHUNKS) throw new IOException("Compressed gimmick too large");
            return new Prepared(raw.length, compressed);
        } finally {
            deflater.end();
        }
    }

    public record Prepared(int rawBytes, byte[] compressed) {
        public int count() {
            // Ceiling division: 24576 bytes give 1 chunk, and 24577 give 2, the second holding one
            // byte.
            return (compressed.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        }

        public byte[] chunk(int index) {
            if (index < 0 || index >= count()) throw new IndexOutOfBoundsException("Chunk " + index);
            int from = index * CHUNK_BYTES;
            // Copies each slice into its own array; Math.min trims the last slice to the bytes
            // left.
            return Arrays.copyOfRange(compressed, from, Math.min(compressed.length, from + CHUNK_BYTES));
        }
    }

    /** One transfer being received; the header values come from the sender's Prepared. */
    public static final class Incoming {
        private final int raw;
        private final int compressed;
        private final byte[][] chunks;
        private int received;
        private int receivedBytes;
        private long lastActivity = System.nanoTime();

        public Incoming(int raw, int compressed, int count) {
            if (raw < 0 || raw > GimmickCodec.MAX_BYTES) throw new IllegalArgumentException("Invalid transfer size");
            if (compressed < 1 || compressed > CHUNK_BYTES * MAX_CHUNKS) throw new IllegalArgumentException("Invalid compressed size");
            // The count must equal Prepared.count for the announced compressed size, so 30000
            // bytes require exactly 2 chunks.
            if (count != (compressed + CHUNK_BYTES - 1) / CHUNK_BYTES) throw new IllegalArgumentException("Invalid chunk count");
            this.raw = raw;
            this.compressed = compressed;
            this.chunks = new byte[count][];
        }

        public void accept(int index, byte[] bytes) {
            if (index < 0 || index >= chunks.length) throw new IllegalArgumentException("Chunk index out of range");
            if (chunks[index] != null) throw new IllegalArgumentException("Duplicate chunk");
            // The running total may never pass the announced compressed size, so receivedBytes
            // stays at or below compressed.
            if (bytes == null || bytes.length < 1 || bytes.length > CHUNK_BYTES || receivedBytes + bytes.length > compressed) {
                throw new IllegalArgumentException("Chunk overflows the transfer");
            }
            // Stored as a copy, so later changes to the caller's array cannot alter the transfer.
            chunks[index] = bytes.clone();
            received++;
            receivedBytes += bytes.length;
            lastActivity = System.nanoTime();
        }

        public String finish() throws IOException {
            // Every slot is filled and the sizes add up before joining, so the copy loop never
            // meets a null chunk.
            if (received != chunks.length || receivedBytes != compressed) throw new IOException("Transfer incomplete");
            byte[] joined = new byte[compressed];
            int at = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, joined, at, chunk.length);
                at += chunk.length;
            }
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(joined);
                // One byte of room past the announced size shows a stream that is too long.
                byte[] out = new byte[raw + 1];
                int length = 0;
                // Stops when the stream ends, when the buffer of raw + 1 bytes is full, or when
                // the inflater stalls needing more input or a dictionary.
                while (!inflater.finished() && length < out.length) {
                    int n = inflater.inflate(out, length, out.length - length);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    length += n;
                }
                // With raw 100, a stream ending after 99 bytes and one filling all 101 both fail
                // here.
                if (!inflater.finished() || length != raw) throw new IOException("Transfer size mismatch");
                return new String(out, 0, raw, StandardCharsets.UTF_8);
            } catch (DataFormatException bad) {
                throw new IOException("Corrupt transfer", bad);
            } finally {
                inflater.end();
            }
        }

        /**
         * lastActivity starts at construction, so a transfer that never gets a chunk expires 30
         * seconds after it was created.
         */
        public boolean expired() {
            return System.nanoTime() - lastActivity > TIMEOUT_NANOS;
        }
    }
}
