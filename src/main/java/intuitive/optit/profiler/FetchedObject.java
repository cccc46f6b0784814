package intuitive.optit.profiler;

import netscape.application.Target;

/* Holds a fetched object together with the target and action to notify. */
class FetchedObject
{
/**
 * There is no constructor; all fields start null and are assigned directly.
 */
public Object object;
public Target target;
public String action;
}
