package app.reader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Views of R.layout.activity_audio_book_player, in the order of their ids. The field names are the ones the
 * player code uses; each comment names the view.
 */
public final class PlayerViews {
    public final ScrollView scrollRoot;
    public final TextView title; // player_author
    public final View progressBar; // player_back_button
    public final TextView subtitle; // player_chapter
    public final ImageView icon; // player_cover
    public final TextView time; // player_elapsed
    public final TextView duration; // player_forward_button
    public final TextView artist; // player_more_button
    public final TextView album; // player_play_button
    public final Button playButton; // player_read_button
    public final TextView nextButton; // player_remaining
    public final TextView previousButton; // player_remaining_summary
    public final View root; // player_rewind_button
    public final View seekBar; // player_seek_bar
    public final View divider; // player_sleep_button
    public final View panel; // player_speed_button
    public final View controls; // player_title

    public PlayerViews(ScrollView scrollRoot, TextView author, ImageButton back, TextView chapter, ImageView cover,
                       TextView elapsed, TextView forward, TextView more, TextView play, Button read, TextView remaining,
                       TextView remainingSummary, TextView rewind, SeekBar seekBar, TextView sleep, TextView speed,
                       TextView bookTitle) {
        this.scrollRoot = scrollRoot;
        this.title = author;
        this.progressBar = back;
        this.subtitle = chapter;
        this.icon = cover;
        this.time = elapsed;
        this.duration = forward;
        this.artist = more;
        this.album = play;
        this.playButton = read;
        this.nextButton = remaining;
        this.previousButton = remainingSummary;
        this.root = rewind;
        this.seekBar = seekBar;
        this.divider = sleep;
        this.panel = speed;
        this.controls = bookTitle;
    }
}
