/*
 * Declares no members, so it acts purely as a shared marker type.
 */
package com.brirarix.renderer.domain

interface MediaSource
