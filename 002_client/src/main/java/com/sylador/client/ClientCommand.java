/*
 * Carries one queued client operation as a CommandType, the payload its constructor fills and an
 * opaque context object that is passed through unchanged. Each constructor sets only its own
 * payload fields, so the others stay null or zero. The nested ServerSelector does two jobs. It
 * offers static factories for dispose, server-message and publish commands. It also chooses a
 * cluster member to connect to: it builds one ClusterMember per address, skips members passed to
 * exclude, and picks among the rest at random, weighted by getWeight. Its exclusion list and
 * current member are plain fields with no locking.
 */
package com.sylador.client;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ClientCommand {

    /* ---------- Command Type ---------- */

    public enum CommandType {
        CONNECT,
        DISPOSE,
        RESUME,
        PAUSE,
        SUBSCRIBE_EMPTY,
        SUBSCRIBE,
        UNSUBSCRIBE,
        KEEP_ALIVE_TIMEOUT,
        SEND_RESET_PING,
        RECONNECT,
        SERVER_MESSAGE,
        READER_DISCONNECT,
        PUBLISH,
        SERVER_PING
    }

    /**
     * Tells which payload fields are meaningful; getters for payloads not set by the chosen
     * constructor return null or 0.
     */
    private CommandType operation;

    /* ---------- Operation Object -------*/

    private String info;

    private Message message;

    private SylaDorMessage dataMessage;

    /**
     * Set together with message by the SERVER_MESSAGE factory.
     */
    private ReaderThread reader;

    private List<String> subjects;

    /**
     * Used only by the subscription constructor, together with history; otherwise 0.
     */
    private int conflationLevel;

    private int history;

    /* ---------- Operation Context ---------- */

    private Object context;

    /* ---------- Constructors ---------- */

    public ClientCommand(CommandType operation, Object context) {
        super();

        this.operation = operation;
        this.context = context;
    }

    public ClientCommand(CommandType operation, String info, Object context) {
        super();

        this.operation = operation;
        this.info = info;
        this.context = context;
    }

    /**
     * Subscription form: the subjects list is kept as passed, not copied, so later changes by the
     * caller show through getSubjects.
     */
    public ClientCommand(CommandType operation, List<String> subjects, int conflationLevel, int history, Object context) {
        super();

        this.operation = operation;
        this.subjects = subjects;
        this.conflationLevel = conflationLevel;
        this.history = history;
        this.context = context;
    }

    public ClientCommand(CommandType operation, Message message, ReaderThread reader, Object context) {
        super();

        this.operation = operation;
        this.message = message;
        this.reader = reader;
        this.context = context;
    }

    public ClientCommand(CommandType operation, SylaDorMessage mdsMessage, Object context) {
        super();

        this.operation = operation;
        this.dataMessage = mdsMessage;
        this.context = context;
    }

    /* ---------- Getters ---------- */

    public final CommandType getOperation() {
        return operation;
    }

    public final Message getMessage() {
        return message;
    }

    public final SylaDorMessage getDataMessage() {
        return dataMessage;
    }

    public final String getInfo() {
        return info;
    }

    public final List<String> getSubjects() {
        return subjects;
    }

    public final int getConflationLevel() {
        return conflationLevel;
    }

    public final int getHistory() {
        return history;
    }

    public final Object getContext() {
        return context;
    }

    /**
     * A null subjects list prints as "null"; otherwise its elements are printed through
     * Arrays.toString.
     */
    @Override public final String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("CM=[o=").append(operation)
          .append(",i=").append(info)
          .append(",m=").append(message)
          .append(",mdsM=").append(dataMessage)
          .append(",r").append(reader)
          .append(",cl").append(conflationLevel)
          .append(",hi").append(history)
          .append(",ctx=").append(context)
          .append(",s=").append((subjects != null) ? Arrays.toString(subjects.toArray()) : "null")
          .append("]");

        return sb.toString();
    }

    /**
     * Holds the candidate servers and the current choice, and also hosts factories that build
     * commands without a CommandType argument.
     */
    public static class ServerSelector {

        public static ClientCommand dispose(Object context) {
            return new ClientCommand(CommandType.DISPOSE, context);
        }

        public static ClientCommand serverMessage(Message message, ReaderThread reader, Object context) {
            return new ClientCommand(CommandType.SERVER_MESSAGE, message, reader, context);
        }

        public static ClientCommand publish(SylaDorMessage sylaDorMessage, Object context) {
            return new ClientCommand(CommandType.PUBLISH, sylaDorMessage, context);
        }

        private List<ClusterMember> members = new ArrayList<ClusterMember>();
        /**
         * Members to skip in nextMember; matched through isSameMember, not by identity, and
         * duplicates are allowed.
         */
        private List<ClusterMember> excludedMembers = new ArrayList<ClusterMember>();
        private ClusterMember currentMember;

        /**
         * Members keep the order of the addresses. An UnknownHostException from any ClusterMember
         * constructor aborts construction, so no selector is returned. At least one address is
         * expected for nextMember to have a member to pick.
         */
        public ServerSelector(String[] serverAddresses, boolean isEncrypted) throws UnknownHostException {
            for (int i = 0; i < serverAddresses.length; i++) {
                ClusterMember nextMember = new ClusterMember(serverAddresses[i], isEncrypted);
                members.add(nextMember);
            }
        }

        /**
         * Copies the member list, removes every member that matches an excluded one, and picks
         * from what is left. Example: with members A, B, C and B excluded, the pick is between A
         * and C. Once all three are excluded, the exclusions are cleared and all three are
         * candidates again.
         */
        public ClusterMember nextMember() {
            List<ClusterMember> activeMembers = new ArrayList<ClusterMember>(members);
            for (ClusterMember member : members) {
                for (ClusterMember excluded : excludedMembers) {
                    if (member.isSameMember(excluded)) {
                        activeMembers.remove(member);
                    }
                }
            }

            // if all members were excluded, re-build the list of members.
            if (activeMembers.size() == 0) {
                // Clearing makes every member eligible on later calls as well, not only on this
                // one.
                excludedMembers.clear();
                activeMembers = members;
            }

            // pick a member at random, weighted by the member weights.
            final int nextIdx = pickIndex(activeMembers);
            // Remembered so that getCurrentMember returns the member chosen by the latest call.
            currentMember = activeMembers.get(nextIdx);
            
            return currentMember;
        }

        public void exclude(ClusterMember member) {
            excludedMembers.add(member);
        }

        public ClusterMember getCurrentMember() {
            return currentMember;
        }

        /**
         * Walks the cumulative weights until they pass a random value. Example: for weights 1 and
         * 3 the total is 4 and rand is 0..3. rand 0 stops at index 0 (cumulative 1 > 0), while
         * rand 1, 2 or 3 stops at index 1 (cumulative 4), giving roughly 25% and 75%.
         */
        private static int pickIndex(List<ClusterMember> activeMembers) {
            // sum of all member weights.
            int totalWeights = 0;

            for (int i = 0; i < activeMembers.size(); i++) {
                totalWeights += activeMembers.get(i).getWeight();
            }

            if (totalWeights == 0) {
                // no weights set: pick uniformly
                return (int) Math.floor(activeMembers.size() * Math.random());
            }

            // Math.random is in [0, 1), so rand ranges from 0 to totalWeights - 1.
            final int rand = (int) Math.floor(totalWeights * Math.random());
            totalWeights = 0;
            for (int i = 0; i < activeMembers.size(); i++) {
                totalWeights += activeMembers.get(i).getWeight();
                if (totalWeights > rand) {
                    return i;
                }
            }

            return -1;
        }
    }
}
