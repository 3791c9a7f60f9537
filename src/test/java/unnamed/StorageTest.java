/*
 * Tests of storage probes and cached font metrics on the emulator's record store. The probe test
 * runs each probe step and checks the names and times joined into one string, the records left
 * behind and their removal. The metrics test clears the "fm" record so a first StorageBackend
 * measures and saves it. A second one, built on a spy font, must read the record instead of
 * measuring and shift drawing by the saved offset.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Storage probes and measured font metrics on MicroEmulator's record store and images. */
public class StorageTest extends Harness {
    static String[] records(String prefix) {
        return Resources.getStore().openSink().listWithPrefix(prefix);
    }

    @Test
    public void probesTimeEachStep() throws Exception {
        StorageBackend p = new StorageBackend();
        StorageBackend.probeWrites(p, StorageBackend.getSizes());
        StorageBackend.probeFlush(p);
        StorageBackend.runProbes(p);
        new SyncProbe(p).commit();
        // Each probe name must be followed by ':' and a run of digits or lowercase letters, with
        // steps joined by '-' in this exact order.
        String t = ":[0-9a-z]+";
        assertTrue(p.joinNames(), p.joinNames().matches("w100" + t + "-r100" + t + "-w1000" + t + "-r1000" + t
                + "-w50000" + t + "-r50000" + t + "-fw10x100" + t + "-fr10x100" + t + "-ub" + t + "-uw5000" + t + "-ur5000" + t));
        assertEquals(50000, Resources.getStore().openSink().read("mailtest:50000").length);
        assertEquals(10 + 4, records("mailtest:").length);
        assertEquals(0, records(":test").length);
        // With the chance at 1000, the probe is expected to remove every mailtest: record. finally
        // puts back 10 so later tests keep that setting even if the probe throws.
        StorageBackend.setCleanupChance(1000);
        try {
            new StorageBackend().maybeProbe();
        } finally {
            StorageBackend.setCleanupChance(10);
        }
        assertEquals(0, records("mailtest:").length);
    }

    @Test
    public void fontMetricsMeasuredOnceThenRead() throws Exception {
        // Saving null under "fm" comes first, so the constructor below has no stored metrics and
        // must measure.
        Resources.getStore().openSink().save("fm", null);
        Font2 font = FontSet.getPlainFont();
        StorageBackend m = new StorageBackend(font, "fm", 1, 2);
        byte[] rec = Resources.getStore().openSink().read("fm");
        assertEquals(2, rec.length);
        assertTrue(rec[1] > 0 && rec[1] <= font.getHeight());
        // Worked example: with rec = {2, 11} and a font baseline of 10, the height is 14 and the
        // baseline is 9.
        assertEquals(rec[1] + 3, m.getHeight());
        assertEquals(font.getBaseline() - rec[0] + 1, m.getBaseline());
        int[] seen = {0, 0};
        Font2 spy = new Font2() {
            public int getHeight() { return font.getHeight(); }
            public int getBaseline() { return font.getBaseline(); }
            public int stringWidth(String s) { seen[0]++; return font.stringWidth(s); }
            public int charWidth(char c) { return font.charWidth(c); }
            public int getColorValue() { return font.getColorValue(); }
            public void drawString(GraphicsWrapper g, String s, int x, int y) { seen[1] = y; }
        };
        // seen[0] counts width measurements and seen[1] records the y passed to drawString. With
        // rec[0] = 2, drawing at y 20 must reach the font at 18.
        StorageBackend again = new StorageBackend(spy, "fm", 0, 0);
        assertEquals(0, seen[0]);
        assertEquals(rec[1], again.getHeight());
        again.drawString(null, "x", 0, 20);
        assertEquals(20 - rec[0], seen[1]);
    }
}
