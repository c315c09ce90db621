/*
 * Builds and reads Kafka records. createRecord optionally compresses the payload and attaches
 * metadata headers: QoS, compression code, retained flag, pushVersion and an optional timestamp.
 * getRecordValue undoes the compression on consumed records. Compression is raw DEFLATE, either
 * Base64-encoded or plain binary, and the one-byte compression header tells the reader which form
 * to undo. Records without a pushVersion header are returned unchanged on read.
 */
package com.sylador.client;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

public class SylaDorKafkaUtils {

    /**
     * The boolean overloads can choose only ZLIB_BASE64 or no compression, and the compression
     * header they write matches that choice.
     */
    public static ProducerRecord<String, byte[]> createRecord(String topic, String key, byte[] value, boolean compression, SylaDorMessage.QoS qos, boolean retained) {
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(topic, key, maybeCompress(value, compression));
        addRecordMetadata(producerRecord.headers(), compression, qos, retained);

        return producerRecord;
    }

    public static ProducerRecord<String, byte[]> createRecord(String topic, int partition, String key, byte[] value, boolean compression, SylaDorMessage.QoS qos, boolean retained) {
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(topic, partition, key, maybeCompress(value, compression));
        addRecordMetadata(producerRecord.headers(), compression, qos, retained);

        return producerRecord;
    }

    /**
     * Also fixes the partition and the record timestamp. The benchmark timestamp header is never
     * added here.
     */
    public static ProducerRecord<String, byte[]> createRecord(String topic, int partition, long timestamp, String key, byte[] value, boolean compression, SylaDorMessage.QoS qos, boolean retained) {
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(topic, partition, timestamp, key, maybeCompress(value, compression));
        addRecordMetadata(producerRecord.headers(), compression, qos, retained);

        return producerRecord;
    }

    /**
     * When benchmarkTimestamp is true, a timestamp header holding the low 24 bits of the send time
     * is added as well.
     */
    public static ProducerRecord<String, byte[]> createRecord(String topic, String key, byte[] value, boolean compression, SylaDorMessage.QoS qos, boolean retained, boolean benchmarkTimestamp) {
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(topic, key, maybeCompress(value, compression));
        addRecordMetadata(producerRecord.headers(), compression, qos, retained, benchmarkTimestamp);

        return producerRecord;
    }

    public static ProducerRecord<String, byte[]> createRecord(String topic, String key, byte[] value, SylaDorMessage.CompressionAlgorithm compressionAlgorithm, SylaDorMessage.QoS qos, boolean retained, boolean benchmarkTimestamp) {
        // NONE leaves the payload as given. The header still records the chosen code, so the
        // reader knows whether to inflate.
        byte[] compressedPayload = value;
        if (compressionAlgorithm == SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64) {
            compressedPayload = compressValue(value);
        } else if (compressionAlgorithm == SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY) {
            compressedPayload = compressValueZlibBinary(value);
        }
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(topic, key, compressedPayload);
        addRecordMetadata(producerRecord.headers(), compressionAlgorithm, qos, retained, benchmarkTimestamp);

        return producerRecord;
    }

    public static byte[] getRecordValue(ConsumerRecord<String, byte[]> record) {
        // Gated on pushVersion: without it the value is returned raw, even if a compression header
        // exists.
        Header pushVersionHeader = record.headers().lastHeader("pushVersion");
        byte[] payload = record.value();
        if (pushVersionHeader != null) {
            Header compressionHeader = record.headers().lastHeader("compression");
            if (compressionHeader != null) {
                // Only the first byte of the compression header is read, so that header must be
                // non-empty. An unknown code leaves the payload as it is.
                if (compressionHeader.value()[0] == SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64.code()) {
                    payload = decompressValue(payload);
                } else if (compressionHeader.value()[0] == SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY.code()) {
                    payload = decompressValueZlibBinary(payload);
                }
            }
        }
        return payload;
    }

    public static byte[] compressValue(byte[] rawBytes) {
        // nowrap=true produces raw DEFLATE with no zlib header or checksum. The inflaters below
        // must also use nowrap to read it.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(rawBytes);
        deflater.finish();
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(8192);
        byte[] resultCompressionBuffer = new byte[8192];
        // Each deflate call fills at most 8192 bytes, so the loop runs until finished. For
        // example, 20000 compressed bytes take three passes: 8192, 8192 and 3616.
        do {
            int compressedSizeChunk = deflater.deflate(resultCompressionBuffer);
            outputBuffer.write(resultCompressionBuffer, 0, compressedSizeChunk);
        } while (!deflater.finished());
        // end releases the Deflater's native resources at once instead of waiting for garbage
        // collection.
        deflater.end();

        // Base64 makes the output about four thirds of the compressed size, for example 300 bytes
        // become 400.
        return Base64.getEncoder().encode(outputBuffer.toByteArray());
    }

    /**
     * Same as compressValue except that the raw DEFLATE bytes are returned without Base64.
     */
    public static byte[] compressValueZlibBinary(byte[] rawBytes) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(rawBytes);
        deflater.finish();
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(8192);
        byte[] resultCompressionBuffer = new byte[8192];
        do {
            int compressedSizeChunk = deflater.deflate(resultCompressionBuffer);
            outputBuffer.write(resultCompressionBuffer, 0, compressedSizeChunk);
        } while (!deflater.finished());
        deflater.end();

        return outputBuffer.toByteArray();
    }

    /**
     * If the input is not valid Base64 or not valid DEFLATE, this prints the stack trace and
     * returns the input unchanged.
     */
    public static byte[] decompressValue(byte[] rawBytes) {
        ByteArrayOutputStream resultDecompress = new ByteArrayOutputStream(8192);
        Inflater decompress = null;
        try {
            byte[] decompressChunk = new byte[8192];
            byte[] decodedData = Base64.getDecoder().decode(rawBytes);
            decompress = new Inflater(true);
            decompress.setInput(decodedData);
            do {
                int readSize = decompress.inflate(decompressChunk);
                // A zero-byte result while the inflater wants more input or a dictionary means the
                // data is truncated. Without this check the loop would spin forever.
                if (readSize == 0 && (decompress.needsInput() || decompress.needsDictionary())) {
                    throw new DataFormatException("incomplete compressed data");
                }
                resultDecompress.write(decompressChunk, 0, readSize);
            } while (!decompress.finished());
            rawBytes = resultDecompress.toByteArray();
        } catch (DataFormatException | IllegalArgumentException e) {
            // The partial output is discarded, and rawBytes still holds the original argument.
            e.printStackTrace();
        } finally {
            // decompress is null when Base64 decoding threw before the Inflater was created.
            if (decompress != null) {
                decompress.end();
            }
        }
        return rawBytes;
    }

    /**
     * Binary counterpart of decompressValue: same loop and same failure behaviour, without the
     * Base64 decode.
     */
    public static byte[] decompressValueZlibBinary(byte[] rawBytes) {
        ByteArrayOutputStream resultDecompress = new ByteArrayOutputStream(8192);
        Inflater decompress = null;
        try {
            byte[] decompressChunk = new byte[8192];
            decompress = new Inflater(true);
            decompress.setInput(rawBytes);
            do {
                int readSize = decompress.inflate(decompressChunk);
                if (readSize == 0 && (decompress.needsInput() || decompress.needsDictionary())) {
                    throw new DataFormatException("incomplete compressed data");
                }
                resultDecompress.write(decompressChunk, 0, readSize);
            } while (!decompress.finished());
            rawBytes = resultDecompress.toByteArray();
        } catch (DataFormatException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (decompress != null) {
                decompress.end();
            }
        }
        return rawBytes;
    }

    public static Headers addRecordMetadata(Headers headers, boolean compression, SylaDorMessage.QoS qos, boolean retained) {
        return addRecordMetadata(headers, compression, qos, retained, false);
    }

    /**
     * Headers.add appends, so calling this twice on one record duplicates the headers. The
     * reader's lastHeader then sees the later values.
     */
    public static Headers addRecordMetadata(Headers headers, boolean compression, SylaDorMessage.QoS qos, boolean retained, boolean benchmarkTimestamp) {
        // QoS goes in as a single byte: STANDARD is 0 and GUARANTEED is 1.
        headers.add("", new byte[]{(byte) qos.code()});
        // The boolean maps true to ZLIB_BASE64 (1) and false to NONE (0).
        headers.add("compression", new byte[]{(byte) (compression ? SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64 : SylaDorMessage.CompressionAlgorithm.NONE).code()});
        headers.add("retained", new byte[]{(byte) (retained ? 1 : 0)});

        // pushVersion marks the record as carrying these headers, and getRecordValue decompresses
        // only when it is present.
        headers.add("pushVersion", "6.0.0".getBytes());
        if (benchmarkTimestamp) {
            // Masking with 0x00ffffff keeps the low 24 bits, so the value wraps every 16,777,216
            // ms, about 4.7 hours. For example, 16,777,300 ms becomes 84.
            int millisecondBytes = (int) (System.currentTimeMillis() & 0x00ffffff);
            byte[] sendTimestamp = MessageCodec.getInstance().encodeVarint(millisecondBytes);
            headers.add("timestamp", sendTimestamp);
        }
        return headers;
    }

    /**
     * Writes the same headers as the boolean form but uses the algorithm's own code, so
     * ZLIB_BINARY (2) can be signalled.
     */
    public static Headers addRecordMetadata(Headers headers, SylaDorMessage.CompressionAlgorithm compressionAlgorithm, SylaDorMessage.QoS qos, boolean retained, boolean benchmarkTimestamp) {
        headers.add("", new byte[]{(byte) qos.code()});
        headers.add("compression", new byte[]{(byte) compressionAlgorithm.code()});
        headers.add("retained", new byte[]{(byte) (retained ? 1 : 0)});

        headers.add("pushVersion", "6.0.0".getBytes());
        if (benchmarkTimestamp) {
            int millisecondBytes = (int) (System.currentTimeMillis() & 0x00ffffff);
            byte[] sendTimestamp = MessageCodec.getInstance().encodeVarint(millisecondBytes);
            headers.add("timestamp", sendTimestamp);
        }
        return headers;
    }

    /**
     * This path only ever picks the Base64 variant.
     */
    private static byte[] maybeCompress(byte[] value, boolean compression) {
        byte[] compressedPayload = value;
        if (compression) {
            compressedPayload = SylaDorKafkaUtils.compressValue(value);
        }
        return compressedPayload;
    }
}
