// Stand-in for the Kingdee platform's high-availability policy of a distributed cache region; the stand-in's cache is in memory.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
