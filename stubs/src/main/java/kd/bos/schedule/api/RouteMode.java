// Stand-in for the Kingdee platform's job route modes (the platform spells the random route RAMDOM).
package kd.bos.schedule.api;

public enum RouteMode {
    RAMDOM,
    FIXED
}
