/*
 * Encodes a journal as an ASCII header line followed by frames, each made of a decimal length, a
 * tab, eight hex CRC32 digits, a tab, the payload bytes and a newline, and decodes such a document
 * back into payloads. decode walks the frames after the header and tracks validLength, the offset
 * just past the last accepted frame. An incomplete final frame is reported as a truncated tail
 * together with the payloads read so far. A bad frame followed by a newline instead raises
 * JournalCorruptionException. Payload bytes are never searched for separators, so a payload may
 * contain tabs and newlines.
 */
package fr.renrenix.rp.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.CRC32;

final class MineClaimJournalCodec {
    /**
     * decode requires the document to begin with exactly these bytes, trailing newline included.
     */
    static final byte[] HEADER = "RENRENIX-MINE-CLAIMS\t2\n".getBytes(StandardCharsets.US_ASCII);

    private MineClaimJournalCodec() {
    }

    static byte[] encodeFrame(byte[] payload) {
        // Empty payloads are refused, in line with decode, which treats a zero length as
        // corruption.
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("A journal payload cannot be empty");
        }
        CRC32 checksum = new CRC32();
        checksum.update(payload);
        // toHexDigits on the int form of the checksum gives exactly eight lowercase digits, the
        // width decode checks. A payload "ab" becomes "2", a tab, eight hex digits, a tab, "ab"
        // and a newline.
        String prefix = payload.length + "\t"
                + HexFormat.of().toHexDigits((int) checksum.getValue())
                + "\t";
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.US_ASCII);
        // The extra byte holds the newline that decode expects directly after the payload.
        byte[] frame = new byte[prefixBytes.length + payload.length + 1];
        System.arraycopy(prefixBytes, 0, frame, 0, prefixBytes.length);
        System.arraycopy(payload, 0, frame, prefixBytes.length, payload.length);
        frame[frame.length - 1] = '\n';
        return frame;
    }

    /**
     * An empty list yields only the header, which decodes to no payloads with validLength equal to
     * the header length.
     */
    static byte[] encodeDocument(List<byte[]> payloads) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.writeBytes(HEADER);
        for (byte[] payload : payloads) {
            output.writeBytes(encodeFrame(payload));
        }
        return output.toByteArray();
    }

    static DecodedDocument decode(byte[] document) throws JournalCorruptionException {
        if (document == null || document.length < HEADER.length || !startsWith(document, HEADER)) {
            throw new JournalCorruptionException("missing or invalid journal header");
        }
        List<byte[]> payloads = new ArrayList<>();
        int offset = HEADER.length;
        // validLength advances only after a frame passes every check, so it always points just
        // past the last accepted frame.
        int validLength = offset;
        while (offset < document.length) {
            // Each field ends at the next tab after its start; a missing tab counts as a torn tail
            // only if no newline follows.
            int lengthSeparator = indexOf(document, (byte) '\t', offset);
            if (lengthSeparator < 0) {
                return truncatedOrCorrupt(document, offset, validLength, payloads,
                        "missing record length separator", null);
            }
            int checksumSeparator = indexOf(document, (byte) '\t', lengthSeparator + 1);
            if (checksumSeparator < 0) {
                return truncatedOrCorrupt(document, offset, validLength, payloads,
                        "missing record checksum separator", null);
            }
            int payloadLength;
            try {
                String lengthText = ascii(document, offset, lengthSeparator);
                // Only ASCII digits pass, so signs and spaces are rejected before parseInt, and a
                // value too large for an int also lands in the catch.
                if (lengthText.isEmpty() || !allDecimalDigits(lengthText)) {
                    throw new NumberFormatException("not decimal");
                }
                payloadLength = Integer.parseInt(lengthText);
            } catch (NumberFormatException exception) {
                return truncatedOrCorrupt(document, offset, validLength, payloads,
                        "invalid record length", exception);
            }
            // Digits alone can still give 0, which is always corruption, even in the last frame.
            if (payloadLength <= 0) {
                throw new JournalCorruptionException("non-positive record length");
            }
            String checksumText = ascii(document, lengthSeparator + 1, checksumSeparator);
            if (checksumText.length() != 8 || !allHexDigits(checksumText)) {
                return truncatedOrCorrupt(document, offset, validLength, payloads,
                        "invalid CRC32 field", null);
            }
            int payloadStart = checksumSeparator + 1;
            long payloadEndLong = (long) payloadStart + payloadLength;
            // Uses >= because the newline at payloadEnd must also lie inside the document. For
            // example, a 2-byte payload starting at offset 40 needs a document of at least 43
            // bytes.
            if (payloadEndLong >= document.length) {
                // The payload may itself contain newlines, so a frame running past the end is a
                // torn tail.
                return truncated(payloads, validLength);
            }
            int payloadEnd = (int) payloadEndLong;
            // Any byte other than a newline where the frame should end means the length disagrees
            // with the data, and this is never treated as truncation.
            if (document[payloadEnd] != '\n') {
                throw new JournalCorruptionException("record length does not end at frame boundary");
            }
            long expectedChecksum;
            try {
                expectedChecksum = Long.parseUnsignedLong(checksumText, 16);
            } catch (NumberFormatException exception) {
                throw new JournalCorruptionException("invalid CRC32 value", exception);
            }
            CRC32 checksum = new CRC32();
            // The CRC32 covers only the payload bytes, not the length or checksum fields.
            checksum.update(document, payloadStart, payloadLength);
            if (checksum.getValue() != expectedChecksum) {
                throw new JournalCorruptionException("record CRC32 mismatch");
            }
            byte[] payload = new byte[payloadLength];
            System.arraycopy(document, payloadStart, payload, 0, payloadLength);
            payloads.add(payload);
            // The next frame starts right after this frame's newline.
            offset = payloadEnd + 1;
            validLength = offset;
        }
        // Ending exactly at the document's end means every frame was complete.
        return new DecodedDocument(List.copyOf(payloads), false, validLength);
    }

    private static DecodedDocument truncatedOrCorrupt(byte[] document, int recordStart, int validLength,
                                                      List<byte[]> payloads, String message, Exception cause)
            throws JournalCorruptionException {
        // A newline after the record start means the record was completed but is corrupt,
        // rather than a tail interrupted mid-write.
        if (indexOf(document, (byte) '\n', recordStart) < 0) {
            return truncated(payloads, validLength);
        }
        // Keeps the parse error as the cause when there is one.
        if (cause == null) {
            throw new JournalCorruptionException(message);
        }
        throw new JournalCorruptionException(message, cause);
    }

    private static DecodedDocument truncated(List<byte[]> payloads, int validLength) {
        return new DecodedDocument(List.copyOf(payloads), true, validLength);
    }

    private static boolean startsWith(byte[] value, byte[] prefix) {
        // Callers check the length first; this compares only the prefix bytes.
        for (int index = 0; index < prefix.length; index++) {
            if (value[index] != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] value, byte needle, int fromIndex) {
        // Math.max treats a negative start as 0, and the result -1 means the byte does not occur.
        for (int index = Math.max(0, fromIndex); index < value.length; index++) {
            if (value[index] == needle) {
                return index;
            }
        }
        return -1;
    }

    private static String ascii(byte[] value, int from, int to) {
        // Decodes the range [from, to) as US-ASCII.
        return new String(value, from, to - from, StandardCharsets.US_ASCII);
    }

    private static boolean allDecimalDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean allHexDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean decimal = character >= '0' && character <= '9';
            boolean lower = character >= 'a' && character <= 'f';
            boolean upper = character >= 'A' && character <= 'F';
            if (!decimal && !lower && !upper) {
                return false;
            }
        }
        return true;
    }

    /**
     * truncatedTail is true only when decoding stopped at an incomplete final frame. payloads is
     * an unmodifiable copy in both cases.
     */
    record DecodedDocument(List<byte[]> payloads, boolean truncatedTail, int validLength) {
    }

    /**
     * A checked exception, so callers of decode must handle corruption, which is kept apart from a
     * truncated tail that decode returns normally.
     */
    static final class JournalCorruptionException extends Exception {
        JournalCorruptionException(String message) {
            super(message);
        }

        JournalCorruptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
