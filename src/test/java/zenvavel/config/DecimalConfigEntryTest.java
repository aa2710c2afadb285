/*
 * Checks the decimal entry: its spinner takes its fraction digits from the step, verifyEntry
 * refuses values outside the range, and the getters fall back to the default when the stored text
 * is out of range or null. Resetting the editor to the default leaves the stored value alone until
 * a flush.
 */
package zenvavel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/**
 * The decimal entry of Preferences (silences in seconds): its spinner shows as many fraction
 * digits as the step needs, out-of-range values are refused, and stored text reads back.
 */
class DecimalConfigEntryTest {

    @Test
    void spinnerFollowsTheStepAndOnlyValuesInRangeAreKept() {
        // Default 5, range 0 to 60, step 0.1, which needs one fraction digit.
        DecimalConfigEntry silence = new DecimalConfigEntry("silence", "Silence", 5, 0, 60, 0.1);
        silence.setEntryValue("2.5");
        JSpinner spin = (JSpinner) silence.createEntryEditor();
        assertEquals(2.5, spin.getValue());
        JSpinner.NumberEditor ed = (JSpinner.NumberEditor) spin.getEditor();
        assertEquals(1, ed.getFormat().getMaximumFractionDigits());
        // The integer view rounds, so 2.5 gives 3; getAsBoolean is expected true here and false
        // for 0.25 below, which rounds to 0.
        assertEquals(3, silence.getAsInt());
        assertTrue(silence.getAsBoolean());

        spin.setValue(75.0);
        assertTrue(silence.verifyEntry(spin).startsWith("Number out of interval range"));
        // 0.25 is not a multiple of the step but lies in range, so it is accepted and stored as
        // written.
        spin.setValue(0.25);
        assertNull(silence.verifyEntry(spin));
        silence.flushValueFromEditor(spin);
        assertEquals("0.25", silence.getAsString());
        assertFalse(silence.getAsBoolean());
        silence.resetEditorToDefault(spin);
        assertEquals(5.0, spin.getValue());
        assertEquals(0.25, silence.getAsDouble(), "only the editor is reset");

        // 75 is above 60 and null holds no value, so both read back as the default 5.0.
        silence.setEntryValue("75");
        assertEquals(5.0, silence.getAsDouble());
        silence.setEntryValue(null);
        assertEquals(5.0, silence.getAsDouble());

        // Step 0.05 needs two fraction digits, and the format uses a dot as separator.
        DecimalConfigEntry fine = new DecimalConfigEntry("fine", "Fine", 1, 0, 2, 0.05);
        JSpinner.NumberEditor fineEd = (JSpinner.NumberEditor) ((JSpinner) fine.createEntryEditor()).getEditor();
        assertEquals(2, fineEd.getFormat().getMaximumFractionDigits());
        assertEquals('.', fineEd.getFormat().getDecimalFormatSymbols().getDecimalSeparator());
    }
}
