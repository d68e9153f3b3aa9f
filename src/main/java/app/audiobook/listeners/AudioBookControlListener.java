package app.audiobook.listeners;

import app.library.l_2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;
import com.caldeno.app.ui.reader.ReaderActivity;

import n.m_2;
import n.w_2;

import app.media.b0_2;
import app.media.c0_2;

import app.library.model.AudioBook;
import app.reader.databinding.PlayerViews;

import i.f;

import w6.g_2;

/**
 * Click handler for the player controls. action selects the control, and each instance is bound to
 * one activity.
 */
public final class AudioBookControlListener implements View.OnClickListener {
    public final int action;
    public final AudioBookPlayerActivity activity;

    public AudioBookControlListener(AudioBookPlayerActivity audioBookPlayerActivity, int action) {
        this.action = action;
        this.activity = audioBookPlayerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AudioBookPlayerActivity audioBookPlayerActivity = this.activity;
                float[] speeds = AudioBookPlayerActivity.SPEEDS;
                audioBookPlayerActivity.finish();
                return;
            case 1:
                AudioBookPlayerActivity playbackActivity = this.activity;
                c0_2 mediaController = playbackActivity.player;
                // Taps are ignored until a controller exists and the media has reported a positive
                // duration.
                if (mediaController == null || !playbackActivity.isAttached) {
                    return;
                }
                // If playing, pause. Otherwise resume, first rewinding to 0 when the state is 4,
                // the ended state, so play starts over.
                if (mediaController.S()) {
                    mediaController.Y();
                    // Pause only while the controller is connected
                    b0_2 controllerImpl = mediaController.d;
                    if (!controllerImpl.R()) {
                        m1.a_2.j("MediaController", "The controller is not connected. Ignoring pause().");
                    } else {
                        controllerImpl.Z();
                    }
                } else {
                    if (mediaController.b() == 4) {
                        mediaController.I(0L);
                    }
                    mediaController.u();
                }
                PlayerViews binding = playbackActivity.binding;
                if (binding != null) {
                    // The label is read back from the controller after the toggle, so it shows the
                    // new state.
                    binding.album.setText(mediaController.S() ? "Ⅱ" : "▶");
                    return;
                } else {
                    g_2.g("binding");
                    throw null;
                }
            case 2:
                AudioBookPlayerActivity rewindActivity = this.activity;
                float[] rewindSpeeds = AudioBookPlayerActivity.SPEEDS;
                // Rewind 15 s here. Case 3 jumps forward 30 s.
                rewindActivity.seekBy(-15000);
                return;
            case 3:
                AudioBookPlayerActivity forwardActivity = this.activity;
                float[] forwardSpeeds = AudioBookPlayerActivity.SPEEDS;
                forwardActivity.seekBy(30000);
                return;
            case 4:
                AudioBookPlayerActivity speedActivity = this.activity;
                // Cycle through the five playback speeds
                int nextSpeedIndex = speedActivity.speedIndex + 1;
                // The modulo assumes SPEEDS has exactly five entries. For example, index 4 wraps
                // back to 0.
                speedActivity.speedIndex = nextSpeedIndex % 5;
                float speed = AudioBookPlayerActivity.SPEEDS[speedActivity.speedIndex];
                PlayerViews speedBinding = speedActivity.binding;
                if (speedBinding == null) {
                    g_2.g("binding");
                    throw null;
                }
                ((TextView) speedBinding.controls).setText(AudioBookPlayerActivity.formatSpeed(speed) + "x");
                // The label changes even while detached. Only the controller's speed waits for
                // media with a known duration.
                if (speedActivity.isAttached) {
                    try {
                        c0_2 speedController = speedActivity.player;
                        if (speedController != null) {
                            speedController.d(speed);
                        }
                        return;
                    } catch (Throwable error) {
                        android.support.v4.media.session.b_2.t(error);
                        return;
                    }
                }
                return;
            case 5:
                AudioBookPlayerActivity timerActivity = this.activity;
                float[] timerSpeeds = AudioBookPlayerActivity.SPEEDS;
                String[] timerLabels = new String[]{"Выключен", "15 минут", "30 минут", "45 минут", "60 минут"};
                // The minutes match the labels index for index, and 0 is the off entry.
                int[] timerMinutes = {0, 15, 30, 45, 60};
                f dialogBuilder = new g5.b_2(timerActivity);
                i.b_2 alertParams = (i.b_2) dialogBuilder.k;
                alertParams.d = "Таймер сна";
                CharSequence[] timerItems = (CharSequence[]) timerLabels;
                // The dialog listener looks up the minutes by the tapped index.
                AudioBookDialogListener audioBookDialogListener = new AudioBookDialogListener(timerActivity, timerMinutes, 0);
                alertParams.l = timerItems;
                alertParams.n = audioBookDialogListener;
                dialogBuilder.k();
                return;
            case 6:
                AudioBookPlayerActivity context = this.activity;
                AudioBook audioBook = context.listener;
                if (audioBook != null) {
                    // Opens the linked e-book by sourceBookId. Nothing happens until the book is
                    // loaded.
                    context.startActivity(new Intent(context, (Class<?>) ReaderActivity.class).putExtra("book_id", audioBook.sourceBookId));
                    return;
                }
                return;
            default:
                AudioBookPlayerActivity menuActivity = this.activity;
                float[] menuSpeeds = AudioBookPlayerActivity.SPEEDS;
                l_2 popupMenu = new l_2(menuActivity, view);
                m_2 menu = (m_2) popupMenu.j_2;
                menu.a(0, 0, 0, "Начать сначала").p = new AudioBookMenuListener(menuActivity, 0);
                menu.a(0, 0, 0, "Открыть электронную книгу").p = new AudioBookMenuListener(menuActivity, 1);
                w_2 popupHelper = (w_2) popupMenu.k_2;
                // The menu is shown only if not already showing. A helper without an anchor throws
                // instead.
                if (!popupHelper.b()) {
                    if (popupHelper.e != null) {
                        popupHelper.d(0, 0, false, false);
                        return;
                    }
                    throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                }
                return;
        }
    }
}
