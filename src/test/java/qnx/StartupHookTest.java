/*
 * Calls the startup-completed hook and passes if it returns without throwing.
 */
package qnx;

import org.junit.jupiter.api.Test;

class StartupHookTest {
    @Test
    void startupCompletedReachesItsNativeSide() {
        com.lanmeno.System.startupCompleted();
    }
}
