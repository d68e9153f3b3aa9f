/*
 * Dispatcher is one callback object that stands in for many interfaces: extraction, sample
 * writing, bitmap scaling, player listeners, session controller and session tasks, time
 * conversion, track lists and IME content commits. Each instance keeps an immutable kind and
 * target. Each interface method casts target to the type its role expects, and some methods also
 * branch on kind. The two values must match the method that gets called, or a cast fails with
 * ClassCastException at call time. Instances hold no other state, so all effects land on the
 * target, the controller or the session passed in.
 */
package app.dispatch

import analytics.EventTime
import analytics.StatsCollector
import android.app.PendingIntent
import android.content.ClipData
import android.graphics.Bitmap
import android.media.session.MediaController
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import checks.Checks
import collections.ArrayFixedList
import collections.Combiner
import collections.FixedList
import collections.ItemResolver
import collections.ListBuilder
import collections.ListTransforms
import com.caldeno.app.ui.reader.ReaderActivity
import core.Completion
import encoding.ItemEncoder
import events.ListenerEvent
import extractor.CaptionPayloads
import extractor.PayloadConsumer
import extractor.StreamInfo
import functions.MapBuilder
import functions.Mapper
import image.ImageLoader
import inputmethod.ContentInfoSource
import layout.Padding
import mapping.ItemMapper
import media.AudioAttrs
import media.PlaybackParams
import media.PlayerListener
import media.TrackGroupInfo
import playback.DecoderStats
import playback.PlayerHolder
import readers.UserDataReader
import selection.SelectionParams
import selection.TrackEntry
import selection.TrackInfoFactory
import session.CommandButton
import session.ConnectionState
import session.ControllerImpl
import session.ControllerInfo
import session.ControllerTask
import session.PositionChecks
import session.ResultFactory
import session.ResultTask
import session.SessionImpl
import session.SessionPosition
import session.SessionResult
import session.SessionStub
import session.SessionTask
import session.SessionToken
import text.CueList
import util.ByteReader
import util.Logs
import util.Numbers
import util.TimeConverter
import util.ValueConsumer
import view.ContentBuilder
import view.ContentReceiving
import view.InsetsHolder
import view.InsetsListener
import view.LegacyContentBuilder
import widget.ContentWrapper
import widget.ReaderEditText
import kotlin.math.min

/**
 * kind only matters to the methods that switch on it. target has no fixed type: each branch
 * decides what it must be.
 */
class Dispatcher(@JvmField val kind: Int, @JvmField val target: Any?) : ValueConsumer, Combiner, PayloadConsumer,
    ListenerEvent, ControllerTask, ResultTask, SessionTask, Mapper, InsetsListener, TimeConverter, TrackInfoFactory {

    /**
     * kind is fixed at 9, so run handles this instance in its else branch as a session-activity
     * update carrying the PendingIntent.
     */
    constructor(ignoredKind: Int, pendingIntent: PendingIntent) : this(9, pendingIntent)

    constructor(eventTime: EventTime, target: Any?, timeMs: Long) : this(21, target)

    /**
     * kind 20 makes invoke add this DecoderStats' buffer counts into a StatsCollector listener.
     */
    constructor(eventTime: EventTime, stats: DecoderStats) : this(20, stats)

    override fun consume(timeUs: Long, data: ByteReader) {
        when (kind) {
            // kind 5 parses the payload as SEI, and every other kind parses it as user data. Both
            // write into the same reader outputs.
            5 -> CaptionPayloads.consumeSei(timeUs, data, (target as UserDataReader).outputs)
            else -> CaptionPayloads.consumeUserData(timeUs, data, (target as UserDataReader).outputs)
        }
    }

    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                val writer = target as SampleWriter
                val timed = value as TimedItems
                // Each sample is always kept in writer.samples but is written out only when no
                // seek is set or the item ends at or after the seek time. For example, with the
                // seek at 5000000 µs, an item ending at 4000000 µs is stored but not written.
                val sample = EncodedSample(timed.startTimeUs, ItemEncoder.encode(timed.items, timed.durationUs))
                writer.samples.add(sample)
                val seekTimeUs = writer.seekTimeUs
                // -9223372036854775807L marks an unset seek time.
                if (seekTimeUs == -9223372036854775807L || timed.endTimeUs >= seekTimeUs) {
                    writer.writeSample(sample)
                }
            }
            else -> (target as ListBuilder).add(value as TimedItems)
        }
    }

    override fun apply(input: Any?): Any? {
        val loader = target as ImageLoader
        var bitmap = input as Bitmap
        val maxSize = loader.maxSize
        // Downscaling keeps the aspect ratio by applying the smaller of the two ratios to both
        // sides. For example, maxSize 1024 and 4000x2000 gives scale 0.256 and a 1024x512 bitmap.
        if (bitmap.width > maxSize || bitmap.height > maxSize) {
            val width = bitmap.width.toFloat()
            val height = bitmap.height.toFloat()
            val scale = min(maxSize / width, maxSize / height)
            bitmap = Bitmap.createScaledBitmap(bitmap, (width * scale).toInt(), (height * scale).toInt(), true)
        }
        // On API 31 and later the bitmap is turned into its shared, immutable form with asShared.
        return if (Build.VERSION.SDK_INT >= 31) bitmap.asShared() else bitmap
    }

    /**
     * Kinds with no branch here, including 21, deliver nothing to the listener.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            15 -> (listener as PlayerListener).onAudioAttrsChanged(target as AudioAttrs)
            16 -> (listener as PlayerListener).onCues(target as CueList)
            // The volume is read from the player when the event is dispatched, not when this
            // object was built.
            17 -> (listener as PlayerListener).onDeviceVolumeChanged((target as PlayerHolder).player.deviceVolume)
            18 -> (listener as PlayerListener).onPlaybackParamsChanged(target as PlaybackParams)
            20 -> {
                val stats = target as DecoderStats
                val collector = listener as StatsCollector
                // Counts add up across events rather than replace earlier values.
                collector.droppedBuffers += stats.droppedBuffers
                collector.skippedBuffers += stats.skippedBuffers
            }
            else -> {}
        }
    }

    override fun run(controller: ControllerImpl) {
        when (kind) {
            7 -> {
                val state = target as ConnectionState
                val token = controller.token
                val sessionController = controller.sessionController
                // A controller that already has a session treats a second connection result as an
                // error and releases itself, leaving its current state as it was.
                if (controller.session != null) {
                    Logs.warn("MCImplBase", "Cannot be notified about the connection result many times. Probably a bug or malicious app.")
                    sessionController.release()
                } else {
                    val buttons = state.commandButtons
                    val extras = state.sessionExtras
                    controller.session = state.session
                    controller.sessionActivity = state.sessionActivity
                    controller.sessionCommands = state.sessionCommands
                    controller.commandsFromSession = state.playerCommandsFromSession
                    controller.commandsFromPlayer = state.playerCommandsFromPlayer
                    // The order matters: the intersected commands feed resolveButtons, and
                    // resolvedButtons then feeds resolveLayout.
                    controller.intersectedCommands = ControllerImpl.intersect(controller.commandsFromSession, controller.commandsFromPlayer)
                    controller.customLayout = state.customLayout
                    controller.mediaButtonPreferences = state.mediaButtonPreferences
                    controller.resolvedButtons = ControllerImpl.resolveButtons(
                        controller.mediaButtonPreferences, controller.customLayout,
                        controller.sessionCommands, controller.intersectedCommands, extras
                    )
                    controller.resolvedLayout = ControllerImpl.resolveLayout(
                        controller.resolvedButtons, controller.customLayout, extras,
                        controller.sessionCommands, controller.intersectedCommands
                    )
                    // Custom actions keyed by name; the built map is not kept.
                    val actions = MapBuilder(4)
                    for (index in 0 until buttons.size) {
                        val button = buttons[index] as CommandButton
                        val command = button.command
                        // Only buttons with a command whose code is 0 are keyed by their custom
                        // action.
                        if (command != null && command.commandCode == 0) {
                            actions.put(command.customAction, button)
                        }
                    }
                    actions.build(true)
                    controller.playerInfo = state.playerInfo
                    // The platform token reported by the session is preferred, and the original
                    // token's platform token is the fallback. When both are null, no platform
                    // MediaController is created.
                    val platformToken = state.platformToken ?: token.impl.getPlatformToken()
                    if (platformToken != null) {
                        controller.platformController = MediaController(controller.context, platformToken)
                    }
                    // If the binder is already dead, the controller is released and returns before
                    // connectedToken is set and onConnected is called, so listeners never see a
                    // connection.
                    try {
                        state.session.asBinder().linkToDeath(controller.deathRecipient, 0)
                    } catch (e: RemoteException) {
                        sessionController.release()
                        return
                    }
                    // The connected token takes uid and package from the original token and the
                    // versions, binder and extras from the connection state.
                    controller.connectedToken = SessionToken(
                        token.impl.getUid(), state.libraryVersion, state.interfaceVersion,
                        token.impl.getPackageName(), state.session, state.tokenExtras, platformToken
                    )
                    controller.connectionExtras = extras
                    sessionController.onConnected()
                }
            }
            8 -> {
                val position = target as SessionPosition
                // Position updates are ignored while requests are pending. They apply only with a
                // strictly later event time that PositionChecks also judges newer.
                if (controller.isConnected() && controller.pendingRequests.isEmpty()) {
                    val current = controller.playerInfo.sessionPosition
                    if (current.eventTimeMs < position.eventTimeMs && PositionChecks.isNewer(position, current)) {
                        controller.playerInfo = controller.playerInfo.withSessionPosition(position)
                    }
                }
            }
            else -> {
                // A null activity is allowed. Listeners hear only of real changes, and checkState
                // requires the call to run on the application handler's looper thread.
                val pendingIntent = target as PendingIntent?
                if (controller.isConnected() && controller.sessionActivity != pendingIntent) {
                    controller.sessionActivity = pendingIntent
                    val sessionController = controller.sessionController
                    Checks.checkState(Looper.myLooper() === sessionController.applicationHandler.looper)
                    sessionController.listener.onSessionActivityChanged(sessionController, pendingIntent)
                }
            }
        }
    }

    /**
     * The result is forwarded to a ValueConsumer target, which is another accept implementation.
     */
    override fun onDone(result: SessionResult, info: ControllerInfo) {
        (target as ValueConsumer).accept(result)
    }

    override fun convert(timeUs: Long): Long {
        val info = target as StreamInfo
        // Microseconds become a sample index clamped to the range from 0 to totalSamples - 1. For
        // example, 1500000 µs at 44100 Hz gives 66150.
        return Numbers.constrain(timeUs * info.sampleRate / 1000000L, 0L, info.totalSamples - 1L)
    }

    override fun handle(session: SessionImpl, info: ControllerInfo, sequence: Int): Any? {
        return when (kind) {
            // Kind 10 sets the items. Other kinds run the wrapped task and send result code 0
            // unless the session is released, and they return Completion.INSTANCE either way.
            10 -> session.setItems(info, target as FixedList)
            else -> {
                val task = target as SessionTask
                if (!session.isReleased()) {
                    task.onDone(session.result, info)
                    SessionStub.sendResult(session, info, sequence, ResultFactory(0))
                }
                Completion.INSTANCE
            }
        }
    }

    override fun combine(first: Any?, second: Any?): Any? {
        val resolver = target as ItemResolver
        val list = second as List<*>
        val factory = resolver.factory
        // Each element of the second list is mapped through an ItemMapper built from the
        // resolver's factory and the first value.
        return ListTransforms.transform(ItemMapper(factory, first), list)
    }

    override fun create(rendererIndex: Int, group: TrackGroupInfo, support: IntArray): ArrayFixedList {
        val params = target as SelectionParams
        val builder = FixedList.builder()
        // support must hold at least group.length entries, one support level per track index.
        for (index in 0 until group.length) {
            builder.add(TrackEntry(rendererIndex, group, index, params, support[index]))
        }
        return builder.build()
    }

    fun commitContent(content: ContentWrapper, flags: Int, opts: Bundle?): Boolean {
        val editText = target as ReaderEditText
        val sdk = Build.VERSION.SDK_INT
        var extras: Bundle? = opts
        // When flag bit 1 is set on API 25 and later, read permission is requested first, and a
        // failure rejects the commit with false. The extras are copied into a new Bundle so the
        // caller's opts is never changed.
        if (sdk >= 25 && (flags and 1) != 0) {
            try {
                (content.impl as ContentInfoSource).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val info = (content.impl as ContentInfoSource).getInputContentInfo() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        val source = content.impl as ContentInfoSource
        val clip = ClipData(source.getDescription(), ClipData.Item(source.getContentUri()))
        val builder: ContentBuilder
        // API 31 and later build through ContentWrapper and older releases use the legacy builder.
        // Both use source value 2.
        if (sdk >= 31) {
            builder = ContentWrapper(clip, 2)
        } else {
            val legacy = LegacyContentBuilder()
            builder = legacy
            legacy.clip = clip
            legacy.source = 2
        }
        builder.setLinkUri(source.getLinkUri())
        builder.setExtras(extras)
        // The result is true only when performReceiveContent returns null.
        return ContentReceiving.performReceiveContent(editText, builder.build()) == null
    }
}
