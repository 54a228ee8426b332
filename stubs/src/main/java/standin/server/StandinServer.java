// Stand-in for the terminology server (not available here): the server process; accepts socket clients, logs them in and dispatches their query calls to handler objects.
package standin.server;

import com.eltelor.dts.client.DTSException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Start: {@code java -cp <classes> standin.server.StandinServer [-port:7447] [-instance:dts] [-user:dtsadminuser]
 * [-psw:dtsadmin] [-data:stubs/data/sample.txt]} (the data file is looked up relative to the working directory, then
 * its parent). In-process: {@link #start(int, String, String, String, File)}; port 0 takes a free port.
 * <p>
 * Protocol: see com.eltelor.apelonserver.client.ServerConnection. A request (query, method, args) goes to the handler
 * object {@code standin.server.<query>Handler}, method {@code method} whose parameter types accept the arguments (the
 * most specific one when several do; a null argument fits any reference type).
 */
public class StandinServer {
	public static final String LOGIN = "#login";
	public static final String CLOSE = "#close";

	private final ServerSocket serverSocket;
	private final KnowledgeBase kb;
	private final String instance;
	private final String user;
	private final String password;
	private final Map<String, Object> handlers = new HashMap<String, Object>();
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private volatile boolean running = true;

	private StandinServer(ServerSocket ss, KnowledgeBase kb, String instance, String user, String password) {
		this.serverSocket = ss;
		this.kb = kb;
		this.instance = instance;
		this.user = user;
		this.password = password;
	}

	/** Starts a server on localhost:port (0 = a free port) with the data file loaded (null = empty knowledge base). */
	public static StandinServer start(int port, String instance, String user, String psw, File data) throws IOException {
		KnowledgeBase kb = new KnowledgeBase(user);
		if (data != null) {
			DataFile.load(data, kb);
		}
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final StandinServer server = new StandinServer(ss, kb, instance, user, psw);
		Thread t = new Thread(new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		}, "standin-server-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops accepting and closes the client connections. */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
			clients.clear();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = serverSocket.accept();
				clients.add(s);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "standin-client-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					System.err.println("StandinServer: accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket s) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Object[] login = (Object[]) in.readObject();
			Object[] cred = LOGIN.equals(login[0]) ? (Object[]) login[2] : null;
			String refusal = cred == null ? "Login expected." : checkLogin((String) cred[0], (String) cred[1], (String) cred[2]);
			if (refusal != null) {
				out.writeObject(new Object[] { Boolean.FALSE, refusal });
				out.flush();
				return;
			}
			out.writeObject(new Object[] { Boolean.TRUE, new Object[] { instance, user } });
			out.flush();
			while (running) {
				Object[] req = (Object[]) in.readObject();
				if (CLOSE.equals(req[0])) {
					break;
				}
				Object[] resp;
				try {
					resp = new Object[] { Boolean.TRUE, dispatch((String) req[0], (String) req[1], (Object[]) req[2]) };
				} catch (DTSException e) {
					resp = new Object[] { Boolean.FALSE, e };
				} catch (Throwable e) {
					resp = new Object[] { Boolean.FALSE, new DTSException(e.getMessage() != null ? e.getMessage() : e.toString()) };
				}
				try {
					out.writeObject(resp);
				} catch (IOException e) {
					// the result failed to serialize: report that instead (the stream stays usable after reset)
					out.reset();
					out.writeObject(new Object[] { Boolean.FALSE, new DTSException("Result of " + req[0] + "." + req[1] + " not serializable: " + e) });
				}
				out.flush();
				out.reset();
			}
		} catch (EOFException | SocketException e) {
			// client went away
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			System.err.println("StandinServer: client error: " + e);
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Returns null when accepted, else the reason. A null instance means this server's instance; a null user and password the default user. */
	private String checkLogin(String inst, String u, String p) {
		if (inst != null && !inst.equals(instance)) {
			return "Unknown server instance '" + inst + "'.";
		}
		if (u == null && p == null) {
			return null;
		}
		if (!user.equals(u) || !password.equals(p)) {
			return "Invalid user name or password.";
		}
		return null;
	}

	/** Finds and calls the handler method for (query, method, args). */
	Object dispatch(String query, String method, Object[] args) throws Throwable {
		if (args == null) {
			args = new Object[0];
		}
		Object handler = handler(query);
		Method best = null;
		for (Method m : handler.getClass().getMethods()) {
			if (!m.getName().equals(method) || m.getDeclaringClass() == Object.class || !accepts(m.getParameterTypes(), args)) {
				continue;
			}
			if (best == null || moreSpecific(m.getParameterTypes(), best.getParameterTypes())) {
				best = m;
			}
		}
		if (best == null) {
			throw new DTSException("The stand-in server has no " + query + "." + method + " for " + args.length + " argument(s).");
		}
		try {
			synchronized (kb) {
				return best.invoke(handler, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private synchronized Object handler(String query) throws DTSException {
		Object h = handlers.get(query);
		if (h == null) {
			try {
				Class<?> c = Class.forName("standin.server." + query + "Handler");
				h = c.getConstructor(KnowledgeBase.class).newInstance(kb);
			} catch (ClassNotFoundException e) {
				throw new DTSException("The stand-in server has no handler for " + query + ".");
			} catch (ReflectiveOperationException e) {
				throw new DTSException("Cannot create handler for " + query + ": " + e);
			}
			handlers.put(query, h);
		}
		return h;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = wrap(types[i]);
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean moreSpecific(Class<?>[] a, Class<?>[] b) {
		for (int i = 0; i < a.length; i++) {
			if (!wrap(b[i]).isAssignableFrom(wrap(a[i]))) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		return Character.class;
	}

	/** Resolves a data file name relative to the working directory, then to its parent. */
	static File resolve(String name) {
		File f = new File(name);
		if (f.isAbsolute() || f.exists()) {
			return f;
		}
		File p = new File(new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile(), name);
		return p.exists() ? p : f;
	}

	public static void main(String[] args) throws IOException {
		int port = 7447;
		String inst = "dts";
		String u = "dtsadminuser";
		String p = "dtsadmin";
		String data = "stubs/data/sample.txt";
		for (String a : args) {
			int c = a.indexOf(':');
			String key = c < 0 ? a : a.substring(0, c);
			String val = c < 0 ? "" : a.substring(c + 1);
			if (key.equals("-port")) {
				port = Integer.parseInt(val);
			} else if (key.equals("-instance")) {
				inst = val;
			} else if (key.equals("-user")) {
				u = val;
			} else if (key.equals("-psw")) {
				p = val;
			} else if (key.equals("-data")) {
				data = val;
			} else {
				System.err.println("usage: StandinServer [-port:7447] [-instance:dts] [-user:dtsadminuser] [-psw:dtsadmin] [-data:stubs/data/sample.txt]");
				System.exit(2);
			}
		}
		File f = resolve(data);
		if (!f.exists()) {
			System.err.println("Data file not found: " + data);
			System.exit(1);
		}
		StandinServer s = start(port, inst, u, p, f);
		System.out.println("Stand-in terminology server on localhost:" + s.getPort() + ", instance '" + inst + "', user '" + u
				+ "', data " + f.getPath() + " (" + s.kb.summary() + ")");
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
