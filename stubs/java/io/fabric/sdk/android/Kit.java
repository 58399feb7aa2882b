/*
 * Stand-in for Fabric's Kit, written for this project: the base type of a service kit given to Fabric.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
