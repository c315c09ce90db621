/*
 * Static helpers shared across the client. They pass a caller's context through optional event
 * logging, validate subjects and compute list differences and intersections, drain queues, and run
 * the per-subject sequence check. That check decides whether an incoming message is in order, a
 * repeat or a gap, and updates the SubjectCache to match.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

public final class ClientUtils {

    private static Pattern SUBJECT_PATTERN = Pattern.compile("^/[^/*]+/([^/*]+/)*([^/*]+|\\*)$");

    public static Object logEvent(final Object context, final String eventType, final Object... info) {
        
        // The context is returned unchanged so callers can pass it on; only SylaDorLogEvents
        // contexts are logged.
        if (context instanceof SylaDorLogEvents) {
            final SylaDorLogEvents sylaDorLogEvents = (SylaDorLogEvents)context;
            sylaDorLogEvents.log(eventType, Arrays.toString(info));
        }
        return context;
    }

    // nothing to release for a context
    public static void release(final Object context) {
    }


    // discards everything left in the queue
    public static void drain(final Queue<?> queue) {

        // Polls until it gets null, so elements added by other threads during the drain are
        // removed too.
        for (Object task = queue.poll(); task != null; task = queue.poll()) {
        }
    }

    public static boolean isValidSubject(final String subject) {
        return SUBJECT_PATTERN.matcher(subject).matches();
    }

    /**
     * Keeps the input order and any duplicates, and drops null entries and subjects that fail the
     * pattern.
     */
    public static List<String> filterValidSubjects(Collection<String> subjects) {
        List<String> validSubjects = new ArrayList<>();
        for (String subject : subjects) {
            if (subject != null && isValidSubject(subject)) {
                validSubjects.add(subject);
            }
        }

        return validSubjects;
    }

    /**
     * Returns the elements of a that are not in b, in a's order with duplicates kept. For example,
     * a=[x,y,x] and b=[y] give [x,x].
     */
    public static List<String> difference(Collection<String> a, Collection<String> b) {
        List<String> difference = new ArrayList<>();
        for (String elementA : a) {
            if (!b.contains(elementA)) {
                difference.add(elementA);
            }
        }

        return difference;
    }

    /**
     * Same walk as difference with the test reversed. For example, a=[x,y,x] and b=[y,z] give [y].
     */
    public static List<String> intersection(Collection<String> a, Collection<String> b) {
        List<String> intersection = new ArrayList<>();

        for (String elementA : a) {
            if (b.contains(elementA)) {
                intersection.add(elementA);
            }
        }

        return intersection;
    }

    /**
     * Checks a received sequence number and epoch against the cached ones of the subject
     */
    public static int checkSequence(SubjectCache subjectCache, int recvCurrentSeq, int recvEpoch,
                                     Object context, Notifier notifier, ClientLogger logger) {
        // A different epoch starts a new sequence space: the received number is adopted as it is
        // and accepted, whatever its value. setSeq also bumps the cache's messagesSinceReset
        // counter.
        if (subjectCache.getEpoch() != recvEpoch) {
            subjectCache.setSeq(recvCurrentSeq);
            subjectCache.setEpoch(recvEpoch);
            return Connection.SeqCheckResult.SEQ_OK;
        } else if (recvCurrentSeq <= subjectCache.getSeq()) {
            // Same epoch and not above the cached number means a repeated or older message. For
            // example, with cached 5, a received 5 or 3 is reported as lower.
            return Connection.SeqCheckResult.SEQ_LOWER;
        } else if (recvCurrentSeq == subjectCache.getSeq() + 1) {
            // Exactly the next number, e.g. cached 5 and received 6. If the cache was recovering,
            // this in-order message ends recovery and NOTIFY_DATA_SYNC is sent before the sequence
            // advances.
            if (subjectCache.getCacheStatus() == SubjectCache.CacheStatus.STATUS_RECOVERING) {
                subjectCache.resetCacheStatus();
                logger.info(new StringBuilder()
                        .append("Received notification with status: NOTIFY_DATA_SYNC, info: ")
                        .append(subjectCache.getSubject()).toString());
                notifier.notifyStatus("NOTIFY_DATA_SYNC", subjectCache.getSubject(),
                        logEvent(context, "MESSAGE_RECEIVED_EVENT",
                                "NOTIFY_DATA_SYNC",
                                subjectCache));
            }

            // Advances by one, which equals the received number.
            subjectCache.setSeq(subjectCache.getSeq() + 1);
            return Connection.SeqCheckResult.SEQ_OK;
        } else if (subjectCache.getMessagesSinceReset() > 0) {
            logger.info(new StringBuilder()
                    .append("Missing messages: expected message with sequence number: ")
                    .append(subjectCache.getSeq() + 1)
                    .append(", received instead message with sequence number:  ")
                    .append(recvCurrentSeq)
                    .append(" !")
                    .toString());
            return Connection.SeqCheckResult.SEQ_HIGHER;
        } else {
            // No sequence has been stored since markRecovery cleared the counter, so the jump is
            // taken as a restart: the new number is adopted, NOTIFY_DATA_RESYNC is sent and the
            // message is accepted. Because setSeq bumps the counter, a later gap takes the
            // SEQ_HIGHER branch.
            logger.info(new StringBuilder()
                    .append("Reset sequence: '")
                    .append(subjectCache.getSeq() + 1)
                    .append("'. The new sequence is: '")
                    .append(recvCurrentSeq)
                    .append("' !")
                    .toString());
            subjectCache.setSeq(recvCurrentSeq);
            logger.info(new StringBuilder()
                    .append("Received notification with status: NOTIFY_DATA_RESYNC, info: ")
                    .append(subjectCache.getSubject()).toString());
            notifier.notifyStatus("NOTIFY_DATA_RESYNC", subjectCache.getSubject(),
                    logEvent(context, "MESSAGE_RECEIVED_EVENT",
                            "NOTIFY_DATA_RESYNC",
                            subjectCache));

            return Connection.SeqCheckResult.SEQ_OK;
        }
    }
}
