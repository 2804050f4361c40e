/*
 * Lists the nine aptitude axes that snapshots, resolvers and effect formulas index by.
 */
package fr.renrenix.rp.jobs.aptitude;

public enum JobAptitude { STRENGTH, RESILIENCE, AGILITY, CRAFT, RESOURCE_EFFICIENCY, SUPPORT, VITALITY, RESERVE, BREATH }
