/*
 * Names the three kinds of synchronization structure that getSyncStructure can be asked about.
 */
package com.ralvinix.dpuservice.client.std;

public enum SyncStructureCommand {
    semaphore,
    meetpoint,
    barrier;
}
