/*
 * Holds one calendar entry: id, date, title, message and an enabled flag.
 */
package fr.renrenix.rp.client.ui.model;

public record CalendarEvent(int id, String date, String title, String message, boolean enabled) {}
