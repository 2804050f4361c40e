/*
 * Stages in which a reload attempt can fail, reported with each rejection.
 */
package fr.renrenix.rp.client.ui.engine.script.reload;

public enum ReloadPhase {
    LOAD,
    PARSE,
    PREPARE,
    STARTUP
}
