/*
 * Runs one control Message against the Connection it was built for, picking the Connection call
 * from the message's operation and passing along the message's context. Scheduler feedback goes to
 * ProtocolEvents: a DISCONNECT that matches the connection reports an error, a reset-ping request
 * schedules the next one, and a server ping reports a RESET response. When used as the EventSink
 * of SingleThreadEventLoop, every call runs on that loop's single thread, one message at a time,
 * and the loop releases each message's context after onEvent returns.
 */
package com.sylador.client;

public final class ControlMessageHandler implements EventSink
{
    private final Connection connection;

    private final ProtocolEvents scheduler;

    public ControlMessageHandler(Connection connection, ProtocolEvents scheduler)
    {
        this.connection = connection;
        this.scheduler = scheduler;
    }

    @Override
    public final void onEvent(Message controlMsg)
    {
        switch (controlMsg.getOperation())
        {
            case PUBLISH:
            {
                connection.publish(controlMsg.getMigratoryMessage(), controlMsg.getContext());
                break;
            }
            case CONNECT:
            {
                connection.connect(controlMsg.getContext());
                break;
            }
            case SUBSCRIBE:
            {
                connection.subscribe(controlMsg.getSubjects(), controlMsg.getHistory(), controlMsg.getContext());
                break;
            }
            case SUBSCRIBE_FROM_OFFSET:
            {
                connection.subscribe(controlMsg.getSubjects(), controlMsg.getEpoch(), controlMsg.getSeq(), controlMsg.getContext());
                break;
            }
            case UNSUBSCRIBE:
            {
                connection.unsubscribe(controlMsg.getSubjects(), controlMsg.getContext());
                break;
            }
            case DISCONNECT:
            {
                // A DISCONNECT only acts when its UUID equals the connection's current id, so a
                // request aimed at an earlier connection id is ignored. The connection is closed
                // before the scheduler hears of the error and its reason.
                if (controlMsg.getUuid().equals(connection.getConnectionId()))
                {
                    connection.disconnect();
                    scheduler.onError(controlMsg.getUuid(), connection, controlMsg.getDisconnectReason());
                }
                break;
            }
            // The ping is sent first, then the next reset ping is scheduled.
            case SEND_RESET_PING:
            {
                connection.sendPing(controlMsg.getContext());
                scheduler.scheduleResetPing(connection);
                break;
            }
            case DISPOSE:
            {
                // SingleThreadEventLoop sends a DISPOSE with a null context after its loop ends;
                // that message lands here and terminates the connection.
                connection.terminate();
                break;
            }
            case RECONNECT:
            {
                connection.reconnect(controlMsg.getContext());
                break;
            }
            case PAUSE:
            {
                connection.pause();
                break;
            }
            case RESUME:
            {
                connection.resume(controlMsg.getContext());
                break;
            }
            case SERVER_PING:
            {
                // Nothing is sent back to the server; the ping only tells the scheduler, under the
                // current connection id, that a RESET response arrived.
                scheduler.onResponse(connection.getConnectionId(), connection, Connection.SchedulerEvent.RESET);
                break;
            }
            case SERVER_MESSAGE:
            {
                // Raw payloads are handed to the connection's own message handler together with
                // the context.
                connection.getMessageHandler().handle(controlMsg.getPayload(), controlMsg.getContext());
                break;
            }
            case RENEW_ENTITLEMENT_TOKEN:
            {
                connection.sendToken(controlMsg.getInfo(), controlMsg.getContext());
                break;
            }
            default:
            {
                // Unhandled operations are only printed to standard output and are otherwise
                // ignored.
                System.out.println("default operation : " + controlMsg.getOperation());
            }
        }
    }
}
