/*
 * Severity levels; declaration order drives filtering, so WARNING ranks as more verbose than INFO.
 */
package com.brirarix.renderer.domain

enum class LogLevel {
    SILENT, ERROR, INFO, WARNING, DEBUG
}
