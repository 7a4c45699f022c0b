/*
 * Declares an empty platform service class with no fields or methods.
 */
package kd.sys.ricc.mservice.platform;

public class PlatformServiceImpl {
}
