package zenvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Silence lists: the text the item panels edit, its stream form, and the silence chosen for a
 * block from the INIT locations it covers (tenths of a second, negative for a pause).
 */
class SilenceListTest {

    private static String values(SilenceList sl) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sl.getElementCount(); i++) {
            sb.append(sl.getSilenceValue(i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void textIsParsedToTenthsAndWrittenBackTheSameWay() {
        // Seconds to rounded tenths, P or p for a pause, a lone P repeats the previous duration
        assertEquals("30 13 -5 -5 0 0", values(SilenceList.createFromString("3, 1.25,0.5P,p,-1,x")));
        assertNull(SilenceList.createFromString("3,-1", true));
        assertNull(SilenceList.createFromString("3,x", true));
        assertEquals("-20", values(SilenceList.createFromString("2P", true)));

        SilenceList sl = SilenceList.createFromString("3,1.5,2P,0.5P,0");
        assertEquals("3,1.5,2P,0.5P,0", sl.toString());
        assertEquals(values(sl), values(SilenceList.createFromString(sl.toString(), true)));
        assertEquals("", new SilenceList().toString());
        assertEquals(0, sl.getSilenceValue(sl.getElementCount()));
    }

    @Test
    void streamKeepsANullListApartFromTheNextOne() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        SilenceList.writeToStreamFull(dos, null);
        SilenceList.writeToStreamFull(dos, new SilenceList(new int[] {12, -7}));
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
        assertNull(SilenceList.readFromStreamFull(dis));
        assertEquals("1.2,0.7P", SilenceList.readFromStreamFull(dis).toString());
    }

    @Test
    void blockSilenceComesFromTheInitLocationsItCovers() {
        int[] inits = {10, 20, 30};
        SilenceList sl = new SilenceList(new int[] {20, -30});
        // Covers 10 and 20: magnitudes add up or the largest wins, and a pause makes it negative
        assertEquals(-50, SilenceList.getSilenceForBlock(5, 25, inits, sl, 0, 100, true));
        assertEquals(-30, SilenceList.getSilenceForBlock(5, 25, inits, sl, 0, 100, false));
        assertEquals(-40, SilenceList.getSilenceForBlock(5, 25, inits, sl, 0, 40, true));
        assertEquals(20, SilenceList.getSilenceForBlock(10, 10, inits, sl, 0, 100, true));
        // A block covering no location gets nothing, not even the minimum
        assertEquals(0, SilenceList.getSilenceForBlock(0, 9, inits, sl, 15, 100, true));
        // Location 30 has no list entry: the block is padded to the minimum
        assertEquals(15, SilenceList.getSilenceForBlock(26, 40, inits, sl, 15, 100, true));
        // A padded pause stays a pause
        assertEquals(-15, SilenceList.getSilenceForBlock(0, 20, inits, new SilenceList(new int[] {0, -5}), 15, 100, true));
        assertEquals(0, SilenceList.getSilenceForBlock(0, 40, inits, null, 15, 100, true));
    }
}
