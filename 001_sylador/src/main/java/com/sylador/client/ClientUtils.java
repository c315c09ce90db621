/*
 * Static helpers for the client: subject validation with one regular expression, list difference
 * and intersection, an optional event-logging hook, queue draining, and two sequence checks that
 * update a per-subject SubjectState. The sequence checks compare an incoming epoch and sequence
 * number with the stored ones and report whether the message is old, next, or past a gap.
 */
package com.sylador.client;

import com.sylador.client.utils.VerboseLogEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

public final class ClientUtils {

    private static final Pattern SUBJECT_PATTERN = Pattern.compile("^\\/([^\\/]+\\/)*([^\\/]+|\\*)$");

    /**
     * Logs the name and Arrays.toString of args only when context is a VerboseLogEvents. It always
     * returns context unchanged, null included.
     */
    public static Object fireEvent(Object context, String name, Object... args) {
        if (context instanceof VerboseLogEvents) {
            ((VerboseLogEvents) context).log(name, Arrays.toString(args));
        }
        return context;
    }

    public static void release(Object context) {
    }

    /**
     * Polls until the queue returns null, so it stops at the first empty poll. Contexts of
     * BufferWithContext and Message elements go to release, and every other element is simply
     * removed.
     */
    public static void drainQueue(Queue<?> source) {
        for (Object elem = source.poll(); elem != null; elem = source.poll()) {
            if (elem instanceof Event) {
                // nothing to release for events
            } else if (elem instanceof BufferWithContext) {
                release(((BufferWithContext) elem).getContext());
            } else if (elem instanceof Message) {
                release(((Message) elem).getContext());
            }
        }
    }

    public static boolean isValidSubject(String subject) {
        return SUBJECT_PATTERN.matcher(subject).matches();
    }

    public static boolean isValidWildcardSubject(String wildcardSubject) {
        boolean isSyntaxValid = SUBJECT_PATTERN.matcher(wildcardSubject).matches();
        int count = 0;
        for (int i = 0; i < wildcardSubject.length(); i++) {
            if (wildcardSubject.charAt(i) == '/') {
                count++;
            }
        }
        if (isSyntaxValid && count == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assumes a leading slash and drops the first character unchecked. "/news/sport" gives "news"
     * (next slash at 5), and "/news" gives "news". An empty string throws
     * StringIndexOutOfBoundsException.
     */
    public static String getFirstSegment(String subject) {
        int index;
        if ((index = subject.indexOf("/", 1)) == -1) {
            return subject.substring(1);
        }

        return subject.substring(1, index);
    }

    /**
     * An empty list returns true, which is why callers check its size first.
     */
    public static boolean areValidSubjects(List<String> subjects) {
        for (String subject : subjects) {
            if (subject == null || subject.length() <= 0 || !isValidSubject(subject)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the order and any duplicates of subjectList1; each lookup costs whatever contains
     * costs on subjectList2.
     */
    public static List<String> difference(Collection<String> subjectList1, Collection<String> subjectList2) {
        List<String> result = new ArrayList<>();
        for (String subject : subjectList1) {
            if (!subjectList2.contains(subject)) {
                result.add(subject);
            }
        }
        return result;
    }

    /**
     * Same shape as difference, but keeps the shared subjects instead.
     */
    public static List<String> intersection(Collection<String> subjectList1, Collection<String> subjectList2) {
        List<String> result = new ArrayList<>();
        for (String subject : subjectList1) {
            if (subjectList2.contains(subject)) {
                result.add(subject);
            }
        }
        return result;
    }

    /**
     * A new epoch adopts the incoming seq and epoch and counts as in order. Within an epoch, a seq
     * at or below the stored value is SEQ_LOWER, and stored+1 is in order and ends RECOVERY with
     * NOTIFY_DATA_SYNC. On a gap, the result is SEQ_HIGHER with the stored seq kept when
     * getSeqUpdates() is above 0; otherwise the seq is adopted and NOTIFY_DATA_RESYNC is sent.
     * Example: stored 10, seq 13 and no updates gives stored 13 and a resync.
     */
    public static Connection.SequenceCheck checkSequenceWithListener(final SubjectState subjectState,
                                                        final int seq,
                                                        final int epoch,
                                                        final Object context,
                                                        final LogSink listener,
                                                        final ClientLogger logger) {
        if (subjectState.getEpoch() != epoch) {
            subjectState.setSeq(seq);
            subjectState.setEpoch(epoch);
            return Connection.SequenceCheck.SEQ_IN_ORDER;
        } else {
            if (seq <= subjectState.getSeq()) {
                return Connection.SequenceCheck.SEQ_LOWER;
            } else if (seq == subjectState.getSeq() + 1) {
                if (subjectState.getState() == SubjectState.CacheState.RECOVERY) {
                    subjectState.resetState();
                    logger.info("Received notification with status: " + "NOTIFY_DATA_SYNC" + ", info: " + subjectState.getSubject());
                    listener.notifyStatus("NOTIFY_DATA_SYNC", subjectState.getSubject(), ClientUtils.fireEvent(context, "MESSAGE_RECEIVED_EVENT", "NOTIFY_DATA_SYNC", subjectState));
                }
                subjectState.setSeq(subjectState.getSeq() + 1);
                return Connection.SequenceCheck.SEQ_IN_ORDER;
            } else if (subjectState.getSeqUpdates() > 0) {
                logger.info("Missing messages: expected message with sequence number: " + (subjectState.getSeq() + 1) + ", received instead message with sequence number: " + " " + seq + " !");
                return Connection.SequenceCheck.SEQ_HIGHER;
            } else {
                logger.info("Reset sequence: '" + (subjectState.getSeq() + 1) + "'. The new sequence is: '" + seq + "' !");
                subjectState.setSeq(seq);

                logger.info("Received notification with status: " + "NOTIFY_DATA_RESYNC" + ", info: " + subjectState.getSubject());
                listener.notifyStatus("NOTIFY_DATA_RESYNC", subjectState.getSubject(), ClientUtils.fireEvent(context, "MESSAGE_RECEIVED_EVENT", "NOTIFY_DATA_RESYNC", subjectState));

                return Connection.SequenceCheck.SEQ_IN_ORDER;
            }
        }
    }

    /**
     * Without a listener there is no gap detection. Stored 10 and seq 15 returns SEQ_IN_ORDER with
     * stored 15, and RECOVERY is reset silently.
     */
    public static Connection.SequenceCheck checkSequence(SubjectState subjectState,
                                            int seq,
                                            int epoch) {
        if (subjectState.getEpoch() != epoch) {
            subjectState.setSeq(seq);
            subjectState.setEpoch(epoch);
            return Connection.SequenceCheck.SEQ_IN_ORDER;
        } else {
            if (seq <= subjectState.getSeq()) {
                return Connection.SequenceCheck.SEQ_LOWER;
            } else {
                if (subjectState.getState() == SubjectState.CacheState.RECOVERY) {
                    subjectState.resetState();
                }
                subjectState.setSeq(seq);
                return Connection.SequenceCheck.SEQ_IN_ORDER;
            }
        }
    }
}
