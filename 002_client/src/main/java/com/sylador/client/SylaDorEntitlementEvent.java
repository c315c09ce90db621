package com.sylador.client;

/**
 * This object is used for implementing manual entitlement calls.
 * It provides a method used for notifying the client of decisions done by either {@link SylaDorInteractiveListener#onEntitlementSubscribeCheck(SylaDorEntitlementEvent) onEntitlementSubscribeCheck(SylaDorEntitlementEvent)}
 * or {@link SylaDorInteractiveListener#onEntitlementPublishCheck(SylaDorEntitlementEvent) onEntitlementPublishCheck(SylaDorEntitlementEvent)}.
 * 
 * @see SylaDorInteractiveListener
 */
public interface SylaDorEntitlementEvent {

    /**
     * Allows accessing the entitlement token for this notification.
     */
    public String getToken();

    /**
     * Allows accessing the subject for which either {@link SylaDorInteractiveListener#onEntitlementSubscribeCheck(SylaDorEntitlementEvent) onEntitlementSubscribeCheck(SylaDorEntitlementEvent)}
     * or {@link SylaDorInteractiveListener#onEntitlementPublishCheck(SylaDorEntitlementEvent) onEntitlementPublishCheck(SylaDorEntitlementEvent)} notification triggered.
     */
    public String getSubject();

    /**
     * Allows notifying the client about the entitlement decision.
     * 
     * @param isAllowed A <code>boolean</code> value representing the entitlement’s decision; <code>true</code> for a positive decision and <code>false</code> for a corresponding 
     * negative decision.
     */
    public void response(boolean isAllowed);

    /**
     * Allows notifying the client about the entitlement decision, together with a reason.
     * 
     * <pre>
     * <code>public class ExampleEntitlement implements SylaDorInteractiveListener{
     * 
     *     public void onEntitlementSubscribeCheck(SylaDorEntitlementEvent checkEvent) {
     *         String subject = checkEvent.getSubject();
     *         String token = checkEvent.getToken();
     *        
     *         if(authenticationBySubjectAndToken(subject, token)){
     *             checkEvent.response(true);
     *         }else{
     *             checkEvent.response(false, "denied access");  
     *         }
     *    }
     * }</code>
     * </pre>
     * 
     * @param isAllowed A <code>boolean</code> value representing the entitlement’s decision; <code>true</code> for a positive decision and <code>false</code> for a corresponding 
     * negative decision.
     * @param reason A <code>String</code> value describing the decision.
     */
    public void response(boolean isAllowed, String reason);

}
