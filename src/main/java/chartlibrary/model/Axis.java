package chartlibrary.model;

/**
 * A chart axis, drawn by hellocharts; its setters chain as this class.
 */
public class Axis extends lecho.lib.hellocharts.model.Axis {

    @Override
    public Axis setHasLines(boolean hasLines) {
        super.setHasLines(hasLines);
        return this;
    }

    @Override
    public Axis setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public Axis setTextColor(int textColor) {
        super.setTextColor(textColor);
        return this;
    }
}
