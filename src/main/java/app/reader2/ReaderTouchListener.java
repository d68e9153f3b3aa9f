/*
 * Two touch handlers chosen by mode. Mode 0 watches the reader web view's touch stream, records
 * the down event in fields of ReaderActivity, marks the gesture as moved once it passes the touch
 * slop, and on release either toggles the controls or turns a page through the web controller when
 * the release qualifies as a tap. Any other mode feeds release events to a DoubleTapDetector. Both
 * return false, so the touched view still receives every event.
 */
package app.reader2;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import app.reader.databinding.SettingsViews;
import com.caldeno.app.ui.reader.ReaderActivity;
import gesture.DoubleTapDetector;
import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderTouchListener implements View.OnTouchListener {

    /**
     * 0 selects the tap handler with a ReaderActivity target; every other value treats target as a
     * DoubleTapDetector, so a mismatched target throws ClassCastException on the first event.
     */
    public final int mode;
    public final Object target;

    public ReaderTouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                ReaderActivity activity = (ReaderActivity) this.target;
                // touchSlop is a Lazy read as a Number, so its value is computed on first use and
                // then compared against movement on each axis.
                Lazy swipeThreshold = activity.touchSlop;
                // Becomes 1 when any of five overlay views is visible; checked only on release.
                int overlayVisible = 0;
                Intrinsics.checkNotNull(motionEvent);
                switch (motionEvent.getActionMasked()) {
                    // ACTION_DOWN: a gesture can become a tap only if it starts with exactly one
                    // pointer; position and event time are recorded for the release check.
                    case 0:
                        activity.isTapCandidate = motionEvent.getPointerCount() == 1;
                        activity.isTapMoved = false;
                        activity.touchDownX = motionEvent.getX();
                        activity.touchDownY = motionEvent.getY();
                        activity.touchDownTime = motionEvent.getEventTime();
                        break;
                    case 1:
                        // Press duration in event-time milliseconds, measured from the recorded
                        // down time.
                        long eventTime = motionEvent.getEventTime() - activity.touchDownTime;
                        // Taps are ignored while any overlay is visible.
                        SettingsViews settingsViews = activity.binding;
                        if (settingsViews == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // Visibility is tested in the order header, settings overlay, contents
                        // overlay, footer, progress, and the test stops at the first visible one.
                        if (settingsViews.readerHeader.getVisibility() == View.VISIBLE) {
                            overlayVisible = 1;
                        } else {
                            SettingsViews settingsViews2 = activity.binding;
                            if (settingsViews2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            if (settingsViews2.readerSettingsOverlay.getVisibility() == View.VISIBLE) {
                                overlayVisible = 1;
                            } else {
                                SettingsViews settingsViews3 = activity.binding;
                                if (settingsViews3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                if (settingsViews3.readerContentsOverlay.getVisibility() == View.VISIBLE) {
                                    overlayVisible = 1;
                                } else {
                                    SettingsViews settingsViews4 = activity.binding;
                                    if (settingsViews4 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                        throw null;
                                    }
                                    if (settingsViews4.readerFooter.getVisibility() == View.VISIBLE) {
                                        overlayVisible = 1;
                                    } else {
                                        SettingsViews settingsViews5 = activity.binding;
                                        if (settingsViews5 == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                            throw null;
                                        }
                                        if (settingsViews5.readerProgress.getVisibility() == View.VISIBLE) {
                                            overlayVisible = 1;
                                        }
                                    }
                                }
                            }
                        }
                        SettingsViews settingsViews6 = activity.binding;
                        if (settingsViews6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // Taps on links, images or editable text are left to the web view.
                        int type = settingsViews6.readerWebView.getHitTestResult().getType();
                        boolean isContentHit = type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                                || type == WebView.HitTestResult.EDIT_TEXT_TYPE || type == WebView.HitTestResult.EMAIL_TYPE
                                || type == WebView.HitTestResult.PHONE_TYPE || type == WebView.HitTestResult.GEO_TYPE
                                || type == WebView.HitTestResult.IMAGE_TYPE;
                        // A release becomes a tap only when it began as a single-pointer
                        // candidate, never moved past the slop, lasted 0 to 350 ms inclusive, the
                        // content is ready, taps are not suppressed, no text selection is active,
                        // no overlay shows and the hit is not a content item; for example a 351 ms
                        // press is rejected.
                        boolean shouldHandleTap = (!activity.isTapCandidate || activity.isTapMoved || eventTime < 0 || eventTime >= 351 || !activity.isContentReady || activity.tapsSuppressed || activity.activeSelection != null || overlayVisible != 0 || isContentHit) ? false : true;
                        // Both flags are cleared on every release, accepted or not, so the next
                        // gesture must begin with a fresh down event.
                        activity.isTapCandidate = false;
                        activity.isTapMoved = false;
                        if (shouldHandleTap) {
                            float x = motionEvent.getX();
                            SettingsViews settingsViews7 = activity.binding;
                            if (settingsViews7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            int width = settingsViews7.readerWebView.getWidth();
                            // Width is clamped to at least 1, so a view that has no width yet
                            // gives no division by zero; for example x = 540 on a 1080-wide view
                            // gives 0.5.
                            float fraction = x / (width >= 1 ? width : 1);
                            // The middle third toggles the controls, the outer thirds turn pages.
                            if (0.33333334f <= fraction && fraction <= 2.0f / 3.0f) {
                                activity.toggleControls();
                            } else if (activity.preferences.pageTurnMode.equals("tap") || activity.preferences.pageTurnMode.equals("tapSwipe")) {
                                // The left zone calls previous and the right zone calls next;
                                // invertZones swaps the two. A null webController throws
                                // UninitializedPropertyAccessException.
                                if (fraction < 1.0f / 3.0f) {
                                    if (activity.preferences.invertZones) {
                                        ReaderWebController controller = activity.webController;
                                        if (controller != null) {
                                            controller.callJs("next");
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                                            throw null;
                                        }
                                    } else {
                                        ReaderWebController controller = activity.webController;
                                        if (controller != null) {
                                            controller.callJs("previous");
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                                            throw null;
                                        }
                                    }
                                } else if (activity.preferences.invertZones) {
                                    ReaderWebController controller = activity.webController;
                                    if (controller != null) {
                                        controller.callJs("previous");
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("webController");
                                        throw null;
                                    }
                                } else {
                                    ReaderWebController controller = activity.webController;
                                    if (controller != null) {
                                        controller.callJs("next");
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("webController");
                                        throw null;
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // ACTION_MOVE: movement beyond the slop on either axis alone marks the
                        // gesture as moved; once set, the flag stays until the next release or
                        // cancel.
                        if (activity.isTapCandidate && (Math.abs(motionEvent.getX() - activity.touchDownX) > ((Number) swipeThreshold.getValue()).floatValue() || Math.abs(motionEvent.getY() - activity.touchDownY) > ((Number) swipeThreshold.getValue()).floatValue())) {
                            activity.isTapMoved = true;
                        }
                        break;
                    // ACTION_CANCEL and ACTION_POINTER_DOWN both end the tap candidate, so a
                    // second finger turns the gesture into a non-tap.
                    case 3:
                    case 5:
                        activity.isTapCandidate = false;
                        activity.isTapMoved = false;
                        break;
                }
                return false;
            default:
                DoubleTapDetector doubleTapDetector = (DoubleTapDetector) this.target;
                // Only an up event counts.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Uses wall-clock time, so a negative gap from a clock change is treated like
                    // a gap of over 300 ms.
                    long elapsed = System.currentTimeMillis() - doubleTapDetector.lastTapTime;
                    if (elapsed < 0 || elapsed > 300) {
                        doubleTapDetector.awaitingSecondTap = false;
                    }
                    // dispatchTap runs with awaitingSecondTap still true only when this release
                    // comes within 300 ms of the previous one; afterwards the flag is set and the
                    // time stored for the next release.
                    doubleTapDetector.dispatchTap();
                    doubleTapDetector.awaitingSecondTap = true;
                    doubleTapDetector.lastTapTime = System.currentTimeMillis();
                }
                return false;
        }
    }
}
