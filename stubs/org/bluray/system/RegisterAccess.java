/*
 * Stand-in for libbluray's org.bluray.system.RegisterAccess, whose getPSR calls the native player.
 * It reads the player status registers that the engine stand-in (com.dalvirio.impl.bdj.PlayerApi)
 * keeps.
 */
package org.bluray.system;

import com.dalvirio.impl.bdj.PlayerApi;

public class RegisterAccess {
  private static final RegisterAccess instance = new RegisterAccess();

  public static RegisterAccess getInstance() {
    return instance;
  }

  public int getPSR(int num) {
    return PlayerApi.getPSR(num);
  }
}
