/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 */
package com.zing.zalo.activity;

public interface RequestPermissionInterface {
}
