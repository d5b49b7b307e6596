/* Stand-in for the agent's bridge: transaction name priorities, lowest first. */
package com.blueware.monitor.bridge;

/**
 * Priorities of transaction names, from low to high.
 */
public enum TransactionNamePriority
{
    FRAMEWORK_LOW, FRAMEWORK, FRAMEWORK_HIGH, CUSTOM_LOW, CUSTOM_HIGH
}
