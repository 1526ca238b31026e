/**
 * Every Robolectric test here runs in one sandbox with real graphics: a JNI library binds to one
 * class loader per JVM, and the graphics mode is part of the sandbox's key.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package dev.metro2033.launcher;

import org.robolectric.annotation.GraphicsMode;
