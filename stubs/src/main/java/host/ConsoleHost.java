// Stand-in host: the start of the program; plays the mobile client on a console, one typed command a line.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Opens the portal (ocdma_homeindex) as the logged-in user of demo.json, merged with the data file
 * given as the first argument, then reads commands from standard input. "help" lists them.
 */
public final class ConsoleHost {

	/**
	 * Printed as is by "help". Keep it in step with the cases of run.
	 */
	private static final String HELP = String.join("\n",
			"show                         the current form: fields, entry rows, lists, controls, pages inside it",
			"open <formId> [name=value..] open a form over the current one, with custom parameters (status=EDIT|VIEW: its status)",
			"click <key> [row]            click a control, a tab page or an operation (on a row of the card entry or list)",
			"set <field> <value> [row]    type a value into a field (a text into a search box); null clears it",
			"row <entryOrList> <index>    tap a row of an entry or a list",
			"select <entry> <i,j,..>      select rows of an entry (\"none\" for no row)",
			"more <entry>                 scroll an entry to its end: the next page loads",
			"op <operationKey>            run an operation of the form",
			"f7 <field> [id]              list what a base data field offers, or pick a row of it",
			"attach <panel> <name> <size> add a file to an attachment panel",
			"answer yes|no                answer the waiting confirm box",
			"return <value ...>           a picker form returns its value and closes (several values or [v,..]: an array)",
			"close                        close the form shown over the others",
			"quit                         end");

	private ConsoleHost() {
	}

	public static void main(String[] args) throws IOException {
		// Autoflush sends each line out at once, and UTF-8 is set so that non-ASCII values print
		// the same whatever the platform's default encoding is.
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		Store.reset(args.length > 0 ? args[0] : null);
		Client client = new Client();
		client.open("ocdma_homeindex", null);
		print(out, client.drain());
		show(client, out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			// Skipping blank lines and lines starting with # lets a commented script be piped in.
			// It also means run never gets an empty word list.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Echoing the command keeps a piped transcript readable, with each command above its
			// output.
			out.println("> " + line);
			try {
				if (!run(client, words(line), out)) {
					break;
				}
			} catch (RuntimeException e) {
				// A failing command prints its message, or the exception's own text when the
				// message is null, and the loop goes on.
				out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			}
			// Messages are drained after failed commands too, so what the forms said before the
			// failure still prints.
			print(out, client.drain());
		}
	}

	/** The active form, after the pages that hold it (the portal first). */
	private static void show(Client client, PrintStream out) {
		List<FormView> chain = new ArrayList<>();
		// Climbs from the active page through the pages holding it and stops at a form with no
		// container. Inserting at the front puts the outermost page first.
		for (FormView view = client.active(); view != null; view = view.getContainer() == null ? null : (FormView) view.getParentView()) {
			chain.add(0, view);
		}
		for (FormView view : chain) {
			out.print(Printer.show(view));
		}
		for (FormView view : chain) {
			showBeside(view, chain, out);
		}
	}

	/** The pages a view shows beside the active one (side by side in its containers), and theirs. */
	private static void showBeside(FormView view, List<FormView> chain, PrintStream out) {
		for (List<FormView> children : view.getContainers().values()) {
			for (FormView child : children) {
				// Pages already in the chain were printed above and are skipped here.
				if (!chain.contains(child)) {
					out.print(Printer.show(child));
					showBeside(child, chain, out);
				}
			}
		}
	}

	private static void print(PrintStream out, List<String> lines) {
		for (String line : lines) {
			out.println(line);
		}
	}

	/** Words of a command; double quotes keep spaces in one word. */
	static List<String> words(String line) {
		List<String> words = new ArrayList<>();
		// A quoted word loses its quotes. For example, set name "a b" gives [set, name, a b], and
		// "" gives an empty word.
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (matcher.find()) {
			words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return words;
	}

	private static Integer optionalInt(List<String> words, int index) {
		return words.size() > index ? Integer.valueOf(words.get(index)) : null;
	}

	private static Object value(String text) {
		if ("null".equals(text)) {
			return null;
		}
		// Only 1 to 18 digits become a Long, so the value always fits. A 19-digit id such as
		// 1176015964144286720 stays a String.
		return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
	}

	static boolean run(Client client, List<String> w, PrintStream out) {
		switch (w.get(0)) {
		case "quit":
		case "exit":
			return false;
		case "help":
			out.println(HELP);
			break;
		case "show":
			show(client, out);
			break;
		case "open":
			Map<String, Object> params = new HashMap<>();
			OperationStatus status = OperationStatus.ADDNEW;
			// Every word after the form id must hold '='. Without it, substring throws and the
			// command fails. A status other than ADDNEW, EDIT or VIEW is passed on as an ordinary
			// parameter.
			for (String pair : w.subList(2, w.size())) {
				String name = pair.substring(0, pair.indexOf('='));
				String text = pair.substring(pair.indexOf('=') + 1);
				if ("status".equals(name) && text.matches("ADDNEW|EDIT|VIEW")) {
					status = OperationStatus.valueOf(text);
				} else {
					params.put(name, value(text));
				}
			}
			client.open(w.get(1), status, params);
			break;
		case "click":
			client.click(w.get(1), optionalInt(w, 2));
			break;
		case "set":
			// The value is passed as typed text, not through value(), so digits stay a String
			// here.
			client.set(w.get(1), "null".equals(w.get(2)) ? null : w.get(2), optionalInt(w, 3));
			break;
		case "row":
			client.row(w.get(1), Integer.parseInt(w.get(2)));
			break;
		case "select":
			List<Integer> rows = new ArrayList<>();
			for (String row : "none".equals(w.get(2)) ? new String[0] : w.get(2).split(",")) {
				rows.add(Integer.valueOf(row.trim()));
			}
			client.select(w.get(1), rows.stream().mapToInt(Integer::intValue).toArray());
			break;
		case "more":
			if (!client.more(w.get(1))) {
				out.println("no more rows");
			}
			break;
		case "op":
			client.op(w.get(1));
			break;
		case "f7":
			List<DynamicObject> offered = client.f7(w.get(1), w.size() > 2 ? value(w.get(2)) : null);
			// The offered rows are listed only when no id was given.
			if (offered != null && w.size() == 2) {
				for (DynamicObject row : offered) {
					out.println("  " + Printer.values(row));
				}
			}
			break;
		case "attach":
			client.attach(w.get(1), w.get(2), Long.parseLong(w.get(3)));
			break;
		case "answer":
			client.answer("yes".equals(w.get(1)));
			break;
		case "return":
			String first = w.get(1);
			// "[1,2]" written as one word gives an array of two Longs, and "[]" gives an empty
			// array. Several words also give an array, while a single word gives a single value.
			if (w.size() == 2 && first.startsWith("[") && first.endsWith("]")) {
				String inner = first.substring(1, first.length() - 1).trim();
				client.returnValue(inner.isEmpty() ? new Object[0] : Arrays.stream(inner.split(",")).map(String::trim).map(ConsoleHost::value).toArray());
			} else {
				client.returnValue(w.size() > 2 ? w.subList(1, w.size()).stream().map(ConsoleHost::value).toArray() : value(first));
			}
			break;
		case "close":
			client.close();
			break;
		default:
			out.println("unknown command " + w.get(0) + "; help lists the commands");
		}
		// Every command but quit and exit keeps the loop reading.
		return true;
	}
}
