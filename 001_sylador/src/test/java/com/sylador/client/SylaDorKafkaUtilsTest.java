/*
 * Checks that each createRecord overload of SylaDorKafkaUtils yields a Kafka producer record with
 * the expected compression, retained and pushVersion headers, and that getRecordValue returns the
 * original payload once the record is read back as a consumer record. It also checks that
 * partition, timestamp and the optional timestamp header come out as requested.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.Test;

class SylaDorKafkaUtilsTest {

    private static final byte[] VALUE = "hello hello hello hello hello hello hello".getBytes(StandardCharsets.UTF_8);

    /**
     * Rebuilds the producer record as a consumer record at partition 0, offset 0, with serialized
     * sizes -1, reusing the same key, value and headers, so getRecordValue sees exactly what
     * createRecord built.
     */
    private static ConsumerRecord<String, byte[]> consumed(ProducerRecord<String, byte[]> r) {
        return new ConsumerRecord<>(r.topic(), 0, 0L, 0L, TimestampType.CREATE_TIME, -1, -1, r.key(), r.value(), r.headers(), Optional.empty());
    }

    @Test
    void everyOverloadRoundTripsThroughGetRecordValue() {
        SylaDorMessage.QoS qos = SylaDorMessage.QoS.GUARANTEED;
        List<ProducerRecord<String, byte[]>> records = List.of(
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, false, qos, false),
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, true, qos, true),
                SylaDorKafkaUtils.createRecord("t", 1, "k", VALUE, true, qos, true),
                SylaDorKafkaUtils.createRecord("t", 1, 5L, "k", VALUE, true, qos, true),
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, true, qos, true, true),
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, SylaDorMessage.CompressionAlgorithm.NONE, qos, false, false),
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64, qos, true, false),
                SylaDorKafkaUtils.createRecord("t", "k", VALUE, SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY, qos, true, true));
        // Expected compression header byte per record index: the boolean overloads give 0 for
        // false and 1 for true, and the enum overloads give NONE 0, ZLIB_BASE64 1 and ZLIB_BINARY
        // 2 (records 5, 6 and 7).
        int[] codes = {0, 1, 1, 1, 1, 0, 1, 2};
        for (int i = 0; i < records.size(); i++) {
            ProducerRecord<String, byte[]> r = records.get(i);
            assertArrayEquals(new byte[]{(byte) codes[i]}, r.headers().lastHeader("compression").value(), "record " + i);
            // Only indexes 0 and 5 satisfy i % 5 == 0 within 0..7, so exactly those two records
            // are expected to be unretained.
            assertArrayEquals(new byte[]{(byte) (i % 5 == 0 ? 0 : 1)}, r.headers().lastHeader("retained").value(), "record " + i);
            assertEquals("6.0.0", new String(r.headers().lastHeader("pushVersion").value(), StandardCharsets.UTF_8));
            // Whatever compression the header names, getRecordValue must return the bytes of VALUE
            // unchanged.
            assertArrayEquals(VALUE, SylaDorKafkaUtils.getRecordValue(consumed(r)), "record " + i);
        }
        assertEquals(1, records.get(2).partition());
        assertEquals(5L, records.get(3).timestamp());
        // Record 1 carries no timestamp header, while record 4, built by the overload with the
        // extra trailing boolean, carries one.
        assertEquals(null, records.get(1).headers().lastHeader("timestamp"));
        assertEquals(true, records.get(4).headers().lastHeader("timestamp") != null);
    }
}
