/*
 * One unit of work for CouplingEventHandler's queue. It holds the meta message, an operation code
 * from CouplingTaskType that picks the switch branch in the handler's run loop, and, for
 * entitlement responses, the accept flag and an optional motive. Tasks are created by
 * CouplingEventHandler.dispatch and by EntitlementRequest.response.
 */
package com.sylador.client;

public final class CouplingTask {

    /* ---------- Coupling Task ----------*/

    private SylaDorMessage message;

    private int operation;

    /**
     * Stays false, meaning deny, when the two-argument constructor is used.
     */
    private boolean response;

    /**
     * Null unless the four-argument constructor is used; with no motive, no responseMotive field
     * is added.
     */
    private String motive;

    public CouplingTask(SylaDorMessage message, int operation) {
        super();

        this.message = message;
        this.operation = operation;
    }

    public CouplingTask(SylaDorMessage message, int operation, boolean response) {
        super();

        this.message = message;
        this.operation = operation;
        this.response = response;
    }

    public CouplingTask(SylaDorMessage message, int operation, boolean response, String motive) {
        super();

        this.message = message;
        this.operation = operation;
        this.response = response;
        this.motive = motive;
    }

    /* ---------- Getters ---------- */

    public final boolean isAccepted() {
        return response;
    }

    public final SylaDorMessage getMessage() {
        return message;
    }

    public final int getOperation() {
        return operation;
    }

    public final String getMotive() {
        return motive;
    }

    /* ---------- CouplingTaskType ----------*/

    public static final class CouplingTaskType {
        /**
         * Constants initialised with literals, so the handler can use them as switch case labels.
         */
        public static final int subscribeOperation = 1;
        public static final int unsubscribeOperation = 2;
        public static final int whoIsOnlineOperation = 3;
        public static final int subscriptionCountOperation = 4;
        public static final int syncOperation = 5;
        public static final int entitlementResponseOperation = 6;
        public static final int probeOperation = 7;

        private static final int[] operationValues = {
                subscribeOperation,
                unsubscribeOperation,
                whoIsOnlineOperation,
                subscriptionCountOperation,
                syncOperation,
                entitlementResponseOperation,
                probeOperation
        };

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return operationValues.clone();
        }
    }
}
