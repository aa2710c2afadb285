/*
 * Stores a double setting as its string value. On read it parses the string, falling back to the
 * default when the value is missing, unparseable or outside lowest to highest inclusive. The
 * editor is a JSpinner bounded to that range, with fraction digits chosen from the step and US
 * decimal symbols. verifyEntry checks the range, flushValueFromEditor writes the spinner value
 * back as a string, and resetEditorToDefault puts the default into the editor.
 */
package zenvavel.config;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Decimal number (real number, double) configuration entry implementation.
 *
 */
public class DecimalConfigEntry extends AbstractConfigEntry {

    private final double defaultValue;
    private final double lowest;
    private final double highest;
    private final double step;

    /**
     * Constructs DecimalConfigEntry.
     *
     * @param key entry key
     * @param name entry name
     * @param dflt default value
     * @param lo lowest allowed value
     * @param hi highest allowed value
     * @param step spinner step
     */
    public DecimalConfigEntry(String key, String name, double dflt, double lo, double hi, double step) {
        setEntryKey(key);
        defaultValue = dflt;
        lowest = lo;
        highest = hi;
        this.step = step;
        this.name = name;
    }

    @Override
    public int getAsInt() {
        // Rounds half up through Math.round: 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(getAsDouble());
    }

    @Override
    public boolean getAsBoolean() {
        // Goes through rounding, so 0.4 gives false and 0.6 gives true.
        return getAsInt() != 0;
    }

    @Override
    public String getAsString() {
        // Raw stored string, not parsed or range-checked, and possibly null.
        return getEntryValue();
    }

    @Override
    public double getAsDouble() {
        Double value;
        // The catch covers both a null value and an unparseable string.
        try {
            value = Double.valueOf(getEntryValue());
        } catch (Exception e) {
            value = defaultValue;
            return value;
        }
        if (value < lowest || value > highest) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DCE: ");
        sb.append(getEntryKey());
        sb.append('%');
        sb.append(defaultValue);
        sb.append(',');
        sb.append(lowest);
        sb.append(',');
        sb.append(highest);
        sb.append(',');
        sb.append("CurrentValue: ");
        sb.append(getAsDouble());
        return sb.toString();
    }

    @Override
    public JComponent createEntryEditor() {
        // Number of fraction digits needed to display the step.
        int decimalDigits = 1;
        int multiplier = 10;
        // Counts the fraction digits from the step. A step of 0.05 gives 0.5, then 5.0, so 2
        // digits; a step of 1.0 stays at 1 digit.
        while (step * multiplier < 1.0) {
            multiplier *= 10;
            decimalDigits++;
        }

        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMaximum(highest);
        model.setMinimum(lowest);
        model.setStepSize(step);
        model.setValue(getAsDouble()); // My value.

        // Ensure that buttons are always enabled.
        Object prev = model.getPreviousValue();
        Object next = model.getNextValue();
        if (prev != null) {
            model.setValue(prev);
        } else {
            model.setValue(next);
        }

        JSpinner spin = new JSpinner(model);
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spin);
        // Setting the minimum and maximum to the same count makes every value show exactly that
        // many digits.
        editor.getFormat().setMinimumFractionDigits(decimalDigits);
        editor.getFormat().setMaximumFractionDigits(decimalDigits);
        // Avoid that decimal separator is comma when user's locale demands it.
        editor.getFormat().setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        spin.setEditor(editor);

        // Puts the entry's own value back after the step above moved the model by one step.
        fillEntryEditor(spin);

        return spin;
    }

    @Override
    public String verifyEntry(JComponent c) {
        double val = 0.0;
        try {
            val = (Double) ((JSpinner) c).getValue();
        } catch (Exception e) {

            // This should never happen.
            return "Not double";
        }

        // Both bounds are inclusive. With a range of 0 to 10 the message ends in "|0.0,10.0|".
        if ((val >= lowest) && (val <= highest)) {
            return null;
        }
        return "Number out of interval range: |" + Double.toString(lowest) + "," + Double.toString(highest) + "|";
    }

    @Override
    public void flushValueFromEditor(JComponent c) {
        JSpinner spin = (JSpinner) c;

        Double cd = (Double) spin.getValue();
        // Double.toString gives a form such as "1.5", which getAsDouble parses back.
        setEntryValue(cd.toString());
    }

    @Override
    public void fillEntryEditor(JComponent c) {
        JSpinner spin = (JSpinner) c;

        spin.setValue(getAsDouble());
    }

    @Override
    public void resetEditorToDefault(JComponent c) {
        JSpinner spin = (JSpinner) c;
        // Changes only the editor; the stored value is unchanged until the edits are flushed.
        spin.setValue(defaultValue);
    }
}
