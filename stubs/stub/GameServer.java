// Stand-in for the game server (the client's Session socket protocol, protocols 2/3/5).
// Written from the client's side of the wire only (/work/shared/PROTOCOL.md §1.4-§5 and the client code).
package stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1, answers every client message with exactly one reply, and keeps accounts,
 * roles, positions, bags and HP in memory per account (never per socket).
 */
public final class GameServer {

	/** Map key the client loads (C=37 F); the app must ship it. */
	public static String mapName = "map1";
	/** Sprite names for NPCs (C=41 NP) and monsters (C=17 FN); the app must ship them. */
	public static String npcSprite = "roleani";
	public static String monsterSprite = "roleani";

	static final String EMPTY_SLOT = "空角色";
	static final String NOOP = "C=0=0=0";
	/** Item table: key, name, price. */
	static final String[][] ITEMS = {{"1001", "金创药", "10"}, {"1002", "回气丹", "10"}};
	/** Equipment worn by a new role: key, name (slot = index). */
	static final String[][] EQUIP = {{"2001", "木剑"}, {"2002", "布衣"}};
	/** Monsters of the map: id, name, max HP, x, y, exp. */
	static final int[][] MONSTERS = {{101, 30, 160, 140, 10}, {102, 40, 220, 180, 15}};
	static final String[] MONSTER_NAMES = {"野狗", "山贼"};
	/**
	 * Places: world map key, name (C=37 Y), travel from there (C=37 CS: 0 allowed, 1 not). A new
	 * role starts in the first, which is not on the world map; all of them are the map mapName.
	 */
	static final String[][] PLACES = {{"", "新手村", "1"}, {"world_lu_tyj", "桃源径", "0"}, {"world_lu_tyc", "桃源村", "0"}};
	/** The NPC's options (C=41 s: its text first, then label|value pairs). */
	static final String NPC_OPTIONS = "村长：有什么事？|0|打听|ask|出村|leave";
	/** The NPC's answer to an option value: its lines (C=41 M) or a dialog (C=28: text n, labels s, values c). */
	static final String[][] NPC_ANSWERS = {{"ask", "C=41=ID=1=M=村外野狗成群，小心行事"},
		{"leave", "C=28=n=出了村就是桃源径，要出村吗？=s=出村=c=go=s=留下=c=stay=e=1"}};

	static final class Role {
		int id, slot, x = 100, y = 100, hp = 100, maxHp = 100, mp = 50, maxMp = 50, level = 1, exp, fresh;
		String name, race, account;
		boolean female, inWorld;
		/** The other roles in the world this role's client has been sent (C=62), with the place sent. */
		final Map<Role, String> told = new HashMap<>();
		final Map<String, Integer> bag = new LinkedHashMap<>();
		final int[] monsterHp = new int[MONSTERS.length];
		final int[] respawn = new int[MONSTERS.length];
		/** The role's place in PLACES. */
		int place;
		boolean riding;
	}

	static final class Account {
		String password;
		final Role[] roles = new Role[3];
	}

	/** Messages the server sends of its own accord (another player's chat, a banner, a list), added to the next reply. */
	public final List<String> pushes = java.util.Collections.synchronizedList(new ArrayList<>());
	/** How many of each item a new role's bag starts with. */
	public static int startItems = 5;
	/** Every client message received, in order (for tests). */
	public final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Account> accounts = new HashMap<>();
	private final List<Socket> sockets = new ArrayList<>();
	private final ServerSocket server;
	private int nextRoleId = 10001;
	private Role lastRole;

	/** Binds 127.0.0.1:port (0 = a free port) and starts accepting connections. */
	public GameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "stub-game-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {}
		dropConnections();
	}

	/** Closes the open client connections and goes on accepting (a dropped link). */
	public void dropConnections() {
		synchronized (sockets) {
			for (Socket s : sockets)
				try {
					s.close();
				} catch (IOException e) {}
			sockets.clear();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				synchronized (sockets) {
					sockets.add(s);
				}
				Thread t = new Thread(() -> serve(s), "stub-game-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Role[] conn = new Role[1];
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String msg;
			while ((msg = Wire.readMessage(in)) != null) {
				String reply;
				received.add(msg);
				synchronized (this) {
					reply = handle(conn, msg);
				}
				System.out.println("stub game recv: " + msg + "\nstub game send: " + reply);
				Wire.writeReply(out, reply);
			}
		} catch (IOException e) {
		} finally {
			synchronized (sockets) {
				sockets.remove(s);
			}
		}
	}

	/** Answers one client message (one or more "C<name> <args> ~" commands) with one reply text. */
	String handle(Role[] conn, String msg) {
		StringBuilder out = new StringBuilder();
		for (String cmd : msg.split("~")) {
			if (!cmd.startsWith("C") || cmd.length() < 2)
				continue;
			String[] t = cmd.substring(1).split(" ", -1);
			if (t[0].equals("login")) {
				add(out, login(conn, t));
				continue;
			}
			Role r = findRole(conn, t);
			if (r != null)
				t = stripTail(t, r);
			add(out, command(r, t));
		}
		Role r = conn[0];
		if (r != null && !msg.contains("Clogin ")) {
			add(out, freshData(r));
			synchronized (pushes) {
				for (String p : pushes)
					add(out, p);
				pushes.clear();
			}
		}
		return out.length() > 8 ? out.toString() : NOOP;
	}

	private static void add(StringBuilder out, String part) {
		if (part != null && part.length() > 0)
			out.append(out.length() > 0 ? "&" : "").append(part);
	}

	/** The role a command belongs to: this socket's, else one whose id the command carries, else the last one in the world. */
	private Role findRole(Role[] conn, String[] t) {
		if (conn[0] == null) {
			for (Account a : accounts.values())
				for (Role r : a.roles)
					if (r != null && Arrays.asList(t).contains(String.valueOf(r.id)))
						conn[0] = r;
			if (conn[0] == null)
				conn[0] = lastRole;
		}
		return conn[0];
	}

	/** Drops empty trailing tokens and the trailing player id the client appends. */
	private static String[] stripTail(String[] t, Role r) {
		int n = t.length;
		while (n > 1 && t[n - 1].isEmpty())
			n--;
		if (n > 1 && !t[0].equals("poll") && t[n - 1].equals(String.valueOf(r.id)))
			n--;
		return Arrays.copyOf(t, n);
	}

	private static String arg(String[] t, int i) {
		return i < t.length ? t[i] : "";
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Keeps text that the client echoes from breaking the reply's separators. */
	private static String safe(String s) {
		return s.replace('&', '＆').replace('=', '＝').replace('$', '＄').replace('~', '～');
	}

	// ---- login: Clogin account password userName gender_platform mode ... extraInfo(12) ... ----

	private String login(Role[] conn, String[] t) {
		String acct = arg(t, 1), pwd = arg(t, 2), name = arg(t, 3), mode = arg(t, 5), race = arg(t, 12);
		Account a = accounts.get(acct);
		if (mode.equals("15")) {
			if (a != null)
				return "C=30=Err=账号" + safe(acct) + "已被注册";
			a = new Account();
			a.password = pwd;
			accounts.put(acct, a);
			return roleList(a);
		}
		if (a == null) {
			a = new Account();
			a.password = pwd;
			accounts.put(acct, a);
		} else if (!a.password.equals(pwd)) {
			return "C=30=Err=密码错误";
		}
		switch (mode) {
			case "2":
				return createRole(conn, a, acct, name, race, arg(t, 4).startsWith("女"));
			case "3":
				for (int i = 0; i < 3; i++)
					if (a.roles[i] != null && a.roles[i].name.equals(name)) {
						if (conn[0] == a.roles[i])
							conn[0] = null;
						if (lastRole == a.roles[i])
							lastRole = null;
						a.roles[i] = null;
						return "C=18=Err=删除角色成功";
					}
				return "C=18=Err=角色" + safe(name) + "不存在";
			case "4":
			case "5":
				for (Role r : a.roles)
					if (r != null && r.name.equals(name))
						return enterWorld(conn, r);
				return "C=18=Err=角色" + safe(name) + "不存在";
			default:
				return roleList(a);
		}
	}

	private String roleList(Account a) {
		StringBuilder rn = new StringBuilder(), xb = new StringBuilder();
		boolean any = false;
		for (Role r : a.roles) {
			rn.append(rn.length() > 0 ? "|" : "").append(r != null ? r.name : EMPTY_SLOT);
			any |= r != null;
		}
		// XB: the sexes of the slots up to the last role (0 female), for the client's role previews.
		for (int i = 0; i < 3; i++)
			if (a.roles[i] != null) {
				while (xb.length() < 2 * i)
					xb.append("1|");
				xb.append(a.roles[i].female ? "0|" : "1|");
			}
		return "C=63=T=2=I=1=N=1线" + (any ? "=RN=" + rn + "=XB=" + xb.substring(0, xb.length() - 1) : "") + "=E=1";
	}

	private String createRole(Role[] conn, Account a, String acct, String name, String race, boolean female) {
		if (name.isEmpty() || name.equals("0"))
			return "C=18=Err=角色名不能为空";
		for (Account other : accounts.values())
			for (Role r : other.roles)
				if (r != null && r.name.equals(name))
					return "C=18=Err=角色已经存在:" + safe(name);
		for (Role r : a.roles)
			if (r != null && r.race.equals(race))
				return "C=18=Err=该种族角色已经存在:" + safe(race);
		for (int i = 0; i < 3; i++)
			if (a.roles[i] == null) {
				Role r = new Role();
				r.id = nextRoleId++;
				r.slot = i;
				r.name = name;
				r.race = race;
				r.female = female;
				r.account = acct;
				for (String[] item : ITEMS)
					if (startItems > 0)
						r.bag.put(item[0], startItems);
				for (int m = 0; m < MONSTERS.length; m++)
					r.monsterHp[m] = MONSTERS[m][1];
				a.roles[i] = r;
				return enterWorld(conn, r);
			}
		return "C=18=Err=角色已满";
	}

	/**
	 * Puts a role of another account in the world at (x, y), as that account's player entering it
	 * or walking there would (created on first use); the clients in the world are sent it with
	 * their next reply.
	 */
	public synchronized void enterWorld(String acct, String name, int x, int y) {
		Account a = accounts.computeIfAbsent(acct, k -> new Account());
		Role r = null;
		for (Role o : a.roles)
			if (o != null && o.name.equals(name))
				r = o;
		if (r == null) {
			r = new Role();
			r.id = nextRoleId++;
			r.name = name;
			r.race = "0";
			r.account = acct;
			for (int i = 0; i < 3; i++)
				if (a.roles[i] == null) {
					a.roles[i] = r;
					r.slot = i;
					break;
				}
		}
		r.x = x;
		r.y = y;
		r.inWorld = true;
	}

	/** Reply to entering the world; the player's data and the monsters follow in the next replies. */
	private String enterWorld(Role[] conn, Role r) {
		if (conn[0] != null && conn[0] != r)
			conn[0].inWorld = false;
		conn[0] = r;
		lastRole = r;
		r.fresh = 3;
		r.inWorld = true;
		r.told.clear();
		return "C=18=L=1=BPN=0"
			// F first: on another map it drops the old one's NPCs, monsters and roles (GameState.resetSession).
			+ "&C=37=F=" + mapName + "|1=NM=1=MM=" + MONSTERS.length + "=BM=0=Y=" + PLACES[r.place][1] + "|" + r.x + "|" + r.y
			+ "=CS=" + PLACES[r.place][2]
			+ "&C=41=ID=1=N=村长=NP=" + npcSprite + "|0=CW=20|30|10=XY=120|80=M=欢迎来到新手村=s=" + NPC_OPTIONS;
	}

	/** Player, skills, equipment, task and monsters, repeated in the few replies after entering (the map load drops some). */
	private String freshData(Role r) {
		StringBuilder out = new StringBuilder();
		boolean fresh = r.fresh > 0;
		if (fresh) {
			r.fresh--;
			add(out, playerData(r));
			add(out, "C=37=PY=0|" + r.level);
			for (int i = 0; i < EQUIP.length; i++)
				add(out, "C=14=T=12=N=" + (i + 1) + "=O=" + EQUIP[i][0] + "=P=1=M=" + EQUIP[i][1]);
			add(out, "C=43=O=t1=L=击败" + MONSTER_NAMES[0] + "=T=1=AP=" + mapName + "|" + MONSTERS[0][2] + "|" + MONSTERS[0][3]);
		}
		add(out, others(r, fresh));
		for (int m = 0; m < MONSTERS.length; m++) {
			// A monster killed 5 messages ago comes back with full HP.
			boolean back = r.respawn[m] > 0 && --r.respawn[m] == 0;
			if (back)
				r.monsterHp[m] = MONSTERS[m][1];
			if (r.monsterHp[m] > 0 && (fresh || back))
				add(out, monster(m));
		}
		return out.toString();
	}

	/**
	 * The other roles in the world (C=62: ids, names, levels, colours, looks 1 male / 0 female) and
	 * where they stand (C=34), when one is new to r's client or has moved, or while its map loads.
	 */
	private String others(Role r, boolean fresh) {
		Map<Role, String> in = new LinkedHashMap<>();
		for (Account a : accounts.values())
			for (Role o : a.roles)
				if (o != null && o != r && o.inWorld)
					in.put(o, o.x + "|" + o.y);
		if (in.isEmpty() || !fresh && r.told.equals(in))
			return null;
		r.told.clear();
		r.told.putAll(in);
		StringBuilder ids = new StringBuilder(), names = new StringBuilder(), lv = new StringBuilder(),
			cr = new StringBuilder(), look = new StringBuilder(), pos = new StringBuilder();
		for (Role o : in.keySet()) {
			String sep = ids.length() > 0 ? "|" : "";
			ids.append(sep).append(o.id);
			names.append(sep).append(o.name);
			lv.append(sep).append(o.level);
			cr.append(sep).append("FFFFFF");
			look.append(look.length() > 0 ? "," : "").append(o.female ? 0 : 1);
			pos.append("&C=34=O=").append(o.id).append("=X=").append(o.x).append("=Y=").append(o.y);
		}
		return "C=62=O=" + ids + "=N=" + names + "=LV=" + lv + "=CR=" + cr + "=I=" + look + pos;
	}

	private static String playerData(Role r) {
		return "C=18=ID=" + r.name + "=I=" + r.id + "=XY=" + r.x + "|" + r.y + "=HP=" + r.hp + "=MHP=" + r.maxHp
			+ "=MP=" + r.mp + "=MMP=" + r.maxMp + "=LV=" + r.level + "=EX=" + r.exp + "|" + next(r) + "=AA=" + (5 + 5 * r.level);
	}

	private static int next(Role r) {
		return r.level * 100;
	}

	private static String monster(int m) {
		int[] d = MONSTERS[m];
		return "C=17=ID=" + d[0] + "=N=" + MONSTER_NAMES[m] + "=HP=" + d[1] + "=C=FFFFFF=CW=20|10|10=CA=0=MT=1=FN="
			+ monsterSprite + "|0|0=VR=20=V=0=AR=20=AH=5=AP=1500=XY=" + d[2] + "|" + d[3];
	}

	// ---- commands after login ----

	private String command(Role r, String[] t) {
		String name = t[0];
		if (r == null)
			return null;
		switch (name) {
			case "poll":
				if (t.length >= 4) {
					r.x = num(t[2], r.x);
					r.y = num(t[3], r.y);
				}
				return null;
			case "mv":
				r.x = num(arg(t, 1), r.x);
				r.y = num(arg(t, 2), r.y);
				return null;
			case "cl_loc":
				r.x = num(arg(t, 2), r.x);
				r.y = num(arg(t, 3), r.y);
				return null;
			case "chat":
			case "chat1": {
				String target = arg(t, 2);
				String text = String.join(" ", Arrays.copyOfRange(t, Math.min(4, t.length), t.length));
				return "C=20=N=" + r.name + "=CT=@7[频" + arg(t, 3) + "]" + r.name + ":" + safe(text)
					+ "=MD=" + (target.equals("-1") ? 0 : 3) + "=ID=0";
			}
			case "downitemlist": {
				StringBuilder out = new StringBuilder();
				for (Map.Entry<String, Integer> e : r.bag.entrySet())
					add(out, bagEntry(e.getKey(), e.getValue()));
				return out.length() > 0 ? out.toString() : "C=30=SH=背包是空的";
			}
			case "agent":
			case "shop": {
				StringBuilder out = new StringBuilder("C=40=T=1");
				for (String[] item : ITEMS)
					out.append("=N=").append(item[0]).append("|1|0|").append(item[1]).append(" 价格").append(item[2])
						.append('|').append(item[2]);
				return out.append("=E=1").toString();
			}
			case "rangelist": {
				StringBuilder out = new StringBuilder("C=40=T=6");
				for (Account a : accounts.values())
					for (Role o : a.roles)
						if (o != null)
							out.append("=N=").append(o.name).append(" ").append(o.level).append("级=O=").append(o.id);
				return out.append("=E=1").toString();
			}
			case "attack":
				return attack(r, num(arg(t, 1), 0), num(arg(t, 2), 0));
			case "upmm":
				if (t.length >= 3) {
					r.hp = Math.min(r.maxHp, Math.max(0, num(t[t.length - 2], r.hp)));
					r.mp = Math.min(r.maxMp, Math.max(0, num(t[t.length - 1], r.mp)));
				}
				return null;
			case "paymoney":
			case "pay_cz":
				return "C=30=Err=充值未开通，未付款";
			case "npc":
				return npc(r, arg(t, 3));
			case "revive":
				return revive(r, num(arg(t, 2), -1));
			case "changeroom":
				return travel(r, arg(t, 2));
			case "ride":
				// Mounted: C=18 ST 2 (the client shows the mount); 0 on foot.
				r.riding = arg(t, 2).equals("1");
				return "C=18=ST=" + (r.riding ? 2 : 0) + "=BPN=0";
			case "quit":
				// The world lets the role go: the client counts down and goes back to its title.
				r.inWorld = false;
				return "C=100=0=0";
			default:
				return null;
		}
	}

	private static String bagEntry(String key, int count) {
		for (String[] item : ITEMS)
			if (item[0].equals(key))
				return "C=14=T=16=O=" + key + "=P=1=N=" + count + "=ZN=1=M=" + item[1];
		return null;
	}

	private static String attack(Role r, int id, int damage) {
		for (int m = 0; m < MONSTERS.length; m++) {
			if (MONSTERS[m][0] != id || r.monsterHp[m] <= 0)
				continue;
			r.monsterHp[m] = Math.max(0, r.monsterHp[m] - Math.max(0, damage));
			if (r.monsterHp[m] > 0)
				return "C=30=SH=" + MONSTER_NAMES[m] + " HP " + r.monsterHp[m] + "/" + MONSTERS[m][1];
			r.respawn[m] = 5;
			r.exp += MONSTERS[m][4];
			String up = "";
			if (r.exp >= next(r)) {
				r.exp -= next(r);
				r.level++;
				r.maxHp += 10;
				r.hp = r.maxHp;
				up = "=LV=" + r.level + "=MHP=" + r.maxHp + "=HP=" + r.hp;
			}
			return "C=17=DM=" + id + "&C=18=EX=" + r.exp + "|" + next(r) + up + "=BPN=0&C=30=SH=击败" + MONSTER_NAMES[m]
				+ "，经验+" + MONSTERS[m][4] + (up.isEmpty() ? "" : "&C=30=UP=升到" + r.level + "级");
		}
		return null;
	}

	/** An NPC option chosen (npc 0 <npc> <value>): its answer, or the move that "go" asks for. */
	private String npc(Role r, String value) {
		if (value.equals("go"))
			return travel(r, PLACES[1][0]);
		for (String[] a : NPC_ANSWERS)
			if (a[0].equals(value))
				return a[1];
		return null;
	}

	/**
	 * A death menu choice (revive 0 <choice>): 0 正常死亡 back at the place's entry with full HP, 1
	 * 等待救援 stays dead, 2 原地复活 half HP where it fell, 3 满血复活 full HP there.
	 */
	private static String revive(Role r, int choice) {
		if (choice < 0 || choice == 1 || choice > 3)
			return null;
		r.hp = choice == 2 ? r.maxHp / 2 : r.maxHp;
		if (choice == 0) {
			Role start = new Role();
			r.x = start.x;
			r.y = start.y;
		}
		return "C=18=HP=" + r.hp + (choice == 0 ? "=XY=" + r.x + "|" + r.y : "");
	}

	/** World map travel (changeroom 0 <key>): the role enters that place, as on entering the world. */
	private String travel(Role r, String key) {
		for (int i = 1; i < PLACES.length; i++)
			if (PLACES[i][0].equals(key)) {
				r.place = i;
				return enterWorld(new Role[] {r}, r);
			}
		return "C=30=SH=那里还去不了";
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
		System.out.println("game server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
