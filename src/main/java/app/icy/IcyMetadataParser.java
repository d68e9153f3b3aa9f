/*
 * Turns one raw ICY metadata buffer into a ParseResult holding an IcyMetadata. The bytes are
 * decoded as UTF-8, with ISO-8859-1 as the fallback. Semicolon-terminated key='value' pairs are
 * then scanned for the stream title and url. The raw bytes are kept in the result even when
 * decoding fails.
 */
package app.icy;

import decoding.DataSource;

import media.ParseResult;

import metadata.ViewBinder;

public final class IcyMetadataParser extends ViewBinder {

    /**
     * Lazy groups end each value at the first "';", so "StreamTitle='Song';StreamUrl='';" yields
     * ("StreamTitle","Song") and then ("StreamUrl","").
     */
    public static final java.util.regex.Pattern STREAM_INFO_PATTERN =
            java.util.regex.Pattern.compile("(.+?)='(.*?)';", java.util.regex.Pattern.DOTALL);
    /**
     * Decoders are stateful and belong to this parser instance, so every path resets them before
     * the next call.
     */
    public final java.nio.charset.CharsetDecoder utf8Decoder;
    public final java.nio.charset.CharsetDecoder latin1Decoder;

    @Override
    public final ParseResult parse(DataSource dataTarget, java.nio.ByteBuffer bufferToParse) {
        String dataString = null;
        final java.nio.charset.CharsetDecoder decoder =latin1Decoder;
        final java.nio.charset.CharsetDecoder utf8Decoder =this.utf8Decoder;

        // Try decoding as UTF-8 first and fall back to Latin-1 if the data can't be decoded.
        try {
            dataString = utf8Decoder.decode(bufferToParse).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            utf8Decoder.reset();
            // A failed decode has already advanced the buffer position, so the fallback must start
            // again from zero.
            bufferToParse.rewind();

            try {
                dataString = decoder.decode(bufferToParse).toString();
            } catch (java.nio.charset.CharacterCodingException e2) {
                decoder.reset();
                bufferToParse.rewind();
            } finally {
                decoder.reset();
                bufferToParse.rewind();
            }

        } finally {
            utf8Decoder.reset();
            // Rewinding here lets the copy below read from position zero up to the limit.
            bufferToParse.rewind();
        }
        final byte[] rawMetadata = new byte[bufferToParse.limit()];
        bufferToParse.get(rawMetadata);
        // When neither charset decodes, only the raw bytes are returned, with a null title and
        // url.
        if (dataString == null) {
            return new ParseResult(new IcyMetadata(rawMetadata, null, null));
        }
        final java.util.regex.Matcher matcher = STREAM_INFO_PATTERN.matcher(dataString);
        int i = 0;
        String streamTitle = null;
        String streamUrl = null;
        // Each search resumes at the end of the previous match; keys other than the two below are
        // ignored, and a repeated key keeps its last value.
        while (matcher.find(i)) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key != null) {
                String normalizedKey = android.support.v4.media.session.b_2.o0(key);
                // Keys are compared only after passing through o0, so the raw key text may differ
                // from these literals.
                switch (normalizedKey) {
                    case "streamtitle":
                        streamTitle = value;
                        break;
                    case "streamurl":
                        streamUrl = value;
                        break;
                }
            }
            i = matcher.end();
        }
            return new ParseResult(new IcyMetadata(rawMetadata, streamTitle, streamUrl));
    }

    public IcyMetadataParser() {
        utf8Decoder = java.nio.charset.StandardCharsets.UTF_8.newDecoder();
        latin1Decoder = java.nio.charset.StandardCharsets.ISO_8859_1.newDecoder();
    }

}
