/*
 * Builds a SylaDorMessage from parts that are already parsed, setting the inherited fieldsAsMap,
 * snapshot and recovery fields directly; sequence and epoch are filled in afterwards through the
 * setters. A message flagged as snapshot or recovery is ignored by CouplingEventHandler.dispatch.
 */
package com.sylador.client;

import java.util.List;
import java.util.Map;

public final class SequencedMessage extends SylaDorMessage {

    public SequencedMessage(String subject, String content, List<SylaDorField> fields, String replyToSubject,
                            Map<String, String> fieldsAsMap, boolean snapshot, boolean recovery) {
        // the reply subject is not passed on
        super(subject, content, fields, null);

        this.fieldsAsMap = fieldsAsMap;
        this.snapshot = snapshot;
        this.recovery = recovery;
    }

    public final void setSequence(int sequence) {
        this.seq = sequence;
    }

    public final void setEpoch(int epoch) {
        this.epoch = epoch;
    }
}
