/*
 * Carries out each ClientCommand given to handleEvent against one Connection and one Scheduler,
 * both fixed at construction. The command's operation picks the branch: most branches pass the
 * command's context, subjects or message to the matching Connection method. Timeouts, reader
 * disconnects and pings go to the Scheduler, which arranges reconnects, keep-alives or the next
 * reset ping. Apart from the two references, no state is kept between commands.
 */
package com.sylador.client;

public class ControlMessageHandler implements EventHandler {

    private final Connection connection;
    private final Scheduler scheduler;

    public ControlMessageHandler(Connection connection, Scheduler scheduler) {
        this.connection = connection;
        this.scheduler = scheduler;
    }

    @Override
    public final void handleEvent(ClientCommand controlMsg) {

        switch (controlMsg.getOperation()) {
            case SERVER_MESSAGE: {
                // The handler is fetched from the connection for each message, so a handler
                // replaced on the connection applies from the next message on.
                connection.getHandler().handleMessage(controlMsg.getMessage(), controlMsg.getContext());
                break;
            } case PUBLISH: {
                connection.publish(controlMsg.getDataMessage(), controlMsg.getContext());
                break;
            } case CONNECT: {
                connection.connect(controlMsg.getContext());
                break;
            } case DISPOSE: {
                connection.dispose();
                break;
            } case RESUME: {
                connection.resume(controlMsg.getContext());
                break;
            } case PAUSE: {
                connection.pause();
                break;
            } case SUBSCRIBE: {
                connection.subscribe(controlMsg.getSubjects(), controlMsg.getConflationLevel(), controlMsg.getHistory(), controlMsg.getContext());
                break;
            } case SUBSCRIBE_EMPTY: {
                // Only the context is passed; the subjects and other command fields are not read
                // for this operation.
                connection.republishPending(controlMsg.getContext());
                break;
            } case UNSUBSCRIBE: {
                connection.unsubscribe(controlMsg.getSubjects(), controlMsg.getContext());
                break;
            } case KEEP_ALIVE_TIMEOUT: {
                String currentConnectionId;
                // Acts only when the timeout names the current connection id, so a null id or a
                // timer raised for an earlier connection leaves a newer connection open.
                if ((currentConnectionId = connection.getConnectionId()) != null && currentConnectionId.equals(controlMsg.getInfo())) {
                    connection.disconnect();
                    scheduler.scheduleReconnect(currentConnectionId, connection, "connection_active_close");
                }
                break;
            } case READER_DISCONNECT: {
                // Unlike the keep-alive branch, this one does not check the id; the reconnect is
                // scheduled for whatever id the command carries.
                scheduler.scheduleReconnect(controlMsg.getInfo(), connection, "connection_passive_close");
                break;
            } case SEND_RESET_PING: {
                // The ping is sent before the next reset ping is scheduled, so each handled
                // command sends one ping and arranges the next.
                connection.sendPing(controlMsg.getContext());
                scheduler.scheduleResetPing(connection);
                break;
            } case RECONNECT: {
                connection.reconnect(controlMsg.getContext());
                break;
            } case SERVER_PING: {
                // A ping from the server restarts keep-alive tracking under the current connection
                // id.
                scheduler.scheduleKeepAlive(connection.getConnectionId(), connection, Connection.TaskType.KEEP_ALIVE);
                break;
            } default: {
                // Operations without a branch are printed to standard output and otherwise
                // dropped.
                System.out.println("default operation : " + controlMsg.getOperation());
                break;
            }
        }
    }
}
