/*
 * Holds the locals of one suspended run of AudioBookGenerationService.generateAudiobook so they
 * survive across suspension points. When the run resumes, invokeSuspend stores the resumed value
 * in result, sets the top bit of stateFlags and calls generateAudiobook again with this object,
 * which lets that method pick up from the saved fields.
 */
package app.audiobook.background;

import app.library.model.AudioBook;

import com.caldeno.app.audiobook.AudioBookGenerationService;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AudioBookGenerationContinuation extends ContinuationImpl {
    public int chunkIndex;
    public long offset;
    public String filePath;
    public File audioFile;
    public File tempFile;
    public AudioBookGenerationService owner;
    public AudioBook audioBook;
    public Object result;
    /**
     * The top bit (Integer.MIN_VALUE) is set on each resume; the lower bits are left to
     * generateAudiobook.
     */
    public int stateFlags;
    /**
     * The receiver passed to generateAudiobook on every resume, separate from the saved owner
     * field.
     */
    public final AudioBookGenerationService service;

    public AudioBookGenerationContinuation(AudioBookGenerationService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        stateFlags |= Integer.MIN_VALUE;
        return AudioBookGenerationService.generateAudiobook(service, 0L, this);
    }
}
