/*
 * An empty abstract class in this package, with no members or behavior.
 */
package io.github.gartetra.zaloxposed.microg;

public abstract class MicroGUtils$$ExternalSyntheticApiModelOutline1
{
}
