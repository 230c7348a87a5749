package app.measure;

/** Measures the option rows of an options message (OptionsMessageViewHolder), which keeps one of its own. */
public class MeasureHelper {
}
