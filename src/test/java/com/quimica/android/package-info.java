/**
 * Every test draws with Robolectric's native graphics, so that all of them, the start command
 * included, share one sandbox and one stub server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.quimica.android;

import org.robolectric.annotation.GraphicsMode;
