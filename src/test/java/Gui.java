import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the person at Reader's window: answers each file dialog with the next queued file name
 * of the working directory (Cancel when none is queued), runs the queued action on a dialog of
 * that title, and presses OK on every other dialog after noting its text.
 */
class Gui extends Thread {
	final Frame main;
	final LinkedList<String> files = new LinkedList<>();
	final Map<String, Consumer<Dialog>> actions = Collections.synchronizedMap(new HashMap<>());
	final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	private final List<Window> handled = new ArrayList<>();

	/** Starts the program as its main does and finds its window. */
	Gui() {
		Reader.main(new String[0]);
		Frame last = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f.getTitle().startsWith("GUEdit")) {
				last = f;
			}
		}
		main = last;
		setDaemon(true);
		start();
	}

	public void run() {
		String dir = new File("").getAbsolutePath() + File.separator;
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || !(w instanceof Dialog) || handled.contains(w)) {
					continue;
				}
				Dialog d = (Dialog) w;
				Consumer<Dialog> action = actions.remove(d.getTitle());
				if (d instanceof FileDialog) {
					String file;
					synchronized (files) {
						file = files.poll();
					}
					onEventThread(() -> {
						((FileDialog) d).setDirectory(dir);
						((FileDialog) d).setFile(file);
						d.setVisible(false);
					});
				} else if (action != null) {
					handled.add(d);
					action.accept(d);
				} else {
					messages.add(text(d).trim());
					onEventThread(() -> d.setVisible(false));
				}
			}
		}
	}

	/**
	 * Answers or hides a dialog as its buttons do, once its show() waits: the event thread runs
	 * a task only from inside that wait, when the dialog is fully made.
	 */
	private static void onEventThread(Runnable task) {
		try {
			EventQueue.invokeAndWait(task);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String text(Component c) {
		String s = c instanceof Label ? ((Label) c).getText() + " "
			: c instanceof TextComponent ? ((TextComponent) c).getText() + " " : "";
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				s += text(child);
			}
		}
		return s;
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	static Button find(Container c, String label) {
		for (Button b : all(c, Button.class)) {
			if (label.equals(b.getLabel())) {
				return b;
			}
		}
		return null;
	}

	/** Clicks a button of a dialog; the click runs later on the event thread. */
	static void click(Container c, String label) {
		Button b = find(c, label);
		EventQueue.invokeLater(() -> fire(b));
	}

	private static void fire(Button b) {
		for (ActionListener l : b.getActionListeners()) {
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
		}
	}

	Button button(String label) {
		return find(main, label);
	}

	/** Clicks a button of the main window and waits until all it started is done. */
	void press(String label, String... answers) throws Exception {
		synchronized (files) {
			Collections.addAll(files, answers);
		}
		EventQueue.invokeAndWait(() -> fire(button(label)));
	}

	/**
	 * In another JVM: loads MAP and prints the messages; with "protect" also protects it, printing
	 * what the User Info dialog holds and typing NAME and EMAIL when given, then quits.
	 */
	public static void main(String args[]) throws Exception {
		Gui gui = new Gui();
		gui.press("Load", args[0]);
		if (args.length > 1) {
			gui.actions.put("User Info", d -> {
				List<TextField> fields = all(d, TextField.class);
				System.out.println("User Info: " + fields.get(0).getText() + " " + fields.get(1).getText());
				if (args.length > 3) {
					fields.get(0).setText(args[2]);
					fields.get(1).setText(args[3]);
				}
				click(d, "Full Protect(beta)");
			});
			gui.press("Protect");
		}
		System.out.println(gui.messages);
		if (args.length > 1) {
			gui.press("Quit (No Save)");
		}
		System.exit(0);
	}
}
