/*
 * Receives the net shop member id; RegistMember relays it through its Handler.
 */
package jp.gartaza;

public interface OnRegistrationMemberListener {
    public void onRegistration(String netShopMemberId);
}
