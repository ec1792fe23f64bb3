/*
 * Task priority levels; the ordinal grows in declaration order, from LOW to URGENT.
 */
package app.altalio.warehouse.futures.home.data

enum class TaskPriority { LOW, MEDIUM, HIGH, URGENT }
