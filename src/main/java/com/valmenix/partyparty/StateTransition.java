/*
 * A public record of one networking event for Unity to read: an event kind, three strings, an int
 * and a byte payload. The field defaults ("", -1, a one-byte array) match the values the
 * activity's getters return when no event is current.
 */
package com.valmenix.partyparty;

public class StateTransition
{
 /**
  * Events cross to Unity as ordinals, so new entries must be appended just before TRANSITION_COUNT
  * to keep the existing numbers.
  */
 public enum Transition
 {
  TRANSITION_NONE, 
  TRANSITION_WIFIP2_INITIALIZED, 
  TRANSITION_WIFIP2_DISCOVERY_SUCCESS,
  TRANSITION_WIFIP2_DISCOVERY_FAILURE,
  TRANSITION_WIFIP2_GROUPINFO,
  TRANSITION_WIFIP2_CREATEGROUP_SUCCESS, 
  TRANSITION_WIFIP2_CREATEGROUP_FAILURE,
  TRANSITION_WIFIP2_CONNECT_SUCCESS, 
  TRANSITION_WIFIP2_CONNECT_FAILURE,
  TRANSITION_WIFIP2_PEER_FOUND,  
  TRANSITION_CM_INITIALIZED,
  TRANSITION_CM_CONNECTED,
  TRANSITION_CM_DISCONNECTED,  
  TRANSITION_CM_ERROR,
  TRANSITION_CM_CLOSED,
  TRANSITION_CHAN_NODEJOINED,
  TRANSITION_CHAN_NODELEFT,
  TRANSITION_CHAN_DATARECEIVED,
  TRANSITION_COUNT
 };
 
 public Transition m_eTransitionName = Transition.TRANSITION_NONE;
 public String m_strStringField_1 = "";
 public String m_strStringField_2 = "";
 public String m_strStringField_3 = "";
 public int m_iIntField_1 = -1;
 public byte m_vPayload[] = new byte[1];
 
 /**
  * Every default is overwritten, and the payload array reference is stored as it is, without a
  * copy.
  */
 public StateTransition(Transition eTransitionName, String strStringField_1, String strStringField_2, String strStringField_3, int iIntField_1, byte[] vPayload)
 {
  m_eTransitionName = eTransitionName;
  m_strStringField_1 = strStringField_1;
  m_strStringField_2 = strStringField_2;  
  m_strStringField_3 = strStringField_3;
  m_iIntField_1 = iIntField_1; 
  m_vPayload = vPayload;
 }
}
