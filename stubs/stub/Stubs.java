// Starts both stand-ins in one process: the game server stand-in (GameServer) and the update
// server stand-in (UpdateServer).
package stub;

import java.io.File;
import java.io.IOException;

/** java -cp <classes> stub.Stubs [gamePort=7001] [updatePort=7002] [updateFolder=.] */
public final class Stubs {

	private Stubs() {}

	public static void main(String[] args) throws IOException, InterruptedException {
		GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
		UpdateServer update = new UpdateServer(args.length > 1 ? Integer.parseInt(args[1]) : 7002,
			new File(args.length > 2 ? args[2] : "."));
		System.out.println("game server stand-in on 127.0.0.1:" + game.getPort()
			+ ", update server stand-in on 127.0.0.1:" + update.getPort());
		Thread.currentThread().join();
	}
}
