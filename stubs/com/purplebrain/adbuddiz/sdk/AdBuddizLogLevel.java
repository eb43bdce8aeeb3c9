/*
 * Stand-in for the AdBuddiz ad SDK's log levels (see AdBuddiz.java beside this file).
 */
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizLogLevel {
    Info
}
