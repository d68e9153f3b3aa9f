package app.media;

import android.media.VolumeProvider;
import android.os.Build;
import android.os.Handler;

public final class VolumeHolder {
    /**
     * Mutable, but read only when the provider is first built, so later changes here do not reach
     * an existing provider through this class.
     */
    public int currentVolume;
    public final String mediaTag;
    public final int maxVolume;
    public final int controlType;
    public final Handler handler;
    public final ClientInfo controller;
    /**
     * Null until getVolumeProvider first runs, then reused on every later call.
     */
    public VolumeProvider volumeProvider;

    public VolumeHolder(int controlType, int maxVolume, int currentVolume, final String mediaTag, Handler handler, ClientInfo controller) {
        this.handler = handler;
        this.controller = controller;
        this.controlType = controlType;
        this.maxVolume = maxVolume;
        this.currentVolume = currentVolume;
        this.mediaTag = mediaTag;
    }

    /**
     * Builds the provider from the current field values on first call and returns the cached one
     * after that.
     */
    public final VolumeProvider getVolumeProvider() {
        if (volumeProvider == null) {
            // The provider variant that also takes the media tag is used only from API 30, where
            // VolumeProvider accepts a control id string; older versions get control type, max and
            // current volume only.
            if (Build.VERSION.SDK_INT >= 30) {
                int currentVolume = this.currentVolume;
                String mediaTag = this.mediaTag;
                int controlType = this.controlType;
                int maxVolume = this.maxVolume;
                volumeProvider = new p3.w0_2(this, controlType, maxVolume, currentVolume, mediaTag);
            } else {
                int maxVolume = this.maxVolume;
                int currentVolume = this.currentVolume;
                int controlType = this.controlType;
                volumeProvider = new p3.x0_2(this, controlType, maxVolume, currentVolume);
            }
        }
        return volumeProvider;
    }
}
