/*
 * Wraps one Activity reference in an immutable holder object.
 */
package app.reader2;

import android.app.Activity;

public final class ActivityHolder {

    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
