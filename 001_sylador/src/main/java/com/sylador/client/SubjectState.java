/*
 * Tracks one subject's position (epoch and sequence) and decides how the next subscription for it
 * should be served: NORMAL, HISTORY or RECOVERY. setSeq counts updates since the last
 * markRecoveryAttempt, which also counts consecutive recoveries while an epoch is known.
 * resolveState turns the epoch, that count and the history size into a state and stores it. reset
 * returns every field except subject and history to its starting value.
 */
package com.sylador.client;

public final class SubjectState
{

    public enum CacheState {NORMAL, HISTORY, RECOVERY}

    private String subject;
    private int history;
    private int seq = 0;
    /**
     * Integer.MAX_VALUE means no epoch is known yet; hasEpoch tests against this value.
     */
    private int epoch = Integer.MAX_VALUE;
    private boolean needsRecovery = false;
    private int consecutiveRecoveries = 0;
    private int seqUpdates = 0;
    private String cacheRecoveryStatus = "cache_ok";
    private CacheState state = CacheState.NORMAL;

    public SubjectState(String subject, int history)
    {
        this.subject = subject;
        this.history = history;
    }

    /**
     * Starts in RECOVERY with history 0, so once resolveState gives up on recovery it falls back
     * to NORMAL rather than HISTORY.
     */
    public SubjectState(String subject, int epoch, int seq)
    {
        this.subject = subject;
        this.epoch = epoch;
        this.seq = seq;
        this.state = CacheState.RECOVERY;
    }

    public final int getSeq()
    {
        return seq;
    }

    public final void setSeq(int seq)
    {
        this.seq = seq;
        this.seqUpdates++;
    }

    public final int getEpoch() { return epoch; }

    public final void setEpoch(int epoch) { this.epoch = epoch; }

    public final String getSubject()
    {
        return subject;
    }

    public final int getHistory()
    {
        return history;
    }

    /**
     * seqUpdates restarts at 0 on every attempt, while the consecutive count only grows when an
     * epoch is known.
     */
    public final void markRecoveryAttempt()
    {
        seqUpdates = 0;
        if (hasEpoch())
        {
            consecutiveRecoveries++;
        }
    }

    public final void resetConsecutiveRecoveries()
    {
        consecutiveRecoveries = 0;
    }

    public final int getSeqUpdates()
    {
        return seqUpdates;
    }

    public final void setCacheRecoveryStatus(String cacheRecoveryStatus)
    {
        this.cacheRecoveryStatus = cacheRecoveryStatus;
    }

    public final String getCacheRecoveryStatus()
    {
        return cacheRecoveryStatus;
    }

    private boolean hasEpoch()
    {
        return epoch != Integer.MAX_VALUE;
    }

    /**
     * With an epoch, RECOVERY is chosen until two consecutive attempts have been counted, then
     * HISTORY if history > 0, else NORMAL; without an epoch, the result is HISTORY if history > 0,
     * else NORMAL. For example, epoch 7, history 10 and two recorded attempts give HISTORY and
     * drop the count back to 0, so the next call with the same epoch gives RECOVERY again.
     */
    public final CacheState resolveState()
    {
        CacheState resolved = CacheState.NORMAL;
        if (hasEpoch())
        {
            if (consecutiveRecoveries >= 2)
            {
                if (history > 0)
                {
                    resolved = CacheState.HISTORY;
                }
            }
            else
            {
                resolved = CacheState.RECOVERY;
            }
        }
        else if (history > 0)
        {
            resolved = CacheState.HISTORY;
        }

        // Any non-recovery result also resets the recovery status to cache_ok and clears the
        // consecutive count; a RECOVERY result leaves both as they are.
        if (resolved == CacheState.NORMAL || resolved == CacheState.HISTORY)
        {
            this.cacheRecoveryStatus = "cache_ok";
            this.consecutiveRecoveries = 0;
        }

        this.state = resolved;
        return this.state;
    }

    public final CacheState getState()
    {
        return state;
    }

    /**
     * Only the state changes here; position, counters and recovery status are kept, unlike reset.
     */
    public final void resetState()
    {
        this.state = CacheState.NORMAL;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder(96);

        sb.append("[").append(subject);

        sb.append(",seq:").append(seq);
        sb.append(",epoch:").append(epoch);

        sb.append(",history:").append(history);

        sb.append(",needsRecovery:").append(needsRecovery);
        sb.append(",nrOfConsecutiveRecovery:").append(consecutiveRecoveries);
        sb.append(",cacheRecoveryStatus:").append(cacheRecoveryStatus);
        sb.append("]");

        return sb.toString();
    }

    public final void reset()
    {
        seq = 0;
        epoch = Integer.MAX_VALUE;
        needsRecovery = false;
        consecutiveRecoveries = 0;
        seqUpdates = 0;
        cacheRecoveryStatus = "cache_ok";
        state = CacheState.NORMAL;
    }
}
