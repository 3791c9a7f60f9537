/*
 * Checks TextInputForm's wrapping and fitting with F, a font that is 10 pixels wide per character
 * and 12 high. Every expected string can therefore be worked out by counting characters against
 * the width.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Text wrapping and fitting with a fixed-width font: every character is 10 wide. */
public class TextTest {
    static final Font2 F = new Font2() {
        public int getHeight() { return 12; }
        public int getBaseline() { return 10; }
        public int stringWidth(String s) { return 10 * s.length(); }
        public int charWidth(char c) { return 10; }
        public int getColorValue() { return 0; }
        public void drawString(GraphicsWrapper g, String s, int x, int y) { }
    };

    static String[] split(String s, int w, boolean newlines) {
        return TextInputForm.splitText(F, s, w, -1, null, newlines);
    }

    @Test
    public void splitTextWrapsAtWidthAndNewlines() {
        // 35 pixels fit 3 characters (30) but not 4 (40), so ten characters wrap into 3, 3, 3 and
        // 1.
        assertArrayEquals(new String[] {"abc", "def", "ghi", "j"}, split("abcdefghij", 35, false));
        // The spaces at the break are dropped rather than starting the next line.
        assertArrayEquals(new String[] {"abc", "def"}, split("abc  def", 35, false));
        assertArrayEquals(new String[] {"ab", "cd"}, split("ab\ncd", 100, true));
        // A leading newline gives an empty first line, and a width of 30 fits exactly 3
        // characters.
        assertArrayEquals(new String[] {"", "abc", "d"}, split("\nabcd", 30, true));
        assertArrayEquals(new String[] {"ab\ncd"}, split("ab\ncd", 100, false));
        assertArrayEquals(new String[] {"abc"}, split("abc", 30, false));
        // An empty string, or a width of zero, gives no lines at all.
        assertEquals(0, split("", 30, false).length);
        assertEquals(0, split("abc", 0, false).length);
    }

    @Test
    public void fitsTextToWidth() {
        // 55 pixels fit 5 characters. "..." takes 3 of them, leaving "ab".
        assertEquals("ab...", TextInputForm.truncate("abcdefgh", F, 55));
        assertEquals("abcd", TextInputForm.truncate("abcd", F, 60));
        assertEquals("..", TextInputForm.truncate("ab", F, 15));
        assertEquals(".", TextInputForm.truncate("a", F, 5));
        assertEquals("a b...", TextInputForm.ellipsize("a   bcdefgh", F, 60, true));
        // The suffix " (12)" (50 pixels) and "..." (30) leave 20 pixels for "In". At width 30 only
        // the first 3 characters of the suffix fit.
        assertEquals("In... (12)", TextInputForm.fitWithSuffix("Inbox folder (12)", F, 100));
        assertEquals(" (1", TextInputForm.fitWithSuffix("Inbox folder (12)", F, 30));
        assertEquals("Inbox...", TextInputForm.fitWithSuffix("Inbox folder", F, 80));
        // 100 pixels give 10 characters, kept as the head "d", "..." and the tail "nt.pdf". For
        // "report.backup", 90 pixels give "report..." and the extension is dropped.
        assertEquals("d...nt.pdf", TextInputForm.fitWithExtension("document.pdf", F, 100));
        assertEquals("report...", TextInputForm.fitWithExtension("report.backup", F, 90));
        // clipText cuts at 3 characters, because 35 pixels fit only 30, and adds no ellipsis.
        assertEquals("abc", TextInputForm.clipText("abcdef", F, 35));
    }
}
