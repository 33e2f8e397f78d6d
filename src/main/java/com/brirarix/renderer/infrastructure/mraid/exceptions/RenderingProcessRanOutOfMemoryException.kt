/*
 * Exception signalling the rendering process was killed for low memory.
 */
package com.brirarix.renderer.infrastructure.mraid.exceptions

class RenderingProcessRanOutOfMemoryException :
    Exception("rendering process killed because system ran out of memory")
