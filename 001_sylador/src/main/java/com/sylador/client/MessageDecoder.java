/*
 * Turns received bytes in a MessageBuffer into lists of OperationRequest and moves the buffer
 * position past what it consumed; when the input is incomplete, the position is left unchanged.
 * decode serves the WebSocket path: a buffer starting with 'H' is read as the HTTP upgrade reply
 * and checked, and otherwise the frames found by Message.Factory.parseFrame are split into
 * messages. decodeFrames serves HTTP responses and waits until the whole Content-Length body is
 * buffered. Both methods split messages on the 0x7F delimiter and pass each header section to
 * parseMessageHeaders. Byte patterns are found with indexOfSequence, using the KMP tables built in
 * the static block.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final public class MessageDecoder {
    /**
     * These are stored lower-case because parseHeaders lower-cases header names and values, which
     * makes the handshake checks case-insensitive.
     */
    private static String handshakeStatus = "HTTP/1.1 101 Switching Protocols".toLowerCase();
    private static String upgradeHeader = "Upgrade".toLowerCase();
    private static String websocketValue = "websocket".toLowerCase();
    private static String connectionHeader = "Connection".toLowerCase();
    private static String upgradeValue = "Upgrade".toLowerCase();
    private static String secWebSocketAcceptHeader = "Sec-WebSocket-Accept".toLowerCase();

    private static final ProtocolBase headerCodec = BinaryProtocol.getInstance();
    private static final MessageCodec byteCodec = MessageCodec.getInstance();

    /**
     * Patterns searched with indexOfSequence; each *Table field holds the matching KMP failure
     * table, built once in the static block.
     */
    private static byte[] crlf;
    private static int[] crlfTable;

    private static byte[] headerEnd;
    private static byte[] contentLengthHeader;
    private static int[] headerEndTable;
    private static int[] contentLengthTable;
    private static final byte[] publishTrailer =
            {13, 10, BinaryProtocol.getInstance().operationCode(ProtocolBase.Operation.PUBLISH)};

    static {
        crlf = new byte[] { '\r', '\n' };
        crlfTable = buildKmpTable(crlf);

        headerEnd = new byte[] { '\r', '\n', '\r', '\n' };
        contentLengthHeader = "Content-Length: ".getBytes();

        headerEndTable = buildKmpTable(headerEnd);
        contentLengthTable = buildKmpTable(contentLengthHeader);
    }

    /**
     * The handshake branch returns at most one request: an IFRAME with null headers. It moves the
     * position past the reply only when the status line and all three upgrade headers are valid.
     * The frame branch loops until it reaches the limit or an incomplete frame, and returns the
     * messages decoded so far.
     */
    public static List<OperationRequest> decode(MessageBuffer buf, ClientLogger logger) {
        List<OperationRequest> messages = new ArrayList<OperationRequest>();

        int startPosition = buf.getPosition();
        int endPosition;

        if (buf.getByteAt(startPosition) == 'H') {
            if ((endPosition = indexOfSequence(buf, buf.getPosition(), buf.getLimit(), headerEnd, headerEndTable)) != -1) {
                // startPosition becomes the index just past the blank line; for example, a
                // "\r\n\r\n" found at 120 gives 124.
                endPosition += headerEnd.length;
                startPosition = endPosition;
            } else {
                endPosition = -1;
            }

            if (endPosition == -1) {
                // the handshake reply is not complete yet
                return messages;
            }

            endPosition = indexOfSequence(buf, buf.getPosition(), buf.getLimit(), crlf, crlfTable);

            String handshakeCode;
            if (endPosition == -1) {
                handshakeCode = "";
            } else {
                byte[] handshakeCodeBytes = new byte[endPosition - buf.getPosition()];
                buf.readBytesAt(buf.getPosition(), handshakeCodeBytes);
                handshakeCode = new String(handshakeCodeBytes).toLowerCase();
            }

            if (handshakeStatus.equals(handshakeCode)) {
                // The status line contains no ':', so parseHeaders skips it and keeps only the
                // name: value lines up to the blank line.
                Map<String, String> httpHeaders = parseHeaders(buf, startPosition);

                // check websocket headers
                String upgrade = httpHeaders.get(upgradeHeader);
                String connection = httpHeaders.get(connectionHeader);
                String secWebSocketAccept = httpHeaders.get(secWebSocketAcceptHeader);
                boolean isValid = true;

                if (!websocketValue.equals(upgrade)) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Websocket handshake failed, invalid header - " + upgradeHeader + ":" + upgrade);
                    }
                    isValid = false;
                } else if (!upgradeValue.equals(connection)) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Websocket handshake failed, invalid header - " + connectionHeader + ":" + connection);
                    }
                    isValid = false;
                } else if (secWebSocketAccept == null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Websocket handshake failed, invalid header - " + secWebSocketAcceptHeader);
                    }
                    isValid = false;
                }

                if (!isValid) {
                    return messages;
                }

                buf.setPosition(startPosition);

                messages.add(new OperationRequest(ProtocolBase.Operation.IFRAME, null));
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("Websocket handshake failed with the following error code: " + handshakeCode);
                }
            }

            return messages;
        }

        startPosition = buf.getPosition();
        while (startPosition < buf.getLimit()) {
            byte firstMessageByte = buf.getByteAt(startPosition);

            // skip 0x19 bytes
            if (firstMessageByte == 25) {
                startPosition++;
                continue;
            }

            // parseFrame returns the frame's content range. A start of -1 means the frame is not
            // complete yet, so decoding stops and returns what it has.
            ByteRange positions = Message.Factory.parseFrame(buf, startPosition);
            startPosition = positions.getStart();
            endPosition = positions.getEnd();

            if (startPosition == -1) {
                return messages;
            }

            int delimiterPos;
            // Inside a frame, each message ends with 0x7F. Its first byte is the operation code
            // and the bytes up to the delimiter are its headers. Bytes after the last delimiter
            // are consumed with the frame.
            while ((delimiterPos = indexOfByte(buf, startPosition, endPosition, (byte) 127)) != -1) {
                Map<ProtocolBase.Header, Object> headers;
                // parseMessageHeaders returns null both for a header without its 0x1E terminator
                // and for a message with no recognized header. Such messages are dropped here, but
                // their bytes are still consumed.
                if ((headers = parseMessageHeaders(buf, startPosition + 1, delimiterPos, logger)) != null) {
                    OperationRequest msg = new OperationRequest(headerCodec.operationFromCode(buf.getByteAt(startPosition)), headers);
                    messages.add(msg);
                }

                startPosition = delimiterPos + 1;

                // The position advances after each message, so consumed bytes are not decoded
                // again.
                buf.setPosition(startPosition);
            }

            // Resume at the position after the frame.
            buf.setPosition(endPosition);
            startPosition = endPosition;
        }

        return messages;
    }

    /**
     * Reads CRLF-terminated lines from the buffer position up to headersEndIndex, splits each at
     * its first ':' and lower-cases both sides. Lines without ':' are ignored, and a repeated name
     * keeps its last value.
     */
    private static Map<String, String> parseHeaders(MessageBuffer buf, int headersEndIndex) {
        Map<String, String> headers = new HashMap<String, String>();

        int pos;
        int eol;
        pos = buf.getPosition();
        while ((eol = indexOfSequence(buf, pos, headersEndIndex, crlf, crlfTable)) != -1) {
            byte[] headerBytes = new byte[eol - pos];
            buf.readBytesAt(pos, headerBytes);
            String header = new String(headerBytes);

            int separator = header.indexOf(':');
            if (separator != -1) {
                String key = header.substring(0, separator).trim().toLowerCase();
                String value = header.substring(separator + 1).trim().toLowerCase();
                headers.put(key, value);
            }

            pos = eol + crlf.length;
        }

        return headers;
    }

    /**
     * Requires a "Content-Length: " header, a '\r' after its value, the blank line that ends the
     * headers and at least that many body bytes after it; if any of these is missing, it returns
     * an empty list with the position unchanged. For example, Content-Length 42 with the headers
     * ending at 104 needs a limit of at least 146. Messages are then read from the body up to the
     * buffer limit.
     */
    public static List<OperationRequest> decodeFrames(MessageBuffer buf, ReaderThread reader, ClientLogger logger) {
        int endPosition;
        if ((endPosition = indexOfSequence(buf, buf.getPosition(), buf.getLimit(), contentLengthHeader, contentLengthTable)) != -1) {
            endPosition += contentLengthHeader.length;
            // parse the content length
            int valuePosEnd;
            if ((valuePosEnd = indexOfByte(buf, endPosition, buf.getLimit(), (byte)'\r')) == -1) {
                endPosition = -1;
            } else {
                byte[] contentLengthBytes = new byte[valuePosEnd - endPosition];
                for (int i = 0, j = endPosition; j < valuePosEnd; i++, j++) {
                    contentLengthBytes[i] = buf.getByteAt(j);
                }

                // A value that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException.
                int messageLength = Integer.valueOf(new String(contentLengthBytes).trim());

                if ((endPosition = indexOfSequence(buf, buf.getPosition(), buf.getLimit(), headerEnd, headerEndTable)) == -1) {
                    endPosition = -1;
                } else {
                    endPosition += headerEnd.length;
                    if (endPosition + messageLength > buf.getLimit()) {
                        endPosition = -1;
                    }
                }
            }
        }

        if (endPosition == -1) {
            // the message is not available as a whole.
            return Collections.emptyList();
        }

        buf.setPosition(endPosition);

        List<OperationRequest> messages = new ArrayList<OperationRequest>();

        int startPosition = buf.getPosition();
        int delimiterPos;
        while ((delimiterPos = indexOfByte(buf, startPosition, buf.getLimit(), (byte) 127)) != -1) {
            byte firstMessageByte = buf.getByteAt(startPosition);

            // A message starting with 'H' is taken as a following HTTP response. The recursive
            // call consumes it and everything decodable after it, so this loop stops.
            if (firstMessageByte == 'H') {
                // a further HTTP response starts at the current position
                messages.addAll(decodeFrames(buf, reader, logger));
                break;
            }

            // Unlike decode, this method keeps a null headers map, so a request here may carry
            // null headers.
            Map<ProtocolBase.Header, Object> headers = parseMessageHeaders(buf, startPosition + 1, delimiterPos, logger);

            OperationRequest msg = new OperationRequest(headerCodec.operationFromCode(buf.getByteAt(startPosition)), headers);
            messages.add(msg);

            startPosition = delimiterPos + 1;

            buf.setPosition(startPosition);
        }

        return messages;
    }

    /**
     * Knuth-Morris-Pratt search for substring in [start, end). m is the candidate match offset
     * from start, and i is the number of pattern bytes matched so far. It returns the absolute
     * index where the match begins, or -1. For example, searching "\r\n\r\n" in "ab\r\n\r\n" from
     * start 0 returns 2.
     */
    private static int indexOfSequence(MessageBuffer buf, int start, int end, byte[] substring, int[] substringKmpTable) {
        int m = 0;
        int i = 0;
        int endPosition = end - start;

        while (m + i < endPosition) {
            if (substring[i] == buf.getByteAt(start + m + i)) {
                i++;

                if (i == substring.length) {
                    return start + m;
                }
            } else {
                // On a mismatch, the candidate start moves forward by i minus the table entry. At
                // i = 0 the entry is -1, so the start moves one byte and i stays 0.
                m = m + i - substringKmpTable[i];

                if (substringKmpTable[i] >= 0) {
                    i = substringKmpTable[i];
                } else {
                    i = 0;
                }
            }
        }

        return -1;
    }

    /**
     * Entry k is the length of the longest proper prefix of the first k pattern bytes that is also
     * their suffix, and entry 0 is fixed at -1; for example, "\r\n\r\n" gives [-1, 0, 0, 1]. Entry
     * 1 is written unconditionally, so the pattern needs at least two bytes, which every pattern
     * here has.
     */
    private static int[] buildKmpTable(byte[] substring) {
        int[] table = new int[substring.length];
        table[0] = -1;
        table[1] = 0;

        int m = 2;
        int i = 0;

        while (m < substring.length) {
            if (substring[m - 1] == substring[i]) {
                i = i + 1;
                table[m] = i;

                m++;

            } else if (i > 0) {
                i = table[i];
            } else {
                table[m] = 0;
                m++;
            }
        }

        return table;
    }

    /**
     * Linear scan of [pos, end) for a single byte value; returns its absolute index, or -1 if it
     * is absent.
     */
    private static int indexOfByte(MessageBuffer buf, int pos, int end, byte value) {
        for (int i = pos; i < end; i++) {
            if (buf.getByteAt(i) == value) {
                return i;
            }
        }

        return -1;
    }

    // parse the headers into messages
    private static Map<ProtocolBase.Header, Object> parseMessageHeaders(MessageBuffer byteBuffer, int startPosition, int endPosition, ClientLogger logger) {
        // Reads the headers in [startPosition, endPosition), which is the part of a message after
        // its operation code and before its delimiter. Each header is a code byte, a value and a
        // 0x1E terminator. The map stays null until the first recognized header, so the method
        // returns null when no header is known, as well as when a terminator is missing.
        Map<ProtocolBase.Header, Object> headers = null;
        
        while (startPosition < endPosition) {
            // the first byte of a header is the header field code
            byte headerCode = byteBuffer.getByteAt(startPosition);
            int valueEndPosition;
            
            // the header value ends at the header field separator (0x1e)
            if ((valueEndPosition = indexOfByte(byteBuffer, startPosition + 1, endPosition, (byte) 30)) == -1) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Received an invalid message: header end missing - message ignored, header position: " + startPosition + ", " + byteBuffer.dump(startPosition, endPosition));
                }
                
                return null;
            }

            // convert the code to an object
            ProtocolBase.Header header;
            // Unknown header codes are skipped up to their terminator without rejecting the
            // message.
            if ((header = headerCodec.headerFromCode(headerCode)) == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Received an unknown header - header ignored, header position: " + byteBuffer.toString());
                }
                
                // skip until the header end marker
                startPosition = valueEndPosition + 1;
                continue;
            }

            startPosition++;

            if (headers == null) {
                // a TreeMap keeps the headers sorted
                headers = new TreeMap<ProtocolBase.Header, Object>();
            }

            Object value = null;

            // The header's type decides how the value bytes are read: as a varint for INT,
            // unescaped for STRING and BYTES, and as a raw copy for UNESCAPED_BYTES.
            switch (headerCodec.headerTypeFromCode(headerCodec.headerCode(header))) {
                case INT: {
                    value = MessageCodec.decodeVarint(byteBuffer, startPosition, valueEndPosition - startPosition, headerCodec);
                    break;
                }

                case STRING: {
                    value = new String(MessageCodec.unescape(byteBuffer, startPosition, valueEndPosition - startPosition, headerCodec));
                    break;
                }

                case BYTES: {
                    value = MessageCodec.unescape(byteBuffer, startPosition, valueEndPosition - startPosition, headerCodec);
                    break;
                }

                case UNESCAPED_BYTES: {
                    byte[] bytesVal = new byte[valueEndPosition - startPosition];
                    byteBuffer.readBytesAt(startPosition, bytesVal);
                    value = bytesVal;
                    break;
                }
            }

            Object oldValue;
            // A repeated header becomes a List of its values in arrival order; for example, values
            // a then b give [a, b], and a third value is appended.
            if ((oldValue = headers.get(header)) == null) {
                headers.put(header, value);
            } else {
                if (oldValue instanceof List) {
                    ((List) oldValue).add(value);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(oldValue);
                    list.add(value);
                    headers.put(header, list);
                }
            }
            
            startPosition = valueEndPosition + 1;
        }

        return headers;
    }

}
