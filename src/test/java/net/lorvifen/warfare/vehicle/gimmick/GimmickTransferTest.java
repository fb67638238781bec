/*
 * Tests GimmickTransfer's chunked transport. prepare compresses a JSON string and splits it into
 * chunks. Incoming is built from the header values Prepared exposes, which are the raw byte count,
 * compressed length and chunk count; it then accepts indexed chunks and rebuilds the text in
 * finish. The tests cover reassembly in reverse order, headers and chunk indexes refused with
 * IllegalArgumentException, and sizes or bytes that do not match, which make finish throw
 * IOException.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Random;
import org.junit.jupiter.api.Test;

class GimmickTransferTest {
    /** Text that does not compress well, so it needs several chunks. */
    private static String noisy(int length) {
        // A fixed seed keeps the text the same on every run, so the chunk counts seen by the tests
        // are stable.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder("\"");
        while (text.length() < length) text.append((char) ('!' + random.nextInt(90))).append('é');
        return text.append('"').toString();
    }

    private static GimmickTransfer.Incoming incoming(GimmickTransfer.Prepared prepared) {
        // Copies the three header values so a receiver is built just as the sender describes the
        // data.
        return new GimmickTransfer.Incoming(prepared.rawBytes(), prepared.compressed().length, prepared.count());
    }

    @Test
    void chunksReassembleInAnyOrder() throws IOException {
        String json = noisy(120_000);
        GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(json);
        assertTrue(prepared.count() > 1);
        GimmickTransfer.Incoming incoming = incoming(prepared);
        // Chunks are fed from last to first, which shows that accept does not need them in order.
        for (int i = prepared.count() - 1; i >= 0; i--) {
            byte[] chunk = prepared.chunk(i);
            // Every chunk is 1 to 24576 bytes.
            assertTrue(chunk.length >= 1 && chunk.length <= 24576);
            incoming.accept(i, chunk);
        }
        assertEquals(json, incoming.finish());
        assertFalse(incoming.expired());
    }

    @Test
    void refusesBadHeadersAndChunks() throws IOException {
        GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(noisy(60_000));
        int compressed = prepared.compressed().length;
        // A chunk count that does not match the compressed length is refused when the receiver is
        // built.
        assertThrows(IllegalArgumentException.class, () -> new GimmickTransfer.Incoming(prepared.rawBytes(), compressed, prepared.count() + 1));
        // A declared raw size above MAX_BYTES is refused before any chunk arrives.
        assertThrows(IllegalArgumentException.class, () -> new GimmickTransfer.Incoming(GimmickCodec.MAX_BYTES + 1, compressed, prepared.count()));

        GimmickTransfer.Incoming incoming = incoming(prepared);
        // Index count is one past the last valid index.
        assertThrows(IllegalArgumentException.class, () -> incoming.accept(prepared.count(), prepared.chunk(0)));
        incoming.accept(0, prepared.chunk(0));
        // A second chunk with index 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> incoming.accept(0, prepared.chunk(0)));
        // Finishing with chunks still missing throws IOException, not IllegalArgumentException.
        assertThrows(IOException.class, incoming::finish);
    }

    @Test
    void corruptOrMislabelledDataIsRefused() throws IOException {
        GimmickTransfer.Prepared prepared = GimmickTransfer.prepare("{\"schema\":\"x\"}");
        // The raw size is off by one, so the chunk is accepted but finish detects the mismatch.
        GimmickTransfer.Incoming wrongSize = new GimmickTransfer.Incoming(prepared.rawBytes() + 1, prepared.compressed().length, 1);
        wrongSize.accept(0, prepared.chunk(0));
        assertThrows(IOException.class, wrongSize::finish);

        byte[] corrupt = prepared.chunk(0);
        // Flipping bits in the first byte leaves the length valid, so the damage only shows when
        // finish decompresses.
        corrupt[0] ^= 0x55;
        GimmickTransfer.Incoming damaged = incoming(prepared);
        damaged.accept(0, corrupt);
        assertThrows(IOException.class, damaged::finish);
    }
}
