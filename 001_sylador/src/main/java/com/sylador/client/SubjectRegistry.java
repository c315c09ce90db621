/*
 * Keeps one SubjectState per subject name behind a single lock; every method synchronizes on the
 * registry, so adds, removals, lookups and resets never interleave. States come in with a history
 * count or, for recovery, an epoch and sequence. A name that is already present is never replaced,
 * so adding it again keeps its current position. getSubjectNames returns a copy of the names,
 * while getSubject hands out the live state object, whose later changes happen outside this lock.
 */
package com.sylador.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SubjectRegistry
{
    private final Map<String, SubjectState> subjects = new HashMap<String, SubjectState>();

    public synchronized void addSubjects(Collection<String> subjectNames, int history)
    {
        for (String subject : subjectNames)
        {
            if (!subjects.containsKey(subject))
            {
                SubjectState s = new SubjectState(subject, history);
                subjects.put(subject, s);
            }
        }
    }

    /**
     * Only names that were present end up in the result, in the order given; unknown names are
     * skipped.
     */
    public synchronized List<SubjectState> removeSubjects(Collection<String> subjectNames)
    {
        List<SubjectState> removed = new LinkedList<SubjectState>();
        SubjectState s;
        for (String subject : subjectNames)
        {
            if ((s = subjects.remove(subject)) != null)
            {
                removed.add(s);
            }
        }

        return removed;
    }

    public synchronized List<String> getSubjectNames()
    {
        return new ArrayList<String>(subjects.keySet());
    }

    public synchronized SubjectState getSubject(String subject)
    {
        return subjects.get(subject);
    }

    public synchronized boolean hasSubject(String subject)
    {
        return subjects.containsKey(subject);
    }

    /**
     * Each state goes back to its initial position and the NORMAL state, but no subject is removed
     * and histories are kept.
     */
    public synchronized void resetAll()
    {
        for (Map.Entry<String, SubjectState> entry : subjects.entrySet())
        {
            entry.getValue().reset();
        }
    }

    /**
     * A subject that is already registered keeps its state and is not switched to recovery.
     */
    public synchronized void addRecoverySubjects(List<String> subjectNames, int epoch, int seq)
    {
        for (String subject : subjectNames)
        {
            if (!subjects.containsKey(subject))
            {
                SubjectState s = new SubjectState(subject, epoch, seq);
                subjects.put(subject, s);
            }
        }
    }
}
