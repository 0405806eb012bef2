// Stand-in for the game server (the client's Session socket protocol, protocols 2/3/5).
// Written from the client's side of the wire only: what the client's Session and pages send and
// what its MessageHandler reads (src/main/java), not from any server.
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
	/** The role's task (C=43 O, L): key, text. */
	static final String[] TASK = {"t1", "击败" + MONSTER_NAMES[0]};
	/** Chat channel names by the code the client sends (DialogController.toChannelCode). */
	static final String[] CHANNELS = {"队伍", "私聊", "世界", "国家", "系统", "帮派", "好友", "系统", "GM"};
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
		/** Money (C=18 JB), the friends list, and the team this role is in (the leader first, shared by its members). */
		int money = 1000;
		final List<Role> friends = new ArrayList<>();
		List<Role> team = new ArrayList<>();
		final int[] monsterHp = new int[MONSTERS.length];
		final int[] respawn = new int[MONSTERS.length];
		/** Gold (C=18 GB), skill points (C=18 SK), skill levels by cell (C=37 PY), worn equipment by slot. */
		int gold = 100, points = 3;
		final int[] skills = new int[28];
		final String[] worn = {EQUIP[0][0], EQUIP[1][0], null, null, null, null, null, null, null, null};
		/** What the role keeps in a list (warehouse, consignment), by list id: item key -> count. */
		final Map<String, Map<String, Integer>> lists = new HashMap<>();
		{
			skills[0] = 1;
		}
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
	/** How many items a page of a shop list (listpage) holds. */
	public static int pageSize = 8;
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

	// ---- login: Clogin account password userName gender_platform mode ... race(12) ... ----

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
		if (named(name) != null)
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
		// The achievement lists (C=40 T=51-54) ahead of the entry: a list opens its page as it
		// comes (screen 10), which the entry's C=18 L and C=37 F set back, so they are only kept.
		return "C=40=T=51=N=达到" + r.level + "级=O=lv=E=1&C=40=T=52=N=" + TASK[1] + "=O=" + TASK[0]
			+ "=E=1&C=40=T=53=N=到过" + PLACES[r.place][1] + "=O=p" + r.place + "=E=1&C=40=T=54=N=铜币" + r.money
			+ "=O=jb=E=1&C=18=L=1=BPN=0"
			// F first: on another map it drops the old one's NPCs, monsters and roles (GameState.resetSession).
			+ "&C=37=F=" + mapName + "|1=NM=1=MM=" + MONSTERS.length + "=BM=0=Y=" + PLACES[r.place][1] + "|" + r.x + "|" + r.y
			+ "=CS=" + PLACES[r.place][2]
			+ "&C=41=ID=1=N=村长=NP=" + npcSprite + "|0=CW=20|30|10=XY=120|80=M=欢迎来到新手村=s=" + NPC_OPTIONS;
	}

	/** Player, skills, equipment, bag, task and monsters, repeated in the few replies after entering (the map load drops some). */
	private String freshData(Role r) {
		StringBuilder out = new StringBuilder();
		boolean fresh = r.fresh > 0;
		if (fresh) {
			r.fresh--;
			add(out, playerData(r));
			add(out, "C=37=PY=0|" + r.skills[0]);
			for (int i = 0; i < r.worn.length; i++)
				if (r.worn[i] != null)
					add(out, "C=14=T=12=N=" + (i + 1) + "=O=" + r.worn[i] + "=P=1=M=" + itemName(r.worn[i]));
			add(out, bag(r));
			add(out, "C=43=O=" + TASK[0] + "=L=" + TASK[1] + "=T=1=AP=" + mapName + "|" + MONSTERS[0][2] + "|" + MONSTERS[0][3]);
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
			+ "=MP=" + r.mp + "=MMP=" + r.maxMp + "=LV=" + r.level + "=S=" + r.level + "=EX=" + r.exp + "|" + next(r) + "=AA=" + (5 + 5 * r.level)
			+ "=JB=" + r.money + "=GB=" + r.gold + "=SK=" + r.points
			+ "=CL=" + (r.female ? 7 : 6);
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
				// The line names its channel as the client's own lines do; a showcase keeps its item's key.
				String item = text.endsWith("|") ? text.substring(text.lastIndexOf('|', text.length() - 2) + 1, text.length() - 1) : "0";
				return "C=20=N=" + r.name + "=CT=@7[" + CHANNELS[num(arg(t, 3), 7) % CHANNELS.length] + "]" + r.name + ":"
					+ safe(text) + "=MD=" + (target.equals("-1") ? 0 : 3) + "=ID=" + item;
			}
			case "downitemlist": {
				String bag = bag(r);
				return bag.length() > 0 ? bag : "C=30=SH=背包是空的";
			}
			case "agent": {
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
			case "useitem":
			case "potion":
			case "unequip":
			case "buy":
			case "sell":
			case "store":
			case "consign":
			case "take":
			case "recycle":
			case "degrade":
			case "listpage":
				return items(r, t);
			case "shop":
				// shop 0|1 <i>: the first page of the 元宝商城 (80) or the 金币商城 (83).
				return items(r, new String[] {"listpage", "0", arg(t, 1).equals("1") ? "83" : "80", "0"});
			case "skillup":
			case "skillinfo":
			case "skilldel":
			case "skilldown":
				return skill(r, t[0], num(arg(t, 2), -1));
			case "paymoney":
			case "pay_cz":
				return "C=30=Err=充值未开通，未付款";
			case "team":
			case "friend":
			case "black":
			case "pupil":
			case "enemy":
			case "guild":
			case "corpse":
			case "look":
			case "stall":
			case "money":
			case "gift":
				return roleAction(r, t[0], arg(t, 2), named(arg(t, 3)), arg(t, 4));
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
			case "event":
				// 活动: the tasks the role can take (C=40 T=50), which open the task page.
				return "C=40=T=50=N=" + TASK[1] + "=O=" + TASK[0] + "=E=1";
			case "lookmestate":
				// 状态: the role's state as a text dialog.
				return textDialog(r.name + " " + r.level + "级", "生命" + r.hp + "/" + r.maxHp + " 法力" + r.mp + "/" + r.maxMp,
					"经验" + r.exp + "/" + next(r), "铜币" + r.money + " 金币" + r.gold + " 技能点" + r.points);
			case "lookme":
			case "use":
				// 属性's refresh and the equipment page's 确定: the role's values as on entering (C=18).
				return playerData(r);
			case "guide": {
				// guide 0 <topic>: what the stand-in keeps for 怪物指南 (4), the monsters, and 任务指南 (7), the task.
				List<String> lines = new ArrayList<>();
				for (int m = 0; arg(t, 2).equals("4") && m < MONSTERS.length; m++)
					lines.add(MONSTER_NAMES[m] + " 生命" + MONSTERS[m][1] + " 经验" + MONSTERS[m][4]);
				if (arg(t, 2).equals("7"))
					lines.add(TASK[1]);
				return lines.isEmpty() ? "C=30=SH=没有这项指南" : textDialog(lines.toArray(new String[0]));
			}
			case "roleregedit":
				// A guest's role registers: its account and password (C=30 RG), which the client keeps.
				return "C=30=RG=" + r.account + "|" + accounts.get(r.account).password + "=SH=账号" + r.account + "已注册";
			case "tj":
				// 推荐: the code dialog (C=5 N0) whose second field takes the recommendation; its OK sends ack.
				return "C=5=CMD=tj=N0=好友手机号|输入推荐信息";
			case "intensify":
				// intensify <item> <level> takes a 强化石 from the bag; the stand-in's items hold none.
				return "C=30=SH=没有强化石";
			case "change":
				// change 0|1|2: 元宝兑金币 and 元宝兑铜钱 (the role has no 元宝), 金币兑铜钱 (one 金币 for 100 铜币).
				if (!arg(t, 1).equals("2"))
					return "C=30=SH=元宝不足";
				if (r.gold <= 0)
					return "C=30=SH=金币不足";
				r.gold--;
				r.money += 100;
				return "C=18=GB=" + r.gold + "=JB=" + r.money + "&C=30=SH=1金币兑换100铜币";
			case "ack":
				// A code dialog's codes: the stand-in checks none, so it refuses them, as it refuses payment.
				return "C=30=Err=验证未开通，未通过";
			default:
				return null;
		}
	}

	/** The bag's cells (C=14 T=16), one an item. */
	private static String bag(Role r) {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, Integer> e : r.bag.entrySet())
			add(out, bagEntry(e.getKey(), e.getValue()));
		return out.toString();
	}

	private static String bagEntry(String key, int count) {
		String name = itemName(key);
		return name == null ? null : "C=14=T=16=O=" + key + "=P=1=N=" + count + "=ZN=1=M=" + name;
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
				up = "=LV=" + r.level + "=S=" + r.level + "=MHP=" + r.maxHp + "=HP=" + r.hp;
			}
			return "C=17=DM=" + id + "&C=18=EX=" + r.exp + "|" + next(r) + up + "=BPN=0&C=30=SH=击败" + MONSTER_NAMES[m]
				+ "，经验+" + MONSTERS[m][4] + (up.isEmpty() ? "" : "&C=30=UP=升到" + r.level + "级");
		}
		return null;
	}

	// ---- items, shops and skills ----

	/** An item's or equipment piece's name, or null. */
	private static String itemName(String key) {
		for (String[][] table : new String[][][] {ITEMS, EQUIP})
			for (String[] item : table)
				if (item[0].equals(key))
					return item[1];
		return null;
	}

	/**
	 * "verb 0 list key count" on the role's bag, equipment, gold and kept lists; the bag's item
	 * comes back as C=14 (N=0 when gone), the gold as C=18 GB, a kept list as C=40.
	 */
	private static String items(Role r, String[] t) {
		String verb = t[0], list = arg(t, 2), key = arg(t, 3);
		int count = num(arg(t, 4), 1), held = r.bag.getOrDefault(key, 0), price = 0;
		for (String[] item : ITEMS)
			if (item[0].equals(key))
				price = num(item[2], 0);
		Map<String, Integer> kept = r.lists.computeIfAbsent(list, k -> new LinkedHashMap<>());
		switch (verb) {
			case "potion":
				// potion 0 1|2: red (HP) or blue (MP), the first or second item, used from the bag.
				key = ITEMS[num(list, 1) == 2 ? 1 : 0][0];
				return r.bag.containsKey(key) ? items(r, new String[] {"useitem", "0", "16", key}) : "C=30=SH=没有" + itemName(key);
			case "useitem":
				for (int i = 0; i < EQUIP.length; i++)
					if (EQUIP[i][0].equals(key) && held > 0) {
						// The piece worn there before goes back to the bag.
						String old = r.worn[i];
						r.worn[i] = key;
						move(r.bag, null, key, 1);
						if (old != null)
							move(null, r.bag, old, 1);
						return "C=14=E=4=T=12=T0=" + list + "=O=" + key + "=N=" + (i + 1)
							+ (old == null ? "" : "&" + bagEntry(old, r.bag.get(old)));
					}
				if (itemName(key) == null || !r.bag.containsKey(key) || price == 0)
					return null;
				if (key.equals(ITEMS[0][0]))
					r.hp = Math.min(r.maxHp, r.hp + 50);
				else
					r.mp = Math.min(r.maxMp, r.mp + 50);
				move(r.bag, null, key, 1);
				return bagEntry(key, r.bag.getOrDefault(key, 0)) + "&C=18=HP=" + r.hp + "=MP=" + r.mp;
			case "unequip": {
				int slot = num(list, -1);
				if (slot < 0 || slot >= r.worn.length || r.worn[slot] == null)
					return null;
				move(null, r.bag, r.worn[slot], 1);
				r.worn[slot] = null;
				return "C=14=E=4=T=16=T0=12=N=" + (slot + 1) + "=ZN=1";
			}
			case "buy":
				if (price == 0 || count <= 0)
					return null;
				if (price * count > r.gold)
					return "C=30=SH=金币不足";
				r.gold -= price * count;
				move(null, r.bag, key, count);
				return bagEntry(key, r.bag.get(key)) + "&C=18=GB=" + r.gold;
			case "sell":
				if (count <= 0 || count > held)
					return "C=30=SH=物品不足";
				r.gold += price * count;
				move(r.bag, null, key, count);
				return bagEntry(key, r.bag.getOrDefault(key, 0)) + "&C=18=GB=" + r.gold;
			case "store":
			case "consign":
				if (count <= 0 || count > held)
					return "C=30=SH=物品不足";
				move(r.bag, kept, key, count);
				return bagEntry(key, r.bag.getOrDefault(key, 0)) + "&" + listOf(list, kept.entrySet(), true);
			case "take":
			case "recycle":
				if (count <= 0 || count > kept.getOrDefault(key, 0))
					return "C=30=SH=物品不足";
				move(kept, r.bag, key, count);
				return bagEntry(key, r.bag.get(key)) + "&" + listOf(list, kept.entrySet(), true);
			case "degrade":
				return held > 0 ? bagEntry(key, held) : null;
			default: {
				// listpage 0 list page: the shop's items on that page.
				Map<String, Integer> page = new LinkedHashMap<>();
				for (int i = num(key, 0) * pageSize; i >= 0 && i < ITEMS.length && page.size() < pageSize; i++)
					page.put(ITEMS[i][0], num(ITEMS[i][2], 0));
				return listOf(list, page.entrySet(), false);
			}
		}
	}

	/** Moves count of key from one map to the other (null: none). */
	private static void move(Map<String, Integer> from, Map<String, Integer> to, String key, int count) {
		if (from != null && from.merge(key, -count, Integer::sum) <= 0)
			from.remove(key);
		if (to != null)
			to.merge(key, count, Integer::sum);
	}

	/** A list as C=40 T=list: key, icon, level, text, and the count kept (kept) or the price. */
	private static String listOf(String list, Iterable<Map.Entry<String, Integer>> entries, boolean kept) {
		StringBuilder out = new StringBuilder("C=40=T=" + list);
		for (Map.Entry<String, Integer> e : entries)
			out.append("=N=").append(e.getKey()).append("|1|0|").append(itemName(e.getKey()))
				.append(kept ? " 数量" : " 价格").append(e.getValue()).append('|').append(e.getValue());
		return out.append("=E=1").toString();
	}

	/** skillup/skilldown/skilldel/skillinfo 0 cell: the skill's level and text as C=16, its level as C=37 PY, the points left as C=18 SK. */
	private static String skill(Role r, String verb, int n) {
		if (n < 0 || n >= r.skills.length)
			return null;
		if (verb.equals("skillup") && r.points <= 0)
			return "C=30=SH=技能点不足";
		int change = verb.equals("skillup") ? 1 : verb.equals("skilldown") && r.skills[n] > 0 ? -1
			: verb.equals("skilldel") ? -r.skills[n] : 0;
		r.skills[n] += change;
		r.points -= change;
		// P: the slot's cell, as the client reads it back (slotRoleId = P0 >> 6 | P1 << 1).
		return "C=16=ID=" + (100 + n) + "=P=" + (n % 2 * 64) + "|" + (n / 2) + "=LV=" + r.skills[n]
			+ "=M1=技能" + (n + 1) + " " + r.skills[n] + "级&C=37=PY=" + n + "|" + r.skills[n] + "&C=18=SK=" + r.points;
	}

	/** A role of any account by its name, or null. */
	private Role named(String name) {
		for (Account a : accounts.values())
			for (Role o : a.roles)
				if (o != null && o.name.equals(name))
					return o;
		return null;
	}

	/**
	 * The role actions ("<verb> 0 <what> <role name> [<item or amount>]"): the team and friends
	 * lists (C=40 T=10, with no class kept: 6/7; T=6), leaving (C=18 SC), a profile (C=29), the stall (C=40 T=5, none kept),
	 * money (C=18 JB) and a gift (the bag's C=14); what it keeps nothing of is done (C=65).
	 */
	private static String roleAction(Role r, String verb, String what, Role o, String extra) {
		if (o == null && !what.equals("leave") && !what.equals("dismiss") && !what.equals("clear"))
			return "C=30=SH=没有这个角色";
		switch (verb + " " + what) {
			case "team invite":
				if (r.team.isEmpty())
					r.team.add(r);
				if (!r.team.contains(o)) {
					o.team = r.team;
					r.team.add(o);
				}
				return teamList(r);
			case "team leader":
				r.team.remove(o);
				r.team.add(0, o);
				return teamList(r);
			case "team kick":
				r.team.remove(o);
				o.team = new ArrayList<>();
				return teamList(r);
			case "team leave":
			case "team dismiss":
				for (Role m : what.equals("leave") ? List.of(r) : new ArrayList<>(r.team)) {
					r.team.remove(m);
					m.team = new ArrayList<>();
				}
				return "C=18=SC=1";
			case "friend add":
			case "friend del":
			case "friend clear":
				r.friends.remove(o);
				if (what.equals("add"))
					r.friends.add(o);
				else if (what.equals("clear"))
					r.friends.clear();
				StringBuilder out = new StringBuilder("C=40=T=6");
				for (Role f : r.friends)
					out.append("=N=").append(f.name).append(" ").append(f.level).append("级=O=").append(f.id);
				return out.append("=E=1").toString();
			case "look info":
				return "C=29=m=" + o.name + "*等级:" + o.level + "*生命:" + o.hp + "/" + o.maxHp + "=e=1";
			case "look equip":
				return "C=29=m=" + o.name + "的装备*" + EQUIP[0][1] + "*" + EQUIP[1][1] + "=e=1";
			case "stall list":
				return "C=40=T=5=CT=" + o.name + "=E=1";
			case "money give":
				int amount = num(extra, 0);
				if (amount <= 0 || amount > r.money)
					return "C=30=SH=金币不足";
				r.money -= amount;
				o.money += amount;
				return "C=18=JB=" + r.money;
			case "gift item":
				Integer n = r.bag.get(extra);
				if (n == null)
					return "C=30=SH=没有这个物品";
				r.bag.put(extra, n - 1);
				o.bag.merge(extra, 1, Integer::sum);
				return bagEntry(extra, n - 1);
			default:
				return "C=65=ID=0";
		}
	}

	private static String teamList(Role r) {
		StringBuilder out = new StringBuilder("C=40=T=10");
		for (Role m : r.team)
			out.append("=N=").append(m.name).append('/').append(m.level).append('/').append(m == r.team.get(0) ? 1 : 0)
				.append('/').append(m.female ? 7 : 6).append("=O=").append(m.id);
		return out.append("=E=1").toString();
	}

	/** A text dialog (C=28): its lines (n) over 确定, whose value (-1) sends nothing back. */
	private static String textDialog(String... lines) {
		StringBuilder out = new StringBuilder("C=28");
		for (String line : lines)
			out.append("=n=").append(line);
		return out.append("=s=确定=c=-1=e=1").toString();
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
