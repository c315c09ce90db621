package com.sylador.client;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code SylaDorMessage} instance holds the typical attributes carried by a SylaDor message.
 * It is used by both publishers and subscribers.
 */
public class SylaDorMessage implements Serializable {

    /**
     * The fields list is stored by reference, not copied, so later changes to the caller's list
     * show through getFields.
     */
    private final String subject;
    private final String content;
    private final List<SylaDorField> fields;
    private final String closure;
    private String replyToSubject;
    /**
     * Lazily built by getFieldsAsMap and cached. It is protected so subclasses can preset it, and
     * it is serialized with the message.
     */
    protected Map<String, String> fieldsAsMap;
    /**
     * snapshot, recovery, seq and epoch stay false or 0 for messages built through the public
     * constructors. Only subclasses can set them.
     */
    protected boolean snapshot;
    protected boolean recovery;
    protected int seq;
    protected int epoch;

    /**
     * Create a {@code SylaDorMessage} by using only the subject and the content parameters.
     *
     * @param subject The subject of the message.
     * @param content The content of the message. Can be {@code null}.
     */
    public SylaDorMessage(String subject, String content) {
        // Fields and closure are null. getFields and getFieldsAsMap still return empty
        // collections.
        this(subject, content, null, null);
    }

    /**
     * Create a {@code SylaDorMessage} by using only subject, content
     * and closure parameters.
     *
     * @param subject The subject of the message.
     * @param content The content of the message, can be null.
     * @param closure The closure of the message.
     */
    public SylaDorMessage(String subject, String content, String closure) {
        this(subject, content, null, closure);
    }

    /**
     * Create a {@code SylaDorMessage} by using only subject, content
     * and fields parameters.
     *
     * @param subject The subject of the message.
     * @param content The content of the message, can be null.
     * @param fields List of fields.
     */
    public SylaDorMessage(String subject, String content, List<SylaDorField> fields) {
        this(subject, content, fields, null);
    }

    /**
     * Create a {@code SylaDorMessage}.
     *
     * @param subject The subject of the message.
     * @param content The content of the message, can be null.
     * @param fields List of fields.
     * @param closure The closure of the message.
     */
    public SylaDorMessage(String subject, String content, List<SylaDorField> fields, String closure) {
        this.subject = subject;
        this.content = content;
        this.fields = fields;
        this.closure = closure;
    }

    /**
     * Return the subject of the SylaDor message.
     *
     * @return The subject of the SylaDor message.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Return the content of the SylaDor message.
     *
     * @return The content of the SylaDor message.
     */
    public String getContent() {
        return content;
    }

    /**
     * Return the fields of the SylaDor message as a list of {@link SylaDorField} objects.
     *
     * @return The fields of the SylaDor message, or an empty list if there are none.
     */
    public List<SylaDorField> getFields() {
        // A null list is returned as the immutable empty list, so callers must not add to the
        // result.
        if (fields == null) {
            return Collections.emptyList();
        }
        return fields;
    }

    /**
     * Return the fields of the SylaDor message as a map from field names to field values.
     *
     * @return The fields of the SylaDor message as a Map.
     */
    public Map<String, String> getFieldsAsMap() {
        // Built once, on the first call with non-null fields; later edits to the list are not
        // reflected. With duplicate names the last field wins. The cached map itself is returned,
        // so changes made by callers persist.
        if (fieldsAsMap == null) {
            if (fields == null) {
                // Nothing is cached here, so every call on a fieldless message returns the
                // immutable empty map.
                return Collections.emptyMap();
            }
            fieldsAsMap = new HashMap<String, String>();
            for (SylaDorField field : fields) {
                fieldsAsMap.put(field.getName(), field.getValue());
            }
        }
        return fieldsAsMap;
    }

    /**
     * Return the closure of a SylaDor publish message.
     *
     * @return The closure of the message.
     */
    public String getClosure() {
        return closure;
    }

    /**
     * Return true if the SylaDor message is a message part of a snapshot.
     *
     * @return True if a SylaDor message is part of a snapshot.
     */
    public boolean isSnapshot() {
        return snapshot;
    }

    /**
     * Set the subject to which replies to this message are expected.
     *
     * @param subject The reply subject.
     */
    public void setReplyToSubject(String subject) {
        this.replyToSubject = subject;
    }

    /**
     * Return the subject to which replies to this message are expected.
     *
     * @return The reply subject.
     */
    public String getReplyToSubject() {
        return replyToSubject;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("subject=");
        builder.append(subject == null ? "null" : subject);
        builder.append(", content=");
        builder.append(content == null ? "null" : content);
        builder.append(", replyToSubject=");
        builder.append(replyToSubject == null ? "null" : replyToSubject);
        builder.append(", ");
        builder.append("fields={");
        // Goes through getFields so null fields print as "fields={[]}" rather than
        // "fields={null}".
        builder.append(getFields().toString());
        builder.append("}");
        builder.append(", closure=");
        builder.append(closure == null ? "null" : closure);
        builder.append(", snapshot=");
        builder.append(snapshot);
        builder.append(", recovery=");
        builder.append(recovery);
        builder.append(", seq=");
        builder.append(seq);
        builder.append(", epoch=");
        builder.append(epoch);
        builder.append("]");

        return builder.toString();
    }

    /**
     * Return the recovery flag of the message.
     */
    public boolean isRecovery() {
        return recovery;
    }

    /**
     * Return the sequence number of the message.
     */
    public int getSeq() {
        return seq;
    }

    /**
     * Return the epoch of the message.
     */
    public int getEpoch() {
        return epoch;
    }
}
