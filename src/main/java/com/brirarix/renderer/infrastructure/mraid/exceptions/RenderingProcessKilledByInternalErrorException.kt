/*
 * Exception signalling the rendering process died from an internal error.
 */
package com.brirarix.renderer.infrastructure.mraid.exceptions

class RenderingProcessKilledByInternalErrorException :
    Exception("rendering process killed because of internal error")
