package app.reader2;

import com.google.android.material.slider.Slider;
import com.caldeno.app.ui.reader.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Slider listener whose behaviour depends on kind. Kinds 0 and 1 send a FloatPreferenceUpdate of
 * the same kind, and kind 2 seeks in the book. The target must have the type its kind expects.
 */
public final class ReaderSliderListener implements Slider.OnChangeListener {

    public final int kind;
    public final Object target;

    public ReaderSliderListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onValueChange(Slider baseSlider, float value, boolean fromUser) {
        Slider slider = (Slider) baseSlider;
        switch (this.kind) {
            case 0: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                // Only user drags made outside a settings UI update change preferences. Values set
                // by code are ignored.
                if (fromUser && !readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new FloatPreferenceUpdate(0, value));
                }
                break;
            }
            case 1: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                if (fromUser && !readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new FloatPreferenceUpdate(1, value));
                }
                break;
            }
            case 2: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                // Seeking also needs the content to be ready, so dragging before the book loads
                // does nothing. For example, a slider value of 42 seeks to 0.42.
                if (fromUser && !readerActivity.isUpdatingProgressUi && readerActivity.isContentReady) {
                    ReaderWebController controller = readerActivity.webController;
                    if (controller != null) {
                        // The slider works in percent, the web view in a 0..1 fraction.
                        controller.navigateToProgress(value / 100.0f);
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webController");
                        throw null;
                    }
                }
                break;
            }
        }
    }
}
