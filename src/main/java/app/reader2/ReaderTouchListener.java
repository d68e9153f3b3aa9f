package app.reader2;

import android.view.MotionEvent;
import android.view.View;

import app.reader.databinding.SettingsViews;
import com.caldeno.app.ui.reader.ReaderActivity;
import gesture.DoubleTapDetector;
import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

/**
 * Touch listener whose behaviour depends on mode: 0 tracks single taps for a ReaderActivity, and
 * any other value drives a DoubleTapDetector. The target must have the matching type, or the cast
 * throws ClassCastException. Every path returns false, so the event still reaches the view this is
 * attached to.
 */
public final class ReaderTouchListener implements View.OnTouchListener {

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
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                final ReaderActivity readerActivity2 = readerActivity;
                Lazy swipeThreshold = readerActivity.pageSwipeDetector;
                // Kept as an int flag, where 1 means an overlay is showing and blocks the tap.
                int overlayVisible = 0;
                Set set = ReaderActivity.handledActions;
                // A null event throws a NullPointerException here, before any tap state changes.
                Intrinsics.checkNotNull(motionEvent);
                switch (motionEvent.getActionMasked()) {
                    // A gesture is a tap candidate only if it starts with exactly one pointer. The
                    // down position and time are stored for the move and duration checks below.
                    case 0:
                        readerActivity2.isTapCandidate = motionEvent.getPointerCount() == 1;
                        readerActivity2.isTapMoved = false;
                        readerActivity2.touchDownX = motionEvent.getX();
                        readerActivity2.touchDownY = motionEvent.getY();
                        readerActivity2.touchDownTime = motionEvent.getEventTime();
                        break;
                    case 1:
                        // This is the press length in event-time milliseconds. Negative values
                        // fail the check below and are never handled.
                        long eventTime = motionEvent.getEventTime() - readerActivity2.touchDownTime;
                        // Taps are ignored while any overlay is visible.
                        SettingsViews settingsViews = readerActivity2.binding;
                        // binding is a lateinit field, so reading it before it is set throws
                        // UninitializedPropertyAccessException. Every binding and webController
                        // read in this method behaves the same way.
                        if (settingsViews == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        if (settingsViews.readerHeader.getVisibility() == 0) {
                            overlayVisible = 1;
                        } else {
                            SettingsViews settingsViews2 = readerActivity2.binding;
                            if (settingsViews2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            if (settingsViews2.readerSettingsOverlay.getVisibility() == 0) {
                                overlayVisible = 1;
                            } else {
                                SettingsViews settingsViews3 = readerActivity2.binding;
                                if (settingsViews3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                if (settingsViews3.readerContentsOverlay.getVisibility() == 0) {
                                    overlayVisible = 1;
                                } else {
                                    SettingsViews settingsViews4 = readerActivity2.binding;
                                    if (settingsViews4 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                        throw null;
                                    }
                                    if (settingsViews4.readerFooter.getVisibility() == 0) {
                                        overlayVisible = 1;
                                    } else {
                                        SettingsViews settingsViews5 = readerActivity2.binding;
                                        if (settingsViews5 == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                            throw null;
                                        }
                                        if (settingsViews5.readerProgress.getVisibility() == 0) {
                                            overlayVisible = 1;
                                        }
                                    }
                                }
                            }
                        }
                        SettingsViews settingsViews6 = readerActivity2.binding;
                        if (settingsViews6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // Taps on links, images or editable text are left to the web view.
                        int type = settingsViews6.readerWebView.getHitTestResult().getType();
                        // These numbers are WebView.HitTestResult type constants, so any change
                        // must keep them in step with that API.
                        boolean isContentHit = type == 7 || type == 8 || type == 9 || type == 4 || type == 2 || type == 3 || type == 5;
                        // A tap is handled only if all of these hold: it started with one pointer,
                        // it never moved past the threshold, it lasted 0 to 350 ms, the content is
                        // ready, taps are not suppressed, nothing is selected, no overlay is
                        // showing and the web view reported no content hit.
                        boolean shouldHandleTap = (!readerActivity2.isTapCandidate || readerActivity2.isTapMoved || eventTime < 0 || eventTime >= 351 || !readerActivity2.isContentReady || readerActivity2.tapsSuppressed || readerActivity2.activeSelection != null || overlayVisible != 0 || isContentHit) ? false : true;
                        // Both flags are cleared on every up, handled or not, so the next gesture
                        // starts from a clean state.
                        readerActivity2.isTapCandidate = false;
                        readerActivity2.isTapMoved = false;
                        if (shouldHandleTap) {
                            float x = motionEvent.getX();
                            SettingsViews settingsViews7 = readerActivity2.binding;
                            if (settingsViews7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            int width = settingsViews7.readerWebView.getWidth();
                            // The width is clamped to at least 1 so a view that has not been laid
                            // out gives no division by zero. For example, x = 300 on a width of
                            // 900 gives 0.333.
                            float fraction = x / (width >= 1 ? width : 1);
                            // The middle third toggles the controls, the outer thirds turn pages.
                            if (0.33333334f <= fraction && fraction <= 2.0f / 3.0f) {
                                readerActivity2.toggleControls();
                            } else if (readerActivity2.preferences.pageTurnMode.equals("tap") || readerActivity2.preferences.pageTurnMode.equals("tapSwipe")) {
                                // By default the left zone goes back and the right zone goes
                                // forward. invertZones swaps the two.
                                if (fraction < 1.0f / 3.0f) {
                                    if (readerActivity2.preferences.invertZones) {
                                        ReaderWebController readerHost2 = readerActivity2.webController;
                                        if (readerHost2 != null) {
                                            readerHost2.callJs("next");
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                                            throw null;
                                        }
                                    } else {
                                        ReaderWebController readerHost3 = readerActivity2.webController;
                                        if (readerHost3 != null) {
                                            readerHost3.callJs("previous");
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                                            throw null;
                                        }
                                    }
                                } else if (readerActivity2.preferences.invertZones) {
                                    ReaderWebController readerHost4 = readerActivity2.webController;
                                    if (readerHost4 != null) {
                                        readerHost4.callJs("previous");
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("webController");
                                        throw null;
                                    }
                                } else {
                                    ReaderWebController readerHost5 = readerActivity2.webController;
                                    if (readerHost5 != null) {
                                        readerHost5.callJs("next");
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("webController");
                                        throw null;
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Movement past the threshold on either axis, measured from the down
                        // point, ends the tap. The threshold is read from a Lazy, so it is
                        // computed on first use.
                        if (readerActivity2.isTapCandidate && (Math.abs(motionEvent.getX() - readerActivity2.touchDownX) > ((Number) swipeThreshold.getValue()).floatValue() || Math.abs(motionEvent.getY() - readerActivity2.touchDownY) > ((Number) swipeThreshold.getValue()).floatValue())) {
                            readerActivity2.isTapMoved = true;
                        }
                        break;
                    // Cancel (3) and a second pointer going down (5) both abandon the tap.
                    case 3:
                    case 5:
                        readerActivity2.isTapCandidate = false;
                        readerActivity2.isTapMoved = false;
                        break;
                }
                return false;
            default:
                DoubleTapDetector doubleTapDetector = (DoubleTapDetector) this.target;
                // Only an up event (action 1) counts.
                if (motionEvent.getAction() == 1) {
                    // This uses wall-clock time. A gap over 300 ms, or a clock that went
                    // backwards, clears the waiting flag before dispatch. For example, two ups 250
                    // ms apart leave the flag set when dispatchTap runs.
                    long elapsed = System.currentTimeMillis() - doubleTapDetector.lastTapTime;
                    if (elapsed < 0 || elapsed > 300) {
                        doubleTapDetector.awaitingSecondTap = false;
                    }
                    doubleTapDetector.dispatchTap();
                    // After every up, the detector waits for a second tap, timed from this moment.
                    doubleTapDetector.awaitingSecondTap = true;
                    doubleTapDetector.lastTapTime = System.currentTimeMillis();
                }
                return false;
        }
    }
}
