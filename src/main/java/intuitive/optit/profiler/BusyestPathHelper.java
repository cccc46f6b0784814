package intuitive.optit.profiler;

import netscape.util.Vector;

/*
 * Holds the busiest path found and its maximum
 */
class BusyestPathHelper {
  int max;
  Vector busyestPath;
  Vector busyestPath() { return busyestPath; }
  /**
   * Keeps a clone, so later changes to the caller's vector don't affect it.
   */
  void setMaxPath(Vector path, int max) {
    this.max = max;
    busyestPath = (Vector) path.clone();
  }
  int max() { return max; }
}
