/*
 * Callback for AuditTimer; isLast is true only on the final call of a counted run, never in
 * forever mode.
 */
package intuitive.audit;

interface AuditTimerInterface {
    
  void performAuditTimerAction(Object argument, boolean isLast);
  
}
