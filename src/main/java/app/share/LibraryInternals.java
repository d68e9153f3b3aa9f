/*
 * Gathers static platform helpers and the abstract callbacks of a drag helper. Most helpers branch
 * on Build.VERSION.SDK_INT. Newer releases call an API-specific helper. Older ones fall back to
 * reflection or a compat call, and return a neutral value when that fails. Three static fields
 * carry state across calls: reflectionAvailable disables the pre-29 drawing-order call after its
 * first NoSuchMethodError, and isTagEnabledMethod with traceTag cache the reflected trace lookup.
 * getHwDecoderSupport probes the decoders listed for the video/avc format for performance points.
 */
package app.share;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.view.View;

import collect.ImmutableList;
import collect.ImmutableListBuilder;
import collect.ImmutableListFactory;

import collections.CollectionsKt;

import com.caldeno.app.R;

import compat.PerformancePointHelper;
import compat.ViewTreeIterator;

import exceptions.MathUtils;

import media.Format;
import media.FormatBuilder;
import media.MimeTypes;

import mediacodec.CodecInfo;
import mediacodec.DecoderQueryException;
import mediacodec.MediaCodecUtil;

import pooling.PoolingContainerListenerHolder;

import savedstate.SavedStateRegistryOwner;

import app.sequences.ViewHierarchyIterator;

import tracing.TraceApi29Helper;

import transition.ViewGroupCompat;

import widget.EdgeEffectApi31Helper;
import widget.EdgeEffectCompat;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 * Library internals (ViewDragHelper.Callback, Trace, EdgeEffectCompat, emoji2, pooling container, Media3 decoder
 * checks) that no job reaches, kept out of the compile. The app's own helpers (setCoverImage, closeWithException)
 * are in app/share/ViewCompatUtils.java.
 */
public abstract class ViewCompatUtils {

    /**
     * Trace.beginSection rejects section names longer than 127 characters, so longer tags are cut:
     * a 200-character tag is traced as its first 127.
     */
    public static void beginTrace(final String tag) {
        android.os.Trace.beginSection((((tag.length() > 127)) ? (tag.substring(0, 127)) : (tag)));
    }

    /**
     * Shared by every setChildrenDrawingOrderEnabled call; nothing here sets it back to true, so
     * below API 29 the call stops being tried once it has failed.
     */
    public static boolean reflectionAvailable = true;

    // Returns 2 if a decoder covers the reference performance point, 1 if a decoder only
    // reports performance points, and 0 otherwise.
    public static int getHwDecoderSupport(boolean allowSoftware) {
        // A DecoderQueryException anywhere in the probe ends it with 0.
        try {
            final FormatBuilder formatBuilder = new FormatBuilder();
            formatBuilder.sampleMimeType = MimeTypes.k("video/avc");
            final Format format = new Format(formatBuilder);
            // With no sample MIME type nothing is queried and the result is 0.
            if (format.sampleMimeType != null) {
                final java.util.List mainInfos =
                        MediaCodecUtil.e(format.sampleMimeType, allowSoftware, false);
                final String alternativeMimeType =
                        MediaCodecUtil.c(format);
                // When MediaCodecUtil.c gives null, the empty ImmutableList.m is used, so only
                // mainInfos contribute decoders.
                final java.util.List alternativeInfos =
                        (alternativeMimeType == null) ?
                                (ImmutableList.m):
                                (MediaCodecUtil.e(alternativeMimeType, allowSoftware, false));
                // mainInfos are added first, so their decoders are checked before the alternative
                // ones.
                final ImmutableListBuilder builder = ImmutableListFactory.builder();
                builder.addAll(mainInfos);
                builder.addAll(alternativeInfos);
                final ImmutableList decoderInfos = builder.build();
                for (int i = 0; i < decoderInfos.l; i++) {
                    // Decoders with no capabilities, no video capabilities, or a null or empty
                    // performance-point list are skipped. The first decoder that has points
                    // decides the result, and later decoders are never looked at.
                    if (((CodecInfo) decoderInfos.get(i)).capabilities != null) {
                        final android.media.MediaCodecInfo.VideoCapabilities videoCapabilities =
                                (((CodecInfo) decoderInfos.get(i)).capabilities.getVideoCapabilities());
                        if (videoCapabilities != null) {
                            final java.util.List<android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint> performancePoints =
                                    videoCapabilities.getSupportedPerformancePoints();
                            if ((performancePoints == null)
                                    || (performancePoints.isEmpty())) {
                                continue;
                            }
                            PerformancePointHelper.prepare();
                            final android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint =
                                    PerformancePointHelper.createPerformancePoint();
                            // Any one of that decoder's points covering the reference point gives
                            // 2; if none does, the result is 1.
                            for (int i2 = 0; i2 < performancePoints.size(); i2++) {
                                if (performancePoints.get(i2).covers(performancePoint)) {
                                    return 2;
                                }
                            }
                            return 1;
                        }
                    }
                }
            }

        } catch (DecoderQueryException ignored) {}
        return 0;
    }

    /**
     * Subclasses return the left edge the dragged child may take; clampViewPositionVertical does
     * the same for the top edge.
     */
    public abstract int clampViewPositionHorizontal(final android.view.View child, final int left);

    public abstract int clampViewPositionVertical(final android.view.View child, final int top);

    /**
     * Empty by default, so a subclass overrides it only when edge touches matter to it.
     */
    public void onEdgeTouched(final android.view.View view, final int flags) {}
    public abstract void onViewDragStateChanged(final int flags);
    public abstract void onViewPositionChanged(final android.view.View ivw, final int left, final int top);
    public abstract void onViewReleased(final android.view.View rcv, final float x, final float y);

    // Horizontal drag range in pixels; 0 unless overridden.
    public int getViewHorizontalDragRange(final android.view.View child) {
        return 0;
    }

    // Vertical drag range in pixels; 0 unless overridden.
    public int getViewVerticalDragRange() {
        return 0;
    }

    public abstract boolean tryCaptureView(final android.view.View view, final int pointerId);

    /**
     * Stores the owner as the view's tag under the saved-state registry id, replacing any owner
     * stored earlier under that key.
     */
    public static void setViewTreeSavedStateRegistryOwner(android.view.View view, SavedStateRegistryOwner savedStateRegistryOwner) {
        view.setTag(com.caldeno.app.R.id.view_tree_saved_state_registry_owner, savedStateRegistryOwner);
    }

    /**
     * Filled on the first isTraceEnabled call below API 29 and reused afterwards, together with
     * traceTag.
     */
    public static Method isTagEnabledMethod = null;
    public static long traceTag;

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * From API 29 the call is made directly. Below it, the call is tried only while
     * reflectionAvailable holds, and a NoSuchMethodError clears that flag so later calls do
     * nothing.
     */
    public static void setChildrenDrawingOrderEnabled(android.view.ViewGroup viewGroup, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 29) {
            ViewGroupCompat.b(viewGroup, enabled);
        } else if (reflectionAvailable) {
            try {
                ViewGroupCompat.b(viewGroup, enabled);
            } catch (NoSuchMethodError e) {
                reflectionAvailable = false;
            }
        }
    }

    /**
     * EdgeEffect exposes its distance only from API 31, so older releases report 0.
     */
    public static float getEdgeEffectDistance(android.widget.EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31Helper.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    /**
     * On API 31 and later the helper's result is returned. Below that, the pull goes to
     * EdgeEffectCompat.a and the whole deltaDistance is returned, so a pull of 0.2 returns 0.2.
     */
    public static float onPullDistance(android.widget.EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31Helper.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectCompat.a(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    public static java.util.Set getEmojiConsistencySet() {
        try {
            // Looked up by reflection, so any failure, including the class being absent on the
            // running release, returns the empty set.
            Object invoke = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (invoke == null) {
                return java.util.Collections.EMPTY_SET;
            }
            java.util.Set set = (java.util.Set) invoke;
            java.util.Iterator it = set.iterator();
            // The set is returned only if every element is an int[]. The loop stops at the first
            // other element, so a set holding one String among int arrays yields the empty set.
            do {
                if (!it.hasNext()) {
                    return set;
                }
            } while (it.next() instanceof int[]);
            return java.util.Collections.EMPTY_SET;
        } catch (Throwable e) {
            return java.util.Collections.EMPTY_SET;
        }
    }

    public static void releasePoolingContainer(View view) {
        PoolingContainerListenerHolder poolingContainerListenerHolder;
        // The two iterators are linked to each other before the first hasNext; the loop then walks
        // the views under the given view.
        ViewHierarchyIterator viewHierarchyIterator = new ViewHierarchyIterator();
        ViewTreeIterator viewTreeIterator = new ViewTreeIterator(view, viewHierarchyIterator);
        viewTreeIterator.sequenceScope = viewHierarchyIterator;
        viewHierarchyIterator.nextStep = viewTreeIterator;
        while (viewHierarchyIterator.hasNext()) {
            View child = (View) viewHierarchyIterator.next();
            int tagKey = R.id.pooling_container_listener_holder_tag;
            Object tag = child.getTag(tagKey);
            // A view with no holder gets a new, empty one stored under the pooling tag, so every
            // visited view ends up carrying a holder.
            if (tag == null) {
                poolingContainerListenerHolder = new PoolingContainerListenerHolder();
                child.setTag(tagKey, poolingContainerListenerHolder);
            } else {
                poolingContainerListenerHolder = (PoolingContainerListenerHolder) tag;
            }
            ArrayList listeners = poolingContainerListenerHolder.listeners;
            int lastIndex = CollectionsKt.r0(listeners);
            if (-1 < lastIndex) {
                listeners.get(lastIndex).getClass();
                throw new ClassCastException();
            }
        }
    }

    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return TraceApi29Helper.isEnabled();
        }
        try {
            // The field and method are fetched only while isTagEnabledMethod is still null; later
            // calls reuse both.
            if (isTagEnabledMethod == null) {
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = Long.TYPE;
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
            }
            return (Boolean) isTagEnabledMethod.invoke(null, traceTag);
        } catch (Exception e) {
            // Failures to find or call the method are logged at verbose level and read as tracing
            // off. An exception thrown inside isTagEnabled itself is rethrown: a RuntimeException
            // as it is, anything else wrapped in a new RuntimeException.
            if (!(e instanceof InvocationTargetException)) {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
                return false;
            }
            Throwable cause = e.getCause();
            if (!(cause instanceof RuntimeException)) {
                throw new RuntimeException(cause);
            }
            throw ((RuntimeException) cause);
        }
    }
}
