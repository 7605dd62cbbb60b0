package com.lansatra.management.rmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lansatra.common.rmp.RmpPacket;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RmpWriterThreadTest {

    private static List<Long> ids(ByteArrayOutputStream out) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        List<Long> ids = new ArrayList<>();
        while (in.available() > 0) {
            ids.add(RmpPacket.readFromStream(in).getMessageId());
        }
        return ids;
    }

    private static RmpPacket packet(long id) {
        return new RmpPacket((short) 3, id, "DATA" + id);
    }

    @Test
    void writerThreadWritesInQueueOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RmpWriterThread writer = new RmpWriterThread(null, out);
        int total = 0;
        for (long id = 1; id <= 20; id++) {
            writer.addForWriting(packet(id));
            total += packet(id).toBytes().length;
        }
        for (int i = 0; i < 500 && out.size() < total; i++) {
            Thread.sleep(10);
        }
        List<Long> expected = new ArrayList<>();
        for (long id = 1; id <= 20; id++) {
            expected.add(id);
        }
        assertEquals(expected, ids(out));
        writer.close();
    }

    @Test
    void sendNowFollowsQueuedPacketsAndLaterOnesAreDropped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RmpWriterThread writer = new RmpWriterThread(null, out);
        writer.addForWriting(packet(1));
        writer.addForWriting(packet(2));
        writer.sendNowAndCloseQueue(packet(3));
        writer.addForWriting(packet(4));
        writer.close();
        writer.close();
        Thread.sleep(50);
        assertEquals(List.of(1L, 2L, 3L), ids(out));
    }
}
