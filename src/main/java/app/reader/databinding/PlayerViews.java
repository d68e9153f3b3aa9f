/*
 * Holds the seventeen views of the audiobook player screen in public final fields, each set once
 * by the constructor from the argument of the same name. The root is a ScrollView. Play, rewind,
 * forward, speed, sleep and more are plain TextViews, back is an ImageButton and read is a Button,
 * so code that casts these fields or sets their listeners must follow these exact types.
 */
package app.reader.databinding;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Views of R.layout.activity_audio_book_player, in the order of their ids, each field named after its id.
 */
public final class PlayerViews {
    public final ScrollView scrollRoot;
    public final TextView playerAuthor;
    public final ImageButton playerBackButton;
    public final TextView playerChapter;
    public final ImageView playerCover;
    public final TextView playerElapsed;
    public final TextView playerForwardButton;
    public final TextView playerMoreButton;
    public final TextView playerPlayButton;
    public final Button playerReadButton;
    public final TextView playerRemaining;
    /**
     * A second remaining-time text, kept apart from playerRemaining, so the two can show different
     * things.
     */
    public final TextView playerRemainingSummary;
    public final TextView playerRewindButton;
    /**
     * The only view here that reports a drag position.
     */
    public final SeekBar playerSeekBar;
    public final TextView playerSleepButton;
    public final TextView playerSpeedButton;
    public final TextView playerTitle;

    /**
     * Seventeen positional parameters in field order. Button is a TextView subclass, so most of
     * them accept the same arguments, and a swapped pair compiles but binds the wrong view.
     */
    public PlayerViews(ScrollView scrollRoot, TextView playerAuthor, ImageButton playerBackButton, TextView playerChapter,
                       ImageView playerCover, TextView playerElapsed, TextView playerForwardButton, TextView playerMoreButton,
                       TextView playerPlayButton, Button playerReadButton, TextView playerRemaining,
                       TextView playerRemainingSummary, TextView playerRewindButton, SeekBar playerSeekBar,
                       TextView playerSleepButton, TextView playerSpeedButton, TextView playerTitle) {
        this.scrollRoot = scrollRoot;
        this.playerAuthor = playerAuthor;
        this.playerBackButton = playerBackButton;
        this.playerChapter = playerChapter;
        this.playerCover = playerCover;
        this.playerElapsed = playerElapsed;
        this.playerForwardButton = playerForwardButton;
        this.playerMoreButton = playerMoreButton;
        this.playerPlayButton = playerPlayButton;
        this.playerReadButton = playerReadButton;
        this.playerRemaining = playerRemaining;
        this.playerRemainingSummary = playerRemainingSummary;
        this.playerRewindButton = playerRewindButton;
        this.playerSeekBar = playerSeekBar;
        this.playerSleepButton = playerSleepButton;
        this.playerSpeedButton = playerSpeedButton;
        this.playerTitle = playerTitle;
    }
}
